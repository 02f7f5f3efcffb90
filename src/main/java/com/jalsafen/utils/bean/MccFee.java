package com.jalsafen.utils.bean;

import java.io.Serializable;

public class MccFee implements Serializable {
	public String feeName;
	public String mcc;
	public boolean custSupportFee;
	/** 商户当前使用的费率 */
	public boolean selected;
}
