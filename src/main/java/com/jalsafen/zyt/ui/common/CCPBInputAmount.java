/*
 * Collects a credit-card repayment amount and, when AppContext.idNoRequired is set, a six-digit ID
 * entry, then stores the formatted amounts in AppContext and opens the swipe-and-PIN screen for
 * the current card reader. AmountTextWatcher undoes any edit that is not a number with at most two
 * decimals, using lastAmount as the value to restore. On "next", onClick checks the amount and ID.
 * If the reader is ready it calls proceedToSwipe. Otherwise it starts a Bluetooth search screen
 * with request code 200, and onActivityResult calls proceedToSwipe when that screen returns
 * RESULT_OK.
 */
package com.jalsafen.zyt.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalsafen.ydzf.R;
import com.jalsafen.app.AppContext;
import com.jalsafen.utils.core.util.AmountUtil;
import com.jalsafen.zyt.data.model.DeviceType;
import com.jalsafen.zyt.data.model.EntryMode;
import com.jalsafen.zyt.util.UiHelper;
import com.jalsafen.zyt.centerm.BtSearchCenterm;
import com.jalsafen.zyt.centerm.STSwipAndPIN;
import com.jalsafen.zyt.ui.landi.BtSearchLandi;
import com.jalsafen.zyt.ui.landi.LDSwipAndPIN;
import com.jalsafen.zyt.ui.me11.ME11SwipAndPIN;
import com.jalsafen.zyt.ui.newland.BtSearchNewLand;
import com.jalsafen.zyt.ui.newland.NLSwipAndPIN;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Description: 信用卡还账<br>
 * 
 */
public class CCPBInputAmount extends Activity implements View.OnClickListener {
	/**
	 * Only amountInput is watched. idNoInput is shown only when AppContext.idNoRequired is set,
	 * and is read by checkIdNo.
	 */
	private EditText amountInput;
	private EditText idNoInput;
	private LinearLayout idNoTipLayout;
	/**
	 * Last text the watcher accepted; a rejected edit puts this back. It is cleared when "next"
	 * passes the amount checks.
	 */
	private String lastAmount = "";

	/**
	 * 初始化布局控件
	 */
	private void initViews() {
		((TextView) this.findViewById(R.id.main_head_title))
				.setText(R.string.tool_xykhk_title);
		this.findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		// The header back button is handled in onClick, which closes the device and finishes, the
		// same as the back key.
		this.findViewById(R.id.main_head_back).setOnClickListener(this);
		((TextView) this.findViewById(R.id.amount_cardno))
				.setText(AppContext.cardNo);
		// AppContext.maskedCardNo receives UiHelper.formatCardNo of the same card number shown in
		// amount_cardno.
		AppContext.maskedCardNo = UiHelper.maskCardNo(AppContext.cardNo);
		((TextView) this.findViewById(R.id.bank_name))
				.setText(AppContext.bankName);

		amountInput = (EditText) findViewById(R.id.ccpb_input_edit);

		amountInput.addTextChangedListener(new AmountTextWatcher(amountInput));
		findViewById(R.id.amount_next).setOnClickListener(this);

		// The ID tip and field start in whatever state the layout gives them; onResume shows or
		// hides them.
		idNoTipLayout = (LinearLayout) findViewById(R.id.idno_input_tip_06);
		idNoInput = (EditText) findViewById(R.id.idno_input_et);
	}

	/**
	 * 隐藏输入框
	 * 
	 */
	private void hideIdNoInput() {
		idNoTipLayout.setVisibility(View.GONE);
		idNoInput.setText(null);
		idNoInput.setVisibility(View.GONE);
	}

	/**
	 * 显示输入框
	 * 
	 */
	private void showIdNoInput() {
		idNoTipLayout.setVisibility(View.VISIBLE);
		idNoInput.setText(null);
		idNoInput.setVisibility(View.VISIBLE);
	}

	/**
	 * 检测身份证后6位
	 * 
	 * @return
	 */
	private boolean checkIdNo() {
		// Trims the text first, so " 123456 " is stored as "123456". "12345" or "12a456" shows the
		// wrong-format toast, and empty text shows the input hint; both of those return false.
		boolean valid = false;
		String value = idNoInput.getText().toString().trim();
		if (TextUtils.isEmpty(value)) {
			UiHelper.showToast(this, getString(R.string.req_inputf_idno_hint));
		} else {
			// matches() accepts only text that is exactly six digits. The trimmed text is then
			// stored in idNoTail.
			String regEx = "\\d{6}";
			Pattern p = Pattern.compile(regEx);
			Matcher m = p.matcher(value);
			if (m.matches()) {
				AppContext.idNoTail = value;
				valid = true;
			} else {
				UiHelper.showToast(this, getString(R.string.req_inputf_idno_wrong));
			}
		}
		return valid;
	}

	/**
	 * 重置设备.
	 */
	private void resetDevice() {
		// Shared by the header back button and the back key. It drops any progress dialog, then
		// closes the reader for the current device type.
		UiHelper.dismissProgress();
		UiHelper.closeDevice(AppContext.getCurrentDevice());
	}

	/**
	 * Accepts digits optionally followed by a dot and up to two digits. "12", "12.", "12.3" and
	 * "12.34" pass; "12.345", ".5" and "1.2.3" fail and are replaced by lastAmount.
	 */
	private class AmountTextWatcher implements TextWatcher {

		private EditText et;
		// 最多保留2位小数
		private Pattern pattern = Pattern
				.compile("^[0-9]+([.]{1}|[.]{1}[0-9]{1,2})?$");

		public AmountTextWatcher(EditText et) {
			this.et = et;
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Empty text is skipped, so clearing the field is allowed and lastAmount keeps its
			// previous value.
			if (!TextUtils.isEmpty(s)) {
				Matcher m = pattern.matcher(s.toString());
				if (!m.find()) {
					if ("0.00".equals(s.toString())) {
						et.setText("0.0");
						et.setSelection(3);
					} else {
						// setText fires onTextChanged again with lastAmount. That text passes the
						// pattern or is empty, so the re-entry stops there.
						et.setText(lastAmount);
						et.setSelection(lastAmount.length());// 将光标移至文本最后
					}
					return;
				} else {
					lastAmount = s.toString();
				}
			}
		}
	}

	/**
	 * 下一步
	 */
	public void proceedToSwipe() {
		// Runs only after onClick's checks or after a successful device search. Float parsing
		// assumes the field holds a number, which those checks ensure.
		if (AppContext.isIisActive()) {

			String data = amountInput.getText().toString();

			// For example, "12.5" becomes "12.50" in both payBackAmount and amount.
			AppContext.payBackAmount = String.format("%.2f",
					(Float.parseFloat(data)));
			AppContext.amount = String.format("%.2f",
					(Float.parseFloat(data)));
			// isoAmount comes from the raw entered text, not from the two-decimal string.
			AppContext.isoAmount = AmountUtil.formatAmount(data);
			// 所还的信用卡号：刷卡会改写 cardNo，交易界面从这里取
			AppContext.payBackCardNo = AppContext.cardNo;
			// When the ID number was required, amount and isoAmount carry the amount plus 3,
			// while payBackAmount keeps the entered amount. For example, "100" gives payBackAmount
			// "100.00" and amount "103.00".
			if (AppContext.idNoRequired) {
				AppContext.amount = String.format("%.2f",
						(Float.parseFloat(data) + 3));
				AppContext.isoAmount = AmountUtil.formatAmount(new String(
						AppContext.amount));
			}

			Intent intent = null;
			// The device type picks the reader-specific swipe activity. The same four types are
			// handled in onClick.
			if (AppContext.getCurrentDevice() == DeviceType.M35) {
				intent = new Intent(this, LDSwipAndPIN.class);
			} else if (AppContext.getCurrentDevice() == DeviceType.C821) {
				intent = new Intent(this, STSwipAndPIN.class);
			} else if (AppContext.getCurrentDevice() == DeviceType.ME30) {
				intent = new Intent(this, NLSwipAndPIN.class);
			} else if (AppContext.getCurrentDevice() == DeviceType.ME11) {
				intent = new Intent(this, ME11SwipAndPIN.class);
			}
			// The swipe activity receives businessType 51 to tell it which flow started it.
			intent.putExtra("businessType", 51);
			startActivity(intent);
			// Finishing removes this amount screen from the back stack once the swipe screen is
			// started.
			this.finish();
		} else {
			UiHelper.promptNotReady(this);
		}
	}

	/**
	 * Description: <br>
	 * 返回一个结果
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// 200 is the request code onClick uses for every Bluetooth search screen. Android delivers
		// this result before onResume clears amountInput, so proceedToSwipe still reads the
		// entered amount.
		if (resultCode == Activity.RESULT_OK && requestCode == 200) {
			proceedToSwipe();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			resetDevice();
			AppContext.workMode = EntryMode.TOOL;
			CCPBInputAmount.this.finish();
			break;
		case R.id.amount_next:
			// "" and values equal to zero ("0", "0.", "0.00") make the field shake. So does a
			// leading zero without a dot, such as "012".
			if (TextUtils.isEmpty(amountInput.getText().toString())) {
				Animation shake = AnimationUtils.loadAnimation(this,
						R.anim.shake);
				amountInput.startAnimation(shake);
			} else if (0.0 == Double.parseDouble(amountInput.getText()
					.toString())) {
				Animation shake = AnimationUtils.loadAnimation(this,
						R.anim.shake);
				amountInput.startAnimation(shake);
			} else if (amountInput.getText().toString().startsWith("0")
					&& !amountInput.getText().toString().startsWith("0.")) {
				Animation shake = AnimationUtils.loadAnimation(this,
						R.anim.shake);
				amountInput.startAnimation(shake);
			} else if (Double.parseDouble(amountInput.getText().toString()) > 25000) {
				UiHelper.showToast(this,
						getString(R.string.ccpb_edit_text_hint));
			} else {
				lastAmount = "";
				if (AppContext.isIisActive()) {
					// checkIdNo runs only when an ID is required. Its toast explains the failure,
					// and the flow stops here.
					if (AppContext.idNoRequired && !checkIdNo()) {
						return;
					}
					// ME11 readiness is taken from AppContext.scanFlag rather than
					// isDeviceConnected. A device type outside these four makes the click do
					// nothing.
					if (AppContext.getCurrentDevice() == DeviceType.ME11) {
						if (AppContext.scanFlag) {
							CCPBInputAmount.this.proceedToSwipe();
						} else {
							UiHelper.showToast(this,
									getString(R.string.connect_device_tips));
						}
					} else if (AppContext.getCurrentDevice() == DeviceType.M35) {
						if (UiHelper.isDeviceConnected(DeviceType.M35)) {
							CCPBInputAmount.this.proceedToSwipe();
						} else {
							Intent intent = new Intent(CCPBInputAmount.this,
									BtSearchLandi.class);
							intent.putExtra("REQUEST_CODE", 200);
							startActivityForResult(intent, 200);
						}
					} else if (AppContext.getCurrentDevice() == DeviceType.C821) {
						if (UiHelper.isDeviceConnected(DeviceType.C821)) {
							CCPBInputAmount.this.proceedToSwipe();
						} else {
							Intent intent = new Intent(CCPBInputAmount.this,
									BtSearchCenterm.class);
							intent.putExtra("REQUEST_CODE", 200);
							startActivityForResult(intent, 200);
						}
					} else if (AppContext.getCurrentDevice() == DeviceType.ME30) {
						if (UiHelper.isDeviceConnected(DeviceType.ME30)) {
							CCPBInputAmount.this.proceedToSwipe();
						} else {
							Intent intent = new Intent(CCPBInputAmount.this,
									BtSearchNewLand.class);
							intent.putExtra("REQUEST_CODE", 200);
							startActivityForResult(intent, 200);
						}
					}
				} else {
					UiHelper.promptNotReady(CCPBInputAmount.this);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ccpb_amount_layout);
		// initViews must follow setContentView because it looks up views in that layout.
		initViews();
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed so they have no effect on this screen.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			resetDevice();
			AppContext.workMode = EntryMode.TOOL;
			CCPBInputAmount.this.finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		// Dismissing here keeps a progress dialog from outliving the screen.
		UiHelper.dismissProgress();
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Runs on every return to the screen. Both the amount and the ID field are reset, and the
		// ID field's visibility follows the latest idNoRequired.
		amountInput.setText("");
		if (AppContext.idNoRequired) {
			showIdNoInput();
		} else {
			hideIdNoInput();
		}
		super.onResume();
	}
}
