// Stand-in for the Newland ME11 (audio jack) reader SDK's controller interface (not served here).
// Codes in the listeners: 0 success, otherwise the reader's error code.
package com.newland.controller;

import com.newland.controller.Listener.*;

public interface NewLandADController {
	void adOpenDevice(ConnectDeviceListener listener);

	void adCloseDevice(CloseDeviceListener listener);

	void adFetchUserData(FetchUserDataListener listener);

	void adSaveUserData(String data, SaveUserDataListener listener);

	void adGetMAC(String data, GetMACListener listener);

	void adDisperseWKey(byte[] pinKey, byte[] macKey, int pinIndex, int macIndex, int mode, DisperseWKeyListener listener);

	void adReadCard(String amount, ReadCardListener listener);

	void adEncryptPin(String pinBlock, EncryptPinListener listener);
}
