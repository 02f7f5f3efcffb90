// Stand-in for the Newland reader SDK's listener interfaces (not served here): the results of
// NewLandBTController / NewLandADController calls.
package com.newland.controller;

import java.util.Hashtable;

public class Listener {
	public interface CloseDeviceListener {
		void result(int code);
	}

	public interface FetchUserDataListener {
		void result(String userData, int code);
	}

	public interface SaveUserDataListener {
		void result(int code);
	}

	public interface GetMACListener {
		void result(String mac, int code);
	}

	public interface DisperseWKeyListener {
		void result(int code);
	}

	/** 连接或打开刷卡器：刷卡器序列号 */
	public interface ConnectDeviceListener {
		void result(String sn, int code);
	}

	/** 刷卡：PAN、track2、expiry、cardSeq、ic（Y/N），IC 卡另有 field55 */
	public interface ReadCardListener {
		void result(Hashtable<String, String> card, int code);
	}

	/** 加密后的 PIN 块 */
	public interface EncryptPinListener {
		void result(String pinBlock, int code);
	}
}
