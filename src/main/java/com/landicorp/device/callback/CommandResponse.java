/*
 * Holds a reader reply split into data and two status bytes, as produced by
 * CommandBuilder.parseResponse. The data array is stored and returned without copying.
 */
package com.landicorp.device.callback;

/**
 * 读卡器的应答：数据和状态字 SW1 SW2
 */
public class CommandResponse {
	private final byte[] data;
	private final byte sw1, sw2;

	public CommandResponse(byte[] data, byte sw1, byte sw2) {
		this.data = data;
		this.sw1 = sw1;
		this.sw2 = sw2;
	}

	public byte[] getData() {
		return data;
	}

	public byte getSw1() {
		return sw1;
	}

	public byte getSw2() {
		return sw2;
	}
}
