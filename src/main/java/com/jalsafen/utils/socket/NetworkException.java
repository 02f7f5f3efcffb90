/*
 * Checked network failure; nothing here sets message, so getMessage returns null.
 */
package com.jalsafen.utils.socket;

public class NetworkException extends Exception {

	protected String message;

	public NetworkException() {

	}

	public String getMessage() {
		return message;
	}
}
