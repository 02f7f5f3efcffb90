/*
 * Shows the phone recharge history in a pull-to-refresh list. loadHistory checks network, DB and
 * IIS state and then runs fetchHistory on a worker thread. fetchHistory stores the result in
 * records and signals the handler with 1 or -1; the handler clears the loading flag and updates
 * the list. A load starts on create, on pull-down refresh, and on a touch while the list is empty.
 */
package com.jalsafen.zyt.ui.common;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsafen.utils.model.request.RequestRpTerminalCode;
import com.jalsafen.utils.model.response.ResponseRpHistoryBean;
import com.jalsafen.utils.bean.MerchantInfo;
import com.jalsafen.utils.service.GetMrHistoryService;
import com.jalsafen.ydzf.R;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.util.UiHelper;
import com.jalsafen.zyt.adptr.list.RechargeHistoryAdapter;
import com.jalsafen.zyt.widget.PullToRefreshView;

import java.util.Date;
import java.util.List;

/**
 * 
 * 手机充值历史
 * 
 */
public class MRHistory extends Activity implements View.OnClickListener, PullToRefreshView.RefreshListener {

	private ListView listView;

	private PullToRefreshView refreshView;

	private RechargeHistoryAdapter adapter;

	private List<MerchantInfo> records;

	/**
	 * The flag is set before any check and reset on each early exit and in the handler, so only
	 * one fetch runs at a time.
	 */
	private boolean loading = false;

	/**
	 * Code -1 also cancels the refresh animation. Code 1 gives the fetched records to the adapter.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			UiHelper.dismissProgress();
			loading = false;

			switch (msg.what) {
			case -1:
				UiHelper.showToast(MRHistory.this, getString(R.string.request_failed));
				refreshView.cancelRefresh();
				break;
			case 1:
				adapter.setItems(records);
				adapter.notifyDataSetChanged();
				break;

			default:
				break;
			}
		}
	};

	private void initViews() {
		((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.recharge_history));// 手机交易记录
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		refreshView = (PullToRefreshView) findViewById(R.id.mr_history_refresh_view);
		refreshView.setOnRefreshListener(this);
		// Only pull-down refresh is enabled.
		refreshView.setPullUpEnabled(false);

		listView = (ListView) findViewById(R.id.mr_history_list);
		adapter = new RechargeHistoryAdapter(this, records);

		listView.setAdapter(adapter);

		// Touching an empty list retries the load. Returning false lets the list still handle the
		// touch.
		listView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (adapter.getCount() == 0) {
					loadHistory();
				}
				return false;
			}
		});
	}

	private void loadHistory() {

		if (!loading) {
			loading = true;
			if (UiHelper.isNetworkAvailable(this)) {
				if (!AppContext.isDbEnabled()) {
					loading = false;
					UiHelper.showToast(this, getString(R.string.bind_one_device_tip));
				} else if (AppContext.isIisActive()) {
					UiHelper.showProgress(MRHistory.this);
					new Thread() {
						public void run() {
							fetchHistory();
						};
					}.start();
				} else {
					loading = false;
					UiHelper.showToast(this, getString(R.string.init_device_tips));
				}
			} else {
				loading = false;
				UiHelper.showNetworkError(this);
			}
		}
	}

	private void fetchHistory() {
		RequestRpTerminalCode request = new RequestRpTerminalCode();
		request.field5 = AppContext.getDeviceUid();
		request.loginKey = AppContext.getLoginKey();
		request.macKey = AppContext.getMacKey();
		request.operatorCode = AppContext.getOperatorCode();
		request.setTerminalCode(AppContext.getTerminalNumber());

		try {
			ResponseRpHistoryBean response = new GetMrHistoryService().execute(request);

			if ("00".equals(response.reserve1)) {
				// records is assigned before the message is sent, so the handler sees the new
				// list.
				records = response.repayHistoryBeans;
				handler.sendEmptyMessage(1);
			} else if ("01".equals(response.reserve1) || "02".equals(response.reserve1)) {
				// Reply codes "01" and "02" are both shown as a phone MAC error before the failure
				// message is sent.
				UiHelper.showToast(this, getString(R.string.error_phone_mac));
				handler.sendEmptyMessage(-1);
			} else {
				/*
				 * 其它错误
				 */
				handler.sendEmptyMessage(-1);
			}
		} catch (Exception e) {
			handler.sendEmptyMessage(-1);
		} finally {
			// The progress dialog is dismissed on every path here, and again by the handler.
			UiHelper.dismissProgress();
		}
	}

	@Override
	public void onRefresh(PullToRefreshView view) {
		loadHistory();

		// After one second, the timestamp is updated and the refresh finishes, whether or not the
		// fetch has completed.
		refreshView.postDelayed(new Runnable() {

			@Override
			public void run() {
				refreshView.setLastUpdated(String.format(getString(R.string.refresh_at), new Date().toLocaleString()));
				refreshView.finishRefresh();
			}
		}, 1000);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mobile_recharge_history_layout);

		initViews();

		loadHistory();

	}
}
