/*
 * Lets the user find an M188 Bluetooth card reader, or reconnect to one saved earlier, then either
 * finishes or reads the reader's KSN to decide whether initialization is needed. Search, connect
 * and KSN reads run on worker threads through the shared AppContext.bbposBtController. Most
 * callbacks report back by posting a numbered message to the handler, which changes the views on
 * the main thread. Positive codes mark progress, and negative codes (-100, -300, -400) carry an
 * error text for showError. The searching and connecting flags are read and written from both
 * threads; they gate stopSearch, item taps and the disconnect on back.
 */
package com.jalsafen.zyt.bbpos.bt;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bbpos.wisepad.WisePadController;
import com.jalsafen.ydzf.R;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.adptr.list.SearchListAdapter;
import com.jalsafen.zyt.bbpos.ConnectCallback;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.UiHelper;
import com.jalsafen.zyt.data.model.ConnectType;
import com.jalsafen.zyt.data.model.DeviceInfo2;
import com.jalsafen.zyt.data.model.DeviceType;

import java.util.Hashtable;
import java.util.List;

/**
 * Behaviour after a connect depends on the REQUEST_CODE extra read in onCreate, so callers choose
 * the path by the code they pass.
 */
public class BtSearchBTbbpos extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private Button startButton;
    private ProgressBar progressBar;
    private TextView statusText;
    private ImageView waitingImage;
    private ListView deviceList;
    private SearchListAdapter deviceAdapter;
    /**
     * 0 when the extra is absent. Codes 200 to 205 finish right after connecting, 83474 and 90483
     * return the serial to the caller, and any other value goes through the new-device check in
     * requestKsn.
     */
    private int requestCode;
    private boolean searching = false;
    private boolean connecting = false;
    private double timeoutSeconds = 10;

    /**
     * Created as a field, so it binds to the main thread's looper. msg.what selects the step, and
     * msg.obj holds a DeviceInfo2 for 100 or an error text for the negative codes.
     */
    private Handler handler = new Handler() {
        /*
         * (non-Javadoc)
         *
         * @see android.os.Handler#handleMessage(android.os.Message)
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 100:
                // Rows are appended one by one as the search callback posts them.
                deviceAdapter.addEntity((DeviceInfo2) msg.obj);

                break;
            case 200:
                searching = false;
                startButton.setText(R.string.search_bt_again);
                progressBar.setVisibility(View.GONE);
                break;
            case 300:
                handleConnectResult();
                break;
            case 400:
                UiHelper.dismissProgress();
                UiHelper.showToast(BtSearchBTbbpos.this,
                        getString(R.string.search_conn_succ));
                // Reached only when requestKsn finds a known, already active device, so no
                // initialization screen is shown.
                AppContext
                        .setCurrentDevice(
                                BtSearchBTbbpos.this,
                                DeviceType.M188);
                finish();

                break;
            case -100:
                searching = false;
                startButton.setText(R.string.search_bt_again);
                progressBar.setVisibility(View.GONE);
                // A null obj becomes an empty text, so showError still hides the search controls.
                showError(msg.obj == null ? "" : (String) msg.obj);
                break;
            case -300:
                UiHelper.dismissProgress();
                showError(msg.obj == null ? "" : (String) msg.obj);
                break;
            case -400:
                UiHelper.dismissProgress();
                showError(msg.obj == null ? "" : (String) msg.obj);
                break;
            default:
                break;

            }

        }
    };
    /**
     * Set from the saved M188 Bluetooth record in onCreate or from the tapped row, and saved again
     * by handleConnectResult or requestKsn once the connect succeeds.
     */
    private DeviceInfo2 connectedDevice;

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this runs ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search_bt_conn);

        TextView title = (TextView) findViewById(R.id.title_serach_bt);
        statusText = (TextView) findViewById(R.id.to_link_bt);
        deviceList = (ListView) findViewById(R.id.choose_blue_listview);
        progressBar = (ProgressBar) findViewById(R.id.choose_blue_progress_bar);
        startButton = (Button) findViewById(R.id.choose_blue_start);
        waitingImage = (ImageView) findViewById(R.id.waiting_link_bt);
        requestCode = getIntent().getIntExtra("REQUEST_CODE", 0);
        // With a saved device the list is skipped: only its name and the waiting animation are
        // shown, and a connect starts at once.
        connectedDevice = AppContext.getDeviceInfo(BtSearchBTbbpos.this,
                DeviceType.M188, ConnectType.BLUETOOTH);
        if (connectedDevice != null) {
            title.setText(R.string.search_conn_ing);
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(connectedDevice.deviceName);
            waitingImage.setVisibility(View.VISIBLE);
            deviceList.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            startButton.setVisibility(View.GONE);
            connectDevice(connectedDevice);
        } else {
            title.setText(R.string.search_and_conn);
            waitingImage.setVisibility(View.GONE);
            deviceList.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            startButton.setVisibility(View.VISIBLE);
            // The adapter, item listener and start button are wired only on this path, so
            // deviceAdapter stays null when reconnecting to a saved device.
            deviceAdapter = new SearchListAdapter(this);
            deviceList.setAdapter(deviceAdapter);
            deviceList.setOnItemClickListener(this);
            startButton.setOnClickListener(this);
        }

    }

    /**
     * Puts the UI into the searching state on the main thread, then calls searchDevices on a
     * worker thread. Found devices, errors and the timeout all come back through the handler.
     */
    private void startSearch() {
        startButton.setText(R.string.search_bt_stop);
        progressBar.setVisibility(View.VISIBLE);
        searching = true;
        new Thread() {
            @Override
            public void run() {
                try {
                    AppContext.bbposBtController.searchDevices(
                            new DeviceSearchCallback() {

                                @Override
                                public void onDevicesFound(int deviceType,
                                        List<BluetoothDevice> devices) {
                                    // Only lists reported with deviceType 0 are used. Each
                                    // BluetoothDevice becomes an M188 Bluetooth DeviceInfo2
                                    // holding its name and hardware address, posted separately as
                                    // message 100.
                                    if (deviceType == 0
                                            && deviceAdapter != null) {
                                        for (int i = 0; i < devices.size(); i++) {
                                            DeviceInfo2 foundDevice = new DeviceInfo2(
                                                    DeviceType.M188,
                                                    ConnectType.BLUETOOTH);
                                            foundDevice.deviceName = devices.get(i)
                                                    .getName();
                                            foundDevice.deviceId = devices.get(i)
                                                    .getAddress();
                                            HandlerUtil.sendMessage(handler, 100, foundDevice);
                                        }
                                    }
                                }
                            },

                            new ErrorCallback() {
                                @Override
                                public void onError(int flag, WisePadController.Error error,
                                        String additionalInfo) {
                                    // Each listed controller error maps to its own text under
                                    // -100, which ends the search state and shows the error. An
                                    // error value not listed posts nothing.
                                    if (error == WisePadController.Error.TIMEOUT) {
                                        HandlerUtil.sendMessage(handler, -100, "V10设备没有回复");
                                    } else if (error == WisePadController.Error.UNKNOWN) {
                                        HandlerUtil.sendMessage(handler, -100, "V10未知错误");
                                    } else if (error == WisePadController.Error.DEVICE_BUSY) {
                                        HandlerUtil.sendMessage(handler, -100, "V10装置忙碌");
                                    } else if (error == WisePadController.Error.COMM_ERROR) {
                                        HandlerUtil.sendMessage(handler, -100, "V10通讯错误");
                                    } else if (error == WisePadController.Error.FAIL_TO_START_BTV4) {
                                        HandlerUtil.sendMessage(handler, -100, "V10开启蓝牙失败");
                                    } else if (error == WisePadController.Error.COMM_LINK_UNINITIALIZED) {
                                        HandlerUtil.sendMessage(handler, -100, "V10蓝牙未连接");
                                    } else if (error == WisePadController.Error.BTV4_ALREADY_STARTED) {
                                        HandlerUtil.sendMessage(handler, -100, "V10蓝牙已经开启");
                                    } else if (error == WisePadController.Error.BTV4_NOT_SUPPORTED) {
                                        HandlerUtil.sendMessage(handler, -100, "V10设备不支持");
                                    }
                                }
                            },

                            new TimeoutCallback() {

                                @Override
                                public void onTimeout(int flag) {
                                    // A search timeout is handled like an error: the search state
                                    // ends and the text is shown.
                                    HandlerUtil.sendMessage(handler, -100,
                                            "搜索设备超时");
                                }
                            });
                } catch (Exception ex) {
                    // If the search cannot even start, it ends the same way, with the F00 tag
                    // formatted into error_call_dev.
                    HandlerUtil.sendMessage(handler,
                            -100,
                            getString(
                                    R.string.error_call_dev,
                                    ":F00"));

                }
            }
        }.start();
    }

    /**
     * Only the address is taken from dev. connecting is raised on the worker thread before
     * connectByAddress. If the call throws, connecting is cleared and -300 is posted, which
     * dismisses the progress dialog.
     */
    private void connectDevice(final DeviceInfo2 dev) {
        final String address = dev.deviceId;
        new Thread() {
            @Override
            public void run() {
                try {
                    connecting = true;
                    connectByAddress(address);
                } catch (Exception e) {
                    connecting = false;
                    HandlerUtil.sendMessage(handler, -300, getString(R.string.bt_conn_fail) + ":F02");
                }
            }
        }.start();

    }

    /**
     * Replaces the screen with the orange error text and hides the list, progress bar, start
     * button and waiting animation together.
     */
    private void showError(String err) {
        statusText.setVisibility(View.VISIBLE);
        statusText.setTextColor(getResources().getColor(R.color.orange));
        statusText.setText(err);
        deviceList.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        startButton.setVisibility(View.GONE);
        waitingImage.setVisibility(View.GONE);
    }

    /**
     * Does nothing unless a search is running, so item taps and the back key can both call it. If
     * the controller call fails, -300 is posted, but searching is still cleared.
     */
    private void stopSearch() {
        if (searching) {
            startButton.setText(R.string.search_bt_again);
            progressBar.setVisibility(View.GONE);
            try {
                AppContext.bbposBtController.stopSearch();
            } catch (Exception ex) {
                HandlerUtil.sendMessage(handler, -300, getString(R.string.error_call_dev, ":F01"));
            }
            searching = false;
        }
    }

    /**
     * Turns the address into a BluetoothDevice through the default adapter, then asks the
     * controller to connect. Flag 0 posts 300, so handleConnectResult runs on the main thread; any
     * other flag posts -300.
     */
    private void connectByAddress(String address) {
        BluetoothDevice dev = BluetoothAdapter.getDefaultAdapter()
                .getRemoteDevice(address);
        try {
            AppContext.bbposBtController.connect(
                    new ConnectCallback() {

                        @Override
                        public void onConnectResult(int flag) {
                            if (flag == 0) {
                                HandlerUtil.sendMessage(handler, 300);
                            } else {
                                HandlerUtil.sendMessage(handler, -300, "V01设备异常");
                            }
                        }
                    },
                    dev, new ErrorCallback() {
                        @Override
                        public void onError(int flag, WisePadController.Error error, String additionalInfo) {
                            // Connect errors use the same mapping as search errors but a different
                            // prefix. They also post -100, which resets the search controls before
                            // showing the text.
                            if (error == WisePadController.Error.TIMEOUT) {
                                HandlerUtil.sendMessage(handler, -100, "V11设备没有回复");
                            } else if (error == WisePadController.Error.UNKNOWN) {
                                HandlerUtil.sendMessage(handler, -100, "V11未知错误");
                            } else if (error == WisePadController.Error.DEVICE_BUSY) {
                                HandlerUtil.sendMessage(handler, -100, "V11装置忙碌");
                            } else if (error == WisePadController.Error.COMM_ERROR) {
                                HandlerUtil.sendMessage(handler, -100, "V11通讯错误");
                            } else if (error == WisePadController.Error.FAIL_TO_START_BTV4) {
                                HandlerUtil.sendMessage(handler, -100, "V11开启蓝牙失败");
                            } else if (error == WisePadController.Error.COMM_LINK_UNINITIALIZED) {
                                HandlerUtil.sendMessage(handler, -100, "V11蓝牙未连接");
                            } else if (error == WisePadController.Error.BTV4_ALREADY_STARTED) {
                                HandlerUtil.sendMessage(handler, -100, "V11蓝牙已经开启");
                            } else if (error == WisePadController.Error.BTV4_NOT_SUPPORTED) {
                                HandlerUtil.sendMessage(handler, -100, "V11设备不支持");
                            }
                        }
                    });
        } catch (Exception ex) {
            // A connect call that throws posts -300, which dismisses the progress dialog and shows
            // the error.
            HandlerUtil.sendMessage(handler, -300, "V02设备异常");
        }
    }

    /**
     * Runs on the main thread after a successful connect. Example: requestCode 203 gives code 3,
     * so the device is saved, RESULT_OK is returned and the screen closes. With no extra,
     * requestCode 0 gives -200, so the KSN is read on a worker thread.
     */
    private void handleConnectResult() {
        // Request codes 200..205 only need the connection; any other caller also gets the KSN read
        int code = requestCode - 200;
        if (code == 0
                || code == 1
                || code == 2
                || code == 3
                || code == 4
                || code == 5) {
            AppContext.saveDeviceInfo(false, connectedDevice,
                    this);
            setResult(RESULT_OK);
            connecting = false;

            AppContext
                    .setCurrentDevice(
                            this,
                            DeviceType.M188);
            finish();
        } else {
            new Thread() {
                public void run() {
                    try {
                        requestKsn();

                    } catch (Exception e) {
                        connecting = false;
                        HandlerUtil.sendMessage(handler, -400,
                                getString(R.string.error_call_dev, ":E04"));
                    }
                }
            }.start();
        }
    }

    /**
     * On result code 0, the first 14 characters of the emvKsn entry become the serial. Callers
     * using 83474 or 90483 store the serial, save the device, and get it back in the sn extra with
     * result 904352. Any other caller goes through the new-device check.
     */
    private void requestKsn() {
        AppContext.bbposBtController.getKsn(
                new KsnCallback() {
                    @Override
                    public void onKsnResult(int resultCode, Hashtable<String, String> result) {
                        if (resultCode == 0) {
                            String sn = result.get("emvKsn");
                            if (!TextUtils.isEmpty(sn)) {
                                String mySn = sn.substring(0, 14);
                                if (requestCode == 83474 || requestCode == 90483) {
                                    AppContext.setSerialNumber(BtSearchBTbbpos.this,
                                            mySn);
                                    AppContext
                                            .saveDeviceInfo(
                                                    false,
                                                    connectedDevice,
                                                    BtSearchBTbbpos.this);
                                    Intent data = getIntent();
                                    data.putExtra("sn", mySn);
                                    setResult(904352, data);
                                    connecting = false;
                                    finish();
                                }else{
                                    // newDevice becomes false only when the stored serial is
                                    // non-empty, equals the full KSN string, and the device is
                                    // active. The serial and device are saved before branching
                                    // either way.
                                    boolean newDevice = true;
                                    if (!"".equals(AppContext.getSerialNumber())
                                            && AppContext.getSerialNumber().equals(sn)) {
                                        if (AppContext.isIisActive()) {
                                            // 老设备，已经初始化，无需进入初始化
                                            newDevice = false;
                                        }
                                    }
                                    AppContext.setSerialNumber(
                                            BtSearchBTbbpos.this, mySn);
                                    AppContext
                                            .saveDeviceInfo(
                                                    false,
                                                    connectedDevice,
                                                    BtSearchBTbbpos.this);
                                    if (newDevice) {

                                        connecting = false;
                                        UiHelper.dismissProgress();

                                        // A new device goes straight to the initialization screen
                                        // from inside this callback, with no handler message.
                                        Intent intent = new Intent(
                                                BtSearchBTbbpos.this,
                                                InitializationBBPOS_BT.class);
                                        startActivity(intent);
                                        finish();
                                    } else {
                                        // A known device posts 400, which shows the success toast
                                        // and closes the screen on the main thread.
                                        HandlerUtil.sendMessage(handler, 400);
                                        connecting = false;
                                    }
                                }
                            } else {
                                // An empty emvKsn posts -400 with the V05 tag, while a nonzero
                                // result code posts -400 with V03. Both dismiss the progress
                                // dialog.
                                HandlerUtil.sendMessage(handler, -400,
                                        getString(R.string.error_call_dev,
                                                ":V05设备异常"));
                                connecting = false;
                            }
                        } else {
                            HandlerUtil.sendMessage(handler, -400, getString(
                                    R.string.error_call_dev, ":V03设备异常"));
                            connecting = false;
                        }
                    }
                }, new ErrorCallback() {
                    // Any controller error during the KSN read ends with -400, with the
                    // controller's extra text appended after the V04 tag.
                    @Override
                    public void onError(int flag, WisePadController.Error error, String additionalInfo) {
                        HandlerUtil.sendMessage(handler, -400,
                                getString(R.string.error_call_dev, ":V04:" + additionalInfo));
                        connecting = false;
                    }
                });
    }

    /**
     * The disconnect runs off the main thread, and its outcome is not reported.
     */
    private void disconnectDevice() {
        new Thread() {
            @Override
            public void run() {
                AppContext.bbposBtController.disconnect();
            }
        }.start();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.
     * widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Taps are ignored while connecting holds. Otherwise the tapped row becomes
        // connectedDevice and a progress dialog appears. Any running search is stopped before the
        // connect starts.
        if (!connecting) {
            connectedDevice = deviceAdapter.getEntity(position);
            UiHelper.showProgress(this);
            stopSearch();
            connectDevice(connectedDevice);
        }
    }

    @Override
    protected void onPause() {
        // Dismisses the shared progress dialog so it does not stay up when this screen leaves the
        // foreground.
        UiHelper.dismissProgress();
        super.onPause();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onWindowFocusChanged(boolean)
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The waiting image's background must be an AnimationDrawable, or this cast throws. The
        // animation runs only while the window has focus.
        AnimationDrawable animationDrawable = (AnimationDrawable) waitingImage.getBackground();
        if (hasFocus) {
            animationDrawable.start();
        } else {
            animationDrawable.stop();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onDestroy() {
        handler = null;
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.choose_blue_start:
            startSearch();
            break;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back stops any search, and starts a disconnect if a connect is in progress. For
        // requestCode 83474 it returns 904352 with no data, which the initialization screen treats
        // as a failed connection.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            stopSearch();
            if (connecting) {
                disconnectDevice();
            }
            if (requestCode == 83474)
                setResult(904352, null);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
