package com.jalsafen.utils.bean;

public class MccFee {
	public String feeName;
	public String mcc;
	public boolean custSupportFee;
	/** 商户当前使用的费率 */
	public boolean selected;
}
