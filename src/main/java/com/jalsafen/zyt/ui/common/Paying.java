/*
 * Runs the settlement exchange for the connected card terminal on background threads and shows how
 * it ended. onCreate reads the field 48 text from the intent, starts a 60 s countdown and a worker
 * that packs and sends a settle request, asking the device for a MAC through getMac. When the
 * settle reply ends in 0 or 1, a sign-in follows. Its switching data is split into two key halves
 * and loaded into the device type chosen by AppContext, and then the batch and trace numbers are
 * advanced and written back to the device. Worker and device-callback threads report through
 * Handler message codes, and the countdown ends the screen with a timeout if no result shows
 * first.
 */
package com.jalsafen.zyt.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.newland.controller.Listener.DisperseWKeyListener;
import com.newland.controller.Listener.GetMACListener;
import com.newland.controller.Listener.SaveUserDataListener;
import com.newland.mtype.util.ISOUtils;
import com.jalsafen.utils.socket.NetworkException;
import com.jalsafen.utils.model.request.RequestTrans;
import com.jalsafen.utils.model.response.ResponseTransBean;
import com.jalsafen.utils.service.TransQuery;
import com.jalsafen.utils.iso8583.Iso8583Request;
import com.jalsafen.utils.iso8583.Iso8583Packer;
import com.jalsafen.utils.iso8583.Iso8583Unpacker;
import com.jalsafen.utils.iso8583.MacCallback;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.common.MacException;
import com.jalsafen.utils.iso8583.common.ISO8583Code;
import com.jalsafen.utils.iso8583.util.HexUtil;
import com.jalsafen.ydzf.R;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.UiHelper;
import com.jalsafen.zyt.data.model.DeviceType;
import com.jalsafen.zyt.data.model.ErrorKind;

import java.io.UnsupportedEncodingException;

/**
 * Implements MacCallback so the settle packer can call getMac on the worker thread, and uses
 * tradingInProgress to keep the user on this screen while that work runs.
 */
public class Paying extends Activity implements View.OnClickListener, MacCallback
{
    private RelativeLayout contentLayout;
    
    private RelativeLayout countLayout;
    
    private TextView titleView;
    
    private ImageView lineView;
    
    private TextView countDownView;
    
    private TextView secondView;
    
    private Button backButton;
    
    /**
     * Field 48 text handed over by the settlement screen under the intent key domain48; runSettle
     * sends it unchanged.
     */
    private String domainData48;
    
    /**
     * Right half of the sign-in switching data; runSignIn sets both halves before sendKeysToDevice
     * starts, and the device loaders read them later.
     */
    private String secondKeyPart;
    
    /**
     * Left half of the switching data; with an odd length the extra character goes to
     * secondKeyPart.
     */
    private String firstKeyPart;
    
    /**
     * Batch number from the sign-in reply; continueAfterKeys compares it with AppContext.batchNo
     * to choose between starting a new batch and raising the trace number.
     */
    private String newBatchNo;
    
    /**
     * Countdown that ends the screen after 60 s; each Handler message and each showResult call
     * cancel it.
     */
    private OperatorTimer operatorTimer;
    
    /**
     * True while a settle or sign-in thread is running; goBack refuses to leave while it is set,
     * and each Handler message and showResult clear it.
     */
    private boolean tradingInProgress;
    
    /**
     * MAC returned by the previous getMac call, kept so that a macResult left over from that call
     * does not end a later wait.
     */
    private String lastMac = null;
    
    /**
     * Written by device callback threads and polled by the thread waiting in getMac, so it is
     * volatile for visibility across threads.
     */
    private volatile String macResult = null;
    
    /**
     * Set by a device error callback so getMac stops waiting and returns null; getMac clears it
     * before each request.
     */
    private volatile boolean macError = false;
    
    /**
     * Built while the activity is constructed on the main thread, so handleMessage runs there and
     * may update views; background threads report only through it.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            int what = msg.what;
            
            // Any message means the background work has ended, so leaving is allowed again and the
            // countdown must not later cover the result with a timeout.
            tradingInProgress = false;
            
            if (operatorTimer != null)
            {
                operatorTimer.cancel();
            }
            
            switch (what)
            {
                // Codes: 1 success, -1 text in obj, -3 network failure, -6 and -7 MAC failures
                // chosen by MacException.errorCode, -2 sign-in or key-load failure, -102 device
                // failure.
                case 1:
                    showResult(getString(R.string.payed_success));
                    break;
                case -1:
                    showResult(msg.obj == null ? "" : (String) msg.obj);
                    break;
                case -3:
                    showResult(getString(R.string.error_code_68));
                    break;
                case -6:
                    showResult(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                    break;
                case -7:
                    showResult(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                    break;
                // After the fall-through, the -2 text shown here is replaced by the device error
                // title followed by the same obj text.
                case -2:
                    showResult(msg.obj == null ? "" : (String) msg.obj);
                    // falls through to the device error text
                // 调用设备失败
                case -102:
                    // error_call_dev gets an empty argument here and the obj detail is appended; a
                    // -102 without obj, as sendKeysToDevice sends, shows the title alone.
                    String title = getString(R.string.error_call_dev, "");
                    showResult(new StringBuilder(title).append(msg.obj == null ? "" : (String) msg.obj).toString());
                    break;
                default:
                    break;
            }
        };
    };
    
    /**
     * Puts the screen into its final state: it hides the countdown, title and line, shows btnText
     * in orange above 50 px of bottom padding, shows the back button and stops the timer. Clearing
     * tradingInProgress here lets goBack leave even when no Handler message was sent.
     */
    private void showResult(String btnText)
    {
        tradingInProgress = false;
        AppContext.firstRunFlag = true;
        contentLayout.setBackgroundResource(R.drawable.traded_success_bg);
        countLayout.setVisibility(View.INVISIBLE);
        titleView.setVisibility(View.INVISIBLE);
        lineView.setVisibility(View.INVISIBLE);
        countDownView.setText(btnText);
        countDownView.setTextColor(Color.rgb(255, 108, 0));
        countDownView.setPadding(0, 0, 0, 50);
        
        backButton.setVisibility(View.VISIBLE);
        
        if (operatorTimer != null)
        {
            operatorTimer.cancel();
        }
    }
    
    /**
     * 设备ME11
     */
    private void saveUserDataMe11(String key)
    {
        // ME11
        AppContext.newLandAdController.adSaveUserData(key, new SaveUserDataListener()
        {
            @Override
            public void result(int code)
            {
                // Code 0 becomes success message 1; any other code becomes -1, carrying the
                // call-failure title plus the text getErrorMessage gives for that code with
                // ErrorKind.NL.
                if (code == 0)
                {
                    HandlerUtil.sendMessage(handler, 1);
                }
                else
                {
                    String msgText = getString(R.string.error_call_dev, ":T105")
                            + AppContext.deviceManager.getErrorMessage(code, ErrorKind.NL);
                    HandlerUtil.sendMessage(handler, -1, msgText);
                }
            }
        });
    }
    
    /**
     * 设备C821
     */
    private void saveUserDataC821(String key)
    {
        // The no-argument callback reports success as message 1; the (int, String) callback sends
        // -102 with the error code appended to the call-failure title.
        AppContext.centermController.a(key, new com.centerm.c.b_2()
        {
            @Override
            public void h()
            {
                HandlerUtil.sendMessage(handler, 1);
            }
            
            @Override
            public void a(int errCode, String msg)
            {
                String msgText = getString(R.string.error_call_dev, ":F143") + errCode;
                HandlerUtil.sendMessage(handler, -102, msgText);
            }
        });
    }
    
    /**
     * 设备ME30
     */
    private void saveUserDataMe30(String key)
    {
        AppContext.newLandBtController.saveUserData(1, key, new SaveUserDataListener()
        {
            @Override
            public void result(int code)
            {
                // Unlike the ME11 path, a non-zero code is sent as -102 with the raw code
                // appended, not a looked-up message.
                if (code == 0)
                {
                    HandlerUtil.sendMessage(handler, 1);
                }
                else
                {
                    String msgText = getString(R.string.error_call_dev, ":D142") + code;
                    HandlerUtil.sendMessage(handler, -102, msgText);
                }
            }
        });
    }
    
    /**
     * 联迪设备M35<br>
     * 1：写入批次号
     */
    private void writeKeyLandiFirst(String key)
    {
        // First argument 0 and a 6000 limit; the no-argument callback chains to
        // writeKeyLandiSecond with AppContext.traceNo, which continueAfterKeys has already reset,
        // so batch and trace are written in that order.
        AppContext.landiController.a(0, key, new com.landicorp.b.a.a_2.bs()
        {
            @Override
            public void a()
            {
                writeKeyLandiSecond(AppContext.traceNo);
            }
            
            @Override
            public void a(int i, String s)
            {
                // Either M35 write failure ends the exchange as -102 with a fixed code text; the
                // device's own error values are not shown.
                HandlerUtil.sendMessage(handler, -102, "M35E01:9980");
            }
        }, 6000);
    }
    
    /**
     * 联迪设备M35<br>
     * 2：写入流水号
     */
    private void writeKeyLandiSecond(String key)
    {
        // Same call with first argument 1; its success is the last step of the M35 path and sends
        // message 1.
        AppContext.landiController.a(1, key, new com.landicorp.b.a.a_2.bs()
        {
            @Override
            public void a()
            {
                HandlerUtil.sendMessage(handler, 1);
            }
            
            @Override
            public void a(int i, String s)
            {
                HandlerUtil.sendMessage(handler, -102, "M35E01:99850");
            }
        }, 6000);
    }
    
    /**
     * Called from onCreate on the main thread, so the OperatorTimer is created there. Without a
     * network, or with an ME11 whose scanFlag is false, it shows the result at once and starts no
     * thread.
     */
    private void startTrade()
    {
        if (UiHelper.isNetworkAvailable(Paying.this))
        {
            if (AppContext.getCurrentDevice() == DeviceType.ME11)
            {
                if (!AppContext.scanFlag)
                {
                    tradingInProgress = false;
                    showResult(getString(R.string.device_out));
                    return;
                }
            }
            // 60000 ms in all with a tick every 1000 ms; each tick shows the whole seconds left.
            operatorTimer = new OperatorTimer(60 * 1000, 1000);
            operatorTimer.start();
            
            // Set before the worker starts so that a back press during the exchange is refused.
            tradingInProgress = true;
            
            new Thread()
            {
                public void run()
                {
                    runSettle();
                }
            }.start();
        }
        else
        {
            tradingInProgress = false;
            showResult(getString(R.string.network_not_connected));
        }
    }
    
    /**
     * For a 32-digit key the hex string grows to 16 + 16 + 16 = 48 digits, which is 24 bytes. A
     * key shorter than 16 characters makes substring throw.
     */
    private byte[] buildKeyBytes(String key)
    {
        // 前16位与其余部分之间补16个0
        String firstKeyHalf = key.substring(0, 16);
        String secondKeyHalf = key.substring(16, key.length());
        
        StringBuilder secondKeyPartBuilder = new StringBuilder(firstKeyHalf);
        secondKeyPartBuilder.append("0000000000000000");
        secondKeyPartBuilder.append(secondKeyHalf);
        
        return HexUtil.hexToBytes(secondKeyPartBuilder.toString());
    }
    
    /**
     * Runs on the worker from startTrade. It packs a settle request with this as the MacCallback,
     * so getMac can block this thread while the device computes the MAC. It then sends the packed
     * bytes through TransQuery and sorts the reply into sign-in or a Handler message.
     */
    private void runSettle()
    {
        Iso8583Request msg = new Iso8583Request();
        UnionPayBean bean = new UnionPayBean();
        msg.setTransType(ISO8583Code.SETTLE);
        // Trace, batch, terminal and store values come from shared AppContext state, which
        // continueAfterKeys advances after a successful sign-in.
        bean.setSystemsTraceAuditNumber(AppContext.traceNo);
        bean.setCardAcceptorTerminalId(AppContext.getTerminalNumber());
        bean.setCardAcceptorId(AppContext.getStoreCode());
        bean.setAdditionalData48(domainData48);
        
        bean.setCurrencyCode("156");
        bean.setMsgTypeCode("22");
        bean.setBatchNo(AppContext.batchNo);
        bean.setOperator("01 ");
        msg.setBean(bean);
        try
        {
            byte[] _msg8583 = Iso8583Packer.pack(msg, this);
            RequestTrans reqTrans = new RequestTrans();
            reqTrans.field5 = AppContext.getDeviceUid();
            reqTrans.loginKey = AppContext.getLoginKey();
            reqTrans.macKey = AppContext.getMacKey();
            reqTrans.operatorCode = AppContext.getOperatorCode();
            reqTrans.setMsg8583(_msg8583);
            
            TransQuery query = new TransQuery();
            ResponseTransBean resTrans = query.execute(reqTrans);
            
            // reserve1 is checked before the 8583 body: 00 lets the body be unpacked, 01 or 02
            // give the phone MAC text, and anything else gives the generic error text.
            if ("00".equals(resTrans.reserve1))
            {
                UnionPayBean resBean = Iso8583Unpacker.unpack(resTrans.msg8583, this);
                String settleCode = resBean.getAdditionalData48();
                // Only the last character of field 48 decides the outcome; an empty field makes
                // substring throw, which the generic Exception branch reports as -1.
                String endCode = settleCode.substring(settleCode.length() - 1, settleCode.length());
                // 结果码为0或1时，执行签到操作
                if ("0".equals(endCode) || "1".equals(endCode))
                {
                    // No message is sent on this path, so tradingInProgress stays true and the
                    // countdown keeps running through sign-in and key loading.
                    startSignInThread();
                }
                else
                {
                    String msg_ = AppContext.deviceManager.getErrorMessage(resBean.getResponseCode(), ErrorKind.TRANS);
                    HandlerUtil.sendMessage(handler, -1, msg_);
                }
            }
            else if ("01".equals(resTrans.reserve1) || "02".equals(resTrans.reserve1))
            {
                HandlerUtil.sendMessage(handler, -1, getString(R.string.error_phone_mac));
            }
            else
            {
                HandlerUtil.sendMessage(handler, -1, getString(R.string.error_other_code));
            }
        }
        catch (NetworkException e)
        {
            HandlerUtil.sendMessage(handler, -3);
        }
        catch (MacException e)
        {
            // errorCode 1 maps to -6, which shows the phone MAC text; any other code maps to -7,
            // which shows the 8583 MAC text.
            if (1 == e.errorCode)
            {
                HandlerUtil.sendMessage(handler, -6);
            }
            else
            {
                HandlerUtil.sendMessage(handler, -7);
            }
        }
        catch (Exception e)
        {
            HandlerUtil.sendMessage(handler, -1, getString(R.string.error_other_code));
        }
    }
    
    /**
     * bindViews must run before startTrade, because startTrade may call showResult, which uses the
     * views, and runSettle reads domainData48.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.paying_layout);
        bindViews();
        startTrade();
    }
    
    private void bindViews()
    {
        contentLayout = (RelativeLayout) findViewById(R.id.content);
        
        countLayout = (RelativeLayout) findViewById(R.id.count_araa);
        
        titleView = (TextView) findViewById(R.id.title);
        
        lineView = (ImageView) findViewById(R.id.line);
        
        countDownView = (TextView) findViewById(R.id.count_down);
        
        secondView = (TextView) findViewById(R.id.second);
        
        backButton = (Button) findViewById(R.id.back);
        
        backButton.setOnClickListener(this);
        
        domainData48 = getIntent().getStringExtra("domain48");
    }
    
    /**
     * Runs on the thread from startSignInThread. The sign-in request is packed, and its reply
     * unpacked, with a null MacCallback, so getMac is not handed to either. On response code 00 it
     * keeps the new batch number, splits the switching data into halves and starts loading them
     * into the device.
     */
    private void runSignIn()
    {
        Iso8583Request msg = new Iso8583Request();
        UnionPayBean bean = new UnionPayBean();
        msg.setTransType(ISO8583Code.SIGN_IN);
        bean.setSystemsTraceAuditNumber(AppContext.traceNo);
        bean.setCardAcceptorTerminalId(AppContext.getTerminalNumber());
        bean.setCardAcceptorId(AppContext.getStoreCode());
        bean.setMsgTypeCode("00");
        bean.setBatchNo(AppContext.batchNo);
        bean.setNetMngInfoCode("001");
        bean.setOperator("01 ");
        msg.setBean(bean);
        
        byte[] _msg8583 = null;
        try
        {
            _msg8583 = Iso8583Packer.pack(msg, null);
            TransQuery query = new TransQuery();
            RequestTrans reqTrans = new RequestTrans();
            reqTrans.field5 = AppContext.getDeviceUid();
            reqTrans.loginKey = AppContext.getLoginKey();
            reqTrans.macKey = AppContext.getMacKey();
            reqTrans.operatorCode = AppContext.getOperatorCode();
            reqTrans.setMsg8583(_msg8583);
            ResponseTransBean resTrans = query.execute(reqTrans);
            
            if ("00".equals(resTrans.reserve1))
            {
                UnionPayBean resBean = Iso8583Unpacker.unpack(resTrans.msg8583, null);
                if ("00".equals(resBean.getResponseCode()))
                {
                    newBatchNo = resBean.getBatchNo();
                    String switchData = resBean.getSwitchingData();
                    
                    // Integer division rounds down: 32 characters give halves of 16 and 16, and 33
                    // give 16 and 17. Null switching data throws and ends in the generic -1
                    // branch.
                    int codeLength = switchData.length();
                    int halfLength = codeLength / 2;
                    
                    // 左半截密钥码
                    firstKeyPart = switchData.substring(0, halfLength).toString();
                    
                    // 右半截密钥码
                    secondKeyPart = switchData.substring(halfLength, switchData.length());
                    // Called on this sign-in thread; it starts a further thread for the device and
                    // returns, so the final result arrives later from device callbacks.
                    sendKeysToDevice();
                }
                else
                {
                    String msg_ = AppContext.deviceManager.getErrorMessage(resBean.getResponseCode(), ErrorKind.TRANS);
                    // Sign-in failures use -2, whose handler case falls through to the device
                    // error title.
                    HandlerUtil.sendMessage(handler, -2, msg_);
                }
            }
            else if ("01".equals(resTrans.reserve1) || "02".equals(resTrans.reserve1))
            {
                HandlerUtil.sendMessage(handler, -2, getString(R.string.error_phone_mac));
            }
            else
            {
                HandlerUtil.sendMessage(handler, -2, getString(R.string.error_other_code));
            }
        }
        catch (NetworkException e)
        {
            HandlerUtil.sendMessage(handler, -3);
        }
        catch (MacException e)
        {
            if (1 == e.errorCode)
            {
                HandlerUtil.sendMessage(handler, -6);
            }
            else
            {
                HandlerUtil.sendMessage(handler, -7);
            }
        }
        catch (Exception e)
        {
            // Unlike the other failures in this method, an unexpected exception uses -1, so only
            // the generic text is shown.
            HandlerUtil.sendMessage(handler, -1, getString(R.string.error_other_code));
        }
    }
    
    /**
     * The new thread sets tradingInProgress just before runSignIn; it is normally still true from
     * startTrade.
     */
    private void startSignInThread()
    {
        new Thread()
        {
            @Override
            public void run()
            {
                tradingInProgress = true;
                runSignIn();
            }
        }.start();
    }
    
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.back:
                goBack();
                break;
        }
    }
    
    /**
     * Shared by the back button and the hardware back key. While work is running only a toast
     * appears; otherwise it opens OrderScreen and closes this screen.
     */
    private void goBack()
    {
        if (tradingInProgress)
        {
            UiHelper.showToast(this, getString(R.string.trading));
        }
        else
        {
            startActivity(new Intent(this, OrderScreen.class));
            finish();
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Volume keys are consumed with no effect, and back goes through goBack, so it is also
        // refused during trading.
        boolean result = true;
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                break;
            case KeyEvent.KEYCODE_BACK:
                goBack();
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }
    
    @Override
    protected void onDestroy()
    {
        handler = null;
        super.onDestroy();
    }
    
    /**
     * CountDownTimer calls back on the thread that created it, here the main thread via
     * startTrade, so these callbacks may update views directly.
     */
    class OperatorTimer extends CountDownTimer
    {
        public OperatorTimer(long millisInFuture, long countDownInterval)
        {
            super(millisInFuture, countDownInterval);
        }
        
        @Override
        public void onFinish()
        {
            if (operatorTimer != null)
            {
                operatorTimer.cancel();
            }
            
            // The timeout text is error_operator_timeout filled with the network error text;
            // showResult also clears tradingInProgress so back works again.
            String errorMsg = getString(R.string.error_operator_timeout, getString(R.string.error_net));
            
            Paying.this.showResult(errorMsg);
        }
        
        @Override
        public void onTick(long millisUntilFinished)
        {
            // Whole seconds, rounded down: 59500 ms left shows 59.
            long second = millisUntilFinished / 1000;
            secondView.setText(new StringBuilder(String.valueOf(second)).toString());
            // For ME11 the tick also checks scanFlag every second and ends the screen with
            // device_out as soon as it turns false.
            if (AppContext.getCurrentDevice() == DeviceType.ME11)
            {
                if (!AppContext.scanFlag)
                {
                    Paying.this.showResult(getString(R.string.device_out));
                    if (operatorTimer != null)
                    {
                        operatorTimer.cancel();
                    }
                }
            }
        }
    }
    
    /**
     * 组装MAC
     */
    @Override
    public String getMac(String macBlockContent)
    {
        // Runs on the thread that packs or unpacks the message and blocks it. Each device replies
        // through a callback that sets macResult, and the loop below waits for that value. A
        // device error callback sets macError, which ends the wait with null.
        macError = false;
        // Only ME11, M35, C821 and ME30 send a request; for any other device type nothing sets
        // macResult or macError, so the wait below runs its full length and returns lastMac.
        if (AppContext.getCurrentDevice() == DeviceType.ME11)
        {
            AppContext.newLandAdController.adGetMAC(macBlockContent, new GetMACListener()
            {
                @Override
                public void result(String s, int i)
                {
                    if (i == 0)
                    {
                        macResult = s;
                    }
                    else
                    {
                        macError = true;
                    }
                }
            });
        }
        else if (AppContext.getCurrentDevice() == DeviceType.M35)
        {
            String w0w1 = macBlockContent;
            // M35 gets the block with 16 zero hex digits appended before conversion, so a 16-digit
            // block becomes 32 digits, 16 bytes.
            AppContext.landiController.a(HexUtil.hexToBytes(new StringBuilder(w0w1).append("0000000000000000").toString()), new com.landicorp.b.a.a_2.h()
            {
                @Override
                public void a(int i, String s)
                {
                    macError = true;
                    
                }
                
                @Override
                public void a(byte[] bytes)
                {
                    try
                    {
                        // The device reply bytes are decoded as US-ASCII text to form the MAC
                        // string.
                        macResult = new String(bytes, "US-ASCII");
                    }
                    catch (UnsupportedEncodingException ex)
                    {
                    }
                }
            });
        }
        else if (AppContext.getCurrentDevice() == DeviceType.C821)
        {
            byte[] mac = com.centerm.mpos.b.d.a(macBlockContent);
            // For C821 the (int, String) callback marks an error, and the byte[] callback supplies
            // the MAC as ASCII text.
            AppContext.centermController.d(0, mac, new com.centerm.c.b_2()
            {
                @Override
                public void a(int errCode, String msg)
                {
                    macError = true;
                }
                
                @Override
                public void a(byte[] buf)
                {
                    try
                    {
                        macResult = new String(buf, "US-ASCII");
                    }
                    catch (UnsupportedEncodingException ex)
                    {
                    }
                }
            });
        }
        else if (AppContext.getCurrentDevice() == DeviceType.ME30)
        {
            AppContext.newLandBtController.getMAC(macBlockContent, new GetMACListener()
            {
                @Override
                public void result(String s, int i)
                {
                    if (i == 0)
                    {
                        macResult = s;
                    }
                    else
                    {
                        macError = true;
                    }
                }
            });
        }
        
        // Polls every 200 ms for up to 101 rounds, about 20 s in all. Only a macResult that
        // differs from lastMac, or a device error, ends the wait early; an error returns null.
        // Otherwise the previous lastMac is returned,
        // which is null if no MAC has arrived yet. An interrupt skips the counter increment, so it
        // does not use up a round.
        int i = 0;
        while (true)
        {
            if (i > 100)
            {
                break;
            }
            try
            {
                Thread.sleep(200);

                if (macResult != null && !macResult.equals(lastMac))
                {
                    lastMac = macResult;
                    break;
                }
                if (macError)
                {
                    return null;
                }
            }
            catch (InterruptedException e)
            {
                continue;
            }
            i++;
        }
        
        return lastMac;
    }
    
    /**
     * 向设备发送左右密钥码
     * 
     */
    protected void sendKeysToDevice()
    {
        // Each branch runs the device's key load on its own thread, and any exception thrown while
        // starting it becomes -102 with no detail. An ME11 whose scanFlag is false reports
        // device_out as -1 instead. Other device types start nothing, so only the countdown ends
        // the screen.
        if (AppContext.getCurrentDevice() == DeviceType.ME11)
        {
            if (!AppContext.scanFlag)
            {
                HandlerUtil.sendMessage(handler, -1, getString(R.string.device_out));
                return;
            }
            new Thread()
            {
                public void run()
                {
                    try
                    {
                        sendKeysMe11();
                    }
                    catch (Exception e)
                    {
                        HandlerUtil.sendMessage(handler, -102);
                    }
                }
            }.start();
        }
        else if (AppContext.getCurrentDevice() == DeviceType.M35)
        {
            new Thread()
            {
                public void run()
                {
                    try
                    {
                        sendKeyPartM35First();
                    }
                    catch (Exception e)
                    {
                        HandlerUtil.sendMessage(handler, -102);
                    }
                }
            }.start();
        }
        else if (AppContext.getCurrentDevice() == DeviceType.C821)
        {
            new Thread()
            {
                public void run()
                {
                    try
                    {
                        sendKeysC821();
                    }
                    catch (Exception e)
                    {
                        HandlerUtil.sendMessage(handler, -102);
                    }
                }
            }.start();
        }
        else if (AppContext.getCurrentDevice() == DeviceType.ME30)
        {
            new Thread()
            {
                public void run()
                {
                    try
                    {
                        sendKeysMe30();
                    }
                    catch (Exception e)
                    {
                        HandlerUtil.sendMessage(handler, -102);
                    }
                }
            }.start();
        }
    }
    
    /**
     * 发送密钥至设备 <br>
     * C821
     */
    protected void sendKeysC821()
    {
        // The right half fills the earlier key argument and the left half the later one, the same
        // order the other device paths use.
        byte[] b_mainKey = com.centerm.mpos.b.d.a(secondKeyPart);

        byte[] b_macKey = com.centerm.mpos.b.d.a(firstKeyPart);

        // The no-argument b() callback continues with continueAfterKeys on the callback's thread;
        // the (int, String) callback ends the exchange as -2 with a C821 prefix.
        AppContext.centermController.a(0, null, b_mainKey, b_macKey, new com.centerm.c.b_2()
        {
            @Override
            public void b()
            {
                continueAfterKeys();
            }
            
            @Override
            public void a(int errCode, String msg)
            {
                HandlerUtil.sendMessage(handler, -2, "C821E01:" + getString(R.string.error_msg_8583_mac));
            }
        });
    }
    
    /**
     * 发送密钥至设备 <br>
     * ME30
     */
    protected void sendKeysMe30()
    {
        // Both hex halves are converted to bytes, right half first; result 0 continues with
        // continueAfterKeys, and any other result sends -2.
        AppContext.newLandBtController.disperseWKey(ISOUtils.hex2byte(secondKeyPart), ISOUtils.hex2byte(firstKeyPart), 1, 3, 2,
                new DisperseWKeyListener()
                {
                    @Override
                    public void result(int i)
                    {
                        if (i == 0)
                        {
                            continueAfterKeys();
                        }
                        else
                        {
                            HandlerUtil.sendMessage(handler, -2,
                                    "ME30E01:" + getString(R.string.error_msg_8583_mac));
                        }
                    }
                });
    }
    
    /**
     * 发送密钥至设备 <br>
     * ME11
     */
    protected void sendKeysMe11()
    {
        // Same argument order, constants and result handling as the ME30 path, but sent through
        // newLandAdController.
        AppContext.newLandAdController.adDisperseWKey(ISOUtils.hex2byte(secondKeyPart), ISOUtils.hex2byte(firstKeyPart), 1, 3, 2,
                new DisperseWKeyListener()
                {
                    @Override
                    public void result(int i)
                    {
                        if (i == 0)
                        {
                            continueAfterKeys();
                        }
                        else
                        {
                            HandlerUtil.sendMessage(handler, -2,
                                    "ME30E01:" + getString(R.string.error_msg_8583_mac));
                        }
                    }
                });
    }
    
    /**
     * 向设备发送密钥码的右半截 <br>
     * M35
     */
    protected void sendKeyPartM35First()
    {
        // The right half goes first and only its success callback starts the left half, so the two
        // M35 writes never overlap.
        byte[] keyApdu = buildKeyBytes(secondKeyPart);
        AppContext.landiController.a(Byte.valueOf((byte) 0), keyApdu, new com.landicorp.b.a.a_2.au()
        {
            @Override
            public void a()
            {
                sendKeyPartM35Second();
            }
            
            @Override
            public void a(int errCode, String msg)
            {
                HandlerUtil.sendMessage(handler, -2, "M35E01:" + getString(R.string.error_msg_8583_mac));
            }
        });
    }
    
    /**
     * 向设备发送密钥码的左半截 <br>
     * M35
     */
    protected void sendKeyPartM35Second()
    {
        // This is the last M35 key write; its success starts continueAfterKeys, which then writes
        // the batch and trace numbers to the device.
        byte[] keyApdu = buildKeyBytes(firstKeyPart);
        AppContext.landiController.a(Byte.valueOf((byte) 0), keyApdu, new com.landicorp.b.a.a_2.aw()
        {
            @Override
            public void a()
            {
                continueAfterKeys();
            }
            
            @Override
            public void a(int errCode, String msg)
            {
                HandlerUtil.sendMessage(handler, -2, "M35E01:" + getString(R.string.error_msg_8583_mac));
            }
        });
    }
    
    /**
     * Runs once the working keys are loaded. If the batch number from sign-in differs from the
     * stored batchNo, a new batch starts with trace number 000001. If it is the same batch,
     * the trace number goes up by one. batchNo must be non-null and traceNo must parse as
     * an int.
     */
    public void continueAfterKeys()
    {
        // For ME11 this only checks scanFlag; if it is false the screen ends with device_out and
        // nothing is advanced or saved.
        if (AppContext.getCurrentDevice() == DeviceType.ME11)
        {
            if (!AppContext.scanFlag)
            {
                showResult(getString(R.string.device_out));
                return;
            }
        }
        else if (AppContext.getCurrentDevice() == DeviceType.M35)
        {
            // M35 keeps batch and trace on the device itself. A new batch writes the batch and
            // then trace 000001, while the same batch writes only the raised trace. Returning here
            // skips the shared code below.
            if (!AppContext.batchNo.equals(newBatchNo))
            {
                AppContext.traceNo = "000001";
                AppContext.batchNo = newBatchNo;
                writeKeyLandiFirst(newBatchNo);
            }
            else
            {
                // Example: traceNo 000045 parses to 45, and formatTraceNo(46) becomes the new
                // trace.
                int operatorCodeInt = Integer.parseInt(AppContext.traceNo);
                AppContext.traceNo = UiHelper.formatTraceNo(operatorCodeInt + 1);
                writeKeyLandiSecond(AppContext.traceNo);
            }
            return;
        }
        
        // Shared by ME11, C821 and ME30: the numbers are advanced first and then saved, so the
        // device receives the new values, and the save callback sends the final message.
        if (!AppContext.batchNo.equals(newBatchNo))
        {
            AppContext.traceNo = "000001";
            AppContext.batchNo = newBatchNo;
        }
        else
        {
            int operatorCodeInt = Integer.parseInt(AppContext.traceNo);
            AppContext.traceNo = UiHelper.formatTraceNo(operatorCodeInt + 1);
        }
        
        // ME11
        if (AppContext.getCurrentDevice() == DeviceType.ME11)
        {
            // The saved string is batchNo followed directly by traceNo, for example batch 000123
            // and trace 000046 give 000123000046.
            saveUserDataMe11(new StringBuilder(String.valueOf(AppContext.batchNo)).append(AppContext.traceNo).toString());
        }
        // C821
        else if (AppContext.getCurrentDevice() == DeviceType.C821)
        {
            saveUserDataC821(new StringBuilder(String.valueOf(AppContext.batchNo)).append(AppContext.traceNo).toString());
        }
        // ME30
        else if (AppContext.getCurrentDevice() == DeviceType.ME30)
        {
            saveUserDataMe30(new StringBuilder(String.valueOf(AppContext.batchNo)).append(AppContext.traceNo).toString());
        }
    }
}
