/*
 * Sends a caller-built string as the body; setPayload must be called first or getBytes throws.
 */
package com.jalsafen.utils.model.request;

import com.jalsafen.utils.model.TransRecord;

public class RequestRawString extends TransRecord {
	private String payload;

	public void setPayload(String payload) {
		this.payload = payload;
	}

	@Override
	public byte[] getBytes() {
		return payload.getBytes();
	}

}
