/*
 * Holds a user's name and id as strings.
 */
package com.jalsafen.utils.bean;

public class UserBean {

	public String userName;
	public String userId;
}
