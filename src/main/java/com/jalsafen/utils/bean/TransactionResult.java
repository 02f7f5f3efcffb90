package com.jalsafen.utils.bean;

public class TransactionResult {
	public String resultCode;
	public String resultMsg;
	public String externalId;
	public String responseCode;
	public String tlv;
	public String settleData;
	public String exCode;
}
