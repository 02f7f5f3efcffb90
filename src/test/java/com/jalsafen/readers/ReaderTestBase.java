package com.jalsafen.readers;

import android.app.Activity;
import android.app.TabActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.jalsafen.AppTestBase;
import com.jalsafen.Start;
import com.jalsafen.app.AppContext;
import com.jalsafen.ydzf.R;
import com.jalsafen.zyt.data.model.EntryMode;
import com.jalsafen.zyt.ui.common.BindDevice;
import com.jalsafen.zyt.ui.common.ChoseDevice;
import com.jalsafen.zyt.ui.common.IshuaFunc;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reader job tests: a merchant with no reader bound (seed "shop"), Bluetooth readers found by the run. */
public abstract class ReaderTestBase extends AppTestBase {

	/** Waits for an activity of this class to be started (the latest started) and opens it. */
	protected static Activity opened(final Class<?> cls) throws Exception {
		waitUntil(() -> {
			Intent i = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
			return i != null && cls.getName().equals(i.getComponent().getClassName());
		});
		return Start.open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/** Logs in as the merchant with no reader bound and opens the tools tab. */
	protected static Activity tools() throws Exception {
		TabHost tabs = ((TabActivity) login("shop", "shop1234")).getTabHost();
		return Start.open(shadowOf(shadowOf(tabs).getSpecByTag(EntryMode.TOOL.toString())).getContentAsIntent());
	}

	/** From the tools tab: iShua, bind a reader, choose the model; returns BindDevice. */
	protected static Activity chooseToBind(String model) throws Exception {
		tools().findViewById(R.id.tool_function_ishua).performClick();
		tap(opened(IshuaFunc.class), R.id.list1, "绑定刷卡器");
		Activity bind = opened(BindDevice.class);
		Activity chose = opened(ChoseDevice.class);
		tap(chose, R.id.choose_device_lv, model);
		chose.findViewById(R.id.choose_this_device).performClick();
		back(bind, chose);
		return bind;
	}

	/** BindDevice shows the reader's serial number: confirm, then initialise from the iShua menu. */
	protected static Activity bindAndInitialise(final Activity bind, Class<?> init) throws Exception {
		waitUntil(() -> !text(bind, R.id.bind_feedback_tip).isEmpty());
		bind.findViewById(R.id.bind_sure).performClick();
		waitForToast("绑定成功");
		tap(opened(IshuaFunc.class), R.id.list1, "刷卡器初始化");
		final Activity a = opened(init);
		waitUntil(() -> "初始化成功".equals(text(a, R.id.initialing_label)));
		return a;
	}

	/** The iShua menu, opened again, lists the key test of the initialised reader: the reader computes a MAC. */
	protected static void keyTest(Class<? extends Activity> screen) throws Exception {
		tap(Robolectric.buildActivity(IshuaFunc.class).setup().get(), R.id.list1, "密钥测试");
		final Activity test = opened(screen);
		waitUntil(() -> "刷卡器密钥正常".equals(text(test, R.id.initialing_label)));
	}

	/** Logs in again on a phone that knows nothing: the server tells whether a reader is bound. */
	protected static void assertBoundOnServer() throws Exception {
		AppContext.setDbFlag(RuntimeEnvironment.getApplication(), false);
		AppContext.setLoggedIn(RuntimeEnvironment.getApplication(), false);
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
		login("shop", "shop1234");
		assertTrue(AppContext.isDbEnabled());
	}

	/** Taps the list row that shows this text. */
	protected static void tap(Activity activity, int listId, String text) throws Exception {
		final ListView list = (ListView) activity.findViewById(listId);
		waitUntil(() -> list.getChildCount() > 0);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (shows(list.getChildAt(i), text)) {
				list.performItemClick(list.getChildAt(i), i, i);
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	private static boolean shows(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return true;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (shows(((ViewGroup) v).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	/** The child finished: hands its result back to the activity that started it for a result. */
	protected static void back(Activity parent, Activity child) throws Exception {
		waitUntil(child::isFinishing);
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** On the search screen: taps search, the reader is found (null: nothing is found) and picked. */
	protected static void search(Activity search, String name) throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		search.findViewById(R.id.choose_blue_start).performClick();
		waitUntil(adapter::isDiscovering);
		if (name != null) {
			BluetoothDevice d = adapter.getRemoteDevice("00:11:22:33:44:55");
			shadowOf(d).setName(name);
			search.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
			tap(search, R.id.choose_blue_listview, name);
		} else {
			search.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		}
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
