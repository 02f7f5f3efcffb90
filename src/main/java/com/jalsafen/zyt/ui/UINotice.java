/*
 * Shows the bulletin list with pull-to-refresh and opens a notice's detail page on tap.
 * loadNotices checks the network, then fetches on a worker thread and posts either the parsed list
 * or an error to handler, which runs on the main thread. The loading flag is set before the thread
 * starts and cleared only in handleMessage, so a load requested while one is pending does nothing.
 * Message 775 carries an ItemListResult; 32 carries an ApiException.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsafen.utils.bean.ItemDetail;
import com.jalsafen.utils.bean.ItemListResult;
import com.jalsafen.utils.json.parser.ResponseParser;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.ydzf.R;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.adptr.NoticeAdapter;
import com.jalsafen.zyt.ui.common.CommonWebShow;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.UiHelper;

import java.util.ArrayList;
import java.util.List;

/** 公告 */
public class UINotice extends Activity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
	
	//列表
	private ListView noticeList;
	//适配器
	private NoticeAdapter noticeAdapter;
	//数据项
	private List<ItemDetail> notices = new ArrayList<ItemDetail>();
	//刷新布局
	private SwipeRefreshLayout refreshLayout;
	//加载中标志
	private boolean loading = false;

	//获取数据
	private void loadNotices(){
		//无网络则提示
		if (!UiHelper.isNetworkAvailable(this)) {
			// The no-network path stops the refresh spinner but leaves loading and the current
			// list untouched.
			UiHelper.showToast(this, getString(R.string.no_net_conn));
			refreshLayout.setRefreshing(false);
			return;
		} 
		
		// Also guards the first call from onCreate, so one request at most is in flight.
		if( !loading ) {
			UiHelper.showProgress(this);
			loading = true;
			
			new Thread() {
				@Override
				public void run() {
					try {
						//发送请求并接收响应
						String jsonResp = HttpClient.post(null, AppContext.getLoginToken(), "https://api.payment.example/customerapp/notice/getbulletinlist");
						
						//解析响应消息
						ItemListResult result = ResponseParser.parseBulletinList(jsonResp);
						// Results are handed to the main thread because the list and adapter may
						// only be changed there.
						HandlerUtil.sendMessage(handler, 775, result);
					} catch (ApiException e) {
						HandlerUtil.sendMessage(handler, 32, e);
					} catch (Exception e) {
						// Other exceptions are wrapped as code 35, so message 32 always carries an
						// ApiException.
						HandlerUtil.sendMessage(handler, 32, new ApiException(35));
					}
				}
			}.start();
		}
	}

	//初始化界面
	private void initViews() {
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.mg_notice_title);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_ly_003);
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setColorScheme(R.color.gray_bg, R.color.white, R.color.gray_bg, R.color.white);
		
		// The adapter holds the same notices list, so changing that list and calling
		// notifyDataSetChanged updates the rows.
		noticeAdapter = new NoticeAdapter(this, notices, R.layout.notice_listitem);
		noticeList = (ListView) findViewById(R.id.notice_list_listview);
		noticeList.setAdapter(noticeAdapter);
		
		noticeList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				// position indexes notices directly; the item's code goes to CommonWebShow as
				// notice_id, with type set to notice_detail.
				ItemDetail info = notices.get(position);

				if(info != null){
					Intent intent = new Intent(UINotice.this, CommonWebShow.class);
					intent.putExtra("type", "notice_detail");
					intent.putExtra("notice_id", info.code);
					startActivity(intent);
				}
			}
		});
	}

	// 监听消息
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			// This reset runs for every message, including unknown what values, so the flag and
			// progress never stay set after a reply.
			loading = false;
			UiHelper.dismissProgress();
			refreshLayout.setRefreshing(false);
			
			switch (msg.what) {
			case 775: {
					ItemListResult result = (ItemListResult) msg.obj;
					// The list is replaced, not appended; an empty items list leaves the screen
					// empty.
					notices.clear();
					notices.addAll(result.items);
					noticeAdapter.notifyDataSetChanged();
				}break;

				case 32:
					ApiException error = (ApiException)msg.obj;
					// Code 776 is treated as an expired session. Other errors go to
					// handleApiError, and a toast is shown only when that returns false.
					if (error.getCode() == 776) {
						HandlerUtil.handleSessionExpired(UINotice.this, error);
					} else {
						if (!UiHelper.handleApiError(UINotice.this, error)) {
							UiHelper.showToast(UINotice.this, error.getMessage());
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
		setContentView(R.layout.notice_main);
		// initViews must come first because loadNotices uses refreshLayout.
		initViews();
		loadNotices();
	}

	//下拉时刷新数据
	@Override
	public void onRefresh() {
		// A refresh while loading is skipped; the pending reply's handleMessage then stops the
		// spinner.
		if (!loading) {
			loadNotices();
		}
	}
}
