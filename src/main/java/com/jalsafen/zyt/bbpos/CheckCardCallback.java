package com.jalsafen.zyt.bbpos;

public interface CheckCardCallback {
	void onResult(int error, String pin);
}
