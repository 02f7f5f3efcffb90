/*
 * Lists trade summary rows. onCreate binds a SummaryListAdapter to items and calls requestSummary,
 * which posts the customer number with the login token on a worker thread and takes the parsed
 * services. The handler gets either code 806 with that list, which replaces items and refreshes
 * the adapter, or an ApiException. That exception goes to session expiry when its code is 807,
 * otherwise to the shared helper, and failing that to a toast.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsafen.utils.bean.ServiceItem;
import com.jalsafen.utils.json.parser.ResponseParser;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.ydzf.R;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.adptr.SummaryListAdapter;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.UiHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 交易汇总 */
public class UITransSum extends Activity implements View.OnClickListener {
	/**
	 * The adapter reads this list directly. It is only replaced in place on the main thread.
	 */
	private List<ServiceItem> items = new ArrayList<ServiceItem>();
	private SummaryListAdapter adapter;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			UiHelper.dismissProgress();
			if (msg.what == 806) {
				// Cleared before filling so a repeated request never duplicates rows.
				items.clear();
				items.addAll((List<ServiceItem>) msg.obj);
				adapter.notifyDataSetChanged();
			} else {
				ApiException e = (ApiException) msg.obj;
				// 807 为服务端返回的 errCode：登录已失效
				if (e.getCode() == 807) {
					HandlerUtil.handleSessionExpired(UITransSum.this, e);
				} else if (!UiHelper.handleApiError(UITransSum.this, e)) {
					UiHelper.showToast(UITransSum.this, e.getMessage());
				}
			}
		}
	};

	/**
	 * Returns before showing progress when offline, so no handler message is expected in that
	 * case.
	 */
	private void requestSummary() {
		if (!UiHelper.isNetworkAvailable(this)) {
			UiHelper.showNetworkError(this);
			return;
		}
		UiHelper.showProgress(this);
		new Thread() {
			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("customerNo", AppContext.getCustomerNo());
					String resp = HttpClient.post(params, AppContext.getLoginToken(), "https://api.payment.example/customerapp/order/gettradelist");
					HandlerUtil.sendMessage(handler, 806, ResponseParser.parseTradeList(resp).services);
				} catch (ApiException e) {
					HandlerUtil.sendMessage(handler, 32, e);
				} catch (Exception e) {
					// Any non-API error is wrapped as code 35, keeping the cast in the handler
					// valid.
					HandlerUtil.sendMessage(handler, 32, new ApiException(35));
				}
			}
		}.start();
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trans_list);
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.search_func_title_01);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		adapter = new SummaryListAdapter(this, items, R.layout.trans_sum_item);
		((ListView) findViewById(R.id.trans_list_listview)).setAdapter(adapter);
		// Starts only after setAdapter, so the first result can refresh the bound list.
		requestSummary();
	}
}
