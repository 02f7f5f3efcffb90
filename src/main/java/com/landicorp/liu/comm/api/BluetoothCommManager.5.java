package com.landicorp.liu.comm.api;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;

public class BluetoothCommManager extends CommunicationManagerBase {

	private final static String TAG = "BluetoothCommManager";

	private static Context appContext = null;
	public static final String EXTRA_PAIRING_VARIANT = "android.bluetooth.device.extra.PAIRING_VARIANT";
	public static final int ERROR_CANCELLED = -4;
	public static final int ERROR_INTERNAL = -12;
	public static final int MODE_ALT = 2;
	public static final int MODE_THREE = 3;
	public static final int ERR_NO_ADAPTER = -1;
	public static final int ERR_DEVICE_CLOSED = -2;
	public static final int ERR_FAILED = -3;
	public static final int ERR_TIMEOUT = -4;
	public static final int ERR_CLOSING = -5;

	/**
	 * Static, so all instances share one ACL disconnect signal.
	 */
	private static ConditionVariable sAclDisconnectSignal = new ConditionVariable();
	private static boolean connectReceiverRegistered = false;
	private static boolean discoveryReceiverRegistered = false;
	private static Handler callbackHandler = null;
	private static boolean closing = false;  // closing device
	private static BluetoothDevice connectedDevice = null;

	private ConnectThread2 connectThread;
	private ConnectThread connectThread2;
	private int state;
	private Lock stateLock = null;
	private Lock dataLock = null;
	private boolean connected = false;
	private boolean disconnecting = false;
	private boolean ready = false;
	private ConditionVariable closeSignal = null;
	private int mRecvCount = 0;
	private long ackTimeout = 1000L;
	private long blockTimeout = 5000L; // 5 seconds by default
	private HandlerThread connectBroadcastThread = null;
	private boolean opening = false;
	private CtrlThread ctrlThread = null;
	private UnpackThread unpackThread = null;
	private Handler ackHandler = null;
	private ConditionVariable sendCondition = null;
	private boolean connectInProgress = false;
	private boolean connectAttempted = false;
	private boolean closeRequested = false;
	private Timer ackTimer = null;
	private Timer blockTimer = null;
	private int commMode = -1;
	private boolean connectPending;
	private boolean scanDone;
	private boolean bondStateChanged;
	private Timer scanTimeoutTimer;
	private boolean blockTimerEnabled;
	private int lastError;
	private CommunicationManagerBase.DeviceSearchListener searchCallback;
	private Map<String, String> discoveredDevices;
	private boolean bluetoothEnabled;
	private ConditionVariable enableCondition;// 蓝牙开启
	private Context searchContext;
	private SearchState searchState;
	private BluetoothAdapter defaultAdapter;
	private final BroadcastReceiver discoveryReceiver;
	private final BroadcastReceiver stateReceiver;
	private List<Byte> sendBuffer;
	private ConditionVariable downloadCondition;
	private int bufferPos;
	private boolean downloading;
	private boolean downloadError;
	private DownloadState downloadState;

	private enum SearchState {
		NOTSTART, START, FINISHED
	}

	private enum DownloadState {
		DOWNLOAD_START, DOWNLOAD_END, DOWNLOAD_SEND_OK, DOWNLOAD_RECEIVE, DOWNLOAD_TIMEOUT, DOWNLOAD_ERROR
	}

	private enum RecvState {
		STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
	}

	private class ScanTimeoutTask extends TimerTask {

		@Override
		public void run() {
			// 超时，扫描失败
			Log.e(TAG, "ScanTimeoutTask--run()");
			abortConnect();
		}
	}

	// Posts a timeout message to the callback handler when no ACK arrives in time
	private class AckTimeoutTask extends TimerTask {

		@Override
		public void run() {

			// stateLock makes the null check and the post one step relative to closeDevice2, which
			// clears callbackHandler under the same lock.
			stateLock.lock();
			if(callbackHandler != null){
				Message m=callbackHandler.obtainMessage();
				m.arg1 = 5;
				m.obj = null;
				m.sendToTarget();
			}
			stateLock.unlock();
		}
	}


	private Context getContext() {
		return appContext;
	}


	private int getState() {
		return state;
	}


	private boolean isReady() {
		return ready;
	}

	private void resetAfterOpen() {
		ackTimeout = 1000L;
		blockTimeout = 5000L;

		notifyState(2);
		disconnecting = false;
	}

	/**
	 * Unlike resetAfterOpen, this also clears connected.
	 */
	private void resetState() {
		ackTimeout = 1000L;
		blockTimeout = 5000L;

		notifyState(0);
		disconnecting = false;
		connected = false;
	}

	/**
	 * Full teardown that sends no disconnect frame and leaves stateLock untouched. It also clears
	 * download, mode and scan state.
	 */
	private void closeResourceInner() {
		Log.d(TAG, "closeResourceInner");
		closing = true;
		closeRequested = true;
		connectAttempted = false;

		// Wakes any thread waiting on sendCondition so it does not stay blocked through the close.
		sendCondition.open();
		if (blockTimer != null) {
			blockTimer.cancel();
			blockTimer = null;
		}
		if (ackTimer != null) {
			ackTimer.cancel();
			ackTimer = null;
		}
		if (callbackHandler != null) {
			callbackHandler.removeMessages(0);
			callbackHandler.getLooper().quit();
			callbackHandler = null;
			ctrlThread = null;
		}

		if (ackHandler != null) {
			ackHandler.removeMessages(0);
			ackHandler.getLooper().quit();
			ackHandler = null;
			unpackThread = null;
		}
		if (connectThread != null) {
			connectThread.cancel3();
			connectThread = null;
		}
		if (connectThread2 != null) {
			connectThread2.cancel2();
			connectThread2 = null;
		}

		long tempTime1 = System.currentTimeMillis();
		Log.d(TAG, "close--wait ACL disconnect broadcast");
		// Same bounded wait as in closeDevice2, except that stateLock is not held here.
		sAclDisconnectSignal.block(3000);
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		sAclDisconnectSignal.close();
		if (connectBroadcastThread != null) {
			connectBroadcastThread.quit();
			connectBroadcastThread = null;
		} else {
			Log.d(TAG, "broadcastThreadConnect=null");
		}

		Log.d(TAG, "closeResource()--ConnectStateReceiverRegistered="
				+ connectReceiverRegistered);
		// The flag is cleared only when unregistering succeeds. An IllegalArgumentException means
		// the receiver was not registered and is ignored.
		if (connectReceiverRegistered) {
			try {
				appContext.unregisterReceiver(sAclDisconnectReceiver);
				connectReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				Log.d(TAG, "Receiver not registered--13--");
			} catch (Exception e) {
				Log.d(TAG, "--unknown Exception catched--58--");
			}
		}

		resetState();
		connectInProgress = false;

		// Opening downloadCondition wakes a thread waiting on the download, which then finds
		// DOWNLOAD_END with an empty buffer.
		if (downloading) {
			Log.e(TAG, "closeResourceInner:downloadFlag=true,reset it");
			sendBuffer.clear();
			downloading = false;
			downloadError = false;
			bufferPos = 0;
			blockTimerEnabled = true;
			downloadState = DownloadState.DOWNLOAD_END;
			downloadCondition.open();
		}

		commMode = -1;
		connectPending = false;
		lastError = -1;
		scanDone = false;
		bondStateChanged = false;
		connectedDevice = null;
		if (scanTimeoutTimer != null) {
			Log.d(TAG,"cancel mScanTimeoutTimer--9");
			scanTimeoutTimer.cancel();
			scanTimeoutTimer = null;
		}
		// Any later use needs a new lock assigned first.
		dataLock = null;
		long tempTime2 = System.currentTimeMillis();
		Log.d(TAG, "tempTime2=" + tempTime2 + ",tempTime1=" + tempTime1
				+ ",tempTime2-tempTime1=" + (tempTime2 - tempTime1));
		// Same minimum-duration rule as closeDevice2. A full close takes at least about 1.1 s and
		// at most about 3.1 s plus teardown time.
		if (tempTime2 - tempTime1 < 2000) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		Log.d(TAG, "closeResourceInner done");
	}

	/**
	 * Lighter teardown that does nothing when not connected. It waits a fixed 500 ms instead of
	 * the ACL signal, does not set closing, and leaves commMode, connectPending, blockTimer,
	 * scanTimeoutTimer and any download state as they were.
	 */
	private synchronized void closeResourceForReconnect() {
		stateLock.lock();

		if (!connected) {
			// The lock must be released on this early return, since it is taken explicitly rather
			// than by try/finally.
			stateLock.unlock();
			return;
		}
		Log.d(TAG, "closeResourceForReconnect");
		closeRequested = true;
		connectAttempted = false;
		sendCondition.open();
		if (ackTimer != null) {
			Log.d(TAG, "closeResourceForReconnect-cancel mWaitAckTimeoutTimer");
			ackTimer.cancel();
			ackTimer = null;
		}

		if (callbackHandler != null) {
			callbackHandler.removeMessages(0);
			callbackHandler.getLooper().quit();
			callbackHandler = null;
			ctrlThread = null;
		}

		if (ackHandler != null) {
			ackHandler.removeMessages(0);
			ackHandler.getLooper().quit();
			ackHandler = null;
			unpackThread = null;
		}
		if (connectThread != null) {
			connectThread.cancel3();
			connectThread = null;
		}
		if (connectThread2 != null) {
			connectThread2.cancel2();
			connectThread2 = null;
		}

		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		if (connectBroadcastThread != null) {
			connectBroadcastThread.quit();
			connectBroadcastThread = null;
		} else {
			Log.d(TAG, "broadcastThreadConnect=null");
		}

		Log.d(TAG, "closeResource()--ConnectStateReceiverRegistered="
				+ connectReceiverRegistered);
		if (connectReceiverRegistered) {
			try {
				appContext.unregisterReceiver(sAclDisconnectReceiver);
				connectReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				Log.d(TAG, "Receiver not registered--13--");
			} catch (Exception e) {
				Log.d(TAG, "--unknown Exception catched--59--");
			}
		}

		resetState();

		connectInProgress = false;

		lastError = -1;
		scanDone = false;
		bondStateChanged = false;
		dataLock = null;
		connectedDevice = null;

		stateLock.unlock();
		Log.d(TAG, "closeResourceForReconnect end");
	}

	
	/**
	 * 开始蓝牙扫描
	 */
	public synchronized int startDiscovery2(CommunicationManagerBase.DeviceSearchListener callback, long timeoutMillis, Context context) {
		int result = ERR_DEVICE_CLOSED;
		// A previous search's receiver is unregistered from its own context before searchContext
		// is replaced. Otherwise it would remain registered on the old context.
		if(searchState !=SearchState.NOTSTART ){
			searchState = SearchState.NOTSTART;  //蓝牙扫描之前，修改状态为非开始
			if (searchContext == null) {
				Log.e(TAG, "startDiscovery()-1-sSearchDeviceContext==null");
			} else {
				try {
					searchContext.unregisterReceiver(discoveryReceiver);
					discoveryReceiverRegistered = false;
				} catch (IllegalArgumentException e) {
					Log.d(TAG, "Receiver not registered--2--");
				} catch (Exception e) {
					Log.d(TAG, "--unknown Exception catched--2--");
				}
			}
		}
		
		searchContext = context;
		searchCallback = callback;
		// A fresh map per call keeps results from earlier scans out of this one.
		discoveredDevices = new HashMap<String, String>();
		
		opening = false;
		if (defaultAdapter == null) {
			return ERR_NO_ADAPTER; 
		}
		
		// The state receiver is delivered on its own HandlerThread so broadcasts still arrive
		// while this thread blocks up to 10 s on enableCondition.
		if (!defaultAdapter.isEnabled()) {
			Log.e(TAG, "Bluetooth is not open,opening now!");
			HandlerThread myThreadConnect = new HandlerThread("BluetoothOPThread");
			myThreadConnect.start();
			Handler searchHandlerConnect = new Handler(myThreadConnect.getLooper());
			
			try {
				Thread.sleep(200);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			try {
				searchContext.registerReceiver(stateReceiver, new IntentFilter(
						BluetoothAdapter.ACTION_STATE_CHANGED), null, searchHandlerConnect);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				Log.e(TAG, "startDiscovery-IllegalStateException--4-1-");
				myThreadConnect.quit();
				return ERR_FAILED;
			} catch (Exception e) {
				Log.e(TAG, "registerReceiver-unknow Exception catched--1--");
				myThreadConnect.quit();
				return ERR_FAILED;
			}

			if (defaultAdapter.enable()) {
				enableCondition.block(10000);
				// Re-armed so a later enable waits again.
				enableCondition.close();
			} else {
				Log.e(TAG, "Bluetooth is opening failed !");
				
				try {
					searchContext.unregisterReceiver(stateReceiver);
				} catch (IllegalArgumentException e) {
					Log.d(TAG, "IllegalArgumentException");
				} catch (Exception e) {
					Log.d(TAG, "--unknown Exception catched--3--");
				}
				myThreadConnect.quit();
				return result;
			}
			
			myThreadConnect.quit();
			
			try {
				searchContext.unregisterReceiver(stateReceiver);
			} catch (IllegalArgumentException e) {
				Log.d(TAG, "IllegalArgumentException");
			} catch (Exception e) {
				Log.d(TAG, "--unknown Exception catched--4--");
			}
			
			// A 10 s wait that ends without bluetoothEnabled set returns ERR_DEVICE_CLOSED, the
			// same value as a failed enable().
			if (!bluetoothEnabled) {
				return result;
			}
		}
		
		if (defaultAdapter.isDiscovering()) {
			Log.e(TAG, "startDiscovery()--is discovering, cancelDisCovery");
			defaultAdapter.cancelDiscovery();
		}
		
		// Any earlier registration is removed first so the three registrations below are not added
		// on top of it. The error raised when nothing is registered is ignored.
		try {
			searchContext.unregisterReceiver(discoveryReceiver);
			discoveryReceiverRegistered = false;
		} catch (IllegalArgumentException e) {
			Log.d(TAG, "Receiver not registered--3--");
		} catch (Exception e) {
			Log.d(TAG, "--unknown Exception catched--5--");
		}

		try {
			// Register the BroadcastReceiver
			searchContext.registerReceiver(discoveryReceiver, new IntentFilter(
					BluetoothDevice.ACTION_FOUND));
			
			searchContext.registerReceiver(discoveryReceiver,new IntentFilter(
					BluetoothAdapter.ACTION_DISCOVERY_STARTED));
			
			searchContext.registerReceiver(discoveryReceiver,new IntentFilter(
					BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

		} catch (IllegalStateException e) {
			e.printStackTrace();
			Log.e(TAG, "startDiscovery-IllegalStateException--4-2-");
			return ERR_FAILED;
		} catch (Exception e) {
			Log.e(TAG, "registerReceiver-unknow Exception catched--2--");
			return ERR_FAILED;
		}

		discoveryReceiverRegistered = true;

		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "Scanning timeout=" + timeoutMillis);
		if (scanTimeoutTimer != null) {
			Log.d(TAG, "cancel mScanTimeoutTimer--1");
			scanTimeoutTimer.cancel();
			scanTimeoutTimer = null;
		}
		// Timer.schedule throws IllegalArgumentException for a negative timeoutMillis.
		// ScanTimeoutTask calls abortConnect on the timer thread when the delay passes.
		scanTimeoutTimer = new Timer();
		scanTimeoutTimer.schedule(new ScanTimeoutTask(), timeoutMillis);

		if (defaultAdapter.startDiscovery() == false) {
			Log.e(TAG, "mBluetoothAdapter.startDiscovery() failed");

			if (searchContext == null) {
				Log.e(TAG, "startDiscovery()-2-sSearchDeviceContext==null");
			} else {
				try {
					searchContext.unregisterReceiver(discoveryReceiver);
					discoveryReceiverRegistered = false;
				} catch (IllegalArgumentException e) {
					Log.d(TAG, "Receiver not registered--4--");
				} catch (Exception e) {
					Log.d(TAG, "--unknown Exception catched--6--");
				}
			}

			result = ERR_FAILED;
		} else {
			result = 0;
		}
		return result;
	}

	
	/*
	 * 关闭设备
	 */
	public synchronized void closeDevice2(boolean requestDisconnection) {
		stateLock.lock();

		if (!connected) {

			stateLock.unlock();

			return;
		}

		Log.e(TAG, "closing device");

		closing = true;
		closeRequested = true;
		connectAttempted = false;
		sendCondition.open();

		if (requestDisconnection) {
			if (connectPending) {
				connectPending = false;
			}

			notifyState(6);
			disconnecting = true;

			// Reset before the disconnect exchange so the reply is counted from zero.
			mRecvCount = 0;
			Frame frame = new Frame((byte) 83, null);
			// Forced to 1000 ms for the disconnect frame, whatever value was in effect before.
			ackTimeout = 1000L;
			if (ackTimer != null) {
				ackTimer.cancel();
				ackTimer = null;
			}
			ackTimer = new Timer();
			// The timer is scheduled before the frame is sent, so a missing reply still produces
			// the arg1 = 5 message after ackTimeout ms.
			ackTimer.schedule(new AckTimeoutTask(), ackTimeout);
			exchangeData2(frame);

			// The lock is released before waiting because AckTimeoutTask takes stateLock to post
			// its timeout. Holding it here would stall that task. closeSignal.block() has no
			// timeout, so this thread resumes only once closeSignal is opened, and close() re-arms
			// it for the next disconnect.
			stateLock.unlock();
			closeSignal.block();
			closeSignal.close();
			stateLock.lock();
		}

		if (blockTimer != null) {
			blockTimer.cancel();
			blockTimer = null;
		}

		if (ackTimer != null) {
			ackTimer.cancel();
			ackTimer = null;
		}

		// This runs while holding stateLock, which AckTimeoutTask also takes. The task therefore
		// sees either the live handler or null, never a handler whose looper is being quit.
		if (callbackHandler != null) {
			callbackHandler.removeMessages(0);
			callbackHandler.getLooper().quit();
			callbackHandler = null;
			ctrlThread = null;
		}

		if (ackHandler != null) {
			ackHandler.removeMessages(0);
			ackHandler.getLooper().quit();
			ackHandler = null;
			unpackThread = null;
		}

		if (connectThread != null) {
			connectThread.cancel3();
			connectThread = null;
		}
		if (connectThread2 != null) {
			connectThread2.cancel2();
			connectThread2 = null;
		}

		long tempTime1 = System.currentTimeMillis();
		Log.d(TAG, "close--wait ACL disconnect broadcast");
		// Waits at most 3 s for the ACL disconnect broadcast and then always sleeps 100 ms.
		// close() re-arms the shared static signal so the next close waits again instead of
		// passing straight through.
		sAclDisconnectSignal.block(3000);
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		sAclDisconnectSignal.close();
		if (connectBroadcastThread != null) {
			connectBroadcastThread.quit();
			connectBroadcastThread = null;
		} else {
			Log.d(TAG, "broadcastThreadConnect=null");
		}

		Log.d(TAG, "closeResource()--ConnectStateReceiverRegistered="
				+ connectReceiverRegistered);
		if (connectReceiverRegistered) {
			try {
				appContext.unregisterReceiver(sAclDisconnectReceiver);
				connectReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				Log.d(TAG, "Receiver not registered--13--");
			} catch (Exception e) {
				Log.d(TAG, "--unknown Exception catched--56--");
			}
		}

		connectInProgress = false;
		resetState();

		if (downloading) {
			Log.e(TAG, "closeDevice:downloadFlag=true,reset it");
			sendBuffer.clear();
			downloading = false;
			downloadError = false;
			bufferPos = 0;
			blockTimerEnabled = true;
			downloadState = DownloadState.DOWNLOAD_END;
			downloadCondition.open();
		}

		commMode = -1;
		connectPending = false;
		lastError = -1;
		scanDone = false;
		bondStateChanged = false;
		connectedDevice = null;
		if (scanTimeoutTimer != null) {
			Log.d(TAG, "cancel mScanTimeoutTimer--8");
			scanTimeoutTimer.cancel();
			scanTimeoutTimer = null;
		}
		dataLock = null;

		long tempTime2 = System.currentTimeMillis();
		Log.d(TAG, "tempTime2=" + tempTime2 + ",tempTime1=" + tempTime1
				+ ",tempTime2-tempTime1=" + (tempTime2 - tempTime1));
		// Keeps each close at a minimum duration. If the ACL signal arrived quickly (say 300 ms,
		// plus the 100 ms sleep, about 400 ms in all), another 1000 ms is slept. If the 3000 ms
		// wait timed out, elapsed time is already over 2000 and no extra sleep happens.
		if (tempTime2 - tempTime1 < 2000) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		stateLock.unlock();

		Log.d(TAG, "closing device end");
	}

}
