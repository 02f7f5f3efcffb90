/*
 * Pairs a name with a value; the constructor takes the value first, then the name.
 */
package com.jalsafen.utils.bean;

public class NameValue {
	public String name;
	public String value;

	public NameValue(String value, String name) {
		this.name = name;
		this.value = value;
	}
}
