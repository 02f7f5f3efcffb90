package com.jalsafen.zyt.bbpos;

import android.content.Context;

/**
 * 音频刷卡器 M1210 的控制器。
 */
public class BbposController {
	private ConnectCallback connectCallback;
	private DisconnectCallback disconnectCallback;

	public static BbposController create(Context context) {
		return new BbposController();
	}

	public void setCallbacks(ConnectCallback connectCallback, DisconnectCallback disconnectCallback) {
		this.connectCallback = connectCallback;
		this.disconnectCallback = disconnectCallback;
	}

	public void getPinKsn(PinKsnCallback callback) {
	}
}
