package com.jalsafen.utils.bean;

public class SettleBill {
	public String settleId;
	public String settleDate;
	public String settleAmount;
	public String settleFee;
	public String settleStatus;
	public String remitAmount;
	public String totalResult;
	public String failMessage;
}
