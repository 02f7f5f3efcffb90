package com.jalsafen.utils.iso8583.common;

/**
 * ISO 8583 交易类型及其请求消息类型码（应答为请求码加 10）。
 */
public enum ISO8583Code {
	PURCHASE("0200"), PURCHASE_VOID("0200"), SETTLE("0500"), SIGN_IN("0800"), SIGN_PIC("0820");

	public final String mti;

	ISO8583Code(String mti) {
		this.mti = mti;
	}
}
