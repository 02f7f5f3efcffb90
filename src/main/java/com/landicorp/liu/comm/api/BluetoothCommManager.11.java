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
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BluetoothCommManager extends CommunicationManagerBase
{

    private final static String TAG = "BluetoothCommManager";

    public static  final String EXTRA_PAIRING_VARIANT =
	        "android.bluetooth.device.extra.PAIRING_VARIANT";
    public static final int ERROR_OPEN_FAILED = -2;
    public static final int ERROR_TIMEOUT = -4;
    /**
     * Equal to ERROR_TIMEOUT, so a caller cannot tell a cancel from a timeout by this code.
     */
    public static final int ERROR_CANCELLED = ERROR_TIMEOUT;
    private static Context appContext = null;
    /**
     * Static, so this and the other static flags are shared by every instance in the process.
     */
    private static boolean closing = false;

    private static boolean pairingInProgress = false;
    private static boolean connectReceiverRegistered = false;
    private static BluetoothDevice connectedDevice = null;

    private BluetoothAdapter adapter = null;
    private BluetoothDevice remoteDevice;
    private boolean connectInProgress;
    private ConnectThread2 connectThread;
    private boolean connectSucceeded;

    private boolean connectAttempted;
    private String deviceAddress;
    private String pinCode = "0000";
    private boolean scanDone;
    private int retryCount;
    private ConditionVariable connectCondition;
    private ConditionVariable pairCondition;

    private boolean bondStateChanged;
    private boolean userBreak;
    private boolean aborted;
    private int commMode = -1;
    private int lastError;
    private Lock dataLock;
    private Timer scanTimeoutTimer;
    private Lock stateLock = null;
    private boolean connected = false;
    private boolean disconnecting = false;
    private CommunicationCallback listener = null;
    private HandlerThread broadcastThread = null;
    private Handler broadcastHandler = null;
    private HandlerThread connectBroadcastThread = null;
    private Handler connectBroadcastHandler = null;
    private boolean connectFailed = false;
    private boolean bondedLastTime = false;
    private boolean lrcError = false;
    private boolean opening = false;
    private boolean closed = false;
    // 0 means this phone must not pair before connecting
    private short mFrameType = -1;
    private CtrlThread ctrlThread = null;
    private UnpackThread unpackThread = null;
    private boolean pairingRequestReceived = false;
    private FrameState frameState;
    private ArrayList<Byte> receiveBuffer;
    private ArrayList<Byte> frameBuffer;
    private FrameBuffer frameBuffer2;
    private byte frameChecksum;
    private Object bufferLock;
    private boolean bluetoothEnabled;
    private ConditionVariable enableCondition;
    private BluetoothAdapter defaultAdapter;
    private final BroadcastReceiver stateReceiver;
    private BroadcastReceiver pairingReceiver;

    private class ScanTimeoutTask extends TimerTask
    {

		@Override
		public void run() {
			Log.e(TAG,"ScanTimeoutTask--run()");
			abortConnect();
		}

    }

    private enum DownloadState {
        DOWNLOAD_START, 
        DOWNLOAD_END, 
        DOWNLOAD_SEND_OK, 
        DOWNLOAD_RECEIVE,
        DOWNLOAD_TIMEOUT, 
        DOWNLOAD_ERROR
    }

    private enum FrameState {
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

    /**
     * Opens the link to deviceID, blocking until it connects or fails. Returns 0 on success and
     * also at once if already connected, -1 if the address is malformed, and -2 on every other
     * failure (ERROR_OPEN_FAILED is also -2). The method is synchronized and holds stateLock
     * throughout, so every return path must unlock it first. Worst case it blocks about 0.2 + 10 +
     * 40 + 60 + 0.1 = 110.3 s.
     */
    @Override
    public synchronized int openDeviceWithSetpin(String deviceID, String pinCode, CommunicationCallback listener){
    	int state_OtherProcess = 0;
    	stateLock.lock();
    	if (this.connected) {
    		stateLock.unlock();
    		return state_OtherProcess;
    	}
    	Log.d(TAG, "opening device" + deviceID);
    	this.opening = true;

		Log.d(TAG,"commMode = MODE_DUPLEX");
		CommunicationManagerBase.stopSearchDevices();
		this.connectInProgress = true;
		this.pinCode = pinCode;
		this.deviceAddress = deviceID;
		this.listener = listener;
		this.connectAttempted = false;
		// duplex mode
		this.commMode = 1;
		this.lastError = -1;
		this.scanDone = false;
		this.bondStateChanged = false;
		this.pairCondition = new ConditionVariable();
		this.retryCount = 0;
		this.userBreak = false;
		pairingInProgress = false;
		this.aborted = false;
		this.dataLock = new ReentrantLock();
		closing = false;
		this.connectFailed = false;
    	lrcError = false;
    	closed = false;
    	if (this.scanTimeoutTimer != null) {
    		Log.d(TAG,"cancel mScanTimeoutTimer--4");
			this.scanTimeoutTimer.cancel();
			this.scanTimeoutTimer = null;
		}
		// The parser state and buffers are reset together under bufferLock, so code locking the
		// same object sees either the old state or the fully reset one.
		synchronized (this.bufferLock){
    	this.frameState = FrameState.STX;
    	this.receiveBuffer.clear();
    	this.frameBuffer.clear();
    	this.frameBuffer2 = new FrameBuffer();
    	this.frameChecksum  = 0;
		}
    	// Checked after the reset, so even a rejected address leaves the frame state cleared;
    	// nothing is registered yet, so only the lock needs releasing.
    	if (!BluetoothAdapter.checkBluetoothAddress(deviceID)){
    		Log.e(TAG, "bluetooth device is not legal," + deviceID);
    		stateLock.unlock();
    		state_OtherProcess = -1;
    		return state_OtherProcess;
    	}
    	this.adapter = this.defaultAdapter;
		BluetoothDevice device = this.adapter.getRemoteDevice(deviceID);
		this.remoteDevice = device;
		// Set before any connection exists and kept even if the open fails.
		connectedDevice = device;
		if (!this.adapter.isEnabled()){
			Log.e(TAG, "Bluetooth is not open,opening now!");
			HandlerThread OPThread  = new HandlerThread("BluetoothOPThread");
			OPThread.start();

			Handler broadcastHandler = new Handler(OPThread.getLooper());
			try{
				Thread.sleep(200);
			}catch(InterruptedException e){
				e.printStackTrace();
			}
			try{
				// Registered before enable() so the STATE_CHANGED broadcast cannot be missed. It
				// runs on OPThread's looper because this thread blocks below.
				appContext.registerReceiver(this.stateReceiver, new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"), null, broadcastHandler);
			}catch(IllegalStateException e){
				e.printStackTrace();
				Log.e(TAG, "IllegalStateException--1-3-");
				OPThread.quit();
				stateLock.unlock();
				state_OtherProcess = -2;
				return state_OtherProcess;
			}catch(Exception e){
				e.printStackTrace();
				Log.e(TAG, "registerReceiver-unknow Exception catched--9--");
				OPThread.quit();
				stateLock.unlock();
				state_OtherProcess = -2;
				return state_OtherProcess;				
			}
			if (!this.adapter.enable()){
				Log.e(TAG, "Bluetooth is opening failed !");
				try{
					appContext.unregisterReceiver(this.stateReceiver);
				} catch (IllegalArgumentException e) {
					Log.d(TAG, "IllegalArgumentException");
				} catch (Exception e) {
					Log.d(TAG, "--unknown Exception catched--25--");
				}
				OPThread.quit();
				stateLock.unlock();
				state_OtherProcess = -2;
				return state_OtherProcess;				
			}
			// Waits at most 10 000 ms. If the condition is never opened, the result depends only
			// on bluetoothEnabled. close() re-arms it for the next open.
			this.enableCondition.block(10*1000);
			this.enableCondition.close();
			try{
				appContext.unregisterReceiver(this.stateReceiver);
			} catch (IllegalArgumentException e) {
				Log.d(TAG, "IllegalArgumentException");
			} catch (Exception e) {
				Log.d(TAG, "--unknown Exception catched--26--");
			}
			OPThread.quit();			
			if (!this.bluetoothEnabled){
				stateLock.unlock();
				state_OtherProcess = -2;
				return state_OtherProcess;
			}
		}
		if (this.adapter.isDiscovering()){
			Log.e(TAG, "is discovering, cancelDisCovery");
			this.adapter.cancelDiscovery();
		}
		this.broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
		this.broadcastThread.start();
		this.broadcastHandler = new Handler(this.broadcastThread.getLooper());
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
		filter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
		// 2147483647 is Integer.MAX_VALUE, the highest priority, so this receiver gets ordered
		// broadcasts before lower-priority ones.
		filter.setPriority(2147483647);
		try{
			// Receivers run on broadcastThread, not on the calling thread, which sits blocked on
			// pairCondition and connectCondition further down.
			appContext.registerReceiver(this.pairingReceiver, filter, null, this.broadcastHandler);
		}catch(IllegalStateException e){
			e.printStackTrace();
			Log.e(TAG, "IllegalStateException--2-3-");
			this.broadcastThread.quit();
			stateLock.unlock();
			state_OtherProcess = -2;
			return state_OtherProcess;
		}catch(Exception e){
			e.printStackTrace();
			Log.e(TAG, "registerReceiver-unknow Exception catched--10--");
			this.broadcastThread.quit();
			stateLock.unlock();
			state_OtherProcess = -2;
			return state_OtherProcess;
		}

		this.pairingRequestReceived = false;
    	Log.d(TAG, "opendeviceWithsetpin()--ConnectStateReceiverRegistered=" + connectReceiverRegistered);
    	// The static flag covers all instances. Unregistering first clears any leftover
    	// registration; IllegalArgumentException only means none existed.
    	if (!connectReceiverRegistered){
	    	try{
	    		appContext.unregisterReceiver(aclDisconnectReceiver);
	    		connectReceiverRegistered = false;
	    	} catch (IllegalArgumentException e) {
    			Log.d(TAG, "Receiver not registered--9--");
	    	} catch (Exception e) {
    			Log.d(TAG, "--unknown Exception catched--27--");
			}
	    	this.connectBroadcastThread = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
	    	this.connectBroadcastThread.start();
	    	this.connectBroadcastHandler = new Handler(this.connectBroadcastThread.getLooper());
			IntentFilter filter2 = new IntentFilter();
			filter2.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
			filter2.setPriority(2147483647);
			try{
				appContext.registerReceiver(aclDisconnectReceiver, filter2, null, this.connectBroadcastHandler);
			}catch(IllegalStateException e){
				e.printStackTrace();
				Log.e(TAG, "IllegalStateException--3-3-");
				// Both receivers and both handler threads are torn down so a failed open leaves
				// nothing registered.
				this.broadcastThread.quit();
				try{
					appContext.unregisterReceiver(this.pairingReceiver);
				} catch (IllegalArgumentException e1) {
					Log.e(TAG, "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-3");
				} catch (Exception e1) {
					Log.d(TAG, "--unknown Exception catched--28--");
				}
				this.connectBroadcastThread.quit();
				stateLock.unlock();
				state_OtherProcess = -2;
				return state_OtherProcess;
			}catch(Exception e){
				e.printStackTrace();
				Log.e(TAG, "registerReceiver-unknow Exception catched--11--");
				this.broadcastThread.quit();
				try{
					appContext.unregisterReceiver(this.pairingReceiver);
				} catch (IllegalArgumentException e1) {
					Log.e(TAG, "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-3");
				} catch (Exception e1) {
					Log.d(TAG, "--unknown Exception catched--28--");
				}
				this.connectBroadcastThread.quit();
				stateLock.unlock();
				state_OtherProcess = -2;
				return state_OtherProcess;
			}
    		connectReceiverRegistered = true;
    	}
		this.connectSucceeded = false;
		this.connectThread = new ConnectThread2(device);
		Log.d(TAG, "opendevice()--cancelDiscovery");
		this.adapter.cancelDiscovery();
		Log.d(TAG, "phone model=" + Build.MODEL);
		// Frame type 0 skips pairing entirely and connects straight away.
		if ((this.mFrameType == 0x0000)) //不支持配对的手机不进行配对。允许直接连接。
		{
			Log.d(TAG, "par file indicate this phone can not pair here.");
			this.connectThread.start();
			notifyState(1);
		}else if (device.getBondState() == 10) {
				//如果没有配对，就开始配对
			this.bondedLastTime = false;
			try {
				// If createBond returns false or throws, the connect thread still starts without
				// pairing.
				boolean returnValue = BluetoothUtils.createBond(device.getClass(), device);
				if (!returnValue) {
					Log.e(TAG, "ClsUtils.createBond fail.");
			        this.connectThread.start();
			        notifyState(1);
				}else {
					Log.d(TAG, "opendevice()--wait pair");
					// Waits up to 40 s, then re-checks the bond state itself, so a timeout and a
					// rejected PIN end the same way.
					this.pairCondition.block(40*1000);
					this.pairCondition.close();
					// Nulled after the wait, so it is only non-null while a pairing wait is
					// pending.
					this.pairCondition = null;
					BluetoothDevice bond_device = device;
					// 12: bonded
					if ((bond_device.getBondState() != 12)) {
						this.broadcastThread.quit();
						try{
							appContext.unregisterReceiver(this.pairingReceiver);
						} catch (IllegalArgumentException e1) {
							Log.e(TAG, "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--7");
						} catch (Exception e1) {
							Log.d(TAG, "--unknown Exception catched--29--");
						}
						if(this.connectBroadcastThread != null){
							this.connectBroadcastThread.quit();
							this.connectBroadcastThread = null;
							}else{
								Log.d(TAG, "broadcastThreadConnect=null");
								}
					try{
						appContext.unregisterReceiver(aclDisconnectReceiver);
						connectReceiverRegistered = false;
						}catch (IllegalArgumentException e1) {
						Log.d(TAG, "Receiver not registered--133--");
						} catch (Exception e1) {
						Log.d(TAG, "--unknown Exception catched--30--");
						}
						// Reports state 0, meaning failed or idle. State 1 is sent once the
						// connect thread starts, and 2 on success.
						notifyState(0);
						if (this.connectThread != null) {
							this.connectThread.cancel3();
							this.connectThread = null;}
						try{						
							Thread.sleep(100);
							}catch(InterruptedException e1){
							e1.printStackTrace();
							}
						Log.e(TAG, "opendevice--pair timeout or pinCode wrong");
							stateLock.unlock();
					return ERROR_OPEN_FAILED;
				}
				this.connectThread.start();
				notifyState(1);
			}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "Exception e--ClsUtils.createBond fail.");
				this.connectThread.start();
				notifyState(1);
				}
		}else {
		    this.bondedLastTime = true;
		    Log.d(TAG, "bonded last time, connect directly");
		    this.connectThread.start();
		    notifyState(1);
		}
		// Waits up to 60 s. The outcome is decided by connectSucceeded, not by whether the wait
		// timed out.
		this.connectCondition.block(60*1000);
		this.connectCondition.close();
		// The pairing receiver is only needed during the open and is removed on every path from
		// here. The ACL receiver stays registered only on success.
		this.broadcastThread.quit();
		try{
		appContext.unregisterReceiver(this.pairingReceiver);
		} catch (IllegalArgumentException e) {
		Log.e(TAG, "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--9");
		} catch (Exception e) {
		Log.d(TAG, "--unknown Exception catched--31--");
		}
		if (this.connectSucceeded) {
			// A break requested during the wait wins even when the socket connected, and the new
			// connection is closed again.
			if (this.userBreak) {
				Log.e(TAG, "connecting bluetooth failed,beacuse user BreakOpenProcess--3");
				closeResourceInner();
				stateLock.unlock();
				state_OtherProcess = ERROR_OPEN_FAILED;
				return state_OtherProcess;
			}
						Log.e(TAG, "creat CtrlThread");
						// The ctrl and unpack threads start before connected is set. The 100 ms
						// pause comes before state 2 is reported.
						this.ctrlThread = new CtrlThread();
						this.ctrlThread.start();
						Log.e(TAG, "creat UnpackDataThread");
						this.unpackThread = new UnpackThread();
						this.unpackThread.start();
						try{
							Thread.sleep(100);
						}catch(InterruptedException e){
							e.printStackTrace();
						}
						this.connected = true;
						this.disconnecting = false;
						notifyState(2);
						
						Log.e(TAG, "connecting bluetooth success");
						stateLock.unlock();
						state_OtherProcess = 0;
						return state_OtherProcess;
		} else {
			if(connectBroadcastThread != null){
				connectBroadcastThread.quit();
				connectBroadcastThread = null;
			}else{
				Log.d(TAG, "broadcastThreadConnect=null");
			}
			try{
				appContext.unregisterReceiver(aclDisconnectReceiver);
				connectReceiverRegistered = false;
			}catch (IllegalArgumentException e1) {
				Log.d(TAG, "Receiver not registered--133--");
			} catch (Exception e1) {
				Log.d(TAG, "--unknown Exception catched--32--");
			}
			// Set only on this path; the pairing-failure return above leaves it false.
			this.connectFailed = true;
			notifyState(0);
			if (this.connectThread != null) {
				this.connectThread.cancel3();
				this.connectThread = null;
			}
			try{
				Thread.sleep(100);
			}catch(InterruptedException e1){
				e1.printStackTrace();
			}
		Log.e(TAG, "connecting bluetooth failed");
			stateLock.unlock();
			state_OtherProcess = -2;
			return state_OtherProcess;
		}
    }

}
