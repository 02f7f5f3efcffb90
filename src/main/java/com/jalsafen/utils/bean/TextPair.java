/*
 * Holds a text string together with one extra string.
 */
package com.jalsafen.utils.bean;

public class TextPair {
	public String text;
	public String extra;
}
