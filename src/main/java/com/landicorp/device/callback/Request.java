/*
 * Commands encode themselves to bytes, which DeviceReader.send then queues for exchange.
 */
package com.landicorp.device.callback;

public abstract class Request{
	public abstract byte[] encode() throws Exception;
}
