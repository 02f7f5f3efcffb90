// Stand-in for the Newland reader SDK's controllers (not served here): ME30 (Bluetooth, getInstance)
// and ME11 (audio jack, getADInstance). Each answers as its reader, a com.jalsafen.stub.CardReader,
// on the calling thread.
package com.newland.controller;

import android.content.Context;

import com.jalsafen.stub.CardReader;
import com.newland.controller.Listener.*;

import java.util.Hashtable;

/**
 * Serves both controller interfaces from one class over a CardReader, calling each listener at
 * once on the calling thread with the reader's result and then its code field, read after the
 * call. Lazily made singletons hold one reader per kind; the ad methods pass through, using index
 * 1 for user data, and IC reads add field55.
 */
public class NewLandBTControllerImpl implements NewLandBTController, NewLandADController {
	private static NewLandBTControllerImpl bt, ad;
	private final CardReader reader;

	private NewLandBTControllerImpl(CardReader reader) {
		this.reader = reader;
	}

	public static NewLandBTController getInstance(Context context) {
		if (bt == null) {
			bt = new NewLandBTControllerImpl(CardReader.of("ME30"));
		}
		return bt;
	}

	public static NewLandADController getADInstance(Context context) {
		if (ad == null) {
			ad = new NewLandBTControllerImpl(CardReader.of("ME11"));
		}
		ad.reader.context = context.getApplicationContext();
		return ad;
	}

	public void connectDevice(String address, ConnectDeviceListener listener) {
		String sn = reader.open(address);
		listener.result(sn, reader.code);
	}

	public boolean isConnected() {
		return reader.connected;
	}

	public void closeDevice(CloseDeviceListener listener) {
		reader.connected = false;
		listener.result(0);
	}

	public void fetchUserData(int index, FetchUserDataListener listener) {
		String data = reader.fetch();
		listener.result(data, reader.code);
	}

	public void saveUserData(int index, String data, SaveUserDataListener listener) {
		listener.result(reader.save(data));
	}

	public void getMAC(String data, GetMACListener listener) {
		String mac = reader.mac(CardReader.bytes(data));
		listener.result(mac, reader.code);
	}

	public void disperseWKey(byte[] pinKey, byte[] macKey, int pinIndex, int macIndex, int mode,
			DisperseWKeyListener listener) {
		listener.result(reader.loadKeys(pinKey, macKey));
	}

	public void readCard(String amount, ReadCardListener listener) {
		Hashtable<String, String> card = reader.readCard();
		if (card != null && "Y".equals(card.get("ic"))) {
			card.put("field55", CardReader.field55(card, amount));
		}
		listener.result(card, reader.code);
	}

	public void encryptPin(String pinBlock, EncryptPinListener listener) {
		String block = reader.encryptPin(pinBlock);
		listener.result(block, reader.code);
	}

	public void adOpenDevice(ConnectDeviceListener listener) {
		connectDevice(null, listener);
	}

	public void adCloseDevice(CloseDeviceListener listener) {
		closeDevice(listener);
	}

	public void adFetchUserData(FetchUserDataListener listener) {
		fetchUserData(1, listener);
	}

	public void adSaveUserData(String data, SaveUserDataListener listener) {
		saveUserData(1, data, listener);
	}

	public void adGetMAC(String data, GetMACListener listener) {
		getMAC(data, listener);
	}

	public void adDisperseWKey(byte[] pinKey, byte[] macKey, int pinIndex, int macIndex, int mode,
			DisperseWKeyListener listener) {
		disperseWKey(pinKey, macKey, pinIndex, macIndex, mode, listener);
	}

	public void adReadCard(String amount, ReadCardListener listener) {
		readCard(amount, listener);
	}

	public void adEncryptPin(String pinBlock, EncryptPinListener listener) {
		encryptPin(pinBlock, listener);
	}
}
