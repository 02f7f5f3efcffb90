/*
 * Places a hidden header before the inflated children and, in onFinishInflate, a hidden footer
 * after them, so the list sits between the two tips. dispatchTouchEvent records the Y position at
 * touch-down. At touch-up it compares the drag distance and the list position before showing a tip
 * and calling the matching listener. Every event is still passed on to the children. Callers hide
 * the tips again through onRefreshComplete (or finishRefresh and cancelRefresh) and
 * onLoadMoreComplete.
 */
package com.jalsafen.zyt.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 包住一个列表的纵向布局：列表在顶部时下拉触发 RefreshListener.onRefresh，在底部时上拉触发
 * OnRefreshListener.onLoadMore；期间在上方或下方显示提示，调用者完成后收起。
 */
public class PullToRefreshView extends LinearLayout {

	/** 下拉刷新 */
	public interface RefreshListener {
		void onRefresh(PullToRefreshView view);
	}

	/** 上拉加载更多 */
	public interface OnRefreshListener {
		void onLoadMore(PullToRefreshView view);
	}

	private RefreshListener refreshListener;
	private OnRefreshListener loadMoreListener;
	/**
	 * Both tips start GONE; only a qualifying drag shows them, and only the completion methods
	 * hide them again.
	 */
	private final TextView header, footer;
	private boolean pullUpEnabled = true;
	private float downY;
	/**
	 * Empty by default, so the header shows only its base text until setLastUpdated is called.
	 */
	private String lastUpdated = "";

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		header = tip(context, "正在刷新…");
		footer = tip(context, "正在加载…");
		// Added in the constructor, before the inflated children are attached, so the header ends
		// up at index 0 above the list.
		addView(header);
	}

	private static TextView tip(Context context, String text) {
		TextView view = new TextView(context);
		view.setGravity(Gravity.CENTER);
		view.setPadding(0, 20, 0, 20);
		view.setText(text);
		view.setVisibility(GONE);
		return view;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		addView(footer);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		AdapterView<?> list = null;
		// If there are several AdapterView children, the last one wins; with none, list stays null
		// and only the down position is recorded.
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof AdapterView) {
				list = (AdapterView<?>) getChildAt(i);
			}
		}
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downY = ev.getY();
		} else if (ev.getAction() == MotionEvent.ACTION_UP && list != null) {
			// A positive dy means the finger moved down. Example: down at 50 and up at 180 gives
			// dy 130, past the 100-pixel threshold, so a refresh fires if the first item is
			// visible.
			float dy = ev.getY() - downY;
			if (dy > 100 && list.getFirstVisiblePosition() == 0 && refreshListener != null) {
				// Rebuilt on every refresh so the latest setLastUpdated text appears.
				header.setText("正在刷新…" + lastUpdated);
				header.setVisibility(VISIBLE);
				refreshListener.onRefresh(this);
			} else if (dy < -100 && pullUpEnabled && list.getLastVisiblePosition() >= list.getCount() - 1
					&& loadMoreListener != null) {
				// Load-more needs an upward drag of over 100 pixels, pull-up enabled, the last
				// item visible and a listener set.
				footer.setVisibility(VISIBLE);
				loadMoreListener.onLoadMore(this);
			}
		}
		// Returned unconditionally so the list still scrolls and receives clicks during the drag.
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Sets the pull-down listener, while setRefreshListener below sets the pull-up listener.
	 */
	public void setOnRefreshListener(RefreshListener listener) {
		refreshListener = listener;
	}

	public void setRefreshListener(OnRefreshListener listener) {
		loadMoreListener = listener;
	}

	public void setPullUpEnabled(boolean enabled) {
		pullUpEnabled = enabled;
	}

	public void setLastUpdated(String text) {
		// The leading newline puts the text on its own line under the header's base text.
		lastUpdated = "\n" + text;
	}

	public void onRefreshComplete() {
		header.setVisibility(GONE);
	}

	public void finishRefresh() {
		// This method and cancelRefresh only hide the header, exactly as onRefreshComplete does.
		onRefreshComplete();
	}

	public void cancelRefresh() {
		onRefreshComplete();
	}

	public void onLoadMoreComplete() {
		footer.setVisibility(GONE);
	}
}
