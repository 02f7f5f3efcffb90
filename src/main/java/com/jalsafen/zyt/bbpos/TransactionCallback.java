/*
 * Callback returning an error code together with a pan string.
 */
package com.jalsafen.zyt.bbpos;

public interface TransactionCallback {
	void onResult(int error, String pan);
}
