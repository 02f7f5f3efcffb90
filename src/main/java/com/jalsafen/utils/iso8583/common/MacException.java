package com.jalsafen.utils.iso8583.common;

/**
 * 8583 报文 MAC 错误：errorCode 1 为手机端（刷卡器）未算出 MAC，2 为应答报文 MAC 不符。
 */
public class MacException extends Exception {
	public int errorCode;

	public MacException(int errorCode) {
		super("mac error " + errorCode);
		this.errorCode = errorCode;
	}
}
