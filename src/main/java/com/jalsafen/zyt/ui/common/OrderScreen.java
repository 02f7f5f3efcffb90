/*
 * Shows a terminal's order history with today's count and sum and the remaining day and month
 * credit, and starts repeal, signing and settlement for the card reader in use. Network queries
 * run on worker threads, leave their results in the summary and moreOrders fields, and post a code
 * to the handler, which updates the views on the main thread. AppContext.firstRunFlag decides
 * whether onResume asks the server or reads a per-terminal cache; a server result is written to
 * that cache when the handler receives it. When an action needs a reader that is not connected, a
 * Bluetooth search screen is opened with request code 201, 202 or 203, and onActivityResult
 * resumes the action using selectedItem.
 */
package com.jalsafen.zyt.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.landicorp.device.callback.a_2;
import com.newland.controller.Listener.FetchUserDataListener;
import com.jalsafen.utils.bean.OrderBean;
import com.jalsafen.utils.bean.OrderListBean;
import com.jalsafen.utils.bean.OrderSettleListBean;
import com.jalsafen.utils.model.request.RequestOrderList;
import com.jalsafen.utils.model.request.RequestOrderMoreList;
import com.jalsafen.utils.model.request.RequestOrderSettleList;
import com.jalsafen.utils.model.response.ResponseOrderListBean;
import com.jalsafen.utils.model.response.ResponseOrderMoreListBean;
import com.jalsafen.utils.model.response.ResponseOrderSettleListBean;
import com.jalsafen.utils.service.OrderListQuery;
import com.jalsafen.utils.service.OrderMoreListQuery;
import com.jalsafen.utils.service.OrderSettleListQuery;
import com.jalsafen.ydzf.R;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.data.model.ErrorKind;
import com.jalsafen.zyt.data.model.DeviceType;
import com.jalsafen.utils.core.util.AmountUtil;
import com.jalsafen.zyt.util.UiHelper;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.adptr.list.OrderActionTag;
import com.jalsafen.zyt.adptr.list.OrderListAdapter;
import com.jalsafen.zyt.bbpos.BBPOSSign;
import com.jalsafen.zyt.bbpos.bt.BTBBPOSSign;
import com.jalsafen.zyt.bbpos.bt.BtSearchBTbbpos;
import com.jalsafen.zyt.centerm.BtSearchCenterm;
import com.jalsafen.zyt.centerm.STSign;
import com.jalsafen.zyt.ui.landi.BtSearchLandi;
import com.jalsafen.zyt.ui.landi.LDSign;
import com.jalsafen.zyt.ui.me11.ME11Sign;
import com.jalsafen.zyt.ui.newland.BtSearchNewLand;
import com.jalsafen.zyt.ui.newland.NLSign;
import com.jalsafen.zyt.widget.PullToRefreshView;

import java.util.Date;
import java.util.List;

/**
 * Serves as the click listener for the header back button, the settlement header text and item
 * views tagged with an OrderActionTag, and as both the pull-to-refresh and load-more listener of
 * the PullToRefreshView.
 */
public class OrderScreen extends Activity implements View.OnClickListener,
		PullToRefreshView.OnRefreshListener, PullToRefreshView.RefreshListener {
	/**
	 * Both texts start with "?" placeholders until a summary arrives; todayDealText holds today's
	 * count and sum, leftDayMonthText the remaining day and month credit.
	 */
	private TextView todayDealText, leftDayMonthText;
	private PullToRefreshView refreshView;

	private ListView orderList;
	private OrderListAdapter adapter;
	/**
	 * orders is the adapter's list; each summary load replaces it and each page load appends to
	 * it. moreOrders holds the page a worker thread fetched until the handler appends it.
	 */
	private List<OrderBean> orders, moreOrders;
	/**
	 * Holds the tag of the last tapped order action so onActivityResult can continue that action
	 * once a device search screen returns OK.
	 */
	private OrderActionTag selectedItem;
	private OrderListBean summary;
	/**
	 * Set by requestOrderSummary so touches and pulls cannot start overlapping summary requests;
	 * any handler message clears it.
	 */
	private boolean loading = false;

	// -102: device error text, -1: request failed, 1: summary loaded,
	// 2: more orders loaded, 3: no more orders
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			UiHelper.dismissProgress();
			loading = false;
			switch (msg.what) {
			case -102:
				UiHelper.showToast(OrderScreen.this,
						msg.obj == null ? "" : (String) msg.obj);
				break;
			case -1:
				UiHelper.showToast(OrderScreen.this,
						getString(R.string.request_failed));
				refreshView.onLoadMoreComplete();
				break;
			case 1:
				// The flag is true here only after queryOrderSummary succeeded, so a summary read
				// from the cache is not written back.
				if (AppContext.firstRunFlag) {
					saveCachedSummary();
				}
				refreshSummaryViews();
				break;
			case 2:
				// moreOrders can be null when the server answers "00" without a list; the adapter
				// is still notified and the load-more footer closed.
				if (moreOrders != null) {
					for (OrderBean order : moreOrders) {
						orders.add(order);
					}
				}
				adapter.notifyDataSetChanged();
				refreshView.onLoadMoreComplete();
				// Moves the list to its last row, so the newest page is in view after appending.
				orderList.setSelection(orders.size() - 1);
				break;
			case 3:
				UiHelper.showToast(OrderScreen.this,
						getString(R.string.no_more_orders));
				refreshView.onLoadMoreComplete();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_layout);
		initViews();
	}

	@Override
	protected void onDestroy() {
		handler = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		UiHelper.dismissProgress();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including returns from the payment and sign screens, so the
		// summary is reloaded each time the screen comes back.
		if (AppContext.firstRunFlag) {
			requestOrderSummary();
		} else {
			loadCachedSummary();
		}
	}

	private void initViews() {
		((TextView) this.findViewById(R.id.main_head_title))
				.setText(R.string.tool_order_title);
		this.findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		this.findViewById(R.id.main_head_back).setOnClickListener(this);

		todayDealText = ((TextView) this
				.findViewById(R.id.today_deal_text01));
		leftDayMonthText = ((TextView) this.findViewById(R.id.left));
		// Both arguments are "?", so buildHighlightedText takes the lastIndexOf branch and colours
		// each placeholder separately.
		todayDealText.setText(this.buildHighlightedText(R.string.deal_today,
				"?", "?"));
		leftDayMonthText.setText(this.buildHighlightedText(
				R.string.left_day_month, "?", "?"));

		refreshView = (PullToRefreshView) this
				.findViewById(R.id.main_pull_refresh_view);
		refreshView.setRefreshListener(this);
		refreshView.setOnRefreshListener(this);
		orderList = ((ListView) this.findViewById(R.id.order_list));
		orderList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (UiHelper.isNetworkAvailable(OrderScreen.this)) {
							// Only orders whose signStatus differs from "N" open the signature
							// picture, passed by orderNo; a null status also passes this check.
							if (!"N".equals(orders.get(position).signStatus)) {
								String orderNo = orders.get(position).orderNo;
								Intent intent = new Intent(OrderScreen.this,
										GetSignPic.class);
								intent.putExtra("orderNo", orderNo);
								startActivity(intent);
							}
						} else {
							UiHelper.showNetworkError(OrderScreen.this);
						}
					}
				});
		// orders is still null here; refreshSummaryViews gives the adapter the real list through
		// setItems.
		adapter = new OrderListAdapter(this, orders);
		orderList.setAdapter(adapter);
		orderList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching an empty list asks for the summary again; the loading guard keeps the
				// stream of touch events from stacking requests.
				if (adapter.getCount() == 0) {
					requestOrderSummary();
				}
				// Returning false leaves scrolling and item clicks to the ListView.
				return false;
			}
		});
	}

	private void loadCachedSummary() {
		new Thread() {
			@Override
			public void run() {
				// The cache key ends with the terminal number, so each terminal has its own stored
				// summary.
				OrderListBean bean = (OrderListBean) UiHelper.readObject(
						OrderScreen.this, "o-l-f"
								+ AppContext.getTerminalNumber());
				// On a cache miss the flag is set so the server result will be cached, and the
				// request is made from this worker thread.
				if (bean == null) {
					AppContext.firstRunFlag = true;
					requestOrderSummary();
					return;
				}
				summary = bean;
				HandlerUtil.sendMessage(handler, 1);
			}
		}.start();
	}

	private void saveCachedSummary() {
		new Thread() {
			@Override
			public void run() {
				// Uses the same key as loadCachedSummary, so the next resume with firstRunFlag
				// false finds this object.
				UiHelper.saveObject(OrderScreen.this,
						"o-l-f" + AppContext.getTerminalNumber(), summary);
			}
		}.start();
	}

	private void refreshSummaryViews() {
		// Clearing the flag makes the next onResume read the cache instead of the server.
		AppContext.firstRunFlag = false;
		// Null fields are replaced by "?" inside the summary object itself, so the cached copy may
		// also carry the placeholders.
		summary.todayCount = valueOrPlaceholder(summary.todayCount);
		summary.todaySum = valueOrPlaceholder(summary.todaySum);
		todayDealText.setText(buildHighlightedText(R.string.deal_today,
				summary.todayCount, summary.todaySum));
		summary.creditDayLeft = valueOrPlaceholder(summary.creditDayLeft);
		summary.creditMonthLeft = valueOrPlaceholder(summary.creditMonthLeft);
		// A credit value equal to "-99999.99" is shown as the left_day_month_none text instead of
		// a number.
		summary.creditDayLeft = ("-99999.99".equals(summary.creditDayLeft)) ? getString(R.string.left_day_month_none)
				: summary.creditDayLeft;
		summary.creditMonthLeft = ("-99999.99".equals(summary.creditMonthLeft)) ? getString(R.string.left_day_month_none)
				: summary.creditMonthLeft;
		leftDayMonthText.setText(buildHighlightedText(R.string.left_day_month,
				summary.creditDayLeft, summary.creditMonthLeft));
		// Replacing the list drops any pages appended by load-more, so paging starts again from
		// the end of this summary.
		orders = summary.orderList;
		adapter.setItems(orders);
		adapter.notifyDataSetChanged();
	}

	private static String valueOrPlaceholder(String val) {
		return val == null ? "?" : val;
	}

	private void requestOrderSummary() {
		// Each early exit below resets loading; on the thread path it stays true until the handler
		// receives the result.
		if (loading) {
			return;
		} else {
			loading = true;
		}
		if (UiHelper.isNetworkAvailable(this)) {
			// Checks in order: network, a bound device (isDbEnabled), then an initialized device
			// (isIisActive); each failure shows its own toast.
			if (!AppContext.isDbEnabled()) {
				loading = false;
				UiHelper.showToast(this, getString(R.string.bind_one_device_tip));
				return;
			}
			if (AppContext.isIisActive()) {
				UiHelper.showProgress(this);
				new Thread() {
					@Override
					public void run() {
						queryOrderSummary();
					}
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

	/**
	 * Runs on a worker thread with credentials and terminal number from AppContext. reserve1 "00"
	 * with a body posts 1; "01" or "02" shows the phone/MAC error and then posts -1; any other
	 * reply or exception posts -1.
	 */
	private void queryOrderSummary() {
		RequestOrderList req = new RequestOrderList();
		req.field5 = AppContext.getDeviceUid();
		req.loginKey = AppContext.getLoginKey();
		req.macKey = AppContext.getMacKey();
		req.operatorCode = AppContext.getOperatorCode();
		req.setTerminalCode(AppContext.getTerminalNumber());
		try {
			OrderListQuery ds = new OrderListQuery();
			ResponseOrderListBean resp = ds.execute(req);
			if ("00".equals(resp.reserve1) && resp.orderListBean != null) {
				summary = resp.orderListBean;
				// Setting the flag makes handler case 1 save this fresh summary to the cache.
				AppContext.firstRunFlag = true;
				HandlerUtil.sendMessage(handler, 1);
			} else if ("01".equals(resp.reserve1) || "02".equals(resp.reserve1)) {
				UiHelper.showToast(OrderScreen.this,
						getString(R.string.error_phone_mac));
				HandlerUtil.sendMessage(handler, -1);
			} else {
				HandlerUtil.sendMessage(handler, -1);
			}
		} catch (Exception e) {
			HandlerUtil.sendMessage(handler, -1);
		} finally {
			// Runs on every path; the handler dismisses the progress again when its message
			// arrives.
			UiHelper.dismissProgress();
		}
	}

	private void loadMoreOrders() {
		// Unlike requestOrderSummary there is no loading guard and no bound-device check here;
		// paging only needs network and an initialized device.
		if (UiHelper.isNetworkAvailable(this)) {
			if (AppContext.isIisActive()) {
				UiHelper.showProgress(this);
				new Thread() {
					@Override
					public void run() {
						queryMoreOrders();
					}
				}.start();
			} else {
				UiHelper.showToast(this, getString(R.string.init_device_tips));
			}
		} else {
			UiHelper.showNetworkError(this);
		}
	}

	private void queryMoreOrders() {
		RequestOrderMoreList req = new RequestOrderMoreList();
		req.field5 = AppContext.getDeviceUid();
		req.loginKey = AppContext.getLoginKey();
		req.macKey = AppContext.getMacKey();
		req.operatorCode = AppContext.getOperatorCode();
		try {
			// Paging uses the orderId of the last loaded order as the cursor; with no loaded
			// order the request fails.
			req.setOrderAndTerminal(orders.get(orders.size() - 1).orderId,
					AppContext.getTerminalNumber());
			OrderMoreListQuery ds = new OrderMoreListQuery();
			ResponseOrderMoreListBean resp = ds.execute(req);
			// With "00" the page, possibly null, is kept and code 2 appends it in the handler.
			if ("00".equals(resp.reserve1)) {
				moreOrders = resp.orderMoreList;
				HandlerUtil.sendMessage(handler, 2);
			} else if ("01".equals(resp.reserve1) || "02".equals(resp.reserve1)) {
				UiHelper.showToast(OrderScreen.this,
						getString(R.string.error_phone_mac));
				HandlerUtil.sendMessage(handler, -1);
			} else {
				HandlerUtil.sendMessage(handler, -1);
			}
		} catch (Exception e) {
			HandlerUtil.sendMessage(handler, -1);
		} finally {
			UiHelper.dismissProgress();
		}
	}

	private SpannableStringBuilder buildHighlightedText(int resId,
			String start, String end) {
		// Formats the resource with both values, then looks each value up in the result to colour
		// it orange (255, 108, 0).
		String text = getString(resId, start, end);
		int startIndex = text.indexOf(start);
		// With equal values indexOf would find the same spot twice, so the second span uses
		// lastIndexOf. For "?" and "?" in "Today ? deals, ? total" the spans cover both question
		// marks; with different values each span marks that value's first occurrence in the text.
		int endIndex = start.equals(end) ? text.lastIndexOf(end) : text
				.indexOf(end);
		SpannableStringBuilder style = new SpannableStringBuilder(text);
		ForegroundColorSpan span = new ForegroundColorSpan(Color.rgb(255, 108,
				0));
		// EXCLUSIVE_INCLUSIVE means text inserted right after a value also takes the colour.
		style.setSpan(span, startIndex, startIndex + start.length(),
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		span = new ForegroundColorSpan(Color.rgb(255, 108, 0));
		style.setSpan(span, endIndex, endIndex + end.length(),
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		return style;
	}

	@Override
	public void onRefresh(PullToRefreshView view) {
		// The header is closed after a fixed 1000 ms, whether or not the summary request has
		// answered by then.
		this.requestOrderSummary();
		refreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshView.setLastUpdated(String.format(
						OrderScreen.this.getString(R.string.refresh_at),
						new Date().toLocaleString()));
				refreshView.onRefreshComplete();
			}
		}, 1000);
	}

	@Override
	public void onLoadMore(PullToRefreshView view) {
		loadMoreOrders();
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode,
			Intent data) {
		// 201 comes from handleItemAction for repeal, 202 for signing, and 203 from the settlement
		// header; any other result, such as a cancelled search, does nothing.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 201) {
				startRepealCheck(selectedItem.order);
			} else if (requestCode == 202) {
				startSignActivity(selectedItem.order);
			} else if (requestCode == 203) {
				requestUserData();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(final View v) {
		// The header right text starts settlement: it needs a bound and initialized device, then
		// either reads user data at once or first opens the device's search screen with code 203.
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.main_head_right_text:
			if (!AppContext.isDbEnabled()) {
				UiHelper.showToast(OrderScreen.this,
						getString(R.string.bind_one_device_tip));
				break;
			} else if (!AppContext.isIisActive()) {
				UiHelper.showToast(OrderScreen.this,
						getString(R.string.init_device_tips));
				break;
			}
			// ME11 and M1210 are only checked through their flags (scanFlag, pinpadFlag) and get a
			// toast when not ready; M35, C821 and ME30 ask the device helper, and M188 uses
			// cardReaderFlag.
			if (AppContext.getCurrentDevice() == DeviceType.ME11) {
				if (AppContext.scanFlag) {
					requestUserData();
				} else {
					UiHelper.showToast(OrderScreen.this,
							getString(R.string.connect_device_tips));
				}
			} else if (AppContext.getCurrentDevice() == DeviceType.M35) {
				if (!UiHelper.isDeviceConnected(DeviceType.M35)) {
					Intent intent = new Intent(OrderScreen.this,
							BtSearchLandi.class);
					intent.putExtra("REQUEST_CODE", 203);
					startActivityForResult(intent, 203);
				} else {
					requestUserData();
				}
			} else if (AppContext.getCurrentDevice() == DeviceType.C821) {
				if (!UiHelper.isDeviceConnected(DeviceType.C821)) {
					Intent intent = new Intent(OrderScreen.this,
							BtSearchCenterm.class);
					intent.putExtra("REQUEST_CODE", 203);
					startActivityForResult(intent, 203);
				} else {
					requestUserData();
				}
			} else if (AppContext.getCurrentDevice() == DeviceType.ME30) {
				if (!UiHelper.isDeviceConnected(DeviceType.ME30)) {
					Intent intent = new Intent(OrderScreen.this,
							BtSearchNewLand.class);
					intent.putExtra("REQUEST_CODE", 203);
					startActivityForResult(intent, 203);
				} else {
					requestUserData();
				}
			} else if (AppContext.getCurrentDevice() == DeviceType.M1210) {
				if (AppContext.pinpadFlag) {
					requestUserData();
				} else {
					UiHelper.showToast(OrderScreen.this,
							getString(R.string.connect_device_tips));
				}
			} else if (AppContext.getCurrentDevice() == DeviceType.M188) {
				if (!AppContext.cardReaderFlag) {
					Intent intent = new Intent(OrderScreen.this,
							BtSearchBTbbpos.class);
					intent.putExtra("REQUEST_CODE", 203);
					startActivityForResult(intent, 203);
				} else {
					requestUserData();
				}
			}
			break;
		default:
			try {
				// Views whose tag is not an OrderActionTag are ignored by leaving the switch.
				selectedItem = (OrderActionTag) v.getTag();
			} catch (ClassCastException e) {
				break;
			}
			handleItemAction(selectedItem);
			break;
		}
	}

	/**
	 * Needs network; the progress shown here is dismissed by startPayment's finally or by the
	 * handler when the device reports an error.
	 */
	private void requestUserData() {
		if (UiHelper.isNetworkAvailable(this)) {
			UiHelper.showProgress(this);
			new Thread() {
				@Override
				public void run() {
					fetchUserData();
				}
			}.start();
		} else {
			UiHelper.showNetworkError(this);
		}
	}

	/**
	 * Reads the reader's stored user data: its first six characters become AppContext.batchNo and
	 * the next six traceNo, and settlement follows. For "000123000456" batchNo is "000123" and
	 * traceNo "000456"; fewer than 12 characters makes substring throw
	 * StringIndexOutOfBoundsException.
	 */
	private void fetchUserData() {
		if (AppContext.getCurrentDevice() == DeviceType.ME11) {
			AppContext.newLandAdController
					.adFetchUserData(new FetchUserDataListener() {
						@Override
						public void result(String userData, int result) {
							if (result == 0) {
								AppContext.batchNo = userData.substring(0,
										6);
								AppContext.traceNo = userData.substring(6,
										12);
								startPayment();
							} else {
								// Device errors go to handler code -102 as a toast, with a prefix
								// that differs per device type.
								HandlerUtil.sendMessage(
										handler,
										-102,
										":E631"
												+ AppContext.deviceManager
														.getErrorMessage(result, ErrorKind.NL));
							}
						}
					});
		} else if (AppContext.getCurrentDevice() == DeviceType.M35) {
			AppContext.landiController.a(0,
					new a_2.aq() {
						@Override
						public void a(int status, String message) {
							HandlerUtil.sendMessage(handler, -102, ":E61"
									+ status);
						}

						@Override
						public void a(String userData) {
							AppContext.batchNo = userData.substring(0, 6);
							AppContext.traceNo = userData.substring(6, 12);
							startPayment();
						}
					}, 6000);
		} else if (AppContext.getCurrentDevice() == DeviceType.C821) {
			AppContext.centermController.c(new com.centerm.c.b_2() {
				@Override
				public void a(int code, String data) {
					HandlerUtil.sendMessage(handler, -102, ":E62"
							+ code);
				}

				@Override
				public void b(String userData) {
					AppContext.batchNo = userData.substring(0, 6);
					AppContext.traceNo = userData.substring(6, 12);
					startPayment();
				}
			});
		} else if (AppContext.getCurrentDevice() == DeviceType.ME30) {
			AppContext.newLandBtController.fetchUserData(1,
					new FetchUserDataListener() {
						@Override
						public void result(String userData, int result) {
							if (result == 0) {
								AppContext.batchNo = userData.substring(0,
										6);
								AppContext.traceNo = userData.substring(6,
										12);
								startPayment();
							} else {
								HandlerUtil.sendMessage(
										handler,
										-102,
										":E63"
												+ AppContext.deviceManager
														.getErrorMessage(result, ErrorKind.NL));
							}
						}
					});
		} else {
			// The BBPOS readers store no batch and trace, and settling them is not offered.
			HandlerUtil.sendMessage(handler, -102, getString(R.string.waitfor));
		}
	}

	/**
	 * Sends the settlement list request for the terminal and the batch number just read, on its
	 * own thread. With "00" the returned list is passed to Payment as the "orders" extra; other
	 * replies and exceptions only show a toast.
	 */
	private void startPayment() {
		new Thread() {
			@Override
			public void run() {
				RequestOrderSettleList req = new RequestOrderSettleList();
				req.field5 = AppContext.getDeviceUid();
				req.loginKey = AppContext.getLoginKey();
				req.macKey = AppContext.getMacKey();
				req.operatorCode = AppContext.getOperatorCode();
				req.setTerminalAndBatch(AppContext.getTerminalNumber(),
						AppContext.batchNo);
				try {
					OrderSettleListQuery ds = new OrderSettleListQuery();
					ResponseOrderSettleListBean resp = ds.execute(req);
					if ("00".equals(resp.reserve1)) {
						OrderSettleListBean bean = resp.orderSettleList;
						Intent intent = new Intent(OrderScreen.this,
								Payment.class);
						intent.putExtra("orders", bean);
						startActivity(intent);
					} else if ("01".equals(resp.reserve1) || "02".equals(resp.reserve1)) {
						UiHelper.showToast(OrderScreen.this,
								getString(R.string.error_phone_mac));
					} else {
						UiHelper.showToast(OrderScreen.this,
								getString(R.string.request_failed));
					}
				} catch (Exception e) {
					UiHelper.showToast(OrderScreen.this,
							getString(R.string.request_failed));
				} finally {
					UiHelper.dismissProgress();
				}
			}
		}.start();
	}

	/**
	 * Needs an initialized device. Action 1 starts a repeal and action 2 a signature; other action
	 * values do nothing. For M35, C821 and ME30 without a connection the device search opens with
	 * 201 or 202, and onActivityResult finishes the action with selectedItem.
	 */
	private void handleItemAction(OrderActionTag tag) {
		if (!AppContext.isIisActive()) {
			UiHelper.showToast(this, getString(R.string.init_device_tips));
			return;
		}
		if (AppContext.getCurrentDevice() == DeviceType.ME11) {
			if (!AppContext.scanFlag) {
				UiHelper.showToast(OrderScreen.this,
						getString(R.string.connect_device_tips));
				return;
			}
			if (tag.action == 1) {
				startRepealCheck(tag.order);
				return;
			}
			if (tag.action == 2) {
				startSignActivity(tag.order);
				return;
			}
		} else if (AppContext.getCurrentDevice() == DeviceType.M35) {
			if (!UiHelper.isDeviceConnected(DeviceType.M35)) {
				if (tag.action == 1) {
					Intent intent = new Intent(this, BtSearchLandi.class);
					intent.putExtra("REQUEST_CODE", 201);
					startActivityForResult(intent, 201);
					return;
				}

				if (tag.action == 2) {
					Intent intent = new Intent(this, BtSearchLandi.class);
					intent.putExtra("REQUEST_CODE", 202);
					startActivityForResult(intent, 202);
					return;
				}
			} else {
				if (tag.action == 1) {
					startRepealCheck(tag.order);
					return;
				}
				if (tag.action == 2) {
					startSignActivity(tag.order);
					return;
				}
			}

		} else if (AppContext.getCurrentDevice() == DeviceType.C821) {
			if (!UiHelper.isDeviceConnected(DeviceType.C821)) {
				if (tag.action == 1) {
					Intent intent = new Intent(this, BtSearchCenterm.class);
					intent.putExtra("REQUEST_CODE", 201);
					startActivityForResult(intent, 201);
					return;
				}
				if (tag.action == 2) {
					Intent intent = new Intent(this, BtSearchCenterm.class);
					intent.putExtra("REQUEST_CODE", 202);
					startActivityForResult(intent, 202);
					return;
				}
			} else {
				if (tag.action == 1) {
					startRepealCheck(tag.order);
					return;
				}
				if (tag.action == 2) {
					startSignActivity(tag.order);
					return;
				}
			}

		} else if (AppContext.getCurrentDevice() == DeviceType.ME30) {
			if (!UiHelper.isDeviceConnected(DeviceType.ME30)) {
				if (tag.action == 1) {
					Intent intent = new Intent(this, BtSearchNewLand.class);
					intent.putExtra("REQUEST_CODE", 201);
					startActivityForResult(intent, 201);
					return;
				}

				if (tag.action == 2) {
					Intent intent = new Intent(this, BtSearchNewLand.class);
					intent.putExtra("REQUEST_CODE", 202);
					startActivityForResult(intent, 202);
					return;
				}
			} else {
				if (tag.action == 1) {
					startRepealCheck(tag.order);
					return;
				}

				if (tag.action == 2) {
					startSignActivity(tag.order);
					return;
				}
			}
		} else if (AppContext.getCurrentDevice() == DeviceType.M1210) {
			// M1210 is gated on scanFlag here, as ME11 is.
			if (!AppContext.scanFlag) {
				UiHelper.showToast(OrderScreen.this,
						getString(R.string.connect_device_tips));
				return;
			}
			if (tag.action == 1) {
				startRepealCheck(tag.order);
				return;
			}
			if (tag.action == 2) {
				startSignActivity(tag.order);
				return;
			}
		} else if (AppContext.getCurrentDevice() == DeviceType.M188) {
			if (!AppContext.cardReaderFlag) {
				UiHelper.showToast(OrderScreen.this,
						getString(R.string.connect_device_tips));
				return;
			}
			if (tag.action == 1) {
				startRepealCheck(tag.order);
				return;
			}
			if (tag.action == 2) {
				startSignActivity(tag.order);
				return;
			}
		}
	}

	private void startRepealCheck(OrderBean tag) {
		// Copies the order's formatted amount, batch, trace, order and card numbers into
		// AppContext fields before opening RepealCheck, so they are set before it starts.
		AppContext.cityName = AmountUtil.formatAmount(tag.amount);
		AppContext.registerKey = tag.batchNo;
		AppContext.loginTokenKey = tag.traceNo;
		AppContext.merchantName = tag.orderNo;
		AppContext.orderCardNo = tag.cardNo;
		AppContext.isoAmount = AmountUtil.formatAmount(tag.amount);
		AppContext.amount = tag.amount;
		Intent intent = new Intent(OrderScreen.this, RepealCheck.class);
		intent.putExtra("orderId", "123456");
		intent.putExtra("amount", tag.amount);
		intent.putExtra("orderInfo", "123");
		startActivity(intent);
	}

	private void startSignActivity(OrderBean order) {
		Intent intent = null;
		// Picks the sign screen for the current device type; each of the six types handled above
		// has its own screen.
		if (AppContext.getCurrentDevice() == DeviceType.M35) {
			intent = new Intent(this, LDSign.class);
		} else if (AppContext.getCurrentDevice() == DeviceType.ME11) {
			intent = new Intent(this, ME11Sign.class);
		} else if (AppContext.getCurrentDevice() == DeviceType.C821) {
			intent = new Intent(this, STSign.class);
		} else if (AppContext.getCurrentDevice() == DeviceType.ME30) {
			intent = new Intent(this, NLSign.class);
		} else if (AppContext.getCurrentDevice() == DeviceType.M1210) {
			intent = new Intent(this, BBPOSSign.class);
		} else if (AppContext.getCurrentDevice() == DeviceType.M188) {
			intent = new Intent(this, BTBBPOSSign.class);
		}
		// signFlag is 1 when no "sign_pic_" config entry exists for this order number, and 0 when
		// one is stored.
		if (TextUtils.isEmpty(AppContext.getConfigString(this,
				"sign_pic_" + order.orderNo))) {
			intent.putExtra("signFlag", 1);
		} else {
			intent.putExtra("signFlag", 0);
		}
		Bundle bundle = new Bundle();
		bundle.putSerializable("toSignOrderInfo", order);
		intent.putExtras(bundle);
		startActivity(intent);
	}

}
