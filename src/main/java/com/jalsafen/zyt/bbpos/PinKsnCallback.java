/*
 * Callback returning an error code and a KSN table, read by key pinKsn.
 */
package com.jalsafen.zyt.bbpos;

import java.util.Hashtable;

public interface PinKsnCallback {
	void onPinKsnResult(int error, Hashtable<String, String> ksn);
}
