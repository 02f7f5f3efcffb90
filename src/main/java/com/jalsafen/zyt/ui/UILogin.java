/*
 * Shows the login form, or forwards straight to UINavi when already logged in. doLogin validates
 * the input, then runs the login request on a worker thread and reduces the reply code to a
 * message number for the main-thread handler. On success the handler stores the returned keys and
 * settings through AppContext, starts a background info sync, and opens UINavi. checkInput, the
 * worker and the handler share the username, password, loginResult and loginInProgress fields:
 * checkInput fills the credentials before the thread starts, and the worker sets loginResult
 * before it sends the success message.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.jalsafen.utils.model.request.RequestUserLogin;
import com.jalsafen.utils.model.response.ResponseLefuTongLoginBean;
import com.jalsafen.utils.service.LefuTongLoginService;
import com.jalsafen.utils.socket.NetworkException;
import com.jalsafen.utils.json.parser.ResponseParser;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.ydzf.R;
import com.jalsafen.app.ActivityStack;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.util.UiHelper;
import com.jalsafen.zyt.ui.common.RegisterStep1;

import java.util.HashMap;
import java.util.Map;

public class UILogin extends Activity implements OnClickListener {
    private EditText usernameEdit;
    private EditText passwordEdit;

    private String username;
    private String password;

    private ResponseLefuTongLoginBean loginResult;

    /**
     * Blocks a second submit while a request is pending. It is set in doLogin and cleared when the
     * handler receives any reply.
     */
    private boolean loginInProgress = false;

    private Handler handler = new Handler() {

        // Every reply first removes the progress dialog and clears the in-progress flag, so a new
        // attempt is possible after any outcome. The message codes are 0 for success, -1 for an
        // unknown user, -2 for a server error and -3 for a connection error.
        public void handleMessage(Message msg) {
            UiHelper.dismissProgress();
            loginInProgress = false;

            switch (msg.what) {
                case 0:// 登录成功
                    UiHelper.showToast(UILogin.this, getString(R.string.login_success));

                    // Saves the username that was just accepted, and initViews pre-fills it on the
                    // next visit.
                    AppContext.setUserName(UILogin.this, username);

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    // Reads loginResult, which the worker thread assigned before it sent message
                    // 0.
                    enterMainPage();
                    break;
                case -1:// 用户不存在
                    UiHelper.showToast(UILogin.this, getString(R.string.login_failed_user_no_exist));
                    break;
                case -2:// 服务器异常
                    UiHelper.showToast(UILogin.this, getString(R.string.error_final_server));
                    break;
                case -3:// 网络连接异常
                    UiHelper.showNetworkError(UILogin.this);
                    break;

            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_regiest: {
                Intent intent = new Intent(this, RegisterStep1.class);
                startActivity(intent);
            }
                break;
            case R.id.login_btn_001:
                doLogin();
                break;
            case R.id.find_pwd_001:
                Intent i = new Intent(this, UIFindPwd.class);
                startActivity(i);
                break;
            case R.id.find_usrname_001:
                Intent b = new Intent(this, UIFindUserName.class);
                startActivity(b);
                break;

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        ActivityStack activtyStack = ActivityStack.getInstance();
        activtyStack.addActivity(this);
        // When already logged in this starts UINavi and finishes, but initViews below still runs
        // because there is no return.
        if (AppContext.isLoggedIn()) {
            Intent intent = new Intent(this, UINavi.class);
            startActivity(intent);
            finish();
        }

        initViews();
    }

    private void initViews() {
        usernameEdit = (EditText) findViewById(R.id.login_username_et_001);
        // Pre-fills the stored username and moves the cursor to its end, using the length of that
        // same stored value.
        usernameEdit.setText(AppContext.getUserName());
        usernameEdit.setSelection(AppContext.getUserName().length());
        passwordEdit = (EditText) findViewById(R.id.login_pwd_et_001);

        findViewById(R.id.login_btn_001).setOnClickListener(this);
        findViewById(R.id.find_pwd_001).setOnClickListener(this);
        findViewById(R.id.find_usrname_001).setOnClickListener(this);
        findViewById(R.id.login_regiest).setOnClickListener(this);
    }

    private void enterMainPage() {
        if (AppContext.forceLogoutFlag) {
            AppContext.forceLogoutFlag = false;
        }
        // 保存重要信息，APP全局使用
        AppContext.setCustomerNo(this, loginResult.customerNo);
        AppContext.setLoginToken(this, loginResult.lefuTongLoginKey);
        AppContext.setLoginKey(this, loginResult.loginKey);
        AppContext.setMacKey(this, loginResult.macKey);
        AppContext.setLoggedIn(this, true);// 是否登录
        // 运营商变化时重置相关状态
        if (!AppContext.getOperatorCode().equals(loginResult.operatorCode)) {
            AppContext.setPiuFlag(this, false);
            AppContext.setXirFlag(this, false);
            AppContext.setOperatorCode(this, loginResult.operatorCode);
            AppContext.registerAllDevices(this);
        }
        // mcc and bindFlag overwrite stored values only when they are non-empty; a bindFlag of "Y"
        // stores true, and any other non-empty value stores false.
        if (!TextUtils.isEmpty(loginResult.mcc)) {
            AppContext.setMccCode(this, loginResult.mcc);
        }
        if (!TextUtils.isEmpty(loginResult.bindFlag)) {
            AppContext.setDbFlag(this, "Y".equals(loginResult.bindFlag));
        }
        AppContext.setDeviceTypes(this, loginResult.deviceTypes);
        AppContext.loginFlag = true;
        AppContext.printFlag = true;

        // Starts the sync in the background and continues at once, so navigation does not wait for
        // the sync to finish.
        syncUserInfo();
        Intent intent = new Intent(this, UINavi.class);
        startActivity(intent);
        finish();
    }

    private void doLogin() {
        // Input is checked first because checkInput also fills the username and password fields
        // that the worker thread reads.
        if (!checkInput()) {
            return;
        }
        if (!UiHelper.isNetworkAvailable(this)) {
            UiHelper.showToast(this, getString(R.string.no_net_conn));
            return;
        }
        if (loginInProgress) {
            return;
        }

        // The flag and the progress dialog are set on the main thread before the thread starts, so
        // a quick second tap finds the flag already set.
        loginInProgress = true;
        UiHelper.showProgress(this);

        // 开启线程登录
        Thread loginThread = new Thread() {
            public void run() {
                RequestUserLogin loginReq = new RequestUserLogin();
                loginReq.field5 = AppContext.getDeviceUid();
                loginReq.setUserCredentials(username, password);
                LefuTongLoginService loginService = new LefuTongLoginService();
                try {
                    loginResult = loginService.execute(loginReq);
                    // Reduces reserve1 to a message: "00" gives 0, "01" and "02" both give -1, and
                    // "99" or any other value, including null, gives -2.
                    if ("00".equals(loginResult.reserve1)) {
                        handler.sendEmptyMessage(0);
                    } else if ("01".equals(loginResult.reserve1)) {
                        handler.sendEmptyMessage(-1);
                    } else if ("02".equals(loginResult.reserve1)) {
                        handler.sendEmptyMessage(-1);
                    } else if ("99".equals(loginResult.reserve1)) {
                        handler.sendEmptyMessage(-2);
                    } else {
                        handler.sendEmptyMessage(-2);
                    }
                } catch (NetworkException ex) {
                    handler.sendEmptyMessage(-3);
                } catch (Exception ex) {
                    handler.sendEmptyMessage(-3);
                } catch (Error err) {
                    loginInProgress = false;
                    throw err;
                }
            }
        };
        loginThread.start();
    }

    private boolean checkInput() {
        // The username is trimmed only for the emptiness test; the untrimmed text is validated and
        // sent. A whitespace-only password is rejected, and any other password is sent as typed.
        username = usernameEdit.getText().toString();
        if (TextUtils.isEmpty(username.trim())) {
            UiHelper.showToast(this, getString(R.string.login_usname_hint));
            return false;
        } else if (!UiHelper.isValidUsername(username)) {
            UiHelper.showToast(this, getString(R.string.login_usname_invalid_hint));
            return false;
        }

        password = passwordEdit.getText().toString();
        if (TextUtils.isEmpty(password.trim())) {
            UiHelper.showToast(this, getString(R.string.login_pwd_hint));
            return false;
        }
        return true;
    }

    // 后台请求数据，缓存结果及请求时间
    private void syncUserInfo() {
        // Runs in the background and ignores failures. The raw content is saved before parsing, so
        // a parse error leaves the new content stored but cacheMap and the sync time unchanged.
        Thread thread = new Thread() {
            public void run() {
                try {
                    // These values were stored by enterMainPage before this thread started, so the
                    // request uses the operator code and login key from this login.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("oc", AppContext.getOperatorCode());
                    params.put("lk", AppContext.getLoginKey());
                    params.put("pm", AppContext.getDeviceUid());
                    String url = "https://app.payservice.example/mes/emc/c";
                    String content = HttpClient.post(params, "", url);
                    AppContext.setTerminalEjCode(UILogin.this, content);
                    AppContext.cacheMap = ResponseParser.parseExceptionMessages(content);
                    AppContext.setTransactionTime(UILogin.this,System.currentTimeMillis());
                } catch (Exception e) {
                }

            }
        };
        thread.start();
    }
}
