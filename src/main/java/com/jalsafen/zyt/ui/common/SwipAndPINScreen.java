/*
 * Drives a read-card-then-PIN flow that reader-specific subclasses complete by implementing face,
 * readCard, encryptPin and tradingScreen. onCreate starts readCard on a worker thread. The
 * subclass reports back through onCard and onPin, which only post messages, so card fields and the
 * PIN block are stored by the handler on the main thread. A read card fills AppContext and opens
 * the PIN dialog. An entered PIN becomes a format 0 block passed to encryptPin, while an empty PIN
 * skips encryption, and goToTrading forwards this screen's extras plus the PIN and IC data.
 */
package com.jalsafen.zyt.ui.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsafen.app.AppContext;
import com.jalsafen.utils.iso8583.util.HexUtil;
import com.jalsafen.ydzf.R;
import com.jalsafen.zyt.data.model.ErrorKind;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.UiHelper;

import java.util.Hashtable;

/**
 * 刷卡并输入密码（NLSwipAndPIN、ME11SwipAndPIN、STSwipAndPIN，同 BBPOSSwipAndPIN）：刷卡器读卡，密码在手机上输入，
 * 做成 PIN 块（格式 0）后由刷卡器用 PIN 密钥加密。卡的数据放进 AppContext 的这些字段（同 BBPOSSwipAndPIN 和
 * STUndoTrading）：cardNo 卡号、maskedCardNo 遮住的卡号、track2 二磁道、pinBlock 加密的 PIN 块（未输密码为
 * 16 个 F）、cardType MAGNETIC_CARD 或 IC_CARD、cardPan 卡号、cardExpiry 有效期、cardSeqNo 卡序列号。
 * businessType 31 打开撤销交易界面，其它（21 消费、51 信用卡还款、61 手机充值）打开交易界面，带本界面的 extra 和
 * pinData、pinblock、ICFlag、field55ForSign；51 且 flags 为 12345 时只读卡号。
 */
public abstract class SwipAndPINScreen extends Activity implements View.OnClickListener {
	/**
	 * Read in onCreate with default 21, it decides the labels, the amount given to the reader, the
	 * card-number-only exit for 51 and the next screen.
	 */
	private int businessType;
	private String icFlag;
	private String field55;

	protected abstract int face();

	/** 在后台线程里读卡，结果交给 onCard */
	protected abstract void readCard(String amount);

	/** 在后台线程里加密 PIN 块，结果交给 onPin */
	protected abstract void encryptPin(String pinBlock);

	/** 消费交易界面 */
	protected abstract Class<?> tradingScreen();

	/** 撤销交易界面：交易界面按 businessType 31 发撤销，C821 另有撤销界面 */
	protected Class<?> undoScreen() {
		return tradingScreen();
	}

	/**
	 * Message codes: 1 carries the card table, 2 the encrypted PIN block, and anything else an
	 * error text that closes the screen.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				cardRead((Hashtable<String, String>) msg.obj);
			} else if (msg.what == 2) {
				AppContext.pinBlock = (String) msg.obj;
				goToTrading();
			} else {
				UiHelper.showToast(SwipAndPINScreen.this, (String) msg.obj);
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.me11swipcard_layout);
		((ImageView) findViewById(R.id.pos_icon)).setImageResource(face());
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.plz_swipe);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		businessType = getIntent().getIntExtra("businessType", 21);
		((TextView) findViewById(R.id.small_label)).setText(businessType == 31 ? R.string.repeal_ : businessType == 41 ? R.string.balance_
				: businessType == 51 ? R.string.tool_function_sub_title1 : businessType == 61 ? R.string.tool_cz_title : R.string.consume_);
		((TextView) findViewById(R.id.amount_value)).setText(AppContext.amount);
		findViewById(R.id.amount_layout).setVisibility(businessType == 41 ? View.GONE : View.VISIBLE);
		// Balance queries (41) and an empty amount send 0.00 to the reader, so an empty
		// AppContext.amount gives "0.00".
		final String amount = TextUtils.isEmpty(AppContext.amount) || businessType == 41 ? "0.00"
				: AppContext.amount;
		new Thread() {
			@Override
			public void run() {
				readCard(amount);
			}
		}.start();
	}

	/** 读卡的结果：无卡或出错时 card 为 null，code 为刷卡器的错误码 */
	protected void onCard(Hashtable<String, String> card, int code) {
		if (card == null) {
			HandlerUtil.sendMessage(handler, -1, readerError(code));
		} else if (card.get("PAN") == null) {
			HandlerUtil.sendMessage(handler, -1, getString(R.string.read_card_failed01));
		} else {
			HandlerUtil.sendMessage(handler, 1, card);
		}
	}

	/** 加密 PIN 块的结果 */
	protected void onPin(String pinBlock, int code) {
		// Code 0 means success, and any other code becomes a reader error message that closes the
		// screen.
		HandlerUtil.sendMessage(handler, code == 0 ? 2 : -1, code == 0 ? pinBlock : readerError(code));
	}

	private String readerError(int code) {
		// Every reader's code is translated with the NL error table.
		return getString(R.string.error_call_dev, AppContext.deviceManager.getErrorMessage(code, ErrorKind.NL));
	}

	private void cardRead(Hashtable<String, String> card) {
		AppContext.cardNo = card.get("PAN");
		// cardNo and cardPan hold the same PAN, because TradingScreen reads cardNo for BBPOS
		// readers and cardPan for the others.
		AppContext.cardPan = card.get("PAN");
		AppContext.maskedCardNo = UiHelper.maskCardNo(AppContext.cardNo);
		AppContext.track2 = card.get("track2");
		AppContext.cardExpiry = card.get("expiry");
		AppContext.cardSeqNo = card.get("cardSeq");
		icFlag = card.get("ic");
		AppContext.cardType = "Y".equals(icFlag) ? "IC_CARD" : "MAGNETIC_CARD";
		field55 = card.get("field55");
		((TextView) findViewById(R.id.card_number1)).setText(AppContext.maskedCardNo);
		// Repayment with intent flags 12345 only needs the card number: the card fields stay in
		// AppContext and no PIN is asked for.
		if (businessType == 51 && getIntent().getFlags() == 12345) {
			finish();
		} else {
			showPinDialog();
		}
	}

	private void showPinDialog() {
		View view = getLayoutInflater().inflate(R.layout.input_pwd_layout, null);
		((TextView) view.findViewById(R.id.amount_value32)).setText(AppContext.amount);
		((View) view.findViewById(R.id.amount_value32).getParent()).setVisibility(businessType == 41 ? View.GONE : View.VISIBLE);
		((TextView) view.findViewById(R.id.card_number132)).setText(AppContext.maskedCardNo);
		((TextView) view.findViewById(R.id.main_head_title)).setText(R.string.plz_input_pwd);
		final EditText pwdEdit = (EditText) view.findViewById(R.id.input_pwd_32);
		final Dialog dialog = new Dialog(this, R.style.MyDialogs);
		TextView cancel = (TextView) view.findViewById(R.id.main_head_right_text);
		cancel.setVisibility(View.VISIBLE);
		cancel.setText(R.string.btn_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}
		});
		view.findViewById(R.id.pwd_ok_btn_14).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				final String pin = pwdEdit.getText().toString();
				// An empty PIN is sent as sixteen F digits without calling the reader, and
				// TradingScreen treats that as no PIN.
				if (TextUtils.isEmpty(pin)) {
					AppContext.pinBlock = "FFFFFFFFFFFFFFFF";
					goToTrading();
					return;
				}
				UiHelper.showProgress(SwipAndPINScreen.this);
				new Thread() {
					@Override
					public void run() {
						// Building and encrypting run off the main thread, and the result comes
						// back through onPin.
						encryptPin(buildPinBlock(pin));
					}
				}.start();
			}
		});
		dialog.setContentView(view);
		// The dialog is not cancelable, so only Cancel or OK closes it.
		dialog.setCancelable(false);
		dialog.show();
	}

	/** ISO 9564 格式 0：密码长度、密码、补 F，与卡号（去掉校验位的后 12 位）异或 */
	private String buildPinBlock(String pin) {
		// Card number 4000001234567899 loses its check digit to become 400000123456789, whose last
		// 12 digits give the block 0000000123456789. At least 13 digits are needed.
		String pan = AppContext.cardNo.substring(0, AppContext.cardNo.length() - 1);
		// The length is written as two digits and the field is cut to 16 hex digits, so PIN 1234
		// gives 041234FFFFFFFFFF.
		String pinField = (String.format("%02d", pin.length()) + pin + "FFFFFFFFFFFFFF").substring(0, 16);
		// XOR of the two example blocks gives the bytes 04 12 34 FE DC BA 98 76.
		return HexUtil.bytesToHex(HexUtil.xor(HexUtil.hexToBytes("0000" + pan.substring(pan.length() - 12)),
				HexUtil.hexToBytes(pinField)));
	}

	private void goToTrading() {
		UiHelper.dismissProgress();
		Intent intent = new Intent(this, businessType == 31 ? undoScreen() : tradingScreen());
		// All extras of this screen, such as businessType, pass on before the PIN and IC fields
		// are added.
		intent.putExtras(getIntent());
		// pinData and pinblock carry the same value, for screens that read either name.
		intent.putExtra("pinData", AppContext.pinBlock);
		intent.putExtra("pinblock", AppContext.pinBlock);
		intent.putExtra("ICFlag", icFlag);
		intent.putExtra("field55ForSign", field55);
		startActivity(intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		// Only the header back button uses this listener, so a click means the user cancelled.
		UiHelper.showToast(this, getString(R.string.user_cancle));
		finish();
	}
}
