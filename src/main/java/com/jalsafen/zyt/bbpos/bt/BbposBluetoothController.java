package com.jalsafen.zyt.bbpos.bt;

import android.content.Context;

/**
 * 蓝牙刷卡器 M188 的控制器。
 */
public class BbposBluetoothController {
	private static BbposBluetoothController instance;

	public static BbposBluetoothController getInstance(Context context) {
		if (instance == null) {
			instance = new BbposBluetoothController();
		}
		return instance;
	}
}
