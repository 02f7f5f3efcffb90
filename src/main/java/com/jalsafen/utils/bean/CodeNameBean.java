/*
 * Pairs a code string with a display name string.
 */
package com.jalsafen.utils.bean;

public class CodeNameBean {
	public String code;
	public String name;
}
