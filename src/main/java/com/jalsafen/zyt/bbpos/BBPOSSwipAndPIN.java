/*
 * Drives one card-read-and-PIN step on a card reader. It shows animated swipe and insert prompts
 * and asks the reader for a card. For a chip card it runs the reader's EMV flow to get field 55
 * data and then the PAN; for an accepted swipe it takes the track data and PAN from the read
 * result. Background threads and reader callbacks report by posting codes to the handler, which
 * updates views and moves to the next step, while card number, random number, track and PIN block
 * are shared through AppContext fields. After a PIN is typed into a dialog, a PIN block is built
 * and encrypted, and consume transactions continue in BBPOSTrading before this screen finishes.
 */
package com.jalsafen.zyt.bbpos;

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

import com.bbpos.emvswipe.EmvSwipeController.CheckCardMode;
import com.bbpos.emvswipe.EmvSwipeController.CheckCardResult;
import com.jalsafen.ydzf.R;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.UiHelper;
import com.jalsafen.zyt.data.model.DeviceType;
import com.jalsafen.zyt.data.model.EntryMode;
import com.jalsafen.zyt.ui.UINavi;
import com.jalsafen.zyt.ui.common.ConsumeScreen;
import com.jalsafen.zyt.ui.common.OrderScreen;
import com.jalsafen.utils.iso8583.util.HexUtil;

import java.util.Hashtable;

public class BBPOSSwipAndPIN extends Activity implements OnClickListener
{
	private ImageView magneticCardImg; // 磁条卡图片
	private ImageView icCardImg; // IC卡图片
	private TextView titleView;
	private TextView cardNumberView;
	private Dialog pwdDialog;
	/**
	 * Field 55 TLV string delivered by the sign callback in the chip flow; it is forwarded as the
	 * "field55ForSign" extra and stays null for swiped cards.
	 */
	private String field55ForSign;
	private int businessType; // 业务功能类型 21：消费,31:撤销,41:查余额
	int mode = 0;
	/**
	 * PIN value returned by the reader's PIN callback in the chip flow; it is handed to
	 * getRandomNumber when the PAN is read and forwarded as the "pinData" extra, and stays null
	 * after a swipe.
	 */
	private String pinData = null;
	/**
	 * Set to "Y" once a chip card is detected and "N" for a swipe; sent as the "ICFlag" extra.
	 */
	private String icFlag = "";

	/**
	 * 界面消息处理
	 */
	private Handler handler = new Handler()
	{
		// Reader threads and callbacks post codes here, so most view updates and navigation run on
		// the handler's thread rather than on those threads.
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				// Read failure or cancellation, with arg1 picking the reaction: -100 stops the
				// prompt animation and closes quietly, 400 and 500 show the error and restart
				// reading, and -200 and every other value cancel the whole transaction.
				case -100:
				{
					// 交易处理被取消或读卡失败
					UiHelper.dismissProgress();
					String errMsg = "";
					if (msg.obj != null)
					{
						errMsg = (String) msg.obj;
					}

					if (msg.arg1 == -100)
					{
						HandlerUtil.sendMessage(handler, 342);

						UiHelper.showToast(BBPOSSwipAndPIN.this, getString(R.string.user_cancle));
						finish();
					}
					else if (msg.arg1 == -200)
					{
						UiHelper.showToast(BBPOSSwipAndPIN.this, getString(R.string.read_card_failed01));
						cancelTransaction();
					}
					else
					{
						if (msg.arg1 == 400)
						{
							UiHelper.showToast(BBPOSSwipAndPIN.this, msg.arg1 + errMsg);
							startCardReading();
						}
						else if (msg.arg1 == 500)
						{
							UiHelper.showToast(BBPOSSwipAndPIN.this, msg.arg1 + errMsg);
							startCardReading();
						}
						else
						{
							UiHelper.showToast(BBPOSSwipAndPIN.this, msg.arg1 + errMsg);
							cancelTransaction();
						}
					}

					break;
				}
				// The chip flow reached the field 55 step, so the PAN is now read from the reader,
				// passing the PIN value captured earlier.
				case 5507:
				{
					// 获取到55域信息，读取卡号
					loadCardInfo(pinData);

					break;
				}
				// Posted when the PIN callback returns an error or an empty PIN, or the sign
				// callback fails; only the progress indicator closes, so the screen stays open
				// without a new read.
				case 5508:
				{
					UiHelper.dismissProgress();
					UiHelper.showToast(BBPOSSwipAndPIN.this, "读卡错误bb10");

					break;
				}
				// Result of the PIN dialog's OK button. An empty entry leaves the PIN block empty;
				// otherwise the block is cleared first, so a failed encryption leaves it empty
				// instead of holding an earlier value, and encryptPinData then stores the new one.
				// Either way the flow goes on to goToTrading.
				case 234:
				{
					// 输入密码完成后，创建并加密Pinblock
					String pin = (String) msg.obj;

					if (TextUtils.isEmpty(pin))
					{
						AppContext.pinBlock = "";
					}
					else
					{
						String pinblock = buildPinBlock(pin);
						AppContext.pinBlock = "";
						encryptPinData(pinblock);
					}

					// 开始走交易
					goToTrading();

					break;
				}
				// Card number is known from the chip flow; unlike 5500 this also closes the
				// progress indicator shown when the chip card was detected.
				case 2315:
				{
					// 获取到卡号，显示密码输入框
					UiHelper.dismissProgress();

					cardNumberView.setText(AppContext.maskedCardNo);
					showPinDialog();

					break;
				}
				case 5500:
				{
					// 获取到卡号，显示密码输入框
					cardNumberView.setText(AppContext.maskedCardNo);
					showPinDialog();

					break;
				}
				case 2316:
				{
					// 读取卡号失败或异常，关闭进度条
					UiHelper.dismissProgress();
					UiHelper.showToast(BBPOSSwipAndPIN.this, "POS异常bb13");
					
					break;
				}
				case 2313:
				{
					// 磁道信息异常
					UiHelper.dismissProgress();
					String message = (String) msg.obj;
					UiHelper.showToast(BBPOSSwipAndPIN.this, message);

					break;
				}
				// Posted by startTransaction callbacks; only arg1 600, from the field 55 step,
				// also cancels and leaves the screen.
				case 2314:
				{
					// 交易处理失败
					UiHelper.dismissProgress();
					String message = (String) msg.obj;
					
					if (msg.arg1 == 600)
					{
						UiHelper.showToast(BBPOSSwipAndPIN.this, message);
						cancelTransaction();
					}

					UiHelper.showToast(BBPOSSwipAndPIN.this, message);

					break;
				}
				// A swiped card whose service code marks a chip: the user is told and reading
				// restarts so the card can be inserted.
				case 129:
				{
					UiHelper.showToast(BBPOSSwipAndPIN.this, getString(R.string.trans_mode_1));
					startCardReading();
					
					break;
				}
				// Stops the prompt loop: removing both pending codes breaks the 1234/4321 cycle,
				// and clearing the animations stops the one in progress.
				case 342:
				{
					if (handler != null)
					{
						handler.removeMessages(1234);
						handler.removeMessages(4321);
					}

					icCardImg.clearAnimation();
					magneticCardImg.clearAnimation();
					break;
				}
				// Codes 1234 and 4321 schedule each other 2000 ms apart, the same length as each
				// animation, so the magnetic and chip prompts alternate until code 342 arrives.
				// Removing the other code first keeps at most one pending.
				case 1234:
				{
					// 播放磁条卡图片动画
					startMagneticAnimation(0);
					
					// After onDestroy the field is null, so a delayed message still delivered does
					// not reschedule the loop.
					if (handler != null)
					{
						handler.removeMessages(4321);
						handler.sendEmptyMessageDelayed(4321, 2000);
					}

					break;
				}
				case 4321:
				{
					// 播放IC卡图片动画
					startCardAnimation();
					
					if (handler != null)
					{
						handler.removeMessages(1234);
						handler.sendEmptyMessageDelayed(1234, 2000);
					}

					break;
				}
				// Posted by the PIN dialog's cancel button and when starting the read throws; it
				// only closes the screen.
				case 2312:
				{
					finish();
					break;
				}
			}

		};
	};

	/**
	 * 构建Pinblock数据
	 * 
	 * @param pin
	 * @return
	 */
	private String buildPinBlock(String pin)
	{
		// Builds a clear PIN block from a PIN field and a PAN field, each 16 hex digits, combined
		// with HexUtil.xor; any exception, such as a card number shorter than 13 digits, yields
		// "".
		String result = "";

		try
		{
			String pin_block = "";
			String panStr = "";
			String afterHandleString = AppContext.cardNo;
			// Drops the last card digit, the check digit, keeps the 12 before it and left-pads
			// with four zeros. For card "1234567890123456", temp is "123456789012345" and panStr
			// is "0000456789012345".
			String temp = afterHandleString.substring(0, afterHandleString.length() - 1);
			panStr = "0000" + temp.substring(temp.length() - 12, temp.length());

			if (!TextUtils.isEmpty(pin))
			{
				if (pin.length() == 6)
				{
					// A 6-digit PIN gives "06", the PIN and eight F's, exactly 16 hex digits.
					pin_block = "06" + pin + "FFFFFFFF";
				}
				else
				{
					// Other lengths: "0", the length as one hex digit, the PIN, then F padding cut
					// to 16 digits. PIN "1234" gives "041234FFFFFFFFFF".
					pin_block = ("0" + Integer.toHexString(pin.length()).toUpperCase() + pin + "FFFFFFFFFFFFFF").substring(0, 16);
				}
			}

			// An empty PIN leaves pin_block empty, so nothing is combined and "" is returned.
			if (!TextUtils.isEmpty(pin_block) && !TextUtils.isEmpty(panStr))
			{
				byte[] pinBlockBytes = HexUtil.hexToBytes(pin_block);
				byte[] panBytes = HexUtil.hexToBytes(panStr);

				byte[] res = HexUtil.xor(panBytes, pinBlockBytes);

				result = HexUtil.bytesToHex(res);
			}

		}
		catch (Exception e)
		{
			result = "";
		}

		return result;
	}

	/**
	 * 加密Pinblock，结果保存到AppContext.gatewayUrl
	 */
	private String encryptPinData(String pinblock)
	{
		// Encrypts the clear block with HexUtil.encrypt, passing a string built from the reader
		// uid, the last four characters of AppContext.randomNumber and "FFFF", and stores the hex
		// result in AppContext.pinBlock. The return value is always "", so callers read the field
		// instead.
		String lastDigits = "";
		String randomNumber = AppContext.randomNumber;

		// With no random number, only the uid and "FFFF" form that string.
		if (!TextUtils.isEmpty(randomNumber))
		{
			lastDigits = randomNumber.substring(randomNumber.length() - 4, randomNumber.length());
		}

		if (!TextUtils.isEmpty(pinblock))
		{
			try
			{
				// An exception here is swallowed and leaves AppContext.pinBlock as the caller set
				// it.
				AppContext.pinBlock = HexUtil.bytesToHex(HexUtil.encrypt(
						String.valueOf(AppContext.getBbposUid()) + lastDigits + "FFFF", pinblock));
			}
			catch (Exception e)
			{}
		}

		return "";
	}

	/**
	 * 初始化UI
	 */
	private void initViews()
	{
		ImageView posFaceImg = (ImageView) findViewById(R.id.pos_icon);
		posFaceImg.setImageResource(R.drawable.bbpos_face);

		magneticCardImg = (ImageView) findViewById(R.id.magnetic_card_img);
		magneticCardImg.setImageResource(R.drawable.ic_card_front);

		icCardImg = (ImageView) findViewById(R.id.ic_card_img);

		titleView = (TextView) findViewById(R.id.main_head_title);
		titleView.setText(getString(R.string.plz_swipe));

		TextView label = (TextView) findViewById(R.id.small_label);
		label.setVisibility(View.VISIBLE);
		TextView label1 = (TextView) findViewById(R.id.amount_title);

		cardNumberView = (TextView) findViewById(R.id.card_number1);

		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		// The type defaults to 21 when the extra is absent; the branches below relabel the shared
		// layout per type, reading amounts and other values already placed in AppContext.
		businessType = getIntent().getIntExtra("businessType", 21);

		if (businessType == 31)
		{
			// 撤销交易
			label.setText(getString(R.string.repeal_));
			label1.setText(getString(R.string.repeal_amount));
			TextView amountValue = (TextView) findViewById(R.id.amount_value);
			// 接收消费界面传递的消费金额
			amountValue.setText(AppContext.amount);
		}
		else if (businessType == 21)
		{
			// 消费交易
			label.setText(getString(R.string.consume_));
			label1.setText(getString(R.string.consume_amount));
			TextView amountValue = (TextView) findViewById(R.id.amount_value);
			// 接收消费界面传递的消费金额
			amountValue.setText(AppContext.amount);
		}
		else if (businessType == 41)
		{
			// 查余额
			label.setText(getString(R.string.balance_));
			label1.setVisibility(View.INVISIBLE);
			label1.setVisibility(View.GONE);
			TextView amountValue = (TextView) findViewById(R.id.amount_value);
			amountValue.setVisibility(View.GONE);
		}
		else if (businessType == 51)
		{
			// 工具功能模块
			label.setText(getString(R.string.tool_function_sub_title1));

			((TextView) findViewById(R.id.tip)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.help_layout_11)).setVisibility(View.GONE);

			// For the tool type, intent flags equal to 12345 hide the amount area; any other value
			// shows the card number, amount and repayment amount from AppContext.
			int value = this.getIntent().getFlags();
			if (12345 == value)
			{
				RelativeLayout rl = (RelativeLayout) findViewById(R.id.amount_layout);
				rl.setVisibility(View.GONE);
				titleView.setText(getString(R.string.tool_function_sub_title2));
			}
			else
			{
				// 信用卡还款
				titleView.setText(getString(R.string.tool_function_sub_title3));
				((TextView) findViewById(R.id.card_title1)).setText(R.string.content_sub_title1);
				cardNumberView.setText(AppContext.maskedCardNo);

				label1.setText(getString(R.string.ccpb_edit_text_tips_1));
				TextView amountValue = (TextView) findViewById(R.id.amount_value);
				amountValue.setText(AppContext.amount);

				findViewById(R.id.ccpb_amount_title).setVisibility(View.VISIBLE);
				TextView ccpbValue = (TextView) findViewById(R.id.ccpb_amount_value);
				ccpbValue.setVisibility(View.VISIBLE);
				ccpbValue.setText(AppContext.payBackAmount);
			}
		}
		else if (businessType == 61)
		{
			// 手机充值
			label.setText(getString(R.string.tool_cz_title));

			((TextView) findViewById(R.id.tip)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.help_layout_11)).setVisibility(View.GONE);

			// Mobile recharge reuses the amount and card-number views to show the phone number and
			// face value, and the second card row to show the amount charged.
			label1.setText(getString(R.string.phoneno_title));
			TextView phonenoValue = (TextView) findViewById(R.id.amount_value);
			phonenoValue.setText(AppContext.rechargePhone);

			((TextView) findViewById(R.id.card_title1)).setText(R.string.cz_amount_title);
			TextView czAmountValue = (TextView) findViewById(R.id.card_number1);
			czAmountValue.setText(AppContext.rechargeFace);

			TextView acturlAmountTitle = (TextView) findViewById(R.id.card_title);
			acturlAmountTitle.setVisibility(View.VISIBLE);
			acturlAmountTitle.setText(R.string.acturl_amount_title);
			TextView acturlAmountValue = (TextView) findViewById(R.id.card_number);
			acturlAmountValue.setVisibility(View.VISIBLE);
			acturlAmountValue.setText(AppContext.amount);
		}
	}

	private void startCardAnimation()
	{
		magneticCardImg.clearAnimation();

		magneticCardImg.setVisibility(View.INVISIBLE);
		icCardImg.setVisibility(View.VISIBLE);

		// Slides the chip image down by half its own height over 2000 ms, once; the handler loop
		// starts it again.
		TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(2000);// 设置动画持续时间
		animation.setRepeatCount(0);// 设置重复次数
		animation.setRepeatMode(Animation.RESTART);

		icCardImg.startAnimation(animation);
	}

	private void startMagneticAnimation(int times)
	{
		icCardImg.clearAnimation();

		icCardImg.setVisibility(View.INVISIBLE);
		magneticCardImg.setVisibility(View.VISIBLE);

		// Slides the magnetic card image from half its width left to one and a half widths right;
		// times is the repeat count, 0 for one pass inside the loop and -1, Animation.INFINITE,
		// for endless repeats.
		TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -0.5f, Animation.RELATIVE_TO_SELF, 1.5f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(2000);// 设置动画持续时间
		animation.setRepeatCount(times);// 设置重复次数
		animation.setRepeatMode(Animation.RESTART);

		magneticCardImg.startAnimation(animation);
	}

	/**
	 * 读取银行卡信息
	 */
	private void loadCardInfo(final String info)
	{
		// readPan runs on a new thread. On success the card number, masked number and random
		// number go into AppContext, where buildPinBlock and encryptPinData read them later, and
		// 2315 is posted; an error code or an exception posts 2316.
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					AppContext.bbposController.readPan(new TransactionCallback()
					{
						@Override
						public void onResult(int error, String message)
						{
							if (error == 0)
							{
								// 获取到信息的处理
								AppContext.cardNo = message;
								AppContext.maskedCardNo = UiHelper.maskCardNo(AppContext.cardNo);
								AppContext.randomNumber = AppContext.bbposController.getRandomNumber(info);
								
								HandlerUtil.sendMessage(handler, 2315);
								
								return;
							}

							// 未查询到卡信息
							HandlerUtil.sendMessage(handler, 2316);
						}
					});

					return;
				}
				catch (Exception e)
				{
					// 异常，未获取到银行卡信息
					try
					{
						HandlerUtil.sendMessage(handler, 2316);
					}
					catch (Exception ie)
					{
						HandlerUtil.sendMessage(handler, 2316);
					}
				}
			}
		}.start();
	}

	/**
	 * 关闭检卡
	 */
	private void disableSwipeDetection()
	{
		// Stops the reader's card check on a background thread; the result and any exception are
		// ignored, and cancelTransaction finishes the screen right after calling this.
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					AppContext.bbposController.stopCheckCard(new PosCardCallback()
					{
						@Override
						public void onResult(int error, boolean status)
						{}
					});
				}
				catch (Exception e)
				{}
			}
		}.start();
	}

	/**
	 * 开始读卡
	 */
	private void startCardReading()
	{
		// Starts the check on a new thread; if calling the reader throws, code 2312 closes the
		// screen.
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					readCard();
				}
				catch (Exception e)
				{
					HandlerUtil.sendMessage(handler, 2312,
							getResources().getString(R.string.error_call_dev, ":T42"));
				}
			}
		}.start();
	}

	/**
	 * 开始刷卡
	 */
	private void readCard()
	{
		// Waits for a swipe or insert and maps the result to the next step: ICC starts the EMV
		// flow, MCR takes the swiped data, NONE, BAD_SWIPE and NO_RESPONSE post -100 with a retry
		// message, and a nonzero error posts -100 with -200, which cancels.
		AppContext.bbposController.checkCard("1", CheckCardMode.SWIPE_OR_INSERT,
				new CardResultCallback()
				{
					@Override
					public void onResult(int error, CheckCardResult result, Hashtable<String, String> info)
					{
						if (error == 0)
						{
							if ((result == CheckCardResult.NONE))
							{
								// 读卡失败
								HandlerUtil.sendMessage(handler, -100, 401, "读卡失败，请重新刷/插卡");
							}
							else if (result == CheckCardResult.ICC)
							{
								// IC卡处理
								UiHelper.showProgress(BBPOSSwipAndPIN.this);
								icFlag = "Y";
								
								// The progress indicator shown above stays up until code 2315 or
								// an error code closes it.
								startTransaction();
							}
							else if (result == CheckCardResult.NOT_ICC)
							{

							}
							else if (result == CheckCardResult.BAD_SWIPE)
							{
								// 读卡失败
								HandlerUtil.sendMessage(handler, -100, 402, "读卡失败，请重新刷/插卡");
							}
							else if (result == CheckCardResult.NO_RESPONSE)
							{
								// 读卡失败
								HandlerUtil.sendMessage(handler, -100, 403, "读卡失败，请重新刷/插卡");
							}
							else if (result == CheckCardResult.TAP_CARD_DETECTED)
							{

							}
							else if (result == CheckCardResult.MCR)
							{
								// 磁条卡读卡信息成功
								icFlag = "N";
								
								// A service code starting with 2 or 6 marks a chip card under the
								// usual magnetic-stripe convention, so such swipes go back as code
								// 129 to be inserted; other cards keep encrypted track 2, random
								// number and PAN for the PIN step.
								String serviceCode = info.get("serviceCode");

								if (!TextUtils.isEmpty(serviceCode))
								{
									String serviceCodeStart = serviceCode.substring(0, 1);

									if (!"2".equals(serviceCodeStart) && !"6".equals(serviceCodeStart))
									{
										AppContext.track2 = info.get("encTrack2");
										AppContext.randomNumber = info.get("randomNumber");
										AppContext.cardNo = info.get("PAN");
										AppContext.maskedCardNo = UiHelper.maskCardNo(AppContext.cardNo);
										HandlerUtil.sendMessage(handler, 5500);
									}
									else
									{
										// 芯片卡走IC卡处理
										HandlerUtil.sendMessage(handler, 129);
									}
								}
								else
								{
									// 如果磁道信息异常，则提示用户
									HandlerUtil.sendMessage(handler, 2313, "bb01");
								}
							}
							else
							{
								HandlerUtil.sendMessage(handler, -100, getResources().getString(R.string.error_call_dev, ":T43"));
							}
						}
						else
						{
							// 读卡失败
							HandlerUtil.sendMessage(handler, -100, -200);
						}
					}
				});
	}

	/**
	 * 跳转至交易界面
	 */
	private void goToTrading()
	{
		// 关闭进度框
		UiHelper.dismissProgress();

        // Only consume (21) opens BBPOSTrading, passing PIN value, encrypted PIN block, chip flag
        // and field 55; other types only close the screen.
        if (businessType == 21)
        {
            // 消费
    		Intent intent = new Intent(BBPOSSwipAndPIN.this, BBPOSTrading.class);
    		intent.putExtra("pinData", pinData);
    		intent.putExtra("pinblock", AppContext.pinBlock);
    		intent.putExtra("ICFlag", icFlag);
    		intent.putExtra("field55ForSign", field55ForSign);

    		startActivity(intent);

        }
        else if (businessType == 31)
        {
            // 撤销
        }
        else if (businessType == 41)
        {
            // 查询余额
        }
        else if (businessType == 51)
        {
        }

        HandlerUtil.sendMessage(handler, 342);

        "IC_CARD".equals(AppContext.cardType);
        finish();
	}

	/**
	 * 显示密码输入框
	 */
	private void showPinDialog()
	{
		// Stops the prompt animation before the dialog covers the screen.
		HandlerUtil.sendMessage(handler, 342);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.input_pwd_layout, null);

		TextView amountLable32 = (TextView) view.findViewById(R.id.amount_title32);
		TextView amountValue32 = (TextView) view.findViewById(R.id.amount_value32);
		amountValue32.setText(AppContext.amount);

		TextView cardNumberView32 = (TextView) view.findViewById(R.id.card_number132);
		cardNumberView32.setText(AppContext.maskedCardNo);

		final EditText pwdEdit = (EditText) view.findViewById(R.id.input_pwd_32);

        if (businessType == 51)
        {
			// 工具功能模块
            TextView cardTitleView = (TextView) view.findViewById(R.id.card_title32);
            cardTitleView.setVisibility(View.VISIBLE);
            cardTitleView.setText(R.string.content_sub_title2);
            
            TextView cardValueVIew = (TextView) view.findViewById(R.id.card_number32);
            cardValueVIew.setVisibility(View.VISIBLE);
            cardValueVIew.setText(AppContext.orderCardNo);
        }
        else if (businessType == 61)
        {
            TextView extDataLabel = (TextView) view.findViewById(R.id.ext_data_title32);
            extDataLabel.setVisibility(View.VISIBLE);
            extDataLabel.setText(R.string.sjcz_bankcardno_title);

            TextView extDataValue = (TextView) view.findViewById(R.id.ext_data32);
            extDataValue.setVisibility(View.VISIBLE);
            extDataValue.setText(AppContext.orderCardNo);
		}

		String tips = getString(R.string.consume);

		// For a balance inquiry the shared AppContext.amount is overwritten with "0.00", so later
		// steps see a zero amount.
		if (businessType == 41)
		{
			// 根据参数标识，现将界面显示替换成查余界面
			// 查余额时金额置为0.00
			AppContext.amount = "0.00";
			amountValue32.setVisibility(View.GONE);
			amountLable32.setVisibility(View.GONE);
			tips = getString(R.string.yecx_title);
		}
		else if (businessType == 31)
		{
			// 撤销
			tips = getString(R.string.repeal_check);
		}
		else if (businessType == 51)
		{
			// 工具功能模块
			tips = getString(R.string.tool_xykhk_title);
		}
		else if (businessType == 61)
		{
			// 手机充值工具功能模块
			tips = getString(R.string.tool_sjcz_title);
		}

		// 标题
		TextView titleView = (TextView) view.findViewById(R.id.main_head_title);
		titleView.setText(tips);

		// 返回图标
		ImageView backImage = (ImageView) view.findViewById(R.id.main_head_back);
		backImage.setVisibility(View.VISIBLE);
		backImage.setImageResource(R.drawable.app_icon_small);

		// 右标题
		TextView rightTitleView = (TextView) view.findViewById(R.id.main_head_right_text);
		rightTitleView.setVisibility(View.VISIBLE);
		rightTitleView.setText(getString(R.string.btn_cancel));
		
		// 取消银行卡支付
		rightTitleView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Cancel posts 2312, which only finishes the screen.
				HandlerUtil.sendMessage(handler, 2312, 555);
				pwdDialog.dismiss();
			}
		});
		
		// 确定
		Button okButton = (Button) view.findViewById(R.id.pwd_ok_btn_14);
		okButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// OK hands the typed PIN to code 234 as a string; the dialog closes at once and
				// the PIN block work runs in the handler.
				HandlerUtil.sendMessage(handler, 234, pwdEdit.getText().toString());
				pwdDialog.dismiss();
			}
		});
		pwdDialog = new Dialog(BBPOSSwipAndPIN.this, R.style.MyDialogs);
		pwdDialog.setContentView(view);
		// Back and outside taps cannot close the dialog, so only OK or cancel end it.
		pwdDialog.setCancelable(false);
		pwdDialog.setCanceledOnTouchOutside(false);

		pwdDialog.show();
	}

	/**
	 * 取消交易
	 */
	private void cancelTransaction()
	{
		// Closes the reader and, unless intent flags equal 12345, returns to the screen for types
		// 31, 21 and 41, then stops the prompt loop and the card check and finishes. Type 41 also
		// sets AppContext.workMode to TOOL before opening UINavi.
		UiHelper.showToast(BBPOSSwipAndPIN.this, getString(R.string.user_cancle));
		
		UiHelper.closeDevice(DeviceType.M1210);
		
		int value = this.getIntent().getFlags();
		if (12345 != value)
		{
    		if (businessType == 31)
    		{
    			// 返回订单界面
    			startActivity(new Intent(BBPOSSwipAndPIN.this, OrderScreen.class));
    		}
    		else if (businessType == 21)
    		{
    			// 返回消费界面
    			startActivity(new Intent(BBPOSSwipAndPIN.this, ConsumeScreen.class));
    		}
    		else if (businessType == 41)
    		{
                AppContext.workMode = EntryMode.TOOL;
                
    			startActivity(new Intent(BBPOSSwipAndPIN.this, UINavi.class));
    		}
    		else if (businessType == 51)
    		{
    		}
		}

		HandlerUtil.sendMessage(handler, 342);
		disableSwipeDetection();
		finish();
	}

	/**
	 * 开始交易
	 */
	public void startTransaction()
	{
		// Runs the chip flow on a new thread. The amount callback gives the reader
		// AppContext.amount, the commit callback continues, the field 55 callback starts PIN
		// entry, the PIN callback stores and submits the PIN, and the sign callback keeps field 55
		// and posts 5507 to read the PAN. Errors post 2314 or 5508; an exception posts -100 with
		// -200, which cancels.
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					AppContext.bbposController.startEmv(
							new AmountCheckCallback()
							{
								@Override
								public void onResult(int error)
								{
									if (!AppContext.bbposController.setAmount(AppContext.amount))
									{
										HandlerUtil.sendMessage(handler, 2314, "交易失败bb03");
									}
								}
							},
							new CommitCallback()
							{
								@Override
								public void onResult(int error)
								{
									if (error == 0)
									{
										AppContext.bbposController.continueTransaction();
									}
									else
									{
										// 交易失败
										HandlerUtil.sendMessage(handler, 2314, "交易失败bb04");
									}
								}
							},
							new Field55Callback()
							{
								@Override
								public void onResult(int error)
								{
									if (error == 0)
									{
										AppContext.bbposController.startPinEntry(true);
									}
									else
									{
										// 交易失败
										HandlerUtil.sendMessage(handler, 2314, 600, "交易失败bb05");
									}
								}
							},
							new CheckCardCallback()
							{
								@Override
								public void onResult(int error, String pin)
								{
									// 获取到pin信息
									if (error == 0)
									{
										if (!TextUtils.isEmpty(pin))
										{
											// Kept for loadCardInfo and for the "pinData" extra.
											pinData = pin;
											AppContext.bbposController.submitPin(pin);
										}
										else
										{
											HandlerUtil.sendMessage(handler, 5508);
										}
									}
									else
									{
										HandlerUtil.sendMessage(handler, 5508);
									}
								}
							},
							new SignCallback()
							{
								@Override
								public void onResult(int error, String tlv55Info)
								{
									// 获取到55域信息
									if (error == 0)
									{
										field55ForSign = tlv55Info;
										HandlerUtil.sendMessage(handler, 5507);
									}
									else
									{
										HandlerUtil.sendMessage(handler, 5508);
									}
								}
							});
				}
				catch (Exception e)
				{
					HandlerUtil.sendMessage(handler, -100, -200);
				}
			}
		}.start();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			// The header back icon cancels the same way as the back key.
			case R.id.main_head_back:
			{
				cancelTransaction();
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The screen stays on while the user is waiting to present a card.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.me11swipcard_layout);

		// 初始化控件
		initViews();

		// 播放刷卡图片动画
		if (businessType != 61)
		{
			// Every type except recharge (61) runs the alternating prompt loop; recharge does so
			// only when intent flags equal 12345, and otherwise repeats the magnetic animation
			// forever.
			HandlerUtil.sendMessage(handler, 1234);
		}
		else
		{
			int value = this.getIntent().getFlags();
			
			if (12345 == value)
			{
				HandlerUtil.sendMessage(handler, 1234);
			}
			else
			{
				startMagneticAnimation(-1);
			}
		}

		// Reading starts at once; the result comes back through the handler.
		startCardReading();

		AppContext.cardExpiry = null;
	}

	@Override
	protected void onDestroy()
	{
		// With the field null, pending loop messages stop rescheduling themselves.
		handler = null;
		super.onDestroy();
	}

	/**
	 * 拦截音量键、Home键和返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Volume keys are consumed and do nothing, home and back cancel the transaction, and other
		// keys get default handling; returning true marks the key as handled.
		boolean ret = true;

		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
		{

		}
		else if (keyCode == KeyEvent.KEYCODE_HOME)
		{
			cancelTransaction();
		}
		else if (KeyEvent.KEYCODE_BACK == keyCode)
		{
			cancelTransaction();
		}
		else
		{
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}
}
