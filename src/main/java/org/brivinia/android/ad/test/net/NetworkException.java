package org.brivinia.android.ad.test.net;

/**
 * thrown in an event of a network exception
 * 
 */
public class NetworkException extends Exception {
	
	/**
	 * Holds only a message; Ajax folds the cause into this text.
	 */
	public NetworkException(String error) {
		super(error);
	}
}
