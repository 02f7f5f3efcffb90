/*
 * Runs one card transaction on a worker thread while the main thread shows a 60-second countdown.
 * trade first loads the batch and trace numbers from the reader, then builds and packs the
 * request. Unless the reader is BBPOS, it asks the reader for a MAC through getMac. It sends the
 * request through the service chosen by businessType, and on approval it advances the trace number
 * before posting the result. The handler stops the countdown and either opens the signature screen
 * for purchases or shows a toast and closes for other types; failures show the reason with a
 * continue button. The static reader helpers poll with Thread.sleep, so calling them blocks the
 * current thread.
 */
package com.jalsafen.zyt.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.newland.controller.Listener.FetchUserDataListener;
import com.newland.controller.Listener.GetMACListener;
import com.newland.controller.Listener.SaveUserDataListener;
import com.jalsafen.app.AppContext;
import com.jalsafen.utils.bean.OrderBean;
import com.jalsafen.utils.iso8583.Iso8583Packer;
import com.jalsafen.utils.iso8583.Iso8583Request;
import com.jalsafen.utils.iso8583.Iso8583Unpacker;
import com.jalsafen.utils.iso8583.MacCallback;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.common.ISO8583Code;
import com.jalsafen.utils.iso8583.common.MacException;
import com.jalsafen.utils.iso8583.util.HexUtil;
import com.jalsafen.utils.model.Mapper;
import com.jalsafen.utils.model.request.RequestTrans;
import com.jalsafen.utils.model.response.ResponseTransBean;
import com.jalsafen.utils.service.BalanceSearchService;
import com.jalsafen.utils.service.CreditCardPayBackService;
import com.jalsafen.utils.service.MobileRechargeService;
import com.jalsafen.utils.service.TransQuery;
import com.jalsafen.utils.socket.NetworkException;
import com.jalsafen.ydzf.R;
import com.jalsafen.zyt.data.model.DeviceType;
import com.jalsafen.zyt.data.model.ErrorKind;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.UiHelper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 消费：把刷卡界面读到的卡片与密码（AppContext 中，IC 卡的 55 域在 extra field55ForSign）组成 8583 消费报文，
 * 经刷卡器算 MAC 后由 TransQuery 发出；成功后进入本刷卡器的签名界面。BBPOS 刷卡器不装工作密钥，报文不带 MAC。
 * extra businessType 为 51（信用卡还款）、61（手机充值）时同样组报文，48 域为所还的信用卡号（AppContext.payBackCardNo）
 * 或充值订单号（extra orderId），由 CreditCardPayBackService、MobileRechargeService 发出；41（查余额）不带金额，
 * 由 BalanceSearchService 发出，余额在应答的 54 域；31（撤销）同撤销界面（STUndoTrading）带原交易的参考号、批次号与流水号，
 * 由 TransQuery 发出。这些成功后提示（余额）并回到原界面。
 * 批次号与流水号先从刷卡器读出（readBatchAndTrace），交易成功后流水号加 1 存回刷卡器（nextTrace）。
 * 各刷卡器的交易界面是它的子类，只指明签名界面。
 */
public abstract class TradingScreen extends Activity implements View.OnClickListener, MacCallback {
	private TextView titleText, secondsText, failReasonText;
	private View continueButton;
	private CountDownTimer timeoutTimer;
	/**
	 * True while the worker runs, and until showFailure clears it the back key is swallowed. The
	 * countdown ending alone does not clear it.
	 */
	private boolean inProgress;
	private int businessType;

	protected abstract Class<?> signScreen();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transaction_layout);
		titleText = (TextView) findViewById(R.id.title);
		secondsText = (TextView) findViewById(R.id.second);
		failReasonText = (TextView) findViewById(R.id.fail_reason);
		continueButton = findViewById(R.id.swipe_continue);
		continueButton.setOnClickListener(this);
		businessType = getIntent().getIntExtra("businessType", 21);
		// Without a network connection, neither the timer nor the worker starts and the failure
		// view shows at once.
		if (!UiHelper.isNetworkAvailable(this)) {
			showFailure(getString(R.string.network_not_connected));
			return;
		}
		inProgress = true;
		timeoutTimer = new CountDownTimer(60 * 1000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				// Shows whole seconds left: 59400 ms remaining shows 59.
				secondsText.setText(String.valueOf(millisUntilFinished / 1000));
			}

			@Override
			public void onFinish() {
				// 主机仍可能应答：只提示超时，交易结果仍由工作线程的消息给出
				failReasonText.setText(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
				failReasonText.setVisibility(View.VISIBLE);
			}
		}.start();
		new Thread() {
			public void run() {
				trade();
			}
		}.start();
	}

	private boolean isBbpos() {
		return AppContext.getCurrentDevice() == DeviceType.M1210 || AppContext.getCurrentDevice() == DeviceType.M188;
	}

	/**
	 * 组装并发送消费报文。卡号、磁道、密码取自刷卡界面：BBPOS 为 cardNo、track2、pinBlock 与 extra
	 * ICFlag；其它刷卡器同撤销（STUndoTrading）：cardType、track2、pinBlock、cardPan、cardExpiry、
	 * cardSeqNo。48 域为所选费率的 MCC 与定位。
	 */
	private void trade() {
		readBatchAndTrace();
		UnionPayBean bean = new UnionPayBean();
		// Processing code is 310000 for balance (41), 200000 for void (31), and 000000 for
		// purchase, repayment and recharge.
		bean.setProcessCode(businessType == 41 ? "310000" : businessType == 31 ? "200000" : "000000");
		// Balance queries carry no amount field.
		if (businessType != 41) {
			bean.setAmount(AppContext.isoAmount);
		}
		bean.setSystemsTraceAuditNumber(AppContext.traceNo);
		String pin = AppContext.pinBlock;
		// A missing PIN block, or the sixteen F digits SwipAndPINScreen stores for an empty PIN,
		// counts as no PIN.
		boolean noPin = TextUtils.isEmpty(pin) || "FFFFFFFFFFFFFFFF".equals(pin);
		boolean ic;
		// BBPOS readers give the card number in cardNo and the chip flag as the ICFlag extra, and
		// track 2 is sent only for magnetic cards.
		if (isBbpos()) {
			ic = "Y".equals(getIntent().getStringExtra("ICFlag"));
			bean.setPan(AppContext.cardNo);
			if (!ic) {
				bean.setTrack2(AppContext.track2);
			}
		} else {
			// Other readers always send track 2, and for chip cards they add PAN, expiry and
			// sequence number.
			ic = "IC_CARD".equals(AppContext.cardType);
			bean.setTrack2(AppContext.track2);
			if (ic) {
				bean.setPan(AppContext.cardPan);
				bean.setDateExpiration(AppContext.cardExpiry);
				bean.setCardSequenceNumber(AppContext.cardSeqNo);
			}
		}
		// Entry mode is 05 for chip or 02 for stripe, followed by 1 with a PIN or 2 without, so a
		// chip card with a PIN gives 051 and a stripe card without one gives 022.
		bean.setPosEntryModeCode((ic ? "05" : "02") + (noPin ? "2" : "1"));
		// PIN capture code, PIN data and security control info are set only when a PIN exists.
		if (!noPin) {
			bean.setPosPinCaptureCode("12");
			bean.setPin(pin);
			bean.setSecurityControlInfo("2000000000000000");
		}
		String field55 = getIntent().getStringExtra("field55ForSign");
		if (ic && !TextUtils.isEmpty(field55)) {
			bean.setIcData(field55);
		}
		bean.setPosConditionCode("00");
		bean.setCardAcceptorTerminalId(AppContext.getTerminalNumber());
		bean.setCardAcceptorId(AppContext.getStoreCode());
		// Field 48 is the repaid card number for 51, the orderId extra for 61, and otherwise
		// deviceTag followed by the last login date.
		bean.setAdditionalData48(businessType == 51 ? AppContext.payBackCardNo : businessType == 61
				? getIntent().getStringExtra("orderId") : AppContext.deviceTag + AppContext.getLastLoginDate());
		bean.setCurrencyCode("156");
		// A void carries the original reference, batch and request id, taken from AppContext's
		// merchantName, registerKey and loginTokenKey fields.
		if (businessType == 31) {
			bean.setRetrievalReferenceNumber(AppContext.merchantName);
			bean.setSourceBatchNo(AppContext.registerKey);
			bean.setSourcePosRequestId(AppContext.loginTokenKey);
		}
		bean.setMsgTypeCode(businessType == 31 ? "23" : "22");
		bean.setBatchNo(AppContext.batchNo);
		// Network management code, terminal ability and card condition are added only for chip
		// cards.
		if (ic) {
			bean.setNetMngInfoCode("000");
			bean.setTerminalAbility("5");
			bean.setCardConditionCode("0");
		}
		Iso8583Request request = new Iso8583Request();
		request.setTransType(businessType == 31 ? ISO8583Code.PURCHASE_VOID : ISO8583Code.PURCHASE);
		request.setBean(bean);
		// The same callback, null for BBPOS readers, is used both for packing and for unpacking
		// the reply.
		MacCallback mac = isBbpos() ? null : this;
		try {
			RequestTrans req = new RequestTrans();
			req.field5 = AppContext.getDeviceUid();
			req.loginKey = AppContext.getLoginKey();
			req.macKey = AppContext.getMacKey();
			req.operatorCode = AppContext.getOperatorCode();
			req.setMsg8583(Iso8583Packer.pack(request, mac));
			// Repayment, recharge and balance each have their own service, while purchase and void
			// both go through TransQuery.
			Mapper<ResponseTransBean, RequestTrans> service = businessType == 51 ? new CreditCardPayBackService()
					: businessType == 61 ? new MobileRechargeService() : businessType == 41 ? new BalanceSearchService()
					: new TransQuery();
			ResponseTransBean resp = service.execute(req);
			// reserve1 is the service's own status: only 00 leads to unpacking msg8583, 01 and 02
			// show the phone MAC error, and anything else shows a general error.
			if ("00".equals(resp.reserve1)) {
				UnionPayBean result = Iso8583Unpacker.unpack(resp.msg8583, mac);
				if ("00".equals(result.getResponseCode())) {
					OrderBean order = new OrderBean();
					order.orderNo = result.getRetrievalReferenceNumber();
					// The balance is read from field 54 after its first 8 characters, as cents, so
					// a remainder of 000000012345 becomes 123.45.
					order.amount = businessType == 41 ? new BigDecimal(result.get(54).substring(8)).movePointLeft(2).toPlainString()
							: AppContext.isoAmount;
					order.cardNo = AppContext.maskedCardNo;
					order.batchNo = AppContext.batchNo;
					order.traceNo = AppContext.traceNo;
					// The order time is the phone's local time at approval, which SignScreen later
					// sends with the signature.
					order.orderTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
					// The trace number advances only on an approved reply and before the UI is
					// told, so the next transaction uses the new value.
					nextTrace();
					HandlerUtil.sendMessage(handler, 100, order);
				} else {
					HandlerUtil.sendMessage(handler, -100,
							AppContext.deviceManager.getErrorMessage(result.getResponseCode(), ErrorKind.TRANS));
				}
			} else if ("01".equals(resp.reserve1) || "02".equals(resp.reserve1)) {
				HandlerUtil.sendMessage(handler, -100, getString(R.string.error_phone_mac));
			} else {
				HandlerUtil.sendMessage(handler, -100, getString(R.string.error_other_code));
			}
		} catch (NetworkException e) {
			// A network failure is reported with the same text as the countdown timeout.
			HandlerUtil.sendMessage(handler, -100, getString(R.string.error_operator_timeout, getString(R.string.error_net)));
		} catch (MacException e) {
			HandlerUtil.sendMessage(handler, -100, getString(R.string.error_trade,
					getString(e.errorCode == 1 ? R.string.error_phone_mac : R.string.error_msg_8583_mac)));
		} catch (Exception e) {
			HandlerUtil.sendMessage(handler, -100, getString(R.string.error_other_code));
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Each outcome of trade posts one message, and any of them stops the countdown.
			timeoutTimer.cancel();
			// Every business type other than 21 ends with a toast and closes the screen, after
			// setting connectedFlag, debugFlag and firstRunFlag.
			if (msg.what == 100 && businessType != 21) {
				AppContext.connectedFlag = AppContext.debugFlag = AppContext.firstRunFlag = true;
				UiHelper.showToast(TradingScreen.this, businessType == 41 ? getString(R.string.balance_is,
						((OrderBean) msg.obj).amount) : getString(businessType == 51 ? R.string.ccpb_pay_result_ok
						: businessType == 31 ? R.string.repeal_succecss : R.string.recharge_status_02));
				finish();
			} else if (msg.what == 100) {
				AppContext.firstRunFlag = true;
				Intent intent = new Intent(TradingScreen.this, signScreen());
				intent.putExtra("signFlag", 1);
				intent.putExtra("toSignOrderInfo", (OrderBean) msg.obj);
				startActivity(intent);
				finish();
			} else {
				showFailure((String) msg.obj);
			}
		}
	};

	private void showFailure(String reason) {
		// Clearing inProgress lets the back key close the screen again.
		inProgress = false;
		titleText.setText(R.string.transaction_error);
		failReasonText.setText(reason);
		failReasonText.setVisibility(View.VISIBLE);
		continueButton.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && inProgress) {
			UiHelper.showToast(this, getString(R.string.trading));
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 把当前刷卡器存的批次号、流水号（用户数据的前 6 位与后 6 位，同 OrderScreen.fetchUserData）读进 AppContext，
	 * 在本工作线程上等待，最多约 20 秒；读不到时不变。BBPOS 刷卡器不存，用内存中的。
	 */
	public static void readBatchAndTrace() {
		// kept is the current batch plus trace, so an error answer re-parses to the same values,
		// for example 000001 followed by 000123.
		final String kept = AppContext.batchNo + AppContext.traceNo;
		final AtomicReference<String> data = new AtomicReference<String>();
		FetchUserDataListener listener = new FetchUserDataListener() {
			@Override
			public void result(String userData, int result) {
				data.set(result == 0 ? userData : kept);
			}
		};
		// Readers outside these four branches fall to the last branch and keep the in-memory pair.
		if (AppContext.getCurrentDevice() == DeviceType.ME11) {
			AppContext.newLandAdController.adFetchUserData(listener);
		} else if (AppContext.getCurrentDevice() == DeviceType.ME30) {
			AppContext.newLandBtController.fetchUserData(1, listener);
		} else if (AppContext.getCurrentDevice() == DeviceType.C821) {
			AppContext.centermController.c(new com.centerm.c.b_2() {
				@Override
				public void a(int code, String message) {
					data.set(kept);
				}

				@Override
				public void b(String userData) {
					data.set(userData);
				}
			});
		} else if (AppContext.getCurrentDevice() == DeviceType.M35) {
			AppContext.landiController.a(0, new com.landicorp.b.a.a_2.aq() {
				@Override
				public void a(int code, String message) {
					data.set(kept);
				}

				@Override
				public void a(String userData) {
					data.set(userData);
				}
			}, 6000);
		} else {
			data.set(kept);
		}
		// A null result, meaning no callback came in time, leaves both numbers unchanged;
		// otherwise the first 12 characters are split into 6 and 6.
		String userData = await(data);
		if (userData != null) {
			AppContext.batchNo = userData.substring(0, 6);
			AppContext.traceNo = userData.substring(6, 12);
		}
	}

	/**
	 * 交易成功后流水号加 1，批次号与流水号存回刷卡器，各刷卡器的调用同 Paying.continueAfterKeys（M35 只写流水号）。
	 */
	public static void nextTrace() {
		// The trace number is parsed as an int and incremented, so 000123 becomes 124 before
		// formatTraceNo formats it.
		AppContext.traceNo = UiHelper.formatTraceNo(Integer.parseInt(AppContext.traceNo) + 1);
		String key = AppContext.batchNo + AppContext.traceNo;
		// Save results are ignored and nothing waits for them, so a failed write only shows up on
		// the next readBatchAndTrace.
		SaveUserDataListener listener = new SaveUserDataListener() {
			@Override
			public void result(int code) {
			}
		};
		if (AppContext.getCurrentDevice() == DeviceType.ME11) {
			AppContext.newLandAdController.adSaveUserData(key, listener);
		} else if (AppContext.getCurrentDevice() == DeviceType.ME30) {
			AppContext.newLandBtController.saveUserData(1, key, listener);
		} else if (AppContext.getCurrentDevice() == DeviceType.C821) {
			AppContext.centermController.a(key, new com.centerm.c.b_2());
		} else if (AppContext.getCurrentDevice() == DeviceType.M35) {
			AppContext.landiController.a(1, AppContext.traceNo, new com.landicorp.b.a.a_2.bs() {
				@Override
				public void a() {
				}

				@Override
				public void a(int code, String message) {
				}
			}, 6000);
		}
	}

	/**
	 * 由当前刷卡器计算 MAC（同 Paying.getMac），在本工作线程上等待结果，最多约 20 秒。
	 */
	@Override
	public String getMac(String macBlockContent) {
		final AtomicReference<String> macResult = new AtomicReference<String>();
		GetMACListener listener = new GetMACListener() {
			@Override
			public void result(String mac, int code) {
				// A non-zero code sets nothing, so await waits out its full time and returns null.
				if (code == 0) {
					macResult.set(mac);
				}
			}
		};
		if (AppContext.getCurrentDevice() == DeviceType.ME11) {
			AppContext.newLandAdController.adGetMAC(macBlockContent, listener);
		} else if (AppContext.getCurrentDevice() == DeviceType.ME30) {
			AppContext.newLandBtController.getMAC(macBlockContent, listener);
		} else if (AppContext.getCurrentDevice() == DeviceType.C821) {
			AppContext.centermController.d(0, com.centerm.mpos.b.d.a(macBlockContent), new com.centerm.c.b_2() {
				@Override
				public void a(int code, String message) {
				}

				@Override
				public void a(byte[] data) {
					// The reader's bytes become the MAC string using the platform default charset.
					macResult.set(new String(data));
				}
			});
		} else if (AppContext.getCurrentDevice() == DeviceType.M35) {
			// M35 receives the MAC block as bytes with eight zero bytes appended.
			AppContext.landiController.a(HexUtil.hexToBytes(macBlockContent + "0000000000000000"),
					new com.landicorp.b.a.a_2.h() {
						@Override
						public void a(int code, String message) {
						}

						@Override
						public void a(byte[] data) {
							macResult.set(new String(data));
						}
					});
		}
		// Readers outside the four branches make no call, so the result is null after the full
		// wait.
		return await(macResult);
	}

	/** 在本工作线程上等刷卡器的结果，最多约 20 秒；没有结果为 null */
	private static String await(AtomicReference<String> result) {
		// Waits for up to 101 sleeps of 200 ms, about 20.2 seconds. An interrupt stops the wait
		// and returns whatever is set, which may be null.
		for (int i = 0; i <= 100 && result.get() == null; i++) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				break;
			}
		}
		return result.get();
	}
}
