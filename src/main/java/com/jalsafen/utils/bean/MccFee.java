package com.jalsafen.utils.bean;

public class MccFee {
	public String feeName;
	public String mcc;
	public boolean custSupportFee;
}
