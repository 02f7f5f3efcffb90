/*
 * Gives every M35 test a paired reader on Bluetooth. Before each test, a bonded device's RFCOMM
 * socket is wired to an M35Reader stub. After each test, a controller that is still connected is
 * closed, so the next test starts without it.
 */
package com.jalsafen.landi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.jalsafen.app.AppContext;
import com.jalsafen.readers.ReaderTestBase;
import com.jalsafen.zyt.data.model.DeviceType;
import com.jalsafen.zyt.util.UiHelper;
import com.landicorp.stub.M35Reader;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.util.concurrent.atomic.AtomicBoolean;

import static org.robolectric.Shadows.shadowOf;

/** M35 的测试：一台配好对的 M35 在蓝牙那头 */
public abstract class M35TestBase extends ReaderTestBase {

	/** 新的进程里还没有 M35 的控制器；一台配好对的 M35 开着，在蓝牙那头 */
	@Before
	public void attachReader() throws Exception {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		// The socket's output sink and input feeder go to the stub, so what the app writes reaches
		// the stub and the stub's answers come back as input.
		ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(null));
		AppContext.landiController = null;
		new M35Reader(socket.getOutputStreamSink(), socket.getInputStreamFeeder()).start();
	}

	/** 用完关掉刷卡器（同 UINavi 退出时），SDK 不把连接留给下一个测试 */
	@After
	public void closeReader() throws Exception {
		if (UiHelper.isDeviceConnected(DeviceType.M35)) {
			AtomicBoolean closed = new AtomicBoolean();
			// The test does not end until the callback handed to the controller has run.
			AppContext.landiController.a(() -> closed.set(true));
			waitUntil(closed::get);
		}
	}
}
