/*
 * Lists the merchant's POS devices with pull-to-refresh. loadOwnDevices checks the network, then
 * fetches on a worker thread with the customer number and posts the parsed list or an error to
 * handler on the main thread. The loading flag is set before the thread starts and cleared in
 * handleMessage, so overlapping loads are skipped. An empty result shows a tip view in place of
 * the list.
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

import com.jalsafen.utils.bean.BankItem;
import com.jalsafen.utils.bean.BankListBean;
import com.jalsafen.utils.json.parser.ResponseParser;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.ydzf.R;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.adptr.OwnDevAdapter;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.UiHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 我的设备 */
public class UIOwnDev extends Activity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
	//列表
	private ListView ownDevList;
	//适配器
	private OwnDevAdapter ownDevAdapter;
	//数据项
	private List<BankItem> devices = new ArrayList<BankItem>();
	//空结果视图
	private TextView emptyTips;
	//刷新布局
	private SwipeRefreshLayout refreshLayout;
	//加载中标志
	private boolean loading = false;

	//获取数据
	private void loadOwnDevices(){
		//无网络则提示
		if (!UiHelper.isNetworkAvailable(this)) {
			// Without a network, only the spinner stops; the list and the loading flag stay as
			// they were.
			UiHelper.showToast(this, getString(R.string.no_net_conn));
			refreshLayout.setRefreshing(false);
			return;
		} 
		
		if( !loading ) {
			UiHelper.showProgress(this);
			loading = true;
			
			new Thread() {
				@Override
				public void run() {
					try {
						//请求参数
						Map<String, String> params = new HashMap<String, String>();
						// The customer number is the only request parameter.
						params.put("customerNo", AppContext.getCustomerNo());
						
						//发送请求并接收响应
						String jsonResp = HttpClient.post(params, AppContext.getLoginToken(), "https://api.payment.example/customerapp/pos/getshopposinfo");

						//解析响应消息
						BankListBean result = ResponseParser.parsePosList(jsonResp);
						// 816 marks success with a BankListBean; errors use 32.
						HandlerUtil.sendMessage(handler, 816, result);
					} catch (ApiException e) {
						HandlerUtil.sendMessage(handler, 32, e);
					} catch (Exception e) {
						// Non-API exceptions become code 35, so case 32 can always cast to
						// ApiException.
						HandlerUtil.sendMessage(handler, 32, new ApiException(35));
					}
				}
			}.start();
		} 
	}

	//初始化界面
	private void initViews() {
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.od_own_dev_title);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		
		emptyTips = (TextView) findViewById(R.id.own_dev_void_tips);
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_ly_005);
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setColorScheme(R.color.gray_bg, R.color.white, R.color.gray_bg, R.color.white);
		
		// devices is shared with the adapter, so it is changed in place rather than replaced.
		ownDevAdapter = new OwnDevAdapter(this, devices, R.layout.own_dev_listitem);
		ownDevList = (ListView) findViewById(R.id.own_dev_list_listview);
		ownDevList.setAdapter(ownDevAdapter);
	}

	// 监听消息
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			// Cleared for every reply, success or error, before dispatching on the message type.
			loading = false;
			UiHelper.dismissProgress();
			refreshLayout.setRefreshing(false);
			
	        switch (msg.what) {
				case 816:
						BankListBean result = (BankListBean) msg.obj;
						// On an empty result, devices is not cleared; the old rows stay in the
						// adapter but the list is hidden behind the tip.
						if( result.banks.isEmpty()){
							emptyTips.setVisibility(View.VISIBLE);
							ownDevList.setVisibility(View.GONE);
						} else {
							emptyTips.setVisibility(View.GONE);
							ownDevList.setVisibility(View.VISIBLE);
							
							// Replaces the list with the new result rather than appending.
							devices.clear();
							devices.addAll(result.banks);
							ownDevAdapter.notifyDataSetChanged();
						}
					break;

				case 32:
					ApiException error = (ApiException)msg.obj;
					// Code 817 is handled as an expired session; other codes toast only when
					// handleApiError returns false.
					if (error.getCode() == 817) {
						HandlerUtil.handleSessionExpired(UIOwnDev.this, error);
					} else {
						if (!UiHelper.handleApiError(UIOwnDev.this, error)) {
							UiHelper.showToast(UIOwnDev.this, error.getMessage());
						}
					}
				break;

				default:
					break;
				}
		}
	};

	/** 监听 图标点击事件 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.main_head_back:
					finish();
			break;
		}
	}

	// 创建
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.own_dev_main);
		// initViews must run first since loadOwnDevices reads refreshLayout.
		initViews();
		loadOwnDevices();
	}

	//下拉时刷新数据
	@Override
	public void onRefresh() {
		// Skipped while a load is in flight; that load's reply stops the spinner.
		if (!loading) {
			loadOwnDevices();
		}
	}
}
