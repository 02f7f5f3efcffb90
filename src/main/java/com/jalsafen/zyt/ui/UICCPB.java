/*
 * Shows the customer's payback records in a pull-to-refresh list that loads ten records per page.
 * The list view calls onRefresh or onLoadMore, and both go through startLoad, which runs fetchPage
 * on a new thread. startLoad posts the records, or an ApiException, to loadHandler. The handler
 * runs on the main thread, merges the records into rItems (the list the adapter shows) and tells
 * the view how many arrived. The isLoading flag lets only one request run at a time.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalsafen.utils.bean.RecordItem;
import com.jalsafen.utils.json.parser.ResponseParser;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.ydzf.R;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.adptr.ListItemAdapter;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.UiHelper;
import com.jalsafen.zyt.widget.AutoRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UICCPB extends Activity implements View.OnClickListener,
		AutoRefreshListView.PageLoadListener {

	private AutoRefreshListView listView;
	private ListItemAdapter itemAdapter;
	/**
	 * The adapter reads this same list; it is changed only on the main thread, in the load
	 * handler.
	 */
	private List<RecordItem> rItems = new ArrayList<RecordItem>();
	private boolean isLoading = false;
	private Handler loadHandler;

	// 0x101/0x102 replace the list, 0x103 appends records not yet present
	private int applyResult(Object result, int updateWay) {
		// Returns the number of records received, not the number added, so duplicates still count.
		// For example, with ids 5, 4, 3 shown and 3, 2, 1 received in mode 0x103, only 2 and 1 are
		// added and 3 is returned. An empty result in a replace mode still clears the list and
		// returns 0.
		int dataSize = 0;
		List<RecordItem> newItems = (List<RecordItem>) result;
		if (updateWay == 0x101 || updateWay == 0x102) {
			rItems.clear();
		}
		if (!newItems.isEmpty()) {
			dataSize = newItems.size();
			switch (updateWay) {
			case 0x102: {
				rItems.addAll(newItems);
				break;
			}
			case 0x101: {
				rItems.addAll(newItems);
				break;
			}
			case 0x103: {
				if (rItems.size() > 0) {
					for (RecordItem rItem : newItems) {
						boolean b = false;
						for (RecordItem ritem_ : rItems) {
							// Duplicates are matched on recordId, scanning the whole current list
							// for each new record.
							if (ritem_.recordId.equals(rItem.recordId)) {
								b = true;
								break;
							}
						}
						if (!b) {
							rItems.add(rItem);
						}
					}
				} else {
					rItems.addAll(newItems);
				}
				break;
			}
			default:
				break;
			}
		}
		return dataSize;
	}

	/**
	 * The handler reads the update mode from msg.arg1. Every message, success or failure, clears
	 * isLoading, ends the refresh animation and redraws the adapter. Only success updates the
	 * last-update text, and a failure reports -1 to the list.
	 */
	private Handler createLoadHandler(
			final AutoRefreshListView autoRefreshListView,
			final BaseAdapter baseAdapter, final int updateWay) {
		return new Handler() {

			public void handleMessage(Message msg) {
				isLoading = false;

				if (msg.what == 0x313) {
					int dataSize = applyResult(msg.obj, msg.arg1);
					listView.onLoadFinished(dataSize);
					String lastUpdate = UICCPB.this.getString(R.string.ptr_last_update_time) + new Date().toLocaleString();
					autoRefreshListView.setLastUpdateText(lastUpdate);
				} else if (msg.what == 0x20) {
					listView.onLoadFinished(-0x1);
					ApiException e = (ApiException) msg.obj;
					// Code 788 goes to the session-expiry handling; other errors fall back to a
					// toast of the message when handleApiError returns false.
					if (e.getCode() == 788) {
						HandlerUtil.handleSessionExpired(UICCPB.this, e);
					} else if (!UiHelper.handleApiError(UICCPB.this, e)) {
						UiHelper.showToast(UICCPB.this, e.getMessage());
					}
				}
				autoRefreshListView.onRefreshComplete();
				baseAdapter.notifyDataSetChanged();
			}
		};
	}

	/**
	 * Without a network this throws ApiException(36) before any request. The id "-1" means the
	 * first page, so no id parameter is sent; any other id asks for the page after that record.
	 * The length of 10 matches setPageSize in initList.
	 */
	private List<RecordItem> fetchPage(String lastId)
			throws ApiException {
		if(!UiHelper.isNetworkAvailable(UICCPB.this)){
			 throw new ApiException(36);
		}
		Map<String,String> params = new HashMap<String,String>();
		params.put("customerNo", AppContext.getCustomerNo());
		params.put("length", String.valueOf(10));//查询长度
		if (!"-1".equals(lastId))
			params.put("id", lastId);
		String url = "http://portal.cardcenter.example/customerapp/payback/paybacklist";
		String result = HttpClient.post(
				params, AppContext.getLoginToken(), url);
		return ResponseParser.parsePaybackList(result).records;
	}

	private void startLoad(final String lastId, final Handler sender,
			final int updateWay) {
		// A call made while a load is running is dropped, not queued.
		if (!isLoading) {
			isLoading = true;
			new Thread() {

				public void run() {
					if (updateWay == 0x102 || updateWay == 0x103
							|| updateWay == 0x101) {
						try {

							List<RecordItem> c_ = fetchPage(lastId);
							HandlerUtil.sendMessage(sender, 0x313, updateWay, c_);
						} catch (ApiException e) {

							HandlerUtil.sendMessage(sender, 0x20, updateWay, e);
						} catch (Exception e) {
							// Errors other than ApiException reach the handler as
							// ApiException(35).
							HandlerUtil
									.sendMessage(sender, 0x20, updateWay, new ApiException(35));
						}
					}
				};
			}.start();
		}
	}

	private void initTitle() {
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.search_func_title_04);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
	}

	private void initList() {
		itemAdapter = new ListItemAdapter(UICCPB.this, rItems,
				R.layout.ccpb_listitem);
		listView = (AutoRefreshListView) findViewById(R.id.ccpb_list_listview);
		listView.setPullRefreshEnabled(true);
		listView.setAdapter(itemAdapter);
		listView.setPageLoadListener(UICCPB.this);
		listView.setPageSize(10);
		loadHandler = createLoadHandler(listView, itemAdapter, 10);
		// Load more stays off while the list is empty, so onLoadMore never reads from an empty
		// list.
		if (rItems.isEmpty()) {
			listView.setLoadMoreEnabled(false);
		}
	}

	@Override
	public void onLoadMore() {
		// The last shown record's id is the cursor for the next page, and the result is appended
		// in mode 0x103.
		startLoad(rItems.get(rItems.size() - 0x1).recordId, loadHandler,
				0x103);
	}

	@Override
	public void onRefresh() {
		// "-1" requests the first page, and the result replaces the list.
		startLoad("-1", loadHandler, 0x102);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back: {
			this.finish();
			break;
		}
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ccpb_main);
		initTitle();
		initList();
	}
}
