/*
 * Holds one key and value pair, both as strings.
 */
package com.jalsafen.utils.bean;

public class KeyValueBean {

	public String value;
	public String key;
}
