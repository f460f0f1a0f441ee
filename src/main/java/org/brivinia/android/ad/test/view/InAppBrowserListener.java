/*
 * Callback fired when the in-app browser's close button is tapped.
 */
package org.brivinia.android.ad.test.view;

public interface InAppBrowserListener {
	
	public void inAppBrowserClosed();

}
