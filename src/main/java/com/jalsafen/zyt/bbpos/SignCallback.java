/*
 * Callback returning an error code together with a tlv55 string.
 */
package com.jalsafen.zyt.bbpos;

public interface SignCallback {
	void onResult(int error, String tlv55);
}
