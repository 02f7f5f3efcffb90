package com.jalsafen.zyt.bbpos;

public interface ConnectCallback {
	void onConnectResult(int result);
}
