/*
 * Wraps a single string value, which is null until assigned.
 */
package com.jalsafen.utils.bean;

public class SingleValue {
	public String value;
}
