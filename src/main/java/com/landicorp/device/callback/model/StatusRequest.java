/*
 * Holds three bytes, each defaulting to 0, that CommandBuilder.buildStatus sends in the order
 * type, index, flag.
 */
package com.landicorp.device.callback.model;

/**
 * 取状态（名称）请求：类型、序号、标志
 */
public class StatusRequest {
	public byte type, index, flag;

	public void setType(byte type) {
		this.type = type;
	}

	public void setIndex(byte index) {
		this.index = index;
	}

	public void setFlag(byte flag) {
		this.flag = flag;
	}
}
