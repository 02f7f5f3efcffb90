package com.jalsafen.utils.bean;

public class TransactionDetail {
	public String amount;
	public String pan;
	public String createTime;
	public String status;
	public String customerNo;
	public String transType;
	public String issuer;
	public String posCati;
	public String posBatch;
	public String cardType;
	public String externalId;
	public String customerOrderCode;
	public String posRequestId;
	public String creditStatus;
	public String haveSignPic;
	public String uploadSignPicType;
	public String customerFee;
	public String responseCode;
	public String responseMessage;
	public String authorizationCode;
}
