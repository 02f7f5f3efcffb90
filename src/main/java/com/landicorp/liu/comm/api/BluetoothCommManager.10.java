package com.landicorp.liu.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import com.landicorp.robert.comm.api.CommListener;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 蓝牙通讯的管理类
 *
 */
public class BluetoothCommManager extends CommunicationManagerBase {
    public static final int ERROR_OPEN_FAILED = -2;
    public static final int ERROR_TIMEOUT = -4;
    public static final int ERROR_CANCELLED = -4;

    private enum DownloadState {
        DOWNLOAD_START, DOWNLOAD_END, DOWNLOAD_SEND_OK, DOWNLOAD_RECEIVE, DOWNLOAD_TIMEOUT,
        DOWNLOAD_ERROR
    }

    /**
     * These static fields are shared by all instances, not kept per connection.
     */
    private static boolean connectReceiverRegistered = false;
    private static boolean pairingInProgress = false;
    private static boolean closing = false;

    private static BluetoothDevice connectedDevice = null;

    /**
     * Same string as the platform's BluetoothDevice.EXTRA_PAIRING_VARIANT key.
     */
    public static final String EXTRA_PAIRING_VARIANT = "android.bluetooth.device.extra.PAIRING_VARIANT";
    private BluetoothAdapter adapter;
    private Lock stateLock = null;
    private Lock dataLock = null;
    private boolean connected = false;// 连接状态
    private boolean disconnecting = false;// 是否断开连接时
    private boolean connectSucceeded = false;// 连接是否成功
    private ConditionVariable connectCondition = null;
    private ConditionVariable pairCondition = null;
    private CommListener listener = null;
    private HandlerThread broadcastThread = null;
    private Handler broadcastHandler = null;
    private HandlerThread connectBroadcastThread = null;// 用于广播接受的独立线程
    private Handler connectBroadcastHandler = null;
    private boolean connectFailed = false;
    /**
     * 上次是否bonded的标记
     */
    private boolean bondedLastTime = false;
    private boolean lrcError = false;

    /**
     * 是否正在open的标记
     */
    private boolean opening = false;

    private boolean closed = false;

    private ConnectThread2 connectThread;
    private boolean connectAttempted = false;
    private boolean closeRequested = false;

    private CtrlThread ctrlThread = null;
    private UnpackThread unpackThread = null;
    private String deviceAddress = null;
    private int commMode = -1;
    /**
     * 为0时表示不在此处配对
     */
    private short mFrameType = -1;

    /**
     * 解包的状态枚举数据
     */
    private enum FrameState {
        /**
         * Parse order of one frame: STX, type, two-byte number, two-byte length, data, LRC, ETX.
         */
        STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
    }

    private boolean scanDone;
    private boolean bondStateChanged;

    private BluetoothDevice remoteDevice;// 待连接的蓝牙设备
    private int retryCount;
    private static Context appContext;

    /**
     * 扫描超时的定时器
     */
    private Timer scanTimeoutTimer;

    /**
     * 当前的解包状态
     */
    private FrameState frameState;

    private ArrayList<Byte> receiveBuffer;
    /**
     * 一帧数据
     */
    private ArrayList<Byte> frameBuffer;
    /**
     * 一帧数据
     */
    private FrameBuffer frameBuffer2;

    private byte frameChecksum;
    /**
     * 用于数据的线程安全的锁
     */
    private Object bufferLock;
    /**
     * 用户打断打开过程的标记
     */
    private boolean userBreak;
    private boolean aborted;
    // 最后的一次错误
    private int lastError;
    /**
     * 开启蓝牙的返回状态
     */
    private boolean bluetoothEnabled;
    /**
     * 等待开启蓝牙状态
     */
    private ConditionVariable enableCondition;
    private BluetoothAdapter defaultAdapter;
    private final BroadcastReceiver stateReceiver;
    private BroadcastReceiver pairingReceiver;

    /**
     * 扫描超时的任务
     */
    private class ScanTimeoutTask extends TimerTask {

        @Override
        public void run() {
            Log.e("BluetoothCommManager", "ScanTimeoutTask--run()");
            // Runs on the Timer's own thread, not on the thread that started the scan.
            abortConnect();
        }

    }


    /**
     * Returns 0 if already connected or on success, -1 for an invalid address, -3 for an unknown
     * mode and -2 for any other failure. Blocks for up to 10 s (enabling), 40 s (pairing) and 60 s
     * (connecting).
     */
    @Override
    public synchronized int openDevice(String address,
                                       final CommListener aListener, CommunicationMode communicationMode) {
        // Taken together with the method's own monitor, so openDevice calls never overlap.
        stateLock.lock();
        try {
            if (connected) {
                return 0;
            }
            Log.d("BluetoothCommManager", "opening device" + address);
            if (communicationMode == CommunicationMode.MODE_DUPLEX) {
                // commMode is 1 for duplex and 0 for master-slave. It stays -1 until an open gives
                // a valid mode.
                this.commMode = 1;
                Log.d("BluetoothCommManager",
                        "opening device--CommunicationMode=MODE_DUPLEX");
            } else if (communicationMode == CommunicationMode.MODE_MASTERSLAVE) {
                this.commMode = 0;
                Log.d("BluetoothCommManager",
                        "opening device--CommunicationMode=MODE_MASTERSLAVE");
            } else {
                Log.d("BluetoothCommManager",
                        "opening device--CommunicationMode error");
                return -3;
            }
            // Every flag and buffer below is reset before the address is checked, so even a call
            // that returns -1 leaves them cleared and opening set.
            opening = true;

            stopSearchDevices();
            deviceAddress = address;

            this.listener = aListener;
            connectAttempted = false;
            this.lastError = -1;

            scanDone = false;
            bondStateChanged = false;
            pairCondition = new ConditionVariable();
            retryCount = 0;
            userBreak = false;
            pairingInProgress = false;
            aborted = false;

            dataLock = new ReentrantLock();

            closing = false;
            connectFailed = false;

            lrcError = false;

            closed = false;

            // A leftover scan timeout from an earlier open is cancelled so its abortConnect cannot
            // hit this one.
            if (scanTimeoutTimer != null) {
                Log.d("BluetoothCommManager", "cancel mScanTimeoutTimer--6");
                scanTimeoutTimer.cancel();
                scanTimeoutTimer = null;
            }

            // Parser state is reset under bufferLock so a running unpack step never sees a
            // half-cleared frame.
            synchronized (bufferLock) {
                frameState = FrameState.STX;
                receiveBuffer.clear();
                frameBuffer.clear();
                frameBuffer2 = new FrameBuffer();
                frameChecksum = 0;
            }

            if (!BluetoothAdapter.checkBluetoothAddress(address)) {
                Log.e("BluetoothCommManager", "bluetooth device is not legal," + address);
                return -1;
            }

            adapter = this.defaultAdapter;
            this.remoteDevice = adapter.getRemoteDevice(address);
            connectedDevice = this.remoteDevice;

            if (!adapter.isEnabled()) {
                Log.e("BluetoothCommManager",
                        "Bluetooth is not open,opening now!");

                HandlerThread localHandlerThread2 = new HandlerThread(
                        "BluetoothOPThread");
                localHandlerThread2.start();

                Handler localHandler3 = new Handler(
                        localHandlerThread2.getLooper());
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }

                try {
                    // The receiver is registered before enable() so the STATE_CHANGED broadcast
                    // cannot be missed. It runs on its own HandlerThread because this thread is
                    // about to block on enableCondition; delivery to the blocked thread would
                    // never happen.
                    appContext.registerReceiver(
                            stateReceiver,
                            new IntentFilter(
                                    "android.bluetooth.adapter.action.STATE_CHANGED"),
                            null, localHandler3);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    Log.e("BluetoothCommManager", "IllegalStateException--1-5-");
                    localHandlerThread2.quit();
                    return -2;
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("BluetoothCommManager",
                            "registerReceiver-unknow Exception catched--15--");
                    localHandlerThread2.quit();
                    return -2;
                }

                // enable() returning true only means the request was accepted. Whether the adapter
                // came up is read from bluetoothEnabled after the wait.
                boolean isEnable = adapter.enable();
                if (!isEnable) {
                    Log.e("BluetoothCommManager",
                            "Bluetooth is opening failed !");
                    try {
                        appContext.unregisterReceiver(stateReceiver);
                    } catch (IllegalArgumentException e) {// 没注册上也会抛这个异常
                        Log.d("BluetoothCommManager", "IllegalArgumentException");
                    } catch (Exception e1) {
                        Log.d("BluetoothCommManager",
                                "--unknown Exception catched--41--");
                    }
                    localHandlerThread2.quit();
                    return -2;
                }

                // Waits at most 10 s, then close() resets the condition so the next block() waits
                // again instead of returning at once.
                enableCondition.block(10000);
                enableCondition.close();
                try {
                    appContext.unregisterReceiver(stateReceiver);
                } catch (IllegalArgumentException e) {
                    Log.d("BluetoothCommManager", "IllegalArgumentException");
                } catch (Exception e1) {
                    Log.d("BluetoothCommManager",
                            "--unknown Exception catched--42--");
                }

                localHandlerThread2.quit();
                // Reached after a timeout too, so a slow adapter start also ends in -2.
                if (!bluetoothEnabled) {
                    return -2;
                }
            }
            if (adapter.isDiscovering()) {
                Log.e("BluetoothCommManager", "is discovering, cancelDisCovery");
                adapter.cancelDiscovery();
            }

            broadcastThread = new HandlerThread(
                    "landirobertbluetoothmangerbroadcastthread");
            broadcastThread.start();
            broadcastHandler = new Handler(broadcastThread.getLooper());

            IntentFilter localIntentFilter = new IntentFilter();
            localIntentFilter
                    .addAction("android.bluetooth.device.action.PAIRING_REQUEST");
            localIntentFilter
                    .addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");

            // 2147483647 is Integer.MAX_VALUE, the highest priority, so this receiver is among the
            // first to get ordered broadcasts such as the pairing request.
            localIntentFilter.setPriority(2147483647);
            try {
                // Pairing and bond broadcasts are handled on broadcastThread, not on this thread,
                // which blocks below on pairCondition and connectCondition.
                appContext.registerReceiver(pairingReceiver, localIntentFilter,
                        null, broadcastHandler);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                Log.e("BluetoothCommManager", "IllegalStateException--2-5-");
                broadcastThread.quit();
                return -2;
            } catch (Exception e1) {
                e1.printStackTrace();
                Log.e("BluetoothCommManager",
                        "registerReceiver-unknow Exception catched--16--");
                broadcastThread.quit();
                return -2;
            }

            closeRequested = false;

            Log.d("BluetoothCommManager", "opendevice()--ConnectStateReceiverRegistered="
                    + connectReceiverRegistered);
            // connectReceiverRegistered is static, so one registration is shared by every instance
            // and survives a failed open of another instance.
            if (!connectReceiverRegistered) {
                try {
                    // Clears any earlier registration of the same receiver first. The
                    // IllegalArgumentException when none exists is expected and ignored.
                    appContext.unregisterReceiver(aclDisconnectReceiver);
                    connectReceiverRegistered = false;
                } catch (IllegalArgumentException e) {
                    Log.d("BluetoothCommManager",
                            "Receiver not registered--8--");
                } catch (Exception e) {
                    Log.d("BluetoothCommManager",
                            "--unknown Exception catched--43--");
                }

                connectBroadcastThread = new HandlerThread(
                        "landibluetoothmangerbroadcastthreadconnect");
                connectBroadcastThread.start();
                connectBroadcastHandler = new Handler(
                        connectBroadcastThread.getLooper());

                IntentFilter localIntentFilter2 = new IntentFilter();
                localIntentFilter2
                        .addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
                localIntentFilter2.setPriority(2147483647);

                try {
                    appContext.registerReceiver(aclDisconnectReceiver,
                            localIntentFilter2, null, connectBroadcastHandler);
                } catch (IllegalStateException e) {
                    // On failure the pairing receiver registered just above is undone too, so no
                    // receiver is left bound to a looper that has quit.
                    e.printStackTrace();
                    Log.e("BluetoothCommManager", "IllegalStateException--3-5-");
                    broadcastThread.quit();
                    try {
                        appContext.unregisterReceiver(pairingReceiver);
                    } catch (IllegalArgumentException e1) {
                        Log.e("BluetoothCommManager",
                                "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-5");
                    } catch (Exception e2) {
                        Log.d("BluetoothCommManager",
                                "--unknown Exception catched--44--");
                    }
                    connectBroadcastThread.quit();
                    return -2;
                } catch (Exception e1) {
                    e1.printStackTrace();
                    Log.e("BluetoothCommManager",
                            "registerReceiver-unknow Exception catched--17--");
                    broadcastThread.quit();
                    try {
                        appContext.unregisterReceiver(pairingReceiver);
                    } catch (IllegalArgumentException e2) {
                        Log.e("BluetoothCommManager",
                                "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-5");
                    } catch (Exception e3) {
                        Log.d("BluetoothCommManager",
                                "--unknown Exception catched--44--");
                    }
                    connectBroadcastThread.quit();
                    return -2;
                }
                connectReceiverRegistered = true;
            }

            connectSucceeded = false;
            connectThread = new ConnectThread2(this.remoteDevice);
            Log.d("BluetoothCommManager", "opendevice()--cancelDiscovery");
            // Discovery is cancelled again right before connecting, even if it was cancelled
            // above.
            adapter.cancelDiscovery();

            Log.d("BluetoothCommManager", "phone model=" + Build.MODEL);
            // mFrameType starts at -1, so pairing is attempted here unless it was set to 0.
            if (mFrameType == 0) {// 不需要pair的模式
                Log.d("BluetoothCommManager",
                        "par file indicate this phone can not pair here.");
                connectThread.start();
                notifyState(1);
            } else {
                int bondState = this.remoteDevice.getBondState();
                // Any state other than BOND_NONE, including BOND_BONDING, skips createBond and
                // connects directly.
                if (bondState != BluetoothDevice.BOND_NONE) {
                    bondedLastTime = true;
                    Log.d("BluetoothCommManager", "bonded last time, connect directly");
                    connectThread.start();
                    notifyState(1);
                }else{
                    bondedLastTime = false;
                    try {
                        // If createBond fails or throws, the connection is still tried, leaving
                        // pairing to the connect itself.
                        if (!BluetoothUtils.createBond(this.remoteDevice.getClass(),
                                this.remoteDevice)) {
                            Log.e("BluetoothCommManager", "ClsUtils.createBond fail.");
                            connectThread.start();
                            notifyState(1);
                        } else {
                            Log.d("BluetoothCommManager", "opendevice()--wait pair");
                            // Waits up to 40 s for pairing. block() also returns on timeout, so
                            // the bond state is read again rather than assumed.
                            pairCondition.block(40000);
                            pairCondition.close();
                            pairCondition = null;
                            bondState = this.remoteDevice.getBondState();
                            if (bondState == BluetoothDevice.BOND_BONDED) {
                                connectThread.start();
                                notifyState(1);
                            } else {
                                broadcastThread.quit();
                                try {
                                    appContext.unregisterReceiver(pairingReceiver);
                                } catch (IllegalArgumentException e2) {
                                    Log.e("BluetoothCommManager",
                                            "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--13");
                                } catch (Exception e3) {
                                    Log.d("BluetoothCommManager",
                                            "--unknown Exception catched--45--");
                                }
                                if (this.connectBroadcastThread != null) {
                                    connectBroadcastThread.quit();
                                    this.connectBroadcastThread = null;
                                } else {
                                    Log.d("BluetoothCommManager",
                                            "broadcastThreadConnect=null");
                                }
                                try {
                                    appContext.unregisterReceiver(aclDisconnectReceiver);
                                    connectReceiverRegistered = false;
                                } catch (IllegalArgumentException localIAEx) {
                                    Log.d("BluetoothCommManager",
                                            "Receiver not registered--133--");
                                } catch (Exception localEx1) {
                                    Log.d("BluetoothCommManager",
                                            "--unknown Exception catched--46--");
                                }
                                notifyState(0);

                                if (this.connectThread != null) {
                                    this.connectThread.cancel3();
                                    this.connectThread = null;
                                }
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                Log.e("BluetoothCommManager",
                                        "opendevice--pair timeout or pinCode wrong");
                                return -2;
                            }
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        Log.e("BluetoothCommManager",
                                "Exception e--ClsUtils.createBond fail.");
                        connectThread.start();
                        notifyState(1);
                    }
                }
            }

            // Waits up to 60 s for the connect thread. The result is taken only from
            // connectSucceeded, which is still false after a timeout.
            connectCondition.block(60000);
            connectCondition.close();

            // The pairing receiver is removed on both outcomes. The ACL disconnect receiver stays
            // registered only when the connection succeeds.
            broadcastThread.quit();
            try {
                appContext.unregisterReceiver(pairingReceiver);
            } catch (IllegalArgumentException e2) {
                Log.e("BluetoothCommManager",
                        "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--15");
            } catch (Exception e3) {
                Log.d("BluetoothCommManager",
                        "--unknown Exception catched--47--");
            }
            if (connectSucceeded) {
                // A user break during open wins over a successful connect: the resources are
                // closed and -2 is returned.
                if (userBreak) {
                    Log.e("BluetoothCommManager",
                            "connecting bluetooth failed,beacuse user BreakOpenProcess--5");
                    closeResourceInner();
                    return -2;
                }
                Log.e("BluetoothCommManager", "creat CtrlThread");
                ctrlThread = new CtrlThread();
                ctrlThread.start();

                Log.e("BluetoothCommManager", "creat UnpackDataThread");
                unpackThread = new UnpackThread();
                unpackThread.start();

                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // connected becomes true and state 2 is reported only after CtrlThread and
                // UnpackThread are started.
                connected = true;
                disconnecting = false;
                notifyState(2);
                Log.e("BluetoothCommManager", "connecting bluetooth success");
                return 0;
            }

            if (this.connectBroadcastThread != null) {
                connectBroadcastThread.quit();
                this.connectBroadcastThread = null;
            } else {
                Log.d("BluetoothCommManager", "broadcastThreadConnect=null");
            }
            try {
                appContext.unregisterReceiver(aclDisconnectReceiver);
                connectReceiverRegistered = false;
            } catch (IllegalArgumentException e1) {
                Log.d("BluetoothCommManager", "Receiver not registered--133--");
            } catch (Exception e2) {
                Log.d("BluetoothCommManager",
                        "--unknown Exception catched--48--");
            }
            // Failure path: state 0 is reported and the connect thread is cancelled and dropped,
            // so the next open creates a new one.
            this.connectFailed = true;
            notifyState(0);

            if (this.connectThread != null) {
                this.connectThread.cancel3();
                this.connectThread = null;
            }
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.e("BluetoothCommManager", "connecting bluetooth failed");
            return -2;
        } finally {
            // Every return above, including early ones, passes through here, so stateLock is
            // always released.
            stateLock.unlock();

        }
    }
}
