/*
 * Carries returned payload bytes, null until set, alongside an Outcome that starts null.
 */
package com.landicorp.transaction.data;

public class TransactionResponse {
	public enum Outcome {
		DENIAL, APPROVE, IC_TRADE_FAILED
	}

	private Outcome outcome = null;
	private byte[] data=null;
	public void setData(byte[] data) {
		this.data = data;
	}
	public byte[] getData() {
		return data;
	}

};
