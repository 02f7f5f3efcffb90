/*
 * Shows a merchant dashboard with name, balance, today's amount and count, and latest payment,
 * reloading it on every resume and on pull-to-refresh. loadAccountInfo fetches and parses the data
 * on a worker thread and posts either an IndexInfo (773) or an ApiException (32) to the
 * main-thread handler. The handler clears the shared loading flag, the progress dialog and the
 * refresh spinner, then shows the data or handles the error. The loading flag is set on the main
 * thread before the worker starts, and only the handler clears it.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.text.TextUtils;
import android.widget.TextView;

import com.jalsafen.utils.bean.IndexInfo;
import com.jalsafen.utils.json.parser.ResponseParser;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.ydzf.R;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.util.UiHelper;
import com.jalsafen.zyt.util.HandlerUtil;

import java.util.HashMap;
import java.util.Map;

public class UIMyAccount extends Activity implements OnRefreshListener {
    /**
     * 商户名
     */
    private TextView merchantNameText;
    /**
     * 余额
     */
    private TextView balanceText;
    /**
     * 今日收入
     */
    private TextView todayAmountText;
    /**
     * 今日笔数
     */
    private TextView todayCountText;
    /**
     * 最近交易
     */
    private TextView lastPaymentText;

    /**
     * Prevents overlapping requests; it is set in loadAccountInfo and cleared at the start of
     * every handler message.
     */
    private boolean loading = false;

    private SwipeRefreshLayout refreshLayout;

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // The cleanup runs before the switch, so every reply, whatever its code, ends the
            // loading state and the spinner.
            loading = false;
            UiHelper.dismissProgress();
            refreshLayout.setRefreshing(false);

            switch (msg.what) {
                case 773:
                    IndexInfo info = (IndexInfo) msg.obj;
                    showAccountInfo(info);
                    break;
                case 32:
                    ApiException ex = (ApiException) msg.obj;
                    // Codes 774 and 838 take the same session-expired path. Any other error goes
                    // to handleApiError first and is shown as a toast only when that returns
                    // false.
                    if (ex.getCode() == 774) {
                        HandlerUtil.handleSessionExpired(UIMyAccount.this, ex);
                    } else if (ex.getCode() == 838) {
                        HandlerUtil.handleSessionExpired(UIMyAccount.this, ex);
                    } else if (!UiHelper.handleApiError(UIMyAccount.this, ex)) {
                        UiHelper.showToast(UIMyAccount.this, ex.getMessage());
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_account);
        initViews();
    }

    @Override
    protected void onResume() {
        // Loads before super.onResume on every return to the foreground, which includes the first
        // show after onCreate.
        loadAccountInfo();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Removes a pending load's dialog when the screen is left; loading stays true until that
        // load's reply reaches the handler.
        UiHelper.dismissProgress();
        super.onPause();
    }

    private void initViews() {
        ((TextView) findViewById(R.id.main_head_title)).setText(R.string.tab_title_main);
        balanceText = (TextView) findViewById(R.id.account_balance);
        lastPaymentText = (TextView) findViewById(R.id.last_pay_content_01);
        todayAmountText = (TextView) findViewById(R.id.trans_amount_33);
        todayCountText = (TextView) findViewById(R.id.trans_num_34);
        merchantNameText = (TextView) findViewById(R.id.merchant_name_84);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_ly_001);
        refreshLayout.setOnRefreshListener(this);
        // Alternates two colours across the four slots of the refresh animation.
        refreshLayout.setColorScheme(R.color.gray_bg, R.color.white, R.color.gray_bg, R.color.white);
    }

    /**
     * 显示账户信息
     */
    private void showAccountInfo(IndexInfo info) {
        // An empty merchant name from the server falls back to the stored one. In that case
        // the customer number is also taken from the stored one.
        if (!TextUtils.isEmpty(info.customerShortName)) {
            AppContext.setMerchantName(this, info.customerShortName);
        } else {
            // The stored customer number replaces the server's value only on this fallback path.
            info.customerShortName = AppContext.getMerchantName();
            info.customerNo = AppContext.getCustomerNo();
        }

        merchantNameText.setText(info.customerShortName);
        // Each value is formatted into its string resource; the raw server fields are shown as
        // received.
        balanceText.setText(getString(R.string.sm_text02, info.unsettledAmount));
        todayAmountText.setText(getString(R.string.sm_trans_today_amount_number, info.transAmount));
        todayCountText.setText(getString(R.string.sm_trans_today_sum_number, info.transNum));
        lastPaymentText.setText(info.settleInfo);
    }

    private void loadAccountInfo() {
        // With no network, the spinner a pull may have started is stopped here. When a load is
        // already running, the spinner stays until that load's reply arrives.
        if (!UiHelper.isNetworkAvailable(this)) {
            UiHelper.showToast(this, getString(R.string.no_net_conn));
            refreshLayout.setRefreshing(false);
            return;
        } else if (loading) {
            return;
        }

        UiHelper.showProgress(this);
        loading = true;

        Thread loadThread = new Thread() {
            public void run() {
                try {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("customerNo", AppContext.getCustomerNo());
                    params.put("osType", "ANDROID");
                    // pushId is sent only when a stored code exists.
                    if (!TextUtils.isEmpty(AppContext.getJriCode())) {
                        params.put("pushId", AppContext.getJriCode());
                    }
                    String url = "https://v.merchantapi.example/customerapp/user/getindexinfo";
                    // The stored login key is passed with the request; the parsed result is posted
                    // as message 773.
                    String content = HttpClient.post(params, AppContext.getLoginKey(), url);
                    IndexInfo info = ResponseParser.parseMerchantSummary(content);
                    HandlerUtil.sendMessage(handler, 773, info);
                } catch (ApiException ex) {
                    HandlerUtil.sendMessage(handler, 32, ex);
                } catch (Exception ex) {
                    // Any non-API failure is wrapped as ApiException(35). It then goes through
                    // handleApiError and, if that does not handle it, a toast.
                    HandlerUtil.sendMessage(handler, 32, new ApiException(35));
                }
            }
        };
        loadThread.start();
    }

    @Override
    public void onRefresh() {
        // A pull runs the same load, and the loading guard ignores it while another request is
        // still pending.
        loadAccountInfo();
    }
}
