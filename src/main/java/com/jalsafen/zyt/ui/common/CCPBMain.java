/*
 * Lists the operator's bound credit cards and starts repay, history, delete and add-card actions.
 * loadCardList fetches the list on a worker thread. On a "00" reply it sets cardList and sends
 * message 0 to messageHandler, which draws the rows and caches them under cardListCacheKey.
 * onResume either fetches again or reuses the cache. Each row's buttons carry a "cardNo,bankName"
 * tag, which onClick copies into AppContext before acting. Repay goes through checkBankCard, which
 * decides whether CCPBInputAmount opens and whether it asks for an ID. A confirmed delete sends
 * message 2, which triggers a reload.
 */
package com.jalsafen.zyt.ui.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsafen.utils.bean.SimpleRecord;
import com.jalsafen.utils.model.request.RequestCardInfo;
import com.jalsafen.utils.model.request.RequestRawString;
import com.jalsafen.utils.model.request.RequestRpHistory;
import com.jalsafen.utils.model.response.ResponseBindCCBean;
import com.jalsafen.utils.model.response.ResponseCardInfoBean;
import com.jalsafen.utils.service.BindCCService;
import com.jalsafen.utils.service.CardInfoService;
import com.jalsafen.utils.service.DeleteCCService;
import com.jalsafen.utils.socket.NetworkException;
import com.jalsafen.ydzf.R;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.data.model.DeviceType;
import com.jalsafen.zyt.data.model.EntryMode;
import com.jalsafen.zyt.util.UiHelper;
import com.jalsafen.zyt.ui.UINavi;

import java.util.ArrayList;
import java.util.List;

public class CCPBMain extends Activity implements View.OnClickListener {
	/**
	 * Computed when the activity is created. A later change of the operator code does not change
	 * this cache key.
	 */
	private final String cardListCacheKey = AppContext.getOperatorCode()
			+ "bindcc";

	private RelativeLayout addCardLayout;
	private RelativeLayout recordLayout;

	/**
	 * showCards overwrites these three fields for every row, so after drawing they refer to the
	 * last row's views only.
	 */
	private RelativeLayout historyLayout;
	private RelativeLayout deleteLayout;

	private ImageView backImage;
	private List<SimpleRecord> cardList;

	/**
	 * Created during construction on the main thread, so handleMessage runs there. Worker threads
	 * use it to get UI work done.
	 */
	private Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			UiHelper.dismissProgress();
			switch (msg.what) {
			case 0:
				// Clearing both flags makes the next onResume use the cache instead of fetching
				// again, unless other code sets them again.
				AppContext.printerReadyFlag = false;
				AppContext.connectedFlag = false;
				showCards(cardList);
				UiHelper.saveObject(CCPBMain.this, cardListCacheKey,
						cardList);
				break;
			case 2:
				// Message 2 comes from a successful delete. The reload refreshes both the shown
				// rows and the cache.
				loadCardList();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Rebuilds the container from scratch, one inflated row per record. key is the bank name, and
	 * content is the card number, which is shown masked. An empty list leaves the container empty.
	 */
	private void showCards(List<SimpleRecord> cardList) {
		LayoutInflater inflater = LayoutInflater.from(this);
		LinearLayout ll = (LinearLayout) findViewById(R.id.ccpoperate_ll);
		ll.removeAllViews();
		for (SimpleRecord card : cardList) {
			LinearLayout item = (LinearLayout) inflater.inflate(
					R.layout.ccpoperate, null);
			historyLayout = (RelativeLayout) item
					.findViewById(R.id.ccphistory_rl);
			deleteLayout = (RelativeLayout) item
					.findViewById(R.id.deletecard_rl);
			recordLayout = (RelativeLayout) item
					.findViewById(R.id.ccp_record_rl);
			((TextView) item.findViewById(R.id.bank_name)).setText(card.key);
			((TextView) item.findViewById(R.id.ccp_no_tv))
					.setText(UiHelper.maskCardNo(card.content));
			// The tag reads "content,key", for example "1234,BankA", and onClick splits it on the
			// first comma field. A bank name that contains a comma is cut at that comma.
			historyLayout.setTag(new StringBuilder(String.valueOf(card.content)).append(",")
					.append(card.key).toString());
			deleteLayout.setTag(new StringBuilder(String.valueOf(card.content)).append(",")
					.append(card.key).toString());
			recordLayout.setTag(new StringBuilder(String.valueOf(card.content)).append(",")
					.append(card.key).toString());
			historyLayout.setOnClickListener(this);
			deleteLayout.setOnClickListener(this);
			recordLayout.setOnClickListener(this);
			ll.addView(item);
		}
	}

	/**
	 * Validates AppContext.cardNo with the server on a worker thread. The outcome depends on
	 * reserve1 and, when reserve1 is "00", on result. "Y" opens the amount screen without an ID,
	 * and "YB" opens it with an ID required. Every other outcome clears cardNo and bankName and
	 * shows a toast. The toasts differ for result "D", reserve1 "30" and "31", a network error,
	 * and other errors.
	 */
	private void checkBankCard() {
		if (!UiHelper.isNetworkAvailable(this)) {
			UiHelper.showToast(this,
					getString(R.string.network_not_connected));
		} else {
			UiHelper.showProgress(this);
			new Thread() {
				@Override
				public void run() {
					RequestCardInfo req = new RequestCardInfo();

					req.field5 = AppContext.getDeviceUid();
					req.loginKey = AppContext.getLoginKey();
					req.macKey = AppContext.getMacKey();
					req.operatorCode = AppContext.getOperatorCode();

					req.setCardInfo(AppContext.cardNo, 0);

					CardInfoService service = new CardInfoService();
					try {
						ResponseCardInfoBean res = service.execute(req);
						if ("00".equals(res.reserve1)) {
							if ("Y".equals(res.result)) {
								AppContext.idNoRequired = false;
								AppContext.bankName = res.bankName;
								Intent intent = new Intent(CCPBMain.this,
										CCPBInputAmount.class);
								startActivity(intent);
							} else if ("YB".equals(res.result)) {// 需输入身份证后6位
								AppContext.idNoRequired = true;
								AppContext.bankName = res.bankName;
								Intent intent = new Intent(CCPBMain.this,
										CCPBInputAmount.class);
								startActivity(intent);
							} else if ("D".equals(res.result)) {
								AppContext.cardNo = "";
								AppContext.bankName = "";
								UiHelper
										.showToast(CCPBMain.this,
												getString(R.string.please_swip_creditcard));
							} else {
								AppContext.cardNo = "";
								AppContext.bankName = "";
								UiHelper
										.showToast(CCPBMain.this,
												getString(R.string.not_support_bank));
							}
						} else if ("30".equals(res.reserve1)) {
							AppContext.cardNo = "";
							AppContext.bankName = "";
							UiHelper.showToast(CCPBMain.this,
									getString(R.string.regist_bank_card_rules));
						} else if ("31".equals(res.reserve1)) {
							AppContext.cardNo = "";
							AppContext.bankName = "";
							UiHelper.showToast(CCPBMain.this,
									getString(R.string.error_final_server));
						} else {
							AppContext.cardNo = "";
							AppContext.bankName = "";
							UiHelper.showToast(CCPBMain.this,
									getString(R.string.get_card_error));
						}
					} catch (NetworkException e) {
						AppContext.cardNo = "";
						AppContext.bankName = "";
						UiHelper.showNetworkError(CCPBMain.this);
					} catch (Exception e) {
						AppContext.cardNo = "";
						AppContext.bankName = "";
						UiHelper.showToast(CCPBMain.this, getString(R.string.get_card_error)
								+"E1");
					} finally {
						// The progress dialog is dismissed on every path, including exceptions.
						UiHelper.dismissProgress();
					}
				}
			}.start();
		}
	}

	/**
	 * Requests the cards bound to this terminal number. Only a "00" reply changes cardList. Any
	 * other reply or an exception just shows a toast.
	 */
	private void loadCardList() {
		if (!UiHelper.isNetworkAvailable(this)) {
			UiHelper.showToast(this,
					getString(R.string.network_not_connected));
		} else {
			UiHelper.showProgress(this);
			new Thread() {
				@Override
				public void run() {
					RequestRawString req = new RequestRawString();
					req.field5 = AppContext.getDeviceUid();
					req.loginKey = AppContext.getLoginKey();
					req.macKey = AppContext.getMacKey();
					req.operatorCode = AppContext.getOperatorCode();

					req.setPayload(AppContext.getTerminalNumber());

					BindCCService service = new BindCCService();
					Message msg = null;
					ResponseBindCCBean res = null;
					try {
						res = service.execute(req);
						if ("00".equals(res.reserve1)) {
							// Only the "00" path replaces cardList. Exceptions show an error,
							// and the shown list stays unchanged.
							cardList = (ArrayList<SimpleRecord>) res.creditCardBeans;
							msg = new Message();
							msg.what = 0;
							// The Message object only carries the code; sendEmptyMessage(0) sends
							// code 0 to the main thread for drawing and caching.
							messageHandler.sendEmptyMessage(msg.what);
						} else {
							UiHelper.showToast(CCPBMain.this,
									getString(R.string.get_card_error));
						}
					} catch (Exception e) {
						e.printStackTrace();
						UiHelper.showToast(CCPBMain.this,
								getString(R.string.get_card_error));
					} finally {
						UiHelper.dismissProgress();
					}
				}
			}.start();
		}
	}

	/**
	 * delete card
	 * 
	 * @param creditNo
	 */
	protected void deleteCard(final String creditNo) {
		// Unlike the two loaders, this shows no progress dialog. Failure reuses the
		// repayment-history error text.
		if (!UiHelper.isNetworkAvailable(this)) {
			UiHelper.showToast(this,
					getString(R.string.network_not_connected));
		} else {
			new Thread() {
				@Override
				public void run() {
					RequestRpHistory req = new RequestRpHistory();
					req.field5 = AppContext.getDeviceUid();
					req.loginKey = AppContext.getLoginKey();
					req.macKey = AppContext.getMacKey();
					req.operatorCode = AppContext.getOperatorCode();

					req.setTerminalAndCredit(AppContext.getTerminalNumber(),
							creditNo);

					DeleteCCService delService = new DeleteCCService();
					try {
						if ("00".equals(delService.execute(req).reserve1)) {
							messageHandler.sendEmptyMessage(2);
						} else {
							UiHelper.showToast(CCPBMain.this,
									getString(R.string.get_repayhistory_failed));
						}

					} catch (Exception e) {
						e.printStackTrace();
						UiHelper.showToast(CCPBMain.this,
								getString(R.string.get_repayhistory_failed));
					}
				}
			}.start();
		}
	}

	@Override
	public void onClick(View v) {
		// Only row buttons carry tags. The header back button and add-card row leave AppContext's
		// card unchanged.
		if (v.getTag() != null) {
			String[] str = ((String) v.getTag()).split(",");
			AppContext.cardNo = str[0];
			AppContext.bankName = str[1];
		}
		switch (v.getId()) {
		case R.id.addcard_rl:
			startActivity(new Intent(this, CCPBAddOneCard.class));
			break;
		case R.id.deletecard_rl:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.sure_delete);
			builder.setPositiveButton(R.string.btn_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Deletes whatever AppContext.cardNo holds when the dialog is
							// confirmed. That value was set from the row's tag when the row was
							// clicked.
							deleteCard(AppContext.cardNo);
						}
					});

			builder.setNegativeButton(R.string.btn_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			builder.create().show();
			break;
		case R.id.ccp_record_rl:
			// Repays the card whose tag was just copied into AppContext.cardNo.
			checkBankCard();
			break;
		case R.id.ccphistory_rl:
			// CCRHistory opens with AppContext.cardNo and bankName already set from the tapped
			// row.
			startActivity(new Intent(this, CCRHistory.class));
			break;
		case R.id.main_head_back:
			// Back goes explicitly to UINavi in tool mode, and this screen finishes.
			Intent intent = new Intent(this, UINavi.class);
			AppContext.workMode = EntryMode.TOOL;
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ccpb_consume_layout2);
		((TextView) findViewById(R.id.main_head_title))
				.setText(getString(R.string.tool_xykhk_title));
		addCardLayout = (RelativeLayout) findViewById(R.id.addcard_rl);
		recordLayout = (RelativeLayout) findViewById(R.id.ccp_record_rl);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		backImage = ((ImageView) findViewById(R.id.main_head_back));
		backImage.setOnClickListener(this);
		addCardLayout.setOnClickListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			Intent intent = new Intent(this, UINavi.class);
			AppContext.workMode = EntryMode.TOOL;
			startActivity(intent);
			finish();
		}
		// The back key is still passed on to super after UINavi is started.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		UiHelper.dismissProgress();
		// Pairs with toggleLoading(true, this) in onResume, so the ME11 loading state is on only
		// while this screen is in front.
		if (AppContext.getCurrentDevice() == DeviceType.ME11) {
			AppContext.toggleLoading(false, this);
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Both flags set means fresh data is wanted, so the list is fetched. Otherwise the cached
		// list is used, and an empty cache (readObject returns null) falls back to a fetch.
		if (AppContext.printerReadyFlag && AppContext.connectedFlag) {
			loadCardList();
		} else {
			cardList = (List<SimpleRecord>) UiHelper.readObject(this, cardListCacheKey);
			if (cardList != null) {
				showCards(cardList);
			} else {
				loadCardList();
			}
		}

		if (AppContext.getCurrentDevice() == DeviceType.ME11) {
			AppContext.toggleLoading(true, this);
		}
		super.onResume();
	}
}
