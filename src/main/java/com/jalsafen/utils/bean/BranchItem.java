/*
 * Carries one branch's code, name, address and phone as strings.
 */
package com.jalsafen.utils.bean;

public class BranchItem {
	public String code;
	public String name;
	public String address;
	public String phone;
}
