package com.jalsafen.utils.net.http;

/**
 * 接口调用异常：错误码（33 解析错误，35 其它错误，36 网络/超时）加服务器返回的信息。
 */
public class ApiException extends Exception {
	private final int code;

	public ApiException(int code) {
		this(code, null);
	}

	public ApiException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
