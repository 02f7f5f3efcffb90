/*
 * Checked exception for a malformed request or response; getMessage returns the constructor text,
 * or null.
 */
package com.jalsafen.utils.json.parser;

public class MessageException extends Exception {
	protected String message;

	public MessageException() {

	}

	public MessageException(String message) {
		super(message);
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
