/*
 * Connects the Landi M35 Bluetooth reader through the shared search screen. The overrides give the
 * device type, the result code and the init screen. connect opens the device by its address, then
 * asks for its name, which is passed to onConnected as the serial number. A name error or a close
 * is reported to onConnected as a failure with a message.
 */
package com.jalsafen.zyt.ui.landi;

import com.jalsafen.app.AppContext;
import com.jalsafen.ydzf.R;
import com.jalsafen.zyt.data.model.DeviceType;
import com.jalsafen.zyt.ui.common.BtSearchScreen;
import com.landicorp.device.callback.DeviceCallbacks;
import com.landicorp.robert.comm.api.CommunicationManager;
import com.landicorp.robert.comm.api.DeviceInfo;

/**
 * 联迪蓝牙刷卡器 M35 的搜索与连接：打开设备后读设备编号作序列号
 */
public class BtSearchLandi extends BtSearchScreen {

	@Override
	protected DeviceType deviceType() {
		return DeviceType.M35;
	}

	@Override
	protected int bindResult() {
		return 904831;
	}

	@Override
	protected Class<?> initScreen() {
		return InitializationLandi.class;
	}

	@Override
	protected void connect(String address) {
		DeviceInfo device = new DeviceInfo();
		device.setDevChannel(CommunicationManager.CommunicationMode.BLUETOOTH);
		device.setIdentifier(address);
		AppContext.landiController.openDevice(device, new DeviceCallbacks.OpenCloseCallback() {
			@Override
			public void onOpen() {
				AppContext.landiController.requestName(new DeviceCallbacks.NameCallback() {
					@Override
					public void onName(String sn) {
						onConnected(sn, null);
					}

					@Override
					public void onError(int code, String message) {
						onConnected(null, getString(R.string.bt_conn_fail) + ":" + message);
					}
				});
			}

			@Override
			public void onClose() {
				// Closing the device is reported as a connection failure.
				onConnected(null, getString(R.string.bt_conn_fail));
			}
		});
	}
}
