/*
 * Callback reporting an error code and whether the operation was stopped.
 */
package com.jalsafen.zyt.bbpos;

public interface PosCardCallback {
	void onResult(int error, boolean stopped);
}
