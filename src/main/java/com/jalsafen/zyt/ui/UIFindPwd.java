/*
 * Password recovery reuses the username-recovery flow with a different layout and title. The
 * inherited click handler calls this collectInput, which checks the user name and new password on
 * top of the phone and code, and then runs this submit off the UI thread, showing the text it
 * returns.
 */
package com.jalsafen.zyt.ui;

import android.text.TextUtils;
import android.widget.EditText;

import com.jalsafen.utils.json.parser.ResponseParser;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.ydzf.R;
import com.jalsafen.zyt.util.UiHelper;

import java.util.Map;

/**
 * 找回密码：用户名、注册手机号与短信验证码核对无误后，服务器把登录密码改为新密码（mes/murc/fpw）。
 */
public class UIFindPwd extends UIFindUserName {

	{
		// These assignments replace the parent's field defaults before the inherited onCreate
		// reads them.
		layoutId = R.layout.find_password_layout;
		titleId = R.string.find_pwd;
	}

	@Override
	protected Map<String, String> collectInput() {
		String userName = ((EditText) findViewById(R.id.input_usr_name)).getText().toString();
		String pwd = ((EditText) findViewById(R.id.your_pwd)).getText().toString();
		if (TextUtils.isEmpty(userName)) {
			UiHelper.showToast(this, getString(R.string.regist_input_usr_name_hint));
			return null;
		}
		Map<String, String> params = super.collectInput();
		// Toasts come in this order: user name, then phone and code, then new password. The first
		// failure returns null.
		if (params == null || !UIChgPwd.checkNewPwd(this, pwd, ((EditText) findViewById(R.id.check_pwd)).getText().toString()))
			return null;
		params.put("un", userName);
		params.put("lp", UiHelper.encodePassword(pwd));
		return params;
	}

	@Override
	protected String submit(Map<String, String> params) throws Exception {
		ResponseParser.requireSuccessCode(HttpClient.post(params, "", "http://app.payment.example/mes/murc/fpw"));
		return getString(R.string.fp_success);
	}
}
