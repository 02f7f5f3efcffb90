package com.landicorp.device.callback.model;

/**
 * 上电请求的数据：头和数据，由 CommandFactory 组成
 */
public class CancelCallback {
	public byte[] head, data;
}
