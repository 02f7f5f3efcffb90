/*
 * Final registration step: the user confirms a phone number, requests and enters an SMS code,
 * picks products and sets a password, then the registration data held in AppContext.registerInfo
 * is uploaded. Network work runs on plain threads that report back only through message codes to
 * the handler field, and that handler does all UI updates: product list loaded, code received,
 * success, delayed jump to login, and errors wrapped as ApiException. checkInput depends on state
 * the handler fills in, so an SMS code reply must be handled before registration can pass. A
 * countdown driven by self-reposting handler messages blocks repeat code requests while it runs.
 */
package com.jalsafen.zyt.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.jalsafen.utils.bean.NameValue;
import com.jalsafen.utils.json.parser.ResponseParser;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.utils.net.http.HttpRequest;
import com.jalsafen.ydzf.R;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.ui.UILogin;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.UiHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 注册界面第三步
 */
public class RegisterStep3 extends Activity implements View.OnClickListener {

    private Button smsButton;
    private EditText phoneEdit;
    private EditText pwdEdit;
    private EditText checkPwdEdit;
    private EditText smsCodeEdit;
    /**
     * Code returned by the server for the last SMS request. checkInput requires the typed code to
     * equal it, and it is reset to empty when an error with code 1088 arrives.
     */
    private String verifyCode;
    /**
     * Contents of the phone field at the moment the SMS code reply was handled. Registration is
     * refused unless the field still holds this same number.
     */
    private String phoneNumber;

    /**
     * Name/value pairs parsed from the product-list reply. They are written by the loader thread
     * and read on the main thread after message 1093.
     */
    private List<NameValue> products;

    /**
     * Same length and order as products. Slot i holds product i's value when its box is checked
     * and stays null otherwise.
     */
    private String[] selectedProducts;

    /**
     * 60秒倒计时
     */
    private boolean countdownActive = false;
    /**
     * countdownRunning blocks a second start while ticks are pending. countdownActive is what the
     * tick handler checks, so clearing it through stopCountdown ends the countdown on the next
     * tick.
     */
    private boolean countdownRunning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews looks up its views, and restoreUserInfo needs
        // phoneEdit, which initViews assigns.
        setContentView(R.layout.regist_layout_3);
        initViews();
        restoreUserInfo();
    }

    @Override
    protected void onPause() {
        // Closes the progress dialog opened by doRegister so it doesn't stay up once this screen
        // leaves the foreground.
        UiHelper.dismissProgress();
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (4 == keyCode) {
            return true;// 直接屏蔽返回键
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * 初始化控件，注册监听器
     */
    private void initViews() {
        ((TextView) findViewById(R.id.main_head_title))
                .setText(R.string.regist_title_one);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        findViewById(R.id.regist_step03).setOnClickListener(this);
        phoneEdit = (EditText) findViewById(R.id.phone_num);
        pwdEdit = (EditText) findViewById(R.id.your_pwd);
        checkPwdEdit = (EditText) findViewById(R.id.check_pwd);
        smsButton = (Button) findViewById(R.id.get_sms_code);
        smsButton.setOnClickListener(this);
        smsCodeEdit = (EditText) findViewById(R.id.sms_code);

        // Starts the product-list request at once. The checkboxes are built later, when the
        // handler receives message 1093.
        loadProductList();
    }

    /**
     * 查询产品清单
     */
    private void loadProductList() {
        new Thread() {
            @Override
            public void run() {
                try {
                    // Posts with no form parameters, and the reply is parsed into products on this
                    // worker thread.
                    String responseBody = HttpClient.post(null, "YOUR_LOGIN_KEY", "http://app.payment.example/mes/murc/qpt");
                    products = ResponseParser.parseNamePairs(responseBody);
                    HandlerUtil.sendMessage(handler, 1093);
                } catch (ApiException ex) {
                    // Server-reported errors go to the handler unchanged, while any other
                    // exception is replaced by ApiException(35). Either way, message 32 carries an
                    // ApiException.
                    HandlerUtil.sendMessage(handler, 32, ex);// 其它错误
                } catch (Exception ex) {
                    HandlerUtil.sendMessage(handler, 32, new ApiException(35));// 其它错误
                }
            }
        }.start();
    }

    /**
     * 生成动态的CheckBox列表
     */
    private void showProductList() {
        // A failed or empty list hides the whole product group. collectSelectedProducts then
        // leaves selectedProducts null, so no product options are sent.
        if (products == null || products.isEmpty()) {
            findViewById(R.id.productNameCheckedGroup).setVisibility(View.GONE);
            return;
        }
        findViewById(R.id.productNameCheckedGroup).setVisibility(View.VISIBLE);

        LinearLayout holder = (LinearLayout) findViewById(R.id.productNameChecked);
        for (NameValue product : products) {
            CheckBox checkBox = new CheckBox(this);
            checkBox.setText(product.name);
            checkBox.setTextColor(Color.BLACK);
            checkBox.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            // The product value is kept in the tag, and collectSelectedProducts reads it back from
            // checked boxes.
            checkBox.setTag(product.value);
            // The product with this value starts checked, though the user can clear it.
            if ("S20150402002".equals(product.value)) {
                checkBox.setChecked(true);
            }
            LayoutParams lp = new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            checkBox.setLayoutParams(lp);
            holder.addView(checkBox, lp);
        }
    }

    /**
     * 记录被选中的产品
     */
    private void collectSelectedProducts() {
        if (products == null || products.isEmpty()) {
            return;
        }

        // Rebuilt on every checkInput call, so choices from an earlier attempt don't linger.
        selectedProducts = new String[products.size()];
        LinearLayout holder = (LinearLayout) findViewById(R.id.productNameChecked);
        for (int i = 0; i < products.size(); i++) {
            // Assumes the holder's child at index i is the checkbox made for product i. This holds
            // because showProductList adds one box per product in list order.
            CheckBox checkBox = (CheckBox) holder.getChildAt(i);
            if (checkBox.isChecked()) {
                selectedProducts[i] = (String) checkBox.getTag();
            }
        }
    }

    /**
     * 判断密码强度
     *
     * @return 0表示长度不在8到16位之间，-100表示缺少数字或字母，100表示符合要求
     */
    private int getPasswordStrength(String pwd) {
        // Length is checked first, so for example "abc123" (6 chars) returns 0 without scanning.
        if (pwd.length() < 8 || pwd.length() > 16) {
            return 0;
        }

        boolean hasNum = false;
        boolean hasWord = false;
        // Only ASCII digits and ASCII letters count: "abcdefgh" gives -100 and "abc12345" gives
        // 100. Symbols neither help nor hurt.
        for (int i = 0; i < pwd.length(); i++) {
            char c = pwd.charAt(i);
            if (c >= '0' && c <= '9') {
                hasNum = true;
            }

            if (c >= 'A' && c <= 'Z') {
                hasWord = true;
            }

            if (c >= 'a' && c <= 'z') {
                hasWord = true;
            }
        }
        if (!hasNum || !hasWord) {
            return -100;
        }
        return 100;
    }

    /**
     * 开始倒计时
     */
    private void startCountdown() {
        // Ignored while a countdown is running. Old tick messages are removed before the first
        // tick with arg1 60 is sent, so only one chain is live; the handler then reposts arg1 - 1
        // every second down to 0.
        if (!countdownRunning) {
            countdownRunning = true;
            countdownActive = true;
            Message msg = new Message();
            msg.what = 50;
            msg.arg1 = 60;
            handler.removeMessages(50);
            handler.sendMessage(msg);
        }
    }

    /**
     * 停止倒计时
     */
    private void stopCountdown() {
        // Doesn't touch the button or pending messages. The handler sees countdownActive false on
        // the next tick, removes the remaining ticks and restores the button.
        countdownRunning = false;
        countdownActive = false;
    }

    /**
     * 验证密码
     */
    private boolean validatePasswords(String pwd, String confirmPwd) {
        // All three checks run, so several toasts can appear for one attempt. The result is true
        // only if none failed.
        boolean isOK = true;
        // 检查密码与确认密码是否一致
        if (!pwd.equals(confirmPwd)) {
            UiHelper.showToast(this, getString(R.string.input_not_equal));
            isOK = false;
        }
        // 检查密码格式
        if (getPasswordStrength(pwd) == 0) {
            UiHelper.showToast(this, getString(R.string.input_8_16));
            isOK = false;
        }
        if (getPasswordStrength(pwd) == -100) {
            UiHelper.showToast(this, getString(R.string.input_num_letter));
            isOK = false;
        }
        return isOK;
    }

    /**
     * 默认填充用户手机号
     */
    private void restoreUserInfo() {
        // Without registration data from the earlier steps, the screen closes at once.
        if (AppContext.registerInfo == null) {
            finish();
            return;
        }
        // 显示用户手机号
        phoneEdit.setText(AppContext.registerInfo.phoneNumber);
        checkPwdEdit.setText("");
    }

    private void requestSmsCode() {
        new Thread() {
            @Override
            public void run() {
                try {
                    Map<String, String> postParams = new HashMap<String, String>();
                    // Sends the number currently in the field as pn. The code parsed from the
                    // reply is handed to the handler as message 1081.
                    postParams.put("pn", phoneEdit.getText().toString());
                    String responseBody = HttpClient.post(postParams, "YOUR_LOGIN_KEY", "http://app.payment.example/mes/murc/svc");
                    String verifyCode = ResponseParser.parseVerifyCode(responseBody);
                    HandlerUtil.sendMessage(handler, 1081, verifyCode);
                } catch (ApiException ex) {
                    HandlerUtil.sendMessage(handler, 32, ex);// 其它错误
                } catch (Exception ex) {
                    HandlerUtil.sendMessage(handler, 32, new ApiException(35));// 其它错误
                }
            }
        }.start();
    }

    /**
     * 提交注册
     */
    private void doRegister() {
        // checkInput shows its own toast on failure, so nothing else is reported here.
        if (checkInput()) {
            // registering is set on the main thread before the worker starts and cleared in the
            // worker's finally block. A second tap during the upload therefore shows the
            // in-progress toast instead of sending again.
            if (!registering) {
                registering = true;
                UiHelper.showProgress(this);
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            // Builds one request: text fields from registerInfo, one "po" field
                            // per selected product, three picture files by path, and a loginKey
                            // header.
                            HttpRequest request = new HttpRequest("http://app.payment.example/mes/murc/rg", "android");

                            List<HttpRequest.RequestParam> formParams = new ArrayList<HttpRequest.RequestParam>();
                            formParams.add(request.new RequestParam("cn", AppContext.registerInfo.customerName));
                            formParams.add(request.new RequestParam("IDUN", AppContext.registerInfo.userName));
                            formParams.add(request.new RequestParam("IDN", AppContext.registerInfo.idCard));
                            formParams.add(request.new RequestParam("IDA", AppContext.registerInfo.idCardAddress));

                            formParams.add(request.new RequestParam("cc", AppContext.registerInfo.cityCode));
                            formParams.add(request.new RequestParam("pc", AppContext.registerInfo.provinceCode));
                            // checkInput has already overwritten this with the number the SMS code
                            // was received for.
                            formParams.add(request.new RequestParam("pn", AppContext.registerInfo.phoneNumber)); // 手机号码
                            formParams.add(request.new RequestParam("lp", AppContext.registerInfo.loginPassword));
                            formParams.add(request.new RequestParam("bc", AppContext.registerInfo.bankCode));
                            formParams.add(request.new RequestParam("obn", AppContext.registerInfo.branchName));
                            formParams.add(request.new RequestParam("csn", AppContext.registerInfo.cardNumber));
                            formParams.add(request.new RequestParam("cbc", AppContext.registerInfo.branchCode));
                            formParams.add(request.new RequestParam("bcn", AppContext.registerInfo.bankName));

                            if (selectedProducts != null) {
                                for (String selectedProduct : selectedProducts) {
                                    // Skips the null slots collectSelectedProducts leaves for
                                    // unchecked products.
                                    if (!TextUtils.isEmpty(selectedProduct)) {
                                        formParams.add(request.new RequestParam("po", selectedProduct)); // 产品选项
                                    }
                                }
                            }
                            request.setFormParams(formParams);

                            Map<String, String> fileParams = new HashMap<String, String>();
                            fileParams.put("IDF", AppContext.registerInfo.positivePicPath);
                            fileParams.put("IDB", AppContext.registerInfo.contraryPicPath);
                            fileParams.put("IDH", AppContext.registerInfo.holderPicPath);
                            request.setFileParams(fileParams);

                            Map<String, String> headerParams = new HashMap<String, String>();
                            headerParams.put("loginKey", "YOUR_LOGIN_KEY");
                            request.setHeaders(headerParams);
                            HttpRequest.HttpResponse response = request.execute();
                            // On 200 the body goes through ResponseParser.requireSuccess before
                            // success is signalled. Anything it throws lands in the catch blocks
                            // below instead of producing message 1089.
                            if (200 == response.statusCode) {
                                ResponseParser.requireSuccess(response.body);
                                HandlerUtil.sendMessage(handler, 1089);
                            } else if (504 == response.statusCode) {
                                HandlerUtil.sendMessage(handler, 32, new ApiException(36));// HTTP超时
                            } else {
                                HandlerUtil.sendMessage(handler, 32, new ApiException(35));// 其它错误
                            }
                        } catch (ApiException ex) {
                            HandlerUtil.sendMessage(handler, 32, ex);// 其它错误
                        } catch (Exception ex) {
                            HandlerUtil.sendMessage(handler, 32, new ApiException(35));// 其它错误
                        } finally {
                            // Runs whatever the outcome, which lets the user retry after an error.
                            registering = false;
                        }
                    }
                }.start();
            } else {
                UiHelper.showToast(this, getString(R.string.regist_ing_msg));
            }
        }
    }

    /**
     * 检查注册信息
     */
    private boolean checkInput() {
        if (AppContext.registerInfo == null) {
            return false;
        }
        // Collected before any field check, so selectedProducts reflects the boxes even when
        // validation later fails.
        collectSelectedProducts();

        if (TextUtils.isEmpty(phoneEdit.getText().toString())) {
            UiHelper.showToast(this, getString(R.string.fd_phone_hint));

        } else if (!UiHelper.isPhoneNumber(phoneEdit.getText().toString())) {
            UiHelper.showToast(this, getString(R.string.fu_new_phone_err_tips));

        } else if (!TextUtils.equals(phoneEdit.getText().toString(), phoneNumber)) {
            UiHelper.showToast(this, getString(R.string.regist_phone_num_rules1)); //手机号码输入不一致

        } else if (TextUtils.isEmpty(smsCodeEdit.getText().toString())) {
            UiHelper.showToast(this, getString(R.string.regist_sms_code_hint));

        } else if (!TextUtils.equals(verifyCode, smsCodeEdit.getText().toString())) {
            UiHelper.showToast(this, getString(R.string.regist_sms_code_not_match));

        } else {
            // These two toasts don't stop validation; validatePasswords still decides, and an
            // empty password also fails its length check there.
            if (TextUtils.isEmpty(pwdEdit.getText().toString())) {
                UiHelper.showToast(this, getString(R.string.regist_pwd_hint));
            }
            if (TextUtils.isEmpty(checkPwdEdit.getText().toString())) {
                UiHelper.showToast(this, getString(R.string.regist_check_pwd_tips));
            }
            if (validatePasswords(pwdEdit.getText().toString(), checkPwdEdit.getText().toString())) {

                AppContext.registerInfo.phoneNumber = phoneNumber;
                // The stored password is what UiHelper.encodePassword returns, not the typed text.
                AppContext.registerInfo.loginPassword = UiHelper.encodePassword(pwdEdit.getText().toString());

                return true;
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                // The header back button goes to step 2 explicitly, since the hardware back key is
                // swallowed in onKeyDown.
                startActivity(new Intent(this, RegisterStep2.class));
                finish();
                break;
            case R.id.get_sms_code:
                if (TextUtils.isEmpty(phoneEdit.getText().toString())) {
                    UiHelper.showToast(this, getString(R.string.fd_phone_hint));
                } else if (!UiHelper.isPhoneNumber(phoneEdit.getText().toString())) {
                    UiHelper.showToast(this, getString(R.string.fu_new_phone_err_tips));
                } else {
                    // While the countdown runs, taps do nothing. A new code can only be requested
                    // once the countdown reaches 0 or stopCountdown ends it.
                    if(!countdownRunning) {
                        startCountdown();
                        requestSmsCode();
                    }
                }
                break;
            case R.id.regist_step03:
                // Registration is attempted only when UiHelper reports a network; otherwise its
                // network-error message is shown.
                if (UiHelper.isNetworkAvailable(this)) {
                    doRegister();
                } else {
                    UiHelper.showNetworkError(this);
                }
                break;
        }
    }

    private boolean registering = false;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 50: // 倒计时
                    // Each tick shows the remaining seconds and disables the button. Starting from
                    // 60, the button reads 60, 59, ... 0 one second apart and is re-enabled when
                    // the 0 tick arrives, about 60 seconds later.
                    if (countdownActive) {
                        countdownRunning = true;
                        smsButton.setText(getString(R.string.fu_veri_minute, msg.arg1));
                        smsButton.setEnabled(false);
                        if (msg.arg1 > 0) {
                            Message nextMsg = new Message();
                            nextMsg.arg1 = msg.arg1 - 1;
                            nextMsg.what = 50;
                            handler.sendMessageDelayed(nextMsg, 1000);
                        } else {
                            countdownRunning = false;
                            smsButton.setText(R.string.regist_sms_code_s);
                            smsButton.setEnabled(true);
                        }
                    } else {
                        try {
                            // For an inactive countdown, queued ticks are dropped and the button
                            // is restored.
                            handler.removeMessages(50);
                        } catch (Exception e) {
                        }
                        countdownRunning = false;
                        smsButton.setText(R.string.regist_sms_code_s);
                        smsButton.setEnabled(true);
                    }
                    break;

                case 1093: // 产品清单已加载
                    showProductList();
                    break;

                case 1081: // 验证码已获取
                    // The number is read from the field when the reply is handled, and checkInput
                    // later compares the field against this value.
                    phoneNumber = phoneEdit.getText().toString();
                    verifyCode = (String) msg.obj;
                    UiHelper.showToast(RegisterStep3.this, getString(R.string.fu_veri_code_succ_tip));
                    break;

                case 1089: // 注册成功
                    UiHelper.dismissProgress();
                    // Registration data is cleared, so a later visit to this screen closes itself
                    // in restoreUserInfo. The login screen opens a second later through message
                    // 51.
                    AppContext.registerInfo = null;
                    UiHelper.showToast(RegisterStep3.this, getString(R.string.regist_result_1));
                    handler.sendEmptyMessageDelayed(51, 1000);
                    break;

                case 51: // 跳转到登录界面
                    startActivity(new Intent(RegisterStep3.this, UILogin.class));
                    finish();
                    break;

                case 32: // 其它异常
                    UiHelper.dismissProgress();
                    // Every sender of message 32 in this class puts an ApiException in obj.
                    ApiException ex = (ApiException) msg.obj;
                    // Code 1088 clears the stored code so the typed code can no longer match. Code
                    // 1090 ends the countdown so the button is usable again. Both cases still go
                    // on to handleApiError below.
                    if (ex.getCode() == 1088) {
                        verifyCode = "";
                        UiHelper.showToast(RegisterStep3.this, ex.getMessage());
                    }
                    if (ex.getCode() == 1090) {
                        stopCountdown();
                        UiHelper.showToast(RegisterStep3.this, ex.getMessage());
                    }
                    // handleApiError is given the error first, and the raw message is toasted only
                    // when it returns false.
                    if (!UiHelper.handleApiError(RegisterStep3.this, ex)) {
                        UiHelper.showToast(RegisterStep3.this, ex.getMessage());
                    }
                    // 不退出
                    break;

            }
        }

    };

}
