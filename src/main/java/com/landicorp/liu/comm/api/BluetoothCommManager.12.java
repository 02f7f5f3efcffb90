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

public class BluetoothCommManager extends CommunicationManagerBase {

	/**
	 * ERROR_TIMEOUT and ERROR_CONNECT_TIMEOUT share -4, so callers cannot tell them apart by
	 * value.
	 */
	public static final int ERROR_TIMEOUT = -4;
	public static final int ERROR_CONNECT_TIMEOUT = -4;
	/**
	 * 连接失败错误
	 */
	public static final int ERROR_OPEN_FAILED = -2;
	// whether the ACL disconnect receiver is registered
	private static boolean connectReceiverRegistered = false;
	/**
	 * These flags and connectedDevice are static, so they are shared by every instance.
	 */
	private static boolean pairingInProgress = false;
	private static boolean closing = false;
	// 连接设备
	private static BluetoothDevice connectedDevice = null;
	private static Context appContext;
	public static final String EXTRA_PAIRING_VARIANT = "android.bluetooth.device.extra.PAIRING_VARIANT";

	private enum SearchState {
		NOTSTART, START, FINISHED
	}
	private boolean scanDone;
	private boolean bondStateChanged;
	private int retryCount;
	private Timer scanTimeoutTimer;
	/**
	 * Internal object for inter thread communications
	 */
	private Object bufferLock;
	private BluetoothDevice remoteDevice;
	private boolean userBreak; // 用户中断打开设备的操作
	private int lastError;
	private boolean aborted;
	private BluetoothAdapter defaultAdapter;
	private BluetoothAdapter adapter;
	private Lock stateLock = null;
	private Lock dataLock = null;
	private boolean connected = false; // to indicate the connect state to device
	private boolean disconnecting = false; // to indicate the disconnect state
	private boolean connectSucceeded = false; // to indicate the connect result
	private ConditionVariable connectCondition = null; // to control thread block
	private ConditionVariable pairCondition = null; // to control thread block
	private CommunicationCallback listener = null; // listener for client
	private HandlerThread broadcastThread = null; // thread to process bluetooth
													// broadcast
	private Handler broadcastHandler = null; // handler to process bluetooth
												// broadcast
	private HandlerThread connectBroadcastThread = null; // thread to process
														// bluetooth broadcast
														// when disconnected
	private Handler connectBroadcastHandler = null; // handler to process
													// bluetooth broadcast when
													// disconnected
	private boolean connectFailed = false;
	private boolean bondedLastTime = false;
	/**
	 * class to connect a bluetooth device
	 */
	private ConnectThread connectThread;
	private boolean lrcError = false;

	private boolean opening = false;
	private boolean closed = false;
	/**
	 * Receive states in the order a frame's fields arrive, starting at STX; the frame number and
	 * the length each take a high and a low step.
	 */
	private enum FrameState {
		STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI,FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
	}
	// 0 means the phone can not pair here and connects directly
	private short pairSupport = -1;
	private FrameState frameState;
	private ArrayList<Byte> receiveBuffer;
	private ArrayList<Byte> frameBuffer;
	private FrameBuffer frameBuffer2;
	private byte frameChecksum;
	private BluetoothCommManager.CtrlThread ctrlThread = null;
	private UnpackThread unpackThread = null;
	/**
	 * Replaced by the caller's PIN on every open.
	 */
	private String pinCode = "0000";
	private boolean connectInProgress = false;
	private String deviceAddress = null;
	private boolean connectAttempted = false;
	private boolean closeRequested = false;
	private boolean bluetoothEnabled; // 用于标志唤起蓝牙时,唤醒是否成功
	private ConditionVariable enableCondition; // to control thread block
	private final BroadcastReceiver stateReceiver;
	private int commMode = -1;

	/**
	 * receives pairing request and bond state broadcasts
	 */
	private BroadcastReceiver pairingReceiver;

	private enum DownloadState {
		DOWNLOAD_START, DOWNLOAD_END, DOWNLOAD_SEND_OK, DOWNLOAD_RECEIVE, DOWNLOAD_TIMEOUT, DOWNLOAD_ERROR
	}
	/**
	 * Runs on the Timer's own thread and aborts a pending connect when the scan times out.
	 */
	private class ScanTimeoutTask extends TimerTask {
		@Override
		public void run() {
			Log.e("BluetoothCommManager", "ScanTimeoutTask--run()");
			abortConnect();
		}
	}

	@Override
	public synchronized int openDeviceWithSetpin(String paramString1, String paramString2, CommunicationCallback paramCallback , CommunicationMode paramCommunicationMode) {
		stateLock.lock();

		if (connected)
		{
			stateLock.unlock();
			return 0;
		}

		Log.d("BluetoothCommManager", "opening device" + paramString1);

		// Only duplex (1) and master-slave (0) are accepted; any other mode returns -3 before any
		// state is changed.
		if(paramCommunicationMode == CommunicationMode.MODE_DUPLEX){
			commMode = 1;
			Log.d("BluetoothCommManager", "opening device--CommunicationMode=MODE_DUPLEX");
		}else if(paramCommunicationMode == CommunicationMode.MODE_MASTERSLAVE){
			commMode = 0;
			Log.d("BluetoothCommManager", "opening device--CommunicationMode=MODE_MASTERSLAVE");
		}else{
			Log.d("BluetoothCommManager", "opening device--CommunicationMode error");
			stateLock.unlock();
			return -3;
		}

		// State is reset before the address is checked, so even a call rejected with -1 clears the
		// receive buffers and leaves opening set.
		opening = true;
		stopSearchDevices();
		connectInProgress = true;
		pinCode = paramString2;
		deviceAddress = paramString1;
		this.listener = paramCallback;
		connectAttempted = false;
		lastError = -1;
		scanDone = false;
		bondStateChanged = false;
		pairCondition = new ConditionVariable();
		this.retryCount = 0;
		userBreak = false;
		pairingInProgress = false;
		aborted = false;
		dataLock = new ReentrantLock();
		closing = false;
		connectFailed = false;
		lrcError = false;
		closed = false;
		// A scan timeout left from an earlier search is cancelled so it cannot call abortConnect
		// during this open.
		if (scanTimeoutTimer != null) {
			Log.d("BluetoothCommManager", "cancel mScanTimeoutTimer--5");
			scanTimeoutTimer.cancel();
			scanTimeoutTimer = null;
		}
		// Frame parsing state is reset as one unit under bufferLock; parsing restarts at STX with
		// a zero checksum.
		synchronized (bufferLock) {
			frameState = FrameState.STX;
			receiveBuffer.clear();
			frameBuffer.clear();
			frameBuffer2 = new FrameBuffer();
			frameChecksum = 0;
		}

		/**
		 * 如果地址不合法，直接返回错误-1
		 */
		if(!BluetoothAdapter.checkBluetoothAddress(paramString1))
		{
			Log.e("BluetoothCommManager", "bluetooth device is not legal,"+paramString1);
			stateLock.unlock();
			return -1;
		}
		else
		{
			adapter = this.defaultAdapter;
			BluetoothDevice bluetoothDevice = adapter.getRemoteDevice(paramString1);
			remoteDevice = bluetoothDevice;
			connectedDevice = remoteDevice;
			if(!adapter.isEnabled()){
				Log.e("BluetoothCommManager", "Bluetooth is not open,opening now!");
				HandlerThread bluetoothThead2 = new HandlerThread("BluetoothOPThread");
				bluetoothThead2.start();
				Handler bluetoothOPHandler = new Handler(bluetoothThead2.getLooper());
				try {
					Thread.sleep(200);
				} catch (InterruptedException e3) {
					e3.printStackTrace();
				}
				IntentFilter localIntentFilter2 = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
				try {
					// Registered before enable() so the state-change broadcast cannot be missed;
					// it is unregistered on every exit from this branch.
					appContext.registerReceiver(stateReceiver, localIntentFilter2, null, bluetoothOPHandler);
				} catch (IllegalStateException e2) {
					e2.printStackTrace();
					Log.e("BluetoothCommManager", "IllegalStateException--1-4-");
					bluetoothThead2.quit();
					stateLock.unlock();
					return ERROR_OPEN_FAILED;
				} catch (Exception e2) {
					e2.printStackTrace();
					Log.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--11--");
					bluetoothThead2.quit();
					stateLock.unlock();
					return ERROR_OPEN_FAILED;
				}
				if (!adapter.enable()) {
					Log.e("BluetoothCommManager", "Bluetooth is opening failed !");
					try {
						appContext.unregisterReceiver(stateReceiver);
					} catch (IllegalArgumentException e3) {
						Log.d("BluetoothCommManager", "IllegalArgumentException");
					} catch (Exception e3) {
						Log.d("BluetoothCommManager", "--unknown Exception catched--33--");
					}
					bluetoothThead2.quit();
					stateLock.unlock();
					return ERROR_OPEN_FAILED;
				}
				// Waits at most 10 s; bluetoothEnabled, read below, decides the result whether the
				// wait ended by signal or by timeout. close() re-arms the condition for the next
				// open.
				enableCondition.block(10000L);
				enableCondition.close();
				try {
					appContext.unregisterReceiver(stateReceiver);
				} catch (IllegalArgumentException e2) {
					Log.d("BluetoothCommManager", "IllegalArgumentException");
				} catch (Exception e2) {
					Log.d("BluetoothCommManager", "--unknown Exception catched--34--");
				}
				bluetoothThead2.quit();
				if(!bluetoothEnabled){
					stateLock.unlock();
					return ERROR_OPEN_FAILED;
				}
			}
			// Android advises against connecting while discovery runs because it slows the
			// connection; discovery is cancelled again just before connecting.
			if (adapter.isDiscovering()) {
				Log.e("BluetoothCommManager", "is discovering, cancelDisCovery");
				adapter.cancelDiscovery();
			}

			this.broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
			this.broadcastThread.start();
			this.broadcastHandler = new Handler(this.broadcastThread.getLooper());

			IntentFilter localIntentFilter = new IntentFilter();
			localIntentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
			localIntentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			localIntentFilter.setPriority(Integer.MAX_VALUE);
			try {
				// The pairing receiver runs on its own handler thread because this call blocks on
				// ConditionVariables; with no handler the broadcasts would be delivered on the
				// main thread, which may be the very thread blocked here.
				appContext.registerReceiver(this.pairingReceiver,localIntentFilter, null, this.broadcastHandler);
			} catch (IllegalStateException e1) {
				e1.printStackTrace();
				Log.e("BluetoothCommManager", "IllegalStateException--2-4-");
				this.broadcastThread.quit();
				stateLock.unlock();
				return ERROR_OPEN_FAILED;
			} catch (Exception e1) {
				e1.printStackTrace();
				Log.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--12--");
				this.broadcastThread.quit();
				stateLock.unlock();
				return ERROR_OPEN_FAILED;
			}
			this.closeRequested = false;
			Log.d("BluetoothCommManager","opendeviceWithsetpin()--ConnectStateReceiverRegistered="+ connectReceiverRegistered);
			// The flag is static, so an ACL receiver registered by an earlier open is reused.
			// Otherwise any stale registration is dropped first, and the IllegalArgumentException
			// raised when none exists is expected.
			if (!connectReceiverRegistered) {
				try {
					appContext.unregisterReceiver(aclDisconnectReceiver);
					connectReceiverRegistered = false;
				} catch (IllegalArgumentException e1) {
					Log.d("BluetoothCommManager", "Receiver not registered--9--");
				} catch (Exception e1) {
					Log.d("BluetoothCommManager", "--unknown Exception catched--35--");
				}
				this.connectBroadcastThread = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
				this.connectBroadcastThread.start();
				this.connectBroadcastHandler = new Handler(this.connectBroadcastThread.getLooper());
				IntentFilter localIntentFilter1 = new IntentFilter();
				localIntentFilter1.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
				localIntentFilter1.setPriority(Integer.MAX_VALUE);
				try {
					appContext.registerReceiver(aclDisconnectReceiver,localIntentFilter1, null, this.connectBroadcastHandler);
				} catch (IllegalStateException e1) {
					e1.printStackTrace();
					Log.e("BluetoothCommManager","IllegalStateException--3-4-");
					this.broadcastThread.quit();
					try {
						appContext.unregisterReceiver(this.pairingReceiver);
					} catch (IllegalArgumentException e3) { 
						Log.e("BluetoothCommManager",  "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-4"); 
					}  catch (Exception e3) {
						Log.d("BluetoothCommManager", "--unknown Exception catched--36--");
					}
					this.connectBroadcastThread.quit();
					stateLock.unlock();
					return ERROR_OPEN_FAILED;
				}  catch (Exception e1) {
					e1.printStackTrace();
					Log.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--14--");
					this.broadcastThread.quit();
					try {
						appContext.unregisterReceiver(this.pairingReceiver);
					} catch (IllegalArgumentException e3) { 
						Log.e("BluetoothCommManager",  "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-4"); 
					}  catch (Exception e3) {
						Log.d("BluetoothCommManager", "--unknown Exception catched--36--");
					}
					this.connectBroadcastThread.quit();
					stateLock.unlock();
					return ERROR_OPEN_FAILED;
				}
				connectReceiverRegistered = true;
			}
			this.connectSucceeded = false;
			this.connectThread = new ConnectThread(remoteDevice);
			Log.d("BluetoothCommManager", "opendevice()--cancelDiscovery");
			adapter.cancelDiscovery();
			Log.d("BluetoothCommManager", "phone model=" + Build.MODEL);
			if(pairSupport == 0){
				Log.d("BluetoothCommManager", "par file indicate this phone can not pair here.");
				connectThread.start();
				notifyState(1);
			}else if (remoteDevice.getBondState() == 10) {
				bondedLastTime = false;
				try {
					// If createBond returns false or throws, the connect is still attempted
					// without waiting for pairing.
					if (!ClsUtils.createBond(remoteDevice.getClass(), remoteDevice)) {
						Log.e("BluetoothCommManager", "ClsUtils.createBond fail.");
						connectThread.start();
						notifyState(1);
					} else {
						Log.d("BluetoothCommManager", "opendevice()--wait pair");
						// Waits up to 40 s for pairing. pairCondition is nulled afterwards, so it
						// is only valid during this wait. Any bond state other than BOND_BONDED
						// after the wait is treated as a pairing timeout or wrong PIN.
						pairCondition.block(40000L);
						pairCondition.close();
						pairCondition = null;
						if (remoteDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
							broadcastThread.quit();
							try {
								appContext.unregisterReceiver(pairingReceiver);
							} catch (IllegalArgumentException e) {
								Log.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--10");
							} catch (Exception e) {
								Log.d("BluetoothCommManager", "--unknown Exception catched--37--");
							}
							if (connectBroadcastThread != null) {
								connectBroadcastThread.quit();
								connectBroadcastThread = null;
							} else {
								Log.d("BluetoothCommManager","broadcastThreadConnect=null");
							}
							try {
								appContext.unregisterReceiver(aclDisconnectReceiver);
								connectReceiverRegistered = false;
							} catch (IllegalArgumentException e) {
								Log.d("BluetoothCommManager", "Receiver not registered--133--");
							} catch (Exception e) {
								Log.d("BluetoothCommManager", "--unknown Exception catched--38--");
							}
							notifyState(0);
							if (connectThread != null) {
								connectThread.cancel();
								connectThread = null;
							} 
							try {
								Thread.sleep(100L);
							} catch (InterruptedException localInterruptedException) {
								localInterruptedException.printStackTrace();
							}
							Log.e("BluetoothCommManager","opendevice--pair timeout or pinCode wrong");
							stateLock.unlock();
							return ERROR_OPEN_FAILED;
						} else {
							connectThread.start();
							notifyState(1);
						}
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

			// Waits up to 60 s for ConnectThread; connectSucceeded, read below, decides the
			// outcome, so a timeout counts as a failed connect.
			connectCondition.block(60000L);
			connectCondition.close();

			// The pairing receiver is removed on every path after the connect wait, while the ACL
			// disconnect receiver stays registered only on success so later disconnects are still
			// seen.
			this.broadcastThread.quit();
			try {
				appContext.unregisterReceiver(pairingReceiver);
			} catch (IllegalArgumentException e) {
				Log.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--12");
			} catch (Exception e) {
				Log.d("BluetoothCommManager", "--unknown Exception catched--39--");
			}

			if (connectSucceeded) {
				// A user break during the wait takes precedence over a successful connect: the
				// link is closed and the open reports failure.
				if (userBreak) {
					Log.e("BluetoothCommManager", "connecting bluetooth failed,beacuse user BreakOpenProcess--4");
					closeResourceInner();
					stateLock.unlock();
					return ERROR_OPEN_FAILED;
				}

				Log.e("BluetoothCommManager", "creat CtrlThread");
				ctrlThread = new CtrlThread();
				ctrlThread.start();
				Log.e("BluetoothCommManager", "creat UnpackDataThread");
				unpackThread = new UnpackThread();
				unpackThread.start();
				try {
					Thread.sleep(100L);
				} catch (InterruptedException localInterruptedException) {
					localInterruptedException.printStackTrace();
				}
				// connected becomes true only after both worker threads have been started.
				this.connected = true;
				this.disconnecting = false;
				notifyState(2);
				Log.e("BluetoothCommManager", "connecting bluetooth success");
				stateLock.unlock();

				return 0;
			}else {
				if (connectBroadcastThread != null) {
					connectBroadcastThread.quit();
					connectBroadcastThread = null;
				} else {
					Log.d("BluetoothCommManager", "broadcastThreadConnect=null");
				}
				try {
					appContext.unregisterReceiver(aclDisconnectReceiver);
					connectReceiverRegistered = false;
				} catch (IllegalArgumentException e) {
					Log.d("BluetoothCommManager", "Receiver not registered--133--");
				} catch (Exception e) {
					Log.d("BluetoothCommManager", "--unknown Exception catched--40--");
				}
				connectFailed = true;
				notifyState(0);
				if (connectThread != null) {
					connectThread.cancel();
					connectThread = null;
				} 
				try {
					Thread.sleep(100L);
				} catch (InterruptedException localInterruptedException) {
					localInterruptedException.printStackTrace();
				}
				Log.e("BluetoothCommManager", "connecting bluetooth failed");
				stateLock.unlock();

				return ERROR_OPEN_FAILED;
			}
		}
	}

	@Override
	public void stopCalibrate() {}
}
