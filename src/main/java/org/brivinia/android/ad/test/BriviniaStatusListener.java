/*
 * Callback with two events: a new ad was received, or no fill.
 */
package org.brivinia.android.ad.test;

public interface BriviniaStatusListener {
	public void onNewAdReceived();
	public void onNoFill();
}
