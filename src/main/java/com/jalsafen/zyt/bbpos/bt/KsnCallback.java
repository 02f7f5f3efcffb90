/*
 * Callback returning an error code and a table of KSN values.
 */
package com.jalsafen.zyt.bbpos.bt;

import java.util.Hashtable;

public interface KsnCallback {
	void onKsnResult(int error, Hashtable<String, String> ksn);
}
