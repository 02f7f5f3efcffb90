/*
 * Callback asking the caller for the amount, with an error code.
 */
package com.jalsafen.zyt.bbpos.bt;

public interface AmountRequestListener {
	void onAmountRequested(int error);
}
