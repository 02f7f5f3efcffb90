package com.landicorp.device.callback.model;

/**
 * 读数据请求，data 由 CommandFactory.buildApdu 组成
 */
public class ReadRequest {
	public byte[] data;
}
