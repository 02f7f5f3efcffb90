/*
 * Shows the account summary and self-service withdrawal form above a list of query shortcuts, and
 * runs the withdrawal flow. Each network call runs on its own worker thread, takes the shared
 * requesting flag through claimRequest, stores its parsed reply in a field or message, and posts a
 * numeric code to handler. On the main thread, handler clears the flag and the progress indicator
 * and updates the screen. A withdrawal goes from onClick's checks to submitWithdraw, whose reply
 * picks a WithdrawDialog in showStatusDialog; that dialog's buttons go back to onClick and lead to
 * confirmWithdraw or openT0. Whether the summary loads at all depends on
 * AppContext.getTxShowFlagText.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalsafen.utils.bean.CodeNameBean;
import com.jalsafen.utils.bean.CounterBean;
import com.jalsafen.utils.bean.ZztxMainResult;
import com.jalsafen.utils.bean.ZztxSendResult;
import com.jalsafen.utils.json.parser.ResponseParser;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.ydzf.R;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.util.UiHelper;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.adptr.SearchFuncAdapter;
import com.jalsafen.zyt.ui.common.CommonWebShow;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 交易查询-主界面
 */

public class UISubSearch extends Activity implements
		SwipeRefreshLayout.OnRefreshListener, View.OnClickListener{
	
	private ScrollView scrollView;
	private SwipeRefreshLayout refreshLayout;
	
	/**
	 * Last text that matched the amount pattern. The watcher restores it on bad input, onClick
	 * sets it before submitting, and confirmWithdraw sends it as ta.
	 */
	private String lastInput="";
	
	/**
	 * True from a successful claimRequest until handleMessage runs for the next message, so the
	 * four workers send one request at a time.
	 */
	private volatile boolean requesting = false;
	private String tempText = "";
	private SearchFuncAdapter adapter;
	private List<CounterBean> funcItems;
	private ListView funcListView;
	
	private EditText amountEdit;
	private TextView nameText;
	private TextView amountText;
	private TextView balanceText;
	private TextView limitText;
	private Dialog dialog;
	/**
	 * Reply of the last submit or confirm call. It is written on a worker thread and read by
	 * showStatusDialog, handleMessage case 9 and the type 3 dialog.
	 */
	private ZztxSendResult withdrawInfo;
	/**
	 * Latest summary. It is set to null after a failed load, an API error or a confirmation reply,
	 * so the next withdraw click fails its check and asks for a refresh.
	 */
	private ZztxMainResult summary = new ZztxMainResult();
	

	/**
	 * 初始化界面
	 */
	private void initViews() {
		TextView vTitle = (TextView) findViewById(R.id.main_head_title);
		vTitle.setText(R.string.tab_title_search);
		scrollView=(ScrollView) findViewById(R.id.zztx_scro);

		// refresh
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.sub_search_fre);
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setColorScheme(R.color.gray_bg,
				R.color.white,
				R.color.gray_bg,
				R.color.white);
		
		amountEdit=(EditText)findViewById(R.id.zztx_edi);
		// The hint starts at 0.00 until showSummary replaces it with the formatted availableCash.
		amountEdit.setHint(getString(R.string.zztx_hint)+"0.00元");
		amountEdit.addTextChangedListener(new AmountInputWatcher(this.amountEdit));
		// Flag 0 shows the withdrawal rows, and onRefresh later loads the summary. Flag 2 shows
		// the rows but swaps the amount field and button for a notice text. Any other value leaves
		// the layout as inflated.
		if("0".equals(AppContext.getTxShowFlagText())){
			//显示文本和线
			findViewById(R.id.sub_search_1_lin11).setVisibility(View.VISIBLE);
			findViewById(R.id.sub_search_1_lin12).setVisibility(View.VISIBLE);
		}else if("2".equals(AppContext.getTxShowFlagText())){
			findViewById(R.id.sub_search_1_lin11).setVisibility(View.VISIBLE);
			findViewById(R.id.sub_search_1_lin12).setVisibility(View.VISIBLE);
			amountEdit.setVisibility(View.GONE);
			findViewById(R.id.zztx_tx).setVisibility(View.GONE);
			findViewById(R.id.sub_search_hide).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.sub_search_hide)).setText("自助提现正在开通中，次日生效");
		}
		
		balanceText=(TextView)findViewById(R.id.zztx_syje);
		amountText=(TextView)findViewById(R.id.cuterm_money);
		limitText=(TextView)findViewById(R.id.cuterm_money_1);
		nameText=(TextView)findViewById(R.id.custemr_name);
		findViewById(R.id.zztx_tx).setOnClickListener(this);
		findViewById(R.id.sub_serch_tx_about).setOnClickListener(this);
		
		funcListView = (ListView) findViewById(R.id.search_funcs_list_listview);

		// 提供功能选择
		funcItems = new ArrayList<CounterBean>();
		//数据源
		CounterBean theItem = new CounterBean();
		// count is the id the click listener switches on: 8 opens UITransSum, 9 UITransOrders, 16
		// UIPayment, 17 UICCPB and 20 UIMyAccount.
		theItem.label = getString(R.string.search_func_title_01);
		theItem.count = 8;
		
		CounterBean theItem2 = new CounterBean();
		theItem2.label = getString(R.string.search_func_title_02);
		theItem2.count = 9;
		
		CounterBean theItem3 = new CounterBean();
		theItem3.label = getString(R.string.search_func_title_03);
		theItem3.count = 16;
		
		CounterBean theItem5 = new CounterBean();
		theItem5.label = getString(R.string.search_func_title_04);
		theItem5.count = 17;
		
		CounterBean theItem4 = new CounterBean();
		theItem4.label = getString(R.string.tab_title_main);
		theItem4.count = 20;
		
		// 初始化数据
		funcItems.add(theItem4);
		funcItems.add(theItem);
		funcItems.add(theItem2);
		funcItems.add(theItem3);
		funcItems.add(theItem5);
		
		adapter = new SearchFuncAdapter(this, funcItems, R.layout.sub_search_listitem);
		//填数据
		funcListView.setAdapter(adapter);
		
		funcListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
			                        long id) {
				
				// Dispatch is by menuId, not position; the account entry (20) is listed first. Id
				// 18 has no action.
				CounterBean obj = (CounterBean) funcItems.get(position);
				if (obj != null) {
					if (8 == obj.count) {
						startActivity(new Intent(UISubSearch.this, UITransSum.class));
					} else if (9 == obj.count) {
						startActivity(new Intent(UISubSearch.this, UITransOrders.class));
					} else if (17 == obj.count) {
						startActivity(new Intent(UISubSearch.this, UICCPB.class));
					} else if (16 == obj.count) {
						// 收款
						startActivity(new Intent(UISubSearch.this, UIPayment.class));
					} else if (20 == obj.count) {
						startActivity(new Intent(UISubSearch.this, UIMyAccount.class));
					} else if (18 == obj.count) {
					} else {
					}
				}
			}
		});
	}
	
	private class AmountInputWatcher implements TextWatcher {
		
		private EditText editText;
		/**
		 * Accepts digits followed by nothing, a lone dot, or a dot with one or two digits. So 12,
		 * 12. and 12.34 match, while .5, 12.345 and 1.2.3 do not.
		 */
		private Pattern amountPattern = Pattern.compile("^[0-9]+([.]{1}|[.]{1}[0-9]{1,2})?$");
		
		public AmountInputWatcher(EditText editText) {
			this.editText = editText;
		}
		
		@Override
		public void onTextChanged(CharSequence input, int start, int before, int count) {
			// Empty text is ignored, so clearing the field works and lastInput keeps its old
			// value.
			if (!TextUtils.isEmpty(input)) {
				if (amountPattern.matcher(input.toString()).find()) {
					lastInput = input.toString();
				} else if ("0.00".equals(input.toString())) {
					editText.setText("0.0");
					editText.setSelection(3);
				} else {
					// Setting the text fires this watcher again with the restored value, which
					// matches or is empty, so it stops after one step. For example, with 12.34
					// kept, typing another digit gives 12.345, which is reverted to 12.34.
					editText.setText(lastInput);
					editText.setSelection(lastInput.length());
				}
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		
		}
	}
	
	
	/**
	 * 设置账户数据
	 * @param summary 账户数据
	 */
	private void showSummary(ZztxMainResult summary) {
		// Any exception part way through stops the remaining updates and shows no message.
		try {
			// The pattern prints exactly two decimals and at least one integer digit, so 1234.5
			// shows as 1234.50 and 0.5 as 0.50.
			DecimalFormat df = new DecimalFormat("######0.00");
			nameText.setText(summary.shopName);
			amountText.setText(String.valueOf(df.format(summary.accountAmount)));
			// Clearing the field fires the watcher with empty text, which leaves lastInput
			// unchanged.
			amountEdit.setText("");
			amountEdit.setHint(getString(R.string.zztx_hint) + df.format(summary.availableCash));
			balanceText.setText(String.valueOf(df.format(summary.dayRemainingSum)));
			limitText.setText(String.valueOf(df.format(summary.pendingAmount)));
			
			
			if("0".equals(summary.remark)){            //0:可以提现
				amountEdit.setVisibility(View.VISIBLE);
				findViewById(R.id.zztx_tx).setVisibility(View.VISIBLE);
				findViewById(R.id.sub_search_hide).setVisibility(View.GONE);
			}else if("1".equals(summary.remark)){           //1:无效商户
				UiHelper.showToast(UISubSearch.this, "无效商户");
			}else if("2".equals(summary.remark)){   //2:无提现权限
				amountEdit.setVisibility(View.GONE);
				findViewById(R.id.zztx_tx).setVisibility(View.GONE);
				findViewById(R.id.sub_search_hide).setVisibility(View.VISIBLE);
			}else {
				UiHelper.showToast(UISubSearch.this, "获取信息失败");
			}
		} catch (Exception e) {
		}
		
	}

	/**
	 * 发送请求，获取账户数据
	 */
	private void requestSummary() {
		new Thread() {
			@Override
			public void run() {
				if (!UiHelper.isNetworkAvailable(UISubSearch.this)) {
					UiHelper.showToast(UISubSearch.this,
							getString(R.string.network_not_connected));
				} else {
					// Progress is shown before claimRequest. If the claim fails, nothing is posted
					// here, and the indicator stays until another request's message is handled.
					UiHelper.showProgress(UISubSearch.this);
					if (claimRequest()) {
						try {
							Map<String, String> params = new HashMap<String, String>();
							params.put("oc", AppContext.getOperatorCode());
							params.put("lk", AppContext.getLoginKey());
							params.put("pm", AppContext.getDeviceUid());
							String response = HttpClient.post(params, "", "https://app.paygate.example/mes/scc/wdv");
							// summary is assigned on this worker thread before message 3 is
							// posted, so handleMessage reads the new value.
							summary = ResponseParser.parseWithdrawInfo(response);

							HandlerUtil.sendMessage(handler, 3);
						} catch (ApiException e) {
							// An ApiException goes out as code 32 with the exception as obj. Any
							// other failure is code 4, which marks the app offline.
							HandlerUtil.sendMessage(handler, 32, e);
						} catch (Exception e) {
							HandlerUtil.sendMessage(handler, 4);
						}
					}
				}
			}
		}.start();
	}
	
	/**
	 * Sets the busy flag unless a request is running, in one step, so two worker threads started
	 * together cannot both send.
	 */
	private synchronized boolean claimRequest() {
		// Returns false while an earlier claim is still held. handleMessage clears the flag for
		// every message it handles, whatever the code.
		if (requesting) {
			return false;
		}
		return requesting = true;
	}

	/**
	 * 发送开通T+0自助提现请求
	 */
	private void openT0() {
		new Thread() {
			@Override
			public void run() {
				if (!UiHelper.isNetworkAvailable(UISubSearch.this)) {
					UiHelper.showToast(UISubSearch.this, getString(R.string.network_not_connected));
				} else if(claimRequest()) {
					// Here the claim comes before the progress indicator, so a refused call only
					// shows a toast.
					UiHelper.showProgress(UISubSearch.this);
					try {
						Map<String, String> params = new HashMap<String, String>();
						params.put("oc", AppContext.getOperatorCode());
						params.put("lk", AppContext.getLoginKey());
						params.put("pm", AppContext.getDeviceUid());
						// Posts the same three parameters to the same address as requestSummary,
						// but reads the reply with parseHandlerResult; message 7 then shows its
						// code and name.
						String response = HttpClient.post(params, "", "https://app.paygate.example/mes/scc/wdv");
						CodeNameBean temp = ResponseParser.parseHandlerResult(response);
						HandlerUtil.sendMessage(handler, 7, temp);
					} catch (ApiException e) {
						HandlerUtil.sendMessage(handler, 32, e);
					} catch (Exception e) {
						HandlerUtil.sendMessage(handler, 8);
					}
				} else {
					UiHelper.showToast(UISubSearch.this, "正在处理上一次请求");
				}
			}
		}.start();
	}
	
	/**
	 * 发送请求，提交T+0自助提现请求
	 */
	private void submitWithdraw() {
		new Thread() {
			@Override
			public void run() {
				if (claimRequest()) {
					UiHelper.showProgress(UISubSearch.this);
					try {
						Map<String, String> params = new HashMap<String, String>();
						params.put("oc", AppContext.getOperatorCode());
						params.put("lk", AppContext.getLoginKey());
						params.put("pm", AppContext.getDeviceUid());
						// Reads the amount straight from the field on the worker thread; onClick
						// has just copied the same text into lastInput.
						params.put("ta", amountEdit.getText().toString());
						String response = HttpClient.post(params, "", "https://app.paygate.example/mes/scc/wdc");
						withdrawInfo = ResponseParser.parseTransferInfo(response);
						HandlerUtil.sendMessage(handler, 5);
					} catch (ApiException e) {
						HandlerUtil.sendMessage(handler, 32, e);
					} catch (Exception e) {
						HandlerUtil.sendMessage(handler, 6);
					}
				} else {
					UiHelper.showToast(UISubSearch.this, "正在处理上一次请求");
				}
			}
		}.start();
	}
	
	/**
	 * 发送请求，发送提交T+0自助提现确认请求
	 */
	private void confirmWithdraw() {
		new Thread() {
			@Override
			public void run() {
				if (claimRequest()) {
					UiHelper.showProgress(UISubSearch.this);
					try {
						Map<String, String> params = new HashMap<String, String>();
						params.put("oc", AppContext.getOperatorCode());
						params.put("lk", AppContext.getLoginKey());
						params.put("pm", AppContext.getDeviceUid());
						// Sends lastInput, the text checked and stored in onClick before the
						// submit call, instead of reading the field again.
						params.put("ta", lastInput);
						String response = HttpClient.post(params, "", "https://app.paygate.example/mes/scc/wde");
						withdrawInfo = ResponseParser.parseTransferInfo(response);
						HandlerUtil.sendMessage(handler, 9);
					} catch (ApiException e) {
						HandlerUtil.sendMessage(handler, 32, e);
					} catch (Exception e) {
						HandlerUtil.sendMessage(handler, 16);
					}
				} else {
					UiHelper.showToast(UISubSearch.this, "正在处理上一次请求");
				}
			}
		}.start();
	}
	
	/**
	 * Built with the default constructor while the activity is created on the main thread, so
	 * handleMessage runs there. Before switching, it closes the progress indicator and releases
	 * the requesting flag for every code, unknown ones included.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			UiHelper.dismissProgress();
			requesting = false;
			// Message codes: 3 means the summary loaded and 4 that loading failed. 5 and 6 are
			// withdrawal submitted or failed, 7 and 8 the open-request result or failure, and 9
			// and 16 the confirmation result or failure. 32 carries an ApiException in obj.
			switch (msg.what) {
			case 3:
				// Clearing offlineFlag stops onResume from reloading; case 4 sets it so that
				// returning to the screen retries the load.
				AppContext.offlineFlag = false;
				refreshLayout.setRefreshing(false);
				showSummary(summary);
				break;
			case 4:
				AppContext.offlineFlag = true;
				summary = null;
				refreshLayout.setRefreshing(false);
				UiHelper.showToast(UISubSearch.this, "获取数据失败");
				break;
			case 5:
				// Only a code 5 reply leads to a dialog, and showStatusDialog picks which one from
				// the reply's state.
				showStatusDialog();
				break;
			case 6:
				UiHelper.showToast(UISubSearch.this, "上送数据失败");
				break;
			case 7://开通接口状态
				CodeNameBean cResult=(CodeNameBean)msg.obj;
				// Code 0 means the open request was accepted, so the type 1 dialog that offered it
				// is closed. Otherwise the server's name text is shown.
				if("0".equals(cResult.code)){
					if(dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					UiHelper.showToast(UISubSearch.this, "您已开通T+0自助提现，次日生效");
				}else{
					UiHelper.showToast(UISubSearch.this, cResult.name);
				}
				break;
			case 8:
				UiHelper.showToast(UISubSearch.this, "上送数据失败");
				break;
			case 9:
				// summary is dropped before the state is read, so a further withdraw click is
				// refused until a reload. State 0 starts that reload through onRefresh.
				summary = null;
				String status = withdrawInfo.state;
				if(dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				
				if("0".equals(status)){
					UiHelper.showToast(UISubSearch.this, "提现成功");
					onRefresh();
				}else if("2".equals(status)){            //2:未开通
					if(dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					UiHelper.showToast(UISubSearch.this, "没有开通");
				}else if("3".equals(status)){      //3:审核中
					if(dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					UiHelper.showToast(UISubSearch.this, "正在开通中");
				}else if("4".equals(status)){   //4:时间未到
					if(dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					UiHelper.showToast(UISubSearch.this, "请在每天的有效时间内提现");
				}else if("5".equals(status)){  //5:单笔金额过小
					if(dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					UiHelper.showToast(UISubSearch.this, "单笔提现金额在1000-50000之间");
				}else if("6".equals(status)){  //6:当日金额不足
					if(dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					UiHelper.showToast(UISubSearch.this, "提现金额大于可提现金额");
				}else if("7".equals(status)){  //7:超过限额
					if(dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					UiHelper.showToast(UISubSearch.this, "累计金额超过当日最大限额 ");
				}else if("999".equals(status)){
					if(dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					UiHelper.showToast(UISubSearch.this, withdrawInfo.message);
				}else {
					if(dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					UiHelper.showToast(UISubSearch.this, "提现失败");
				}
				
				
				break;
			case 16:
				UiHelper.showToast(UISubSearch.this, "提现失败");
				break;
			case 32:
				refreshLayout.setRefreshing(false);
				ApiException e = (ApiException) msg.obj;
				if (null != e) {
					// Only code 33 produces a message: E0 means the login expired, and an empty
					// message is shown with E000 appended. Other codes only stop the refresh
					// spinner.
					if (e.getCode() == 33) {
						if ("E0".equals(e.getMessage())) {
							UiHelper.showToast(UISubSearch.this, "登录过期，请重新登录");
						} else {
							if(TextUtils.isEmpty(e.getMessage())){
								UiHelper.showToast(UISubSearch.this, e.getMessage()+"E000");
							}else{
								UiHelper.showToast(UISubSearch.this, e.getMessage());
							}
						}
					}
				} else {
					UiHelper.showToast(UISubSearch.this, "信息异常");
				}

				// Dropping summary after an API error makes the next withdraw click ask for a
				// refresh.
				summary = null;

				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sub_search_1);	
		initViews();
		// onRefresh also serves as the swipe callback, so the first load and a pull-down take the
		// same path.
		onRefresh();
	}

	@Override
	protected void onDestroy() {
		handler = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onRefresh() {
		// With any flag other than 0 nothing is requested, and the swipe spinner is stopped at
		// once.
		if ("0".equals(AppContext.getTxShowFlagText())){
			requestSummary();
		}else{
			refreshLayout.setRefreshing(false);
		}
	}

	@Override
	protected void onResume() {
		// Reloads on return only while AppContext.offlineFlag is set, which case 4 does after a
		// failed load.
		if (AppContext.offlineFlag) {
			onRefresh();
		}
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		// Handles the screen's own buttons and every WithdrawDialog button, since each dialog
		// layout registers this activity as its listener.
		switch (v.getId()) {
			case R.id.sub_serch_tx_about:{
				Intent about = new Intent(UISubSearch.this, CommonWebShow.class);
				about.putExtra("type","zztx_konws");
				UISubSearch.this.startActivity(about);
				}
				break;
			case R.id.zztx_tx:
				//判断网络是否可用
				if (!UiHelper.isNetworkAvailable(this)) {
					UiHelper.showToast(this, getString(R.string.network_not_connected));
					return;
				}
				if (TextUtils.isEmpty(amountEdit.getText())) {
					UiHelper.showToast(this, "请输入提现金额");
					return;
				}
				try {
					// Text the watcher accepted, such as 12., still parses (to 12.0). A null
					// summary throws on the next line and lands in the catch.
					Double amount = Double.valueOf(amountEdit.getText().toString());   //转换异常
					Double availableCash = summary.dayRemainingSum;
					// Worked case: with dayRemainingSum 1200, 999.5 is refused as below 1000, 1500
					// is refused as above the remaining amount, and 1100 goes on to
					// submitWithdraw.
					if (1000 > Double.valueOf(amountEdit.getText().toString())) {
									UiHelper.showToast(UISubSearch.this, "单笔提现金额在1000-50000之间");
									return;
					} else if (amount > availableCash) {
						UiHelper.showToast(UISubSearch.this, "提现金额不能大于当日剩余提现金额");
						return;
					}
				} catch (Exception e) {
					UiHelper.showToast(UISubSearch.this, "数据异常，请下拉刷新");
					return;
				}
				
				// lastInput is set here so that confirmWithdraw later sends this same amount.
				lastInput = amountEdit.getText().toString();
				submitWithdraw();
				break;
			case R.id.mydialog_zztx1_sm:{
				Intent about = new Intent(UISubSearch.this, CommonWebShow.class);
				about.putExtra("type","zztx_konws");
				UISubSearch.this.startActivity(about);
				}
				break;
			case R.id.mydialog_zzyx1_ok:
				// Sent from the type 1 dialog, which stays open until message 7 reports code 0.
				openT0();
				break;
			case R.id.mydialog_zzyx1_cancle:
				if(dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				break;
			case R.id.mydialog_zztx2_about:{
				Intent about = new Intent(UISubSearch.this, CommonWebShow.class);
				about.putExtra("type","zztx_konws");
				UISubSearch.this.startActivity(about);
				}
				break;
			case R.id.mydialog_zztx2_btn:
				if(dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				break;
			case R.id.mydialog_zztx3_btn:
				// The type 3 dialog stays open until message 9 arrives, and that message closes it
				// whatever the state.
				confirmWithdraw();
				break;
			case R.id.mydialog_zztx3_btn_cancle:
				if(dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				break;
		}
	}
	
	/**
	 * States 0, 2 and 3 replace dialog with a new WithdrawDialog of type 3, 1 or 2. Every other
	 * state only shows a toast and closes any open dialog, except an empty state, which leaves the
	 * dialog as it is.
	 */
	private void showStatusDialog() {
		String status = withdrawInfo.state;
		if (TextUtils.isEmpty(status)) {
			UiHelper.showToast(UISubSearch.this, "服务端异常");
		} else if ("0".equals(status)) {  //0:可以提现
			dialog=new WithdrawDialog(UISubSearch.this, R.style.MyDialogs, 3);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		} else if ("1".equals(status)) {    //1:无效商户
			if(dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			UiHelper.showToast(UISubSearch.this, "无效商户");
		} else if ("2".equals(status)) {    //2:未开通
			dialog= new WithdrawDialog(UISubSearch.this, R.style.MyDialogs, 1);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		} else if ("3".equals(status)) {       //3:审核中
			dialog = new WithdrawDialog(UISubSearch.this, R.style.MyDialogs, 2);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		} else if ("4".equals(status)) {   //4:时间未到
			if(dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			UiHelper.showToast(UISubSearch.this, "请在每天的有效时间内提现");
		} else if ("5".equals(status)) {     //5:单笔金额未满
			if(dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			UiHelper.showToast(UISubSearch.this, "单笔提现金额在1000-50000之间");
		} else if ("6".equals(status)) {      //6:当日金额不足
			if(dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			UiHelper.showToast(UISubSearch.this, "提现金额大于可提现金额");
		} else if ("7".equals(status)) {     //7:超过限额
			if(dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			UiHelper.showToast(UISubSearch.this, "累计金额超过当日最大限额 ");
		} else if ("8".equals(status)){
			if (null != dialog && dialog.isShowing()) {
				dialog.dismiss();
			}
			UiHelper.showToast(UISubSearch.this, 
					"T+0自助提现功能尚未开通，请联系代理商");
		} else {
			if(dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			UiHelper.showToast(UISubSearch.this, "提现失败");
		}
	}
	
	/**
	 * 弹窗类实现文件
	 */
	class WithdrawDialog extends AlertDialog {
		
		/**
		 * Picks the layout in onCreate: 1 offers to open the feature, 2 reports that it is under
		 * review, and 3 asks the user to confirm the withdrawal.
		 */
		private int dialogType;
		
		protected WithdrawDialog(Context context, int theme, int type) {
			super(context);
			this.dialogType = type;
			// A Dialog's window exists once the dialog is constructed, so centring is set here,
			// before show.
			Window window = getWindow();
			WindowManager.LayoutParams params = window.getAttributes();
			params.gravity = Gravity.CENTER; 
			window.setAttributes(params);
		}
	
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if(1 == (dialogType)) {
				setContentView(R.layout.mydialog_zztx1);
				setContentView(R.layout.mydialog_zztx1);
				findViewById(R.id.mydialog_zztx1_sm).setOnClickListener(UISubSearch.this);
				((TextView)findViewById(R.id.mydialog_zztx1_sm)).setText(UISubSearch.this.getString(R.string.zztx_sm));
				findViewById(R.id.mydialog_zzyx1_ok).setOnClickListener(UISubSearch.this);
				findViewById(R.id.mydialog_zzyx1_cancle).setOnClickListener(UISubSearch.this);
			}  else if(2==dialogType){ //审核中
				setContentView(R.layout.mydialog_zztx2);
				findViewById(R.id.mydialog_zztx2_about).setOnClickListener(UISubSearch.this);
				findViewById(R.id.mydialog_zztx2_btn).setOnClickListener(UISubSearch.this);
			}else if (3==dialogType) { //提现接口
				setContentView(R.layout.mydialog_zztx3);
				DecimalFormat df = new DecimalFormat("######0.00");
				StringBuffer sb = new StringBuffer();
				// Html.fromHtml renders the font tag, so only the amount appears in red; for
				// example, 1500 shows as 1500.00元.
				sb.append("您将通过T+0提现")
				.append("<font color='#ff0000'>").append(String.valueOf(df.format(withdrawInfo.cashWithdrawal)) + "元").append("</font>")
				.append("到您的结算卡：");
				findViewById(R.id.mydialog_zztx3_btn).setOnClickListener(UISubSearch.this);
				findViewById(R.id.mydialog_zztx3_btn_cancle).setOnClickListener(UISubSearch.this);
				
				((TextView)findViewById(R.id.mydialog_zztx3_money)).setText(Html.fromHtml(sb.toString()));
				try {
					// A null cardNum throws at length(), and the catch then leaves this field and
					// every later field of the dialog unset.
					String result = UiHelper.maskText(withdrawInfo.cardNum, 3, withdrawInfo.cardNum.length() - 4);
					((TextView)findViewById(R.id.mydialog_zztx3_cardnum)).setText(result);
					((TextView)findViewById(R.id.mydialog_zztx3_username)).setText(withdrawInfo.name);
					((TextView)findViewById(R.id.mydialog_zztx3_time)).setText(withdrawInfo.paymentDate + "小时");
					((TextView)findViewById(R.id.mydialog_zztx3_sxf)).setText(String.valueOf(df.format(withdrawInfo.transFee)) + "元");
					
					((TextView)findViewById(R.id.mydialog_zztx3_syje)).setText(String.valueOf(df.format(withdrawInfo.dayRemainingSum)) + "元");
					
					((TextView)findViewById(R.id.mydialog_zztx3_dzje)).setText(String.valueOf(df.format(withdrawInfo.balance)) + "元");
				} catch (Exception e) {

				}
			}
		}
	}
}
