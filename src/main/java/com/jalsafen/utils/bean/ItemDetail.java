/*
 * Describes one item by its code, name, value, unit and remark strings.
 */
package com.jalsafen.utils.bean;

public class ItemDetail {
	public String remark;
	public String value;
	public String unit;
	public String name;
	public String code;
}
