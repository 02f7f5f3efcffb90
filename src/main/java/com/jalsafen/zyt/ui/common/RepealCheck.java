/*
 * Confirms the user's login password before a cancellation flow continues. The password is sent
 * from a background thread through CheckLoginPwdService, together with device and session values
 * from AppContext. Only a reply whose reserve1 is "00" posts message 0 to the handler, which opens
 * the swipe-and-PIN screen matching the current device type with businessType 31 and closes this
 * one. Other reply codes and exceptions end with a toast, and both the header back button and the
 * back key return to OrderScreen.
 */
package com.jalsafen.zyt.ui.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsafen.utils.model.request.RequestCheckLoginPwd;
import com.jalsafen.utils.model.response.ResponseBindDeviceBean;
import com.jalsafen.utils.service.CheckLoginPwdService;
import com.jalsafen.ydzf.R;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.data.model.DeviceType;
import com.jalsafen.zyt.util.UiHelper;
import com.jalsafen.zyt.centerm.STSwipAndPIN;
import com.jalsafen.zyt.ui.landi.LDSwipAndPIN;
import com.jalsafen.zyt.ui.me11.ME11SwipAndPIN;
import com.jalsafen.zyt.ui.newland.NLSwipAndPIN;

public class RepealCheck extends Activity implements View.OnClickListener {

    private ImageView backButton;
    private Button sureButton;
    private EditText passwordEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.repeal_check_layout);
        initViews();
    }

    /**
     * 初始化控件，注册监听器
     */
    private void initViews() {
        ((TextView) findViewById(R.id.main_head_title)).setText(R.string.repeal_check);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        backButton = (ImageView) findViewById(R.id.main_head_back);
        sureButton = (Button) findViewById(R.id.check_sure);
        passwordEdit = (EditText) findViewById(R.id.repeal_check_password);
        backButton.setOnClickListener(this);
        sureButton.setOnClickListener(this);
        passwordEdit.setOnClickListener(this);
        // Focus goes to the password field, and 300 ms later the soft keyboard is requested for
        // it, so the user can type without tapping first.
        passwordEdit.requestFocus();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(passwordEdit, 0);
                //打开软键盘
                inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        }, 300);
    }

    /**
     * Runs on the main thread. The progress dialog is dismissed for any message, but only what 0
     * has a case.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            UiHelper.dismissProgress();
            switch (msg.what) {
                case 0: // 密码校验通过，按设备类型进入刷卡界面
                    // Each of the four device types gets its own swipe-and-PIN activity with the
                    // same businessType 31. Any other type matches no branch, so the screen stays
                    // open and nothing is started.
                    if (AppContext.getCurrentDevice() == DeviceType.ME11){
                        Intent intent07 = new Intent(RepealCheck.this, ME11SwipAndPIN.class);
                        intent07.putExtra("businessType", 31);
                        startActivity(intent07);
                        finish();
                    } else if (AppContext.getCurrentDevice() == DeviceType.M35){
                        Intent intent07 = new Intent(RepealCheck.this, LDSwipAndPIN.class);
                        intent07.putExtra("businessType", 31);
                        startActivity(intent07);
                        finish();
                    } else if (AppContext.getCurrentDevice() == DeviceType.C821){
                        Intent intent07 = new Intent(RepealCheck.this, STSwipAndPIN.class);
                        intent07.putExtra("businessType", 31);
                        startActivity(intent07);
                        finish();
                    } else if (AppContext.getCurrentDevice() == DeviceType.ME30){
                        Intent intent07 = new Intent(RepealCheck.this, NLSwipAndPIN.class);
                        intent07.putExtra("businessType", 31);
                        startActivity(intent07);
                        finish();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onPause() {
        // Dismisses a progress dialog left over from a pending check when the screen leaves the
        // foreground.
        UiHelper.dismissProgress();
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Volume keys are consumed and do nothing on this screen.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        } else if (4 == keyCode) {
            Intent intent = new Intent(RepealCheck.this, OrderScreen.class);
            startActivity(intent);
            finish();
            return true;
        }
        // All other keys get the default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back: {
                Intent it = new Intent(this, OrderScreen.class);
                startActivity(it);
                finish();
            }
            break;
            case R.id.check_sure:
                final String pwd = passwordEdit.getText().toString();
                // An empty password is rejected with a prompt before any network check.
                if (!pwd.equals("")) {
                    if (UiHelper.isNetworkAvailable(this)) {
                        // The progress shown here is dismissed by the worker's finally block, and
                        // again by the handler when message 0 arrives.
                        UiHelper.showProgress(this);
                        new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                RequestCheckLoginPwd requestCheckLoginPwd = new RequestCheckLoginPwd();
                                // The request carries the device UID, login key, macKey and
                                // operator code from AppContext. setCredentials receives the typed
                                // password and the merchant name.
                                requestCheckLoginPwd.field5 = AppContext.getDeviceUid();
                                requestCheckLoginPwd.loginKey = AppContext.getLoginKey();
                                requestCheckLoginPwd.macKey = AppContext.getMacKey();
                                requestCheckLoginPwd.operatorCode = AppContext.getOperatorCode();
                                requestCheckLoginPwd.setCredentials(pwd, AppContext.merchantName);
                                try {
                                    ResponseBindDeviceBean responseBindDeviceBean = new CheckLoginPwdService().execute(requestCheckLoginPwd);
                                    // Only "00" continues. "04", "05", and "01" or "02" each map
                                    // to a specific toast, and any other code or a thrown
                                    // exception shows the generic request-failed text.
                                    if ("00".equals(responseBindDeviceBean.reserve1)) {
                                        handler.sendEmptyMessage(0);
                                    } else if ("04".equals(responseBindDeviceBean.reserve1)) {
                                        UiHelper.showToast(RepealCheck.this, getString(R.string.repeal_check_failed));
                                    } else if ("05".equals(responseBindDeviceBean.reserve1)) {
                                        UiHelper.showToast(RepealCheck.this, getString(R.string.repeal_order_uncalceled));
                                    } else if ("01".equals(responseBindDeviceBean.reserve1) || "02".equals(responseBindDeviceBean.reserve1)) {
                                        UiHelper.showToast(RepealCheck.this, getString(R.string.repeal_check_no_login));
                                    } else {
                                        UiHelper.showToast(RepealCheck.this, getString(R.string.request_failed));
                                    }
                                } catch (Exception ex) {
                                    UiHelper.showToast(RepealCheck.this, getString(R.string.request_failed));
                                } finally {
                                    // Runs after any outcome, so the progress dialog also goes
                                    // away on failure.
                                    UiHelper.dismissProgress();
                                }
                            }
                        }.start();
                    } else {
                        UiHelper.showNetworkError(this);
                    }
                } else {
                    UiHelper.showToast(RepealCheck.this, getString(R.string.repeal_check_input));
                }
                break;
        }
    }
}
