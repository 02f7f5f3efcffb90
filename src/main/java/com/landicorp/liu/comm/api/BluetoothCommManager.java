package com.landicorp.liu.comm.api;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.locks.Lock;

/**
 * Bluetooth transport built on CommManagerBase. Much of the connection state is static, so every
 * instance shares it, and the static disconnect receiver reads it.
 */
public class BluetoothCommManager
		extends com.landicorp.robert.comm.api.CommManagerBase
{
	private enum SearchState
	{
		NOTSTART,
		START,
		FINISHED
	}

	private enum DownloadState
	{
		DOWNLOAD_START,
		DOWNLOAD_END,
		DOWNLOAD_SEND_OK,
		DOWNLOAD_RECEIVE,
		DOWNLOAD_TIMEOUT,
		DOWNLOAD_ERROR
	}

	/**
	 * The constants follow the byte order of a received frame: start byte, type, frame number and
	 * length each sent high byte first, then payload, LRC check byte and end byte.
	 */
	private enum FrameState
	{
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

	// Fetches the default adapter and wakes up whoever waits on adapterLock.
	private class AdapterHandler
			extends Handler
	{
		public AdapterHandler(Looper looper)
		{
			super(looper);
		}

		@Override
		public void handleMessage(Message message)
		{
			// notify() must run while holding adapterLock's monitor, or it throws
			// IllegalMonitorStateException. Holding the lock also means a thread waiting on it
			// sees defaultAdapter assigned before it wakes.
			synchronized (BluetoothCommManager.this.adapterLock)
			{
				// Only MSG_GET_ADAPTER is handled. Any other code is dropped without a notify, so
				// a waiter is not woken by it.
				if (message.what == 1)
				{
					BluetoothCommManager.this.defaultAdapter = BluetoothAdapter.getDefaultAdapter();
					BluetoothCommManager.this.adapterLock.notify();
				}
			}
		}
	}

	// Reports the end of a device search once, on stop or timeout.
	private class DiscoveryHandler
			extends Handler
	{
		public DiscoveryHandler(Looper looper)
		{
			super(looper);
		}

		@Override
		public void handleMessage(Message message)
		{
			synchronized (BluetoothCommManager.this.searchLock)
			{
				if (message.what == 1 && BluetoothCommManager.this.searchCallback != null)
				{
					Log.d("BluetoothCommManager", "complete search because stopDiscovery or timeout");
					// opening acts as a once-flag here. Both a stop and a timeout can post message
					// 1, and only the first one reports completion. Nothing in this handler clears
					// the flag again.
					if (!BluetoothCommManager.this.opening)
					{
						BluetoothCommManager.this.searchCallback.onDiscoveryComplete();
						BluetoothCommManager.this.opening = true;
					}
				}
			}
		}
	}

	public static final int ERROR_CODE_9 = -9;
	public static final int ERROR_CODE_10 = -10;
	public static final int ERROR_CODE_11 = -11;
	public static final int ERROR_CODE_12 = -12;
	public static final int ERROR_CODE_13 = -13;
	public static final int ERROR_CODE_14 = -14;
	private static final String TAG = "BluetoothCommManager";
	private static BluetoothCommManager instance;
	private static Context sAppContext;
	public static final String EXTRA_PAIRING_VARIANT = "android.bluetooth.device.extra.PAIRING_VARIANT";
	private static final String PARAMS_RESOURCE_PATH = "com/landicorp/liu/comm/api/BluetoothCommParams.xml";
	private static final int MAX_RETRY_COUNT = 3;
	private static final String ACTION_PAIRING_REQUEST = "android.bluetooth.device.action.PAIRING_REQUEST";
	private static final String ACTION_CONNECTION_STATE_CHANGED = "android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED";
	private static final String PREFS_SAVED_COMM_PARAMETER = "saved_commparameter";
	private static final String KEY_WAVE = "commparameter_wave";
	private static final String KEY_SEND_BAUDRATE = "commparameter_send_baudrate";
	private static final String KEY_SEND_VOLUME = "commparameter_send_volume";
	private static final String KEY_RECV_BAUDRATE = "commparameter_recv_baudrate";
	private static final String KEY_VOLTAGE = "commparameter_voltage";
	private static final String KEY_AUDIO_SOURCE = "commparameter_audio_source";
	private static final String KEY_MODEL = "commparameter_model";
	private static final String KEY_FRAME_LENGTH = "commparameter_frame_length";
	private static final String KEY_RFCOMM_METHOD = "commparameter_rfCommMethod";
	private static final String BLUETOOTH_SERVICE_NAME = "bluetooth";
	public static final int PAIRING_VARIANT_PASSKEY_CONFIRMATION = 2;

	private static final byte DOWNLOAD_CMD_TYPE = 0x3;

	private static final byte DOWNLOAD_CMD_DATA = 0x17;
	private static final int HANDLER_MSG_0 = 0;
	private static final int HANDLER_MSG_1 = 1;
	private static final int HANDLER_MSG_2 = 2;
	private static final int HANDLER_MSG_3 = 3;
	private static final int HANDLER_MSG_4 = 4;
	private static final int HANDLER_MSG_5 = 5;
	private static final int HANDLER_MSG_6 = 6;
	/**
	 * Both message codes are 1. They go to different handlers, so the shared value does not clash.
	 */
	private static final int MSG_GET_ADAPTER = 1;
	private static final int MSG_DISCOVERY_FINISHED = 1;
	private static final byte FRAME_STX = 2;
	public static final int RESULT_ERROR_1 = -1;
	private static int[] frameStateSwitchTable;
	private static int[] downloadStateSwitchTable;
	public static final int RESULT_ERROR_2 = -2;
	public static final int RESULT_ERROR_3 = -3;
	public static final int RESULT_ERROR_4 = -4;
	public static final int RESULT_ERROR_5 = -5;
	public static final int RESULT_ERROR_11 = -11;
	public static final int RESULT_ERROR_12 = -12;
	public static final int RESULT_ERROR_13 = -13;
	public static final int RESULT_ERROR_14 = -14;
	public static final int RESULT_SUCCESS = 1;
	/**
	 * These match the platform's BluetoothDevice bond-state values.
	 */
	public static final int BOND_BONDING = 11;
	public static final int BOND_BONDED = 12;
	/**
	 * These match the adapter's connection-state values. The receiver below switches on the same
	 * raw numbers, 0 to 3.
	 */
	public static final int CONNECTION_STATE_DISCONNECTED = 0;
	public static final int CONNECTION_STATE_CONNECTING = 1;
	public static final int CONNECTION_STATE_CONNECTED = 2;
	public static final int CONNECTION_STATE_DISCONNECTING = 3;
	/**
	 * These share values with RESULT_ERROR_1 to RESULT_ERROR_5 and RESULT_ERROR_11 to
	 * RESULT_ERROR_14, so a number alone does not tell which set it came from.
	 */
	public static final int ERROR_CODE_1 = -1;
	public static final int ERROR_CODE_2 = -2;
	public static final int ERROR_CODE_3 = -3;
	public static final int ERROR_CODE_4 = -4;
	public static final int ERROR_CODE_5 = -5;
	public static final int ERROR_CODE_6 = -6;
	public static final int ERROR_CODE_7 = -7;
	public static final int ERROR_CODE_8 = -8;
	private static String VERSION = "1.5.17.0627";
	/**
	 * This is static so the static receiver can open it when the ACL link drops during a close.
	 */
	private static ConditionVariable closeDeviceCondition = new ConditionVariable();
	/**
	 * This is the standard Serial Port Profile UUID used for RFCOMM sockets.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static boolean isDeviceOpened = false;
	private static boolean isDiscovering = false;
	private static boolean isPairing = false;
	private static Handler callbackHandler = null;
	private static boolean isClosingDevice = false;
	private static BluetoothDevice lastDevice = null;
	private static boolean isFirstConnect = true;
	private static int connectCount = 0;
	private static int disconnectCount = 0;

	// Watches connection state changes and ACL disconnects of the last used device.
	private static BroadcastReceiver aclDisconnectReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.e("BluetoothCommManager", "receive disconnect state change broadcast:" + intent.getAction());
			BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
			if (device == null)
			{
				Log.w("BluetoothCommManager", "device is null");
			}
			else
			{
				Log.e("BluetoothCommManager", "BluetoothDevice=" + device);
				Log.e("BluetoothCommManager", "btDeviceCmp=" + String.valueOf(BluetoothCommManager.lastDevice));
				// equals(null) is false, so while lastDevice is null every broadcast is ignored.
				if (!device.equals(BluetoothCommManager.lastDevice))
				{
					Log.e("BluetoothCommManager", "BluetoothDevice is not equal last,exit");
				}
				else
				{
					Log.d("BluetoothCommManager", "BluetoothDevice equal last,coutinue...");
					if (intent.getAction().equals("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED"))
					{
						// Integer.MIN_VALUE marks a missing extra. It falls to the default branch,
						// which does nothing.
						int state = intent.getIntExtra("android.bluetooth.adapter.extra.CONNECTION_STATE",
								Integer.MIN_VALUE);
						Log.d("BluetoothCommManager", "ACTION_CONNECTION_STATE_CHANGED state =" + state);
						switch (state)
						{
							case 0:
							{
								Log.e("BluetoothCommManager", "disconnect state change--STATE_DISCONNECTED");
								if (BluetoothCommManager.callbackHandler != null)
								{
									Message message = BluetoothCommManager.callbackHandler.obtainMessage();
									// arg1 20 is the disconnect notice. Both disconnect paths in
									// this receiver send it, so one link loss yields two messages
									// if both broadcasts arrive.
									message.arg1 = 20;
									message.obj = null;
									message.sendToTarget();
								}
								break;
							}
							case 1:
							{
								Log.e("BluetoothCommManager", "STATE_CONNECTING");
								break;
							}
							case 2:
							{
								Log.e("BluetoothCommManager", "STATE_CONNECTED");
								break;
							}
							case 3:
							{
								Log.e("BluetoothCommManager", "STATE_DISCONNECTING");
								break;
							}
							default:
								break;
						}
					}
					if (intent.getAction().equals("android.bluetooth.device.action.ACL_DISCONNECTED"))
					{
						Log.d("BluetoothCommManager",
								"receive disconnect state change broadcast:android.bluetooth.device.action.ACL_DISCONNECTED");
						if (BluetoothCommManager.callbackHandler != null)
						{
							Message message = BluetoothCommManager.callbackHandler.obtainMessage();
							message.arg1 = 20;
							message.obj = null;
							message.sendToTarget();
						}
						// The condition is opened only while a close is under way. An ACL drop at
						// any other time leaves it as it was.
						if (BluetoothCommManager.isClosingDevice && BluetoothCommManager.closeDeviceCondition != null)
						{
							Log.d("BluetoothCommManager",
									"ACTION_ACL_DISCONNECTED--closeDevice,open mCloseDeviceCondition block");
							BluetoothCommManager.closeDeviceCondition.open();
						}
					}
				}
			}
		}
	};
	private BluetoothAdapter adapter;
	private ConnectThread connectThread;
	private ReadThread readThread;
	private int lastError;
	private Lock stateLock = null;
	private Lock dataLock = null;
	private boolean connected = false;
	private boolean disconnecting = false;
	private boolean mIsSent = false;
	private boolean connectSucceeded = false;
	private ConditionVariable readySignal = null;
	private ConditionVariable pairCondition = null;
	private ConditionVariable closeSignal = null;
	private int cancelFailCount = 0;
	private int mRecvCount = 0;
	private long ackTimeout = 1000L;
	private long blockTimeout = 5000L;
	private com.landicorp.robert.comm.api.CommEventListener listener = null;
	private HandlerThread broadcastThread = null;
	private Handler broadcastHandler = null;
	private HandlerThread connectBroadcastThread = null;
	private Handler connectBroadcastHandler = null;
	private boolean connectFailed = false;
	private boolean bondedLastTime = false;
	private boolean lrcError = false;
	private boolean opening = false;
	private boolean closed = false;
	private short mFrameNumHi = -1;
	private short mFrameNumLo = -1;
	private short mFrameType = -1;
	private BluetoothCommManager.CtrlThread ctrlThread = null;
	private UnpackThread unpackThread = null;
	private Handler ackHandler = null;
	private BluetoothCommParam commParam = null;
	private int mFrameCount = 0;
	private int mFrameIndex = 0;
	private ConditionVariable sendCondition = null;
	private com.landicorp.bluetooth.comm.api.Frame sendFrame = null;
	/**
	 * 75536 is above 65535, the largest number the two frame-number bytes can carry, so it never
	 * equals a received frame number.
	 */
	private int lastRecvFrameNum = 75536;
	private int mDefaultFrameSize = 75536;
	private String pinCode = "0000";
	private boolean connectInProgress = false;
	private boolean defaultNeedSetPin = false;
	private String deviceAddress = null;
	private boolean connectAttempted = false;
	private int mErrorCode = 0;
	private boolean closeRequested = false;
	private Timer ackTimer = null;
	private Timer blockTimer = null;
	private long sendStartTime = 0L;
	private int commMode = -1;
	private final int mRecvBufSize;
	private final int mSendBufSize;
	private boolean connectPending;
	private boolean scanDone;
	private boolean bondStateChanged;
	private BluetoothDevice remoteDevice;
	private int bondRetryCount;
	private Timer scanTimeoutTimer;
	private FrameState frameState;
	private ArrayList<Byte> frameBuffer;
	private ArrayList<Byte> receiveBuffer;
	private com.landicorp.bluetooth.comm.api.FrameBuffer frameBuffer2;
	private byte frameChecksum;
	private Object ackLock;
	private Object bufferLock;
	private Object timeoutLock;
	private Object sendLock;
	private boolean userBreak;
	private boolean aborted;
	private boolean blockTimerEnabled;
	private int retryCount;
	private com.landicorp.robert.comm.api.CommManagerBase.DiscoveryListener searchCallback;
	private Map<String, String> discoveredDevices;
	private boolean bluetoothEnabled;
	private ConditionVariable enableCondition;
	private Context appContext;
	private SearchState searchState;
	private BluetoothAdapter defaultAdapter;
	private AdapterHandler adapterHandler;
	private Object adapterLock;
	private DiscoveryHandler discoveryHandler;
	private Object searchLock;
	private final BroadcastReceiver pairingReceiver;
	private final BroadcastReceiver bondStateReceiver;
	private BroadcastReceiver searchReceiver;
	private final int downloadPacketSize;
	private final int downloadRetryLimit;
	private List<Byte> sendBuffer;
	private ConditionVariable downloadCondition;
	private byte[] downloadBuffer;
	private int downloadIndex;
	private boolean downloading;
	private boolean downloadError;
	private DownloadCallback downloadCallback;
	private DownloadCallback downloadErrorCallback;
	private int downloadRetry;
	private int baseProgress;
	private boolean downloadStarted;
	private int downloadTotalLength;
	private int downloadSentLength;
	private byte[] downloadHeader;
	private DownloadState downloadState;
	private short frameLength;
	private int downloadFrameCount;
}
