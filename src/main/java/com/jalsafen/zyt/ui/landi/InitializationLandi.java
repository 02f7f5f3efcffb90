/*
 * Sets up the M35 reader by chaining calls on AppContext.landiController. The first call takes the
 * PIN key bytes, the second takes the MAC key bytes, and then two user-data writes follow. Each
 * step starts only from the previous step's no-argument callback. Any (code, message) callback
 * ends the chain with onDone(readerError(code)), and only the second write's success ends it with
 * onDone(null).
 */
package com.jalsafen.zyt.ui.landi;

import com.jalsafen.app.AppContext;
import com.jalsafen.utils.iso8583.util.HexUtil;
import com.jalsafen.ydzf.R;
import com.jalsafen.zyt.data.model.DeviceType;
import com.jalsafen.zyt.ui.common.InitializationScreen;
import com.landicorp.b.a.a_2;

/**
 * 联迪蓝牙刷卡器 M35 的初始化：装入 PIN 密钥、MAC 密钥，再写入批次号和流水号（同 Paying）
 */
public class InitializationLandi extends InitializationScreen {

	@Override
	protected DeviceType deviceType() {
		return DeviceType.M35;
	}

	@Override
	protected int face() {
		return R.drawable.m35_face;
	}

	@Override
	protected Class<?> searchScreen() {
		return BtSearchLandi.class;
	}

	/** M35 的密钥格式：前 16 位与其余部分之间补 16 个 0（同 Paying.buildKeyBytes） */
	private static byte[] keyBytes(String key) {
		// Inserts sixteen '0' hex digits after the first sixteen characters, so a 32-digit key
		// becomes 48 digits, which is 24 bytes. key needs at least 16 characters or substring
		// throws.
		return HexUtil.hexToBytes(key.substring(0, 16) + "0000000000000000" + key.substring(16));
	}

	@Override
	protected void writeReader(String pinKey, final String macKey, final String userData) {
		AppContext.landiController.a(Byte.valueOf((byte) 0), keyBytes(pinKey), new a_2.au() {
			@Override
			public void a() {
				AppContext.landiController.a(Byte.valueOf((byte) 0), keyBytes(macKey), new a_2.aw() {
					@Override
					public void a() {
						write(0, userData);
					}

					@Override
					public void a(int code, String message) {
						onDone(readerError(code));
					}
				});
			}

			@Override
			public void a(int code, String message) {
				onDone(readerError(code));
			}
		});
	}

	/** 写入用户数据的前 6 位批次号（0），成功后写入后 6 位流水号（1） */
	private void write(final int index, final String userData) {
		// userData needs at least 12 characters: index 0 sends characters 0 to 5 and index 1 sends
		// characters 6 to 11.
		AppContext.landiController.a(index, userData.substring(index * 6, index * 6 + 6), new a_2.bs() {
			@Override
			public void a() {
				if (index == 0) {
					write(1, userData);
				} else {
					onDone(null);
				}
			}

			@Override
			public void a(int code, String message) {
				onDone(readerError(code));
			}
		}, 6000);
	}
}
