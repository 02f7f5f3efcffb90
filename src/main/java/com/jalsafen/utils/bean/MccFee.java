package com.jalsafen.utils.bean;

import java.io.Serializable;

public class MccFee implements Serializable {
	public String feeName;
	public String mcc;
	public boolean custSupportFee;
}
