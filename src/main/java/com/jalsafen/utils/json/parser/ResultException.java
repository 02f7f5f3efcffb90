/*
 * Checked exception carrying a message; getMessage returns the constructor text, or null without
 * one.
 */
package com.jalsafen.utils.json.parser;

public class ResultException extends Exception {
	protected String message;

	public ResultException() {

	}

	public ResultException(String message) {
		super(message);
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
