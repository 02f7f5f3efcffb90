/*
 * Takes a credit card number, typed or read from a terminal, checks it against the server and,
 * when it is accepted, moves on to CCPBInputAmount. The swipe button opens the terminal-specific
 * swipe and PIN screen when the terminal is ready. Otherwise it first opens a Bluetooth search
 * under request code 200, and a successful result from that search retries the swipe. The number
 * travels through AppContext.cardNo: onCreate clears it, onResume copies it into the input field,
 * and the Next button stores it before queryCardInfo runs on a worker thread. A rejected or failed
 * query clears cardNo and bankName again.
 */
package com.jalsafen.zyt.ui.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsafen.utils.model.request.RequestCardInfo;
import com.jalsafen.utils.model.response.ResponseCardInfoBean;
import com.jalsafen.utils.service.CardInfoService;
import com.jalsafen.utils.socket.NetworkException;
import com.jalsafen.ydzf.R;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.util.UiHelper;
import com.jalsafen.zyt.data.model.DeviceType;
import com.jalsafen.zyt.centerm.BtSearchCenterm;
import com.jalsafen.zyt.centerm.STSwipAndPIN;
import com.jalsafen.zyt.ui.landi.BtSearchLandi;
import com.jalsafen.zyt.ui.landi.LDSwipAndPIN;
import com.jalsafen.zyt.ui.me11.ME11SwipAndPIN;
import com.jalsafen.zyt.ui.newland.BtSearchNewLand;
import com.jalsafen.zyt.ui.newland.NLSwipAndPIN;

/**
 * 读取卡信息
 * 
 */
public class CCPBAddOneCard extends Activity {

	private ImageButton swipeButton;

	private EditText cardNumberInput;

	private Button nextButton;

	/**
	 * 返回到主界面
	 */
	protected void backToMain() {
		// Hides any progress and closes the current terminal through UiHelper before returning to
		// CCPBMain.
		UiHelper.dismissProgress();
		UiHelper.closeDevice(AppContext.getCurrentDevice());
		startActivity(new Intent(this, CCPBMain.class));
		this.finish();
	}

	/**
	 * Nothing starts until AppContext.isIisActive() is true; the user is prompted instead. Each of
	 * the four handled types maps to its own swipe-and-PIN activity, which is opened with
	 * businessType 51 and started without waiting for a result.
	 */
	private void startSwipeActivity() {
		if (!AppContext.isIisActive()) {
			UiHelper.promptNotReady(CCPBAddOneCard.this);
		} else {
			Intent intent = null;
			if (AppContext.getCurrentDevice() == DeviceType.M35) {
				intent = new Intent(CCPBAddOneCard.this, LDSwipAndPIN.class);
			} else if (AppContext.getCurrentDevice() == DeviceType.C821) {
				intent = new Intent(CCPBAddOneCard.this, STSwipAndPIN.class);
			} else if (AppContext.getCurrentDevice() == DeviceType.ME30) {
				intent = new Intent(CCPBAddOneCard.this, NLSwipAndPIN.class);
			} else if (AppContext.getCurrentDevice() == DeviceType.ME11) {
				intent = new Intent(CCPBAddOneCard.this, ME11SwipAndPIN.class); 
			}
			intent.putExtra("businessType", 51);
			intent.setFlags(12345);
			startActivity(intent);
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// -1 is Activity.RESULT_OK; only a successful search launched with 200 leads straight into
		// the swipe.
		if (resultCode == -1) {
			// 200: 蓝牙连接后刷卡
			if (requestCode == 200) {
				startSwipeActivity();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onCreate(Bundle b) {
		super.onCreate(b);
		setContentView(R.layout.ccpb_consume_layout1);

		((TextView) findViewById(R.id.main_head_title))
				.setText(R.string.tool_xykhk_title);

		cardNumberInput = (EditText) findViewById(R.id.ccno_input_et);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.main_head_back))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						backToMain();
						CCPBAddOneCard.this.finish();
					}
				});

		swipeButton = (ImageButton) findViewById(R.id.ccreqswip_bt);
		swipeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ME11 has no search step here: without scanFlag the user is only told to connect.
				// M35, C821 and ME30 go through their Bluetooth search first and swipe from
				// onActivityResult. For other device types the click does nothing.
				if (AppContext.getCurrentDevice() == DeviceType.ME11) {
					if (AppContext.scanFlag) {
						startSwipeActivity();
					} else {
						UiHelper.showToast(CCPBAddOneCard.this, CCPBAddOneCard.this
								.getString(R.string.connect_device_tips));
						return;
					}
				} else if (AppContext.getCurrentDevice() == DeviceType.M35) {
					if (UiHelper.isDeviceConnected(DeviceType.M35))
						startSwipeActivity();
					else {
						Intent intent = new Intent(CCPBAddOneCard.this, BtSearchLandi.class);
						intent.putExtra("REQUEST_CODE", 200);
						startActivityForResult(intent, 200);
					}
				}  else if(AppContext.getCurrentDevice() == DeviceType.C821) {
					if (UiHelper.isDeviceConnected(DeviceType.C821))
						startSwipeActivity();
					else {
						Intent intent = new Intent(CCPBAddOneCard.this, BtSearchCenterm.class);
						intent.putExtra("REQUEST_CODE", 200);
						startActivityForResult(intent, 200);
					}
				} else if (AppContext.getCurrentDevice() == DeviceType.ME30) {
					if (UiHelper.isDeviceConnected(DeviceType.ME30)) {
						startSwipeActivity();
					} else {
						Intent intent = new Intent(CCPBAddOneCard.this, BtSearchNewLand.class);
						intent.putExtra("REQUEST_CODE", 200);
						startActivityForResult(intent, 200);
					}
				}

			}
		});

		nextButton = (Button) findViewById(R.id.next_bt);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empty input prompts for a number, and invalid input shows ccpb_error_code_14.
				// Only a valid number is stored, with its masked form, before the query, and the
				// query reads it back from AppContext.
				String cardNo = cardNumberInput.getText().toString();
				if (!TextUtils.isEmpty(cardNo)) {
					if (!UiHelper.isValidCardNo(cardNo)) {
						UiHelper.showToast(CCPBAddOneCard.this, CCPBAddOneCard.this.getString(R.string.ccpb_error_code_14));
					} else {
						AppContext.cardNo = cardNo;
						AppContext.maskedCardNo = UiHelper.maskCardNo(cardNo);
						queryCardInfo(AppContext.cardNo);
					}
				} else {
					UiHelper.showToast(CCPBAddOneCard.this, CCPBAddOneCard.this
							.getString(R.string.req_inputf_cardno));
				}
			}
		});
		
		// Cleared so the first onResume shows an empty field and no bank name from an earlier card
		// carries over.
		AppContext.cardNo = "";
		AppContext.bankName = "";
		AppContext.printerReadyFlag = true;
	}

	@Override
	protected void onPause() {
		UiHelper.dismissProgress();
		super.onPause();
	}

	/**
	 * Refills the field from AppContext.cardNo on every return. A number placed there while
	 * another screen was on top appears here, and a number cleared by a failed query empties the
	 * field.
	 */
	protected void onResume() {
		cardNumberInput.setText(AppContext.cardNo);
		super.onResume();
	}

	/**
	 * Back opens CCPBMain and finishes, and the key is still passed to super afterwards; volume
	 * keys return true without super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean f = true;
		if (KeyEvent.KEYCODE_VOLUME_DOWN != keyCode
				&& KeyEvent.KEYCODE_VOLUME_UP != keyCode) {
			if (KeyEvent.KEYCODE_BACK == keyCode) {
				startActivity(new Intent(this, CCPBMain.class));
				this.finish();
			}
			f = super.onKeyDown(keyCode, event);
		}
		return f;
	}

	/**
	 * 查询卡信息
	 */
	protected void queryCardInfo(final String cardNo) {
		// Runs only with a network; otherwise it shows network_not_connected and starts no thread.
		// The service call happens on a worker thread, and the finally block dismisses the
		// progress on every outcome.
		if (UiHelper.isNetworkAvailable((Context) this)) {
			UiHelper.showProgress(this);
			new Thread() {
				@Override
				public void run() {
					RequestCardInfo requestInfo = new RequestCardInfo();
					requestInfo.field5 = AppContext.getDeviceUid();
					requestInfo.loginKey = AppContext.getLoginKey();
					requestInfo.macKey = AppContext.getMacKey();
					requestInfo.operatorCode = AppContext.getOperatorCode();
					requestInfo.setCardInfo(cardNo, 0);

					CardInfoService service = new CardInfoService();
					try {
						ResponseCardInfoBean jsonInfo = service
								.execute(requestInfo);
						// Only reserve1 "00" leads on to result. "Y" continues with idNoRequired
						// false, "YB" with idNoRequired true, "D" asks for a credit card, and
						// anything else reports an unsupported bank. For example, a "00"/"YB"
						// reply sets bankName and opens CCPBInputAmount with cardNo kept. "30" and
						// "31" have their own messages, and any other code gives get_card_error;
						// all of these rejections clear cardNo and bankName.
						if ("00".equals(jsonInfo.reserve1)) {
							if ("Y"
									.equals(jsonInfo.result)) {
								AppContext.idNoRequired = false;
								AppContext.bankName = jsonInfo.bankName;
								Intent intent = new Intent(
										CCPBAddOneCard.this,
										CCPBInputAmount.class);
								startActivity(intent);
							} else if ("YB"
									.equals(jsonInfo.result)) {
								AppContext.idNoRequired = true;
								AppContext.bankName = jsonInfo.bankName;
								Intent intent = new Intent(
										CCPBAddOneCard.this,
										CCPBInputAmount.class);
								startActivity(intent);
							} else if ("D"
									.equals(jsonInfo.result)) {
								AppContext.cardNo = "";
								AppContext.bankName = "";
								UiHelper.showToast(
										CCPBAddOneCard.this,
										CCPBAddOneCard.this
												.getString(R.string.please_swip_creditcard));
							} else {
								AppContext.cardNo = "";
								AppContext.bankName = "";
								UiHelper.showToast(
										CCPBAddOneCard.this,
										CCPBAddOneCard.this
												.getString(R.string.not_support_bank));
							}
						} else if ("30".equals(jsonInfo.reserve1)) {
							AppContext.cardNo = "";
							AppContext.bankName = "";
							UiHelper.showToast(CCPBAddOneCard.this, CCPBAddOneCard.this
									.getString(R.string.regist_bank_card_rules));
						} else if ("31".equals(jsonInfo.reserve1)) {
							AppContext.cardNo = "";
							AppContext.bankName = "";
							UiHelper.showToast(CCPBAddOneCard.this, CCPBAddOneCard.this
									.getString(R.string.error_final_server));
						} else {
							AppContext.cardNo = "";
							AppContext.bankName = "";
							UiHelper.showToast(CCPBAddOneCard.this, CCPBAddOneCard.this
									.getString(R.string.get_card_error));
						}
					} catch (NetworkException e) {
						// A NetworkException gets the generic network message. Any other exception
						// shows get_card_error with "E1" appended, so the two failure paths can be
						// told apart.
						AppContext.cardNo = "";
						AppContext.bankName = "";
						UiHelper.showNetworkError(CCPBAddOneCard.this);
					} catch (Exception e) {
						AppContext.cardNo = "";
						AppContext.bankName = "";
						UiHelper.showToast(CCPBAddOneCard.this, CCPBAddOneCard.this
								.getString(R.string.get_card_error)
								+ "E1");
					} finally {
						UiHelper.dismissProgress();
					}
				}

			}.start();
		} else
			UiHelper.showToast(this, this.getString(R.string.network_not_connected));
	}
}
