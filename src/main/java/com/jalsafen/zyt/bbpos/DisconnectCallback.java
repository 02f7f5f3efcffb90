package com.jalsafen.zyt.bbpos;

public interface DisconnectCallback {
	void onDisconnectResult(int result);
}
