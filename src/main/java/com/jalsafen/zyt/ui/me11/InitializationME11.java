/*
 * Sets up the ME11 reader through AppContext.newLandAdController. readSerial opens the device and
 * passes the reported serial to onSerial. writeReader sends both keys as bytes and saves the user
 * data only after that returns code 0. A nonzero code at either step ends with
 * onDone(readerError(code)), and only a successful save ends with onDone(null).
 */
package com.jalsafen.zyt.ui.me11;

import com.jalsafen.app.AppContext;
import com.jalsafen.ydzf.R;
import com.jalsafen.zyt.data.model.DeviceType;
import com.jalsafen.zyt.ui.common.InitializationScreen;
import com.newland.controller.Listener.ConnectDeviceListener;
import com.newland.controller.Listener.DisperseWKeyListener;
import com.newland.controller.Listener.SaveUserDataListener;
import com.newland.mtype.util.ISOUtils;

/**
 * 新大陆音频刷卡器 ME11 的初始化
 */
public class InitializationME11 extends InitializationScreen {

	@Override
	protected DeviceType deviceType() {
		return DeviceType.ME11;
	}

	@Override
	protected int face() {
		return R.drawable.me11_face;
	}

	@Override
	protected Class<?> searchScreen() {
		// No search screen class is given for this device type.
		return null;
	}

	@Override
	protected void readSerial() {
		AppContext.newLandAdController.adOpenDevice(new ConnectDeviceListener() {
			@Override
			public void result(String sn, int code) {
				onSerial(sn);
			}
		});
	}

	@Override
	protected void writeReader(String pinKey, String macKey, final String userData) {
		AppContext.newLandAdController.adDisperseWKey(ISOUtils.hex2byte(pinKey), ISOUtils.hex2byte(macKey), 1, 3, 2,
				new DisperseWKeyListener() {
					@Override
					public void result(int code) {
						if (code != 0) {
							onDone(readerError(code));
							// Returning here keeps the user data from being saved after the keys
							// failed.
							return;
						}
						AppContext.newLandAdController.adSaveUserData(userData, new SaveUserDataListener() {
							@Override
							public void result(int code) {
								onDone(code == 0 ? null : readerError(code));
							}
						});
					}
				});
	}
}
