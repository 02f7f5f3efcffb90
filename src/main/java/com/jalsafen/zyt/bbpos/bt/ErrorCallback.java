/*
 * Callback for failures: a flag, the WisePadController error and info text.
 */
package com.jalsafen.zyt.bbpos.bt;

import com.bbpos.wisepad.WisePadController;

public interface ErrorCallback {
	void onError(int flag, WisePadController.Error error, String info);
}
