/*
 * A parsed TLV element that reports its value length and, for a constructed tag, parses its value
 * again into child elements.
 */
package com.landicorp.device.util;

import java.util.Hashtable;

/**
 * 解析出的 TLV 数据元（TlvData），结构型标签的值里还有子数据元
 */
public class TlvItem extends TlvData {

	public TlvItem(String tag, byte[] value) {
		super(tag, value);
	}

	public int getLength() {
		return value.length;
	}

	/**
	 * 结构型标签（首字节第 6 位为 1）的子数据元，基本型为 null
	 */
	public Hashtable<String, TlvItem> getSubItems() {
		// Tag 70 gives 0x70 & 0x20 != 0, so its value is parsed; each call parses again and builds
		// a new table.
		return (HexUtil.toBytes(tag)[0] & 0x20) != 0 ? TlvParser.<TlvItem>parse(value) : null;
	}
}
