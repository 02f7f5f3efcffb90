/*
 * Carries a command ID, flag and payload that CommandBuilder puts into pause, resume and APDU
 * commands.
 */
package com.landicorp.device.callback.model;

/**
 * 带命令号、标志和数据的请求（暂停、恢复，以及 ApduRequest）
 */
public class CardInfoRequest {
	/**
	 * Boxed, so it starts null and must be set before the request is built.
	 */
	public Byte commandId;
	public byte flag;
	public byte[] payload;

	public void setCommandId(Byte commandId) {
		this.commandId = commandId;
	}

	public void setFlag(byte flag) {
		this.flag = flag;
	}

	public void setPayload(byte[] payload) {
		this.payload = payload;
	}
}
