/*
 * Base contract for device listeners: failures arrive through onError with a numeric reason and a
 * message.
 */
package com.landicorp.device.callback;

public interface Callback{
	public void onError(int reasonCode, String message);
}
