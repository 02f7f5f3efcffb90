/*
 * Declares a single no-argument callback, onSuccess, for implementing classes to handle.
 */
package com.jalsafen.zyt.widget;

public interface CheckDeviceView {

	public void onSuccess();

}
