/*
 * Fee change screen. onCreate fills a list from the ChangeTransFeeResult in the intent and checks
 * the fees currently in use. submit posts the chosen mcc values from a worker thread, and handler
 * shows the reply. The worker sends what 1 with the parsed result code, or what 32 with an
 * ApiException.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsafen.utils.bean.ChangeTransFeeResult;
import com.jalsafen.utils.json.parser.ResponseParser;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.ydzf.R;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.UiHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 变更费率：列出 cflv/amq 返回的费率（custSupportFee 为商户当前所用），商户选定后提交。
 * feeModel 为 true（feeRule SINGLE）时只能选一个，否则可多选。
 */
public class UIChangeTransFree extends Activity implements View.OnClickListener {
	private ChangeTransFeeResult feeResult;
	private ListView feeListView;

	/**
	 * Created on the UI thread, so replies from the worker are handled there; the progress dialog
	 * is dismissed for every message.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			UiHelper.dismissProgress();
			if (msg.what == 1) {
				String result = (String) msg.obj;
				// Only 00 closes the screen; E0 opens login without finishing, and any other code
				// is shown as it is.
				if ("00".equals(result)) {
					UiHelper.showToast(UIChangeTransFree.this, "费率变更已提交");
					finish();
				} else if ("E0".equals(result)) {// 登录过期，重新登录
					UiHelper.showToast(UIChangeTransFree.this, "登录过期，请重新登录");
					startActivity(new Intent(UIChangeTransFree.this, UILogin.class));
				} else {
					UiHelper.showToast(UIChangeTransFree.this, result);
				}
			} else if (!UiHelper.handleApiError(UIChangeTransFree.this, (ApiException) msg.obj)) {
				UiHelper.showToast(UIChangeTransFree.this, "提交失败");
			}
		}
	};

	private void submit() {
		final StringBuilder mcc = new StringBuilder();
		SparseBooleanArray checked = feeListView.getCheckedItemPositions();
		// Checked positions are joined in list order, so with rows 0 and 2 checked and mcc values
		// m0 and m2 the request carries m0,m2.
		for (int i = 0; i < feeResult.resultList.size(); i++) {
			if (checked.get(i)) {
				mcc.append(mcc.length() == 0 ? "" : ",").append(feeResult.resultList.get(i).mcc);
			}
		}
		if (mcc.length() == 0) {
			UiHelper.showToast(this, "请选择费率");
			return;
		}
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
					params.put("oc", AppContext.getOperatorCode());
					params.put("lk", AppContext.getLoginKey());
					params.put("pm", AppContext.getDeviceUid());
					params.put("mcc", mcc.toString());
					String resp = HttpClient.post(params, "", "https://app.paygate.example/mes/cflv/ams");
					HandlerUtil.sendMessage(handler, 1, ResponseParser.parseHandlerResultCode(resp));
				} catch (ApiException e) {
					HandlerUtil.sendMessage(handler, 32, e);
				} catch (Exception e) {
					// Other exceptions are wrapped in an ApiException, so the handler's cast for
					// what 32 still holds.
					HandlerUtil.sendMessage(handler, 32, new ApiException(35));
				}
			}
		}.start();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.main_head_back) {
			finish();
		} else {
			submit();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_trans_fee);
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.change_fee_title);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.change_fee_submit).setOnClickListener(this);
		feeResult = (ChangeTransFeeResult) getIntent().getSerializableExtra("feeRsult");
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < feeResult.resultList.size(); i++) {
			names.add(feeResult.resultList.get(i).feeName);
		}
		feeListView = (ListView) findViewById(R.id.change_fee_list);
		feeListView.setChoiceMode(feeResult.feeModel ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_MULTIPLE);
		feeListView.setAdapter(new ArrayAdapter<String>(this, feeResult.feeModel ? android.R.layout.simple_list_item_single_choice
				: android.R.layout.simple_list_item_multiple_choice, names));
		// In single-choice mode each setItemChecked(true) clears the earlier check, so the last
		// entry flagged custSupportFee stays selected.
		for (int i = 0; i < feeResult.resultList.size(); i++) {
			feeListView.setItemChecked(i, feeResult.resultList.get(i).custSupportFee);
		}
	}
}
