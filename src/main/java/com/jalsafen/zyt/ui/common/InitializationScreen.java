/*
 * Initializes a card reader. onCreate first makes sure a serial number is known: through
 * readSerial when there is no search screen, from the stored value when the reader is connected,
 * or by opening the search screen with request code 83474. start then runs work on a new thread,
 * which requests terminal parameters and passes the split key to writeReader. Subclass results
 * come back through onSerial or onDone, both posted to handler, which runs done or start on the
 * main thread.
 */
package com.jalsafen.zyt.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsafen.app.AppContext;
import com.jalsafen.utils.model.request.RequestUpdateParam;
import com.jalsafen.utils.model.response.ResponseUpdateParamBean;
import com.jalsafen.utils.service.UpdateParamsQuery;
import com.jalsafen.ydzf.R;
import com.jalsafen.zyt.data.model.DeviceType;
import com.jalsafen.zyt.data.model.ErrorKind;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.UiHelper;

/**
 * 刷卡器初始化（InitializationNewLand、InitializationCenterm、InitializationME11、InitializationBBPOS，
 * 同 InitializationBBPOS_BT）：先取得刷卡器的序列号（蓝牙刷卡器未连时打开搜索界面，请求码 83474；音频刷卡器直接读），
 * 再向后台请求终端参数（UpdateParamsQuery），把其中的密钥（前半 MAC 密钥、后半 PIN 密钥）和新的批次号、流水号写进刷卡器。
 * 各刷卡器的 KeyTest 界面继承其初始化界面，改做 work() 和 done()。
 */
public abstract class InitializationScreen extends Activity implements View.OnClickListener {
	/** 新刷卡器的批次号 000001、下一笔的流水号 000001 */
	private static final String FIRST_BATCH_TRACE = "000001000001";
	/**
	 * Filled in by work from the response. done stores them only on success.
	 */
	protected String terminalCode;
	protected String shopCode;

	protected abstract DeviceType deviceType();

	protected abstract int face();

	/** 蓝牙刷卡器的搜索界面；音频刷卡器为 null，改由 readSerial 读序列号 */
	protected abstract Class<?> searchScreen();

	/** 读音频刷卡器的序列号，结果交给 onSerial */
	protected void readSerial() {
	}

	/** 把 PIN 密钥、MAC 密钥（十六进制）和用户数据写进刷卡器，结果交给 onDone */
	protected void writeReader(String pinKey, String macKey, String userData) {
	}

	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// what 1 is the final result. Any other what is a serial number from onSerial, where
			// null means none could be read.
			if (msg.what == 1) {
				done((String) msg.obj);
			} else if (msg.obj == null) {
				showResult(getString(R.string.connect_device_tips));
			} else {
				AppContext.setSerialNumber(InitializationScreen.this, (String) msg.obj);
				start();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.initialization_layout);
		((ImageView) findViewById(R.id.title)).setImageResource(face());
		findViewById(R.id.back).setOnClickListener(this);
		if (searchScreen() == null) {
			readSerial();
		} else if (UiHelper.isDeviceConnected(deviceType()) && !TextUtils.isEmpty(AppContext.getSerialNumber())) {
			start();
		} else {
			startActivityForResult(new Intent(this, searchScreen()).putExtra("REQUEST_CODE", 83474), 83474);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The search screen adds sn only after a successful bind, having already stored the serial
		// for work to read. A cancel or failure returns no sn and shows the connect tip.
		if (data != null && data.getStringExtra("sn") != null) {
			start();
		} else {
			showResult(getString(R.string.conn_bt_divice_tips));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** 音频刷卡器的序列号，读不到时为 null */
	protected void onSerial(String sn) {
		HandlerUtil.sendMessage(handler, 2, sn);
	}

	private void start() {
		new Thread() {
			@Override
			public void run() {
				work();
			}
		}.start();
	}

	/** 在后台线程里初始化，结果交给 onDone */
	protected void work() {
		try {
			RequestUpdateParam request = new RequestUpdateParam();
			request.operatorCode = AppContext.getOperatorCode();
			request.loginKey = AppContext.getLoginKey();
			request.field5 = AppContext.getDeviceUid();
			request.macKey = AppContext.getMacKey();
			request.setSnAndFlag(AppContext.getSerialNumber(), "1");
			ResponseUpdateParamBean response = new UpdateParamsQuery().execute(request);
			if ("00".equals(response.reserve1)) {
				terminalCode = response.terminalCode;
				shopCode = response.shopCode;
				String keys = response.masterKeyValue;
				// The key string is split at half its length. For a 32-character value, characters
				// 0 to 15 are the MAC key and 16 to 31 the PIN key, passed in writeReader's
				// pin-then-mac order.
				int half = keys.length() / 2;
				writeReader(keys.substring(half), keys.substring(0, half), FIRST_BATCH_TRACE);
			} else {
				// Any reserve1 other than 00 fails with the server's reserve2 text. Exceptions
				// fall to the generic server error.
				onDone(getString(R.string.init_failed, response.reserve2));
			}
		} catch (Exception e) {
			onDone(getString(R.string.init_failed, getString(R.string.error_final_server)));
		}
	}

	/** 刷卡器返回的错误码的提示 */
	protected String readerError(int code) {
		return getString(R.string.error_call_dev, AppContext.deviceManager.getErrorMessage(code, ErrorKind.NL));
	}

	/** 结果：成功时 error 为 null */
	protected void onDone(String error) {
		HandlerUtil.sendMessage(handler, 1, error);
	}

	/**
	 * On success this stores the terminal and store codes and sets the active flag. Batch and
	 * trace then restart at 000001, taken from the two six-digit halves of FIRST_BATCH_TRACE. On
	 * failure only the flag is cleared.
	 */
	protected void done(String error) {
		if (error == null) {
			AppContext.setTerminalNumber(this, terminalCode);
			AppContext.setStoreCode(this, shopCode);
			AppContext.setIisFlag(this, true);
			AppContext.firstRunFlag = true;
			AppContext.setCurrentDevice(this, deviceType());
			AppContext.batchNo = FIRST_BATCH_TRACE.substring(0, 6);
			AppContext.traceNo = FIRST_BATCH_TRACE.substring(6);
		} else {
			AppContext.setIisFlag(this, false);
		}
		showResult(error == null ? getString(R.string.init_success) : error);
	}

	protected void showResult(String text) {
		// Replaces the whole layout, so the title image and back listener must be set again on the
		// new views.
		setContentView(R.layout.initialization_result_layout);
		((ImageView) findViewById(R.id.title)).setImageResource(face());
		((TextView) findViewById(R.id.initialing_label)).setText(text);
		findViewById(R.id.back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
