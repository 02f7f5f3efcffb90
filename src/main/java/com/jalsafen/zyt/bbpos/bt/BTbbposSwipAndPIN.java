/*
 * Drives a card-read screen for a Bluetooth card reader: it animates a card image, waits for a
 * swipe or a chip insert, collects card data and a PIN, and hands the result to the trading
 * screen. Device callbacks and background threads mostly report by posting numbered messages to
 * one Handler, which runs each UI step. Chip reads pass through startTransaction and
 * requestCardData before the PIN dialog, while swipes go straight to it. The dialog's OK button
 * then builds and masks the PIN block, and proceedToTrading launches the next screen. State is
 * shared through static AppContext fields (card number, random number, UID, pin block), so
 * initSerial has to run in onCreate before any PIN is entered. Read errors either restart card
 * detection or leave through cancelAndExit.
 */
package com.jalsafen.zyt.bbpos.bt;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bbpos.wisepad.WisePadController;
import com.jalsafen.utils.iso8583.util.HexUtil;
import com.jalsafen.ydzf.R;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.ui.UINavi;
import com.jalsafen.zyt.ui.common.ConsumeScreen;
import com.jalsafen.zyt.ui.common.OrderScreen;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.UiHelper;
import com.jalsafen.zyt.data.model.DeviceType;
import com.jalsafen.zyt.data.model.EntryMode;

import java.security.SecureRandom;
import java.util.Hashtable;

/**
 * Bluetooth 刷卡
 */
public class BTbbposSwipAndPIN extends Activity implements OnClickListener {

	private TextView titleView;
	private ImageView magneticCardImage;
	private ImageView icCardImage;
	private TextView cardNumberView;
	private Dialog dialog;
	/**
	 * Read from the intent extra "businessType" (default 21); it picks the layout, the dialog
	 * title and the return screen, and only 21 goes on to BBPOSTrading_bt.
	 */
	private int businessType;
	/**
	 * Encrypted PIN block returned by the device on the chip path; it stays null after a swipe.
	 */
	private String pinData = null;
	/**
	 * TLV data from the chip read, forwarded to the trading screen.
	 */
	private String field55ForSign;
	/**
	 * "Y" after a chip insert, "N" after a swipe, "" until a card is read.
	 */
	private String icFlag = "";
	int count = 0;

	// 处理 Handler
	private Handler handler = new Handler() {
		// Every message code selects one UI step. After onDestroy the handler field is null, which
		// is why the animation cases check it before re-posting.
		@Override
		public void handleMessage(Message mess) {

			switch (mess.what) {
			// 刷卡或插卡失败
			case -100: {
				UiHelper.dismissProgress();
				// A null text becomes "" so the toast below reads e.g. "501" instead of "501null".
				String errorMes = "";
				if (null == mess.obj) {
					errorMes = "";
				} else {
					errorMes = (String) mess.obj;
				}
				// arg1 carries a sub-code. -100 finishes at once, 400 and 500 toast the code plus
				// text and restart detection, and any other code shows the text and leaves through
				// cancelAndExit. This file's own senders pass 501, which takes that last branch.
				if (mess.arg1 == -100) {
					HandlerUtil.sendMessage(handler, 342);
					UiHelper.showToast(BTbbposSwipAndPIN.this, getString(R.string.user_cancle));
					finish();
				} else if (mess.arg1 == -200) {
					UiHelper.showToast(BTbbposSwipAndPIN.this,
							getString(R.string.read_card_failed01));
					cancelAndExit();
				} else if (mess.arg1 == 400) {
					UiHelper.showToast(BTbbposSwipAndPIN.this, new StringBuilder(String.valueOf(mess.arg1)).append(errorMes).toString());
					startCardCheck();
				} else if (mess.arg1 == 500) {
					UiHelper.showToast(BTbbposSwipAndPIN.this, new StringBuilder(String.valueOf(mess.arg1)).append(errorMes).toString());
					startCardCheck();
				} else {
					UiHelper.showToast(BTbbposSwipAndPIN.this, new StringBuilder(String.valueOf(mess.arg1)).append(errorMes).toString());
					cancelAndExit();
				}
				break;
			}
			// 提示改用其他方式读卡，重新检测
			case 129:
				// Posted by checkCard when a swiped stripe belongs to a chip card or the reader
				// asks for the chip, so detection starts again for an insert.
				UiHelper.showToast(BTbbposSwipAndPIN.this, getString(R.string.trans_mode_1));
				startCardCheck();
				break;
			// 输入密码后计算 pinblock 并进入交易
			case 234: {
				// The text typed in the PIN dialog. Empty input forwards an empty pinBlock.
				// Otherwise storePinBlock writes the masked block into AppContext itself, and the
				// reset to "" first keeps an older block from surviving if that masking throws.
				String pin = (String) mess.obj;
				if (TextUtils.isEmpty(pin)) {
					AppContext.pinBlock = "";
				} else {
					String pinBlock = buildPinBlock(pin);
					AppContext.pinBlock = "";
					storePinBlock(pinBlock);
				}
				proceedToTrading();
				break;
			}
			// 停止卡片动画
			case 342:
				// Pending 1234 and 4321 messages are removed before the animations are cleared; a
				// queued one would otherwise restart the loop.
				if (handler != null) {
					handler.removeMessages(1234);
					handler.removeMessages(4321);
				}
				icCardImage.clearAnimation();
				magneticCardImage.clearAnimation();
				break;
			// 磁条卡动画，之后切换到芯片卡动画
			case 1234:
				// 1234 and 4321 form a loop: each plays one two-second animation and schedules the
				// other 2000 ms later, so the image alternates swipe and insert until 342 breaks
				// it.
				startSwipeAnimation(0);
				if (handler != null) {
					handler.removeMessages(4321);
					handler.sendEmptyMessageDelayed(4321, 2000L);
				}
				break;
			// 交易完成
			case 2312:
				// Posted by the PIN dialog's cancel button.
				finish();
				break;
			// 显示错误信息
			case 2313: {
				UiHelper.dismissProgress();
				String errorInfo = (String) mess.obj;
				UiHelper.showToast(BTbbposSwipAndPIN.this, errorInfo);
				break;
			}
			// 提示交易异常
			case 2314: {
				UiHelper.dismissProgress();
				String errorInfo = (String) mess.obj;
				// Posted by startTransaction when the device refuses the amount. With arg1 600 the
				// screen exits after the toast, and the text is shown in every case.
				if (mess.arg1 == 600) {
					UiHelper.showToast(BTbbposSwipAndPIN.this, errorInfo);
					cancelAndExit();
				}
				UiHelper.showToast(BTbbposSwipAndPIN.this, errorInfo);
				break;
			}
			// 显示卡片信息
			case 2315:
				// 2315 follows requestCardData on the chip path and 5500 follows a swipe. Both
				// show the masked number and open the PIN dialog, but only the chip path had
				// started a progress indicator.
				UiHelper.dismissProgress();
				cardNumberView.setText(AppContext.maskedCardNo);
				showPinDialog();
				break;
			case 2316:
				UiHelper.dismissProgress();
				UiHelper.showToast(BTbbposSwipAndPIN.this, "POS异常bb13");
				break;
			// 芯片卡动画，之后切换回磁条卡动画
			case 4321:
				startCardAnimation();
				if (handler != null) {
					handler.removeMessages(1234);
					handler.sendEmptyMessageDelayed(1234, 2000L);
				}
				break;
			case 5500:
				cardNumberView.setText(AppContext.maskedCardNo);
				showPinDialog();
				break;
			case 5507:
				// Arrives once the chip TLV is stored; pinData holds the encrypted PIN block from
				// onPinBlock.
				requestCardData(pinData);
				break;
			case 5508:
				// Reports a failed PIN block or TLV request.
				UiHelper.dismissProgress();
				UiHelper.showToast(BTbbposSwipAndPIN.this, "读卡错误bb10");
				break;
			default:
				break;
			}
		}
	};

	// 用卡号和密码计算 pinblock
	private String buildPinBlock(String pin) {
		// Builds a format-0 style block (ISO 9564): a PIN field XORed with a PAN field, both 16
		// hex characters. Any exception returns "".
		String pinBlock = "";
		try {
			String pinField = "";
			String pan = AppContext.cardNo;
			// Drops the check digit and keeps the 12 digits before it. For PAN 1234567890123456
			// the panField is 0000456789012345. A PAN under 13 characters throws here and yields
			// "".
			String panNoCheckDigit = pan.substring(0, pan.length() - 1);
			String panField = "0000" + panNoCheckDigit.substring(panNoCheckDigit.length() - 12, panNoCheckDigit.length());
			if (!TextUtils.isEmpty(pin)) {
				// A six-digit PIN gives 06+PIN+8 F's. Other lengths pad with F's and cut to 16, so
				// PIN 1234 gives 041234FFFFFFFFFF. From ten digits up the length is written in
				// hex, e.g. 0A.
				if (pin.length() == 6) {
					pinField = "06" + pin + "FFFFFFFF";
				} else {
					pinField = ("0" + Integer.toHexString(pin.length()).toUpperCase() + pin + "FFFFFFFFFFFFFF").substring(0, 16);
				}
			}
			if (!TextUtils.isEmpty(pinField) && !TextUtils.isEmpty(panField)) {
				pinBlock = HexUtil.bytesToHex(HexUtil.xor(HexUtil.hexToBytes(panField),
						HexUtil.hexToBytes(pinField)));
			}
		} catch (Exception e) {
		}
		return pinBlock;
	}

	// 保存 pinblock
	private String storePinBlock(String pinBlock) {
		// Masks the clear PIN block with a key made of the UID from initSerial, the last four
		// characters of AppContext.randomNumber and "FFFF", then stores the hex result in
		// AppContext.pinBlock. The return value is "" every time; callers read the AppContext
		// field instead.
		String gw = "";
		String backupUrl = AppContext.randomNumber;
		if (!TextUtils.isEmpty(backupUrl)) {
			gw = backupUrl.substring(backupUrl.length() - 4, backupUrl.length());
		}
		if (!TextUtils.isEmpty(pinBlock)) {
			try {
				// An exception here leaves AppContext.pinBlock at the "" the caller set.
				AppContext.pinBlock = HexUtil.bytesToHex(HexUtil.xor(
						new StringBuilder(String.valueOf(AppContext.getBbposUid()))
						.append(gw).append("FFFF").toString(), pinBlock));
			} catch (Exception e) {
			}
		}
		return "";
	}

	// 初始化 控件
	private void initViews() {
		// Types 31, 21, 41, 51 and 61 each get their own header and amount rows; any other value
		// keeps the layout defaults.
		ImageView imageView = (ImageView) findViewById(R.id.pos_icon);
		imageView.setImageResource(R.drawable.m188_face);
		magneticCardImage = (ImageView) findViewById(R.id.magnetic_card_img);
		magneticCardImage.setImageResource(R.drawable.ic_card_front);

		icCardImage = (ImageView) findViewById(R.id.ic_card_img);

		titleView = (TextView) findViewById(R.id.main_head_title);
		titleView.setText(getString(R.string.plz_swipe));

		TextView mainHeadLeft = (TextView) findViewById(R.id.small_label);
		mainHeadLeft.setVisibility(View.VISIBLE);

		TextView amountTitle = (TextView) findViewById(R.id.amount_title);

		cardNumberView = (TextView) findViewById(R.id.card_number1);

		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		// Read here so that onCreate, which branches on it right after initViews, sees the real
		// value.
		businessType = getIntent().getIntExtra("businessType", 21);

		if (businessType == 31) {
			mainHeadLeft.setText(getString(R.string.repeal_));
			amountTitle.setText(getString(R.string.repeal_amount));
			((TextView) findViewById(R.id.amount_value)).setText(AppContext.amount);

		} else if (businessType == 21) {
			mainHeadLeft.setText(getString(R.string.consume_));
			amountTitle.setText(getString(R.string.consume_amount));
			((TextView) findViewById(R.id.amount_value)).setText(AppContext.amount);

		} else if (businessType == 41) {
			mainHeadLeft.setText(getString(R.string.balance_));
			amountTitle.setVisibility(View.INVISIBLE);
			amountTitle.setVisibility(View.GONE);
			((TextView) findViewById(R.id.amount_value)).setVisibility(View.GONE);

		} else if (businessType == 51) {
			mainHeadLeft.setText(getString(R.string.tool_function_sub_title1));
			((TextView) findViewById(R.id.tip)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.help_layout_11)).setVisibility(View.GONE);
			Intent it = getIntent();
			// The whole flag set is compared with 12345, not a single bit. The same test in
			// onCreate and cancelAndExit picks the animation and whether a return screen opens.
			if (12345 == it.getFlags()) {
				((RelativeLayout) findViewById(R.id.amount_layout)).setVisibility(View.GONE);
				titleView
				.setText(getString(R.string.tool_function_sub_title2));
			} else {
				titleView
				.setText(getString(R.string.tool_function_sub_title3));
				((TextView) findViewById(R.id.card_title1)).setText(R.string.content_sub_title1);
				cardNumberView.setText(AppContext.maskedCardNo);
				((TextView) findViewById(R.id.amount_title)).setText(getString(R.string.ccpb_edit_text_tips_1));
				((TextView) findViewById(R.id.amount_value)).setText(AppContext.amount);
				findViewById(R.id.ccpb_amount_title).setVisibility(View.VISIBLE);
				TextView xy = (TextView) findViewById(R.id.ccpb_amount_value);
				// 0 is View.VISIBLE.
				xy.setVisibility(0);
				xy.setText(AppContext.payBackAmount);
			}
		} else if (businessType == 61) {
			mainHeadLeft.setText(getString(R.string.tool_cz_title));
			((TextView) findViewById(R.id.tip)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.help_layout_11)).setVisibility(View.GONE);
			amountTitle.setText(getString(R.string.phoneno_title));
			((TextView) findViewById(R.id.amount_value)).setText(AppContext.rechargePhone);
			((TextView) findViewById(R.id.card_title1)).setText(R.string.cz_amount_title);
			((TextView) findViewById(R.id.card_number1)).setText(AppContext.rechargeFace);

			TextView cardTitle2 = (TextView) findViewById(R.id.card_title);
			cardTitle2.setVisibility(View.VISIBLE);
			cardTitle2.setText(R.string.acturl_amount_title);
			TextView cardNum2 = (TextView) findViewById(R.id.card_number);
			cardNum2.setVisibility(View.VISIBLE);
			cardNum2.setText(AppContext.amount);
		}
	}

	// 磁条卡左右滑动的卡片效果
	private void startSwipeAnimation(int countTime) {

		// countTime is the repeat count: 0 plays once for the alternating loop, and -1
		// (Animation.INFINITE) repeats until cleared. The stripe card moves from half its width
		// left to one and a half widths right.
		icCardImage.clearAnimation();
		icCardImage.setVisibility(View.INVISIBLE);
		magneticCardImage.setVisibility(View.VISIBLE);
		TranslateAnimation mCurrentCardAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -0.5f,
				Animation.RELATIVE_TO_SELF, 1.5f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		mCurrentCardAnimation.setDuration(2000);
		mCurrentCardAnimation.setRepeatCount(countTime);
		mCurrentCardAnimation.setRepeatMode(Animation.RESTART);
		magneticCardImage.startAnimation(mCurrentCardAnimation);

	}

	// 芯片卡插入的卡片效果，只执行一次
	private void startCardAnimation() {
		// Hides the stripe image and slides the chip card down by half its height over two
		// seconds.
		magneticCardImage.clearAnimation();
		magneticCardImage.setVisibility(View.INVISIBLE);
		icCardImage.setVisibility(View.VISIBLE);

		TranslateAnimation mCurrentCardAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0.5f);
		mCurrentCardAnimation.setDuration(2000);
		mCurrentCardAnimation.setRepeatCount(0);// 执行几次
		mCurrentCardAnimation.setRepeatMode(Animation.RESTART);// 动作重执行的方式
		icCardImage.startAnimation(mCurrentCardAnimation);

	}

	// 读卡成功后调接口，显示界面
	private void requestCardData(final String pin) {
		// Runs on a background thread. The PAN callback stores the card number, its masked form
		// and a random number derived from the device PIN block, then posts 2315. A non-zero code
		// or an exception posts 2316.
		new Thread() {
			@Override
			public void run() {
				try {
					AppContext.bbposBtController.requestPan(new PanListener() {
						@Override
						public void onPan(int errorCode, String cardPAN) {
							if (errorCode == 0) {
								AppContext.cardNo = cardPAN;
								AppContext.maskedCardNo = UiHelper.maskCardNo(AppContext.cardNo);
								// The last four characters of this value later become part of the
								// mask key in storePinBlock.
								AppContext.randomNumber = AppContext.bbposBtController.getRandomNumber(pin);
								HandlerUtil.sendMessage(handler, 2315);
							} else {
								HandlerUtil.sendMessage(handler, 2316);
							}
						}
					});

				} catch (Exception e) {
					try {
						HandlerUtil.sendMessage(handler, 2316);
					} catch (Exception error) {
						HandlerUtil.sendMessage(handler, 2316);
					}
				}
			}
		}.start();

	}

	/**
	 * Empty; cancelAndExit calls it.
	 */
	private void cleanup() {
	}

	// 生成随机串并保存为设备 UID
	private void initSerial() {
		// The UID is two 8-digit random chunks plus the first and last four characters of the
		// serial, 24 characters in all. A null serial or one under four characters throws, and ""
		// is stored.
		int n1 = 2;
		StringBuilder sb = new StringBuilder();
		try {
			for (int i = 0; i < n1; i++) {
				sb.append(randomDigits(8));
			}
			String serial = AppContext.getSerialNumber();
			String s1 = serial.substring(0, 4);
			String s2 = serial.substring(serial.length() - 4, serial.length());
			sb.append(s1).append(s2);
			AppContext.setBbposUid(this, new String(sb));

		} catch (Exception e) {
			AppContext.setBbposUid(this, "");
		}
	}

	// 生成不含重复数字的随机数字串
	private static String randomDigits(int bitCount) {

		// Only ten distinct digits exist, so a longer string without repeats cannot be built.
		if (bitCount < 1 || bitCount > 10) {
			throw new IllegalArgumentException("cannot random " + bitCount
					+ " bit number");
		}

		final SecureRandom rand = new SecureRandom();

		if (bitCount == 1) {
			return String.valueOf(rand.nextInt(10));
		}

		final int chars[] = new int[bitCount];
		// Bit c marks digit c as used, and the loop redraws until it finds an unused one. After
		// drawing 3 and 7 the mask is 8+128=136.
		int mask = 0;
		for (int i = 0; i < bitCount; i++) {
			int c;
			do {
				c = rand.nextInt(10);
			} while ((mask & (1 << c)) != 0);
			mask |= 1 << c;
			// These values are character codes of '0' to '9'; the String constructor below reads
			// them as code points.
			chars[i] = '0' + c;
		}
		return new String(chars, 0, chars.length);
	}

	/**
	 * Runs the chip flow on a background thread and answers device prompts. A false setAmount
	 * posts 2314, and PIN-source and step prompts always continue. The PIN block goes to pinData
	 * before the TLV is requested, and the TLV goes to field55ForSign before 5507 is posted. A
	 * callback error posts 5508, and an exception posts -100.
	 */
	public void startTransaction() {
		new Thread() {
			@Override
			public void run() {
				try {
					AppContext.bbposBtController.startEmv(new AmountRequestListener() {
						@Override
						public void onAmountRequested(int errorCode) {
							if (errorCode == 0) {
								if(AppContext.bbposBtController.setAmount(AppContext.amount)){
									
								}else{
									HandlerUtil.sendMessage(handler, 2314, "交易失败bb03");
								}
							}
						}
					}, new PinEntrySourceListener() {
						@Override
						public void onPinEntrySource(int errorCode,WisePadController.PinEntrySource pinEntrySource) {
							AppContext.bbposBtController.continuePinEntry();
						}
					}, new ProcessStepListener() {
						@Override
						public void onStep(int errorCode) {
							AppContext.bbposBtController.continueProcess();
						}
					}, new PinBlockListener() {
						@Override
						public void onPinBlock(int errorCode, String encryptedPinBlock) {
							if (errorCode == 0) {
								pinData = encryptedPinBlock;
								AppContext.bbposBtController.requestTlv();
							} else {
								HandlerUtil.sendMessage(handler, 5508);
							}
						}
					}, new TlvListener() {
						@Override
						public void onTlv(int errorCode, String tlv) {
							if (errorCode == 0) {
								field55ForSign = tlv;
								HandlerUtil.sendMessage(handler, 5507);
							} else {
								HandlerUtil.sendMessage(handler, 5508);
							}
						}
					});
				} catch (Exception e) {
					HandlerUtil.sendMessage(handler, -100, 501, "交易异常");
				}
			}

		}.start();
	}

	// 读卡
	private void startCardCheck() {

		// Also called again after messages 129, 400 and 500 to retry the read. An exception posts
		// -100 with 501, which leads to cancelAndExit.
		new Thread() {
			@Override
			public void run() {
				try {
					checkCard();
				} catch (Exception e) {
					HandlerUtil.sendMessage(handler, -100, 501, getString(R.string.error_call_dev, ":T42"));
				}
			}
		}.start();
	}

	// 检测刷卡或插卡结果
	private void checkCard() {
		AppContext.bbposBtController.checkCard(new CheckCardListener() {
			@Override
			public void onCheckCard(int errorCode,
					WisePadController.CheckCardResult cardType, Hashtable<String, String> decodeData) {

				// A non-zero errorCode posts a read error. Results not handled below post nothing.
				if (errorCode == 0) {
					if (cardType == WisePadController.CheckCardResult.NONE) {
						HandlerUtil.sendMessage(handler, -100, 501, "刷卡或插卡已超时");
					} else if(cardType==WisePadController.CheckCardResult.ICC){
						UiHelper.showProgress(BTbbposSwipAndPIN.this);
						icFlag = "Y";
						startTransaction();
					}else if (cardType == WisePadController.CheckCardResult.NOT_ICC) {
						HandlerUtil.sendMessage(handler,
								-100, 501, "不是正确的IC卡");
					} else if (cardType == WisePadController.CheckCardResult.BAD_SWIPE) {
						HandlerUtil.sendMessage(handler,
								-100, 501, "刷卡不良");
					} else if (cardType == WisePadController.CheckCardResult.MCR) {
						// A leading 2 or 6 in the service code marks a chip card, which is sent to
						// 129 to ask for an insert. Other cards store the encrypted track 2,
						// random number and PAN, then post 5500. A missing service code only
						// toasts "bb01", with no retry.
						icFlag = "N";
						String serviceCode = decodeData.get("serviceCode");
						if (!TextUtils.isEmpty(serviceCode)) {
							String text = serviceCode.substring(0, 1);

							if (!"2".equals(text) && !"6".equals(text)) {
								AppContext.track2 = decodeData.get("encTrack2");
								AppContext.randomNumber = decodeData.get("randomNumber");
								AppContext.cardNo = decodeData.get("PAN");
								AppContext.maskedCardNo = UiHelper.maskCardNo(AppContext.cardNo);
								HandlerUtil.sendMessage(handler, 5500);
							} else {
								HandlerUtil.sendMessage(handler, 129);
							}
						} else {
							HandlerUtil.sendMessage(handler, 2313, "bb01");
						}
					} else if (cardType == WisePadController.CheckCardResult.NO_RESPONSE) {
						HandlerUtil.sendMessage(handler, -100, 501, "刷卡或插卡不正常");
					} else if (cardType == WisePadController.CheckCardResult.USE_ICC_CARD) {
						HandlerUtil.sendMessage(handler, 129);
					}
				} else {
					HandlerUtil.sendMessage(handler, -100, 501, "读卡错误");
				}
			}
		});
	}
												
	// 进行交易
	private void proceedToTrading() {
		// Only type 21 opens BBPOSTrading_bt, passing the device PIN block (null after a swipe),
		// the masked pinblock, icFlag and the TLV. The other types go straight to finish.
		UiHelper.dismissProgress();
		if (businessType == 21) {
			Intent intent = new Intent(this, BBPOSTrading_bt.class);
			intent.putExtra("pinData", pinData);
			intent.putExtra("pinblock", AppContext.pinBlock);
			intent.putExtra("ICFlag", icFlag);
			intent.putExtra("field55ForSign",field55ForSign);
			startActivity(intent);
		} else if (businessType == 31) {
		} else if (businessType == 41) {
		} else if (businessType == 51) {
		}
		// Stops the animation loop before the activity finishes.
		HandlerUtil.sendMessage(handler, 342);
		"IC_CARD".equals(AppContext.cardType);
		finish();

	}
	
	// 显示pin密码框
	private void showPinDialog() {
		
		// Stops the card animation loop before the dialog covers the screen.
		HandlerUtil.sendMessage(handler, 342);
		
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View payPwdView = layoutInflater.inflate(R.layout.input_pwd_layout, null);
		final EditText inputEditText = (EditText) payPwdView.findViewById(R.id.input_pwd_32);

		TextView amountTitle = (TextView) payPwdView.findViewById(R.id.amount_title32);
		TextView amountValue = (TextView) payPwdView.findViewById(R.id.amount_value32);
		amountValue.setText(AppContext.amount);
		TextView cardNumber = (TextView) payPwdView.findViewById(R.id.card_number132);
		cardNumber.setText(AppContext.maskedCardNo);
		
		if (businessType == 51) {
			TextView cardTitle = (TextView) payPwdView.findViewById(R.id.card_title32);
			cardTitle.setVisibility(View.VISIBLE);
			cardTitle.setText(R.string.content_sub_title2);
			TextView extCardNumber = (TextView) payPwdView.findViewById(R.id.card_number32);
			extCardNumber.setVisibility(View.VISIBLE);
			extCardNumber.setText(AppContext.orderCardNo);
		} else if (businessType == 61) {

			TextView tv = (TextView) payPwdView.findViewById(R.id.ext_data_title32);
			tv.setVisibility(View.VISIBLE);
			tv.setText(R.string.sjcz_bankcardno_title);
			TextView tv1 = (TextView) payPwdView.findViewById(R.id.ext_data32);
			tv1.setVisibility(View.VISIBLE);
			tv1.setText(AppContext.orderCardNo);
		}

		String main_head_title = getString(R.string.consume);
		if (businessType == 41) {// 余额查询
			// The amount text was already set, so these fields are hidden, and later screens read
			// "0.00" from AppContext.
			AppContext.amount = "0.00";
			amountValue.setVisibility(View.GONE);
			amountTitle.setVisibility(View.GONE);
			main_head_title = getString(R.string.yecx_title);
		} else if (businessType == 31) {// 撤销
			main_head_title = getString(R.string.repeal_check);
		} else if (businessType == 51) {
			main_head_title = getString(R.string.tool_xykhk_title);
		} else if (businessType == 61) {// 手机充值
			main_head_title = getString(R.string.tool_sjcz_title);
		}
		TextView title = (TextView) payPwdView.findViewById(R.id.main_head_title);
		title.setText(main_head_title);
		ImageView mainHeadBack = (ImageView) payPwdView.findViewById(R.id.main_head_back);
		mainHeadBack.setVisibility(View.VISIBLE);
		mainHeadBack.setImageResource(R.drawable.app_icon_small);
		TextView right = (TextView) payPwdView.findViewById(R.id.main_head_right_text);
		right.setVisibility(View.VISIBLE);
		right.setText(getString(R.string.btn_cancel));
		right.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishes through 2312, so none of cancelAndExit's return screens open.
				HandlerUtil.sendMessage(handler, 2312, 555);
				dialog.dismiss();
			}
		});
		final Button okButton = (Button) payPwdView.findViewById(R.id.pwd_ok_btn_14);
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The typed text goes to message 234, which builds the pin block and calls
				// proceedToTrading.
				HandlerUtil.sendMessage(handler, 234, inputEditText.getText().toString());
				dialog.dismiss();
			}
		});
		dialog = new Dialog((Context) BTbbposSwipAndPIN.this,R.style.MyDialogs);
		dialog.setContentView(payPwdView);
		// With both of these off, back and outside taps leave the dialog open; only the two
		// buttons close it.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	private void cancelAndExit() {
		// Closes the device, opens a return screen for types 31, 21 and 41 unless the flags equal
		// 12345 (51 and 61 open none), then stops the animation and finishes.
		UiHelper.showToast(BTbbposSwipAndPIN.this, getString(R.string.user_cancle));
		UiHelper.closeDevice(DeviceType.M188);
		Intent it = getIntent();
		if (12345 != it.getFlags()) {
			if (businessType == 31) {
				Intent intent2 = new Intent(BTbbposSwipAndPIN.this, OrderScreen.class);
				startActivity(intent2);
			} else if (businessType == 21) {
				Intent intent2 = new Intent(BTbbposSwipAndPIN.this, ConsumeScreen.class);
				startActivity(intent2);
			} else if (businessType == 41) {
				AppContext.workMode = EntryMode.TOOL;
				Intent intent2 = new Intent(BTbbposSwipAndPIN.this,UINavi.class);
				startActivity(intent2);
			} else if (businessType == 51) {
			}
		}
		HandlerUtil.sendMessage(handler, 342);
		cleanup();
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views come first so businessType is set, then the UID that storePinBlock needs, then the
		// animation and card detection.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.me11swipcard_layout);
		initViews();
		initSerial();
		// Type 61 without flag 12345 repeats the swipe animation until cleared instead of running
		// the alternating loop.
		if (businessType == 61) {
			Intent intent = getIntent();
			if (12345 == intent.getFlags()) {
				HandlerUtil.sendMessage(handler, 1234);
			} else {
				startSwipeAnimation(-1);
			}
		} else {
			HandlerUtil.sendMessage(handler, 1234);
		}
		startCardCheck();
		AppContext.cardExpiry = null;
	}

	@Override
	protected void onDestroy() {
		// The animation cases check for null, so queued steps stop re-posting after this.
		handler = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Volume keys are consumed with no action. Back and key code 3 both leave through
		// cancelAndExit, and other keys get the default handling.
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			break;
		case KeyEvent.KEYCODE_BACK:// 返回键
			cancelAndExit();
			break;
		case 3:
			cancelAndExit();
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}

		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The header back button leaves the same way as the back key.
		case R.id.main_head_back:
			cancelAndExit();
			break;
		}
	}

}
