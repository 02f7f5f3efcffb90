/*
 * Collects a payment amount and a fee choice, then hands off to a card-reader swipe screen picked
 * by the current device type. initViews wires the header, the amount field and the fee spinner.
 * Tapping OK runs submitPayment, which validates the amount and checks network and device state.
 * It then stores amount and isoAmount in AppContext and either opens a Bluetooth search screen for
 * a result or posts message 100 to the handler. Message 100, posted directly or from
 * onActivityResult after a successful search, launches the swipe screen and refreshes the location
 * when the stored time is at least 30 minutes old.
 */
package com.jalsafen.zyt.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClientOption;
import com.jalsafen.utils.bean.MccFee;
import com.jalsafen.ydzf.R;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.data.model.DeviceType;
import com.jalsafen.utils.core.util.AmountUtil;
import com.jalsafen.zyt.util.UiHelper;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.bbpos.BBPOSSwipAndPIN;
import com.jalsafen.zyt.bbpos.bt.BTbbposSwipAndPIN;
import com.jalsafen.zyt.bbpos.bt.BtSearchBTbbpos;
import com.jalsafen.zyt.centerm.BtSearchCenterm;
import com.jalsafen.zyt.centerm.STSwipAndPIN;
import com.jalsafen.zyt.ui.landi.BtSearchLandi;
import com.jalsafen.zyt.ui.landi.LDSwipAndPIN;
import com.jalsafen.zyt.ui.me11.ME11SwipAndPIN;
import com.jalsafen.zyt.ui.newland.BtSearchNewLand;
import com.jalsafen.zyt.ui.newland.NLSwipAndPIN;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConsumeScreen extends Activity implements View.OnClickListener {

	/**
	 * Last text that AmountTextWatcher accepted; an invalid edit is rolled back to it. It starts
	 * empty, so an invalid first character clears the field.
	 */
	private String lastAmount = "";
	/**
	 * Fee map key chosen at setup. FeeSelectedListener forces the spinner back to it while
	 * AppContext.updateFlag is false.
	 */
	private int selectedFeeIndex = 0;

	private EditText amountInput;
	private Spinner feeSpinner;

	/**
	 * Picks the swipe activity from AppContext.getCurrentDevice(), and every branch passes
	 * businessType 21. A device type not matched here starts nothing.
	 */
	private void launchSwipeScreen() {
		if (AppContext.getCurrentDevice() == DeviceType.ME11) {
			final Intent intent = new Intent(this, ME11SwipAndPIN.class);
			intent.putExtra("businessType", 21);
			startActivity(intent);
		} else if (AppContext.getCurrentDevice() == DeviceType.M35) {
			final Intent intent = new Intent(this, LDSwipAndPIN.class);
			intent.putExtra("businessType", 21);
			startActivity(intent);
		} else if (AppContext.getCurrentDevice() == DeviceType.C821) {
			final Intent intent = new Intent(this, STSwipAndPIN.class);
			intent.putExtra("businessType", 21);
			startActivity(intent);
		} else if (AppContext.getCurrentDevice() == DeviceType.ME30) {
			final Intent intent = new Intent(this, NLSwipAndPIN.class);
			intent.putExtra("businessType", 21);
			startActivity(intent);
		} else if (AppContext.getCurrentDevice() == DeviceType.M1210) {
			final Intent intent = new Intent(this, BBPOSSwipAndPIN.class);
			intent.putExtra("businessType", 21);
			startActivity(intent);
		} else if (AppContext.getCurrentDevice() == DeviceType.M188) {
			final Intent intent = new Intent(this, BTbbposSwipAndPIN.class);
			intent.putExtra("businessType", 21);
			startActivity(intent);
		}
	}

	/**
	 * Spinner positions are used as feeMap keys both here and in FeeSelectedListener, so the
	 * labels from getFeeLabels must line up with keys 0, 1, 2 and so on.
	 */
	private void initViews() {
		// Head bar
		final TextView title = (TextView) findViewById(R.id.main_head_title);
		title.setText(R.string.tool_consume_title);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		final TextView orderBtn = (TextView) findViewById(R.id.main_head_right_text);
		orderBtn.setVisibility(View.VISIBLE);
		orderBtn.setText(R.string.tool_order_title);
		orderBtn.setOnClickListener(this);

		findViewById(R.id.ok).setOnClickListener(this);

		amountInput = (EditText) findViewById(R.id.consume_input_edit);
		amountInput.addTextChangedListener(new AmountTextWatcher(amountInput));
		((TextView) findViewById(R.id.consume_to_merchant)).setText(AppContext.getMerchantName());

		feeSpinner = (Spinner) findViewById(R.id.trans_fee_select);
		HashMap<Integer, MccFee> feeMap = AppContext.getUserSession().feeMap;

		if (feeMap.size() > 1) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, AppContext.getUserSession().getFeeLabels());
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			feeSpinner.setAdapter(adapter);
			feeSpinner.setOnItemSelectedListener(new FeeSelectedListener());

			// Walks keys in HashMap order and stops at the first entry with custSupportFee set. If
			// none is set, the spinner keeps its default position and selectedFeeIndex stays 0.
			Iterator<Integer> iter = feeMap.keySet().iterator();
			while (iter.hasNext()) {
				Integer key = iter.next();
				MccFee mccFee = (MccFee) feeMap.get(key);
				if(mccFee.custSupportFee) {
					feeSpinner.setSelection(key);
					selectedFeeIndex = key;
					break;
				}
			}
		} else {
			// A single-fee session needs an entry at key 0, since its mcc becomes deviceTag before
			// the spinner and its label are hidden.
			AppContext.deviceTag = feeMap.get(0).mcc;
			findViewById(R.id.consum_textview2233).setVisibility(View.INVISIBLE);
			feeSpinner.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Checks run in order: amount format, network, AppContext.isDbEnabled, then isIisActive. The
	 * first failure shows its message and stops the flow.
	 */
	private void submitPayment() {
		if (validateAmount()) {
			if (!UiHelper.isNetworkAvailable(this)) {
				UiHelper.showNetworkError(this);
			} else if (!AppContext.isDbEnabled()) {
				UiHelper.showToast(this, getString(R.string.bind_one_device_tip));
			} else if (!AppContext.isIisActive()) {
				UiHelper.showToast(this, getString(R.string.init_device_tips));
			} else {
				if (AppContext.getCurrentDevice() == DeviceType.ME11) {
					// ME11 and M1210 need scanFlag set; otherwise a toast asks the user to connect
					// and nothing is stored. For these two devices the amount is stored right
					// before message 100 is posted.
					if (!AppContext.scanFlag) {
						UiHelper.showToast(this, getString(R.string.connect_device_tips));
						return;
					} else {
						AppContext.amount = amountInput.getText().toString();
						AppContext.isoAmount = AmountUtil.formatAmount(AppContext.amount);
						HandlerUtil.sendMessage(handler, 100);
					}
				} else {
					// amount gets the raw amount text and isoAmount its formatted form before
					// any swipe or search screen starts.
					AppContext.amount = amountInput.getText().toString();
					AppContext.isoAmount = AmountUtil.formatAmount(AppContext.amount);
					// M35, C821 and ME30 check the link through UiHelper.isDeviceConnected, while
					// M188 checks cardReaderFlag. When not connected, the matching search screen
					// opens with request code 200, and onActivityResult resumes the flow.
					if (AppContext.getCurrentDevice() == DeviceType.M35) {
						if (!UiHelper.isDeviceConnected(DeviceType.M35)) {
							final Intent intent = new Intent(this, BtSearchLandi.class);
							intent.putExtra("REQUEST_CODE", 200);
							startActivityForResult(intent, 200);
						} else {
							HandlerUtil.sendMessage(handler, 100);
						}
					} else if (AppContext.getCurrentDevice() == DeviceType.C821) {
						if (!UiHelper.isDeviceConnected(DeviceType.C821)) {
							final Intent intent = new Intent(this, BtSearchCenterm.class);
							intent.putExtra("REQUEST_CODE", 200);
							startActivityForResult(intent, 200);
						} else {
							HandlerUtil.sendMessage(handler, 100);
						}
					} else if (AppContext.getCurrentDevice() == DeviceType.ME30) {
						if (!UiHelper.isDeviceConnected(DeviceType.ME30)) {
							final Intent intent = new Intent(this, BtSearchNewLand.class);
							intent.putExtra("REQUEST_CODE", 200);
							startActivityForResult(intent, 200);
						} else {
							HandlerUtil.sendMessage(handler, 100);
						}
					} else if (AppContext.getCurrentDevice() == DeviceType.M1210) {
						if (!AppContext.scanFlag) {
							UiHelper.showToast(this, getString(R.string.connect_device_tips));
							return;
						} else {
							AppContext.amount = amountInput.getText().toString();
							AppContext.isoAmount = AmountUtil.formatAmount(AppContext.amount);
							HandlerUtil.sendMessage(handler, 100);
						}
					} else if (AppContext.getCurrentDevice() == DeviceType.M188) {
						if (!AppContext.cardReaderFlag) {
							final Intent intent = new Intent(this, BtSearchBTbbpos.class);
							intent.putExtra("REQUEST_CODE", 200);
							startActivityForResult(intent, 200);
						} else {
							HandlerUtil.sendMessage(handler, 100);
						}
					}
				}
			}
		}
	}

	/**
	 * 验证金额格式(精确到分,含分)
	 */
	private boolean validateAmount() {
		// Shakes the field and returns false for text that is empty, ends with a point, parses to
		// zero, or starts with 0 not followed by a point. Examples: "0.5" passes, "05" and "12."
		// fail, and "0.00" fails as zero. parseDouble gets text that AmountTextWatcher has kept to
		// digits with an optional point and decimals.
		boolean isValidate = true;
		if (TextUtils.isEmpty(amountInput.getText().toString())) {
			final Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
			amountInput.startAnimation(shake);
			isValidate = false;
		} else if (amountInput.getText().toString().endsWith(".")) {
			final Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
			amountInput.startAnimation(shake);
			isValidate = false;
		} else if (0d == Double.parseDouble(amountInput.getText().toString())) {
			final Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
			amountInput.startAnimation(shake);
			isValidate = false;
		} else if (amountInput.getText().toString().startsWith("0") && !amountInput.getText().toString().startsWith("0.")) {
			final Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
			amountInput.startAnimation(shake);
			isValidate = false;
		}
		return isValidate;
	}

	/**
	 * A fix is requested only when isLocationStale reports the stored transaction time as missing
	 * or old.
	 */
	private void requestLocation() {
		if (isLocationStale()) {
			startLocating();
		}
	}

	/**
	 * Registers a one-shot listener and starts AppContext.locationClient in battery-saving mode
	 * without address lookup. A fix with non-zero latitude and longitude is stored as "T" + lat +
	 * "|" + lon, each to five decimals, for example "T12.34567|98.76543", and the transaction time
	 * is refreshed. A zero coordinate clears both. Nothing happens when the client is null, and
	 * any exception is swallowed.
	 */
	private void startLocating() {
		try {
			if (AppContext.locationClient != null) {
				AppContext.locationClient.registerLocationListener(new BDLocationListener() {
					@Override
					public void onReceiveLocation(BDLocation location) {
						if (location.getLatitude() != 0 && location.getLongitude() != 0) {
							StringBuffer locaString = new StringBuffer();
							locaString.append("T" + String.format("%.5f", location.getLatitude()) + "|" + String.format("%.5f", location.getLongitude()));
							AppContext.setLastLoginDate(ConsumeScreen.this, locaString.toString());
							AppContext.updateLastTransactionTime(ConsumeScreen.this);
						} else {
							AppContext.clearLastTransactionTime(ConsumeScreen.this);
							AppContext.setLastLoginDate(ConsumeScreen.this, "");
						}
						// The client is stopped and this listener removed after the first callback, so
						// each start yields one fix to one listener.
						if (AppContext.locationClient != null) {
							if (AppContext.locationClient.isStarted()) {
								AppContext.locationClient.stop();
							}
							AppContext.locationClient.unRegisterLocationListener(this);
						}
					}
				});

				LocationClientOption option = new LocationClientOption();
				option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);// 设置定位模式
				option.setCoorType("gcj02");
				option.setScanSpan(1);
				option.setIsNeedAddress(false);
				AppContext.locationClient.setLocOption(option);
				AppContext.locationClient.start();
			}
		} catch (Exception e) {
			// Ignored
		}
	}

	/**
	 * Missing or old means no stored time, or one at least 30 minutes past. Minutes come from
	 * integer division, so 29 min 59 s counts as 29 and is not old. A time that fails to parse
	 * counts as recent, so no fix is requested.
	 */
	private boolean isLocationStale() {
		String lastTransTime = AppContext.getLastTransactionTime();
		if ("".equals(lastTransTime)) {
			return true;
		} else {
			try {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
				java.util.Date lastTranDate = format.parse(lastTransTime);
				final long current = new Date().getTime();
				long minutes = (current - lastTranDate.getTime()) / (60 * 1000);
				if (minutes >= 30) {
					return true;
				} else {
					return false;
				}
			} catch (ParseException e) {
				return false;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (resultCode == Activity.RESULT_OK) {
			HandlerUtil.sendMessage(handler, 100);
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Each message first dismisses the progress dialog. Message 100 starts the swipe screen and
	 * then requests a location. Message -100 toasts msg.obj, or an empty string when obj is null.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			UiHelper.dismissProgress();
			String message = "";
			switch (msg.what) {
			case 100: // 刷卡
				launchSwipeScreen();
				requestLocation(); // 定位
				break;
			case -100:
				message = msg.obj == null ? "" : (String) msg.obj;
				UiHelper.showToast(ConsumeScreen.this, message);
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		// The header back button finishes this screen, and the header right text opens OrderScreen
		// on top of it.
		switch (v.getId()) {
		case R.id.ok:
			submitPayment();
			break;
		case R.id.main_head_back:
			finish();
			break;
		case R.id.main_head_right_text:
			startActivity(new Intent(ConsumeScreen.this, OrderScreen.class));
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.consume_layout);
		initViews();
	}

	@Override
	protected void onDestroy() {
		handler = null;
		AppContext.deviceTag = "";
		// Clears deviceTag, and the shared fee map when the screen closes. initViews reads feeMap
		// without a null check, so it is kept while the screen is only being recreated.
		if (isFinishing()) {
			AppContext.getUserSession().feeMap = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		UiHelper.dismissProgress();
		super.onPause();
		// ME11 loading is switched off here and back on in onResume, so the two calls stay paired
		// across pauses.
		if (AppContext.getCurrentDevice() == DeviceType.ME11) {
			AppContext.toggleLoading(false, this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (AppContext.getCurrentDevice() == DeviceType.ME11) {
			AppContext.toggleLoading(true, this);
		}
		// Each resume clears the field, including the return from a swipe or search screen. The
		// submitted value stays in AppContext.amount.
		amountInput.setText("");
	}

	private class AmountTextWatcher implements TextWatcher {

		/**
		 * Matches digits, then optionally a point and up to two decimal digits. "12", "12." and
		 * "12.34" match; "12.345" and ".5" do not.
		 */
		private Pattern pattern = Pattern.compile("^[0-9]+([.]{1}|[.]{1}[0-9]{1,2})?$");
		private EditText editText;

		public AmountTextWatcher(EditText editText) {
			super();
			this.editText = editText;
		}

		@Override
		public void afterTextChanged(Editable s) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Empty text is skipped, so lastAmount keeps its value. A rollback through setText
			// re-enters this method with matching text, which only stores lastAmount again.
			if (!TextUtils.isEmpty(s)) {
				final Matcher matcher = pattern.matcher(s.toString());
				if (matcher.find()) {
					lastAmount = s.toString();
				} else {
					if ("0.00".equals(s.toString())) {
						editText.setText("0.0");
						editText.setSelection(3);
					} else {
						editText.setText(lastAmount);
						editText.setSelection(lastAmount.length());
					}
				}
			}
		}
	}

	/**
	 * When updateFlag is false, the spinner is forced back to selectedFeeIndex, and deviceTag
	 * takes the picked entry's mcc only if that entry has custSupportFee. When updateFlag is true,
	 * the picked entry's mcc is used directly.
	 */
	class FeeSelectedListener implements android.widget.AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> arg0, View paramView, int position, long arg3) {
			final MccFee fee = AppContext.getUserSession().feeMap.get(position);
			if (!AppContext.updateFlag) {
				final HashMap<Integer, MccFee> feeMap = AppContext.getUserSession().feeMap;
				Iterator<Integer> iter = feeMap.keySet().iterator();
				while (iter.hasNext()) {
					Integer key = iter.next();
					MccFee mccFee = (MccFee) feeMap.get(key);
					if (fee.custSupportFee) {
						AppContext.deviceTag = fee.mcc;
					}
				}
				feeSpinner.setSelection(selectedFeeIndex);
			} else {
				AppContext.deviceTag = fee.mcc;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	}

}
