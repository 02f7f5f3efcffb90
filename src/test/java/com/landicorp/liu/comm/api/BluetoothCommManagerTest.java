package com.landicorp.liu.comm.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import com.landicorp.robert.comm.api.CommunicationCallback;
import com.landicorp.robert.comm.api.CommunicationManager;
import com.landicorp.stub.M35Reader;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.util.Arrays;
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
public class BluetoothCommManagerTest {

	@Test
	public void exchangesFramesWithReaderAndNaksBadLrc() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		// Robolectric hands every RFCOMM connect the same socket; the reader sits on its far side
		ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(null));
		int[] dataFrames = {0};
		FilterOutputStream line = new FilterOutputStream(socket.getInputStreamFeeder()) {
			@Override
			public void write(byte[] frame) throws IOException {
				if (frame[1] == 68 && dataFrames[0]++ == 0) {
					frame = frame.clone();
					frame[frame.length - 2] ^= 1; // the reader's first data frame arrives with a bad LRC
				}
				out.write(frame);
			}
		};
		new M35Reader(socket.getOutputStreamSink(), line, command -> new byte[] {(byte) 0x90, 0, command[0]}).start();
		CommunicationManager manager = CommunicationManager.getInstance(CommunicationManager.CommunicationMode.BLUETOOTH,
				RuntimeEnvironment.getApplication());
		assertEquals(0, manager.openDevice(device.getAddress()));

		LinkedBlockingQueue<byte[]> answers = new LinkedBlockingQueue<>();
		assertEquals(0, manager.exchangeData(Arrays.asList((byte) 0x21, (byte) 0x01), 5000, new CommunicationCallback() {
			public void onConnected() {}
			public void onDisconnected() {}
			public void onDataReceived(byte[] data) {}
			public void onResponseReceived(byte[] data) {
				answers.add(data);
			}
			public void onError(int code, String message) {}
		}));
		assertArrayEquals(new byte[] {(byte) 0x90, 0, 0x21}, answers.poll(5, TimeUnit.SECONDS));
		// the bad frame was answered with a NAK and the reader sent it again
		assertEquals(2, dataFrames[0]);
		assertEquals(null, answers.poll(300, TimeUnit.MILLISECONDS));
	}
}
