package com.jalsafen.utils.core.util;

/**
 * 服务器返回的错误：errCode 与 errMsg。
 */
public class ErrorResponse {
	public String errCode;
	public String errMsg;

	public ErrorResponse(String errCode, String errMsg) {
		this.errCode = errCode;
		this.errMsg = errMsg;
	}
}
