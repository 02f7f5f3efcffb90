/*
 * Pairs a transaction end status with data bytes; only the data has a getter, and the array is
 * stored by reference.
 */
package com.landicorp.device.callback.model;

/**
 * 交易结束的状态（StatusCallback 的结果）和数据
 */
public class TransactionCallback {
	public enum Status {
		APPROVE, DENIAL, ONLINE_REQUEST
	}

	private Status status;
	private byte[] data;

	public void setStatus(Status status) {
		this.status = status;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}
}
