/*
 * Callback reporting the PIN entry source chosen for an IC transaction.
 */
package com.jalsafen.zyt.bbpos.bt;

import com.bbpos.wisepad.WisePadController;

public interface PinEntrySourceListener {
	void onPinEntrySource(int error, WisePadController.PinEntrySource source);
}
