/*
 * Callback returning an error code and the PIN block, null on failure.
 */
package com.jalsafen.zyt.bbpos.bt;

public interface PinBlockListener {
	void onPinBlock(int error, String pinBlock);
}
