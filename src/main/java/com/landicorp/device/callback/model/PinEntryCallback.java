/*
 * Wraps a byte array of PIN data, stored by reference.
 */
package com.landicorp.device.callback.model;

/**
 * 密码数据（FF2F 的值）
 */
public class PinEntryCallback {
	private final byte[] value;

	public PinEntryCallback(byte[] value) {
		this.value = value;
	}
}
