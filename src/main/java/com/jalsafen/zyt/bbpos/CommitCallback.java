package com.jalsafen.zyt.bbpos;

public interface CommitCallback {
	void onResult(int error);
}
