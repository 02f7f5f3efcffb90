/*
 * Single-method callback that delivers only an int error code.
 */
package com.jalsafen.zyt.bbpos;

public interface Field55Callback {
	void onResult(int error);
}
