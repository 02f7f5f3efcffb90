package com.jalsafen.utils.bean;

public class ExtraItem {
	public String orderId;
	public String externalId;
	public String amount;
	public String pan;
	public String createTime;
	public String status;
	public String customerNo;
	public boolean haveSignPic;
}
