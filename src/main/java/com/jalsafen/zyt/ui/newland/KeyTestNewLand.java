/*
 * Keeps InitializationNewLand's device settings and overrides work() with one getMAC call. The
 * returned MAC is not used, so done() shows key_test_success for code 0 and readerError(code)
 * otherwise.
 */
package com.jalsafen.zyt.ui.newland;

import com.jalsafen.app.AppContext;
import com.jalsafen.ydzf.R;
import com.newland.controller.Listener.GetMACListener;

/**
 * 新大陆蓝牙刷卡器 ME30 的密钥测试：用刷卡器里的 MAC 密钥算一个 MAC
 */
public class KeyTestNewLand extends InitializationNewLand {

	@Override
	protected void work() {
		AppContext.newLandBtController.getMAC("0000000000000000", new GetMACListener() {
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
