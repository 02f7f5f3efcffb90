/*
 * Connects a Bluetooth card reader. onCreate connects at once to a saved device, or else lets the
 * user start discovery, collect found devices in the list and tap one. startConnect calls the
 * subclass's connect on a new thread. The subclass reports through onConnected, which posts to
 * handler, and connected then saves the device and chooses the result by requestCode before
 * finishing. The searching and connecting flags guard receiver registration and block a second
 * connection attempt.
 */
package com.jalsafen.zyt.ui.common;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalsafen.app.AppContext;
import com.jalsafen.ydzf.R;
import com.jalsafen.zyt.adptr.list.SearchListAdapter;
import com.jalsafen.zyt.data.model.ConnectType;
import com.jalsafen.zyt.data.model.DeviceInfo2;
import com.jalsafen.zyt.data.model.DeviceType;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.UiHelper;

/**
 * 蓝牙刷卡器的搜索与连接（BtSearchNewLand、BtSearchCenterm，同 BtSearchBTbbpos）：已保存的刷卡器直接连接，
 * 否则搜索后由用户选择。请求码 200..205 连上即返回 RESULT_OK；83474（初始化）、90483（绑定）返回 bindResult()
 * 和刷卡器序列号 "sn"；其它请求码遇到新的或未初始化的刷卡器时打开初始化界面。
 */
public abstract class BtSearchScreen extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private TextView statusText;
	private Button startButton;
	private ProgressBar progressBar;
	private ListView deviceList;
	private SearchListAdapter deviceAdapter;
	/**
	 * Read from the REQUEST_CODE extra, with a default of 0. A value of 0 falls to the last branch
	 * of connected.
	 */
	private int requestCode;
	/**
	 * The saved device or the one tapped. startConnect connects to its deviceId.
	 */
	private DeviceInfo2 device;
	/**
	 * True only while searchReceiver is registered, so stopSearch unregisters it at most once.
	 */
	private boolean searching = false;
	/**
	 * Set before the connect thread starts and cleared in the handler, so taps during an attempt
	 * are ignored.
	 */
	private boolean connecting = false;

	protected abstract DeviceType deviceType();

	protected abstract int bindResult();

	protected abstract Class<?> initScreen();

	/** 在后台线程里连接刷卡器，结果交给 onConnected */
	protected abstract void connect(String address);

	private final BroadcastReceiver searchReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter registers just two actions, so every other intent here is discovery
			// finished.
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				BluetoothDevice found = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				DeviceInfo2 info = new DeviceInfo2(deviceType(), ConnectType.BLUETOOTH);
				info.deviceName = found.getName();
				info.deviceId = found.getAddress();
				deviceAdapter.addEntity(info);
			} else {
				stopSearch();
				// If discovery ends with an empty list, the list is replaced with the none-found
				// message.
				if (deviceAdapter.getCount() == 0) {
					showError(getString(R.string.search_bt_none));
				}
			}
		}
	};

	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			UiHelper.dismissProgress();
			// Cleared whether the attempt succeeded or failed, so the user can tap another device
			// after an error.
			connecting = false;
			if (msg.what == 1) {
				connected((String) msg.obj);
			} else {
				showError((String) msg.obj);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 工具页只记下设备类型（setCurrentDevice），控制器由 switchDevice 建立
		AppContext.switchDevice(this, deviceType());
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_bt_conn);
		TextView title = (TextView) findViewById(R.id.title_serach_bt);
		statusText = (TextView) findViewById(R.id.to_link_bt);
		deviceList = (ListView) findViewById(R.id.choose_blue_listview);
		progressBar = (ProgressBar) findViewById(R.id.choose_blue_progress_bar);
		startButton = (Button) findViewById(R.id.choose_blue_start);
		requestCode = getIntent().getIntExtra("REQUEST_CODE", 0);
		device = AppContext.getDeviceInfo(this, deviceType(), ConnectType.BLUETOOTH);
		// A saved device skips the list. The adapter and both listeners stay unset in this branch,
		// and the list and button are hidden.
		if (device != null) {
			title.setText(R.string.search_conn_ing);
			statusText.setVisibility(View.VISIBLE);
			statusText.setText(device.deviceName);
			deviceList.setVisibility(View.GONE);
			startButton.setVisibility(View.GONE);
			startConnect();
		} else {
			title.setText(R.string.search_and_conn);
			deviceAdapter = new SearchListAdapter(this);
			deviceList.setAdapter(deviceAdapter);
			deviceList.setOnItemClickListener(this);
			startButton.setOnClickListener(this);
		}
	}

	private void startConnect() {
		connecting = true;
		new Thread() {
			@Override
			public void run() {
				connect(device.deviceId);
			}
		}.start();
	}

	/** 连接的结果：sn 为刷卡器序列号；连接失败时 sn 为 null，error 为提示 */
	protected void onConnected(String sn, String error) {
		// what 1 carries the serial number and -1 carries the error text. For example, a null sn
		// sends -1 with the error, which the handler shows through showError.
		HandlerUtil.sendMessage(handler, sn == null ? -1 : 1, sn == null ? error : sn);
	}

	private void connected(String sn) {
		AppContext.saveDeviceInfo(false, device, this);
		// Request codes 200 to 205 only mark the current device. The caller learns of success from
		// RESULT_OK alone.
		if (requestCode >= 200 && requestCode <= 205) {
			AppContext.setCurrentDevice(this, deviceType());
			setResult(RESULT_OK);
		} else if (requestCode == 83474 || requestCode == 90483) {
			AppContext.setSerialNumber(this, sn);
			setResult(bindResult(), getIntent().putExtra("sn", sn));
		} else {
			// Computed before setSerialNumber overwrites the stored number. The reader counts as
			// initialized only if it matches the previous serial and the active flag is set.
			// Otherwise the init screen opens.
			boolean initialized = sn.equals(AppContext.getSerialNumber()) && AppContext.isIisActive();
			AppContext.setSerialNumber(this, sn);
			AppContext.setCurrentDevice(this, deviceType());
			if (initialized) {
				UiHelper.showToast(this, getString(R.string.search_conn_succ));
			} else {
				startActivity(new Intent(this, initScreen()));
			}
		}
		finish();
	}

	private void showError(String error) {
		statusText.setVisibility(View.VISIBLE);
		statusText.setText(error);
		deviceList.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		startButton.setVisibility(View.GONE);
	}

	private void stopSearch() {
		// Does nothing unless a search is running, so both the receiver and onDestroy can call it.
		if (searching) {
			searching = false;
			unregisterReceiver(searchReceiver);
			BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
			startButton.setText(R.string.search_bt_again);
			progressBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || !adapter.isEnabled()) {
			UiHelper.showToast(this, getString(R.string.bt_not_open));
			return;
		}
		// The same button toggles: a second press while searching stops discovery.
		if (searching) {
			stopSearch();
			return;
		}
		searching = true;
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(searchReceiver, filter);
		startButton.setText(R.string.search_bt_stop);
		progressBar.setVisibility(View.VISIBLE);
		adapter.startDiscovery();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (!connecting) {
			// Replaces any earlier choice. connected later stores this device through
			// saveDeviceInfo.
			device = deviceAdapter.getEntity(position);
			UiHelper.showProgress(this);
			stopSearch();
			startConnect();
		}
	}

	@Override
	protected void onDestroy() {
		// Unregisters the receiver if discovery is still running when the screen closes.
		stopSearch();
		super.onDestroy();
	}
}
