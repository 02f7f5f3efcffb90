/*
 * Callback fired with a flag when a device search ends empty.
 */
package com.jalsafen.zyt.bbpos.bt;

public interface TimeoutCallback {
	void onTimeout(int flag);
}
