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
import android.os.Message;
import android.util.Log;
import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This is the Bluetooth implementation of CommunicationManagerBase. The static fields are shared
 * by every instance.
 */
public class BluetoothCommManager extends CommunicationManagerBase {
	final static protected String TAG = "BluetoothCommManager";

	/**
	 * openDevice uses this without a null check, so it must be set before any open.
	 */
	private static Context appContext;

	public static final String EXTRA_PAIRING_VARIANT = "android.bluetooth.device.extra.PAIRING_VARIANT";

	public static final int ERROR_OPEN_FAILED = -2;
	public static final int ERROR_TIMEOUT = -4;
	public static final int ERROR_BLUETOOTH_DISABLED = -12;
	public static final int ERROR_CODE_MINUS_13 = -13;

	public static final int ERROR_CANCELLED = -4;

	private static boolean connectReceiverRegistered = false;
	private static boolean mIsConnected = false;

	private static boolean pairingInProgress = false;
	private static boolean closing = false;

	private static BluetoothDevice connectedDevice = null;

	private BluetoothAdapter adapter;
	private ConnectThread2 connectThread;

	private Lock stateLock = null;
	private Lock dataLock = null;

	private boolean connected = false;
	private boolean disconnecting = false;
	private boolean connectSucceeded = false;

	private ConditionVariable connectCondition = null;
	private ConditionVariable pairCondition = null;
	private long ackTimeout = 1000;
	private long blockTimeout = 5000;
	private CommunicationCallBack listener = null;

	private HandlerThread broadcastThread = null;
	private Handler broadcastHandler = null;
	private HandlerThread connectBroadcastThread = null;
	private Handler connectBroadcastHandler = null;

	private boolean connectFailed = false;
	private boolean bondedLastTime = false;

	private boolean lrcError = false;

	private boolean opening = false;
	private boolean closed = false;

	private short mFrameType = (short) -1;

	private CtrlThread ctrlThread = null;
	private UnpackThread unpackThread = null;
	private ConditionVariable sendCondition = null;
	private Frame sendFrame = null;
	private String deviceAddress = null;
	private boolean connectAttempted = false;
	private boolean closeRequested = false;
	private Timer ackTimer = null;
	private Timer blockTimer = null;
	private long sendStartTime = 0;
	private int commMode = -1;
	private boolean connectPending;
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
	private Object sendLock;
	private Object bufferLock;
	private boolean blockTimerEnabled;
	private boolean userBreak;
	private boolean aborted;
	private int lastError;
	private boolean bluetoothEnabled;
	private ConditionVariable enableCondition;
	private Context searchContext;
	private SearchState searchState;
	private BluetoothAdapter defaultAdapter;
	private DiscoveryHandler discoveryHandler;
	private final BroadcastReceiver discoveryReceiver;
	private final BroadcastReceiver stateReceiver;
	private BroadcastReceiver pairingReceiver;
	private boolean downloading;

	private enum SearchState {
		NOTSTART,
		START,
		FINISHED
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
	 * This runs on the Timer thread and ends any running device search.
	 */
	private class ScanTimeoutTask extends TimerTask {
		@Override
		public void run() {
			Log.e(TAG, "ScanTimeoutTask--run()");
			abortConnect();
		}
	}

	private class AckTimeoutTask extends TimerTask {
		@Override
		public void run() {
			stateLock.lock();

			// When callbackHandler is null, the timeout is dropped without any message.
			if (callbackHandler != null) {
				Message message;
				message = callbackHandler.obtainMessage();
				message.arg1 = 5;
				message.obj = null;
				message.sendToTarget();
			}
			stateLock.unlock();
		}
	}

	private class BlockTimeoutTask extends TimerTask {
		@Override
		public void run() {
			// It holds timeoutLock and then stateLock, in that order.
			synchronized (timeoutLock) {
				stateLock.lock();

				if (callbackHandler != null) {
					Message message;
					message = callbackHandler.obtainMessage();
					message.arg1 = 14;
					message.obj = null;
					message.sendToTarget();
				}
				stateLock.unlock();
			}
		}
	}

	/**
	 * This method shares the instance monitor with openDevice. A call from ScanTimeoutTask
	 * therefore waits until any openDevice in progress has returned.
	 */
	public synchronized void abortConnect() {
		Log.d(TAG, "stopDiscovery()--begin--");
		// It acts only when a search has started. The state is reset to NOTSTART before
		// unregistering, so a repeated call does nothing.
		if (searchState != SearchState.NOTSTART) {
			if (defaultAdapter != null) {
				if (defaultAdapter.isDiscovering()) {
					Log.e(TAG, "stopDiscovery()--is discovering, cancelDisCovery");
					defaultAdapter.cancelDiscovery();
					discoveryHandler.obtainMessage(1).sendToTarget();
				}
			}
			searchState = SearchState.NOTSTART;
			if (searchContext == null) {
				Log.e(TAG, "stopDiscovery()--sSearchDeviceContext==null");
			} else {
				try {
					searchContext.unregisterReceiver(discoveryReceiver);
					mIsConnected = false;
				} catch (IllegalArgumentException iegex4) {
					Log.d(TAG, "Receiver not registered--5--");
				} catch (Exception e) {
					Log.d(TAG, "--unknown Exception catched--7--");
				}
			}

		}
	}

	@Override
	/**
	 * Send data to device
	 * @param dataToBeSend
	 * @param timeout
	 * @return send status,0 for success,other fails.
	 */
	public int exchangeData(List<Byte> dataToBeSend, long timeout) {
		int status = 0;
		stateLock.lock();
		Log.e(TAG, "exchange timeout:" + timeout);

		// Return codes are -2 when not open, -3 while downloading, and -1 while an exchange is
		// already running. Each early return must release stateLock itself.
		if (!connected) {
			Log.e(TAG, "exhangeData Device is not open");
			stateLock.unlock();
			return ERROR_OPEN_FAILED;
		} else if (downloading) {
			Log.e(TAG, "exchangeData： is downloading state,you cann't do anything ");
			stateLock.unlock();
			return -3;
		} else if (disconnecting) {
			Log.e(TAG, "exchanging data,can't enter exchanging data");
			stateLock.unlock();
			return -1;
		}

		connectPending = true;
		scanDone = false;
		sendStartTime = System.currentTimeMillis();

		Log.d(TAG, "Enter Sending!");

		// While this flag is set, a second exchangeData is turned away with -1. It is cleared
		// again only where openDevice succeeds.
		disconnecting = true;
		notifyState(3);

		byte[] datasend = new byte[dataToBeSend.size()];
		for (int i = 0; i < dataToBeSend.size(); i++) {
			datasend[i] = dataToBeSend.get(i);
		}


		// Integer division grows the ack timeout by one second per full 3 KB of payload, on top of
		// 1500 ms. For example, 2000 bytes gives 1500 ms and 7000 bytes gives 2 * 1000 + 1500 =
		// 3500 ms.
		ackTimeout = ((dataToBeSend.size() / (3 * 1024)) * 1000) + 1500;

		Log.d(TAG, "mAckTimeout = " + ackTimeout);
		// Any timer left from an earlier exchange is cancelled first, so its task cannot fire into
		// this exchange.
		if (ackTimer != null) {
			ackTimer.cancel();
			ackTimer = null;
		}
		ackTimer = new Timer();
		ackTimer.schedule(new AckTimeoutTask(), ackTimeout);
		// The block timeout is the larger of the caller's timeout and the ack timeout, so it never
		// fires before the ack timer.
		if (timeout > ackTimeout) {
			blockTimeout = timeout;
		} else {
			blockTimeout = ackTimeout;
		}

		if (blockTimerEnabled) {
			if (blockTimer != null) {
				blockTimer.cancel();
				blockTimer = null;
			}
			blockTimer = new Timer();
			blockTimer.schedule(new BlockTimeoutTask(), blockTimeout);
		}

		sendFrame = new Frame((byte) 68, dataToBeSend);

		exchangeData2(sendFrame);

		// The condition is closed while stateLock is still held, before the waiting block below.
		sendCondition.close();

		stateLock.unlock();

		Log.w(TAG, "mSendFrameBlockConditione block");
		// The wait happens after stateLock is released, because AckTimeoutTask and
		// BlockTimeoutTask both take stateLock and would otherwise stall until the wait ended. The
		// call returns only once sendCondition is opened again.
		sendCondition.block();
		Log.e(TAG, "mSendFrameBlockConditione block and close...");

		return status;
	}

	@Override
	public int exchangeData(List<Byte> dataToBeSend, long timeout,
			CommunicationCallBack callBack) {
		int status = 0;
		stateLock.lock();
		Log.e(TAG, "exchange timeout:" + timeout);

		if (!connected) {
			Log.e(TAG, "exhangeData Device is not open");
			stateLock.unlock();
			return ERROR_OPEN_FAILED;
		} else if (downloading) {
			Log.e(TAG, "exchangeData： is downloading state,you cann't do anything ");
			stateLock.unlock();
			return -3;
		} else if (disconnecting) {
			Log.e(TAG, "exchanging data,can't enter exchanging data");
			stateLock.unlock();
			return -1;
		}

		connectPending = true;
		scanDone = false;
		sendStartTime = System.currentTimeMillis();
		listener = callBack;

		Log.d(TAG, "Enter Sending!");

		disconnecting = true;
		notifyState(3);

		byte[] datasend = new byte[dataToBeSend.size()];
		for (int i = 0; i < dataToBeSend.size(); i++) {
			datasend[i] = dataToBeSend.get(i);
		}

		ackTimeout = ((dataToBeSend.size() / (3 * 1024)) * 1000) + 1500;

		Log.d(TAG, "mAckTimeout = " + ackTimeout);
		if (ackTimer != null) {
			ackTimer.cancel();
			ackTimer = null;
		}
		ackTimer = new Timer();
		ackTimer.schedule(new AckTimeoutTask(), ackTimeout);
		if (timeout > ackTimeout) {
			blockTimeout = timeout;
		} else {
			blockTimeout = ackTimeout;
		}

		if (blockTimerEnabled) {
			if (blockTimer != null) {
				blockTimer.cancel();
				blockTimer = null;
			}
			blockTimer = new Timer();
			blockTimer.schedule(new BlockTimeoutTask(), blockTimeout);
		}

		sendFrame = new Frame((byte) 68, dataToBeSend);

		exchangeData2(sendFrame);

		sendCondition.close();

		stateLock.unlock();

		Log.w(TAG, "mSendFrameBlockConditione block");
		sendCondition.block();
		Log.e(TAG, "mSendFrameBlockConditione block and close...");

		return status;
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	@Override
	public synchronized int openDevice(String address) {

		int status = ERROR_OPEN_FAILED;
		// stateLock stays held for the whole open, including waits of up to 10 s, 40 s and 60 s.
		// Every return path unlocks it by hand, so any new return must do the same.
		stateLock.lock();

		// An open that is already connected returns 0 without touching any state.
		if (connected) {
			stateLock.unlock();
			return 0;
		}
		Log.d(TAG, "opening device" + address);
		Log.d(TAG, "commMode = MODE_MASTERSLAVE");
		opening = true;
		stopSearchDevices();

		deviceAddress = address;
		connectAttempted = false;
		commMode = 0;
		lastError = -1;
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

		if (scanTimeoutTimer != null) {
			Log.d(TAG, "cancel mScanTimeoutTimer--2");
			scanTimeoutTimer.cancel();
			scanTimeoutTimer = null;
		}
		// The parse state is reset under bufferLock, so frame parsing starts from STX with an
		// empty buffer and a zero checksum.
		synchronized (bufferLock) {
			frameState = FrameState.STX;
			receiveBuffer.clear();
			frameBuffer.clear();
			frameBuffer2 = new FrameBuffer();
			frameChecksum = 0;
		}

		// The address is checked only after the earlier state has been reset and any search
		// stopped.
		if (!BluetoothAdapter.checkBluetoothAddress(address)) {
			Log.e(TAG, "bluetooth device is not legal," + address);
			stateLock.unlock();
			return ERROR_OPEN_FAILED;
		}

		adapter = defaultAdapter;
		BluetoothDevice device = adapter.getRemoteDevice(address);
		this.remoteDevice = device;
		BluetoothCommManager.connectedDevice = device;
		if (!adapter.isEnabled()) {
			Log.e(TAG, "Bluetooth is not open,opening now!");
			HandlerThread thread = new HandlerThread("BluetoothOPThread");
			thread.start();
			Handler handler = new Handler(thread.getLooper());
			try {
				Thread.sleep(200);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			try {
				// The state receiver is registered on its own HandlerThread before enable() is
				// called, so the state change is not missed. The outcome is read from
				// bluetoothEnabled after a wait of at most 10 s.
				appContext.registerReceiver(stateReceiver,
						new IntentFilter(
								BluetoothAdapter.ACTION_STATE_CHANGED),
						null, handler);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				Log.e(TAG, "IllegalStateException--1-1-");
				thread.quit();
				stateLock.unlock();
				return ERROR_OPEN_FAILED;
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "registerReceiver-unknow Exception catched--3--");
				thread.quit();
				stateLock.unlock();
				return ERROR_OPEN_FAILED;
			}
			if (adapter.enable()) {
				enableCondition.block(10000);

				enableCondition.close();
			} else {
				Log.e(TAG, "Bluetooth is opening failed !");
				try {
					appContext.unregisterReceiver(stateReceiver);
				} catch (IllegalArgumentException e) {
					Log.d(TAG, "IllegalArgumentException");
				} catch (Exception e) {
					Log.d(TAG, "--unknown Exception catched--9--");
				}
				thread.quit();
				stateLock.unlock();
				return ERROR_OPEN_FAILED;
			}
			try {
				appContext.unregisterReceiver(stateReceiver);
			} catch (IllegalArgumentException e) {
				Log.d(TAG, "IllegalArgumentException");
			} catch (Exception e) {
				Log.d(TAG, "--unknown Exception catched--10--");
			}
			thread.quit();
			// If the adapter is still not reported enabled after the wait, the open fails with
			// ERROR_OPEN_FAILED.
			if (!bluetoothEnabled) {

				stateLock.unlock();
				return ERROR_OPEN_FAILED;
			}
		}
		if (adapter.isDiscovering()) {
			Log.e(TAG, "is discovering, cancelDisCovery");
			adapter.cancelDiscovery();
		}

		// 检查配对
		broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
		broadcastThread.start();
		broadcastHandler = new Handler(broadcastThread.getLooper());
		IntentFilter intent = new IntentFilter();
		intent.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		intent.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		// The highest priority puts this receiver first among receivers of ordered broadcasts for
		// pairing and bond changes.
		intent.setPriority(Integer.MAX_VALUE);
		try {
			appContext.registerReceiver(pairingReceiver, intent, null,
					broadcastHandler);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			Log.e(TAG, "IllegalStateException--2-1-");
			broadcastThread.quit();
			stateLock.unlock();
			return ERROR_OPEN_FAILED;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "registerReceiver-unknow Exception catched--4--");
			broadcastThread.quit();
			stateLock.unlock();
			return ERROR_OPEN_FAILED;
		}

		closeRequested = false;
		Log.d(TAG, "opendevice()--ConnectStateReceiverRegistered="
				+ connectReceiverRegistered);
		// The receiver is unregistered before it is registered, so at most one registration
		// exists. The flag is static and shared by all instances.
		if (!connectReceiverRegistered) {
			try {
				appContext.unregisterReceiver(aclDisconnectReceiver);
				connectReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				Log.d(TAG, "Receiver not registered--7--");
			} catch (Exception e) {
				Log.d(TAG, "--unknown Exception catched--11--");
			}
			connectBroadcastThread = new HandlerThread(
					"landibluetoothmangerbroadcastthreadconnect");
			connectBroadcastThread.start();
			connectBroadcastHandler = new Handler(
					connectBroadcastThread.getLooper());
			IntentFilter mintent = new IntentFilter();
			mintent.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			mintent.setPriority(Integer.MAX_VALUE);
			try {
				appContext.registerReceiver(aclDisconnectReceiver, mintent,
						null, connectBroadcastHandler);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				Log.e(TAG, "IllegalStateException--3-1-");
				broadcastThread.quit();
				try {
					appContext.unregisterReceiver(pairingReceiver);
				} catch (IllegalArgumentException e2) {
					Log.e(TAG, "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
				} catch (Exception e2) {
					Log.d(TAG, "--unknown Exception catched--12--");
				}

				connectBroadcastThread.quit();
				stateLock.unlock();
				return ERROR_OPEN_FAILED;
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "registerReceiver-unknow Exception catched--5--");
				broadcastThread.quit();
				try {
					appContext.unregisterReceiver(pairingReceiver);
				} catch (IllegalArgumentException e2) {
					Log.e(TAG, "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
				} catch (Exception e2) {
					Log.d(TAG, "--unknown Exception catched--12--");
				}
				connectBroadcastThread.quit();
				stateLock.unlock();
				return ERROR_OPEN_FAILED;
			}
			BluetoothCommManager.connectReceiverRegistered = true;
		}

		connectSucceeded = false;
		this.connectThread = new ConnectThread2(device);

		Log.d(TAG, "opendevice()--cancelDiscovery");
		adapter.cancelDiscovery();
		Log.d(TAG, "phone model="+ Build.MODEL);
		// When mFrameType is 0, pairing is skipped and the connect thread starts at once.
		if (mFrameType == 0) {
			Log.d(TAG, "par file indicate this phone can not pair here.");
			connectThread.start();
			notifyState(1);
		} else if (device.getBondState() == BluetoothDevice.BOND_NONE) {
			bondedLastTime = false;

			try {
				// An unbonded device is asked to bond, with a wait of up to 40 s (30000 + 10000).
				// If bonding cannot be started, or throws, the connect goes ahead anyway.
				if (ClsUtils.createBond(device.getClass(),device)) {
					Log.d(TAG, "opendevice()--wait pair");
					pairCondition.block(30000 + 10000);
					pairCondition.close();
					pairCondition = null;
					// Still not bonded after the wait means the open has failed. Both receivers
					// and both broadcast threads are torn down before returning.
					if (device.getBondState() != BluetoothDevice.BOND_BONDED) {

						broadcastThread.quit();
						try {
							appContext.unregisterReceiver(pairingReceiver);
						} catch (IllegalArgumentException e2) {
							Log.e(TAG, "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");
						} catch (Exception e2) {
							Log.d(TAG, "--unknown Exception catched--13--");
						}
						if (connectBroadcastThread != null) {
							connectBroadcastThread.quit();
							connectBroadcastThread = null;
						} else {
							Log.d(TAG, "broadcastThreadConnect=null");
						}
						try {

							appContext.unregisterReceiver(aclDisconnectReceiver);
							connectReceiverRegistered = false;
						} catch (IllegalArgumentException e2) {
							Log.d(TAG, "Receiver not registered--133--");
						} catch (Exception e2) {
							Log.d(TAG, "--unknown Exception catched--14--");
						}

						notifyState(0);
						if (connectThread != null) {
							connectThread.cancel3();
							connectThread = null;
						}
						try {
							Thread.sleep(100);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						Log.e(TAG, "opendevice--pair timeout or pinCode wrong");
						stateLock.unlock();
						return ERROR_OPEN_FAILED;
					}

					connectThread.start();
					notifyState(1);
				} else {
					Log.e(TAG, "ClsUtils.createBond fail.");
					connectThread.start();
					notifyState(1);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "Exception e--ClsUtils.createBond fail.");
				connectThread.start();
				notifyState(1);
			}

		} else {
			bondedLastTime = true;
			Log.d(TAG, "bonded last time, connect directly");

			connectThread.start();
			notifyState(1);
		}

		// This waits up to 60 s for the connect thread. The result is read from connectSucceeded,
		// not from the wait.
		connectCondition.block(60000);
		connectCondition.close();

		// The pairing receiver is removed on both the success and the failure path from here on.
		broadcastThread.quit();
		try {
			appContext.unregisterReceiver(pairingReceiver);
		} catch (IllegalArgumentException e2) {
			Log.e(TAG, "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3");
		} catch (Exception e2) {
			Log.d(TAG, "--unknown Exception catched--15--");
		}

		if (connectSucceeded) {
			// A user break seen after a successful connect still fails the open, and resources are
			// released through closeResourceInner.
			if (userBreak) {
				Log.e(TAG, "connecting bluetooth failed,beacuse user BreakOpenProcess--1");

				closeResourceInner();
				stateLock.unlock();
				return ERROR_OPEN_FAILED;
			}
			Log.e(TAG, "creat CtrlThread");
			// The control and unpack threads start before connected is set, so that exchangeData
			// is not accepted before they run.
			this.ctrlThread = new CtrlThread();
			this.ctrlThread.start();
			Log.e(TAG, "creat UnpackDataThread");
			this.unpackThread = new UnpackThread();
			this.unpackThread.start();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			connected = true;
			disconnecting = false;
			notifyState(2);
			status = 0;
			Log.e(TAG, "connecting bluetooth success");
			stateLock.unlock();

			return status;
		} else {
			// On failure the ACL receiver registration is dropped and connectFailed is set before
			// state 0 is reported.
			if (connectBroadcastThread != null) {
				connectBroadcastThread.quit();
				connectBroadcastThread = null;
			} else {
				Log.d(TAG, "broadcastThreadConnect=null");
			}
			try {
				appContext.unregisterReceiver(aclDisconnectReceiver);
				connectReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				Log.d(TAG, "Receiver not registered--133--");
			} catch (Exception e) {
				Log.d(TAG, "--unknown Exception catched--16--");
			}
			connectFailed = true;
			notifyState(0);
			if (connectThread != null) {
				connectThread.cancel3();
				connectThread = null;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			Log.e(TAG, "connecting bluetooth failed");
			stateLock.unlock();
			return ERROR_OPEN_FAILED;
		}
	}

}
