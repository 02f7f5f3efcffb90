package com.jalsafen.zyt.bbpos;

public interface AmountCheckCallback {
	void onResult(int error);
}
