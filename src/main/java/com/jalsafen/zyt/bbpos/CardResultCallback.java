package com.jalsafen.zyt.bbpos;

import com.bbpos.emvswipe.EmvSwipeController.CheckCardResult;

import java.util.Hashtable;

public interface CardResultCallback {
	void onResult(int error, CheckCardResult result, Hashtable<String, String> data);
}
