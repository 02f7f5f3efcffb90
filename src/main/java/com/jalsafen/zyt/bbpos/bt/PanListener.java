/*
 * Callback returning an error code and the card PAN, null when missing.
 */
package com.jalsafen.zyt.bbpos.bt;

public interface PanListener {
	void onPan(int error, String pan);
}
