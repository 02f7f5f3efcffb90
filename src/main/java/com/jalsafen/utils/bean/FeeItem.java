/*
 * Pairs a fee name with its value, which is kept as a string.
 */
package com.jalsafen.utils.bean;

public class FeeItem {
	public String feeName;
	public String feeValue;
}
