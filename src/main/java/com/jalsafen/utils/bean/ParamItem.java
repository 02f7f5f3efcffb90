/*
 * Holds one parameter name and its value, both as strings.
 */
package com.jalsafen.utils.bean;

public class ParamItem {
	public String paramName;
	public String paramValue;
}
