/*
 * Drives the M188 Bluetooth reader through one WisePadController held by a per-application
 * singleton. Discovery runs through a BroadcastReceiver. connect, disconnect and getKsn answer on
 * the caller's thread. The card and IC steps share the card table and the amount. checkCard
 * refills the table and startEmv stores the step listeners. setAmount, continuePinEntry,
 * continueProcess and requestTlv each make one controller call and post the result.
 */
package com.jalsafen.zyt.bbpos.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.bbpos.wisepad.WisePadController;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.bbpos.ConnectCallback;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * 蓝牙刷卡器 M188 的控制器：搜索、连接、读 KSN、检卡和 IC 卡流程，卡片与 IC 卡流程的回调回到主线程。
 * 连接状态记在 AppContext.cardReaderFlag。
 */
public class BbposBluetoothController {
	private static BbposBluetoothController instance;
	/**
	 * Bound to the main looper, so every posted listener call runs on the UI thread, whichever
	 * thread started the step.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Context context;
	private final WisePadController controller = new WisePadController();
	private BroadcastReceiver searchReceiver;
	/**
	 * checkCard fills this table, and later steps read PAN, randomNumber and the ICC data from it;
	 * a fresh table for each check keeps values from an earlier card out.
	 */
	private Hashtable<String, String> card = new Hashtable<String, String>();
	private String amount;
	private PinEntrySourceListener pinEntrySourceListener;
	private ProcessStepListener processStepListener;
	private PinBlockListener pinBlockListener;
	private TlvListener tlvListener;

	private BbposBluetoothController(Context context) {
		this.context = context;
	}

	public static BbposBluetoothController getInstance(Context context) {
		// The instance always holds the application context, so the identity check compares
		// against getApplicationContext(); a different one replaces the singleton and its
		// controller.
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new BbposBluetoothController(context.getApplicationContext());
		}
		return instance;
	}

	/** 搜索蓝牙设备：每找到一台回调一次已找到的全部设备，搜索结束仍一台未找到时超时 */
	public void searchDevices(final DeviceSearchCallback searchCallback, ErrorCallback errorCallback,
			final TimeoutCallback timeoutCallback) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Without an adapter, or with Bluetooth off, only errorCallback fires, with flag 0, and no
		// receiver is registered.
		if (adapter == null || !adapter.isEnabled()) {
			errorCallback.onError(0, WisePadController.Error.FAIL_TO_START_BTV4, "");
			return;
		}
		stopSearch();
		final List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
		searchReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
					// Each found device is appended and the same growing list is passed again, so
					// after three devices the callback has fired three times, the last time with a
					// list of size three.
					devices.add((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
					searchCallback.onDevicesFound(0, devices);
				} else {
					// The filter admits only ACTION_FOUND and ACTION_DISCOVERY_FINISHED, so this
					// branch means discovery ended; the timeout fires only if nothing was found.
					stopSearch();
					if (devices.isEmpty()) {
						timeoutCallback.onTimeout(0);
					}
				}
			}
		};
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		context.registerReceiver(searchReceiver, filter);
		adapter.startDiscovery();
	}

	public void stopSearch() {
		if (searchReceiver != null) {
			context.unregisterReceiver(searchReceiver);
			searchReceiver = null;
			BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
		}
	}

	public void connect(ConnectCallback connectCallback, BluetoothDevice device, ErrorCallback errorCallback) {
		// The flag is true only when connect returns non-null; on failure the error callback gets
		// flag 1 and the controller's last error.
		AppContext.cardReaderFlag = controller.connect(device.getAddress()) != null;
		if (AppContext.cardReaderFlag) {
			connectCallback.onConnectResult(0);
		} else {
			errorCallback.onError(1, controller.getError(), "");
		}
	}

	public void disconnect() {
		controller.disconnect();
		AppContext.cardReaderFlag = false;
	}

	public void close() {
		disconnect();
	}

	public void closeDevice() {
		disconnect();
	}

	/** 读 KSN，结果表中为 emvKsn */
	public void getKsn(KsnCallback ksnCallback, ErrorCallback errorCallback) {
		String ksn = controller.getKsn();
		if (ksn == null) {
			errorCallback.onError(1, controller.getError(), "");
		} else {
			Hashtable<String, String> result = new Hashtable<String, String>();
			result.put("emvKsn", ksn);
			ksnCallback.onKsnResult(0, result);
		}
	}

	public void checkCard(final CheckCardListener listener) {
		card = new Hashtable<String, String>();
		// The controller call runs on the caller's thread and only the listener call is posted.
		final WisePadController.CheckCardResult result = controller.checkCard(card);
		handler.post(new Runnable() {
			public void run() {
				listener.onCheckCard(0, result, card);
			}
		});
	}

	/** IC 卡交易：要金额、选密码输入方式、处理、密码块、55 域 */
	public void startEmv(final AmountRequestListener amountListener, PinEntrySourceListener pinEntrySourceListener,
			ProcessStepListener processStepListener, PinBlockListener pinBlockListener, TlvListener tlvListener) {
		// Must run before setAmount, continuePinEntry, continueProcess and requestTlv, because
		// each of them calls one of these listeners.
		this.pinEntrySourceListener = pinEntrySourceListener;
		this.processStepListener = processStepListener;
		this.pinBlockListener = pinBlockListener;
		this.tlvListener = tlvListener;
		handler.post(new Runnable() {
			public void run() {
				amountListener.onAmountRequested(0);
			}
		});
	}

	public boolean setAmount(String amount) {
		if (pinEntrySourceListener == null) {
			return false;
		}
		this.amount = amount;
		handler.post(new Runnable() {
			public void run() {
				pinEntrySourceListener.onPinEntrySource(0, WisePadController.PinEntrySource.KEYPAD);
			}
		});
		return true;
	}

	public void continuePinEntry() {
		handler.post(new Runnable() {
			public void run() {
				processStepListener.onStep(0);
			}
		});
	}

	public void continueProcess() {
		// Uses the PAN from the last checkCard; a null pin block is reported as error 1.
		final String pinBlock = controller.getPinBlock(card.get("PAN"));
		handler.post(new Runnable() {
			public void run() {
				pinBlockListener.onPinBlock(pinBlock == null ? 1 : 0, pinBlock);
			}
		});
	}

	public void requestTlv() {
		// Combines the card table with the amount from setAmount; error 0 is posted even when the
		// TLV is null.
		final String tlv = controller.getIccData(card, amount);
		handler.post(new Runnable() {
			public void run() {
				tlvListener.onTlv(0, tlv);
			}
		});
	}

	public void requestPan(PanListener listener) {
		// Answers synchronously on the caller's thread, with error 1 when the table has no PAN.
		String pan = card.get("PAN");
		listener.onPan(pan == null ? 1 : 0, pan);
	}

	public String getRandomNumber(String pinData) {
		return card.get("randomNumber");
	}
}
