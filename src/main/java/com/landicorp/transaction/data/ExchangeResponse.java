/*
 * Carries the request bytes and response bytes of one exchange, plus a Result classification that
 * starts as null. Arrays are stored and returned as given.
 */
package com.landicorp.transaction.data;

public class ExchangeResponse {
	public enum Result {
		APPROVE, DENIAL, ONLINE_REQUEST, IC_FALL_BACK
	}

	private Result result = null;
	
	private byte[] requestData;
	private byte[] responseData;
	public void setResponseData(byte[] responseData) {
		this.responseData = responseData;
	}
	public byte[] getResponseData() {
		return responseData;
	}
	public void setRequestData(byte[] requestData) {
		this.requestData = requestData;
	}
	public byte[] getRequestData() {
		return requestData;
	}
};
