/*
 * Sells a phone top-up. onClick checks the phone number, the chosen face value and the network,
 * and then getRechargeAmount asks the server for the amount to pay on a worker thread. On success
 * it stores phone, face and amount in AppContext before posting the order id, and the handler
 * opens the swipe screen for the current device. Any failure reaches the handler as toast text.
 */
package com.jalsafen.zyt.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jalsafen.app.AppContext;
import com.jalsafen.utils.core.util.AmountUtil;
import com.jalsafen.utils.model.request.RequestGetRecAmount;
import com.jalsafen.utils.model.response.ResponseGetRecAmountBean;
import com.jalsafen.utils.service.GetRecAmountService;
import com.jalsafen.ydzf.R;
import com.jalsafen.zyt.centerm.STSwipAndPIN;
import com.jalsafen.zyt.data.model.DeviceType;
import com.jalsafen.zyt.ui.landi.LDSwipAndPIN;
import com.jalsafen.zyt.ui.me11.ME11SwipAndPIN;
import com.jalsafen.zyt.ui.newland.NLSwipAndPIN;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.UiHelper;

/**
 * 手机充值：输入手机号、选择面额，向后台取实付金额和订单号（GetRecAmountService），
 * 再用当前刷卡器刷卡（businessType 61）。刷卡界面读 AppContext.rechargePhone（手机号）、
 * rechargeFace（面额）、amount（实付金额）。
 */
public class MobileRechargeScreen extends Activity implements View.OnClickListener {

	private EditText phoneInput;
	private RadioGroup faceGroup;

	// 1 带订单号，去刷卡；0 带提示文字
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			UiHelper.dismissProgress();
			if (msg.what == 1) {
				startSwipe((String) msg.obj);
			} else {
				UiHelper.showToast(MobileRechargeScreen.this, (String) msg.obj);
			}
		}
	};

	/**
	 * face is the checked radio button's label text, sent unchanged.
	 */
	private void getRechargeAmount(final String phone, final String face) {
		UiHelper.showProgress(this);
		new Thread() {
			public void run() {
				RequestGetRecAmount req = new RequestGetRecAmount();
				req.field5 = AppContext.getDeviceUid();
				req.loginKey = AppContext.getLoginKey();
				req.macKey = AppContext.getMacKey();
				req.operatorCode = AppContext.getOperatorCode();
				req.setMobileAndAmount(phone, face);
				try {
					ResponseGetRecAmountBean res = new GetRecAmountService().execute(req);
					// Both reserve1 and returnCode must be 00. Otherwise reserve2 is shown, or a
					// default text when it is null.
					if ("00".equals(res.reserve1) && "00".equals(res.returnCode)) {
						// These are written before the message is sent, so the swipe screen finds
						// them set when it starts.
						AppContext.rechargePhone = phone;
						AppContext.rechargeFace = face;
						AppContext.amount = AmountUtil.formatAmount(res.amount);
						AppContext.isoAmount = AmountUtil.formatAmount(res.amount);
						HandlerUtil.sendMessage(handler, 1, res.orderId);
					} else {
						HandlerUtil.sendMessage(handler, 0, res.reserve2 != null ? res.reserve2 : getString(R.string.mr_amount_failed));
					}
				} catch (Exception e) {
					HandlerUtil.sendMessage(handler, 0, getString(R.string.request_failed));
				}
			}
		}.start();
	}

	/**
	 * Only four device types have a swipe screen. For any other current device nothing opens and
	 * this form stays.
	 */
	private void startSwipe(String orderId) {
		Intent intent = null;
		if (AppContext.getCurrentDevice() == DeviceType.M35) {
			intent = new Intent(this, LDSwipAndPIN.class);
		} else if (AppContext.getCurrentDevice() == DeviceType.C821) {
			intent = new Intent(this, STSwipAndPIN.class);
		} else if (AppContext.getCurrentDevice() == DeviceType.ME30) {
			intent = new Intent(this, NLSwipAndPIN.class);
		} else if (AppContext.getCurrentDevice() == DeviceType.ME11) {
			intent = new Intent(this, ME11SwipAndPIN.class);
		}
		if (intent == null) {
			return;
		}
		intent.putExtra("businessType", 61);
		intent.putExtra("orderId", orderId);
		startActivity(intent);
		// The form is finished after the swipe screen launches, so the user does not come back to
		// it.
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.mr_history_bt:
			startActivity(new Intent(this, MRHistory.class));
			break;
		case R.id.mr_next_bt:
			String phone = phoneInput.getText().toString().trim();
			// Accepts exactly 11 digits starting with 1, after trimming. For example, 13800138000
			// passes and 2380013800 fails.
			if (!phone.matches("1\\d{10}")) {
				UiHelper.showToast(this, getString(R.string.mr_phone_hint));
			} else if (faceGroup.getCheckedRadioButtonId() == -1) {
				UiHelper.showToast(this, getString(R.string.mr_amount_hint));
			} else if (!UiHelper.isNetworkAvailable(this)) {
				UiHelper.showNetworkError(this);
			} else {
				getRechargeAmount(phone, ((RadioButton) findViewById(faceGroup.getCheckedRadioButtonId())).getText().toString());
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mobile_recharge_layout);
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.tool_sjcz_title);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.mr_next_bt).setOnClickListener(this);
		findViewById(R.id.mr_history_bt).setOnClickListener(this);
		phoneInput = (EditText) findViewById(R.id.mr_phone_et);
		faceGroup = (RadioGroup) findViewById(R.id.mr_face_rg);
	}

	@Override
	protected void onPause() {
		// Closes any progress dialog when the screen leaves the foreground.
		UiHelper.dismissProgress();
		super.onPause();
	}
}
