/*
 * Serializable holder for a merchant's name, number, address and phone.
 */
package com.jalsafen.utils.bean;

import java.io.Serializable;

public class MerchantInfo implements Serializable{
	public String merchantName;
	public String merchantNo;
	public String address;
	public String phone;
}
