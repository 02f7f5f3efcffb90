/*
 * Pairs a card response type with its data bytes; only the data has a getter, and the array is
 * neither copied on set nor on get.
 */
package com.landicorp.device.callback.model;

/**
 * 卡片对交易的应答（MessageCallback 的结果）：类型和数据
 */
public class PosCardCallback {
	public enum Type {
		AC_APPROVE, AC_DENIAL, IC_TRADE_FAILED
	}

	private Type type;
	private byte[] data;

	public void setType(Type type) {
		this.type = type;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}
}
