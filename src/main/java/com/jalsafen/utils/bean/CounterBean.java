/*
 * Holds an int count, its label and an int max.
 */
package com.jalsafen.utils.bean;

public class CounterBean {
	public int count;
	public String label;
	public int max;
}
