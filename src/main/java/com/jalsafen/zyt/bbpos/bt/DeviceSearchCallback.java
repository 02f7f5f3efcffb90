/*
 * Callback receiving the growing list of Bluetooth devices found so far.
 */
package com.jalsafen.zyt.bbpos.bt;

import android.bluetooth.BluetoothDevice;

import java.util.List;

public interface DeviceSearchCallback {
	void onDevicesFound(int error, List<BluetoothDevice> devices);
}
