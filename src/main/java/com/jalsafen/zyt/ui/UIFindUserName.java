/*
 * Recovers a user name by phone. The SMS button posts only the phone number to request a code, and
 * the submit button checks phone and code through collectInput before posting them via submit.
 * Both requests run on a new thread and report back through handler with message code 1081, 0 or
 * 32. The handler dismisses the progress dialog that onClick showed. Subclasses change layoutId,
 * titleId, collectInput and submit to reuse the flow.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalsafen.utils.json.parser.ResponseParser;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.ydzf.R;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.UiHelper;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 找回用户名：向注册手机号取短信验证码（mes/murc/svc），连同验证码提交到 mes/murc/fun，
 * 服务器核对验证码后返回该手机号注册的用户名并显示。UIFindPwd 沿用此流程。
 */
public class UIFindUserName extends Activity implements View.OnClickListener {

	/**
	 * onCreate reads these, so subclasses must set them before it runs, for example in an instance
	 * initializer.
	 */
	protected int layoutId = R.layout.find_username_layout;
	protected int titleId = R.string.find_username;
	protected EditText phoneEdit;
	protected EditText codeEdit;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread. Every path from the worker ends here, so the progress shown
			// in onClick closes on success and failure alike.
			UiHelper.dismissProgress();
			switch (msg.what) {
			case 1081: // 验证码已发送
				UiHelper.showToast(UIFindUserName.this, getString(R.string.fu_veri_code_succ_tip));
				break;
			case 0: // 已找回
				((TextView) findViewById(R.id.find_result)).setText((String) msg.obj);
				break;
			case 32: // 其它错误
				ApiException e = (ApiException) msg.obj;
				// A false return means the helper did not handle the error, so its message is
				// toasted instead.
				if (!UiHelper.handleApiError(UIFindUserName.this, e))
					UiHelper.showToast(UIFindUserName.this, e.getMessage());
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layoutId);
		((TextView) findViewById(R.id.main_head_title)).setText(titleId);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.get_sms_code).setOnClickListener(this);
		findViewById(R.id.find_submit).setOnClickListener(this);
		phoneEdit = (EditText) findViewById(R.id.phone_num);
		codeEdit = (EditText) findViewById(R.id.sms_code);
	}

	/** 手机号与验证码；不符时提示并返回 null */
	protected Map<String, String> collectInput() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("pn", phoneEdit.getText().toString());
		params.put("vc", codeEdit.getText().toString());
		// Both values are stored before they are checked. A bad phone is reported before a missing
		// code, and either case returns null.
		if (!UiHelper.isPhoneNumber(params.get("pn"))) {
			UiHelper.showToast(this, getString(R.string.fu_new_phone_err_tips));
		} else if (TextUtils.isEmpty(params.get("vc"))) {
			UiHelper.showToast(this, getString(R.string.regist_sms_code_hint));
		} else {
			return params;
		}
		return null;
	}

	/** 提交找回请求，返回要显示的结果 */
	protected String submit(Map<String, String> params) throws Exception {
		String json = HttpClient.post(params, "", "http://app.payment.example/mes/murc/fun");
		ResponseParser.requireSuccessCode(json);
		// The result's un field is formatted into the shown text. A missing field throws a JSON
		// error, which onClick reports as code 35.
		return getString(R.string.fu_result, new JSONObject(json).getJSONObject("result").getString("un"));
	}

	@Override
	public void onClick(View v) {
		final Map<String, String> params;
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			return;
		case R.id.get_sms_code:
			params = new HashMap<String, String>();
			params.put("pn", phoneEdit.getText().toString());
			if (!UiHelper.isPhoneNumber(params.get("pn"))) {
				UiHelper.showToast(this, getString(R.string.fu_new_phone_err_tips));
				return;
			}
			break;
		default:
			params = collectInput();
			if (params == null)
				return;
		}
		if (!UiHelper.isNetworkAvailable(this)) {
			UiHelper.showNetworkError(this);
			return;
		}
		// Captured before the thread starts so the worker knows which request to send. Back and
		// invalid input have already returned.
		final boolean smsCode = v.getId() == R.id.get_sms_code;
		UiHelper.showProgress(this);
		new Thread() {
			@Override
			public void run() {
				try {
					if (smsCode) {
						ResponseParser.parseVerifyCode(HttpClient.post(params, "", "http://app.payment.example/mes/murc/svc"));
						HandlerUtil.sendMessage(handler, 1081);
					} else {
						HandlerUtil.sendMessage(handler, 0, submit(params));
					}
				} catch (ApiException e) {
					HandlerUtil.sendMessage(handler, 32, e);
				} catch (Exception e) {
					// Any non-API failure, such as an I/O or JSON error, becomes an ApiException
					// with code 35, so the handler only deals with one type.
					HandlerUtil.sendMessage(handler, 32, new ApiException(35));
				}
			}
		}.start();
	}
}
