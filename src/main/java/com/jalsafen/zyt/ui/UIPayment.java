/*
 * Shows settlement bills in an AutoRefreshListView with pull-to-refresh and paging. A refresh
 * (task 258) resets pageIndex and totalResult to 0 and replaces the list; load-more (task 259)
 * asks for the next page and merges bills by settleId. requestBills runs fetchBills on a worker
 * thread, and the handler from createHandler applies the reply on the main thread. The loading
 * flag permits one request at a time. onCreate builds the list but sends no request itself.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsafen.utils.bean.SettleBill;
import com.jalsafen.utils.json.parser.ResponseParser;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.ydzf.R;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.adptr.PaymentAdapter;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.UiHelper;
import com.jalsafen.zyt.widget.AutoRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 结算记录 */
public class UIPayment extends Activity implements View.OnClickListener, AutoRefreshListView.PageLoadListener {
	/**
	 * Bound to the same adapter and payments list that applyResult fills.
	 */
	private AutoRefreshListView listView;
	private PaymentAdapter paymentAdapter;
	private Handler handler;

	private List<SettleBill> payments = new ArrayList<SettleBill>();
	private int pageIndex = 0;
	/**
	 * Sent back to the server on each fetch; set from the last bill of a load-more page and reset
	 * to 0 by refresh.
	 */
	private int totalResult = 0;
	private boolean loading = false;

	/**
	 * Returns the number of bills received, or 0 for an empty page, which leaves payments
	 * unchanged. Tasks 257 and 258 replace the list, and 259 appends bills whose settleId is not yet
	 * present.
	 */
	private int applyResult(Object result, int taskId){
		int resultCount = 0;
		List<SettleBill> bills = (List<SettleBill>) result;
		if(!bills.isEmpty()){
			resultCount = bills.size();
			switch (taskId) {
			case 257:
				payments.clear();
				payments.addAll(bills);
				break;
			case 258:
				payments.clear();
				payments.addAll(bills);
				break;
			case 259:
				// When payments is empty, the page is appended without de-duplication and
				// totalResult is left unchanged. Example: with ids 1 to 10 held, a page of 9 to 18
				// adds 11 to 18, yet the return value is still 10.
				if (payments.size() > 0) {
					for (SettleBill item : bills) {
						// The last item's totalResult wins. It is sent back as totalResult on the
						// next fetch.
						totalResult = Integer.parseInt(item.totalResult);
						//去除重复项
						boolean isExist = false;
						for (SettleBill noti : payments) {
							if (noti.settleId.equals(item.settleId)) {
								isExist = true;
								break;
							}
						}
						//不存在则添加新项
						if(!isExist){
							payments.add(item);
						}
					}
				} else {
					payments.addAll(bills);
				}
				break;
			default:
				break;
			}
		}
		return resultCount;
	}

	private Handler createHandler(final AutoRefreshListView listView, final BaseAdapter adapter, final int pageSize){
		Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// Cleared first for every message, so a failed request never blocks later ones.
				loading = false;
				if (msg.what == 787) {
					// pageIndex advances on any successful load-more reply, even an empty page,
					// and never on errors.
					if (msg.arg1 == 259) {
						pageIndex++;
					}
					int resultCount = applyResult(msg.obj, msg.arg1);
					// The list gets the bill count for success, or -1 on error, which is distinct
					// from 0 for an empty page.
					UIPayment.this.listView.setResultCount(resultCount);
					listView.setLastUpdateText(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
				} else if(msg.what == 32) {
					UIPayment.this.listView.setResultCount(-1);
					ApiException error = (ApiException)msg.obj;
					if (error.getCode() == 788) {
						HandlerUtil.handleSessionExpired(UIPayment.this, error);
					} else {
						if (!UiHelper.handleApiError(UIPayment.this, error)) {
							UiHelper.showToast(UIPayment.this, error.getMessage());
						}
					}
				}
				// Both branches end here, so the refresh indicator stops and rows redraw after
				// errors too.
				listView.stopRefresh();
				adapter.notifyDataSetChanged();
			}
		};
		return handler;
	}
	
	//获取数据
	private List<SettleBill> fetchBills(int pageIndex) throws ApiException {
		// Runs on the worker thread and reads the totalResult field set just before the thread
		// started. No network raises code 36, not the generic 35.
		List<SettleBill> bills = null;
		if (!UiHelper.isNetworkAvailable(this)) {
			throw new ApiException(36);
		} else {
			//请求参数
			Map<String, String> params = new HashMap<String, String>();
			params.put("customerNo", AppContext.getCustomerNo());
			// Page size 10 matches setPageSize(10) in initList.
			params.put("pageSize", String.valueOf(10));
			params.put("pageIndex", String.valueOf(pageIndex));
			params.put("totalResult", String.valueOf(totalResult));
			
			//发送请求并接收响应
			String jsonResp = HttpClient.post(params, AppContext.getLoginToken(), "https://api.payment.example/customerapp/settle/getsettlebilllist");
			
			//解析响应消息
			bills = ResponseParser.parseSettleList(jsonResp).subItems;
		}
		return bills;
	}
	
	//请求数据
	private void requestBills(final int pageIndex, final int totalResult, final Handler target, final int msgWhat){
		if( ! loading ) {
			loading = true;
			// Stored before the thread starts so fetchBills sends it: refresh passes 0, and
			// load-more passes the current value back unchanged.
			UIPayment.this.totalResult = totalResult;
			new Thread(){
				@Override
				public void run() {
					// Only tasks 257, 258 and 259 fetch; arg1 carries the task id on both success
					// and error.
					if(msgWhat == 258 || msgWhat == 259 || msgWhat == 257) {
						try {
							HandlerUtil.sendMessage(target, 787, msgWhat, fetchBills(pageIndex));
						} catch (ApiException e) {
							HandlerUtil.sendMessage(target, 32, msgWhat, e);
						} catch (Exception e) {
							HandlerUtil.sendMessage(target, 32, msgWhat, new ApiException(35));
						}
					}
				}
			}.start();
		}
	}
	
	private void initHeader() {
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.tab_title_pay);
		((ImageView) findViewById(R.id.main_head_back)).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.main_head_back)).setOnClickListener(this);
	}
	
	private void initList(){
		// The adapter shares payments, which applyResult changes in place.
		paymentAdapter = new PaymentAdapter(this, payments, R.layout.sub_pay_listitem);
		listView = (AutoRefreshListView) findViewById(R.id.sub_pay_list_listview);
		listView.setRefreshEnabled(true);
		listView.setAdapter(paymentAdapter);
		listView.setPageLoadListener(this);
		listView.setPageSize(10);
		
		handler = createHandler(listView, paymentAdapter, 10);
		// payments is always empty on first creation, so load-more starts disabled.
		if(payments.isEmpty()){
			listView.setLoadMoreEnabled(false);
		}
	}

	@Override
	public void onLoadMore(){
		// The page is incremented when the reply arrives. After a refresh at page 0, the first
		// load-more asks for page 1.
		requestBills(pageIndex + 1, totalResult, handler, 259);
	}

	@Override
	public void onRefresh() {
		// pageIndex is reset even if requestBills then skips the call because a load is pending.
		pageIndex = 0;
		requestBills(pageIndex, 0, handler, 258);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.main_head_back:
				finish();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sub_pay);
		initHeader();
		initList();
	}
}
