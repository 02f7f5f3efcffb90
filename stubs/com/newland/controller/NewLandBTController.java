// Stand-in for the Newland ME30 (Bluetooth) reader SDK's controller interface (not served here).
// Codes in the listeners: 0 success, otherwise the reader's error code.
package com.newland.controller;

import com.newland.controller.Listener.*;

public interface NewLandBTController {
	void connectDevice(String address, ConnectDeviceListener listener);

	boolean isConnected();

	void closeDevice(CloseDeviceListener listener);

	void fetchUserData(int index, FetchUserDataListener listener);

	void saveUserData(int index, String data, SaveUserDataListener listener);

	void getMAC(String data, GetMACListener listener);

	void disperseWKey(byte[] pinKey, byte[] macKey, int pinIndex, int macIndex, int mode, DisperseWKeyListener listener);

	void readCard(String amount, ReadCardListener listener);

	void encryptPin(String pinBlock, EncryptPinListener listener);
}
