/*
 * Keeps InitializationLandi's device settings and overrides work() with one landiController.a call
 * on 16 bytes. The returned byte array is not used, so only success or readerError(code) reaches
 * onDone, and done() shows either key_test_success or that error text.
 */
package com.jalsafen.zyt.ui.landi;

import com.jalsafen.app.AppContext;
import com.jalsafen.utils.iso8583.util.HexUtil;
import com.jalsafen.ydzf.R;
import com.landicorp.b.a.a_2;

/**
 * 联迪蓝牙刷卡器 M35 的密钥测试：用刷卡器里的 MAC 密钥算一个 MAC
 */
public class KeyTestLandi extends InitializationLandi {

	@Override
	protected void work() {
		AppContext.landiController.a(HexUtil.hexToBytes("00000000000000000000000000000000"), new a_2.h() {
			@Override
			public void a(byte[] mac) {
				onDone(null);
			}

			@Override
			public void a(int code, String message) {
				onDone(readerError(code));
			}
		});
	}

	@Override
	protected void done(String error) {
		showResult(error == null ? getString(R.string.key_test_success) : error);
	}
}
