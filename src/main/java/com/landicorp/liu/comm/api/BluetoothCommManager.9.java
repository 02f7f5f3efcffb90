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
import com.landicorp.robert.comm.api.CommunicationCallback;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.param.CommParameter;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Bluetooth link manager. Several fields are static, so their state is shared by every instance in
 * the process.
 */
public class BluetoothCommManager extends CommunicationManagerBase {
    public static final String EXTRA_PAIRING_VARIANT = "android.bluetooth.device.extra.PAIRING_VARIANT";
    public static final int ERROR_OPEN_FAILED = -2;  //连接失败
    public static final int ERROR_CANCELLED = -4;
    public static final int ERROR_TIMEOUT = -4;
    private static Context appContext = null;
    private static boolean connectReceiverRegistered = false;//判断带连接断开广播接收器的注册状态
    private static boolean pairingInProgress = false;
    private static boolean closing = false;
    private static BluetoothDevice connectedDevice = null;
    private final BroadcastReceiver stateReceiver;
    private BluetoothAdapter adapter;
    private ConnectThread2 connectThread;
    private Lock mLock = null;
    private Lock mLock2 = null;
    private boolean connected = false;
    private boolean disconnecting = false;
    private boolean connectSucceeded = false;
    private ConditionVariable connectCondition = null;  //连接配对操作
    private ConditionVariable pairCondition = null;  //蓝牙配对操作
    private CommunicationCallback listener = null;
    private HandlerThread broadcastThread = null;
    private Handler broadcastHandler = null;
    private HandlerThread broadcastThreadConnect = null;
    private Handler broadcastHandlerConnect = null;
    private boolean connectFailed = false;
    private boolean bondedLastTime = false;
    private boolean lrcError = false;
    private boolean opening = false;
    private boolean closed = false;
    private short mFrameType = -1;
    private CtrlThread ctrlThread = null;
    private UnpackThread unpackThread = null;
    private String deviceAddress = null;
    private boolean connectAttempted = false;
    private boolean closeRequested = false;
    private int commMode = -1;
    private boolean scanDone;
    private boolean bondStateChanged;
    private BluetoothDevice remoteDevice;
    private int retryCount;
    private Timer scanTimeoutTimer;
    private FrameState frameState;
    private ArrayList<Byte> receiveBuffer;
    private ArrayList<Byte> frameBuffer;
    private FrameBuffer frameBuffer2;
    private byte frameChecksum;
    private Object bufferLock;
    private boolean userBreak;
    private boolean aborted;
    private int lastError;
    private boolean bluetoothEnabled;
    private ConditionVariable enableCondition;
    private BluetoothAdapter defaultAdapter;
    private BroadcastReceiver pairingReceiver;

    @Override
    public int openDevice(String address, CommParameter param) {
        return 0;
    }

    @Override
    public int openDevice(String address, CommParameter param, CommunicationCallback callback,
            CommunicationManagerBase.ConnectCallback connectCallback) {
        return 0;
    }

    @Override
    public synchronized int openDevice(String deviceAddress, CommunicationCallback listener) {
        // mLock is held for the whole call, and every return path below must unlock it. mLock
        // starts as null, so it must be assigned before the first open.
        mLock.lock();
        // If already connected this returns 0 at once, without taking the new address or listener.
        if (connected) {
            mLock.unlock();
            return 0;
        }

        int result = -1;
        Log.d("BluetoothCommManager", "opening device" + deviceAddress);

        Log.d("BluetoothCommManager", "commMode = MODE_DUPLEX");

        // All per-attempt flags are reset before anything can fail, so an early return never
        // leaves state from a previous attempt.
        opening = true;
        stopSearchDevices();
        this.deviceAddress = deviceAddress;
        this.listener = listener;
        this.connectAttempted = false;
        this.commMode = 1;
        this.lastError = -1;
        this.scanDone = false;
        this.bondStateChanged = false;
        pairCondition = new ConditionVariable();
        retryCount = 0;
        userBreak = false;
        pairingInProgress = false;
        aborted = false;
        mLock2 = new ReentrantLock();
        closing = false;
        connectFailed = false;
        lrcError = false;
        closed = false;
        // A pending scan timeout from an earlier attempt is cancelled so it cannot abort this one.
        if (scanTimeoutTimer != null) {
            Log.d("BluetoothCommManager", "cancel mScanTimeoutTimer--3");
            scanTimeoutTimer.cancel();
            scanTimeoutTimer = null;
        }
        // The parser is reset under bufferLock so a reader never sees it half-cleared. Parsing
        // restarts at STX with an empty buffer and a zero checksum.
        synchronized (this.bufferLock) {
            this.frameState = FrameState.STX;
            this.receiveBuffer.clear();
            this.frameBuffer.clear();
            this.frameBuffer2 = new FrameBuffer();
            this.frameChecksum = 0;
        }

        // An invalid address returns -1. Every other failure in this method returns -2.
        if (!BluetoothAdapter.checkBluetoothAddress(deviceAddress)) {
            Log.e("BluetoothCommManager", "bluetooth device is not legal," + deviceAddress);
            mLock.unlock();
            return -1;
        }

        adapter = defaultAdapter;

        remoteDevice = adapter.getRemoteDevice(deviceAddress);
        // The static device is set before the connection is known to succeed.
        BluetoothCommManager.connectedDevice = remoteDevice;
        if (!adapter.isEnabled()) {
            Log.e("BluetoothCommManager", "Bluetooth is not open,opening now!");

            HandlerThread bleOPThread = new HandlerThread("BluetoothOPThread");
            bleOPThread.start();
            Handler opBTHandler = new Handler(bleOPThread.getLooper());
            try {
                Thread.sleep(200L);
            } catch (InterruptedException e2) {
                e2.printStackTrace();
            }

            try {
                // The state receiver is registered before enable() so the STATE_CHANGED broadcast
                // cannot arrive before anyone is listening.
                appContext.registerReceiver(stateReceiver, new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"), null, opBTHandler);
            } catch (IllegalStateException e1) {
                e1.printStackTrace();
                Log.e("BluetoothCommManager", "IllegalStateException--1-2-");
                bleOPThread.quit();
                mLock.unlock();
                return -2;
            } catch (Exception e1) {
                e1.printStackTrace();
                Log.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--6--");
                bleOPThread.quit();
                mLock.unlock();
                return -2;
            }

            // false means the enable request was refused. The receiver and its thread are released
            // before returning.
            boolean enabling = adapter.enable();
            if (!enabling) {
                Log.e("BluetoothCommManager", "Bluetooth is opening failed !");
                try {
                    appContext.unregisterReceiver(stateReceiver);
                } catch (IllegalArgumentException e3) {
                    Log.d("BluetoothCommManager", "IllegalArgumentException");
                } catch (Exception e3) {
                    Log.d("BluetoothCommManager", "--unknown Exception catched--17--");
                }
                bleOPThread.quit();
                mLock.unlock();
                return -2;
            }

            // Waits at most 10000 ms. After a timeout the result depends only on bluetoothEnabled,
            // so that flag must reflect the adapter state before this wait returns. close()
            // re-arms the condition for the next open.
            this.enableCondition.block(10000L);
            this.enableCondition.close();

            try {
                appContext.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e2) {
                Log.d("BluetoothCommManager", "IllegalArgumentException");
            } catch (Exception e2) {
                Log.d("BluetoothCommManager", "--unknown Exception catched--18--");
            }
            bleOPThread.quit();

            if (!bluetoothEnabled) {
                mLock.unlock();
                return -2;
            }
        }

        // Discovery is cancelled because an ongoing scan slows down RFCOMM connections.
        if (adapter.isDiscovering()) {
            Log.e("BluetoothCommManager", "is discovering, cancelDisCovery");
            adapter.cancelDiscovery();
        }

        broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
        broadcastThread.start();

        broadcastHandler = new Handler(broadcastThread.getLooper());

        IntentFilter bluetoothPairingRequest = new IntentFilter();
        bluetoothPairingRequest.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
        bluetoothPairingRequest.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
        // 2147483647 is Integer.MAX_VALUE, the highest receiver priority for ordered broadcasts.
        bluetoothPairingRequest.setPriority(2147483647);
        try {
            appContext.registerReceiver(this.pairingReceiver, bluetoothPairingRequest, null, broadcastHandler);
        } catch (IllegalStateException e1) {
            e1.printStackTrace();
            Log.e("BluetoothCommManager", "IllegalStateException--2-2-");
            broadcastThread.quit();
            mLock.unlock();
            return -2;
        } catch (Exception e1) {
            e1.printStackTrace();
            Log.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--7--");
            broadcastThread.quit();
            mLock.unlock();
            return -2;
        }

        closeRequested = false;

        Log.d("BluetoothCommManager", "opendevice()--ConnectStateReceiverRegistered=" + connectReceiverRegistered);
        // The static flag keeps one ACL_DISCONNECTED registration shared by all instances. A stale
        // registration is removed first, and IllegalArgumentException here only means none
        // existed.
        if (!connectReceiverRegistered) {
            try {
                appContext.unregisterReceiver(aclDisconnectReceiver);
                connectReceiverRegistered = false;
            } catch (IllegalArgumentException e1) {
                Log.d("BluetoothCommManager", "Receiver not registered--8--");
            } catch (Exception e1) {
                Log.d("BluetoothCommManager", "--unknown Exception catched--19--");
            }
            broadcastThreadConnect = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
            broadcastThreadConnect.start();
            broadcastHandlerConnect = new Handler(broadcastThreadConnect.getLooper());

            IntentFilter bluetoothConnectRequest = new IntentFilter();
            bluetoothConnectRequest.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
            bluetoothConnectRequest.setPriority(2147483647);
            try {
                appContext.registerReceiver(aclDisconnectReceiver, bluetoothConnectRequest, null, broadcastHandlerConnect);
            } catch (IllegalStateException e1) {
                e1.printStackTrace();
                Log.e("BluetoothCommManager", "IllegalStateException--3-2-");
                // Registration failed, so the pairing receiver and both handler threads are undone
                // before returning -2.
                broadcastThread.quit();
                try {
                    appContext.unregisterReceiver(this.pairingReceiver);
                } catch (IllegalArgumentException e3) {
                    Log.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-2");
                } catch (Exception e3) {
                    Log.d("BluetoothCommManager", "--unknown Exception catched--20--");
                }
                broadcastThreadConnect.quit();
                mLock.unlock();
                return -2;
            } catch (Exception e1) {
                e1.printStackTrace();
                Log.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--8--");
                broadcastThread.quit();
                try {
                    appContext.unregisterReceiver(this.pairingReceiver);
                } catch (IllegalArgumentException e3) {
                    Log.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-2");
                } catch (Exception e3) {
                    Log.d("BluetoothCommManager", "--unknown Exception catched--20--");
                }
                broadcastThreadConnect.quit();
                mLock.unlock();
                return -2;
            }

            connectReceiverRegistered = true;
        }

        connectSucceeded = false;

        connectThread = new ConnectThread2(remoteDevice);
        Log.d("BluetoothCommManager", "opendevice()--cancelDiscovery");
        adapter.cancelDiscovery();

        Log.d("BluetoothCommManager", "phone model=" + Build.MODEL);

        // When mFrameType is 0 no bond is attempted. It starts at -1, so by default the pairing
        // path below is used.
        if (mFrameType == 0) {
            Log.d("BluetoothCommManager", "par file indicate this phone can not pair here.");
            connectThread.start();
            notifyState(1);
        } else {

            // 10 = BOND_NONE: the device is not paired yet
            if (remoteDevice.getBondState() == 10) {
                bondedLastTime = false;
                try {
                    // If createBond fails or throws, the connect still goes ahead without pairing.
                    if (!BluetoothUtils.createBond(remoteDevice.getClass(), remoteDevice)) {
                        Log.e("BluetoothCommManager", "ClsUtils.createBond fail.");
                        connectThread.start();
                        notifyState(1);
                    } else {
                        Log.d("BluetoothCommManager", "opendevice()--wait pair");
                        // Blocks up to 40000 ms for the pairing outcome. The condition is then
                        // nulled, which is why each open creates a fresh one.
                        pairCondition.block(40000L);
                        pairCondition.close();
                        pairCondition = null;
                        // 12 = BOND_BONDED
                        if (remoteDevice.getBondState() != 12) {
                            broadcastThread.quit();
                            try {
                                appContext.unregisterReceiver(pairingReceiver);
                            } catch (IllegalArgumentException e1) {
                                Log.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--4");
                            } catch (Exception e1) {
                                Log.d("BluetoothCommManager", "--unknown Exception catched--21--");
                            }
                            if (broadcastThreadConnect != null) {
                                broadcastThreadConnect.quit();
                                broadcastThreadConnect = null;
                            } else {
                                Log.d("BluetoothCommManager", "broadcastThreadConnect=null");
                            }
                            try {
                                appContext.unregisterReceiver(aclDisconnectReceiver);
                                connectReceiverRegistered = false;
                            } catch (IllegalArgumentException e1) {
                                Log.d("BluetoothCommManager", "Receiver not registered--133--");
                            } catch (Exception e1) {
                                Log.d("BluetoothCommManager", "--unknown Exception catched--22--");
                            }

                            notifyState(0);
                            if (connectThread != null) {
                                connectThread.cancel3();
                                connectThread = null;
                            }
                            try {
                                Thread.sleep(100L);
                            } catch (InterruptedException e2) {
                                e2.printStackTrace();
                            }
                            Log.e("BluetoothCommManager", "opendevice--pair timeout or pinCode wrong");
                            mLock.unlock();
                            return -2;
                        }
                        connectThread.start();
                        notifyState(1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("BluetoothCommManager", "Exception e--ClsUtils.createBond fail.");
                    connectThread.start();
                    notifyState(1);
                }
            } else {
                bondedLastTime = true;
                Log.d("BluetoothCommManager", "bonded last time, connect directly");
                connectThread.start();
                notifyState(1);
            }
        }

        // Waits at most 60000 ms for the connect thread. In the worst case a call blocks for about
        // 10 s enabling the adapter, 40 s pairing and 60 s connecting, so roughly 110 s plus the
        // 200 ms and 100 ms sleeps.
        this.connectCondition.block(60000L);
        this.connectCondition.close();

        // The pairing receiver is only needed while opening, so it is removed whether or not the
        // connect succeeded.
        broadcastThread.quit();
        try {
            appContext.unregisterReceiver(pairingReceiver);
        } catch (IllegalArgumentException e1) {
            Log.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--6");
        } catch (Exception e1) {
            Log.d("BluetoothCommManager", "--unknown Exception catched--23--");
        }

        if (connectSucceeded) {
            // Even after a successful connect, a user break during opening closes everything and
            // reports -2.
            if (userBreak) {
                Log.e("BluetoothCommManager", "connecting bluetooth failed,beacuse user BreakOpenProcess--2");
                closeResourceInner();
                mLock.unlock();
                return -2;
            }

            Log.e("BluetoothCommManager", "creat CtrlThread");
            // The control and unpack threads are started, with a 100 ms pause, before connected is
            // set and state 2 is reported.
            ctrlThread = new CtrlThread();
            ctrlThread.start();
            Log.e("BluetoothCommManager", "creat UnpackDataThread");
            unpackThread = new UnpackThread();
            unpackThread.start();

            try {
                Thread.sleep(100L);
            } catch (InterruptedException e2) {
                e2.printStackTrace();
            }

            connected = true;
            disconnecting = false;

            // State 1 is reported once the connect thread starts, 2 on success, and 0 on any
            // failure.
            notifyState(2);
            Log.e("BluetoothCommManager", "connecting bluetooth success");
            mLock.unlock();
            result = 0;

        } else {
            // On failure the ACL receiver is also removed and the static flag cleared, so the next
            // open registers it again.
            if (broadcastThreadConnect != null) {
                broadcastThreadConnect.quit();
                broadcastThreadConnect = null;
            } else {
                Log.d("BluetoothCommManager", "broadcastThreadConnect=null");
            }
            try {
                appContext.unregisterReceiver(aclDisconnectReceiver);
                connectReceiverRegistered = false;
            } catch (IllegalArgumentException e1) {
                Log.d("BluetoothCommManager", "Receiver not registered--133--");
            } catch (Exception e1) {
                Log.d("BluetoothCommManager", "--unknown Exception catched--24--");
            }
            connectFailed = true;
            notifyState(0);

            if (connectThread != null) {
                connectThread.cancel3();
                connectThread = null;
            }
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e2) {
                e2.printStackTrace();
            }

            Log.e("BluetoothCommManager", "connecting bluetooth failed");
            mLock.unlock();
            result = -2;
        }

        return result;
    }

    /**
     * Aborts the connection attempt when the scan timer fires.
     */
    private class ScanTimeoutTask extends TimerTask {
        @Override
        public void run() {
            Log.e("BluetoothCommManager", "ScanTimeoutTask--run()");
            BluetoothCommManager.this.abortConnect();
        }
    }

    private static enum DownloadState {
        DOWNLOAD_START,
        DOWNLOAD_END,
        DOWNLOAD_SEND_OK,
        DOWNLOAD_RECEIVE,
        DOWNLOAD_TIMEOUT,
        DOWNLOAD_ERROR,
    }

    /**
     * Receive parser states in frame order: STX, frame type, 16-bit frame number as high then low
     * byte, 16-bit length as high then low byte, data, LRC and ETX.
     */
    private static enum FrameState {
        STX,
        FRAMETYPE,
        FRAMENUMBER_HI,
        FRAMENUMBER_LO,
        FRAMELENGTH_HI,
        FRAMELENGTH_LO,
        FRAMEDATA,
        FRAMELRC,
        FRAMEETX
    }


}
