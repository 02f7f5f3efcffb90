/*
 * Shows the current customer's settlement accounts in a pull-to-refresh list. onCreate builds the
 * views and starts a first load, and each swipe calls the same loader. The loader sends the
 * request on a background thread and reports back through the handler, which runs on the main
 * thread. The handler clears the loading flag, hides both progress indicators, and either refills
 * the shared cards list or routes the error. The loading flag keeps a second request from starting
 * while one is in flight.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsafen.utils.bean.LogEntry;
import com.jalsafen.utils.bean.LogEntryList;
import com.jalsafen.utils.json.parser.ResponseParser;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.ydzf.R;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.adptr.SettleCardAdapter;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.UiHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UISettleCard extends Activity implements
		SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

	private SwipeRefreshLayout refreshLayout;
	private SettleCardAdapter adapter;
	/**
	 * Backing data for the adapter; only the handler changes it, replacing its contents in place
	 * by clearing and refilling.
	 */
	private List<LogEntry> cards = new ArrayList<LogEntry>();
	/**
	 * True from the moment a request starts until the handler receives any reply, success or
	 * failure.
	 */
	private boolean loading = false;

	private ListView listView;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Reset first, for every message code, so a failed load doesn't block the next
			// refresh.
			loading = false;
			UiHelper.dismissProgress();
			refreshLayout.setRefreshing(false);

			switch (msg.what) {
			case 804:
				// settle accounts loaded
				final LogEntryList result = (LogEntryList) msg.obj;
				cards.clear();
				cards.addAll(result.entries);
				adapter.notifyDataSetChanged();
				break;
			case 32:
				// request failed
				ApiException exception = (ApiException) msg.obj;
				// Code 805 goes to session-expiry handling; other errors go to
				// UiHelper.handleApiError, and the raw message is shown as a toast only when that
				// returns false.
				if (exception.getCode() == 805) {
					HandlerUtil.handleSessionExpired(UISettleCard.this, exception);
				} else if (!UiHelper.handleApiError(UISettleCard.this, exception)) {
					UiHelper.showToast(UISettleCard.this, exception.getMessage());
				}
				break;
			}

		}
	};

	private void loadSettleCards() {
		// The network check comes before the loading guard, so with no connection the spinner is
		// stopped even if a swipe started it.
		if (!UiHelper.isNetworkAvailable(this)) {
			UiHelper.showToast(this, getString(R.string.no_net_conn));
			refreshLayout.setRefreshing(false);
			return;
		}

		if (loading)
			return;

		UiHelper.showProgress(this);
		loading = true;

		new Thread() {
			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("customerNo", AppContext.getCustomerNo());

					String resp = HttpClient.post(params,
							AppContext.getLoginToken(),
							"http://app.example/customerapp/settle/getsettleaccountinfolist");
					LogEntryList result = ResponseParser
							.parseSettleAccounts(resp);
					HandlerUtil.sendMessage(handler, 804, result);

				} catch (ApiException e) {
					HandlerUtil.sendMessage(handler, 32, e);
				} catch (Exception e) {
					ApiException exception = new ApiException(35);
					HandlerUtil.sendMessage(handler, 32, exception);
				}
			}

		}.start();
	}

	private void initViews() {
		((TextView) findViewById(R.id.main_head_title))
				.setText(R.string.sd_settle_title);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_ly_004);
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setColorScheme(R.color.gray_bg, R.color.white,
				R.color.gray_bg, R.color.white);

		adapter = new SettleCardAdapter(this, cards, R.layout.settle_card_listitem);
		listView = (ListView) findViewById(R.id.settle_card_list_listview);
		listView.setAdapter(adapter);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settle_card_main);
		// Views must exist before loading: the no-network branch calls refreshLayout and the
		// handler uses the adapter.
		initViews();
		loadSettleCards();
	}

	@Override
	public void onRefresh() {
		loadSettleCards();
	}
}
