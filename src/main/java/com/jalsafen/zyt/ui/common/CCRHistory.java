/*
 * Shows the repayment history for the card number held in AppContext.cardNo and lets the user
 * start a new repayment with that card. onResume reads the card number and either shows records
 * cached under cacheKeyPrefix plus that number, or calls loadRepayHistory. loadRepayHistory
 * queries on a worker thread and hands the list to handler through message 0. The handler binds
 * the list to the ListView and writes it back to the cache. The repay button runs
 * startCardPayment, which checks the card with the card-info service and opens CCPBInputAmount
 * when the card is accepted. records and cardNumber are shared between onResume, the worker thread
 * and the handler.
 */
package com.jalsafen.zyt.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsafen.utils.socket.NetworkException;
import com.jalsafen.utils.bean.CardBean;
import com.jalsafen.utils.model.request.RequestCardInfo;
import com.jalsafen.utils.model.request.RequestRpHistoryDetail;
import com.jalsafen.utils.model.response.ResponseCardInfoBean;
import com.jalsafen.utils.model.response.ResponseRepayListBean;
import com.jalsafen.utils.service.CardInfoService;
import com.jalsafen.utils.service.RepayHistoryQuery;
import com.jalsafen.ydzf.R;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.util.UiHelper;
import com.jalsafen.zyt.adptr.list.CcpRecordAdapter;

import java.util.List;

/**
 * class:CCRHistory 信用卡还款记录查询
 */
public class CCRHistory extends Activity{
	
											/**记录缓存键值*/
	protected static final String cacheKeyPrefix = AppContext.getOperatorCode()+"ccpbhistory";
	
											/**头部标题*/
	private TextView titleView;
											/**还款记录列表*/
	private ListView listView;
											/**还款按钮*/
	private Button repayButton;
											/**头部返回按钮*/
	private ImageView backView;
											/**当前刷的信用卡的卡号*/
	private String cardNumber;
	
	/**
	 * Set by loadRepayHistory's worker thread or by a cache read in onResume, then read by the
	 * handler when message 0 arrives.
	 */
	private List<CardBean> records;
	
											/**适配器*/
	private CcpRecordAdapter adapter;
	
	/**class: handler 消息处理器*/
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Dismisses the progress dialog on every message, including cache hits where no
			// progress was shown.
			UiHelper.dismissProgress();
			switch (msg.what) {
			case 0:
				// A one-time network refresh for the card in payBackCardNo. Clearing debugFlag
				// here makes later resumes read the cache again.
				if (AppContext.payBackCardNo.equals(cardNumber)) {
					AppContext.debugFlag = false;
				}
				// The adapter is rebuilt from the current records and cardNumber on every message
				// rather than updated in place.
				adapter = new CcpRecordAdapter(CCRHistory.this, records, cardNumber);
				listView.setAdapter(adapter);
				// The list is written back even when it came from the cache. For operator code
				// "A1" and card "123", the key is "A1ccpbhistory123".
				UiHelper.saveObject(CCRHistory.this, cacheKeyPrefix + cardNumber, records);
				break;
				
			default:
				break;
			}

		}
	};
	
	/**
	 * Looks up the card held in cardNo. Only respCode "00" with result "Y" or "YB" moves on to
	 * amount entry. Every other outcome clears cardNo and bankName, so the next screen
	 * cannot reuse the rejected card.
	 */
	private void startCardPayment() {
		// When offline, only a toast is shown; no thread starts and no progress dialog appears.
		if (UiHelper.isNetworkAvailable(this)) {
			UiHelper.showProgress(this);
			new Thread() {
				
				@Override
				public void run() {
					final RequestCardInfo request = new RequestCardInfo();
					request.field5 = AppContext.getDeviceUid();
					request.loginKey = AppContext.getLoginKey();
					request.macKey = AppContext.getMacKey();
					request.operatorCode = AppContext.getOperatorCode();
					// The card under lookup is taken from AppContext.cardNo, and the session
					// values above come from AppContext.
					request.setCardInfo(AppContext.cardNo, 0);

					final CardInfoService cardInfoService = new CardInfoService();
					try {
						final ResponseCardInfoBean cardInfoResponse = cardInfoService.execute(request);
						// reserve1 carries the response code: "00" goes on to check result, "30"
						// and "31" get their own messages, and any other code gets the generic
						// card error.
						if ("00".equals(cardInfoResponse.reserve1)) {
							if ("Y".equals(cardInfoResponse.result)) {
								// "Y" and "YB" differ only in idNoRequired. Both keep the
								// returned bank name in bankName for later screens.
								AppContext.idNoRequired = false;
								AppContext.bankName = cardInfoResponse.bankName;
								startActivity(new Intent(CCRHistory.this, CCPBInputAmount.class));
							} else if ("YB".equals(cardInfoResponse.result)) {
								AppContext.idNoRequired = true;
								AppContext.bankName = cardInfoResponse.bankName;
								startActivity(new Intent(CCRHistory.this, CCPBInputAmount.class));
							} else if ("D".equals(cardInfoResponse.result)) {// 非信用卡
								AppContext.cardNo = "";
								AppContext.bankName = "";
								UiHelper.showToast(CCRHistory.this, getString(R.string.please_swip_creditcard));
							} else {
								AppContext.cardNo = "";
								AppContext.bankName = "";
								UiHelper.showToast(CCRHistory.this, getString(R.string.not_support_bank));
							}
						} else if ("30".equals(cardInfoResponse.reserve1)) {
							AppContext.cardNo = "";
							AppContext.bankName = "";
							UiHelper.showToast(CCRHistory.this, getString(R.string.regist_bank_card_rules));
						} else if ("31".equals(cardInfoResponse.reserve1)) {
							AppContext.cardNo = "";
							AppContext.bankName = "";
							UiHelper.showToast(CCRHistory.this, getString(R.string.error_final_server));
						} else {
							AppContext.cardNo = "";
							AppContext.bankName = "";
							UiHelper.showToast(CCRHistory.this, getString(R.string.get_card_error));
						}
					} catch (NetworkException ne) {
						AppContext.cardNo = "";
						AppContext.bankName = "";
						UiHelper.showNetworkError(CCRHistory.this);
					} catch (Exception e) {
						AppContext.cardNo = "";
						AppContext.bankName = "";
						UiHelper.showToast(CCRHistory.this, getString(R.string.get_card_error) + "E1");
					} finally {
						// Runs whatever the outcome, so the dialog shown before the thread started
						// is always closed here.
						UiHelper.dismissProgress();
					}

				}
			}.start();
		} else {
			UiHelper.showToast(this, getString(R.string.network_not_connected));
		}
	}

	/**
	 * loadRepayHistory 读取还款记录
	 */
	protected void loadRepayHistory(String keyword) {
		// keyword is the card number passed by onResume, and the request pairs it with the
		// terminal number.
		if (UiHelper.isNetworkAvailable(this)) {
			UiHelper.showProgress(this);
			new Thread() {
				@Override
				public void run() {
					final RequestRpHistoryDetail request = new RequestRpHistoryDetail();
					request.field5 = AppContext.getDeviceUid();
					request.loginKey = AppContext.getLoginKey();
					request.macKey = AppContext.getMacKey();
					request.operatorCode = AppContext.getOperatorCode();
					request.setTerminalAndCreditNo(AppContext.getTerminalNumber(), keyword);

					final RepayHistoryQuery rpHistoryQueryService = new RepayHistoryQuery();
					try {
						final ResponseRepayListBean rehBean = rpHistoryQueryService.execute(request);
						// Only a "00" reply replaces records and posts message 0. On any other
						// reply or exception, records and the cache keep their previous contents.
						if ("00".equals(rehBean.reserve1)) {
							records = rehBean.repayList;
							// Posting to handler moves the adapter and cache work off the worker
							// thread, onto the thread that created the activity.
							handler.sendEmptyMessage(0);
						} else {
							UiHelper.showToast(CCRHistory.this, getString(R.string.get_repayhistory_failed));
						}
					} catch (Exception e) {
						e.printStackTrace();
						UiHelper.showToast(CCRHistory.this, getString(R.string.get_repayhistory_failed));
					} finally {
						UiHelper.dismissProgress();
					}

				};
			}.start();
		} else {
			UiHelper.showToast(this, getString(R.string.network_not_connected));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreate only wires views and listeners; loading is left to onResume, so it runs again
		// each time the screen comes back to the front.
		setContentView(R.layout.ccp_record_layout);
		titleView = (TextView) findViewById(R.id.main_head_title);
		repayButton = (Button) findViewById(R.id.repay_bt);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		backView = (ImageView) findViewById(R.id.main_head_back);
		TextView textView = (TextView) CCRHistory.this.findViewById(R.id.bankname_tv);
		// Shows whatever bank name an earlier card lookup left in bankName.
		textView.setText(AppContext.bankName);//显示银行名称
		titleView.setText(getString(R.string.repay_record));
		// 还款
		repayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startCardPayment();
			}
		});
		// 返回按钮
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CCRHistory.this.finish();
			}
		});
		// listView is assigned in onCreate, which runs before onResume, so it is set before any
		// message can reach the handler.
		listView = (ListView) CCRHistory.this
				.findViewById(R.id.ccp_record_lv);
	}

	
	@Override
	protected void onPause() {
		// Closes any progress dialog when leaving the screen mid-request, although the worker
		// thread keeps running.
		UiHelper.dismissProgress();
		super.onPause();
	}
	@Override
	protected void onResume() {
		// The card number is read again on every resume, because another screen may have changed
		// cardNo.
		cardNumber = AppContext.cardNo;
		// With debugFlag set and the card matching payBackCardNo, the cache is skipped. Otherwise
		// cached records are shown first, and the network is used only when none are stored.
		if (AppContext.debugFlag) {
			if (AppContext.payBackCardNo.equals(cardNumber)) {
				loadRepayHistory(cardNumber);
			} else {
				// The unchecked cast relies on the handler having saved a List of CardBean under
				// the same key.
				records = (List<CardBean>) UiHelper.readObject(this, cacheKeyPrefix + cardNumber);
				if (records != null) {
					handler.sendEmptyMessage(0);
				} else {
					// 读取刷卡历史
					loadRepayHistory(cardNumber);
				}
			}
		} else {
			records = (List<CardBean>) UiHelper.readObject(this, cacheKeyPrefix + cardNumber);
			if (records != null) {
				handler.sendEmptyMessage(0);
			} else {
				loadRepayHistory(cardNumber);
			}
		}
		// super.onResume runs after the load has been started or the cached list has been posted.
		super.onResume();
	}

}
