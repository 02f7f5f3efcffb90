/*
 * Callback for a card check: error code, check result and card data table.
 */
package com.jalsafen.zyt.bbpos.bt;

import com.bbpos.wisepad.WisePadController;

import java.util.Hashtable;

public interface CheckCardListener {
	void onCheckCard(int error, WisePadController.CheckCardResult result, Hashtable<String, String> data);
}
