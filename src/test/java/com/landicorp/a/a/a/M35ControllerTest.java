/*
 * Drives the controller returned by a_2.a through one session against an M35Reader simulator on
 * the far side of Robolectric's Bluetooth socket. Each callback pushes its outcome into the shared
 * results queue: a marker string, an integer error code, data, or a card type. next() pumps the
 * main looper until one arrives, so every command is issued only after the previous result is
 * consumed. The sequence opens the device and reads empty user data. It then writes two slots and
 * reads them back joined. A MAC attempt fails before a key is loaded, then succeeds once one is
 * loaded. Finally it waits for a card that never comes and closes.
 */
package com.landicorp.a.a.a;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import com.landicorp.b.a.a_2.au;
import com.landicorp.b.a.a_2.aw;
import com.landicorp.b.a.a_2.aq;
import com.landicorp.b.a.a_2.bs;
import com.landicorp.b.a.a_2.h;
import com.landicorp.device.callback.DeviceCallbacks;
import com.landicorp.device.util.HexUtil;
import com.landicorp.robert.comm.api.CommunicationManager;
import com.landicorp.robert.comm.api.DeviceInfo;
import com.landicorp.stub.M35Reader;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothSocket;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class M35ControllerTest {
	/**
	 * Filled by callbacks and drained by next() in arrival order; its element types differ per
	 * step, so each assertEquals compares against the type that step's callback adds.
	 */
	private final LinkedBlockingQueue<Object> results = new LinkedBlockingQueue<>();

	/** 回调在主线程上：转动主线程的消息循环（时钟随之走，关闭设备时要等 ACL 断开的广播 3 秒），直到有结果 */
	private Object next() throws InterruptedException {
		// Each of up to 1000 rounds advances the looper clock 10 ms and waits up to 10 ms for a
		// result: about 10 s of looper time in all.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Object result = results.poll(10, TimeUnit.MILLISECONDS);
			if (result != null) {
				return result;
			}
		}
		// A sentinel rather than null, so a missing callback fails the assertion with a readable
		// value.
		return "timeout";
	}

	/**
	 * Success adds "written"; failure adds the integer code, so a failed write shows which error
	 * it got.
	 */
	private bs written() {
		return new bs() {
			public void a() {
				results.add("written");
			}

			public void a(int code, String message) {
				results.add(code);
			}
		};
	}

	@Test
	public void keepsBatchTraceAndKeysAndComputesMacThroughTheSdk() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:66");
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(null));
		// The simulator reads what the app writes to the socket and feeds its answers back into
		// the socket's input.
		new M35Reader(socket.getOutputStreamSink(), socket.getInputStreamFeeder()).start();
		// Cleared so that a track-2 setting left in the same JVM cannot carry over; the card-wait
		// step below expects no card.
		System.clearProperty("ydzf.card.track2");

		a_2 reader = a_2.a(RuntimeEnvironment.getApplication());
		DeviceInfo info = new DeviceInfo();
		info.setDevChannel(CommunicationManager.CommunicationMode.BLUETOOTH);
		info.setIdentifier(device.getAddress());
		reader.openDevice(info, new DeviceCallbacks.OpenCloseCallback() {
			public void onOpen() {
				results.add("open");
			}

			public void onClose() {
				results.add("closed");
			}
		});
		assertEquals("open", next());

		// 读用户数据在写入之前：读卡器里没有数据
		aq read = new aq() {
			public void a(int code, String message) {
				results.add(code);
			}

			public void a(String text) {
				results.add(text);
			}
		};
		reader.a(0, read, 6000);
		assertEquals(0x6A83, next());
		// Slots 0 and 1 are written separately, and the later read of slot 0 returns both values
		// joined, "000123" then "000045".
		reader.a(0, "000123", written(), 6000);
		assertEquals("written", next());
		reader.a(1, "000045", written(), 6000);
		assertEquals("written", next());
		reader.a(0, read, 6000);
		assertEquals("000123000045", next());

		h mac = new h() {
			public void a(int code, String message) {
				results.add(code);
			}

			public void a(byte[] response) {
				results.add(new String(response));
			}
		};
		// The expected MAC further down depends on both this block and the key loaded at index 0.
		byte[] block = HexUtil.toBytes("11223344556677880000000000000000");
		reader.a(block, mac);
		// Before any MAC key is loaded, the MAC command ends in an error code instead of data.
		assertEquals(0x6A88, next());
		reader.a((byte) 0, HexUtil.toBytes("0123456789ABCDEF0000000000000000FEDCBA9876543210"), new aw() {
			public void a() {
				results.add("mac key");
			}

			public void a(int code, String message) {
				results.add(code);
			}
		});
		assertEquals("mac key", next());
		reader.a(block, mac);
		// The MAC arrives as bytes that the callback turns into a String, so the expected value is
		// 16 hex characters of text.
		assertEquals("06615CAB07916CBC", next());

		// 没有卡：等卡的命令答无卡
		reader.requestCardType(DeviceCallbacks.CardSlot.MAGNETIC_IC_CARD, "1.00", "0", 30,
				new DeviceCallbacks.CardTypeCallback() {
					public void onCardType(DeviceCallbacks.CardType type) {
						results.add(type);
					}

					public void onError(int code, String message) {
						results.add(message);
					}
				});
		assertEquals("无卡或刷卡超时", next());

		// The close callback adds "closed" only when the close completes, which is why next() must
		// keep the looper turning.
		reader.a(new com.landicorp.b.a.a_2.q() {
			public void a() {
				results.add("closed");
			}
		});
		assertEquals("closed", next());
	}
}
