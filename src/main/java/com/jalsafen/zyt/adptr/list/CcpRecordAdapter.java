/*
 * Lists repayment records. Every row shows the same card number in masked form, plus an amount
 * with two decimals, a time and a colored repay status. The CardBean fields are reused: cardType
 * carries the amount and cardNo the time. The public static showRepayStatus sets the status text
 * and its color.
 */
package com.jalsafen.zyt.adptr.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalsafen.utils.bean.CardBean;
import com.jalsafen.ydzf.R;
import com.jalsafen.zyt.util.UiHelper;

import java.util.List;

public class CcpRecordAdapter extends BaseAdapter {
	private List<CardBean> items;
	private LayoutInflater inflater;
	/**
	 * One card number for all rows, given at construction and masked again on each bind.
	 */
	private String cardNo;

	public CcpRecordAdapter(Context context, List<CardBean> list, String cardNo) {
		items = list;
		this.cardNo = cardNo;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int pos) {
		return items.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		// A new holder is built on every call, and on a recycled view it is replaced by the one
		// stored in the tag.
		CcpRecordHolder holder = new CcpRecordHolder();
		if (view == null) {
			view = inflater.inflate(R.layout.ccp_record_item, null);
			holder.cardNoView = (TextView) view.findViewById(R.id.record_cardno);
			holder.amountView = (TextView) view.findViewById(R.id.record_amount);
			holder.timeView = (TextView) view.findViewById(R.id.record_time);
			holder.repayStatusView = (TextView) view.findViewById(R.id.repaystatus);
			view.setTag(holder);
		} else {
			holder = (CcpRecordHolder) view.getTag();
		}
		if (items != null) {
			CardBean card = items.get(pos);
			String tempCardNo = UiHelper.maskCardNo(cardNo);
			holder.cardNoView.setText(tempCardNo);
			// cardType is parsed as a float and printed with two decimals, so "12.5" becomes
			// "12.50". A null or non-numeric value throws. The default locale decides the decimal
			// separator.
			String amount = String.format("%.2f", Float.parseFloat(card.cardType));
			holder.amountView.setText(amount);
			holder.timeView.setText(card.cardNo);
			// bankName holds the repay status.
			showRepayStatus(holder.repayStatusView, card.bankName);
		}
		return view;
	}

	/** SUCCESS shows black and UNKNOWN shows orange. Other values clear the text, and a null value throws. */
	public static void showRepayStatus(TextView statusView, String status) {
		if(status.equals("SUCCESS")){
			statusView.setTextColor(statusView.getResources().getColor(R.color.black));
			statusView.setText(R.string.ccpb_pay_result_ok);
		}else if(status.equals("UNKNOWN")){
			statusView.setTextColor(statusView.getResources().getColor(R.color.orange));
			statusView.setText(R.string.ccpb_pay_result_unknown);
		}else{
			statusView.setText("");
		}
	}

	/**
	 * Inner (non-static) class, so each holder keeps a reference to its adapter.
	 */
	class CcpRecordHolder {
		private TextView cardNoView, amountView, timeView, repayStatusView;
	}
}
