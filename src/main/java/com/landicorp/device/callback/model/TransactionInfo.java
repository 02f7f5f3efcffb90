/*
 * Holds the data of one card transaction: the raw IC card bytes, and the date, time, terminal id,
 * amount and sequence number as strings. Setters fill the fields, and nothing here reads them
 * back.
 */
package com.landicorp.device.callback.model;

/**
 * 交易信息：IC 卡数据、日期、时间、终端号、金额、序号
 */
public class TransactionInfo {
	private byte[] iccData;
	private String date, time, terminalId, amount, sequenceNo;

	public void setIccData(byte[] iccData) {
		this.iccData = iccData;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setTerminalId(String terminalId) {
		this.terminalId = terminalId;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public void setSequenceNo(String sequenceNo) {
		this.sequenceNo = sequenceNo;
	}
}
