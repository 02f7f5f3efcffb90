/*
 * Pairs a lookup key with its display text.
 */
package com.jalsafen.utils.bean;

public class ItemKey {
	public String key;
	public String text;
}
