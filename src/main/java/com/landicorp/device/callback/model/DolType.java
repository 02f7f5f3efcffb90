/*
 * CommandBuilder.buildReady encodes ONLINE_DOL as 1 and RESPONSE_DOL as 0.
 */
package com.landicorp.device.callback.model;

/**
 * 要取的数据对象列表：应答用或联机用
 */
public enum DolType implements ReadyRequest {
	RESPONSE_DOL, ONLINE_DOL
}
