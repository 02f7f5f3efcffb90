/*
 * Holds one request and its response as byte arrays; the setters and getters store and return the
 * given references without copying.
 */
package com.landicorp.transaction.data;

public class ExchangeBuffer{
	private byte[] request;
	private byte[] response;
	public void setRequest(byte[] request) {
		this.request = request;
	}
	public byte[] getRequest() {
		return request;
	}
	public void setResponse(byte[] response) {
		this.response = response;
	}
	public byte[] getResponse() {
		return response;
	}
}
