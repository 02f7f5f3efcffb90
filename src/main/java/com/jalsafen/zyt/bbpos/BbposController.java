package com.jalsafen.zyt.bbpos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.bbpos.emvswipe.EmvSwipeController;
import com.bbpos.emvswipe.EmvSwipeController.CheckCardMode;
import com.bbpos.emvswipe.EmvSwipeController.CheckCardResult;
import com.jalsafen.app.AppContext;

import java.util.Hashtable;

/**
 * 音频刷卡器 M1210 的控制器：插拔由耳机口广播得知，检卡与 IC 卡流程的回调都回到主线程。
 */
public class BbposController {
	private static BbposController current;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Context context;
	private final EmvSwipeController controller;
	private ConnectCallback connectCallback;
	private DisconnectCallback disconnectCallback;
	private Hashtable<String, String> card = new Hashtable<String, String>();
	private String amount;
	private CommitCallback commitCallback;
	private Field55Callback field55Callback;
	private CheckCardCallback pinCallback;
	private SignCallback signCallback;

	private final BroadcastReceiver plugReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			boolean plugged = intent.getIntExtra("state", 0) == 1;
			AppContext.pinpadFlag = plugged;
			if (plugged && connectCallback != null) {
				connectCallback.onConnectResult(0);
			} else if (!plugged && disconnectCallback != null) {
				disconnectCallback.onDisconnectResult(0);
			}
		}
	};

	private BbposController(Context context) {
		this.context = context;
		controller = new EmvSwipeController(context);
		context.registerReceiver(plugReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
	}

	/** 新建控制器并开始监听刷卡器插拔，前一个控制器不再监听 */
	public static BbposController create(Context context) {
		if (current != null && current.context == context.getApplicationContext()) {
			current.context.unregisterReceiver(current.plugReceiver);
		}
		current = new BbposController(context.getApplicationContext());
		return current;
	}

	public void setCallbacks(ConnectCallback connectCallback, DisconnectCallback disconnectCallback) {
		this.connectCallback = connectCallback;
		this.disconnectCallback = disconnectCallback;
	}

	/** 读刷卡器的 KSN，结果表中为 pinKsn */
	public void getPinKsn(PinKsnCallback callback) {
		Hashtable<String, String> ksn = new Hashtable<String, String>();
		String value = controller.getKsn();
		if (value != null) {
			ksn.put("pinKsn", value);
		}
		callback.onPinKsnResult(value == null ? 1 : 0, ksn);
	}

	public void checkCard(String timeout, CheckCardMode mode, final CardResultCallback callback) {
		card = new Hashtable<String, String>();
		final CheckCardResult result = controller.checkCard(mode, card);
		handler.post(new Runnable() {
			public void run() {
				callback.onResult(0, result, card);
			}
		});
	}

	public void stopCheckCard(PosCardCallback callback) {
		callback.onResult(0, true);
	}

	/** 结束刷卡器当前的操作 */
	public void closeDevice() {
		amount = null;
	}

	/** IC 卡交易：先要金额，再依次确认、送 55 域、输密码、签名数据 */
	public void startEmv(final AmountCheckCallback amountCallback, CommitCallback commitCallback,
			Field55Callback field55Callback, CheckCardCallback pinCallback, SignCallback signCallback) {
		this.commitCallback = commitCallback;
		this.field55Callback = field55Callback;
		this.pinCallback = pinCallback;
		this.signCallback = signCallback;
		handler.post(new Runnable() {
			public void run() {
				amountCallback.onResult(0);
			}
		});
	}

	public boolean setAmount(String amount) {
		if (commitCallback == null) {
			return false;
		}
		this.amount = amount;
		handler.post(new Runnable() {
			public void run() {
				commitCallback.onResult(0);
			}
		});
		return true;
	}

	public void continueTransaction() {
		handler.post(new Runnable() {
			public void run() {
				field55Callback.onResult(amount == null ? 1 : 0);
			}
		});
	}

	public void startPinEntry(boolean online) {
		final String pin = controller.getPin();
		handler.post(new Runnable() {
			public void run() {
				pinCallback.onResult(pin == null ? 1 : 0, pin);
			}
		});
	}

	public void submitPin(String pin) {
		final String tlv = amount == null ? null : controller.getIccData(card, amount);
		handler.post(new Runnable() {
			public void run() {
				signCallback.onResult(tlv == null ? 1 : 0, tlv);
			}
		});
	}

	public void readPan(TransactionCallback callback) {
		String pan = card.get("PAN");
		callback.onResult(pan == null ? 1 : 0, pan);
	}

	public String getRandomNumber(String pinData) {
		return card.get("randomNumber");
	}
}
