/*
 * Keeps InitializationME11's device settings and overrides work() with one adGetMAC call. The
 * returned MAC is not used, so done() shows key_test_success for code 0 and readerError(code)
 * otherwise.
 */
package com.jalsafen.zyt.ui.me11;

import com.jalsafen.app.AppContext;
import com.jalsafen.ydzf.R;
import com.newland.controller.Listener.GetMACListener;

/**
 * 新大陆音频刷卡器 ME11 的密钥测试：用刷卡器里的 MAC 密钥算一个 MAC
 */
public class KeyTestME11 extends InitializationME11 {

	@Override
	protected void work() {
		AppContext.newLandAdController.adGetMAC("0000000000000000", new GetMACListener() {
			@Override
			public void result(String mac, int code) {
				onDone(code == 0 ? null : readerError(code));
			}
		});
	}

	@Override
	protected void done(String error) {
		showResult(error == null ? getString(R.string.key_test_success) : error);
	}
}
