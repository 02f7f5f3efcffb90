/*
 * Turns a request into T; parseResponse decodes reply bytes given a mac key.
 */
package com.jalsafen.utils.model;

public abstract class Mapper<T,R>{

	public abstract T execute(R request) throws Exception;

	protected abstract T parseResponse(String macKey, byte[] data) throws Exception;
}
