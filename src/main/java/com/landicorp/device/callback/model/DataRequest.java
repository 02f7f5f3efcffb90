/*
 * Holds three bytes that CommandBuilder.buildData sends in the order type, tag, index.
 */
package com.landicorp.device.callback.model;

/**
 * 取数据请求：类型、标签、序号
 */
public class DataRequest {
	public byte type, tag, index;

	public void setType(byte type) {
		this.type = type;
	}

	public void setTag(byte tag) {
		this.tag = tag;
	}

	public void setIndex(byte index) {
		this.index = index;
	}
}
