/*
 * Password change screen. onClick requires an old password and a new one that passes checkNewPwd.
 * A worker thread then checks the old password and posts the encoded new one only when that check
 * returns 00. Results reach handler as what 0 for success, 789 for an expired session and 32 for
 * other errors. Every message except success carries an ApiException.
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

import com.jalsafen.app.AppContext;
import com.jalsafen.utils.json.parser.ResponseParser;
import com.jalsafen.utils.model.request.RequestCheckLoginPwd;
import com.jalsafen.utils.model.response.ResponseBindDeviceBean;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.utils.service.CheckLoginPwdService;
import com.jalsafen.ydzf.R;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.UiHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 修改登录密码：先用 CheckLoginPwdService 核对原密码，通过后把新密码提交到 mes/murc/cpw。
 */
public class UIChgPwd extends Activity implements View.OnClickListener {

	private EditText oldPwdEdit;
	private EditText newPwdEdit;
	private EditText checkPwdEdit;

	/**
	 * Bound to the UI thread when created; msg.obj is null for what 0, and casting null is
	 * allowed.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			UiHelper.dismissProgress();
			ApiException e = (ApiException) msg.obj;
			switch (msg.what) {
			case 0: // 修改成功
				UiHelper.showToast(UIChgPwd.this, getString(R.string.chg_pwd_success));
				finish();
				break;
			case 789: // 未登录或登录已失效
				HandlerUtil.handleSessionExpired(UIChgPwd.this, e);
				break;
			case 32: // 其它错误
				// When handleApiError does not handle the error, its message is shown instead.
				if (!UiHelper.handleApiError(UIChgPwd.this, e))
					UiHelper.showToast(UIChgPwd.this, e.getMessage());
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_pwd_layout);
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.chg_pwd_title);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.chg_pwd_submit).setOnClickListener(this);
		oldPwdEdit = (EditText) findViewById(R.id.old_pwd);
		newPwdEdit = (EditText) findViewById(R.id.your_pwd);
		checkPwdEdit = (EditText) findViewById(R.id.check_pwd);
	}

	/** 新密码：8 到 16 位，含字母和数字，两次输入一致；不符时提示并返回 false */
	static boolean checkNewPwd(Activity activity, String pwd, String checkPwd) {
		int msg = 0;
		// Rules are checked in order and the first failure picks the message. 12345678 fails the
		// letter rule and abc123 fails the length rule. abcd1234 passes if the confirmation
		// matches.
		if (TextUtils.isEmpty(pwd))
			msg = R.string.regist_pwd_hint;
		else if (pwd.length() < 8 || pwd.length() > 16)
			msg = R.string.input_8_16;
		else if (!pwd.matches(".*[0-9].*") || !pwd.matches(".*[A-Za-z].*"))
			msg = R.string.input_num_letter;
		else if (!pwd.equals(checkPwd))
			msg = R.string.input_not_equal;
		if (msg != 0)
			UiHelper.showToast(activity, activity.getString(msg));
		return msg == 0;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.chg_pwd_submit:
			final String oldPwd = oldPwdEdit.getText().toString();
			final String newPwd = newPwdEdit.getText().toString();
			// Here the old password is checked only for being non-empty; CheckLoginPwdService in
			// the worker verifies it.
			if (TextUtils.isEmpty(oldPwd)) {
				UiHelper.showToast(this, getString(R.string.chg_pwd_old_hint));
			} else if (checkNewPwd(this, newPwd, checkPwdEdit.getText().toString())) {
				if (!UiHelper.isNetworkAvailable(this)) {
					UiHelper.showNetworkError(this);
					return;
				}
				UiHelper.showProgress(this);
				new Thread() {
					@Override
					public void run() {
						try {
							RequestCheckLoginPwd request = new RequestCheckLoginPwd();
							request.field5 = AppContext.getDeviceUid();
							request.loginKey = AppContext.getLoginKey();
							request.macKey = AppContext.getMacKey();
							request.operatorCode = AppContext.getOperatorCode();
							request.setCredentials(oldPwd, "");
							ResponseBindDeviceBean response = new CheckLoginPwdService().execute(request);
							// A reserve1 of 01 or 02 leads to the session-expired branch, with
							// reserve2 as the message; any other value except 00 becomes error
							// 1088 with reserve2.
							if ("01".equals(response.reserve1) || "02".equals(response.reserve1)) {
								HandlerUtil.sendMessage(handler, 789, new ApiException(789, response.reserve2));
							} else if (!"00".equals(response.reserve1)) {
								HandlerUtil.sendMessage(handler, 32, new ApiException(1088, response.reserve2));
							} else {
								Map<String, String> params = new HashMap<String, String>();
								params.put("oc", AppContext.getOperatorCode());
								params.put("lk", AppContext.getLoginKey());
								params.put("pm", AppContext.getDeviceUid());
								// Only the encoded form of the new password goes in lp.
								params.put("lp", UiHelper.encodePassword(newPwd));
								ResponseParser.requireSuccessCode(HttpClient.post(params, AppContext.getLoginKey(),
										"http://app.payment.example/mes/murc/cpw"));
								// Success is reported only after requireSuccessCode returns; an
								// ApiException from it or from the post goes to what 32.
								HandlerUtil.sendMessage(handler, 0);
							}
						} catch (ApiException e) {
							HandlerUtil.sendMessage(handler, 32, e);
						} catch (Exception e) {
							// Other exceptions are wrapped in ApiException(35), so the handler's
							// cast still holds.
							HandlerUtil.sendMessage(handler, 32, new ApiException(35));
						}
					}
				}.start();
			}
			break;
		}
	}
}
