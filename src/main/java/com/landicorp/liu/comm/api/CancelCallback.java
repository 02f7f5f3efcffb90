/*
 * Loads one named entry from an XML resource on the class path through BluetoothParamStore.read;
 * any failure, including a missing resource, gives null.
 */
package com.landicorp.liu.comm.api;

import java.io.InputStream;

/**
 * 从类路径上的XML参数表读出名为 tag 的参数项（见 BluetoothCommParams.xml）
 */
public class CancelCallback<T> {
	private final String tag;

	public CancelCallback(String tag) {
		this.tag = tag;
	}

	@SuppressWarnings("unchecked")
	public T load(String resource) {
		try (InputStream in = CancelCallback.class.getClassLoader().getResourceAsStream(resource)) {
			// The cast is unchecked, so a T other than BluetoothCommParam fails only where the
			// caller uses the result.
			return (T) BluetoothParamStore.read(in, tag);
		} catch (Exception e) {
			return null;
		}
	}
}
