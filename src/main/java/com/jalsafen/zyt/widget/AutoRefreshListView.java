/*
 * Adds a header tip and a footer tip to a ListView and turns three triggers into PageLoadListener
 * calls. The first attach refreshes once, and a downward drag of over 100 px that starts at the
 * top refreshes. Stopping at the bottom or tapping the footer loads more. The loading flag blocks
 * pull refresh and loading more until the caller reports back through onLoadFinished or
 * onRefreshComplete.
 */
package com.jalsafen.zyt.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 分页列表。显示时自动刷新第一页；在顶部下拉刷新；滑到底部停下或点底部提示加载下一页。
 * 调用者在每页结果到达后用 onLoadFinished（= setResultCount）报告条数（-1 为失败），
 * 满一页才可继续加载。
 */
public class AutoRefreshListView extends ListView implements AbsListView.OnScrollListener, View.OnClickListener {

	public interface PageLoadListener {
		void onLoadMore();

		void onRefresh();
	}

	private PageLoadListener listener;
	private final TextView header, footer;
	private int pageSize = 10;
	/**
	 * refreshEnabled starts false, so pulling does nothing until setRefreshEnabled(true).
	 */
	private boolean refreshEnabled, loadMoreEnabled = true, loading, refreshed;
	private float downY = -1;
	private String lastUpdate = "";

	public AutoRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		header = tip(context, "下拉刷新");
		footer = tip(context, "");
		// Passing false keeps the tip rows from being selectable list items.
		addHeaderView(header, null, false);
		addFooterView(footer, null, false);
		footer.setOnClickListener(this);
		setOnScrollListener(this);
	}

	private static TextView tip(Context context, String text) {
		TextView view = new TextView(context);
		view.setGravity(Gravity.CENTER);
		view.setPadding(0, 20, 0, 20);
		view.setText(text);
		return view;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// refreshed makes this happen once per view, and a listener set after attaching gets no
		// automatic refresh.
		if (!refreshed && listener != null) {
			refreshed = true;
			refresh();
		}
	}

	private void refresh() {
		loading = true;
		header.setText("正在刷新…");
		listener.onRefresh();
	}

	private void loadMore() {
		if (loadMoreEnabled && !loading && listener != null) {
			loading = true;
			footer.setText("正在加载…");
			listener.onLoadMore();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// Only a touch that starts while position 0, the header, is visible can begin a pull;
			// -1 marks any other start.
			downY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
		} else if (ev.getAction() == MotionEvent.ACTION_UP && downY >= 0 && ev.getY() - downY > 100
				&& refreshEnabled && !loading && listener != null) {
			refresh();
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int state) {
		// getCount includes the header and footer, so this fires once the footer row is in view.
		if (state == SCROLL_STATE_IDLE && getLastVisiblePosition() >= getCount() - 1) {
			loadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int first, int visible, int total) {
	}

	@Override
	public void onClick(View v) {
		loadMore();
	}

	public void setPageLoadListener(PageLoadListener listener) {
		this.listener = listener;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public void setRefreshEnabled(boolean enabled) {
		refreshEnabled = enabled;
	}

	public void setPullRefreshEnabled(boolean enabled) {
		setRefreshEnabled(enabled);
	}

	public void setLoadMoreEnabled(boolean enabled) {
		loadMoreEnabled = enabled;
		footer.setText(enabled ? "点击加载更多" : "");
	}

	/** 一页结果到达：count 为本页条数，-1 为失败；不足一页时不再加载，列表为空时提示无记录。 */
	public void onLoadFinished(int count) {
		loading = false;
		if (count < 0) {
			// loadMoreEnabled is left unchanged, so tapping the footer retries the same page.
			footer.setText("加载失败");
		} else {
			setLoadMoreEnabled(count >= pageSize);
			if (count < pageSize) {
				// With pageSize 10, a page of 10 keeps loading enabled and a page of 3 stops it.
				// The adapter count includes the tip rows, so equality means no data rows, and an
				// adapter must be set by now.
				footer.setText(getAdapter().getCount() == getHeaderViewsCount() + getFooterViewsCount() ? "暂无记录" : "没有更多了");
			}
		}
	}

	public void setResultCount(int count) {
		onLoadFinished(count);
	}

	public void onRefreshComplete() {
		loading = false;
		header.setText("下拉刷新" + lastUpdate);
	}

	public void stopRefresh() {
		onRefreshComplete();
	}

	public void setLastUpdateText(String text) {
		lastUpdate = "\n" + text;
	}
}
