/*
 * Holds two strings, first and second, set through the constructor.
 */
package com.jalsafen.utils.bean;

public class StringPair {
	public String first;
	public String second;

	public StringPair(String first, String second) {
		this.first = first;
		this.second = second;
	}

}
