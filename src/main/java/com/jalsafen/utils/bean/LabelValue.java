/*
 * Pairs a label with a value, both set through the constructor.
 */
package com.jalsafen.utils.bean;

public class LabelValue {
	public String label;
	public String value;

	public LabelValue(String label, String value) {
		this.label = label;
		this.value = value;
	}
}
