/*
 * Runs a purchase-void transaction and shows its outcome on one screen. onCreate binds the views
 * and then checks the network and the card device. If both are available, it starts a 60-second
 * countdown and a worker thread. The worker builds an ISO 8583 void request from values held in
 * AppContext, packs it, sends it through TransQuery and unpacks the reply. The worker never
 * touches views: it posts a code to resultHandler, which stops the countdown, clears inProgress
 * and switches the screen to success or failure. getMac serves as the MAC source for packing and
 * unpacking and blocks while it waits for the device's answer.
 */
package com.jalsafen.zyt.centerm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsafen.utils.model.request.RequestTrans;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.common.MacException;
import com.jalsafen.utils.iso8583.common.ISO8583Code;
import com.jalsafen.utils.iso8583.MacCallback;
import com.jalsafen.utils.iso8583.Iso8583Request;
import com.jalsafen.utils.iso8583.Iso8583Unpacker;
import com.jalsafen.utils.iso8583.Iso8583Packer;
import com.jalsafen.utils.model.response.ResponseTransBean;
import com.jalsafen.utils.service.TransQuery;
import com.jalsafen.utils.socket.NetworkException;
import com.jalsafen.ydzf.R;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.data.model.DeviceType;
import com.jalsafen.zyt.data.model.ErrorKind;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.UiHelper;
import com.jalsafen.zyt.ui.common.OrderScreen;
import com.jalsafen.zyt.ui.common.TradingScreen;

import java.io.UnsupportedEncodingException;

/**
 * Centerm 设备：撤消
 */
public class STUndoTrading extends Activity implements OnClickListener,
		MacCallback {
	/**
	 * Looked up once in bindViews, which onCreate calls before startUndoTrade, so they are set
	 * before any result can be shown.
	 */
	private RelativeLayout contentLayout;
	private TextView titleText;
	private ImageView resultImage;
	private TextView countDownText;
	private TextView secondsText;
	private TextView secondLabel;
	private Button continueButton;
	private TextView failLabel;
	private TextView failReasonText;

	/**
	 * Stays null when startUndoTrade fails its checks, which is why resultHandler null-checks it
	 * before cancelling.
	 */
	private TimeoutTimer timeoutTimer;
	/**
	 * Last reply returned by getMac, kept across calls so that a later call waits for a reply that
	 * differs from it.
	 */
	private String result = null;
	/**
	 * Written by the device callback in getMac and polled from the worker thread that is waiting
	 * in getMac.
	 */
	private String responseData = null;
	/**
	 * Set from the unpacked reply; "00" counts as success, and any other code is mapped to an
	 * error text by deviceManager.
	 */
	private String responseCode;
	/**
	 * While true, the back key only shows a toast; it is cleared when startUndoTrade fails a check
	 * or when resultHandler handles any message.
	 */
	private boolean inProgress = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transaction_layout);
		bindViews();
		startUndoTrade();
	}

	/**
	 * 发送撤销请求，并显示交易结果
	 */
	private void startUndoTrade() {
		// The network is checked first, then the device; either failure shows its message at once,
		// starts no timer and sends no request.
		if (UiHelper.isNetworkAvailable(this)) {
			if (UiHelper.isDeviceConnected(DeviceType.C821)) {
				// 60 * 1000 ms with 1000 ms ticks: secondsText is refreshed about once a second
				// until the minute runs out.
				timeoutTimer = new TimeoutTimer(60 * 1000, 1000);
				timeoutTimer.start();
				inProgress = true;

				// Network and device calls run off the main thread; an exception escaping
				// sendUndoRequest is posted as -100 with ":E54" as the failure text.
				new Thread() {
					public void run() {
						try {
							sendUndoRequest();
						} catch (Exception e) {
							HandlerUtil.sendMessage(resultHandler,
									-100, ":E54");
						}
					}
				}.start();
			} else {
				inProgress = false;
				showFailure(getString(R.string.device_out));
			}
		} else {
			inProgress = false;
			showFailure(getString(R.string.network_not_connected));
		}
	}

	/**
	 * 发送撤销请求
	 */
	private void sendUndoRequest() {
		// Runs before AppContext.traceNo and AppContext.batchNo are copied into the request below.
		TradingScreen.readBatchAndTrace();
		ISO8583Code transCode = ISO8583Code.PURCHASE_VOID;

		Iso8583Request requestUtil = new Iso8583Request();
		UnionPayBean unionpayBean = new UnionPayBean();

		// M1: 交易码
		requestUtil.setTransType(transCode);

		// M3: 交易处理码
		unionpayBean.setProcessCode("200000");

		// M4: 交易金额（原交易金额）
		unionpayBean.setAmount(AppContext.cityName);

		// M11: 流水号
		unionpayBean.setSystemsTraceAuditNumber(AppContext.traceNo);

		// Entry mode depends on cardType and on whether pinBlock equals the all-F marker. With
		// the marker, no PIN or security control field is sent ("022"/"052"). Otherwise the PIN
		// and "2000000000000000" go with "021"/"051". Any other cardType sets no entry mode.
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
			// 磁条卡
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {// 密码为空
				unionpayBean.setPosEntryModeCode("022");
			} else {// 密码不为空
				unionpayBean.setPosEntryModeCode("021");
				unionpayBean.setPin(AppContext.pinBlock);
				unionpayBean.setSecurityControlInfo("2000000000000000");
			}
		} else if ("IC_CARD".equals(AppContext.cardType)) {
			// IC卡
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {// 密码为空
				unionpayBean.setPosEntryModeCode("052");
			} else {// 密码不为空
				unionpayBean.setPosEntryModeCode("051");
				unionpayBean.setPosPinCaptureCode("12");
				unionpayBean.setPin(AppContext.pinBlock);
				unionpayBean.setSecurityControlInfo("2000000000000000");
			}
			// Only IC-card requests carry the PAN, expiry, card sequence number and the three
			// IC-specific values below; magnetic-card requests send card data through track 2
			// alone.
			unionpayBean.setPan(AppContext.cardPan);
			unionpayBean.setDateExpiration(AppContext.cardExpiry);
			unionpayBean.setCardSequenceNumber(AppContext.cardSeqNo);

			unionpayBean.setNetMngInfoCode("000");
			unionpayBean.setTerminalAbility("5");
			unionpayBean.setCardConditionCode("0");
		}

		// M25: POS条件码
		unionpayBean.setPosConditionCode("00");
		// M35: 二磁道信息
		unionpayBean.setTrack2(AppContext.track2);

		// M37: 检索参考号
		unionpayBean.setRetrievalReferenceNumber(AppContext.merchantName);

		// M41: 受卡机终端标识码
		unionpayBean.setCardAcceptorTerminalId(AppContext.getTerminalNumber());
		// M42: 受卡方标识码
		unionpayBean.setCardAcceptorId(AppContext.getStoreCode());

		// M49: 交易货币代码
		unionpayBean.setCurrencyCode("156");

		// M60：自定义域
		unionpayBean.setMsgTypeCode("23");
		unionpayBean.setBatchNo(AppContext.batchNo);
		unionpayBean.setSourceBatchNo(AppContext.registerKey);
		unionpayBean.setSourcePosRequestId(AppContext.loginTokenKey);

		// The bean is attached only after every field is set, because pack reads it from
		// requestUtil.
		requestUtil.setBean(unionpayBean);

		try {
			// Packer and unpacker receive this activity as the MacCallback, whose
			// getMac sleeps while polling, so this must stay on the worker thread.
			byte[] msg8583 = Iso8583Packer.pack(requestUtil, this);

			// Wraps the packed message with the device id and the session keys from AppContext for
			// the platform call.
			RequestTrans request = new RequestTrans();
			request.field5 = AppContext.getDeviceUid();
			request.loginKey = AppContext.getLoginKey();
			request.macKey = AppContext.getMacKey();
			request.operatorCode = AppContext.getOperatorCode();
			request.setMsg8583(msg8583);

			TransQuery queryService = new TransQuery();
			ResponseTransBean responseTransBean = queryService
					.execute(request);

			// Only outer status "00" leads to unpacking; "01" or "02" are shown with the phone MAC
			// error text, and any other status, null included, gets the generic error.
			if ("00".equals(responseTransBean.reserve1)) {
				UnionPayBean unionpayBeanResponse = Iso8583Unpacker.unpack(
						responseTransBean.msg8583, this);
				responseCode = unionpayBeanResponse.getResponseCode();
				// Only a "00" response code advances the trace number before posting 100; other
				// codes post -100 with deviceManager's text and leave nextTrace uncalled.
				if ("00".equals(responseCode)) {
					TradingScreen.nextTrace();
					HandlerUtil.sendMessage(resultHandler, 100);

				} else {
					String errorMsg = AppContext.deviceManager
							.getErrorMessage(responseCode, ErrorKind.TRANS);
					HandlerUtil.sendMessage(resultHandler,
							-100, errorMsg);
				}
			} else if ("01".equals(responseTransBean.reserve1)
					|| "02".equals(responseTransBean.reserve1)) {
				HandlerUtil.sendMessage(resultHandler,
						-100,
						getString(R.string.error_phone_mac));
			} else {
				HandlerUtil.sendMessage(resultHandler,
						-100,
						getString(R.string.error_other_code));
			}
		} catch (NetworkException e) {
			// Reaches the handler as -200, which shows the network-timeout text.
			HandlerUtil.sendMessage(resultHandler, -200);
		} catch (MacException e) {
			// MacException code 1 becomes -600, the phone-side MAC text; any other code becomes
			// -700, the 8583 MAC text.
			if (1 == e.errorCode) {
				HandlerUtil.sendMessage(resultHandler, -600);
			} else {
				HandlerUtil.sendMessage(resultHandler, -700);
			}
		} catch (Exception e) {
			HandlerUtil.sendMessage(resultHandler,
					-100,
					getString(R.string.error_other_code));
		}
	}

	/**
	 * 交易成功的提示动画
	 */
	private void warnIcCardSucceeded() {
		// Only IC-card voids trigger a warning on the device; magnetic-card voids show the result
		// only on screen.
		if ("IC_CARD".equals(AppContext.cardType)) {
			showCardWarning(true);
		}
	}

	/**
	 * 在 POS 上显示 IC 卡交易结果的提示
	 */
	private void showCardWarning(final boolean succeeded) {
		// The device call runs on its own thread. The callback's a(int, String) shows the failure
		// pair, and g() shows warning 03 on success or warning 04 otherwise, each paired with
		// warning 05.
		new Thread() {
			public void run() {
				try {
					AppContext.centermController.a(0,
							new com.centerm.c.b_2() {
								@Override
								public void a(int timeout, String message) {
									UiHelper.showPosWarning(
											getString(R.string.pos_show_warning_04),
											getString(R.string.pos_show_warning_05),
											3);
								}

								@Override
								public void g() {
									if (succeeded) {
										UiHelper.showPosWarning(
												getString(R.string.pos_show_warning_03),
												getString(R.string.pos_show_warning_05),
												3);
									} else {
										UiHelper.showPosWarning(
												getString(R.string.pos_show_warning_04),
												getString(R.string.pos_show_warning_05),
												3);
									}
								}
							});
				} catch (Exception e) {
					UiHelper.showPosWarning(
							getString(R.string.pos_show_warning_04),
							getString(R.string.pos_show_warning_05),
							3);
					// Posts -101, a case that calls no warn method, so a failed device call cannot
					// set off another device call.
					HandlerUtil.sendMessage(resultHandler,
							-101,
							getString(R.string.error_call_dev, ":E59"));
				}
			}
		}.start();
	}

	/**
	 * ic卡交易失败的提示动画
	 */
	private void warnIcCardFailed() {
		if ("IC_CARD".equals(AppContext.cardType)) {
			showCardWarning(false);
		}
	}

	/**
	 * 交易成功的提示信息
	 */
	private void showSuccess() {
		// Hides the countdown and failure text and leaves only the success image and the continue
		// button.
		contentLayout
				.setBackgroundResource(R.drawable.traded_success_bg);

		titleText.setText(getString(R.string.repeal_succecss));
		titleText.setTextColor(Color.rgb(255, 108, 0));

		resultImage.setVisibility(View.VISIBLE);
		resultImage.setImageResource(R.drawable.success);
		countDownText.setVisibility(View.GONE);
		secondsText.setVisibility(View.GONE);
		secondLabel.setVisibility(View.GONE);

		failLabel.setVisibility(View.GONE);
		failReasonText.setVisibility(View.GONE);
		continueButton.setVisibility(View.VISIBLE);
	}

	/**
	 * 交易失败的提示信息
	 * 
	 * @param failReason
	 */
	private void showFailure(String failReason) {
		// The title colour is left as it is; only showSuccess changes it.
		contentLayout
				.setBackgroundResource(R.drawable.check_blank_bg);

		countDownText.setVisibility(View.GONE);
		secondsText.setVisibility(View.GONE);
		secondLabel.setVisibility(View.GONE);

		continueButton.setVisibility(View.VISIBLE);

		resultImage.setVisibility(View.VISIBLE);
		titleText.setText(getString(R.string.transaction_error));

		failLabel.setVisibility(View.VISIBLE);
		failReasonText.setVisibility(View.VISIBLE);
		resultImage.setImageResource(R.drawable.wrong);
		failReasonText.setText(failReason);
	}

	/**
	 * Built during activity construction on the main thread, so handleMessage runs there and may
	 * update views posted from the worker threads.
	 */
	private Handler resultHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Every message, including an unknown code, ends the in-progress state and stops the
			// countdown before the switch.
			inProgress = false;
			if (timeoutTimer != null) {
				timeoutTimer.cancel();
			}

			switch (msg.what) {
			case 100:// 撤销成功
				warnIcCardSucceeded();
				// firstRunFlag is set for 100 and -100 only, not for network, MAC or device-call
				// failures.
				AppContext.firstRunFlag = true;
				showSuccess();
				break;

			case -200:// 网络超时
				warnIcCardFailed();
				showFailure(getString(R.string.error_operator_timeout,
						getString(R.string.error_net)));
				break;
			case -700:// 8583 报文 MAC 错误
				warnIcCardFailed();
				showFailure(getString(R.string.error_trade,
						getString(R.string.error_msg_8583_mac)));
				break;
			case -600:// 手机端 MAC 错误
				warnIcCardFailed();
				showFailure(getString(R.string.error_trade,
						getString(R.string.error_phone_mac)));
				break;
			case -101:// 调用设备失败
				// A null reason is shown as an empty string.
				showFailure((null == msg.obj ? "" : (String) msg.obj));
				break;
			case -100:// 其他错误
				warnIcCardFailed();
				AppContext.firstRunFlag = true;
				showFailure((null == msg.obj ? "" : (String) msg.obj));
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Inner class, so its callbacks run on the main thread and reach the activity's views and
	 * timeoutTimer directly.
	 */
	class TimeoutTimer extends CountDownTimer {

		public TimeoutTimer(long millisInFuture,
				long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			if (timeoutTimer != null) {
				timeoutTimer.cancel();
			}

			// Shows the same network-timeout text as the -200 case.
			showFailure(getString(R.string.error_operator_timeout,
					getString(R.string.error_net)));
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division drops the fraction: 45300 ms left shows 45.
			final long seconds = millisUntilFinished / 1000;
			secondsText.setText(String.valueOf(seconds));
		}
	}

	@Override
	protected void onDestroy() {
		resultHandler = null;
		super.onDestroy();
	}

	private void bindViews() {
		// 背景图片
		contentLayout = (RelativeLayout) findViewById(R.id.content);
		// 显示结果标题
		titleText = (TextView) findViewById(R.id.title);
		// 显示结果图片
		resultImage = (ImageView) findViewById(R.id.transaction_result);

		// 操作超时倒计时显示标签
		countDownText = (TextView) findViewById(R.id.count_down);
		// 操作超时倒计时显示数字
		secondsText = (TextView) findViewById(R.id.second);
		secondLabel = (TextView) findViewById(R.id.secondLabel);

		// 继续操作按钮
		continueButton = (Button) findViewById(R.id.swipe_continue);
		// 失败原因标签
		failLabel = (TextView) findViewById(R.id.fail_label);
		failReasonText = (TextView) findViewById(R.id.fail_reason);

		continueButton.setOnClickListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true marks the key as handled; volume keys are swallowed without effect.
		boolean b = true;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			// 屏蔽音量调节键
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (inProgress) {
				UiHelper.showToast(this, getString(R.string.trading));
			} else {
				// After the transaction ends, back leads to OrderScreen like the continue button
				// does, instead of to the previous screen.
				startActivity(new Intent(this, OrderScreen.class));
				finish();
			}
		} else {
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.swipe_continue:
			startActivity(new Intent(this, OrderScreen.class));
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * 发送数据到pos，并接收从pos返回的数据
	 */
	@Override
	public String getMac(String sendData) {
		// The callback's a(byte[]) stores the device reply as ASCII text in responseData, where
		// the loop below picks it up.
		byte[] to = com.centerm.mpos.b.d.a(sendData);
		AppContext.centermController.d(0, to,
				new com.centerm.c.b_2() {
					@Override
					public void a(int resum, String mes) {

					}

					@Override
					public void a(byte[] data) {
						try {
							// Every Java platform must support US-ASCII, so this catch is not
							// expected to run.
							responseData = new String(data, "US-ASCII");
						} catch (UnsupportedEncodingException e) {
						}
					}
				});

		// 最多等待约 100 次，每次 200 毫秒，直到收到新的返回数据
		int i = 0;
		// i runs from 0 to 100, so the loop sleeps 200 ms up to 101 times, about 20 seconds; an
		// interrupted sleep does not count toward the limit.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				// A reply equal to the previous result is not treated as new; if nothing new
				// arrives before the limit, the old result is returned, which is null on the first
				// call.
				if (responseData != null && !responseData.equals(result)) {
					result = responseData;
					break;
				}
				i++;
			} catch (InterruptedException e) {
			}
		}
		return result;
	}

}
