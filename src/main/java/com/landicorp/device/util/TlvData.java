/*
 * Pairs a TLV tag, kept as hex text, with its value bytes; the same array is stored and returned.
 */
package com.landicorp.device.util;

/**
 * 一个 TLV 数据元：标签（十六进制大写）和值
 */
public class TlvData {
	public final String tag;
	protected final byte[] value;

	public TlvData(String tag, byte[] value) {
		this.tag = tag;
		this.value = value;
	}

	public byte[] getValue() {
		return value;
	}
}
