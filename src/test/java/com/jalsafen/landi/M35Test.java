package com.jalsafen.landi;

import android.app.Activity;
import android.app.TabActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.widget.TabHost;

import com.jalsafen.Start;
import com.jalsafen.app.AppContext;
import com.jalsafen.readers.ReaderTestBase;
import com.jalsafen.ydzf.R;
import com.jalsafen.zyt.data.model.EntryMode;
import com.jalsafen.zyt.ui.landi.BtSearchLandi;
import com.jalsafen.zyt.ui.landi.InitializationLandi;
import com.jalsafen.zyt.ui.landi.KeyTestLandi;
import com.landicorp.stub.M35Reader;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothSocket;

import static org.robolectric.Shadows.shadowOf;

public class M35Test extends ReaderTestBase {

	/** 新的进程里还没有 M35 的控制器；一台配好对的 M35 开着，在蓝牙那头 */
	@Before
	public void attachReader() throws Exception {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(null));
		AppContext.landiController = null;
		new M35Reader(socket.getOutputStreamSink(), socket.getInputStreamFeeder()).start();
	}

	@Test
	public void m35IsBoundInitialisedAndKeyTested() throws Exception {
		Activity bind = chooseToBind("M35");
		Activity search = opened(BtSearchLandi.class);
		search(search, "M35");
		back(bind, search);
		bindAndInitialise(bind, InitializationLandi.class);
		keyTest(KeyTestLandi.class);
		assertBoundOnServer();
	}

	/** 只有 M35 的商户（demo）在工具页点收银，直接搜索 M35；连接时刷卡器答错误码：显示连接失败与 SDK 的提示 */
	@Test
	public void readerAnsweringWithAnErrorShowsTheMessage() throws Exception {
		System.setProperty("ydzf.reader.error", "27392");
		TabHost tabs = ((TabActivity) login("demo", "demo1234")).getTabHost();
		Start.open(shadowOf(shadowOf(tabs).getSpecByTag(EntryMode.TOOL.toString())).getContentAsIntent())
				.findViewById(R.id.tool_function_consume).performClick();
		Activity search = opened(BtSearchLandi.class);
		search(search, "M35");
		waitUntil(() -> "蓝牙连接失败:设备错误6B00".equals(text(search, R.id.to_link_bt)));
	}
}
