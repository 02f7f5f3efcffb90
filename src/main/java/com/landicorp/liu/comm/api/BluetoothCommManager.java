package com.landicorp.liu.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import com.landicorp.bluetooth.comm.api.CommException;
import com.landicorp.bluetooth.comm.api.Crc16Calculator;
import com.landicorp.bluetooth.comm.api.DownloadCallback;
import com.landicorp.bluetooth.comm.api.ErrorInfo;
import com.landicorp.bluetooth.comm.api.Frame;
import com.landicorp.bluetooth.comm.api.FrameBuffer;
import com.landicorp.bluetooth.comm.api.FrameUtil;
import com.landicorp.robert.comm.api.CommParameter;
import com.landicorp.robert.comm.api.CommunicationCallback;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;
import com.landicorp.robert.comm.api.scan.SearchCallback;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

// Bluetooth communication manager: device search, pairing, connection state,
// frame buffers and download bookkeeping.
/**
 * 蓝牙通讯的管理类
 *
 * Bluetooth transport built on CommunicationManagerBase. Much of the connection state is static, so every
 * instance shares it, and the static disconnect receiver reads it.
 * Bluetooth link using a framed protocol: STX 0x02, type, 2-byte frame number, 2-byte length,
 * data, XOR LRC, ETX 0x03. stateLock guards connection state and the callback handler.
 */
public class BluetoothCommManager extends CommunicationManagerBase {

	/**
	 * Public result codes. Several groups below reuse the same negative numbers under different
	 * names (ERROR_CODE_12, RESULT_ERROR_12, ERROR_BLUETOOTH_DISABLED, ERROR_INTERNAL and
	 * ERROR_CODE_MINUS_12 are all -12), so a returned value can only be matched by its number, not
	 * by the constant that produced it.
	 */
	public static final int ERROR_CODE_9 = -9;
	public static final int ERROR_CODE_10 = -10;
	public static final int ERROR_CODE_11 = -11;
	public static final int ERROR_CODE_12 = -12;
	public static final int ERROR_CODE_13 = -13;
	public static final int ERROR_CODE_14 = -14;
	private static final String TAG = "BluetoothCommManager";
	/**
	 * The one manager returned by getInstance2 and getExistingInstance. It is created on the first
	 * getInstance2 call and never replaced; later calls only swap its context.
	 */
	private static BluetoothCommManager instance;
	/**
	 * Context used for every registerReceiver and unregisterReceiver call in the open and close
	 * paths and for the parameter file directory. The constructor and setContext overwrite it, so
	 * it always follows the most recent getInstance2 context.
	 */
	private static Context appContext = null;
	/**
	 * Same key as BluetoothDevice.EXTRA_PAIRING_VARIANT, the intent extra that carries the pairing
	 * variant.
	 * Same string as the platform's BluetoothDevice.EXTRA_PAIRING_VARIANT key.
	 */
	public static final String EXTRA_PAIRING_VARIANT = "android.bluetooth.device.extra.PAIRING_VARIANT";
	/**
	 * Path of the bundled default parameters. The constructor passes the same literal to the
	 * loader, and ConnectThread2 falls back to what was loaded when no saved file exists.
	 */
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
	/**
	 * Same number as the type 2 branch of pairingReceiver, which answers with
	 * setPairingConfirmation(true) rather than supplying a PIN.
	 */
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
	 * AdapterHandler acts only on what 1; the constructor posts that value directly when it runs
	 * off the main thread.
	 */
	private static final int MSG_GET_ADAPTER = 1;
	/**
	 * DiscoveryHandler acts only on what 1; abortConnect posts it after cancelling a discovery
	 * that was still running.
	 */
	private static final int MSG_DISCOVERY_FINISHED = 1;
	/**
	 * Start byte of every received frame; unpackFrame compares against the literal 0x02 and throws
	 * for anything else.
	 */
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
	 * Same values as BluetoothDevice.BOND_BONDING and BOND_BONDED. Several open methods compare
	 * getBondState() with the bare numbers 10 (none) and 12 (bonded) instead.
	 */
	public static final int BOND_BONDING = 11;
	public static final int BOND_BONDED = 12;
	/**
	 * Numbering of the adapter CONNECTION_STATE extra that aclDisconnectReceiver switches on; only
	 * 0 (disconnected) makes it post to the control handler.
	 */
	public static final int CONNECTION_STATE_DISCONNECTED = 0;
	public static final int CONNECTION_STATE_CONNECTING = 1;
	public static final int CONNECTION_STATE_CONNECTED = 2;
	public static final int CONNECTION_STATE_DISCONNECTING = 3;
	public static final int ERROR_CODE_1 = -1;
	public static final int ERROR_CODE_2 = -2;
	public static final int ERROR_CODE_3 = -3;
	public static final int ERROR_CODE_4 = -4;
	public static final int ERROR_CODE_5 = -5;
	public static final int ERROR_CODE_6 = -6;
	public static final int ERROR_CODE_7 = -7;
	public static final int ERROR_CODE_8 = -8;
	/**
	 * Logged by the constructor and both instance getters; getLastAddress returns this string.
	 */
	private static String VERSION = "1.5.17.0627";
	/**
	 * This is static so the static receiver can open it when the ACL link drops during a close.
	 * Static, so all instances share one ACL disconnect signal.
	 */
	private static ConditionVariable aclDisconnectSignal = new ConditionVariable();
	/**
	 * This is the standard Serial Port Profile UUID used for RFCOMM sockets.
	 * Standard Serial Port Profile UUID; every socket created from a service record uses it.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static boolean isDeviceOpened = false;
	private static boolean isDiscovering = false;
	private static boolean isPairing = false;
	/**
	 * Set by the control thread once its looper is prepared, and set back to null when the channel
	 * drops. Being static, it is shared by every instance. Timer tasks check it for null under
	 * stateLock before posting.
	 * Static, so every instance reports to the same handler.
	 */
	private static Handler callbackHandler = null;
	/**
	 * The full close paths set it and the opens clear it. aclDisconnectReceiver opens
	 * aclDisconnectSignal only while it is true, so an ACL drop outside a close cannot leave the
	 * signal open and cut the next close's 3-second wait short.
	 */
	private static boolean closing = false;  // closing device
	// 连接设备
	private static BluetoothDevice connectedDevice = null;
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
			// The extra key is the string behind BluetoothDevice.EXTRA_DEVICE; a broadcast without
			// a device is only logged.
			BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
			if (device == null)
			{
				Log.w("BluetoothCommManager", "device is null");
			}
			else
			{
				Log.e("BluetoothCommManager", "BluetoothDevice=" + device);
				Log.e("BluetoothCommManager", "btDeviceCmp=" + String.valueOf(BluetoothCommManager.connectedDevice));
				// equals(null) is false, so while connectedDevice is null every broadcast is ignored.
				if (!device.equals(BluetoothCommManager.connectedDevice))
				{
					Log.e("BluetoothCommManager", "BluetoothDevice is not equal last,exit");
				}
				else
				{
					Log.d("BluetoothCommManager", "BluetoothDevice equal last,coutinue...");
					// Connection-state broadcasts only log states 1 to 3; state 0 posts the same
					// disconnect message as the ACL branch below.
					if (intent.getAction().equals("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED"))
					{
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
									// arg1 20 is the disconnect code. The control handler tears
									// down the socket threads and then, depending on the state and
									// mode, reconnects through openDevice2 or reports error 20 and
									// closes.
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
					// Any ACL drop of the tracked device is reported, whether it happens during
					// use or during a close; during a close callbackHandler has usually been
					// cleared already, so the null check skips the post.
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
						// Close paths set closing before they wait, so only the close in progress
						// is woken early; outside a close the signal stays shut.
						if (BluetoothCommManager.closing && BluetoothCommManager.aclDisconnectSignal != null)
						{
							Log.d("BluetoothCommManager",
									"ACTION_ACL_DISCONNECTED--closeDevice,open mCloseDeviceCondition block");
							BluetoothCommManager.aclDisconnectSignal.open();
						}
					}
				}
			}
		}
	};
	/**
	 * Copied from defaultAdapter by each open method; the adapter calls after that go through this
	 * field.
	 */
	private BluetoothAdapter adapter = null;
	/**
	 * class to connect a bluetooth device
	 */
	private ConnectThread2 connectThread;
	// 最后的一次错误
	private static int lastError = -1;
	/**
	 * Created once in the constructor and held for the manager's lifetime. It guards connected,
	 * disconnecting, state and the timers, and the open methods hold it through their whole run,
	 * including the 60-second connect wait. It must be released before blocking on sendCondition
	 * or closeSignal, because the timer tasks and the control handler need it to end those waits.
	 */
	private Lock stateLock = null;
	/**
	 * A fresh ReentrantLock per open, set to null by every close. ConnectedThread holds it for
	 * each poll of the input stream, and cancel2 and cancel3 try it for up to one second before
	 * closing the socket, so a close normally lands between two polls.
	 */
	private Lock dataLock = null;
	/**
	 * Set true only by the open paths, after the control and unpack threads have started;
	 * resetState clears it. The open, close, cancel and exchange methods check it under stateLock
	 * before doing anything.
	 */
	private boolean connected = false; // to indicate the connect state to device
	/** 判定是否已在断开 */
	private boolean disconnecting = false; // to indicate the disconnect state
	private boolean mIsSent = false;
	/**
	 * Written by ConnectThread2 just before it opens connectCondition, and set false by the
	 * control handler when the link drops in STATE_CONNECTING; the open methods read it only after
	 * their wait ends. A local variable of the same name inside ConnectThread2.run shadows it.
	 */
	private boolean connectSucceeded = false; // to indicate the connect result
	/**
	 * The open methods block on it for up to 60 s. ConnectThread2 opens it when it succeeds,
	 * fails, hits 'Host is down' or sees a user break, but returns without opening it once
	 * connectFailed is set.
	 */
	private ConditionVariable connectCondition = null; // to control thread block
	/**
	 * Recreated by each connecting open and nulled after use. The open blocks on it up to 40 s
	 * after createBond; pairingReceiver opens it on BOND_BONDED, on a user break, when BOND_NONE
	 * follows a pairing request, and after its sixth createBond retry.
	 */
	private ConditionVariable pairCondition = null; // to control thread block
	/**
	 * closeDevice2 blocks on it with no timeout after sending the shutdown frame. The control
	 * handler opens it on the 'S' reply, after the third failed reply or timeout, and when the
	 * link drops in STATE_SHUTDOWNING.
	 */
	private ConditionVariable closeSignal = null;
	/**
	 * Cancel replies or timeouts that were not a confirmation. cancelExchange sets it to 0 and the
	 * handler gives up once it passes 2, so the cancel frame goes out at most three times: the
	 * first send plus two resends.
	 */
	private int cancelFailCount = 0;
	/**
	 * The same counter for the shutdown frame: closeDevice2 resets it, and after the third bad
	 * reply or timeout the handler releases closeDevice2 without a confirmation.
	 */
	private int mRecvCount = 0;
	/**
	 * These are defaults only; exchangeData3 overwrites both values for each exchange.
	 * In milliseconds; cancelExchange resets it to 1000 before arming ackTimer.
	 * Milliseconds an AckTimeoutTask waits before posting error code 5. Cancel and shutdown
	 * retries set it back to 1000.
	 */
	private long ackTimeout = 1000;
	/**
	 * Delay for BlockTimeoutTask, the larger of the caller's timeout and ackTimeout. Example: 1000
	 * bytes with a timeout of 5000 give ackTimeout 1500 and blockTimeout 5000; with a timeout of
	 * 1000 both are 1500. resetAfterOpen and resetState put it back to 5000.
	 */
	private long blockTimeout = 5000;
	/**
	 * Application callback, set by the opens that take a callback and by the three-argument
	 * exchangeData. Each callback is invoked on a new thread, so the control handler never runs
	 * client code while holding stateLock.
	 */
	private CommunicationCallback listener = null; // listener for client
	/**
	 * Thread on which pairingReceiver runs during an open; each open quits it after the connect
	 * wait and unregisters the receiver, so pairing broadcasts are handled only while opening.
	 */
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
	/**
	 * 上次是否bonded的标记
	 */
	private boolean bondedLastTime = false;
	/**
	 * Set by unpackFrame under stateLock on a checksum mismatch. The control handler answers with
	 * one NAK for the broken frame and clears it, but only in STATE_CONNECTED or STATE_RECVING; in
	 * other states it stays set until the next open.
	 */
	private boolean lrcError = false;
	/**
	 * 是否正在open的标记
	 */
	private boolean opening = false;
	/**
	 * Set by unpackFrame when a frame arrives in STATE_CONNECTED and it moves the state to
	 * STATE_RECVING. The handler clears it when it processes that frame and, for ACK, NAK or
	 * parameter frames, moves the state back to STATE_CONNECTED.
	 */
	private boolean closed = false;
	// RfComm method, sleep time in ms and pairing flag, as saved in the parameter file
	private short mFrameNumHi = -1;
	/**
	 * mFrameNumHi holds the socket method (1, 2 or 3) and this field the wait in milliseconds
	 * before connecting; ConnectThread2 loads both with the pairing flag from the saved file or
	 * the defaults. A value of 1000 here selects the 1 s then 3 s sequence, anything else a single
	 * 3 s wait, and the wait that worked is written back and saved.
	 */
	private short mFrameNumLo = -1;
	/**
	 * 为0时表示不在此处配对
	 */
	// 0 means this phone must not pair before connecting
	// 0 means the phone can not pair here and connects directly
	private short mFrameType = (short) -1;
	private CtrlThread ctrlThread = null;
	private UnpackThread unpackThread = null;
	/**
	 * Handler created by UnpackThread on its own looper. ConnectedThread posts every read chunk to
	 * it as MESSAGE_READ; it is null until that thread has run, and chunks read before then are
	 * dropped.
	 */
	private Handler ackHandler = null;
	/**
	 * Defaults loaded in the constructor from the bundled resource; ConnectThread2 uses them when
	 * getCommParam finds no saved file.
	 */
	private BluetoothCommParam commParam = null;
	/**
	 * Resends made for NAKs and ACK timeouts in STATE_SENDING. After three resends a fourth NAK
	 * abandons the exchange, and a fourth timeout closes and reopens the link instead.
	 */
	private int mFrameCount = 0;
	/**
	 * Resends made because an ACK carried the wrong frame number; after three, the next wrong ACK
	 * abandons the exchange with error 8 while the link stays open.
	 */
	private int mFrameIndex = 0;
	/**
	 * A sending caller blocks on it with no timeout. It is opened by a matched ACK, when resends
	 * run out, when the link drops in STATE_SENDING, by every close, and after 200 ms by the
	 * exchangeData2 fallback.
	 */
	private ConditionVariable sendCondition = null;
	/**
	 * The data frame of the current exchange, kept so the NAK, wrong-ACK and timeout paths resend
	 * the very same frame.
	 */
	private Frame sendFrame = null;
	/**
	 * 75536 is above 65535, the largest number the two frame-number bytes can carry, so it never
	 * equals a received frame number.
	 * 75536 is above 65535, the highest frame number the wrap check in the ACK matching allows, so
	 * no received frame number equals this start value.
	 */
	private int lastRecvFrameNum = 75536;
	/**
	 * Frame number of the last data frame handed on. A data frame with the same number is a resend
	 * by the peer: it is acknowledged again but not delivered twice. It starts at 75536, outside
	 * the two-byte range, so the first frame after creation is never taken for a repeat.
	 */
	private int mDefaultFrameSize = 75536;
	/**
	 * PIN that pairingReceiver supplies when connectInProgress is set; the set-PIN open methods
	 * overwrite the default.
	 */
	private String pinCode = "0000";
	/**
	 * Set by the set-PIN opens so pairingReceiver answers with pinCode; the closes and
	 * closeResourceForReconnect clear it.
	 */
	private boolean connectInProgress = false;
	/**
	 * With no set-PIN open in progress, pairingReceiver answers a request only when this is true,
	 * using the last four characters of the device name as PIN.
	 */
	private boolean defaultNeedSetPin = false;
	/**
	 * Address of the last public open; the control handler reconnects to it through openDevice2.
	 */
	private String deviceAddress = null;
	/**
	 * Set after one close-and-reconnect during a send timeout, so later timeouts of the same
	 * exchange take the mErrorCode path instead of reconnecting again; a matched ACK, the public
	 * opens and the closes clear it.
	 */
	private boolean connectAttempted = false;
	/**
	 * Resends made after that reconnect; once it has reached 1, the next timeout drops the link
	 * with error 20.
	 */
	private int mErrorCode = 0;
	/**
	 * Set by every close, including the reconnect teardown, before the sockets are closed.
	 * ConnectedThread then returns quietly on the IOException from its closed socket instead of
	 * posting a disconnect.
	 */
	private boolean closeRequested = false;
	/**
	 * At most one pending AckTimeoutTask: every path that arms it cancels the previous Timer
	 * first, and a matched ACK, a give-up and every close cancel it.
	 */
	private Timer ackTimer = null;
	/**
	 * Overall deadline for an exchange, armed only while blockTimerEnabled is true; received data
	 * and the give-up paths cancel it.
	 */
	private Timer blockTimer = null;
	/**
	 * Used only to log the time from sending to the matched ACK.
	 */
	private long sendStartTime = 0;
	// -1: no communication mode chosen yet
	private int commMode = -1;
	private final int mRecvBufSize = 0;
	private final int mSendBufSize = 1;
	/**
	 * True while a master-slave exchange waits for its answer. In that mode received data and
	 * timeouts reach the listener only while it is set and then clear it, message frames reach
	 * onMessage only while it is set, and the error paths clear it too.
	 */
	private boolean connectPending = false;
	/**
	 * Set when the handler processes a receive timeout; every open, close and send resets it.
	 */
	private boolean scanDone = false;
	/**
	 * ConnectThread2 runs its fallback socket methods and sends the parameter frame only while
	 * this is false; every assignment in this class sets it false.
	 */
	private boolean bondStateChanged = false;
	/**
	 * The device of the last public open; pairingReceiver retries createBond on it after
	 * BOND_NONE.
	 */
	private BluetoothDevice remoteDevice = null;
	private int bondRetryCount;
	/**
	 * 扫描超时的定时器
	 */
	private Timer scanTimeoutTimer = null;
	/**
	 * 当前的解包状态
	 */
	private FrameState frameState = FrameState.STX;	
	/**
	 * 一帧数据
	 */
	private ArrayList<Byte> frameBuffer = new ArrayList<Byte>();
	/**
	 * Bytes not yet consumed by unpackFrame, carried over between read chunks; guarded by
	 * bufferLock and cleared by every open and by the frame-format error path.
	 */
	private ArrayList<Byte> receiveBuffer = new ArrayList<Byte>();
	/**
	 * 一帧数据
	 */
	private FrameBuffer frameBuffer2 = null;
	/**
	 * Running XOR of the type, frame number, length and data bytes of the frame being parsed;
	 * compared with the LRC byte, then reset after a good LRC and by the open and error paths.
	 */
	private byte frameChecksum = 0;
	private Object ackLock = new Object();
	/**
	 * 用于数据的线程安全的锁
	 * Internal object for inter thread communications
	 */
	private Object bufferLock = new Object();
	/**
	 * Serialises BlockTimeoutTask with the handler's disconnect processing and with the reconnect
	 * after a send timeout. Both users take it before stateLock, never after.
	 */
	private Object timeoutLock = new Object();
	private Object sendLock;
	/**
	 * 用户打断打开过程的标记
	 */
	private boolean userBreak = false;//是否手动终端操作
	/**
	 * Set when a pairing request broadcast arrives for the device; a BOND_NONE after that releases
	 * the open instead of calling createBond again. Each connecting open clears it.
	 */
	private boolean aborted = false;
	/**
	 * When false, exchangeData and exchangeData3 arm only the ACK timer. The download code turns
	 * it off for the segment and command sends and back on at every exit.
	 */
	private boolean blockTimerEnabled = true;
	/**
	 * createBond retries made by pairingReceiver after BOND_NONE; reset by each connecting open.
	 */
	private int retryCount = 0;
	/** 发现 */
	private SearchCallback searchCallback = null;
	/**
	 * Addresses reported in the current search, so each device reaches onDeviceFound once;
	 * startDiscovery2 makes a new map per search.
	 */
	private Map<String, String> discoveredDevices = null;
	/**
	 * 开启蓝牙的返回状态
	 */
	private boolean bluetoothEnabled = false;
	/**
	 * 等待开启蓝牙状态
	 */
	private ConditionVariable enableCondition = null;
	/**
	 * Set to START by the DISCOVERY_STARTED broadcast. Found and finished broadcasts are handled
	 * only in START, and abortConnect, the finished branch and startDiscovery2 reset it to
	 * NOTSTART.
	 */
	private SearchState searchState = SearchState.NOTSTART;
	/**
	 * 缺省的蓝牙设备
	 */
	private BluetoothAdapter defaultAdapter = null;
	/**
	 * Bound to the main looper so a constructor on another thread can have the adapter fetched
	 * there and wait on adapterLock.
	 */
	private AdapterHandler adapterHandler = new AdapterHandler(Looper.getMainLooper());
	private Object adapterLock = new Object();
	/**
	 * Main-looper handler that reports search completion after abortConnect has cancelled
	 * discovery.
	 */
	private DiscoveryHandler discoveryHandler = new DiscoveryHandler(Looper.getMainLooper());
	private Object searchLock = new Object();
	/**
	 * 接收蓝牙配对请求及配对状态变化的广播，并自动设置配对密码
	 * receives pairing request and bond state broadcasts
	 */
	private BroadcastReceiver pairingReceiver = new BroadcastReceiver()	{
		@Override
		public void onReceive(Context context, Intent intent) {
			
			Log.e("BluetoothCommManager","receive PairingRequest Broadcast:" + intent.getAction());
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (device == null)	{
				Log.w("BluetoothCommManager","device is null");
			}else{
				Log.e("BluetoothCommManager","BluetoothDevice="+device);
				Log.e("BluetoothCommManager","btDeviceCmp="+connectedDevice);
				
				// Every open method assigns connectedDevice before registering this receiver, so
				// it is set while pairing broadcasts arrive; broadcasts for any other device are
				// ignored.
				if(!connectedDevice.equals(device)){
					Log.e("BluetoothCommManager","BluetoothDevice is not equal last,exit");
				}else{
					Log.d("BluetoothCommManager","BluetoothDevice equal last,coutinue...");
					
						if (intent.getAction().equals("android.bluetooth.device.action.PAIRING_REQUEST"))	{
							Log.w("BluetoothCommManager","PairingRequest");
							
							// Recording the request keeps the BOND_NONE branch below from calling
							// createBond again; it releases pairCondition instead.
							aborted = true;
							
							// Variant 0 (PAIRING_VARIANT_PIN) receives the PIN, 1 the PIN as a
							// passkey, 2 and 3 a confirmation, 4 nothing, and 5 the PIN as
							// out-of-band data; any other value is only logged. A failing call is
							// logged and the pairing goes on.
							int type = intent.getIntExtra("android.bluetooth.device.extra.PAIRING_VARIANT", BluetoothDevice.ERROR);
							Log.d("BluetoothCommManager", "Pair type="+type);
							
							try	{
								
								//根据配对类型，来设置蓝牙配对密码
								if(connectInProgress){
									// A PIN given to a set-PIN open takes priority over the
									// name-based default below.
									Log.w("BluetoothCommManager","needSetpin=true--user ready setpin");
									
									//密码
									String pinSet = pinCode;
									
									if(type == BluetoothDevice.PAIRING_VARIANT_PIN)	{
										
										if(!BluetoothUtils.setPin(device.getClass(), device, pinSet))	{
											Log.e("BluetoothCommManager","setPin fail");
										}
									}else if (type == 1)	{
										if(!BluetoothUtils.setPasskey(device.getClass(), device, pinSet))	{
											Log.e("BluetoothCommManager","setPasskey fail");
										}
									}else if (type == 2)	{
										if(!BluetoothUtils.setPairingConfirmation(device.getClass(), device, true))	{
											Log.e("BluetoothCommManager","setPairingConfirmation fail");
										}
									}else if (type == 3)	{
										if(!BluetoothUtils.setPairingConfirmation(device.getClass(), device, true))	{
											Log.e("BluetoothCommManager","setPairingConfirmation fail");
										}
									}else if (type == 4)	{
										// 无需处理
									}else if (type == 5)	{
										if(!BluetoothUtils.setRemoteOutOfBandData(device.getClass(), device, pinSet))	{
											Log.e("BluetoothCommManager","setRemoteOutOfBandData fail");
										}
									}else{
										Log.e("BluetoothCommManager","Incorrect pairing type received");
									}
								}else {
								
								//--自动缺省密码--------------------------------- 
								
								if(defaultNeedSetPin)	{
									// Default PIN: the last four characters of the device name.
									// Example: a device named 'dev-1234' gives '1234'. A name
									// shorter than four characters makes substring throw, and the
									// catch below logs it.
									String pinSet = device.getName().substring(device.getName().length() - 4);//设备名后4位
									
									Log.w("BluetoothCommManager","defaultNeedSetpin=true--ready setpin");
									if(type == BluetoothDevice.PAIRING_VARIANT_PIN)	{
										
										if(!BluetoothUtils.setPin(device.getClass(), device, pinSet))	{
											Log.e("BluetoothCommManager","setPin fail");
										}
									}else if (type == 1)	{
										if(!BluetoothUtils.setPasskey(device.getClass(), device, pinSet))	{
											Log.e("BluetoothCommManager","setPasskey fail");
										}
									}else if (type == 2)	{
										if(!BluetoothUtils.setPairingConfirmation(device.getClass(), device, true))	{
											Log.e("BluetoothCommManager","setPairingConfirmation fail");
										}
									}else if (type == 3)	{
										if(!BluetoothUtils.setPairingConfirmation(device.getClass(), device, true))	{
											Log.e("BluetoothCommManager","setPairingConfirmation fail");
										}
									}else if (type == 4)	{
										// 无需处理
									}else if (type == 5)	{
										if(!BluetoothUtils.setRemoteOutOfBandData(device.getClass(), device, pinSet))	{
											Log.e("BluetoothCommManager","setRemoteOutOfBandData fail");
										}
									}else{
										Log.e("BluetoothCommManager","Incorrect pairing type received");
									}
								}else	{
									Log.w("BluetoothCommManager","defaultNeedSetpin=false--not setpin");
								}
								
								}
								
							}catch (Exception e)	{
								Log.w("BluetoothCommManager","PAIRING failed");
								e.printStackTrace();
							}
						}else if (intent.getAction().equals("android.bluetooth.device.action.BOND_STATE_CHANGED"))	{
							Log.d("BluetoothCommManager","ACTION_BOND_STATE_CHANGED--"+"device.getBondState()="+device.getBondState());
							// Bond state changes drive the open's wait: bonded releases it,
							// bonding is only logged, and none either releases it or retries
							// createBond.
							switch (device.getBondState())	{
							case BluetoothDevice.BOND_NONE: //未配对
								Log.d("BluetoothCommManager","BOND_NONE--no bonded");
								// A user break releases the waiting open at once, without a retry.
								if (userBreak){
									//用户手动终止操作,不再配对,立即退出...
									Log.d("BluetoothCommManager","BOND_NONE--no bonded--isBreakOpenProcess="+userBreak);
									if (pairCondition != null)	{
										pairCondition.open();
										Log.d("BluetoothCommManager","BOND_NONE--mSetupBondCondition.open");
									}
									
									return;
								}else {
									Log.d("BluetoothCommManager","BOND_NONE--no bonded--isBreakOpenProcess="+userBreak);
									
									try	{
										// The one-second pause comes before aborted is read, so a
										// pairing request that arrives during it still prevents
										// another createBond.
										Thread.sleep(1000);
									} catch (InterruptedException e1) {
										e1.printStackTrace();
									}
										
									Log.d("BluetoothCommManager","BOND_NONE--no bonded--pairing="+aborted);
									if(!aborted)	{
										
										Log.d("BluetoothCommManager","BOND_NONE--no bonded--creatBondCount="+retryCount);
										// Up to six retries; the seventh BOND_NONE releases the
										// open, which finds the device unbonded and fails.
										if(retryCount<6){
											//重发...
											try {
												Log.d("BluetoothCommManager","BOND_NONE--no bonded--createBond again...");
												retryCount++;
												if(!BluetoothUtils.createBond(remoteDevice.getClass(), remoteDevice))	{
													Log.e("BluetoothCommManager","ClsUtils.createBond fail in bluetoothPairingRequest BroadcastReceiver()");
												}
											} catch (Exception e) {
												e.printStackTrace();
												Log.e("BluetoothCommManager","BOND_NONE--no bonded--ClsUtils.createBond Exception e");
											}
										}else {
											//重发已达6次，结束...
											if (pairCondition != null)	{
												pairCondition.open();
												Log.d("BluetoothCommManager","BOND_NONE--mSetupBondCondition.open");
											}
											
										}
										
									}else	{
										//已收到配对请求，不必重发了
										Log.d("BluetoothCommManager","BOND_NONE--no bonded--pairing, no createBond again");
										if (pairCondition != null)	{
											pairCondition.open();
											Log.d("BluetoothCommManager","BOND_NONE--mSetupBondCondition.open");
										}
										
									}
									
								}
								
								break;
							case BluetoothDevice.BOND_BONDING: //正在配对
								Log.d("BluetoothCommManager","BOND_BONDING--is bonding......");
								break;
							
							case BluetoothDevice.BOND_BONDED: //配对结束
								Log.d("BluetoothCommManager","BOND_BONDED--finish bonding");
								// The open rechecks the bond state itself after waking, so this
								// only ends the wait early.
								if (pairCondition != null)	{
									pairCondition.open();
									Log.d("BluetoothCommManager","BOND_BONDED--mSetupBondCondition.open");
								}
								break;
							default:
								break;
							}
							
						}
					}
			}
		}
	};
	/** 创建一个监听蓝牙状态改变的广播接收器（检测蓝牙设备是否打开和关闭）*/
	// Receives adapter state changes while Bluetooth is being switched on
	private final BroadcastReceiver stateReceiver = new BroadcastReceiver()
	{
		/**
		 * 接收广播--当蓝牙打开，或关闭之后的广播
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Registered only while an open or a search is switching the adapter on. STATE_ON sets
			// bluetoothEnabled and ends the waiter's 10-second block on enableCondition; other
			// states are only logged.
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))	{
				// 手机蓝牙状态改变
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				switch (state)	{
				case BluetoothAdapter.STATE_OFF:
					Log.e("BluetoothCommManager","STATE_OFF");
					break;
				case BluetoothAdapter.STATE_ON:
					Log.e("BluetoothCommManager","STATE_ON");
					// 若已打开蓝牙设备，bluetoothEnabled=true，并放行
					bluetoothEnabled = true;
					enableCondition.open();
					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					Log.e("BluetoothCommManager","STATE_TURNING_OFF");
					break;
				case BluetoothAdapter.STATE_TURNING_ON:
					Log.e("BluetoothCommManager","STATE_TURNING_ON");
					break;
				}
			}	
		}
	};
	/**
	 * Registered by startDiscovery2 for the found, started and finished actions. It reports each
	 * new device once and search completion once per search, then unregisters itself when
	 * discovery finishes.
	 */
	private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ((searchState == SearchState.START) 
					&& BluetoothDevice.ACTION_FOUND.equals(action)) {
			
				// 探测到蓝牙设备时处理流程
	
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				
				// A device is recorded only when a callback is set, so without one the same device
				// is checked again on every broadcast.
				if (!discoveredDevices.containsKey(device.getAddress()))	{
					if(searchCallback!=null){
						
						DeviceInfo devInfo = new DeviceInfo();
						devInfo.setDevChannel(CommunicationMode.BLUETOOTH);
						devInfo.setName(device.getName());
						devInfo.setIdentifier(device.getAddress());
							
						searchCallback.onDeviceFound(devInfo);
						
						  discoveredDevices.put(device.getAddress(), device.getName());
						
					}
				}else	{
					Log.e("BluetoothCommManager","Repeat find Device:"+device.getName());
				} 				
				
			}else if(BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)){
				//开始进行扫描
				Log.e("BluetoothCommManager","start search!");
				
				// Found and finished broadcasts are ignored until this started broadcast has
				// arrived for the search.
				searchState = SearchState.START;
				
			}else if((searchState == SearchState.START) 
					&& BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
				//远程搜索完成后处理
				// 完成后须重置搜索状态
				Log.e("BluetoothCommManager","BluetoothAdapter.ACTION_DISCOVERY_FINISHED!");
				searchState = SearchState.NOTSTART;
			
				if (searchCallback != null) {
					// opening marks completion as already reported: this branch and
					// DiscoveryHandler set it, startDiscovery2 clears it, and every open also sets
					// it, so no completion report follows an open.
					if(!opening){
						Log.e("BluetoothCommManager","complete search!");
						searchCallback.onSearchComplete();
						opening = true;
					}
				}
				
				if(searchContext==null)	{
					Log.e("BluetoothCommManager","BroadcastReceiver sReceiver()--sSearchDeviceContext==null");
				} else {
					// 取消对发现的广播接收器
					try	{
						
						// Unregistering inside onReceive ends this search's broadcasts; a new
						// startDiscovery2 registers again.
						searchContext.unregisterReceiver(discoveryReceiver);
						
						mIsConnected = false; 
					}catch (IllegalArgumentException e2) 	{
						Log.d("BluetoothCommManager","Receiver not registered--6--");
					}catch(Exception e2)	{
						Log.d("BluetoothCommManager","--unknown Exception catched--8--");
					}
				}
			}
		};
	};
	private final int mMaxRetry = 4096;
	/**
	 * Passed as the first argument of FrameUtil.configure in the constructor.
	 */
	private final int mMinRetry = 2048;
	/**
	 * Payload of each download command or segment; rebuilt before every exchangeData3 call and
	 * cleared on every exit of downLoad and downloadData.
	 */
	private List<Byte> sendBuffer = new ArrayList<Byte>();
	/**
	 * The download code blocks on it for up to 10 s after each send; the control handler sets
	 * downloadState first and then opens it.
	 */
	private ConditionVariable downloadCondition = new ConditionVariable();
	/*for download file */
	private byte[] downloadBuffer = new byte[512];
	private int downloadIndex;
	/**
	 * True for the whole of downLoad. It makes exchangeData refuse with -3 and cancelExchange with
	 * -4, and routes ACKs and received frames to downloadCondition instead of the listener; the
	 * closes reset it and open downloadCondition so a blocked download wakes.
	 */
	private boolean downloading = false;
	/** 是否下载失败 */
	private boolean downloadError = false;
	private DownloadCallback downloadCallback = null;
	/**
	 * Receives the not-open and already-downloading errors, which are reported before
	 * downloadCallback is replaced.
	 */
	private DownloadCallback downloadErrorCallback = null;
	private int downloadRetry;
	/**
	 * Packages of the sub-files already sent in a multi-file package; added to the current package
	 * index for cumulative progress.
	 */
	private int baseProgress = 0;
	/**
	 * True while a multi-file package is sent, switching progress to the cumulative count against
	 * downloadPackNum.
	 */
	private boolean downloadStarted = false;
	private int downloadTotalLength;
	private int downloadSentLength;
	/**
	 * Closing command sent after all files; its ACK completes the download.
	 */
	private byte[] downloadHeader = { 0x60, 0x55, 0x55, 0x55, 0x55 };
	/**
	 * Result of one download step: downloadData sets DOWNLOAD_START before its first send and the
	 * control handler writes SEND_OK, RECEIVE, TIMEOUT or ERROR before opening downloadCondition.
	 * Every exit sets DOWNLOAD_END.
	 */
	private DownloadState downloadState = DownloadState.DOWNLOAD_START;
	/**
	 * Length field of the frame being parsed, built from two bytes in unpackFrame and stored in
	 * frameBuffer2.
	 */
	private short frameLength = 0;
	private int downloadFrameCount;
	/**
	 * what value of ConnectedThread's read messages; UnpackThread handles only this value, written
	 * there as 2.
	 */
	public static final int MESSAGE_READ = 2;
	/**
	 * 连接失败错误
	 */
	public static final int ERROR_OPEN_FAILED = -2;  //连接失败
	public static final int		ERROR_TIMEOUT				=	-4;
	public static final int		ERROR_BLUETOOTH_DISABLED	=	-12;
	public static final int ERROR_CODE_MINUS_14 = -14;
	public static final int ERR_NO_ADAPTER = -1;
	public static final int ERR_CANCELLED = -5;
	private static boolean mIsConnected = false;
	/**
	 * Reader and writer for the connected socket. exchangeData2 writes through it, and
	 * ConnectThread2 replaces it on each successful connect after cancelling the old one.
	 */
	private ConnectedThread connectThread2 = null;
	private Object mStateLockObj = new Object();
	/** 上下文 */
	private Context searchContext = null;	
	/**
	 * Length of the last data frame received during a download.
	 */
	private int bufferPos = 0;
	/**
	 * Total 4096-byte packages over all files of the download, the progress total in multi-file
	 * mode.
	 */
	private int downloadPackNum = 0;
	/**
	 * Index of the package just sent, copied to a field so the progress thread reads it after the
	 * loop moves on.
	 */
	private int mDownloadIndex = 0;
	/**
	 * Holds baseProgress in multi-file mode and totalframe in single-file mode for the progress
	 * thread.
	 */
	private int mDownloadRetry = 0;
	/**
	 * Frame number assembled by unpackFrame from its high and low bytes.
	 */
	private int downloadOffset = 0;
	public static final int ERROR_CODE_MINUS_12 = -12;
	public static final int ERROR_CODE_MINUS_13 = -13;
	/**
	 * These flags are static, so they are shared by every instance of this class.
	 * These static fields are shared by all instances, not kept per connection.
	 */
	// whether the ACL disconnect receiver is registered
	private static boolean connectReceiverRegistered = false;//判断带连接断开广播接收器的注册状态
	private static boolean pairingRequested = false;
	private static boolean pairingInProgress = false;
	/**
	 * arg1 posted by AckTimeoutTask. The handler treats any arg1 other than 0 and 20 as an error,
	 * and what follows depends on the state: a resend in STATE_SENDING, a resent cancel or
	 * shutdown frame, or the end of the exchange while receiving.
	 */
	private static final int ACK_TIMEOUT = 5;
	/**
	 * arg1 posted by BlockTimeoutTask; in STATE_SENDING it gives a pending master-slave exchange
	 * onTimeout, and in STATE_RECVING it ends the wait for the answer.
	 */
	private static final int BLOCK_TIMEOUT = 14;
	private boolean newSession;
	/**
	 * openDevice2 and exchangeData3 pass these to notifyState. They share the numbering of the
	 * STATE_ values, so EXCHANGE_PREPARING is STATE_CONNECTING, EXCHANGE_PREPARED is
	 * STATE_CONNECTED and EXCHANGE_START is STATE_SENDING.
	 */
	private final static int EXCHANGE_UNPREPARED = 0;
	private final static int EXCHANGE_PREPARING = 1;
	private final static int EXCHANGE_PREPARED = 2;
	private final static int EXCHANGE_START = 3;
	public final static int MODE_ALT = 2;
	private static boolean stateValid = true;
	private static int connectState = 0;
	/**
	 * Current protocol state, one of the STATE_ values; read and written under stateLock by the
	 * handler, the send and close paths and unpackFrame.
	 */
	private int state;
	/************ download data *******************/
	private final static int DOWNLOAD_PACKAGE_SIZE = 4096;
	/**
	 * Payload bytes per segment send, each with a four-byte header in front; one 4096-byte package
	 * goes out as at most two segments. Example: 10000 bytes make ceiling(10000 / 4096) = 3
	 * packages.
	 */
	private final static int DOWNLOAD_SEG_SIZE = 2048;
	/**
	 * dlCmd values of downloadData. downLoad passes the file type, 0, 1 or 2, as this argument, so
	 * the second byte of the start command follows the file type.
	 */
	private final static int DOWNLOAD_COMMAND = 0;
	private final static int DOWNLOAD_POWEROFF_COMMAND = 1;
	private final static int DOWNLOAD_RESTART_COMMAND = 2;
	public static final int ERROR_CANCELLED = -4;
	public static final int ERROR_INTERNAL = -12;
	public static final int MODE_THREE = 3;
	public static final int ERR_DEVICE_CLOSED = -2;
	public static final int ERR_FAILED = -3;
	public static final int ERR_TIMEOUT = -4;
	public static final int ERR_CLOSING = -5;
	private static boolean discoveryReceiverRegistered = false;
	private boolean ready = false;
	private boolean bufferChanged;
	private boolean pairingRequestReceived = false;
	public static final int ERROR_CONNECT_TIMEOUT = -4;
	public static final int BAUDRATE_MAX = 12;
	public static final int PAIRING_VARIANT_PIN = 0;
	public static final int PAIRING_VARIANT_CONSENT = 3;
	// 设备状态
	private static final int STATE_NONE = 0; // we're doing nothing
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED = 2;
	/**
	 * exchangeData enters STATE_SENDING; a matched ACK moves to STATE_RECVING, and handled data, a
	 * receive error or a timeout returns to STATE_CONNECTED through resetAfterOpen. cancelExchange
	 * and closeDevice2 use STATE_CANCELLING and STATE_SHUTDOWNING.
	 */
	private static final int STATE_SENDING = 3;
	private static final int STATE_RECVING = 4;
	private static final int STATE_CANCELLING = 5; // now cancel
	private static final int STATE_SHUTDOWNING = 6; // now shutdown
	// 通讯模式
	private static final int MODE_MASTERSLAVE = 0;
	/**
	 * MODE_DUPLEX delivers every data and message frame, even while its own send waits for an ACK,
	 * and reconnects only after a drop in STATE_SENDING; master-slave delivers only the answer to
	 * a pending exchange and reconnects after drops in sending or receiving.
	 */
	private static final int MODE_DUPLEX = 1;
	public static final int ERR_GENERIC = -1;
	private static int lastNeedPair = 0;
	// socket method (1, 2 or 3) of the last successful connect
	private static int mRetryCount = 0;

	
	/**
	 * 添加蓝牙支持--初始化蓝牙相关参数
	 */
	private BluetoothCommManager(Context context) {
		
		Log.i("BluetoothCommManager","BluetoothManager version="+VERSION);
		
		appContext = context;
		// stateLock lives as long as the manager; dataLock is made per open.
		stateLock = new ReentrantLock();
		enableCondition = new ConditionVariable();
		connectCondition = new ConditionVariable();
		
		closeSignal = new ConditionVariable();
		
		bluetoothEnabled = false;
		if (connected)
			connected = false;
		
		disconnecting = false;
		frameState = FrameState.STX;
		receiveBuffer.clear();
		frameBuffer.clear();
		frameChecksum = 0;
		
		// Defaults from the bundled parameter resource; they are used only when no saved file
		// exists in the app's files directory.
		commParam = new CancelCallback<BluetoothCommParam>("bluetooth").load("com/landicorp/liu/comm/api/BluetoothCommParams.xml");
		
		Log.d("BluetoothCommManager","phone model="+Build.MODEL+",rfCommMethod="+commParam.XCP_getRfCommMethod()+",SleepTime="+commParam.XCP_getSleepTime()+",needPair="+commParam.XCP_getNeedPair());
		
		sendCondition = new ConditionVariable();
		try	{
			// 帧打包参数，初始帧号为随机数
			byte frameNumber = (byte) (new Random().nextInt()%256);
			// The random start can be negative, because nextInt() % 256 keeps the sign, and the
			// byte cast maps it into -128..127.
			Log.d("BluetoothCommManager","creator fun--framNum ="+frameNumber);
			// Seeds the shared frame packer with the random start number, so frame numbers differ
			// between runs.
			FrameUtil.configure(
					mMinRetry, 
					frameNumber,
					(short)0,
					(byte)1);
		}catch(Exception exp){
			exp.printStackTrace();
		}
		
		// 在主线程中获取蓝牙适配器；其他线程通过主线程的handler获取并等待
		if(Looper.myLooper()==Looper.getMainLooper()){
			defaultAdapter = BluetoothAdapter.getDefaultAdapter();
		}else{
			// adapterLock is held before posting and the handler takes it too, so its notify
			// cannot fire before this thread is waiting.
			synchronized(adapterLock){
				adapterHandler.obtainMessage(1).sendToTarget();
				try{
					adapterLock.wait();
				}catch(InterruptedException e){
					e.printStackTrace();
				}
			}
		}
		
	}

	private enum SearchState
	{
		NOTSTART,
		START,
		FINISHED
	}

	/**
	 * Result of one download step as the download code sees it after waiting on downloadCondition.
	 */
	private enum DownloadState {
		DOWNLOAD_START,
		DOWNLOAD_END,
		DOWNLOAD_SEND_OK,
		DOWNLOAD_RECEIVE,
		DOWNLOAD_TIMEOUT,
		DOWNLOAD_ERROR
	}

	/**
	 * Parser position within a frame: start byte, type, two number bytes, two length bytes, data,
	 * LRC and end byte. unpackFrame advances it one field at a time and returns to STX after each
	 * complete frame.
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
			synchronized (BluetoothCommManager.this.adapterLock)
			{
				// Only what 1 is handled; notify wakes the constructor waiting on adapterLock.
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
				// Needed because abortConnect resets searchState and unregisters the receiver, so
				// the finished broadcast no longer reports completion.
				if (message.what == 1 && BluetoothCommManager.this.searchCallback != null)
				{
					Log.d("BluetoothCommManager", "complete search because stopDiscovery or timeout");
					// The opening check keeps completion from being reported twice when
					// discoveryReceiver reported it first.
					if (!BluetoothCommManager.this.opening)
					{
						BluetoothCommManager.this.searchCallback.onSearchComplete();
						BluetoothCommManager.this.opening = true;
					}
				}
			}
		}
	}

	/**
	 * 扫描超时的任务
	 */
	private class ScanTimeoutTask extends TimerTask {

		@Override
		public void run() {
			Log.e("BluetoothCommManager", "ScanTimeoutTask--run()");
			// abortConnect cancels discovery and posts the completion report, so a timeout ends
			// the search the same way stopping it does.
			abortConnect();
		}

	}

	/**
	 * Posts arg1 ACK_TIMEOUT when no ACK arrived within ackTimeout. The null check under stateLock
	 * skips the post once a close or drop has cleared callbackHandler.
	 */
	private class AckTimeoutTask extends TimerTask 
	{
		public void run()
		{	
			stateLock.lock();
			if (callbackHandler != null) 
			{
				Message msg = callbackHandler.obtainMessage();
				msg.arg1 = ACK_TIMEOUT;
				msg.obj = null;
				msg.sendToTarget();
			}
			stateLock.unlock();
		}
	}	

	/**
	 * Posts arg1 BLOCK_TIMEOUT when the exchange as a whole has run past blockTimeout.
	 */
	private class BlockTimeoutTask extends TimerTask
	{
		public void run()
		{	
			// Locks are taken in the order timeoutLock, then stateLock.
			synchronized (timeoutLock) 
			{
				stateLock.lock();
				if (callbackHandler != null) 
				{
					Message msg = callbackHandler.obtainMessage();
					msg.arg1 = BLOCK_TIMEOUT;
					msg.obj = null;
					msg.sendToTarget();
				}
				stateLock.unlock();
				
			}
			
		}
	}	

	/**
	 * Owns the static callbackHandler, the protocol state machine. arg1 0 carries a parsed frame,
	 * 20 a disconnect and any other value an error or timeout code. The handler takes stateLock on
	 * entry; every branch must release it exactly once, early where it starts listener threads,
	 * wakes the download thread or reconnects.
	 */
	private class CtrlThread extends Thread {
		@Override
		public void run() {
			// Until the handler below exists, callbackHandler stays null and the timer tasks,
			// readers and unpackFrame post nothing; the opens sleep 100 ms after starting this
			// thread.
			Looper.prepare();
			callbackHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// frame types: 65 'A' ACK, 78 'N' NAK, 68 'D' data, 77 'M' message,
					// 80 'P' parameter, 67 'C' cancel, 83 'S' shutdown
					Log.e(TAG, "CtrlThread handleMessage result:" + msg.arg1);
					stateLock.lock();
					Log.e(TAG, "CtrlThread  lock 1");
					// 数据已成功接收
					if (msg.arg1 == 0) {
						Frame recvCommData = (Frame) (msg.obj);
						if (recvCommData == null) {
							Log.e(TAG, "recvCommData==null");
						}
						Log.e(TAG, "Device state:" + BluetoothCommManager.this.getState());
						switch (BluetoothCommManager.this.getState()) {
						// In STATE_NONE, STATE_CONNECTING and STATE_CONNECTED a parsed frame is
						// dropped without an ACK.
						case STATE_NONE:
							stateLock.unlock();
							break;
						case STATE_CONNECTING:
							stateLock.unlock();
							break;
						case STATE_CONNECTED:
							stateLock.unlock();
							break;
						case STATE_SENDING:
							// In duplex mode the peer can send data while our own frame waits for
							// its ACK; it is acknowledged and delivered without leaving
							// STATE_SENDING.
							if (commMode == MODE_DUPLEX && recvCommData.getType() == 68) {
								Log.d(TAG, "in state_sending--MODE_DUPLEX--receive data");
								lastRecvFrameNum = recvCommData.getFrameNumber();
								Log.d(TAG, "recvData framNum=" + lastRecvFrameNum);
								final byte[] dataBuf = new byte[recvCommData.getData()
										.size()];
								for (int i = 0; i < recvCommData.getData().size(); i++) {
									dataBuf[i] = recvCommData.getData().get(i);
								}
								Frame frame = new Frame((byte) 65, null);
								// An ACK must carry the received frame number plus one, so the
								// send counter is set to that value for this one frame and then
								// restored, leaving the data numbering untouched.
								int LReqCnt = FrameUtil.getSendFrameNumber();
								FrameUtil.setSendFrameNumber((short) (lastRecvFrameNum + 1));
								exchangeData2(frame);
								FrameUtil.setSendFrameNumber((short) LReqCnt);
								// A repeat of the last delivered number means our earlier ACK was
								// lost; it is acknowledged again but not delivered twice.
								if (lastRecvFrameNum == mDefaultFrameSize) {
									Log.d(TAG,
											"in state_sending--MODE_DUPLEX-received same fram,but we have received it last time,abandon it now");
								} else {
									mDefaultFrameSize = lastRecvFrameNum;
									new Thread() {
										@Override
										public void run() {
											if (listener != null)
												listener.onReceive(dataBuf);
										}
									}.start();
								}
								stateLock.unlock();
								break;
							}

							// The expected ACK is one more than the number of the frame last sent,
							// which this code reads as the counter minus 8.
							if (recvCommData.getType() == 65) {
								Log.w(TAG, "received ACK:FrameNum=" + recvCommData.getFrameNumber()
										+ ",last send data framNUM=" + (FrameUtil.getSendFrameNumber() - 8));
								boolean ackMatched;
								// Wrap handling: when the counter is in 0..7, 65536 is added
								// before subtracting. Example: counter 3 gives last sent 65531 and
								// expects ACK 65532; counter 7 gives last sent 65535, whose ACK
								// wraps to 0. Outside the wrap, counter 108 means frame 100 was
								// sent and ACK 101 matches.
								if (FrameUtil.getSendFrameNumber() >= 0 && FrameUtil.getSendFrameNumber() <= 7) {
									// the frame counter wrapped around after the last send
									int lastSendNum = 65536 + FrameUtil.getSendFrameNumber() - 8;
									if (recvCommData.getFrameNumber() == 0 && lastSendNum == 65535) {
										ackMatched = true;
									} else if (recvCommData.getFrameNumber() == lastSendNum + 1) {
										ackMatched = true;
									} else {
										ackMatched = false;
									}
								} else if (recvCommData.getFrameNumber() == FrameUtil.getSendFrameNumber() - 8 + 1) {
									ackMatched = true;
								} else {
									ackMatched = false;
								}

								if (ackMatched) {
									// A matched ACK completes the send: counters reset, the state
									// moves to STATE_RECVING to await the answer, the ACK timer
									// stops and the sending caller is released. The block timer
									// keeps running as the deadline for the answer.
									mFrameCount = 0;
									mFrameIndex = 0;
									disconnecting = false;
									notifyState(STATE_RECVING);
									Log.w(TAG, "time of from send to received ack ="
											+ (System.currentTimeMillis() - sendStartTime));
									if (ackTimer != null) {
										ackTimer.cancel();
										ackTimer = null;
									}
									Log.w(TAG, "send open 2");
									sendCondition.open();
									connectAttempted = false;
									mFrameCount = 0;
									mErrorCode = 0;
									// During a download the ACK is the result of the step;
									// downloadCondition opens only when downloadError marks a send
									// that waits for its ACK rather than for a data reply.
									if (downloading) {
										downloadState = DownloadState.DOWNLOAD_SEND_OK;
										if (downloadError) {
											downloadCondition.open();
											Log.d(TAG, "mDownLoadCondition open--0");
										}
									} else {
										new Thread() {
											@Override
											public void run() {
												if (listener != null)
													listener.onSendOK();
											}
										}.start();
									}
								} else if (mFrameIndex >= 3) {
									// After three resends for wrong ACKs the exchange is abandoned
									// with error 8 (-8 for a download); the link stays open and
									// returns to STATE_CONNECTED.
									mFrameIndex = 0;
									resetAfterOpen();
									Log
											.w(TAG,
													"STATE_SEND - Recv wrong ACK SendData Times too many!- stopResolve");
									Log.w(TAG, "send open 9");
									sendCondition.open();
									if (ackTimer != null) {
										ackTimer.cancel();
										ackTimer = null;
									}

									if (downloading) {
										downloadState = DownloadState.DOWNLOAD_ERROR;
										downloadCondition.open();
										Log.d(TAG, "mDownLoadCondition open--1");

										new Thread() {
											@Override
											public void run() {
												if (downloadCallback != null) {
													downloadCallback.onDownloadError(-8);
												}
											}

										}.start();
									} else {
										if (connectPending) {
											connectPending = false;
										}
										new Thread() {
											@Override
											public void run() {
												if (listener != null)
													listener
															.onError(
																	8,
																	"Sending StateUnknown Error, call closeResource and open device again.");
											}
										}.start();
									}

								} else {
									Log.e(TAG, "received wrong ACK, resend data");
									// Resend with the original frame number: the counter is
									// stepped back by 8 for this write and restored afterwards,
									// and the ACK timer is rearmed before the write.
									int LSndCnt = FrameUtil.getSendFrameNumber();
									FrameUtil.setSendFrameNumber((short) (LSndCnt - 8));
									Log.e(TAG, "resend data framNumber="
											+ FrameUtil.getSendFrameNumber());

									if (ackTimer != null) {
										ackTimer.cancel();
										ackTimer = null;
									}
									ackTimer = new Timer();
									ackTimer.schedule(new AckTimeoutTask(),
											ackTimeout);

									exchangeData2(sendFrame);
									FrameUtil.setSendFrameNumber((short) LSndCnt);
									mFrameIndex++;

								}

							} else if (recvCommData.getType() == 78) {
								// NAK handling mirrors the wrong-ACK path but counts in
								// mFrameCount and also stops the block timer when giving up.
								if (mFrameCount >= 3) {
									mFrameCount = 0;
									resetAfterOpen();
									Log
											.w(TAG,
													"STATE_SEND - Recv NAK SendData Times too many!- stopResolve");
									Log.w(TAG, "send open 3");
									sendCondition.open();
									if (ackTimer != null) {
										ackTimer.cancel();
										ackTimer = null;
									}
									if (blockTimer != null) {
										blockTimer.cancel();
										blockTimer = null;
									}
									if (downloading) {
										downloadState = DownloadState.DOWNLOAD_ERROR;
										downloadCondition.open();
										Log.d(TAG, "mDownLoadCondition open--2");
										new Thread() {
											@Override
											public void run() {
												if (downloadCallback != null) {
													downloadCallback.onDownloadError(-8);
												}
											}
										}.start();
									} else {
										if (connectPending) {
											connectPending = false;
										}
										new Thread() {
											@Override
											public void run() {
												if (listener != null)
													listener
															.onError(
																	8,
																	"Sending StateUnknown Error, call closeResource and open device again.");
											}
										}.start();
									}
								} else {
									Log.e(TAG, "received NAK, resend data");
									int LSndCnt = FrameUtil.getSendFrameNumber();
									FrameUtil.setSendFrameNumber((short) (LSndCnt - 8));
									Log.e(TAG, "resend data framNumber="
											+ FrameUtil.getSendFrameNumber());
									if (ackTimer != null) {
										ackTimer.cancel();
										ackTimer = null;
									}
									ackTimer = new Timer();
									ackTimer.schedule(new AckTimeoutTask(),
											ackTimeout);

									exchangeData2(sendFrame);
									FrameUtil.setSendFrameNumber((short) LSndCnt);
									mFrameCount++;

								}
							} else if (recvCommData.getType() != 68
									&& recvCommData.getType() != 77) {
								// Parameter and unknown frames are dropped while sending and are
								// not acknowledged.
								if (recvCommData.getType() == 80) {
									Log.d(TAG, "receive paramater fram in sending state,abandon");
								} else {
									Log.d(TAG, "unknoe commond,abandon...");
								}
							} else {
								// Only a data frame repeating the last delivered number is
								// answered here, with a fresh ACK so the peer stops resending;
								// other data and message frames in this state are dropped.
								Log.d(TAG, "received data or message in sending state");

								// the peer resent a data frame we already took: acknowledge it again
								if (recvCommData.getType() == 68
										&& mDefaultFrameSize == recvCommData
												.getFrameNumber()) {
									Frame frame = new Frame((byte) 65,
											null);
									int LReqCnt = FrameUtil.getSendFrameNumber();
									FrameUtil.setSendFrameNumber((short) (lastRecvFrameNum + 1));
									exchangeData2(frame);
									FrameUtil.setSendFrameNumber((short) LReqCnt);
								}
							}
							stateLock.unlock();
							break;
						// Reached after a matched ACK, after a reconnect restored this state, or
						// when unpackFrame moved a frame received in STATE_CONNECTED here.
						case STATE_RECVING:
							if (recvCommData == null) {
								Log.d(TAG, "recvCommData==null in ctrl thread");
							}
							if (recvCommData.getData() == null) {
								Log.d(TAG, "recvCommData.getData()==null in ctrl thread");
							}

							Log.d(TAG, "SUCCESS STATE_RECVING");
							lastRecvFrameNum = recvCommData.getFrameNumber();
							Log.d(TAG, "SUCCESS STATE_RECVING,FrameNum= " + lastRecvFrameNum);
							// ACK, NAK and parameter frames carry no answer; if unpackFrame moved
							// the state here from STATE_CONNECTED, it is moved back.
							if ((recvCommData.getType() == 65)
									|| (recvCommData.getType() == 78)
									|| (recvCommData.getType() == 80)) {
								Log.d(TAG, "COMMAND/NAK/PARAMATER ABANDON");
								if (closed) {
									Log.d(TAG, "lastStateIsConnected=true,set it false--1");
									closed = false;
									notifyState(STATE_CONNECTED);
								}
								stateLock.unlock();
							} else if (recvCommData.getType() == 68) {
								if (closed) {
									Log.d(TAG, "lastStateIsConnected=true,set it false--2");
									closed = false;
								}
								final byte[] dataBuf = new byte[recvCommData.getData()
										.size()];

								for (int i = 0; i < recvCommData.getData().size(); i++) {
									dataBuf[i] = recvCommData.getData().get(i);
									// During a download the payload is also copied into
									// downloadBuffer, where downloadData reads the device's reply.
									if (downloading) {
										downloadBuffer[i] = recvCommData.getData().get(i);
									}
								}

								// Every data frame is acknowledged first, including a duplicate.
								Frame frame = new Frame((byte) 65,
										null);
								int LReqCnt = FrameUtil.getSendFrameNumber();
								FrameUtil
										.setSendFrameNumber((short) (lastRecvFrameNum + 1));
								exchangeData2(frame);
								FrameUtil.setSendFrameNumber((short) LReqCnt);

								if (lastRecvFrameNum == mDefaultFrameSize) {
									Log.d(TAG,
											"received same fram,but we have received it last time,abandon it now");
									// A duplicate returns to STATE_CONNECTED without delivery and
									// without stopping the block timer.
									resetAfterOpen();
									stateLock.unlock();
								} else {
									// New data ends the exchange: the number is remembered, the
									// state returns to STATE_CONNECTED and the block timer stops.
									mDefaultFrameSize = lastRecvFrameNum;

									resetAfterOpen();

									if (blockTimer != null) {
										blockTimer.cancel();
										blockTimer = null;
									}

									// stateLock is released before the download thread is woken,
									// because that thread goes on to call exchangeData3, which
									// takes the lock.
									stateLock.unlock();

									Log.d(TAG, "downloadFlag=" + downloading + ",commMode="
											+ commMode);
									if (downloading) {
										bufferPos = dataBuf.length;
										downloadState = DownloadState.DOWNLOAD_RECEIVE;
										downloadCondition.open();
										Log.d(TAG, "mDownLoadCondition open--3");
									} else if (commMode == MODE_MASTERSLAVE) {
										Log.d(TAG, "CtrlThead:commMode=MODE_MASTERSLAVE,isExchanging="+connectPending);
										// Master-slave delivers only the answer to a pending
										// exchange; unsolicited data is acknowledged and dropped.
										if (connectPending) {
											connectPending = false;
											new Thread() {
												@Override
												public void run() {
													if (listener != null)
														listener.onReceive(dataBuf);
												}
											}.start();
										}
									} else if (commMode == MODE_DUPLEX) {
										Log.d(TAG, "CtrlThead:commMode=MODE_DUPLEX");
										new Thread() {
											@Override
											public void run() {
												if (listener != null)
													listener.onReceive(dataBuf);
											}
										}.start();
									}
								}
							} else if (recvCommData.getType() == 77) {
								if (closed) {
									Log.d(TAG, "lastStateIsConnected=true,set it false--3");
									closed = false;
								}
								// Message frames are not acknowledged. During a download a message
								// aborts it with -9; otherwise it goes to onMessage, in
								// master-slave only while an exchange is pending.
								final byte[] messageBuffer = new byte[recvCommData
										.getData().size()];
								for (int i = 0; i < recvCommData.getData().size(); i++) {
									messageBuffer[i] = recvCommData.getData().get(i);
								}
								if (downloading) {
									if (ackTimer != null) {
										ackTimer.cancel();
										ackTimer = null;
									}
									if (blockTimer != null) {
										blockTimer.cancel();
										blockTimer = null;
									}

									resetAfterOpen();
									stateLock.unlock();
									downloadState = DownloadState.DOWNLOAD_ERROR;
									downloadCondition.open();
									Log.d(TAG, "mDownLoadCondition open--333");
									new Thread() {
										@Override
										public void run() {
											if (downloadCallback != null) {
												downloadCallback.onDownloadError(-9);
											}
										}
									}.start();
								} else {
									stateLock.unlock();
									if (commMode == MODE_MASTERSLAVE) {
										if (connectPending) {
											new Thread() {
												@Override
												public void run() {
													if (listener != null)
														listener.onMessage(messageBuffer);
												}
											}.start();
										}
									} else if (commMode == MODE_DUPLEX) {
										new Thread() {
											@Override
											public void run() {
												if (listener != null)
													listener.onMessage(messageBuffer);
											}
										}.start();
									}
								}
							} else {
								// Any other frame type while receiving ends the exchange with
								// error 11, or -9 for a download.
								if (closed) {
									Log.d(TAG,
											"lastStateIsConnected=true,set it false--4");
									closed = false;
								}
								if (ackTimer != null) {
									ackTimer.cancel();
									ackTimer = null;
								}

								if (blockTimer != null) {
									blockTimer.cancel();
									blockTimer = null;
								}
								resetAfterOpen();
								stateLock.unlock();
								if (downloading) {
									downloadState = DownloadState.DOWNLOAD_ERROR;
									downloadCondition.open();
									Log.d(TAG, "mDownLoadCondition open--4");
									new Thread() {
										@Override
										public void run() {
											if (downloadCallback != null) {
												downloadCallback.onDownloadError(-9);
											}
										}
									}.start();
								} else {

									if (connectPending) {
										connectPending = false;
									}
									new Thread() {
										@Override
										public void run() {
											if (listener != null)
												listener
														.onError(
																11,
																"Recving StateExchage state error,prompt send command again.");
										}
									}.start();
								}
							}

							break;
						case STATE_CANCELLING:
							// Only a 'C' frame (67) confirms the cancel, reported as onError 12
							// (-10 for a download); anything else resends the cancel until
							// cancelFailCount passes 2, then reports 13.
							if (recvCommData.getType() == 67) {
								Log.e(TAG, "cancel success!");
								resetAfterOpen();
								if (ackTimer != null) {
									ackTimer.cancel();
									ackTimer = null;
								}
								stateLock.unlock();
								if (downloading) {
									downloadState = DownloadState.DOWNLOAD_ERROR;
									downloadCondition.open();
									Log.d(TAG, "mDownLoadCondition open--5");
									new Thread() {
										@Override
										public void run() {
											if (downloadCallback != null) {
												downloadCallback.onDownloadError(-10);
											}
										}
									}.start();
								} else {
									new Thread() {
										@Override
										public void run() {
											if (listener != null)
												listener.onError(12, "Cancel success.");
										}
									}.start();
								}
							} else {
								Log.e(TAG, "cancell failed!");
								cancelFailCount++;
								if (cancelFailCount > 2) {
									resetAfterOpen();
									if (ackTimer != null) {
										ackTimer.cancel();
										ackTimer = null;
									}
									stateLock.unlock();
									if (downloading) {
										downloadState = DownloadState.DOWNLOAD_ERROR;
										downloadCondition.open();
										Log.d(TAG, "mDownLoadCondition open--6");
										new Thread() {
											@Override
											public void run() {
												if (downloadCallback != null) {
													downloadCallback.onDownloadError(-10);
												}
											}
										}.start();
									} else {
										new Thread() {
											@Override
											public void run() {
												if (listener != null)
													listener.onError(13, "Cancel failed.");
											}
										}.start();
									}
								} else {
									// Resends of the cancel use a fixed one-second ACK wait.
									ackTimeout = 1000;
									Frame frame = new Frame(
											(byte) 67, null);
									if (ackTimer != null) {
										ackTimer.cancel();
										ackTimer = null;
									}
									ackTimer = new Timer();
									ackTimer.schedule(new AckTimeoutTask(),
											ackTimeout);
									exchangeData2(frame);
									stateLock.unlock();
								}
							}
							break;
						case STATE_SHUTDOWNING:
							// An 'S' frame (83) confirms the shutdown and releases closeDevice2;
							// other frames resend it, and after the third failure closeDevice2 is
							// released anyway.
							if (recvCommData.getType() == 83) {
								Log.e(TAG, "shutdown success!");
								if (ackTimer != null) {
									ackTimer.cancel();
									ackTimer = null;
								}
								stateLock.unlock();
								closeSignal.open();
							} else {
								Log.e(TAG, "shutdown failed!");
								mRecvCount++;
								if (mRecvCount > 2) {
									if (ackTimer != null) {
										ackTimer.cancel();
										ackTimer = null;
									}
									stateLock.unlock();
									closeSignal.open();
								} else {
									ackTimeout = 1000;
									Frame frame = new Frame(
											(byte) 83, null);
									if (ackTimer != null) {
										ackTimer.cancel();
										ackTimer = null;
									}
									ackTimer = new Timer();
									ackTimer.schedule(new AckTimeoutTask(),
											ackTimeout);
									exchangeData2(frame);
									stateLock.unlock();
								}
							}

							// Any frame handled during shutdown marks a running download as
							// failed.
							if (downloading) {
								downloadState = DownloadState.DOWNLOAD_ERROR;
								downloadCondition.open();
								Log.d(TAG, "mDownLoadCondition open--7");
							}
							break;
						default:
							break;
						}
					}

					// the Bluetooth channel was disconnected
					else if (msg.arg1 == 20) {
						Log.e(TAG, "ctrl thread--disconnect,deviceState="
								+ BluetoothCommManager.this.getState());
						// stateLock is dropped and retaken inside timeoutLock so the order matches
						// BlockTimeoutTask: timeoutLock first, then stateLock.
						stateLock.unlock();
						synchronized (timeoutLock) {
						stateLock.lock();
						switch (BluetoothCommManager.this.getState()) {
						case STATE_NONE:
							// lastError records the state at the moment of the drop; the code
							// after this switch reads it to decide between reconnecting and
							// reporting error 20.
							lastError = STATE_NONE;
							stateLock.unlock();
							break;
						case STATE_CONNECTING:
							// A drop while connecting records the failure and wakes the thread
							// waiting on connectCondition.
							connectSucceeded = false;
							stateLock.unlock();
							connectCondition.open();
							lastError = STATE_CONNECTING;
							break;
						case STATE_CONNECTED:
							// While connected, a drop cancels both socket threads, quits the
							// unpack looper and this handler's looper, and nulls the static
							// callbackHandler so later timer tasks and receivers post nothing.
							if (connected == true) {
								if (connectThread != null) {
									connectThread.cancel3();
									connectThread = null;
								}
								if (connectThread2 != null) {
									connectThread2.cancel2();
									connectThread2 = null;
								}
								callbackHandler = null;
								ctrlThread = null;
								
								if (ackHandler != null) {
									ackHandler.removeMessages(0);
									ackHandler.getLooper().quit();
									ackHandler = null;
									unpackThread = null;
								}
								if (ackTimer != null) {
									ackTimer.cancel();
									ackTimer = null;
								}
								// Quitting ends this looper after the current message; a reconnect
								// below builds a new CtrlThread through openDevice2.
								getLooper().quit();
								lastError = STATE_CONNECTED;
								stateLock.unlock();
							} else {
								Log.e(TAG, "already closed device");
								stateLock.unlock();
							}
							break;
						case STATE_SENDING:
							if (connected == true) {
								if (connectThread != null) {
									connectThread.cancel3();
									connectThread = null;
								}
								if (connectThread2 != null) {
									connectThread2.cancel2();
									connectThread2 = null;
								}
								callbackHandler = null;
								ctrlThread = null;
								if (ackHandler != null) {
									ackHandler.removeMessages(0);
									ackHandler.getLooper().quit();
									ackHandler = null;
									unpackThread = null;
								}
								if (ackTimer != null) {
									ackTimer.cancel();
									ackTimer = null;
								}

								Log.d(TAG, "send open 7");
								// Releases a caller still blocked in exchangeData before the link
								// is torn down.
								sendCondition.open();

								getLooper().quit();
								stateLock.unlock();
								lastError = STATE_SENDING;

							} else {
								Log.e(TAG, "already closed device");
								stateLock.unlock();
							}
							break;
						case STATE_RECVING:
							if (connected == true) {
								if (connectThread != null) {
									connectThread.cancel3();
									connectThread = null;
								}
								if (connectThread2 != null) {
									connectThread2.cancel2();
									connectThread2 = null;
								}
								callbackHandler = null;
								ctrlThread = null;
								if (ackHandler != null) {
									ackHandler.removeMessages(0);
									ackHandler.getLooper().quit();
									ackHandler = null;
									unpackThread = null;
								}
								if (ackTimer != null) {
									ackTimer.cancel();
									ackTimer = null;
								}

								getLooper().quit();
								stateLock.unlock();
								lastError = STATE_RECVING;

							} else {
								Log.e(TAG, "already closed device");
								stateLock.unlock();
							}
							break;
						case STATE_CANCELLING:
							if (connected == true) {
								if (connectThread != null) {
									connectThread.cancel3();
									connectThread = null;
								}
								if (connectThread2 != null) {
									connectThread2.cancel2();
									connectThread2 = null;
								}
								callbackHandler = null;
								ctrlThread = null;
								if (ackHandler != null) {
									ackHandler.removeMessages(0);
									ackHandler.getLooper().quit();
									ackHandler = null;
									unpackThread = null;
								}
								if (ackTimer != null) {
									ackTimer.cancel();
									ackTimer = null;
								}

								getLooper().quit();
								stateLock.unlock();
								lastError = STATE_CANCELLING;

							} else {
								Log.e(TAG, "already closed device");
								stateLock.unlock();
							}
							break;
						case STATE_SHUTDOWNING:
							// A drop during shutdown counts as completion and releases
							// closeDevice2.
							if (ackTimer != null) {
								ackTimer.cancel();
								ackTimer = null;
							}
							stateLock.unlock();
							closeSignal.open();
							lastError = STATE_SHUTDOWNING;
							break;
						default:
							break;
						}
						// Master-slave reconnects after drops in sending or receiving and restores
						// that state without resending; every other drop reports error 20 and
						// closes the link.
						if (commMode == MODE_MASTERSLAVE) {
							Log.d(TAG, "MODE_MASTERSLAVE--mDeviceState_temp ="
									+ lastError);
							if (lastError == STATE_SENDING
									|| lastError == STATE_RECVING) {
								// disconState keeps the state across closeResourceForReconnect,
								// whose resetState sets STATE_NONE.
								int disconState = lastError;
								closeResourceForReconnect();

								// openDevice2 takes stateLock and waits up to 60 s for the socket,
								// here on the handler's own thread; the looper was quit above, but
								// the current message still runs to its end.
								if (openDevice2(deviceAddress) < 0) {
									if (ackTimer != null) {
										ackTimer.cancel();
										ackTimer = null;
									}
									if (blockTimer != null) {
										blockTimer.cancel();
										blockTimer = null;
									}
									if (downloading) {
										downloadState = DownloadState.DOWNLOAD_ERROR;
										downloadCondition.open();
										Log
												.d(TAG,
														"MODE_MASTERSLAVE--mDownLoadCondition open--8");
										new Thread() {
											@Override
											public void run() {
												if (downloadCallback != null) {
													downloadCallback.onDownloadError(-11);
												}
											}
										}.start();
									} else {
										if (commMode == MODE_MASTERSLAVE) {
											if (connectPending) {
												connectPending = false;
											}
											new Thread() {
												@Override
												public void run() {
													Log
															.e(TAG,
																	"MODE_MASTERSLAVE--openDeviceForReconnect failed--");
													if (listener != null)
														listener.onError(20,
																"Bluetooth channel disconnected");
												}
											}.start();
										} else if (commMode == MODE_DUPLEX) {
											new Thread() {
												@Override
												public void run() {
													Log.e(TAG,
															"MODE_DUPLEX--openDeviceForReconnect failed--");
													if (listener != null) {
														listener.onError(
																20,
																"Bluetooth channel disconnected"); 
													}
												}
											}.start();
										}
									}
								} else {
									// 不在进行重复发送当前包的指令
									Log
											.d(TAG,
													"MODE_MASTERSLAVE--reconnect successful--not send data again--");
									Log
											.d(
													TAG,
													"MODE_MASTERSLAVE--reconnect successful-set DeviceState to before reconnect,DeviceState="
															+ disconState);
									// After a reconnect the old state is restored, so the pending
									// ACK or answer is handled as if nothing had dropped.
									notifyState(disconState);
								}
							} else {
								if (commMode == MODE_MASTERSLAVE) {
									if (connectPending) {
										connectPending = false;
									}
									new Thread() {
										@Override
										public void run() {
											Log
													.e(TAG,
															"--ctrlThread--MODE_MASTERSLAVE--disconnect--");
											if (listener != null)
												listener.onError(20,
														"Bluetooth channel disconnected"); 
										}
									}.start();
								} else if (commMode == MODE_DUPLEX) {
									new Thread() {
										@Override
										public void run() {
											Log
													.e(TAG,
															"--ctrlThread--disconnect--MODE_DUPLEX--commMode=MODE_DUPLEX");
											if (listener != null)
												listener.onError(20,
														"Bluetooth channel disconnected");
										}
									}.start();
								}
								// closeResource performs the full teardown, including the ACL wait
								// of up to 3 s and unregistering the ACL receiver.
								closeResource();
							}
						} else if (commMode == MODE_DUPLEX) {
							// Duplex reconnects only after a drop in STATE_SENDING; a drop while
							// receiving or idle reports error 20 and closes.
							Log.d(TAG, "MODE_DUPLEX--mDeviceState_temp=" + lastError);
							if (lastError == STATE_SENDING) {
								int disconState = lastError;
								closeResourceForReconnect();
								if (openDevice2(deviceAddress) < 0) {
									if (ackTimer != null) {
										ackTimer.cancel();
										ackTimer = null;
									}
									if (blockTimer != null) {
										blockTimer.cancel();
										blockTimer = null;
									}
									if (downloading) {
										downloadState = DownloadState.DOWNLOAD_ERROR;
										downloadCondition.open();
										Log
												.d(TAG,
														"MODE_DUPLEX--mDownLoadCondition open--8");
										new Thread() {
											@Override
											public void run() {
												if (downloadCallback != null) {
													downloadCallback.onDownloadError(-11);
												}
											}
										}.start();
									} else {
										if (commMode == MODE_MASTERSLAVE) {
											if (connectPending) {
												connectPending = false;
											}
											new Thread() {
												@Override
												public void run() {
													Log
															.e(TAG,
																	"MODE_MASTERSLAVE--openDeviceForReconnect failed--");
													if (listener != null)
														listener.onError(20,
																"Bluetooth channel disconnected");
												}
											}.start();
										} else if (commMode == MODE_DUPLEX) {
											new Thread() {
												@Override
												public void run() {
													Log.e(TAG,
															"MODE_DUPLEX--openDeviceForReconnect failed--");
													if (listener != null)
														listener.onError(20,
																"Bluetooth channel disconnected");
												}
											}.start();
										}
									}
								} else {
									// 不在进行重复发送当前包的指令
									Log
											.d(TAG,
													"MODE_DUPLEX--reconnect successful--not send data again--");
									Log.d(TAG,"MODE_DUPLEX--reconnect successful-set DeviceState to before reconnect,DeviceState="+ disconState);
									notifyState(disconState);
								}
							} else {
								if (commMode == MODE_MASTERSLAVE) {
									if (connectPending) {
										connectPending = false;
									}
									new Thread() {
										@Override
										public void run() {
											Log
													.e(TAG,
															"--ctrlThread--MODE_MASTERSLAVE--disconnect--");
											if (listener != null)
												listener.onError(20,
														"Bluetooth channel disconnected");
										}
									}.start();
								} else if (commMode == MODE_DUPLEX) {
									new Thread() {
										@Override
										public void run() {
											Log.e(TAG,
													"--ctrlThread--MODE_DUPLEX--disconnect--");
											if (listener != null)
												listener.onError(20,
														"Bluetooth channel disconnected");
										}
									}.start();
								}
								closeResource();
							}
						}
						}

					} else {
						// 有错误产生
						final ErrorInfo errInfo = new ErrorInfo(8,
								"Unknown Error, call closeResource and open device again.");

						// The raw arg1 becomes both error and detail code; only the STATE_RECVING
						// fallback below reports this ErrorInfo.
						errInfo.setErrorCode(msg.arg1);
						errInfo.setDetailCode(msg.arg1);

						int istateCommand = 0;
						// code 7: frame format error, restart frame parsing
						if (msg.arg1 == 7) {
							Log.e(TAG, "ctrlThead--FRAMEFORMAT ERROR,code=" + msg.arg1);
							// stateLock is released before taking bufferLock because unpackFrame
							// takes stateLock while holding bufferLock; taking them here in the
							// opposite order could deadlock the two threads.
							stateLock.unlock();
							synchronized (bufferLock) {
								frameState = FrameState.STX;
								receiveBuffer.clear();
								frameBuffer.clear();

								// The number of the partly parsed frame is kept so the NAK can
								// carry it plus one.
								istateCommand = frameBuffer2.getFrameNumber();
								Log.e(TAG, "ctrlThead--FRAMEFORMAT ERROR,frameNum =" + istateCommand);
								frameBuffer2 = new FrameBuffer();
								frameChecksum = 0;
							}
							stateLock.lock();
						}

						Log.w(TAG, "DeviceState=" + BluetoothCommManager.this.getState());
						switch (BluetoothCommManager.this.getState()) {
						case STATE_NONE:
							stateLock.unlock();
							break;
						case STATE_CONNECTING:
							stateLock.unlock();
							break;
						case STATE_CONNECTED:
							// In STATE_CONNECTED only a checksum error sends a NAK; other codes
							// stop the ACK timer and fail a running download.
							if (msg.arg1 == 7) {
								Log.d(TAG, "STATE_CONNECTED--lrcError=" + lrcError);
								if (lrcError) {
									Log.d(TAG, "STATE_CONNECTED--LRC ERROR,send NAK");
									Frame frame = new Frame(
											(byte) 78, null);
									int LReqCnt = FrameUtil.getSendFrameNumber();
									FrameUtil.setSendFrameNumber((short) (istateCommand + 1));
									exchangeData2(frame);
									FrameUtil.setSendFrameNumber((short) LReqCnt);
									lrcError = false;
								}
								stateLock.unlock();
							} else {
								if (ackTimer != null) {
									ackTimer.cancel();
									ackTimer = null;
								}
								stateLock.unlock();
								if (downloading) {
									downloadState = DownloadState.DOWNLOAD_ERROR;
									downloadCondition.open();
									Log.d(TAG, "mDownLoadCondition open--9");
								}
							}

							break;
						case STATE_SENDING:

							// code 14: waiting for data timed out
							if (msg.arg1 == 14) {
								Log.d(TAG, "wait data timeout--state=STATE_SENDING");

								// A block timeout first ends a pending master-slave exchange with
								// onTimeout, then falls into the resend logic below.
								if (!downloading) {
									if ((commMode == MODE_MASTERSLAVE)
											&& (connectPending)) {
										connectPending = false;
										new Thread() {
											@Override
											public void run() {
												if (listener != null)
													listener.onTimeout();
											}
										}.start();
									}
								}
							}

							// Timeouts while sending escalate: three resends, then one
							// close-and-reconnect with a resend, then one more resend counted in
							// mErrorCode, and the next timeout drops the link with error 20.
							if (mFrameCount < 3 && !connectAttempted) {
								Log.e(TAG, "timeout, resend data");
								int LSndCnt = FrameUtil.getSendFrameNumber();
								FrameUtil.setSendFrameNumber((short) (LSndCnt - 8));
								Log.e(TAG, "resend data framNumber="
										+ FrameUtil.getSendFrameNumber());
								if (ackTimer != null) {
									ackTimer.cancel();
									ackTimer = null;
								}
								ackTimer = new Timer();
								ackTimer.schedule(new AckTimeoutTask(),
										ackTimeout);
								exchangeData2(sendFrame);
								FrameUtil.setSendFrameNumber((short) LSndCnt);

								mFrameCount++;
							} else if (!connectAttempted) {
								mFrameCount = 0;
								resetAfterOpen();
								Log
										.d(TAG, "STATE_SEND - Recv timeout SendData Times too many!- stopResolve");
								Log.d(TAG, "send open 7");
								// The sending caller is released before the reconnect, so it
								// returns while the resend after reconnecting is still in flight.
								sendCondition.open();

								stateLock.unlock();
								int reconnectResult;
								// The reconnect runs inside timeoutLock with stateLock released,
								// the same order the disconnect path uses.
								synchronized (timeoutLock) {
									closeResourceForReconnect();
									reconnectResult = openDevice2(deviceAddress);
								}
								if (reconnectResult < 0) {
									if (ackTimer != null) {
										ackTimer.cancel();
										ackTimer = null;
									}
									if (blockTimer != null) {
										blockTimer.cancel();
										blockTimer = null;
									}
									if (downloading) {
										downloadState = DownloadState.DOWNLOAD_ERROR;
										downloadCondition.open();
										Log.d(TAG, "mDownLoadCondition open--10");
										new Thread() {
											@Override
											public void run() {
												if (downloadCallback != null) {
													downloadCallback.onDownloadError(-11);
												}
											}
										}.start();
									} else {
										if (connectPending) {
											connectPending = false;
										}
										new Thread() {
											@Override
											public void run() {
												if (listener != null) {
													listener.onError(20,
															"Bluetooth channel disconnected");
												}
											}
										}.start();
									}
								} else {
									notifyState(STATE_SENDING);
									Log.e(TAG, "reconnect successful--timeout, resend data");
									int LSndCnt = FrameUtil.getSendFrameNumber();
									FrameUtil.setSendFrameNumber((short) (LSndCnt - 8));
									Log.e(TAG,
											"reconnect successful--resend data framNumber="
													+ FrameUtil.getSendFrameNumber());
									if (ackTimer != null) {
										ackTimer.cancel();
										ackTimer = null;
									}
									ackTimer = new Timer();
									ackTimer.schedule(new AckTimeoutTask(),
											ackTimeout);

									exchangeData2(sendFrame);
									FrameUtil.setSendFrameNumber((short) LSndCnt);
								}
								// stateLock is retaken so the unlock after this chain stays
								// balanced.
								stateLock.lock();	
								Log.d(TAG, "set reconnected=true--1");
								connectAttempted = true;
							} else if (mErrorCode >= 1) {
								// Second failure after a reconnect: the link is closed, the ACL
								// receiver unregistered and error 20 (-11 for a download)
								// reported.
								mErrorCode = 0;
								resetAfterOpen();
								Log.d(TAG, "STATE_SEND-reconnect--send reach max 2");
								sendCondition.open();

								notifyState(STATE_NONE);
								connectAttempted = false;

								if (ackTimer != null) {
									ackTimer.cancel();
									ackTimer = null;
								}
								if (blockTimer != null) {
									blockTimer.cancel();
									blockTimer = null;
								}

								if (connectBroadcastThread != null) {
									connectBroadcastThread.quit();
									connectBroadcastThread = null;
								} else {
									Log.d(TAG, "broadcastThreadConnect=null");
								}

								Log.d(TAG, "ctrlThread()--ConnectStateReceiverRegistered="
										+ connectReceiverRegistered);
								if (connectReceiverRegistered) {
									try {
										appContext
												.unregisterReceiver(aclDisconnectReceiver);
										connectReceiverRegistered = false;
									} catch (IllegalArgumentException e) {
										Log.d(TAG, "Receiver not registered--14--");
									} catch (Exception e) {
										Log.d(TAG, "--unknown Exception catched--60--");
									}
								}
								Log.e(TAG,
										"reconnect--send reach max 2, set STATE_DISCONNECT");
								if (downloading) {
									downloadState = DownloadState.DOWNLOAD_ERROR;
									downloadCondition.open();
									Log.d(TAG, "mDownLoadCondition open--11");
									new Thread() {
										@Override
										public void run() {
											if (downloadCallback != null) {
												downloadCallback.onDownloadError(-11);
											}
										}
									}.start();
								} else {
									if (connectPending) {
										connectPending = false;
									}
									new Thread() {
										@Override
										public void run() {
											if (listener != null) {
												listener.onError(20,
														"Bluetooth channel disconnected");
											}
										}
									}.start();
								}
								// stateLock is released around closeResource and retaken so the
								// unlock after this chain stays balanced.
								stateLock.unlock();
								closeResource();
								stateLock.lock();
							} else {
								Log.e(TAG, "reconnect successful--timeout, resend data");
								int LSndCnt = FrameUtil.getSendFrameNumber();
								FrameUtil.setSendFrameNumber((short) (LSndCnt - 8));
								Log.e(TAG,
										"reconnect successful--resend data framNumber="
												+ FrameUtil.getSendFrameNumber());
								if (ackTimer != null) {
									ackTimer.cancel();
									ackTimer = null;
								}
								ackTimer = new Timer();
								ackTimer.schedule(new AckTimeoutTask(),
										ackTimeout);
								exchangeData2(sendFrame);
								FrameUtil.setSendFrameNumber((short) LSndCnt);

								mErrorCode++;
							}
							stateLock.unlock();
							break;
						case STATE_RECVING:
							// A checksum error while receiving sends one NAK and keeps waiting;
							// other codes end the exchange.
							if (msg.arg1 == 7) {
								Log.d(TAG, "STATE_RECVING--lrcError=" + lrcError);
								if (lrcError) {
									Log.d(TAG, "STATE_RECVING--LRC ERROR,send NAK");
									Frame frame = new Frame(
											(byte) 78, null);
									int LReqCnt = FrameUtil.getSendFrameNumber();
									FrameUtil.setSendFrameNumber((short) (istateCommand + 1));
									exchangeData2(frame);
									FrameUtil.setSendFrameNumber((short) LReqCnt);
									lrcError = false;
								}
								stateLock.unlock();
							} else {
								resetAfterOpen();

								if (ackTimer != null) {
									ackTimer.cancel();
									ackTimer = null;

								}
								if (blockTimer != null) {
									blockTimer.cancel();
									blockTimer = null;
								}
								stateLock.unlock();

								// Block timeout while awaiting the answer: a download fails with
								// -12 and a pending master-slave exchange gets onTimeout; duplex
								// gets no callback.
								if (msg.arg1 == 14) {
									Log.d(TAG, "wait data timeout--state=STATE_RECVING");
									scanDone = true;

									if (downloading) {
										downloadState = DownloadState.DOWNLOAD_TIMEOUT;
										downloadCondition.open();
										Log.d(TAG, "mDownLoadCondition open--12");
										new Thread() {
											@Override
											public void run() {
												if (downloadCallback != null) {
													Log
															.d(TAG,
																	"call download callback--DOWNLOAD_ERROR_HANDSHARK_TIMEOUT");
													downloadCallback.onDownloadError(-12);
												} else {
													Log.d(TAG, "dlCallback==null");
												}
											}
										}.start();
									} else {
										Log.d(TAG, "ctrlThead:timeout,commMode=" + commMode
												+ ",isExchanging=" + connectPending);
										if (commMode == MODE_MASTERSLAVE) {
											if (connectPending) {
												connectPending = false;
												new Thread() {
													@Override
													public void run() {
														if (listener != null)
															listener.onTimeout();
													}
												}.start();
											}
										}
									}
								} else {
									// Other codes, such as an ACK timeout while receiving, reach
									// onError with the raw code, or -14 for a download.
									if (downloading) {
										downloadState = DownloadState.DOWNLOAD_ERROR;
										downloadCondition.open();
										Log.d(TAG, "mDownLoadCondition open--13");
										new Thread() {
											@Override
											public void run() {
												if (downloadCallback != null) {
													downloadCallback.onDownloadError(-14);
												}
											}
										}.start();
									} else {
										if (connectPending) {
											connectPending = false;
										}
										new Thread() {
											@Override
											public void run() {
												if (listener != null) {
													listener.onError(errInfo.getErrorCode(), errInfo
															.getErrorMessage());
												}
											}
										}.start();
									}
								}
							}
							break;
						case STATE_CANCELLING:
							// Errors and timeouts while cancelling count as failed cancel replies
							// and follow the same resend limit.
							Log.e(TAG, "cancel failed!");
							cancelFailCount++;
							if (cancelFailCount > 2) {
								resetAfterOpen();
								if (ackTimer != null) {
									ackTimer.cancel();
									ackTimer = null;
								}
								if (blockTimer != null) {
									blockTimer.cancel();
									blockTimer = null;
								}
								stateLock.unlock();
								if (downloading) {
									downloadState = DownloadState.DOWNLOAD_ERROR;
									downloadCondition.open();
									Log.d(TAG, "mDownLoadCondition open--14");
									new Thread() {
										@Override
										public void run() {
											if (downloadCallback != null) {
												downloadCallback.onDownloadError(-10);
											}
										}
									}.start();
								} else {
									if (connectPending) {
										connectPending = false;
									}
									new Thread() {
										@Override
										public void run() {
											if (listener != null)
												listener.onError(
														13,
														"Cancel failed."); 
										}
									}.start();
								}
							} else {
								ackTimeout = 1000;
								Frame frame = new Frame(
										(byte) 67, null);
								if (ackTimer != null) {
									ackTimer.cancel();
									ackTimer = null;
								}
								ackTimer = new Timer();
								ackTimer.schedule(new AckTimeoutTask(),
										ackTimeout);
								exchangeData2(frame);
								stateLock.unlock();
							}
							break;
						case STATE_SHUTDOWNING:
							// Errors and timeouts during shutdown follow the same limit as bad
							// shutdown replies.
							Log.e(TAG, "shutdown failed!");
							mRecvCount++;
							if (mRecvCount > 2) {
								if (ackTimer != null) {
									ackTimer.cancel();
									ackTimer = null;
								}
								if (blockTimer != null) {
									blockTimer.cancel();
									blockTimer = null;
								}
								stateLock.unlock();
								closeSignal.open();
								if (downloading) {
									downloadState = DownloadState.DOWNLOAD_ERROR;
									downloadCondition.open();
									Log.d(TAG, "mDownLoadCondition open--15");
								} else if (connectPending) {
									connectPending = false;
								}
							} else {
								ackTimeout = 1000;
								Frame frame = new Frame(
										(byte) 83, null);
								if (ackTimer != null) {
									ackTimer.cancel();
									ackTimer = null;
								}
								ackTimer = new Timer();
								ackTimer.schedule(new AckTimeoutTask(),
										ackTimeout);
								exchangeData2(frame);
								stateLock.unlock();
							}
							break;
						default:
							break;
						}
					}
				}
			};
			Looper.loop();
		}
	} 

	/**
	 * Connects the socket off the calling thread. It tries the stored method, then the untried
	 * methods 1, 3 and 2, and on success starts ConnectedThread, sends the parameter frame and
	 * signals the opener through connectCondition.
	 */
	private class ConnectThread2 extends Thread {
		private BluetoothSocket socket;

		private final BluetoothDevice device;
		/**
		 * Mark which methods have been tried, so the fallback stages skip them and the success
		 * path can record the method that worked in mRetryCount.
		 */
		private int method1Tried = 0;
		private int method2Tried = 0;
		private int method3Tried = 0;

		@SuppressLint("NewApi")
		public ConnectThread2(BluetoothDevice device) {
			this.device = device;
			method1Tried=0;
			method2Tried=0;
			method3Tried=0;
			// A file saved after an earlier successful connect overrides the bundled defaults.
			BluetoothCommParam bp=getCommParam(appContext);
			if(bp==null)
			{
				Log.d(TAG, "load par from FileSystem failed, load it from base table");
				mFrameNumHi = commParam.XCP_getRfCommMethod();
				mFrameNumLo = commParam.XCP_getSleepTime();
				mFrameType = commParam.XCP_getNeedPair();
				Log.d(TAG,"phone model="+Build.MODEL+",RfCommMethod="+mFrameNumHi+",sleepTime="+mFrameNumLo+",needPair="+mFrameType);
				lastNeedPair = mFrameType;
			}
			else
			{
				Log.d(TAG, "load par from FileSystem successful");
				mFrameNumHi = bp.XCP_getRfCommMethod();
				mFrameNumLo = bp.XCP_getSleepTime();
				mFrameType = bp.XCP_getNeedPair();
				Log.d(TAG,"phone model="+Build.MODEL+",RfCommMethod="+mFrameNumHi+",sleepTime="+mFrameNumLo+",needPair="+mFrameType);
				lastNeedPair = mFrameType;
			}
		 
			BluetoothSocket tmp = null;

			Log.d(TAG, "Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT);
			// API levels below 10 always use the service-record socket, method 3.
			if (Build.VERSION.SDK_INT < 10) {//低于android2.3.3
				Log.d(TAG, "Build.VERSION.SDK_INT<10,use RfCommMethod 3");
				mFrameNumHi = 3;
			}
			try {
				if(mFrameNumHi == 1)
				{
					Log.d(TAG,"RfCommMethod=1,phone model="+Build.MODEL);
					method1Tried = 1;
					// Methods 1 and 2 build the socket through BluetoothUtils, with the SPP UUID
					// and with 6; method 3 is the public createRfcommSocketToServiceRecord. Any
					// other stored value is treated as method 1.
					tmp = BluetoothUtils.createSocket(device.getClass(), device, SPP_UUID);
				}else if(mFrameNumHi == 2)
				{
					Log.d(TAG,"RfCommMethod=2,phone model="+Build.MODEL);
					//反射方法
					method2Tried = 1;
					tmp = BluetoothUtils.createSocket(device.getClass(), device, 6);
				}else if(mFrameNumHi == 3)
				{
					Log.d(TAG,"RfCommMethod=3,phone model="+Build.MODEL);
					method3Tried = 1;
					//最正常的方法
					tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);
				}
				//RfCommMethod不是1、2、3时，默认使用方法1
				else{
					Log.d(TAG,"RfCommMethod is default,phone model="+Build.MODEL);
					method1Tried = 1;
					mFrameNumHi = 1;
					tmp = BluetoothUtils.createSocket(device.getClass(), device, SPP_UUID);
				}
				
			} catch (IOException e) {
				Log.e(TAG, "create() failed", e);
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "IllegalArgumentException-", e);
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				Log.e(TAG, "NoSuchMethodException-", e);
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				Log.e(TAG, "IllegalAccessException-", e);
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				Log.e(TAG, "InvocationTargetException-", e);
				e.printStackTrace();
			}
			// A creation failure leaves socket null, and run then skips the stored method and goes
			// straight to the fallbacks.
			socket = tmp;
		}

		/**
		 * Closes the socket being connected. While ConnectedThread flags a read in progress it
		 * closes at once; otherwise it waits up to one second for dataLock and closes either way.
		 * A failed close reports error 20 to the listener.
		 */
		public void cancel3() {
			try {
				Log.d(TAG, "SetupConnectionThread--cancel()");

				if (pairingInProgress == true) {
					Log.d(TAG, "SetupConnectionThread--cancel()--readBlockFlag=" + pairingInProgress);
					if (socket != null) {
						socket.close();
						socket = null;
					}
				}
				else {
					boolean tempDataLockState = false;
					try {
						tempDataLockState = dataLock.tryLock(1, TimeUnit.SECONDS);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					Log.d(TAG, "SetupConnectionThread--cancel()--get socketObjectLock");
					if (socket != null) {
						socket.close();
						socket = null;
					}
					if (tempDataLockState)
						dataLock.unlock();
				}
			} catch (IOException e) {
				Log.e(TAG,
								"unable to close socket,socket during connection failure", e);
				new Thread() {
					public void run() {
						if (listener != null) {
							listener.onError(20, "Bluetooth channel disconnected");
						}

					}
				}
				.start();
			}
		}


		/**
		 * Makes the connect attempts in order, stopping at the first socket that connects. A 'Host
		 * is down' failure or a user break ends the attempt at once with failure; once
		 * connectFailed is set the thread returns at its next check without signalling, as the
		 * opener has stopped waiting.
		 */
		@SuppressLint("NewApi")
		@Override
		public void run() {

			Log.i(TAG, "BEGIN ConnectThread ");
			// Local result that shadows the field of the same name; the field is written through
			// BluetoothCommManager.this only when signalling the opener.
			int connectSucceeded = 0;
			if(userBreak){
				Log.e(TAG, "user BreakOpenProcess--1");
				if (connectThread != null) {
					connectThread = null;
				}
				BluetoothCommManager.this.connectSucceeded = false;
				connectCondition.open();
				return;
			}
			if (socket != null) {
				// A stored wait of 1000 means a 1-second wait first; with the pairing flag 1, a
				// device that was not bonded before this open gets 3 s instead.
				if (mFrameNumLo == 1000) {
					// Start connect mmSocket
					try {
						Log.d(TAG, "BEGIN mmSocket.connect()--0--sleep 1s--par file indicate sleep 1s");
						if(mFrameType == 1) {
							if(bondedLastTime) {
								Log.d(TAG, "par file indicate need pair,bonded Last Time,so sleep 1s");
								Thread.sleep(1000);
							}else {
								Log.d(TAG, "par file indicate need pair,not bonded Last Time,so sleep 3s");
								Thread.sleep(3000);
							}
							
						}else {
							Log.d(TAG, "par file indicate need not pair,so sleep 1s");
							Thread.sleep(1000);
						}
						Log.d(TAG, "BEGIN mmSocket.connect()");
						socket.connect();
						if (method1Tried == 1) {
							mRetryCount = 1;
						} else if (method2Tried == 1) {
							mRetryCount = 2;
						} else if (method3Tried == 1) {
							mRetryCount = 3;
						}
						// The method and the wait that worked are saved, so the next open starts
						// with them.
						mFrameNumLo = 1000;
						BluetoothCommParam param = new BluetoothCommParam(mFrameNumHi, mFrameNumLo, mFrameType);
						if (!initBluetooth(appContext, param)) {
							Log.e(TAG, "saveBluetoothCommParameterToFileSystem() failed");
						}
						connectSucceeded = 1;
					} catch (IOException e) {

						Log.e(TAG, "connect failed--1--IOException--message=" + e.getMessage());

						if (connectThread != null) {
							connectThread.cancel3();

						}
						// A failure whose message contains 'Host is down' ends the whole attempt
						// at once with failure.
						if (e.getMessage().contains("Host is down"))
						{

							connectThread = null;

							BluetoothCommManager.this.connectSucceeded = false;
							connectCondition.open();
							return;
						}

					} catch (InterruptedException e) {
						e.printStackTrace();
						Log.e(TAG, "connect failed--1--InterruptedException");
						if (connectThread != null) {
							connectThread.cancel3();
						}
					} catch (NullPointerException e) {
						e.printStackTrace();
						Log.e(TAG, "connect failed--1--NullPointerException");
						if (connectThread != null) {
							connectThread.cancel3();
						}
					}

					if (connectFailed) {
						Log.e(TAG, "openFailedReturned,setup thread now return--1");
						return;
					}

					// Second try of the stored method: a fresh socket and a 3-second wait, saved
					// as 3000 if it connects.
					if (connectSucceeded == 0) {
						
						
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e2) {
							e2.printStackTrace();
						}
						if(userBreak){
							Log.e(TAG, "user BreakOpenProcess--2");
							if (connectThread != null) {
								connectThread = null;
							}
							BluetoothCommManager.this.connectSucceeded = false;
							connectCondition.open();
							return;
						}
						
						try {

							if (mFrameNumHi == 1) {
								Log.d(TAG, "sleep 1s failed,try sleep 3s--RfCommMethod=1");
								method1Tried = 1;
								socket = BluetoothUtils.createSocket(device.getClass(), device, SPP_UUID);
							} else if (mFrameNumHi == 2) {
								Log.d(TAG, "sleep 1s failed,try sleep 3s--RfCommMethod=2");
								method2Tried = 1;
								socket = BluetoothUtils.createSocket(device.getClass(), device, 6);
							} else if (mFrameNumHi == 3) {
								Log.d(TAG, "sleep 1s failed,try sleep 3s--RfCommMethod=3");
								method3Tried = 1;
								socket = (BluetoothSocket) device.createRfcommSocketToServiceRecord(SPP_UUID);
							} else {
								Log.d(TAG, "sleep 1s failed,try sleep 3s--RfCommMethod is default");
								method1Tried = 1;
								socket = BluetoothUtils.createSocket(device.getClass(), device, SPP_UUID);
							}
							if (socket == null) {
								Log.e(TAG, "mmSocket == null--1--");
							} else {
								Thread.sleep(3000);
								Log.d(TAG, "BEGIN mmSocket.connect()--0--sleep 1s failed,try sleep 3s-- ");
								socket.connect();
								if (method1Tried == 1) {
									mRetryCount = 1;
								} else if (method2Tried == 1) {
									mRetryCount = 2;
								} else if (method3Tried == 1) {
									mRetryCount = 3;
								}
								mFrameNumLo = 3000;
								BluetoothCommParam param = new BluetoothCommParam(mFrameNumHi, mFrameNumLo, mFrameType);
								if (!initBluetooth(appContext, param)) {
									Log.e(TAG, "saveBluetoothCommParameterToFileSystem() failed");
								}
								connectSucceeded = 1;
							}
						} catch (IOException e) {

							Log.e(TAG, "connect failed--1--IOException--message=" + e.getMessage());

							if (connectThread != null) {
								connectThread.cancel3();

							}
							if (e.getMessage().contains("Host is down"))
							{

								connectThread = null;

								BluetoothCommManager.this.connectSucceeded = false;
								connectCondition.open();
								return;
							}

						} catch (InterruptedException e) {
							e.printStackTrace();
							Log.e(TAG, "connect failed--1--InterruptedException");
							if (connectThread != null) {
								connectThread.cancel3();
							}
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (NoSuchMethodException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (InvocationTargetException e) {
							e.printStackTrace();
						} catch (NullPointerException e) {
							e.printStackTrace();
							Log.e(TAG, "connect failed--2--NullPointerException");
							if (connectThread != null) {
								connectThread.cancel3();
							}

						}
					}
				} else {
					// Any stored wait other than 1000 means one attempt after 3 s.
					try {
						Thread.sleep(3000);
						Log.d(TAG, "BEGIN mmSocket.connect()--0--sleep 3s--par file indicate sleep 3s");
						socket.connect();
						if (method1Tried == 1) {
							mRetryCount = 1;
						} else if (method2Tried == 1) {
							mRetryCount = 2;
						} else if (method3Tried == 1) {
							mRetryCount = 3;
						}
						mFrameNumLo = 3000;
						BluetoothCommParam param = new BluetoothCommParam(mFrameNumHi, mFrameNumLo, mFrameType);
						if (!initBluetooth(appContext, param)) {
							Log.e(TAG, "saveBluetoothCommParameterToFileSystem() failed");
						}
						connectSucceeded = 1;
					} catch (IOException e) {

						Log.e(TAG, "connect failed--1--IOException--message=" + e.getMessage());

						if (connectThread != null) {
							connectThread.cancel3();

						}
						if (e.getMessage().contains("Host is down"))
						{

							connectThread = null;

							BluetoothCommManager.this.connectSucceeded = false;
							connectCondition.open();
							return;
						}

					} catch (InterruptedException e) {
						e.printStackTrace();
						Log.e(TAG, "connect failed--1--InterruptedException");
						if (connectThread != null) {
							connectThread.cancel3();
						}
					} catch (NullPointerException e) {
						e.printStackTrace();
						Log.e(TAG, "connect failed--3--NullPointerException");
						if (connectThread != null) {
							connectThread.cancel3();
						}
					}
					
				}

			} else {
				Log.d(TAG, "mmSocket=null--0--");
				connectSucceeded = 0;
			}

			if (connectFailed) {
				Log.e(TAG, "openFailedReturned,setup thread now return--2");
				return;
			}
			Log.d(TAG,"phone model="+ Build.MODEL);
			// Fallbacks run only while nothing has connected; the first one, method 1, also needs
			// API 10 or higher.
			if ((connectSucceeded == 0) && (!bondStateChanged) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1)) // Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD_MR1表示API级别为10以上
			{
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				if(userBreak){
					Log.e(TAG, "user BreakOpenProcess--4");
					if (connectThread != null) {
						connectThread = null;
					}
					BluetoothCommManager.this.connectSucceeded = false;
					connectCondition.open();
					return;
				}
				if (method1Tried == 0) {
					Log.d(TAG, "try connect--RfCommMethod=1--sleep 3s ");
					try {
						socket = BluetoothUtils.createSocket(device.getClass(), device, SPP_UUID);
						method1Tried = 1;
						try {
							if (socket == null) {
								Log.e(TAG, "mmSocket == null--2--");
							} else {

								Thread.sleep(3000);
								Log.d(TAG, "BEGIN mmSocket.connect()---1 ");
								socket.connect();
								if (method1Tried == 1) {
									mRetryCount = 1;
								}
								// A fallback success stores its method with 1000, so the next open
								// tries it with the shorter wait first.
								mFrameNumHi = 1;
								mFrameNumLo = 1000;
								BluetoothCommParam param = new BluetoothCommParam(mFrameNumHi, mFrameNumLo, mFrameType);
								if (!initBluetooth(appContext, param)) {
									Log.e(TAG, "saveBluetoothCommParameterToFileSystem() failed");
								}
								connectSucceeded = 1;

							}
						} catch (IOException e) {

							Log.e(TAG, "connect failed--2--IOException--message=" + e.getMessage());
							if (connectThread != null) {
								connectThread.cancel3();
							}
							if (e.getMessage().contains("Host is down")) {
								connectThread = null;

								BluetoothCommManager.this.connectSucceeded = false;
								connectCondition.open();
								return;
							}

						} catch (InterruptedException e) {
							e.printStackTrace();
							Log.e(TAG, "connect failed--2--InterruptedException");
							if (connectThread != null) {
								connectThread.cancel3();
							}
						} catch (NullPointerException e) {
							e.printStackTrace();
							Log.e(TAG, "connect failed--4--NullPointerException");
							if (connectThread != null) {
								connectThread.cancel3();
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						Log.e(TAG, "IllegalArgumentException-", e);
						e.printStackTrace();
					} catch (NoSuchMethodException e) {
						Log.e(TAG, "NoSuchMethodException-", e);
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						Log.e(TAG, "IllegalAccessException-", e);
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						Log.e(TAG, "InvocationTargetException-", e);
						e.printStackTrace();
					}
				}

			}
			if (connectFailed) {
				Log.e(TAG, "openFailedReturned,setup thread now return--3");
				return;
			}
			if ((connectSucceeded == 0) && (!bondStateChanged)) {
				
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				if(userBreak){
					Log.e(TAG, "user BreakOpenProcess--5");
					if (connectThread != null) {
						connectThread = null;
					}
					BluetoothCommManager.this.connectSucceeded = false;
					connectCondition.open();
					return;
				}
				
				// The method 3 fallback is skipped when method 3 was already tried.
				if (method3Tried == 0) {
					Log.d(TAG, "try connect--RfCommMethod=3--sleep 3s ");

					try {
						Log.d(TAG, "RfCommMethod=3 ");
						socket = (BluetoothSocket) device.createRfcommSocketToServiceRecord(SPP_UUID);
						method3Tried = 1;
						try {
							if (socket == null) {
								Log.e(TAG, "mmSocket == null--3--");
							} else {

								Thread.sleep(3000);
								Log.d(TAG, "BEGIN mmSocket.connect()---3 ");
								socket.connect();
								if (method3Tried == 1) {
									mRetryCount = 3;
								}
								mFrameNumHi = 3;
								mFrameNumLo = 1000;
								BluetoothCommParam param = new BluetoothCommParam(mFrameNumHi, mFrameNumLo, mFrameType);
								if (!initBluetooth(appContext, param)) {
									Log.e(TAG, "saveBluetoothCommParameterToFileSystem() failed");
								}
								connectSucceeded = 1;

							}
						} catch (IOException e) {

							Log.e(TAG, "connect failed--4--IOException--message=" + e.getMessage());
							if (connectThread != null) {
								connectThread.cancel3();
							}
							if (e.getMessage().contains("Host is down")) {
								connectThread = null;

								BluetoothCommManager.this.connectSucceeded = false;
								connectCondition.open();
								return;
							}

						} catch (InterruptedException e) {
							e.printStackTrace();
							Log.e(TAG, "connect failed--1--InterruptedException");
							if (connectThread != null) {
								connectThread.cancel3();
							}
						} catch (NullPointerException e) {
							e.printStackTrace();
							Log.e(TAG, "connect failed--6--NullPointerException");
							if (connectThread != null) {
								connectThread.cancel3();
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						Log.e(TAG, "IllegalArgumentException-", e);
						e.printStackTrace();
					}
				}

			}
			if (connectFailed) {
				Log.e(TAG, "openFailedReturned,setup thread now return--4");
				return;
			}
			if ((connectSucceeded == 0) && (!bondStateChanged)) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				if(userBreak){
					Log.e(TAG, "user BreakOpenProcess--6");
					if (connectThread != null) {
						connectThread = null;
					}
					BluetoothCommManager.this.connectSucceeded = false;
					connectCondition.open();
					return;
				}
				
				// Method 2 is the last fallback; unlike the others its success is not written to
				// the parameter file.
				if (method2Tried == 0) {
					Log.d(TAG, "try connect--RfCommMethod=2--sleep 3s ");
					try {
						Log.d(TAG, "RfCommMethod=2 ");
						socket = BluetoothUtils.createSocket(device.getClass(), device, 6);
						method2Tried = 1;
						try {
							if (socket == null) {
								Log.e(TAG, "mmSocket == null--4--");
							} else {

								Thread.sleep(3000);
								Log.d(TAG, "BEGIN mmSocket.connect()---2 ");
								socket.connect();
								if (method2Tried == 1) {
									mRetryCount = 2;
								}

								connectSucceeded = 1;

							}
						} catch (IOException e) {

							Log.e(TAG, "connect failed--3--IOException--message=" + e.getMessage());
							if (connectThread != null) {
								connectThread.cancel3();
							}
							if (e.getMessage().contains("Host is down")) {
								connectThread = null;

								BluetoothCommManager.this.connectSucceeded = false;
								connectCondition.open();
								return;
							}

						} catch (InterruptedException e) {
							e.printStackTrace();
							Log.e(TAG, "connect failed--3--InterruptedException");
							if (connectThread != null) {
								connectThread.cancel3();
							}
						} catch (NullPointerException e) {
							e.printStackTrace();
							Log.e(TAG, "connect failed--7--NullPointerException");
							if (connectThread != null) {
								connectThread.cancel3();
							}
						}

					} catch (IOException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (NoSuchMethodException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					}
				}

			}

			// connectThread is nulled in both outcomes; on success this keeps a later cancel3 from
			// closing the socket that ConnectedThread now owns.
			if (connectSucceeded == 0) {
				Log.e(TAG, "connect failed");
				connectThread = null;
				BluetoothCommManager.this.connectSucceeded = false;
				connectCondition.open();
			} else {
				Log.i(TAG, "connect ok");
				connectThread = null;
				// A previous reader is cancelled before the new one takes this socket.
				if (connectThread2 != null) {
					connectThread2.cancel2();
					connectThread2 = null;
				}
				connectThread2 = new ConnectedThread(socket);
				connectThread2.start();
				
				// A short pause lets the reader start before the parameter frame is written.
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Tell the device the socket method, sleep time and phone model that worked
				if(!bondStateChanged){
					Log.d(TAG, "send PARAMATER");
					List<Byte> DataBytes = new ArrayList<Byte>();
					// Parameter payload: socket method, wait time as two big-endian bytes, then
					// the bytes of the phone model. Example: method 3 with 1000 ms gives 3, 3, 232
					// followed by the model.
					byte rfCommMethod = (byte) mFrameNumHi;
					byte sleepTemeHi = (byte) ((mFrameNumLo >> 8)&0xFF);
					byte sleepTemeLow = (byte) (mFrameNumLo&0xFF);
					String phoneModel = Build.MODEL;
					Log.d(TAG,"phoneModel ="+phoneModel+",rfCommMethod = "+rfCommMethod+",sleepTemeHi="+(sleepTemeHi&0xFF)+",sleepTemeLow="+(sleepTemeLow&0xFF));
					DataBytes.add(rfCommMethod);
					DataBytes.add(sleepTemeHi);
					DataBytes.add(sleepTemeLow);
					for(int i=0;i<phoneModel.getBytes().length;i++){
						DataBytes.add(phoneModel.getBytes()[i]);
					}
					Frame frame = new Frame((byte)0x50, DataBytes);
					//send PARAMATER
					exchangeData2(frame);
				}
				// Success is signalled last, so the opener finds connectThread2 set and the
				// parameter frame sent when it wakes.
				BluetoothCommManager.this.connectSucceeded = true;
				connectCondition.open();
			}
		}

	}

	/**
	 * Owns the connected socket: run polls the input stream and posts each chunk to UnpackThread,
	 * while write sends packed frames from whichever thread calls exchangeData2.
	 */
	private class ConnectedThread extends Thread {
		private final OutputStream outputStream;
		private final InputStream inputStream;
		private BluetoothSocket socket;

		public ConnectedThread(BluetoothSocket bluetoothSocket) {
			Log.d(TAG, "create ExchangeThread");
			socket = bluetoothSocket;
			InputStream inputStreamTemp = null;
			OutputStream outputStreamTemp = null;
			try {
				inputStreamTemp = socket.getInputStream();
				outputStreamTemp = socket.getOutputStream();
			} catch (IOException e) {
				Log.e(TAG, "temp sockets not created", e);
			}

			inputStream = inputStreamTemp;
			outputStream = outputStreamTemp;
		}

		/**
		 * Closes the socket with the same rule as cancel3: at once during a flagged read,
		 * otherwise after up to one second waiting for dataLock. Setting socket to null makes run
		 * return at its next poll.
		 */
		public void cancel2() {
			try {
				Log.d(TAG, "ExchangeThread--cancel()");

				if (pairingInProgress == true) {
					Log.d(TAG, "ExchangeThread--cancel()--readBlockFlag=" + pairingInProgress);
					if (socket != null) {
						socket.close();
						socket = null;
					}
				}
				else {
					boolean tempDataLockState = false;
					try {
						tempDataLockState = dataLock.tryLock(1, TimeUnit.SECONDS);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					Log.d(TAG, "ExchangeThread--cancel()--get socketObjectLock");
					if (socket != null) {
						socket.close();
						socket = null;
					}
					if (tempDataLockState)
						dataLock.unlock();
				}
			} catch (IOException e) {
				Log.e(TAG, "close() of connect socket failed", e);
			}
		}

		public void write(byte[] buffer) {
			try {
				outputStream.write(buffer);

			} catch (IOException e) {
				Log.e(TAG, "Exception during write", e);
				if (callbackHandler != null) {
					Message msgCallback = callbackHandler.obtainMessage();
					msgCallback.arg1 = 20;
					msgCallback.obj = null;
					msgCallback.sendToTarget();
				}
			}
		}

		public void run() {
			byte[] buffer = new byte[4096];


			try {
				while (true) {

					dataLock.lock();
					if (socket == null)//when ConnectedThread.cancel2() called, socket will be set to null
					{
						dataLock.unlock();
						return;
					}
					if (inputStream.available() != 0) {
						Log.d(TAG, "begin read");
						pairingInProgress = true;
						Log.d(TAG, "begin read------22222");

						int readLen = inputStream.read(buffer);

						pairingInProgress = false;

						byte[] readBuffer2 = new byte[readLen];
						System.arraycopy(buffer, 0, readBuffer2, 0, readLen);
						Log.e(TAG, "read thread readLen=" + readLen);


						if (ackHandler != null) {
							ackHandler.obtainMessage(MESSAGE_READ, readLen, -1, readBuffer2).sendToTarget();
						}
					} else {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					dataLock.unlock();
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} catch (IOException e) {
				Log.e(TAG, "IOException in ExchangeThread run()");

				dataLock.unlock();
				if(closeRequested == true)//主动disconnect、close时，bt socket closed，此时会catch到一个IOException异常
				{
					return;
				}
				if (callbackHandler != null) {
					Message msgCallback = callbackHandler.obtainMessage();
					msgCallback.arg1 = 20;
					msgCallback.obj = null;
					msgCallback.sendToTarget();
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
				Log.e(TAG, "NullPointerException in ExchangeThread run()");
				if (dataLock != null) {
					try {
						dataLock.unlock();
					} catch (IllegalMonitorStateException e1) {
						Log.e(TAG, "IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "unknown Exception in ExchangeThread run()");

				if (dataLock != null) {
					try {
						dataLock.unlock();
					} catch (IllegalMonitorStateException e1) {
						Log.e(TAG, "IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
					}

				}
			}
		}
	}

	// Runs a looper whose handler unpacks received data frames.
	private class UnpackThread extends Thread {
		@Override
		public void run() {
			Looper.prepare();
			BluetoothCommManager.this.ackHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					Log.d("BluetoothCommManager", "UnpackDataThread handleMessage data len=:" + msg.arg1);
					switch (msg.what) {
						case 2:
							byte[] data = (byte[]) msg.obj;
							Log.d("BluetoothCommManager", "data len=" + data.length);

							try {
								BluetoothCommManager.this.unpackFrame(data, data.length);
							} catch (CommException e) {
								Log.e("BluetoothCommManager", e.toString());
								if (BluetoothCommManager.callbackHandler != null) {
									Message msgCallback = BluetoothCommManager.callbackHandler.obtainMessage();
									msgCallback.arg1 = 7;
									msgCallback.obj = null;
									msgCallback.sendToTarget();
								}
							}
							break;
						default:
							break;
					}

				}
			};
			Looper.loop();
		}
	}

	
	/**
	 *客户模块请求发送Frame数据接口--数据提交到蓝牙线程，进行提交
	 */	
	private int exchangeData2(Frame frame) {
		try {
			//--数据分包--
			connectThread2.write(FrameUtil.packBluetoothFrame(frame).toByteArray());
		}catch(NullPointerException e){
			Log.e("BluetoothCommManager", "exchangeData(CommData commdata)--NullPointerException");
			new Thread(){
				public void run() {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					
					sendCondition.open();
					
					if(downloadCallback != null){
						downloadCallback.onDownloadError(ERROR_CODE_MINUS_14);
					
					}
				}
			}.start();
		}
		
		return 0;
	}

	/**
	 * Opens the link to the device whose address is deviceName and holds stateLock for the whole
	 * attempt, so every return path must unlock it first. Returns 0 if already connected or on
	 * success, -1 if the address is rejected, and ERROR_OPEN_FAILED for any other failure.
	 */
	private synchronized int openDevice2(String deviceName)
	{	
		stateLock.lock();
		if (connected)
		{
			stateLock.unlock();
			
		} 
		else 
		{
			Log.d(TAG, "opening device ForReconnect" + deviceName);
			
			synchronized (bufferLock) {
				frameState = FrameState.STX;
				receiveBuffer.clear();
				frameBuffer.clear();
				frameBuffer2 = new FrameBuffer();
				frameChecksum = 0;
			}
			lastError = -1;
			scanDone = false;
			
			newSession = true; 
			pairingRequested = false;			
			dataLock = new ReentrantLock();
			closing = false;
			connectFailed = false;
			lrcError = false;
			
			if (!BluetoothAdapter.checkBluetoothAddress(deviceName)) 
			{
				Log.e(TAG, "bluetooth device is not legal," + deviceName);
				stateLock.unlock();
				return -1;
			}
			
			adapter = defaultAdapter;
			
			BluetoothDevice device = adapter.getRemoteDevice(deviceName); 
			connectedDevice = device;
			if (!adapter.isEnabled()) 
			{
				Log.e(TAG, "Bluetooth is not open,opening now!");
				HandlerThread broadcastThread = new HandlerThread("BluetoothOPThread");
				broadcastThread.start();
				Handler enableHandler = new Handler(broadcastThread.getLooper());
				try
				{
					Thread.sleep(200);
				} catch (InterruptedException e2)
				{
					e2.printStackTrace();
				}
				try
				{
					appContext.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), null, enableHandler);
				}catch(IllegalStateException e)
				{
					e.printStackTrace();
					Log.e(TAG, "IllegalStateException--1-6-");
					broadcastThread.quit(); 
					stateLock.unlock();
					return ERROR_OPEN_FAILED;
				}
				catch (Exception e)
				{
					e.printStackTrace();
					Log.e(TAG, "registerReceiver-unknow Exception catched--18--");
					broadcastThread.quit(); 
					stateLock.unlock();
					return ERROR_OPEN_FAILED;
				} 
				bluetoothEnabled = false;
				if (!adapter.enable())
				{
					Log.e(TAG, "Bluetooth is opening failed !");
					try
					{
						appContext.unregisterReceiver(stateReceiver);
					} catch (java.lang.IllegalArgumentException e)
					{
						Log.d(TAG, "IllegalArgumentException");
					} catch (Exception e)
					{
						Log.d(TAG, "--unknown Exception catched--49--");
					}	
					broadcastThread.quit();
					stateLock.unlock();
					return ERROR_OPEN_FAILED;
				}
				enableCondition.block(10000);	
				enableCondition.close();
				try
				{
					appContext.unregisterReceiver(stateReceiver);
				} catch (java.lang.IllegalArgumentException e)
				{
					Log.d(TAG, "IllegalArgumentException");
				} catch (Exception e)
				{
					Log.d(TAG, "--unknown Exception catched--50--");
				}
				broadcastThread.quit();
				if(!bluetoothEnabled)
				{
					stateLock.unlock();
					return ERROR_OPEN_FAILED;
					
				}
			}
			//If it is already scanning, then cancel it.
			if (adapter.isDiscovering()) 
			{
				Log.e(TAG, "is discovering, cancelDisCovery");
				adapter.cancelDiscovery();
			}
			
			broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
			broadcastThread.start(); 	
			broadcastHandler = new Handler(broadcastThread.getLooper());
			IntentFilter bluetoothPairing = new IntentFilter();
			bluetoothPairing.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
			bluetoothPairing.setPriority(Integer.MAX_VALUE);
			try
			{
				appContext.registerReceiver(pairingReceiver, bluetoothPairing, null, broadcastHandler);
			}catch(IllegalStateException e)
			{
				e.printStackTrace();
				Log.e(TAG, "IllegalStateException--2-6-");
				broadcastThread.quit();
				stateLock.unlock();
				
				return ERROR_OPEN_FAILED;
				
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Log.e(TAG, "registerReceiver-unknow Exception catched--19--");
				broadcastThread.quit();
				stateLock.unlock();
				
				return ERROR_OPEN_FAILED;
				
			}
			pairingInProgress = false;
			closeRequested = false;
			Log.d(TAG, "opendeviceForReconnect()--ConnectStateReceiverRegistered=" +connectReceiverRegistered);
			if (!connectReceiverRegistered )
			{
				
				try
				{
					appContext.unregisterReceiver(aclDisconnectReceiver);
					connectReceiverRegistered = false;
				}catch (java.lang.IllegalArgumentException e)
				{
					Log.d(TAG, "Receiver not registered--10--");
				} catch (Exception e)
				{
					Log.d(TAG, "--unknown Exception catched--51--");
				}

			
				connectBroadcastThread = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
				connectBroadcastThread.start(); 	
				connectBroadcastHandler = new Handler(connectBroadcastThread.getLooper());
				IntentFilter ConnectStateRequest = new IntentFilter();

				ConnectStateRequest.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
				ConnectStateRequest.setPriority(Integer.MAX_VALUE);
				try
				{
					appContext.registerReceiver(aclDisconnectReceiver, ConnectStateRequest, null, connectBroadcastHandler);
				}catch(IllegalStateException e)
				{
					e.printStackTrace();
					Log.e(TAG, "IllegalStateException--3-6-");
					broadcastThread.quit();
					try
					{
						appContext.unregisterReceiver(pairingReceiver);
					} catch (java.lang.IllegalArgumentException e2)
					{
						Log.e(TAG, "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-6");
					} catch (Exception e2)
					{
						Log.d(TAG, "--unknown Exception catched--52--");
					}
					
					connectBroadcastThread.quit();
				
					stateLock.unlock();
					
					return ERROR_OPEN_FAILED;
					
				}
				catch (Exception e)
				{
					e.printStackTrace();
					Log.e(TAG, "registerReceiver-unknow Exception catched--20--");
					broadcastThread.quit();
						try
						{
							appContext.unregisterReceiver(pairingReceiver);
						} catch (java.lang.IllegalArgumentException e2)
						{
							Log.e(TAG, "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-6");
						} catch (Exception e2)
						{
							Log.d(TAG, "--unknown Exception catched--52--");
						}
					connectBroadcastThread.quit();
					stateLock.unlock();
					
					return ERROR_OPEN_FAILED;
					
				}
				connectReceiverRegistered = true;
			}
			connectSucceeded = false;
			connectThread = new ConnectThread2(device);
			connectThread.start();
		
			notifyState(EXCHANGE_PREPARING);
			// This blocks up to 60 s while still holding stateLock. connectSucceeded is read only
			// after the wait ends.
			connectCondition.block(60000);
			connectCondition.close();
			broadcastThread.quit();
			try
			{
				appContext.unregisterReceiver(pairingReceiver);
			} catch (java.lang.IllegalArgumentException e)
			{
				Log.e(TAG, "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--16");
			} catch (Exception e)
			{
				Log.d(TAG, "--unknown Exception catched--53--");
			}
			if (connectSucceeded)
			{
				Log.e(TAG, "creat CtrlThread");
				
				ctrlThread = new CtrlThread();
				ctrlThread.start();
				
				Log.e(TAG, "creat UnpackDataThread");
				
				unpackThread = new UnpackThread();
				unpackThread.start();

				try 
				{
					Thread.sleep(100);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				connected = true;
				disconnecting = false;
				Log.e(TAG, "connecting bluetooth success");
				notifyState(EXCHANGE_PREPARED);
				stateLock.unlock();

			} 
			else
			{
				if (connectBroadcastThread != null)
				{
					connectBroadcastThread.quit();
					connectBroadcastThread = null;
				}
				else
				{
					Log.d(TAG, "broadcastThreadConnect=null");
				}
				try
				{
					appContext.unregisterReceiver(aclDisconnectReceiver);
					connectReceiverRegistered = false;
				}catch (java.lang.IllegalArgumentException e)
				{
					Log.d(TAG, "Receiver not registered--133--");
				} catch (Exception e)
				{
					Log.d(TAG, "--unknown Exception catched--54--");
				}
				connectFailed = true;
				notifyState(EXCHANGE_UNPREPARED);
				if (connectThread != null)
				{
					connectThread.cancel3();
					connectThread = null;
				}
				Log.e(TAG, "connecting bluetooth failed");
				stateLock.unlock();
				
				return ERROR_OPEN_FAILED;
			}
		}
		
		return 0;

	
	}

	private int exchangeData3(List<Byte> buffer,long timeoutMs) {
		stateLock.lock();
		Log.e(TAG, "exchange timeout:" + timeoutMs);
		if (!connected) 
		{
			Log.e(TAG, "exhangeData Device is not open");
			stateLock.unlock();
			return ERROR_OPEN_FAILED;
		} 
		else if (disconnecting) 
		{
			Log.e(TAG, "exchanging data,can't enter exchanging data");
			stateLock.unlock();
			return -1;

		} 
		else
		{
			sendStartTime = System.currentTimeMillis();
			Log.d(TAG, "Enter Sending!");
			disconnecting = true;
			
			notifyState(EXCHANGE_START);

			int length = buffer.size();
			byte[] bufferToSend = new byte[length];
			for (int i = 0; i < buffer.size(); i++)
			{
				bufferToSend[i] = buffer.get(i).byteValue();
			}

			// One extra second of ack wait per full 3072 bytes
			ackTimeout = ((buffer.size()/3072) * 1000) + 1500;

			Log.d(TAG, "mAckTimeout = " + ackTimeout);
			
			if (ackTimer != null)
			{
				ackTimer.cancel();
				ackTimer = null;
			}
			
			ackTimer = new Timer();
			ackTimer.schedule(new AckTimeoutTask(), ackTimeout);

			blockTimeout = timeoutMs > ackTimeout ? timeoutMs : ackTimeout; 
			
			if (blockTimerEnabled)
			{
				if (blockTimer != null)
				{
					blockTimer.cancel(); 
					blockTimer = null;
				}
			
				blockTimer = new Timer();
				blockTimer.schedule(new BlockTimeoutTask(), blockTimeout);
			}			

			sendFrame = new Frame((byte) 68, buffer);
			
			exchangeData2(sendFrame);
			sendCondition.close();
			// The state lock is released before blocking because AckTimeoutTask and
			// BlockTimeoutTask both take stateLock; holding it here would stop them from posting.
			stateLock.unlock();
			Log.w(TAG, "mSendFrameBlockConditione block");
			sendCondition.block();
			Log.e(TAG, "mSendFrameBlockConditione block and close...");
			return 0;
		}
	}

	private int downloadData(byte[] data, int dlCmd, int size) {
	downloadState = DownloadState.DOWNLOAD_START;
	blockTimerEnabled=false;
	downloadError=false;
	bufferPos=0;
	for(int i=0;i<downloadBuffer.length;i++){
		downloadBuffer[i]=0;
	}
	sendBuffer.clear();
	sendBuffer.add((byte) 0x50);
	if (dlCmd == DOWNLOAD_COMMAND) {
		sendBuffer.add((byte) 0x43);
	} 
	else if (dlCmd == DOWNLOAD_POWEROFF_COMMAND) {
		sendBuffer.add((byte) 0x55);
	}else if (dlCmd == DOWNLOAD_RESTART_COMMAND) {
		sendBuffer.add((byte) 0x50);
	}
	else  {
		Log.e("BluetoothCommManager","no surport type--2");
		sendBuffer.clear();
		downloading = false;
		downloadError=false;
		bufferPos=0;
		blockTimerEnabled=true;
		downloadState = DownloadState.DOWNLOAD_END;
		new Thread() {
			public void run() {
				if (downloadCallback != null)
					downloadCallback.onDownloadError(-1);
			}
		}.start();

		return -1;
	}
	blockTimerEnabled=true;
	if (exchangeData3(sendBuffer, 5000L) < 0){
		Log.e("BluetoothCommManager","downloadSendData failed--1");
		sendBuffer.clear();
		downloading = false;
		downloadError=false;
		bufferPos=0;
		blockTimerEnabled=true;
		downloadState = DownloadState.DOWNLOAD_END;
		new Thread() {
			public void run() {
				if (downloadCallback != null)
					downloadCallback.onDownloadError(-3);
			}
		}.start();

		return -1;
	}
	Log.d("BluetoothCommManager","mDownLoadCondition block--1");
	downloadCondition.block(10000);
	downloadCondition.close();
	Log.d("BluetoothCommManager","mDownLoadCondition close--1");
	Log.d("BluetoothCommManager","1--mDownloadState="+downloadState);
	switch(downloadState){
	case DOWNLOAD_RECEIVE:
	{
		byte tmprcv=0;
		byte rcv_CRC16_hi=0,rcv_CRC16_low=0;
		int rcvFrameno=0;
		tmprcv=downloadBuffer[0];
		if(tmprcv==0x50){
		rcv_CRC16_hi=downloadBuffer[1];
		rcv_CRC16_low=downloadBuffer[2];
		rcvFrameno=((downloadBuffer[3]&0xff)*256)+(downloadBuffer[4]&0xff);
		if(rcvFrameno==65535)
			rcvFrameno=0;
		Log.d("BluetoothCommManager","downLoad: rcv_CRC16_hi = "+rcv_CRC16_hi+",rcv_CRC16_low="+rcv_CRC16_low+",rcvFrameno="+rcvFrameno);
		sendBuffer.clear();
		byte[] ostmp_buf = new byte[20];
		ostmp_buf[0] = (byte)0x06;
		byte data_CRC16_hi=0,data_CRC16_low=0;
		com.landicorp.bluetooth.comm.api.Crc16Calculator cal_data_CRC16=new com.landicorp.bluetooth.comm.api.Crc16Calculator();
		short data_CRC16=0;
		data_CRC16=cal_data_CRC16.calculate(data);
		data_CRC16_low=(byte)(data_CRC16&0xff);
		data_CRC16_hi=(byte)((data_CRC16>>8)&0xff);
		Log.d("BluetoothCommManager","downLoad: data_CRC16 = "+(data_CRC16&0xffff)+",data_CRC16_hi="+(data_CRC16_hi&0xff)+",data_CRC16_low="+(data_CRC16_low&0xff));
		// 0 when the device already holds data with the same CRC, so frames it has received can be skipped
		int crcDiffer;
		if((data_CRC16_hi==rcv_CRC16_hi)&&(data_CRC16_low==rcv_CRC16_low))
			crcDiffer=0;
		else
			crcDiffer=1;
		ostmp_buf[1]=data_CRC16_hi;
		ostmp_buf[2]=data_CRC16_low;
		int totalframe=0;
		totalframe=(size+DOWNLOAD_PACKAGE_SIZE-1)/DOWNLOAD_PACKAGE_SIZE;
		Log.d("BluetoothCommManager","downLoad: size = "+size+",totalframe="+totalframe+",rcvFrameno="+rcvFrameno);
		ostmp_buf[3]=(byte)((size>>24)&0xff);
		ostmp_buf[4]=(byte)((size>>16)&0xff);
		ostmp_buf[5]=(byte)((size>>8)&0xff);
		ostmp_buf[6]=(byte)((size)&0xff);
		for(int tx_pos=0;tx_pos<7;tx_pos++)
			sendBuffer.add(ostmp_buf[tx_pos]);
		blockTimerEnabled=true;
		if (exchangeData3(sendBuffer, 5000L) < 0) {
			sendBuffer.clear();
			downloading = false;
			downloadError=false;
			bufferPos=0;
			blockTimerEnabled=true;
			downloadState = DownloadState.DOWNLOAD_END;
			new Thread() {
				public void run() {
					if (downloadCallback != null)
						downloadCallback.onDownloadError(-3);
				}
			}.start();

			return -1;
		}
		byte[] tmpBuf = new byte[DOWNLOAD_SEG_SIZE];
		byte[] txBuf = new byte[DOWNLOAD_SEG_SIZE+4]; 
		Log.d("BluetoothCommManager","mDownLoadCondition block--2");
		downloadCondition.block(10000);
		downloadCondition.close();
		Log.d("BluetoothCommManager","mDownLoadCondition close--2");
		Log.d("BluetoothCommManager","2--mDownloadState="+downloadState);
		switch(downloadState){
		case DOWNLOAD_RECEIVE:
		{
		tmprcv=downloadBuffer[0];
		if(tmprcv!=0x06){
		Log.d("BluetoothCommManager","hand shake failed,tmprcv!=0x06");
		sendBuffer.clear();
		downloading = false;
		downloadError=false;
		bufferPos=0;
		blockTimerEnabled=true;
		downloadState = DownloadState.DOWNLOAD_END;
			new Thread() {
				public void run() {
					if (downloadCallback != null)
						downloadCallback.onDownloadError(-3);
				}
			}.start();

		return -1;
		}
		int sendLen = 0,sendLeft=size;
		int segLen=0;
		try {
			Thread.sleep(100);
		} catch (InterruptedException e5) {
			e5.printStackTrace();
			Log.d("BluetoothCommManager","downLoad IOException--2");
			sendBuffer.clear();
			downloading = false;
			downloadError=false;
			bufferPos=0;
			blockTimerEnabled=true;
			downloadState = DownloadState.DOWNLOAD_END;
				new Thread() {
					public void run() {
						if (downloadCallback != null)
							downloadCallback.onDownloadError(-14);
					}
				}.start();

			return -1;
		} 
		int i;
		for(i = 0; i < totalframe; i++){
			Log.d("BluetoothCommManager","downLoad: totalFrame="+totalframe+",rcvFrameno="+rcvFrameno+",i="+i);
			for(int h = 0; h < DOWNLOAD_PACKAGE_SIZE; h+=DOWNLOAD_SEG_SIZE){
			if((h>0)&&(segLen<DOWNLOAD_SEG_SIZE))
			break;
			downloadError=true;
			if(sendLeft>DOWNLOAD_SEG_SIZE)
			segLen=DOWNLOAD_SEG_SIZE;
			else
			segLen=sendLeft;
			Log.d("BluetoothCommManager","downLoad: h=0,sendLen="+sendLen+",sendLeft="+sendLeft);
			System.arraycopy(data, sendLen, tmpBuf, 0, segLen);
			sendLen=sendLen+segLen;
			sendLeft=size-sendLen;
			if((crcDiffer!=0)||(i>=rcvFrameno)){
			txBuf[0]=(byte) (i / 256);
			txBuf[1]=(byte) (i % 256);
			if((h==DOWNLOAD_SEG_SIZE)||(segLen<DOWNLOAD_SEG_SIZE)){
				txBuf[2]=1;
			}else{
				txBuf[2]=0;
			}
			txBuf[3]=0;
			System.arraycopy(tmpBuf, 0, txBuf, 4,
				segLen);
			sendBuffer.clear();
			for (int j = 0; j < segLen + 4; j++) {
				sendBuffer.add(txBuf[j]);
			}
			blockTimerEnabled=false;
			if (exchangeData3(sendBuffer, 1000L) < 0) {
				Log.d("BluetoothCommManager","downloadSendData failed--2");
				sendBuffer.clear();
				downloading = false;
				downloadError=false;
				bufferPos=0;
				blockTimerEnabled=true;
				downloadState = DownloadState.DOWNLOAD_END;
					new Thread() {
						public void run() {
							if (downloadCallback != null)
								downloadCallback.onDownloadError(-14);
						}
					}.start();

				return -1;
			}
			Log.d("BluetoothCommManager","mDownLoadCondition block--3");
			downloadCondition.block(10000);
			downloadCondition.close();
			Log.d("BluetoothCommManager","mDownLoadCondition close--3");
			Log.d("BluetoothCommManager","3--mDownloadState="+downloadState);
			switch(downloadState){
			case DOWNLOAD_SEND_OK:
			{
			try {
				Thread.sleep(30);
			} catch (InterruptedException e5) {
				e5.printStackTrace();
				Log.d("BluetoothCommManager","downLoad IOException--4");
				sendBuffer.clear();
				downloading = false;
				downloadError=false;
				bufferPos=0;
				blockTimerEnabled=true;
				downloadState = DownloadState.DOWNLOAD_END;
					new Thread() {
						public void run() {
							if (downloadCallback != null)
								downloadCallback.onDownloadError(-14);
						}
					}.start();

				return -1;
			} 
			break;
			}
			case DOWNLOAD_TIMEOUT:
			{
				Log.e("BluetoothCommManager","DOWNLOAD_TIMEOUT--3");
				sendBuffer.clear();
				downloading = false;
				downloadError=false;
				bufferPos=0;
				blockTimerEnabled=true;
				downloadState = DownloadState.DOWNLOAD_END;
				return -1;
			}
			case DOWNLOAD_ERROR:
			{
				Log.e("BluetoothCommManager","DOWNLOAD_ERROR--3");
				sendBuffer.clear();
				downloading = false;
				downloadError=false;
				bufferPos=0;
				blockTimerEnabled=true;
				downloadState = DownloadState.DOWNLOAD_END;
				return -1;
			}
			default:
			{
				Log.e("BluetoothCommManager","default--DOWNLOAD_ERROR--3");
				sendBuffer.clear();
				downloading = false;
				downloadError=false;
				bufferPos=0;
				blockTimerEnabled=true;
				downloadState = DownloadState.DOWNLOAD_END;
				return -1;						
			}
			}
			}
			}
			// Progress is reported only for frames that were actually sent. After downloadStarted
			// is set, it counts on from baseProgress against downloadPackNum; otherwise it is i + 1 of
			// totalframe.
			if ((crcDiffer != 0) || (i >= rcvFrameno)) {
				if (downloadStarted) {
					mDownloadIndex = i;
					mDownloadRetry = baseProgress;
					new Thread() {
						public void run() {
							if (downloadCallback != null)
								downloadCallback.onDownloadProgress(
										mDownloadIndex + 1 + mDownloadRetry,
										downloadPackNum);
						}
					}.start();
				} else {
					mDownloadIndex = i;
					mDownloadRetry = totalframe;
					new Thread() {
						public void run() {
							if (downloadCallback != null)
								downloadCallback.onDownloadProgress(mDownloadIndex + 1,
										mDownloadRetry);
						}
					}.start();
				}
			}

		}
		if(i==totalframe){
			return 0;
		}else{
			return -1;
		}
		}
		case DOWNLOAD_TIMEOUT:
		{
		Log.e("BluetoothCommManager","DOWNLOAD_TIMEOUT--1");
		sendBuffer.clear();
		downloading = false;
		downloadError=false;
		bufferPos=0;
		blockTimerEnabled=true;
		downloadState = DownloadState.DOWNLOAD_END;
			new Thread() {
				public void run() {
					if (downloadCallback != null)
						downloadCallback.onDownloadError(-3);
				}
			}.start();

		return -1;
		}
		case DOWNLOAD_ERROR:
		{
		Log.e("BluetoothCommManager","DOWNLOAD_ERROR--1");
		sendBuffer.clear();
		downloading = false;
		downloadError=false;
		bufferPos=0;
		blockTimerEnabled=true;
		downloadState = DownloadState.DOWNLOAD_END;
			new Thread() {
				public void run() {
					if (downloadCallback != null)
						downloadCallback.onDownloadError(-3);
				}
			}.start();

		return -1;
		}
		default:
		{
		Log.e("BluetoothCommManager","default--DOWNLOAD_ERROR--1");
		sendBuffer.clear();
		downloading = false;
		downloadError=false;
		bufferPos=0;
		blockTimerEnabled=true;
		downloadState = DownloadState.DOWNLOAD_END;
			new Thread() {
				public void run() {
					if (downloadCallback != null)
						downloadCallback.onDownloadError(-3);
				}
			}.start();

		return -1;
		}
		}
		}else{
		Log.d("BluetoothCommManager","hand shake failed,tmprcv!=0x50");
		sendBuffer.clear();
		downloading = false;
		downloadError=false;
		bufferPos=0;
		blockTimerEnabled=true;
		downloadState = DownloadState.DOWNLOAD_END;
			new Thread() {
				public void run() {
					if (downloadCallback != null)
						downloadCallback.onDownloadError(-3);
				}
			}.start();

		return -1;
		}
	}
	case DOWNLOAD_TIMEOUT:
	{
		Log.e("BluetoothCommManager","DOWNLOAD_TIMEOUT--1");
		sendBuffer.clear();
		downloading = false;
		downloadError=false;
		bufferPos=0;
		blockTimerEnabled=true;
		downloadState = DownloadState.DOWNLOAD_END;
			new Thread() {
				public void run() {
					if (downloadCallback != null)
						downloadCallback.onDownloadError(-3);
				}
			}.start();

		return -1;
	}
	case DOWNLOAD_ERROR:
	{
		Log.e("BluetoothCommManager","DOWNLOAD_ERROR--1");
		sendBuffer.clear();
		downloading = false;
		downloadError=false;
		bufferPos=0;
		blockTimerEnabled=true;
		downloadState = DownloadState.DOWNLOAD_END;
			new Thread() {
				public void run() {
					if (downloadCallback != null)
						downloadCallback.onDownloadError(-3);
				}
			}.start();

		return -1;
	}
	default:
		Log.e("BluetoothCommManager","default--DOWNLOAD_ERROR--1");
		sendBuffer.clear();
		downloading = false;
		downloadError=false;
		bufferPos=0;
		blockTimerEnabled=true;
		downloadState = DownloadState.DOWNLOAD_END;
			new Thread() {
				public void run() {
					if (downloadCallback != null)
						downloadCallback.onDownloadError(-3);
				}
			}.start();

			return -1;

	}
	}

	public static BluetoothCommManager getInstance2(Context ctx) {
		Log.d("BluetoothCommManager", "getInstance(Context ctx) begin!Context=" + ctx);
		Log.i("BluetoothCommManager", "BluetoothManager version=" + VERSION);
		if (instance == null) {
			Log.d("BluetoothCommManager", "mBtCommManager == null, creat a new mBtCommManager!");
			instance = new BluetoothCommManager(ctx);
		} else if (ctx != instance.getContext()) {
			Log.d("BluetoothCommManager", "context is not equal last, refresh it!");
			Log.d("BluetoothCommManager", "getInstance()--ConnectStateReceiverRegistered="
					+ connectReceiverRegistered);
			if (connectReceiverRegistered && aclDisconnectReceiver != null) {
				Log.d("BluetoothCommManager", "unregister bluetoothConnectStateRequest Receiver");
				try {
					appContext.unregisterReceiver(aclDisconnectReceiver);
					connectReceiverRegistered = false;
				} catch (IllegalArgumentException i_err) {
					Log.d("BluetoothCommManager", "Receiver not registered--1--");
				} catch (Exception e) {
					Log.d("BluetoothCommManager", "--unknown Exception catched--1--");
				}
			}
			instance.setContext(ctx);
		}

		return instance;
	}

	public static String getLastAddress() {
		return VERSION;

	}

	public static BluetoothCommManager getExistingInstance() {
		Log.d("BluetoothCommManager", "getInstance() begin!");
		Log.i("BluetoothCommManager", "BluetoothManager version=" + VERSION);
		if (instance == null) {
			return null;
		}
		return instance;
	}

	public static int getConnectState() {
		return stateValid ? connectState : -1;
	}

	private void notifyState(int arg) {
		this.state = arg;
	}

	public static int getLastError() {
		return stateValid ? lastError : -1;

	}

	private void setContext(Context context) {
		appContext = context;
	}

	private void setPairing(boolean sent) {
		mIsSent = sent;
	}

	
	private boolean initBluetooth(Context appContext,
			BluetoothCommParam cparam) {
		   BluetoothParamStore btOper = null;
		   boolean result = false;
		   btOper = new BluetoothParamStore(cparam);	
		   Log.d("BluetoothCommManager", "save par to filesystem"+",BluetoothCommParam.rfCommMethod=" 
			+(int) cparam.XCP_getRfCommMethod()+",BluetoothCommParam.sleepTime="
			+(int) cparam.XCP_getSleepTime()+",BluetoothCommParam.needPair="
			+ (int) cparam.XCP_getNeedPair());
		   File dir = appContext.getFilesDir();
		   File btComParFile = null;
		   btComParFile = new File(dir.getPath() + File.separator + "btCommParam");

		File path = new File(dir.getPath() + File.separator 
			+ "btCommParam" + File.separator
			+ "btCommParams.xml");

		if (!btComParFile.exists()) {
			btComParFile.mkdirs();
			try {
				path.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				Log.d("BluetoothCommManager", "save--btComParFile.createNewFile() "
					+ "failure!---IOException");
				return result;
			}
		}
		Log.d("BluetoothCommManager", "save path = " + path.getAbsolutePath());
		if (btOper.save(path.getAbsolutePath())) {
			Log.d("BluetoothCommManager", "save path success!");
			result = true;
		} else {
			Log.d("BluetoothCommManager", "save path failure!");
		}
		return result;
	   }

	   private BluetoothCommParam getCommParam(Context appContext) {
		BluetoothCommParam result = null;
		BluetoothParamStore btOper = null;
		btOper = new BluetoothParamStore();	
		File dir = appContext.getFilesDir();
		File btComParFile = null;
		btComParFile = new File(dir.getPath() + File.separator 
			+ "btCommParam");
		File path = new File(dir.getPath() + File.separator
			+ "btCommParam" + File.separator
			+ "btCommParams.xml");
		if (!path.exists()) {
			Log.d("BluetoothCommManager", "load-- " + path.toString()
				+ ",not exist ");
		} else {
			Log.d("BluetoothCommManager", "Load path = " + path.getAbsolutePath());
			if (btOper.load(path.getAbsolutePath())) {
				Log.d("BluetoothCommManager", "load path success!");
				Log.d("BluetoothCommManager", "load--commparams = " + btOper.getParam().toString());
				result = btOper.getParam();
			} else {
				Log.d("BluetoothCommManager", "load--load path failure!");
			}
		}
		return result;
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

	private void resetState() {
		ackTimeout = 1000L;
		blockTimeout = 5000L;

		notifyState(0);
		disconnecting = false;
		connected = false;
	}

	private void closeResourceInner() {
		Log.d(TAG, "closeResourceInner");
		closing = true;
		closeRequested = true;
		connectAttempted = false;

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
		aclDisconnectSignal.block(3000);
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		aclDisconnectSignal.close();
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
				appContext.unregisterReceiver(aclDisconnectReceiver);
				connectReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				Log.d(TAG, "Receiver not registered--13--");
			} catch (Exception e) {
				Log.d(TAG, "--unknown Exception catched--58--");
			}
		}

		resetState();
		connectInProgress = false;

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
		dataLock = null;
		long tempTime2 = System.currentTimeMillis();
		Log.d(TAG, "tempTime2=" + tempTime2 + ",tempTime1=" + tempTime1
				+ ",tempTime2-tempTime1=" + (tempTime2 - tempTime1));
		if (tempTime2 - tempTime1 < 2000) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		Log.d(TAG, "closeResourceInner done");
	}

	private synchronized void closeResourceForReconnect() {
		stateLock.lock();

		if (!connected) {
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
				appContext.unregisterReceiver(aclDisconnectReceiver);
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
	public synchronized int startDiscovery2(SearchCallback callback, long timeoutMillis, Context context) {
		int result = ERR_DEVICE_CLOSED;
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
		discoveredDevices = new HashMap<String, String>();
		
		opening = false;
		if (defaultAdapter == null) {
			return ERR_NO_ADAPTER; 
		}
		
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

			bluetoothEnabled = false;
			if (defaultAdapter.enable()) {
				enableCondition.block(10000);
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
			
			if (!bluetoothEnabled) {
				return result;
			}
		}
		
		if (defaultAdapter.isDiscovering()) {
			Log.e(TAG, "startDiscovery()--is discovering, cancelDisCovery");
			defaultAdapter.cancelDiscovery();
		}
		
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

			mRecvCount = 0;
			Frame frame = new Frame((byte) 83, null);
			ackTimeout = 1000L;
			if (ackTimer != null) {
				ackTimer.cancel();
				ackTimer = null;
			}
			ackTimer = new Timer();
			ackTimer.schedule(new AckTimeoutTask(), ackTimeout);
			exchangeData2(frame);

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
		aclDisconnectSignal.block(3000);
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		aclDisconnectSignal.close();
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
				appContext.unregisterReceiver(aclDisconnectReceiver);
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

	// Feeds raw bytes through the frame parser: STX, type, number, length, data, LRC, ETX
	public void unpackFrame(byte[] data, int size) throws CommException {
		synchronized (bufferLock) {
			for (int i = 0; i < size; i++) {
				receiveBuffer.add(data[i]);
			}
			Log.d(TAG, "UnPackBluetoothFrame, rawDataList.size="
					+ receiveBuffer.size() + ",curUnpackState=" + frameState);
			while (receiveBuffer.size() != 0) {
				switch (frameState) {
					case STX:
						Log.d(TAG, "STX");
						if (receiveBuffer.get(0).byteValue() != (byte) 0x02) {
							Log.d(TAG, "STX is wrong!");
							CommException commException = new CommException("STX is wrong!");
							commException.setErrorCode(-1);
							throw commException;
						} else {
							frameBuffer2.setStx(receiveBuffer.get(0).byteValue());
							receiveBuffer.remove(0);
							frameState = FrameState.FRAMETYPE;
							break;
						}
					case FRAMETYPE:
						Log.d(TAG, "FRAMETYPE");
						Log.d(TAG, "FRAMETYPE=" + receiveBuffer.get(0));
						if (receiveBuffer.get(0).byteValue() != (byte) 80
								&& receiveBuffer.get(0).byteValue() != (byte) 83
								&& receiveBuffer.get(0).byteValue() != (byte) 65
								&& receiveBuffer.get(0).byteValue() != (byte) 78
								&& receiveBuffer.get(0).byteValue() != (byte) 77
								&& receiveBuffer.get(0).byteValue() != (byte) 68
								&& receiveBuffer.get(0).byteValue() != (byte) 67) {
							Log.d(TAG, "FrameType is wrong!");
							CommException commException = new CommException("FrameType is wrong!");
							commException.setErrorCode(-3);
							throw commException;
						}

						frameChecksum ^= receiveBuffer.get(0).byteValue();
						frameBuffer2.setType(receiveBuffer.get(0).byteValue());
						receiveBuffer.remove(0);
						frameState = FrameState.FRAMENUMBER_HI;
						break;
					case FRAMENUMBER_HI:
						Log.d(TAG, "FRAMENUMBER_HI,FRAMENUMBER_HI="
								+ (receiveBuffer.get(0).byteValue() & 0xFF));
						frameChecksum ^= receiveBuffer.get(0).byteValue();
						downloadOffset = 0;
						downloadOffset = (receiveBuffer.get(0).byteValue() << 8) & 0xFF00;
						receiveBuffer.remove(0);
						frameState = FrameState.FRAMENUMBER_LO;
						break;
					case FRAMENUMBER_LO:
						Log.d(TAG, "FRAMENUMBER_LO,FRAMENUMBER_LO="
								+ (receiveBuffer.get(0).byteValue() & 0xFF));
						downloadOffset |= (receiveBuffer.get(0).byteValue() & 0xFF);
						// FrameNumber
						Log.d(TAG, "RcvFrameNumber=" + downloadOffset);
						frameChecksum ^= receiveBuffer.get(0).byteValue();
						receiveBuffer.remove(0);
						frameBuffer2.setFrameNumber(downloadOffset);
						frameState = FrameState.FRAMELENGTH_HI;
						break;
					case FRAMELENGTH_HI:
						Log.d(TAG, "FRAMELENGTH_HI");
						frameChecksum ^= receiveBuffer.get(0).byteValue();
						frameLength = 0;
						frameLength = (short) (receiveBuffer.get(0).byteValue() << 8);
						receiveBuffer.remove(0);
						frameState = FrameState.FRAMELENGTH_LO;
						break;
					case FRAMELENGTH_LO:
						Log.d(TAG, "FRAMELENGTH_LO");
						frameLength |= (receiveBuffer.get(0).byteValue() & 0xFF);
						Log.d(TAG, "frameLength=" + frameLength);
						if (frameLength < 0 || frameLength > 65534) {
							Log.d(TAG, "FrameLength is wrong!");
							CommException commException = new CommException("FrameLength is wrong!");
							commException.setErrorCode(-2);
							throw commException;
						}
						frameChecksum ^= receiveBuffer.get(0).byteValue();
						receiveBuffer.remove(0);
						frameBuffer2.setLength(frameLength);
						frameState = FrameState.FRAMEDATA;
						break;
					case FRAMEDATA:
						if (frameBuffer.size() < frameBuffer2.getLength()) {
							frameChecksum ^= receiveBuffer.get(0).byteValue();
							frameBuffer.add(receiveBuffer.get(0));
							receiveBuffer.remove(0);
						}
						if (frameBuffer.size() == frameBuffer2.getLength()) {
							Log.d(TAG, "FRAMEDATA--read all data=" + frameBuffer.size());
							frameBuffer2.setData(frameBuffer);
							frameState = FrameState.FRAMELRC;
						}
						break;
					case FRAMELRC:
						Log.d(TAG, "FRAMELRC");
						byte lrc = receiveBuffer.get(0).byteValue();
						receiveBuffer.remove(0);
						Log.d(TAG, " calcLRC:" + (((int) frameChecksum) & 0xFF) + " compareLRC:" + ((int) lrc & 0xFF));
						if (frameChecksum != lrc) {
							CommException commException = new CommException(
									"FrameLRC is wrong! calcLRC:" + (((int) frameChecksum) & 0xFF) + " compareLRC:" + ((int) lrc & 0xFF));
							stateLock.lock();
							lrcError = true;
							stateLock.unlock();
							commException.setErrorCode(-4);
							throw commException;
						} else {
							frameBuffer2.setLrc(lrc);
							frameChecksum = 0x00;
							frameState = FrameState.FRAMEETX;
							break;
						}

					case FRAMEETX:
						Log.d(TAG, "FRAMEETX");
						if (receiveBuffer.get(0).byteValue() != (byte) 0x03) {
							Log.d(TAG, "ETX is wrong!");
							CommException commException = new CommException("ETX is wrong!");
							commException.setErrorCode(-5);
							throw commException;
						}
						frameBuffer2.setEtx(receiveBuffer.get(0).byteValue());
						receiveBuffer.remove(0);
						Log.d(TAG, "rawDataList size=" + receiveBuffer.size());

						ArrayList<Byte> tempArray = new ArrayList<Byte>();
						for (int j = 0; j < frameBuffer.size(); j++) {
							tempArray.add(frameBuffer.get(j));
						}
						Frame recvFrame = new Frame(frameBuffer2.getType(),
								tempArray);
						recvFrame.setFrameNumber(frameBuffer2.getFrameNumber());
						frameBuffer.clear();
						frameState = FrameState.STX;
						frameBuffer2=new FrameBuffer();
						stateLock.lock();
						if (callbackHandler != null) {
							if (getState() == 2) {
								notifyState(4);
								closed = true;
							}
							Message mes = callbackHandler.obtainMessage();
							mes.arg1 = 0;
							mes.obj = recvFrame;
							mes.sendToTarget();
						}
						stateLock.unlock();
						break;
				}
			}
		}
	}

	@Override
	public void breakOpenProcess() {
		Log.d(TAG, "breakOpenProcess");
		userBreak = true;
	}

	@Override
	public boolean calibrateCommParameter(String param, CommParameter paraInfo) {
		return false;
	}

	@Override
	public int cancelExchange() {
		int iRet = 0;
		stateLock.lock();
		if (!connected) {
			Log.e(TAG, "exhangeData Device is not open");
			stateLock.unlock();
			iRet = -2;
			return iRet;
		}
		if (downloading) {
			Log.e(TAG, "cancelExchange: is downloading state,you cann't do anything ");
			stateLock.unlock();
			iRet = -4;
			return iRet;
		}
		if (getState() == 5) {
			Log.e(TAG, "canceling ,can't cancel exchange again");
			stateLock.unlock();
			iRet = ERR_FAILED;
			return iRet;
		} else {
			if (connectPending) {
				connectPending = false;
			}
			notifyState(5);
			disconnecting = true;
			cancelFailCount = 0;
			ackTimeout = 1000;
			if (ackTimer != null) {
				ackTimer.cancel();
				ackTimer = null;
			}
			ackTimer = new Timer();
			ackTimer.schedule(new AckTimeoutTask(), ackTimeout);
			exchangeData2(new Frame((byte) 67, null));
			stateLock.unlock();
			return iRet;
		}
	}

	@Override
	public synchronized void closeDevice() {
		stateLock.lock();
		if (!connected) {
			stateLock.unlock();
			return;
		}
		Log.d(TAG, "closing device");
		closing = true;
		closeRequested = true;
		connectAttempted = false;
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
		if (connectThread2 != null) {
			connectThread2.cancel2();
			connectThread2 = null;
		}
		if (connectThread != null) {
			connectThread.cancel3();
			connectThread = null;
		}
		final long tempTime1 = System.currentTimeMillis();

		// waiting for ACL Disconnect Signal from broadcast
		Log.d(TAG,"close--wait ACL disconnect broadcast");
		aclDisconnectSignal.block(3000);
		try {
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		aclDisconnectSignal.close();

		if (connectBroadcastThread != null) {
			connectBroadcastThread.quit();
			connectBroadcastThread = null;
		} else {
			Log.d(TAG,"broadcastThreadConnect=null");
		}
		Log.d(TAG,"closeResource()--ConnectStateReceiverRegistered=" + connectReceiverRegistered);
		if (connectReceiverRegistered) {
			try {
				appContext.unregisterReceiver(aclDisconnectReceiver);
				connectReceiverRegistered = false;
			} catch (IllegalArgumentException ex) {
				Log.d(TAG,"Receiver not registered--13--");
			} catch (Exception ex3) {
				Log.d(TAG,"--unknown Exception catched--55--");
			}
		}
		connectInProgress = false;
		resetState();

		if (downloading) {
			Log.e(TAG,"closeDevice:downloadFlag=true,reset it");
			sendBuffer.clear();
			downloading = false;
			downloadError = false;
			bufferPos = 0;
			bufferChanged = true;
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
			Log.d(TAG,"cancel mScanTimeoutTimer--7");
			scanTimeoutTimer.cancel();
			scanTimeoutTimer = null;
		}
		dataLock = null;
		final long tempTime2 = System.currentTimeMillis();
		Log.d(TAG,"tempTime2="+tempTime2+",tempTime1="+tempTime1+",tempTime2-tempTime1="+(tempTime2-tempTime1));
		if ((tempTime2-tempTime1) < 2000) {
			try {
				Thread.sleep(1*1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		stateLock.unlock();
		Log.d(TAG, "closing device end");
	}

	@Override
	public synchronized void closeResource() {
		stateLock.lock();
		if (!connected) {
			stateLock.unlock();
			return;
		}
		Log.d(TAG,"closing Resource");
		closing = true;
		closeRequested = true;
		connectAttempted = false;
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
		if (connectThread2 != null) {
			connectThread2.cancel2();
			connectThread2 = null;
		}
		if (connectThread != null) {
			connectThread.cancel3();
			connectThread = null;
		}
		final long tempTime1 = System.currentTimeMillis();

		// waiting for ACL Disconnect Signal from broadcast
		Log.d(TAG,"close--wait ACL disconnect broadcast");
		aclDisconnectSignal.block(3000);
		try {
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		aclDisconnectSignal.close();

		if (connectBroadcastThread != null) {
			connectBroadcastThread.quit();
			connectBroadcastThread = null;
		} else {
			Log.d(TAG,"broadcastThreadConnect=null");
		}
		Log.d(TAG,"closeResource()--ConnectStateReceiverRegistered=" + connectReceiverRegistered);
		if (connectReceiverRegistered) {
			try {
				appContext.unregisterReceiver(aclDisconnectReceiver);
				connectReceiverRegistered = false;
			} catch (IllegalArgumentException ex) {
				Log.d(TAG,"Receiver not registered--13--");
			} catch (Exception ex3) {
				Log.d(TAG,"--unknown Exception catched--57--");
			}
		}
		resetState();
		connectInProgress = false;

		if (downloading) {
			Log.e(TAG,"closeDevice:downloadFlag=true,reset it");
			sendBuffer.clear();
			downloading = false;
			downloadError = false;
			bufferPos = 0;
			bufferChanged = true;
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
		dataLock = null;
		final long tempTime2 = System.currentTimeMillis();
		Log.d(TAG,"tempTime2="+tempTime2+",tempTime1="+tempTime1+",tempTime2-tempTime1="+(tempTime2-tempTime1));
		if ((tempTime2-tempTime1) < 2000) {
			try {
				Thread.sleep(1*1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		stateLock.unlock();
		Log.d(TAG, "closing Resource end");
	}


	@Override
	public void downLoad(String downloadFilePath, DownloadCallback callback) {
		this.downloadErrorCallback = callback;
		if (!this.connected) {
			Log.e("BluetoothCommManager", "downLoad: Device is not open");
			this.sendBuffer.clear();
			this.downloading = false;
			this.downloadError = false;
			this.bufferPos = 0;
			this.blockTimerEnabled = true;
			this.downloadState = DownloadState.DOWNLOAD_END;
			new Thread() {
				@Override
				public void run() {
					if (BluetoothCommManager.this.downloadErrorCallback != null) {
						BluetoothCommManager.this.downloadErrorCallback.onDownloadError(-6);
					}
				}
			}.start();
		} else if (!this.downloading) {
			this.downloadCallback = callback;
			this.downloading = true;
			this.downloadState = DownloadState.DOWNLOAD_START;
			this.blockTimerEnabled = false;
			this.downloadError = false;
			this.bufferPos = 0;
			for (int i = 0; i < this.downloadBuffer.length; i++) {
				this.downloadBuffer[i] = 0;
			}
			Log.d("BluetoothCommManager", "downLoad: filePath=" + downloadFilePath);
			try {
				FileInputStream is = new FileInputStream(downloadFilePath);
				try {
					int fileLen = is.available();
					byte[] rawFileData = new byte[fileLen];
					try {
						int readLen = is.read(rawFileData);
						if (readLen != fileLen) {
							Log.e("BluetoothCommManager", "downLoad: file size!=readLen,size=" + fileLen + ",readLen=" + readLen);
							this.sendBuffer.clear();
							this.downloading = false;
							this.downloadError = false;
							this.bufferPos = 0;
							this.blockTimerEnabled = true;
							this.downloadState = DownloadState.DOWNLOAD_END;
							try {
								is.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
							new Thread() {
								@Override
								public void run() {
									if (BluetoothCommManager.this.downloadCallback != null) {
										BluetoothCommManager.this.downloadCallback.onDownloadError(-5);
									}
								}
							}.start();
							return;
						} else if (fileLen < 16) {
							Log.e("BluetoothCommManager", "fileLen<16, no surport this file");
							this.sendBuffer.clear();
							this.downloading = false;
							this.downloadError = false;
							this.bufferPos = 0;
							this.blockTimerEnabled = true;
							this.downloadState = DownloadState.DOWNLOAD_END;
							try {
								is.close();
							} catch (IOException e2) {
								e2.printStackTrace();
							}
							new Thread() {
								@Override
								public void run() {
									if (BluetoothCommManager.this.downloadCallback != null) {
										BluetoothCommManager.this.downloadCallback.onDownloadError(-1);
									}
								}
							}.start();
							return;
						} else {
							try {
								is.close();
								byte[] fileHeader = new byte[16];
								for (int i2 = 0; i2 < 16; i2++) {
									fileHeader[i2] = rawFileData[i2];
								}
								int fileType = -1;
								String strFileType = null;
								try {
									strFileType = new String(fileHeader, new String("UTF-8"));
									Log.d("BluetoothCommManager", "fileTypeString=" + strFileType);
									if (strFileType.contains("CTRL")) {
										Log.d("BluetoothCommManager", "file is CTRL file");
										fileType = 0;
									} else if (strFileType.contains("USER")) {
										Log.d("BluetoothCommManager", "file is USER file");
										fileType = 1;
									} else if (strFileType.contains("PAR")) {
										Log.d("BluetoothCommManager", "file is PARA file");
										fileType = 2;
									} else if (strFileType.contains("LANDI-UNS")) {
										Log.d("BluetoothCommManager", "file is UNS file");
										fileType = 3;
									} else {
										Log.e("BluetoothCommManager", "no surport type--0");
										this.sendBuffer.clear();
										this.downloading = false;
										this.downloadError = false;
										this.bufferPos = 0;
										this.blockTimerEnabled = true;
										this.downloadState = DownloadState.DOWNLOAD_END;
										new Thread() {
											@Override
											public void run() {
												if (BluetoothCommManager.this.downloadCallback != null) {
													BluetoothCommManager.this.downloadCallback.onDownloadError(-1);
												}
											}
										}.start();
										return;
									}
								} catch (UnsupportedEncodingException e3) {
									e3.printStackTrace();
									Log.e("BluetoothCommManager", "download:UnsupportedEncodingException");
								}
								if (fileType == 3) {
									// UNS package: CRC16 at bytes 16-17, sub-file count at 18-19,
									// sub-file table from byte 128 with 32 bytes per entry
									if (fileLen < 20) {
										Log.e("BluetoothCommManager", "download:uns file too short,fileLen=" + fileLen);
										this.sendBuffer.clear();
										this.downloading = false;
										this.downloadError = false;
										this.bufferPos = 0;
										this.blockTimerEnabled = true;
										this.downloadState = DownloadState.DOWNLOAD_END;
										new Thread() {
											@Override
											public void run() {
												if (BluetoothCommManager.this.downloadCallback != null) {
													BluetoothCommManager.this.downloadCallback.onDownloadError(-1);
												}
											}
										}.start();
										return;
									}
									this.downloadStarted = true;
									byte uns_CRC16_low = rawFileData[16];
									byte uns_CRC16_hi = rawFileData[17];
									int fileNum = ((rawFileData[19] * 256) & 65280) + (rawFileData[18] & 255);
									Log.d("BluetoothCommManager", "download:rawFileData[16]=" + ((int) rawFileData[16]) + ",rawFileData[17]=" + ((int) rawFileData[17]) + ",rawFileData[18]=" + ((int) rawFileData[18]) + ",rawFileData[19]=" + ((int) rawFileData[19]));
									Log.d("BluetoothCommManager", "download:((int)rawFileData[18])&0xff=" + (rawFileData[18] & 255));
									Log.d("BluetoothCommManager", "download:fileNum=" + fileNum);
									Log.d("BluetoothCommManager", "download:uns_CRC16_hi=" + uns_CRC16_hi + ",uns_CRC16_low=" + uns_CRC16_low);
									byte[] temporaryData = new byte[fileLen - 18];
									for (int i3 = 18; i3 < fileLen; i3++) {
										temporaryData[i3 - 18] = rawFileData[i3];
									}
									Crc16Calculator crc16Calculator = new Crc16Calculator();
									short data_CRC16 = crc16Calculator.calculate(temporaryData);
									byte data_CRC16_low = (byte) (data_CRC16 & 255);
									byte data_CRC16_hi = (byte) ((data_CRC16 >> 8) & 255);
									Log.d("BluetoothCommManager", "download:cac_uns_CRC16_hi=" + (data_CRC16_hi & 255) + ",cac_uns_CRC16_low=" + (data_CRC16_low & 255) + ",cac_uns_CRC16=" + (data_CRC16 & 65535));
									if (data_CRC16_low != uns_CRC16_low || data_CRC16_hi != uns_CRC16_hi) {
										Log.e("BluetoothCommManager", "download:uns CRC wrong");
										this.sendBuffer.clear();
										this.downloading = false;
										this.downloadError = false;
										this.bufferPos = 0;
										this.blockTimerEnabled = true;
										this.downloadState = DownloadState.DOWNLOAD_END;
										new Thread() {
											@Override
											public void run() {
												if (BluetoothCommManager.this.downloadCallback != null) {
													BluetoothCommManager.this.downloadCallback.onDownloadError(-13);
												}
											}
										}.start();
										return;
									}
									this.downloadPackNum = 0;
									this.baseProgress = 0;
									int k = 0;
									while (k < fileNum) {
										if ((k * 32) + 136 > fileLen) {
											Log.e("BluetoothCommManager", "download:k=" + k + ",sub-file table exceeds file size");
											this.sendBuffer.clear();
											this.downloading = false;
											this.downloadError = false;
											this.bufferPos = 0;
											this.blockTimerEnabled = true;
											this.downloadState = DownloadState.DOWNLOAD_END;
											new Thread() {
												@Override
												public void run() {
													if (BluetoothCommManager.this.downloadCallback != null) {
														BluetoothCommManager.this.downloadCallback.onDownloadError(-2);
													}
												}
											}.start();
											return;
										}
										int fileOffSet = ((rawFileData[(k * 32) + 131] * 256 * 256 * 256) & 0xff000000) + ((rawFileData[(k * 32) + 130] * 256 * 256) & 0xff0000) + ((rawFileData[(k * 32) + 129] * 256) & 0xff00) + (rawFileData[(k * 32) + 128] & 255);
										int fileLen2 = ((rawFileData[(k * 32) + 135] * 256 * 256 * 256) & 0xff000000) + ((rawFileData[(k * 32) + 134] * 256 * 256) & 0xff0000) + ((rawFileData[(k * 32) + 133] * 256) & 0xff00) + (rawFileData[(k * 32) + 132] & 255);
										Log.d("BluetoothCommManager", "download:k=" + k + ",fileOffSet=" + fileOffSet + ",fileLen=" + fileLen2);
										if (fileOffSet < 0 || fileLen2 < 16 || (long) fileOffSet + (long) fileLen2 > fileLen) {
											Log.e("BluetoothCommManager", "download:k=" + k + ",sub-file out of range");
											this.sendBuffer.clear();
											this.downloading = false;
											this.downloadError = false;
											this.bufferPos = 0;
											this.blockTimerEnabled = true;
											this.downloadState = DownloadState.DOWNLOAD_END;
											new Thread() {
												@Override
												public void run() {
													if (BluetoothCommManager.this.downloadCallback != null) {
														BluetoothCommManager.this.downloadCallback.onDownloadError(-2);
													}
												}
											}.start();
											return;
										}
										for (int i4 = 0; i4 < 16; i4++) {
											fileHeader[i4] = rawFileData[i4 + fileOffSet];
										}
										String strFileType2 = null;
										try {
											strFileType2 = new String(fileHeader, new String("UTF-8"));
											Log.d("BluetoothCommManager", "download:k=" + k + ",fileTypeString=" + strFileType2);
											if (strFileType2.contains("CTRL")) {
												Log.d("BluetoothCommManager", "download:k=" + k + ",file is CTRL file");
											} else if (strFileType2.contains("USER")) {
												Log.d("BluetoothCommManager", "download:k=" + k + ",file is USER file");
											} else if (strFileType2.contains("PAR")) {
												Log.d("BluetoothCommManager", "download:k=" + k + ",file is PARA file");
												if (fileLen2 > 8192) {
													Log.d("BluetoothCommManager", "download:k=" + k + ",PARA file--fileLen=" + fileLen2 + ",set it to 8192");
													fileLen2 = 8192;
												} else {
													Log.d("BluetoothCommManager", "download:k=" + k + ",PARA file--fileLen=" + fileLen2);
												}
											} else {
												Log.e("BluetoothCommManager", "download:k=" + k + ",no surport type--0");
												this.sendBuffer.clear();
												this.downloading = false;
												this.downloadError = false;
												this.bufferPos = 0;
												this.blockTimerEnabled = true;
												this.downloadState = DownloadState.DOWNLOAD_END;
												new Thread() {
													@Override
													public void run() {
														if (BluetoothCommManager.this.downloadCallback != null) {
															BluetoothCommManager.this.downloadCallback.onDownloadError(-2);
														}
													}
												}.start();
												return;
											}
										} catch (UnsupportedEncodingException e4) {
											e4.printStackTrace();
											Log.e("BluetoothCommManager", "download:i=" + 0 + ",UnsupportedEncodingException--11");
										}
										int fileTotalDPack = ((fileLen2 + 4096) - 1) / 4096;
										this.downloadPackNum += fileTotalDPack;
										Log.d("BluetoothCommManager", "download:k=" + k + ",fileLen=" + fileLen2 + ",singleFileTotalFrame=" + fileTotalDPack);
										k++;
									}
									Log.d("BluetoothCommManager", "download:AllFileTotalFrame=" + this.downloadPackNum);
									// 0x70 command carries the CRC16 of the data
									this.sendBuffer.clear();
									this.sendBuffer.add((byte) 112);
									this.sendBuffer.add(Byte.valueOf(uns_CRC16_hi));
									this.sendBuffer.add(Byte.valueOf(uns_CRC16_low));
									this.downloadError = true;
									this.blockTimerEnabled = false;
									int sendRet = exchangeData3(this.sendBuffer, 1000L);
									if (sendRet < 0) {
										Log.d("BluetoothCommManager", "downloadSendData failed--222222");
										this.sendBuffer.clear();
										this.downloading = false;
										this.downloadError = false;
										this.bufferPos = 0;
										this.blockTimerEnabled = true;
										this.downloadState = DownloadState.DOWNLOAD_END;
										new Thread() {
											@Override
											public void run() {
												if (BluetoothCommManager.this.downloadCallback != null) {
													BluetoothCommManager.this.downloadCallback.onDownloadError(-3);
												}
											}
										}.start();
										return;
									}
									Log.d("BluetoothCommManager", "mDownLoadCondition block--3333333");
									this.downloadCondition.block(10000L);
									this.downloadCondition.close();
									Log.d("BluetoothCommManager", "mDownLoadCondition close--333333333");
									Log.d("BluetoothCommManager", "333333--mDownloadState=" + this.downloadState);
									if (this.downloadState != DownloadState.DOWNLOAD_SEND_OK) {
										switch (this.downloadState) {
											case DOWNLOAD_TIMEOUT:
												Log.e("BluetoothCommManager", "DOWNLOAD_TIMEOUT--3");
												this.sendBuffer.clear();
												this.downloading = false;
												this.downloadError = false;
												this.bufferPos = 0;
												this.blockTimerEnabled = true;
												this.downloadState = DownloadState.DOWNLOAD_END;
												return;
											case DOWNLOAD_ERROR:
												Log.e("BluetoothCommManager", "DOWNLOAD_ERROR--3");
												this.sendBuffer.clear();
												this.downloading = false;
												this.downloadError = false;
												this.bufferPos = 0;
												this.blockTimerEnabled = true;
												this.downloadState = DownloadState.DOWNLOAD_END;
												return;
											default:
												Log.e("BluetoothCommManager", "default--DOWNLOAD_ERROR--3");
												this.sendBuffer.clear();
												this.downloading = false;
												this.downloadError = false;
												this.bufferPos = 0;
												this.blockTimerEnabled = true;
												this.downloadState = DownloadState.DOWNLOAD_END;
												return;
										}
									} else {
										int sendRet2 = 0;
										int k2 = 0;
										while (k2 < fileNum) {
											int fileOffSet2 = ((rawFileData[(k2 * 32) + 131] * 256 * 256 * 256) & 0xff000000) + ((rawFileData[(k2 * 32) + 130] * 256 * 256) & 0xff0000) + ((rawFileData[(k2 * 32) + 129] * 256) & 0xff00) + (rawFileData[(k2 * 32) + 128] & 255);
											int fileLen3 = ((rawFileData[(k2 * 32) + 135] * 256 * 256 * 256) & 0xff000000) + ((rawFileData[(k2 * 32) + 134] * 256 * 256) & 0xff0000) + ((rawFileData[(k2 * 32) + 133] * 256) & 0xff00) + (rawFileData[(k2 * 32) + 132] & 255);
											Log.d("BluetoothCommManager", "download:i=" + k2 + ",fileOffSet=" + fileOffSet2 + ",fileLen=" + fileLen3);
											byte[] fileData = new byte[fileLen3];
											for (int j = fileOffSet2; j < fileOffSet2 + fileLen3; j++) {
												fileData[j - fileOffSet2] = rawFileData[j];
											}
											for (int j2 = 0; j2 < 16; j2++) {
												fileHeader[j2] = fileData[j2];
											}
											fileType = -1;
											String strFileType3 = null;
											try {
												strFileType3 = new String(fileHeader, new String("UTF-8"));
												Log.d("BluetoothCommManager", "download:i=" + k2 + ",fileTypeString=" + strFileType3);
												if (strFileType3.contains("CTRL")) {
													Log.d("BluetoothCommManager", "download:i=" + k2 + ",file is CTRL file");
													fileType = 0;
												} else if (strFileType3.contains("USER")) {
													Log.d("BluetoothCommManager", "download:i=" + k2 + ",file is USER file");
													fileType = 1;
												} else if (strFileType3.contains("PAR")) {
													Log.d("BluetoothCommManager", "download:i=" + k2 + ",file is PARA file");
													fileType = 2;
													if (fileLen3 > 8192) {
														Log.d("BluetoothCommManager", "download:i=" + k2 + ",PARA file--fileLen=" + fileLen3 + ",set it to 8192");
														fileLen3 = 8192;
													} else {
														Log.d("BluetoothCommManager", "download:i=" + k2 + ",PARA file--fileLen=" + fileLen3);
													}
												} else {
													Log.e("BluetoothCommManager", "download:i=" + k2 + ",no surport type--0");
													this.sendBuffer.clear();
													this.downloading = false;
													this.downloadError = false;
													this.bufferPos = 0;
													this.blockTimerEnabled = true;
													this.downloadState = DownloadState.DOWNLOAD_END;
													new Thread() {
														@Override
														public void run() {
															if (BluetoothCommManager.this.downloadCallback != null) {
																BluetoothCommManager.this.downloadCallback.onDownloadError(-2);
															}
														}
													}.start();
													return;
												}
											} catch (UnsupportedEncodingException e5) {
												e5.printStackTrace();
												Log.e("BluetoothCommManager", "download:i=" + k2 + ",UnsupportedEncodingException--11");
											}
											if (fileType == 2) {
												byte[] paraData = new byte[fileLen3];
												for (int k3 = 0; k3 < fileLen3; k3++) {
													paraData[k3] = fileData[k3];
												}
												sendRet2 = downloadData(paraData, fileType, fileLen3);
											} else {
												sendRet2 = downloadData(fileData, fileType, fileLen3);
											}
											if (sendRet2 != 0) {
												break;
											}
											this.baseProgress += (fileLen3 + 4096 - 1) / 4096;
											k2++;
										}
										Log.d("BluetoothCommManager", "download:fileNum=" + fileNum + ",i=" + k2);
										if (k2 == fileNum) {
											this.sendBuffer.clear();
											for (int i5 = 0; i5 < this.downloadHeader.length; i5++) {
												this.sendBuffer.add(Byte.valueOf(this.downloadHeader[i5]));
											}
											this.downloadError = true;
											this.blockTimerEnabled = false;
											int sendRet3 = exchangeData3(this.sendBuffer, 1000L);
											if (sendRet3 < 0) {
												Log.d("BluetoothCommManager", "downloadSendData failed--5");
												this.sendBuffer.clear();
												this.downloading = false;
												this.downloadError = false;
												this.bufferPos = 0;
												this.blockTimerEnabled = true;
												this.downloadState = DownloadState.DOWNLOAD_END;
												new Thread() {
													@Override
													public void run() {
														if (BluetoothCommManager.this.downloadCallback != null) {
															BluetoothCommManager.this.downloadCallback.onDownloadError(-14);
														}
													}
												}.start();
												return;
											}
											Log.d("BluetoothCommManager", "mDownLoadCondition block--5");
											this.downloadCondition.block(10000L);
											this.downloadCondition.close();
											Log.d("BluetoothCommManager", "mDownLoadCondition close--5");
											Log.d("BluetoothCommManager", "4--mDownloadState=" + this.downloadState);
											if (this.downloadState != DownloadState.DOWNLOAD_SEND_OK) {
												switch (this.downloadState) {
													case DOWNLOAD_TIMEOUT:
														Log.e("BluetoothCommManager", "DOWNLOAD_TIMEOUT--5");
														this.sendBuffer.clear();
														this.downloading = false;
														this.downloadError = false;
														this.bufferPos = 0;
														this.blockTimerEnabled = true;
														this.downloadState = DownloadState.DOWNLOAD_END;
														return;
													case DOWNLOAD_ERROR:
														Log.e("BluetoothCommManager", "DOWNLOAD_ERROR--5");
														this.sendBuffer.clear();
														this.downloading = false;
														this.downloadError = false;
														this.bufferPos = 0;
														this.blockTimerEnabled = true;
														this.downloadState = DownloadState.DOWNLOAD_END;
														return;
													default:
														Log.e("BluetoothCommManager", "default--DOWNLOAD_ERROR--5");
														this.sendBuffer.clear();
														this.downloading = false;
														this.downloadError = false;
														this.bufferPos = 0;
														this.blockTimerEnabled = true;
														this.downloadState = DownloadState.DOWNLOAD_END;
														return;
												}
											} else {
												Log.d("BluetoothCommManager", "Download successful");
												this.sendBuffer.clear();
												this.downloading = false;
												this.downloadError = false;
												this.bufferPos = 0;
												this.blockTimerEnabled = true;
												this.downloadState = DownloadState.DOWNLOAD_END;
												new Thread() {
													@Override
													public void run() {
														if (BluetoothCommManager.this.downloadCallback != null) {
															BluetoothCommManager.this.downloadCallback.onDownloadComplete();
														}
													}
												}.start();
												closeResource();
												return;
											}
										} else {
											Log.d("BluetoothCommManager", "Download failed--" + k2 + " files downloaded");
											this.sendBuffer.clear();
											this.downloading = false;
											this.downloadError = false;
											this.bufferPos = 0;
											this.blockTimerEnabled = true;
											this.downloadState = DownloadState.DOWNLOAD_END;
											return;
										}
									}
								} else {
									Log.d("BluetoothCommManager", "download: not uns file");
									Crc16Calculator crc16Calculator2 = new Crc16Calculator();
									short data_CRC162 = crc16Calculator2.calculate(rawFileData);
									byte data_CRC16_low2 = (byte) (data_CRC162 & 255);
									byte data_CRC16_hi2 = (byte) ((data_CRC162 >> 8) & 255);
									Log.d("BluetoothCommManager", "downLoad:0x70+crc-- data_CRC16 = " + (data_CRC162 & 65535) + ",data_CRC16_hi=" + (data_CRC16_hi2 & 255) + ",data_CRC16_low=" + (data_CRC16_low2 & 255));
									this.sendBuffer.clear();
									this.sendBuffer.add((byte) 112);
									this.sendBuffer.add(Byte.valueOf(data_CRC16_hi2));
									this.sendBuffer.add(Byte.valueOf(data_CRC16_low2));
									this.downloadError = true;
									this.blockTimerEnabled = false;
									int sendRet4 = exchangeData3(this.sendBuffer, 1000L);
									if (sendRet4 < 0) {
										Log.d("BluetoothCommManager", "downloadSendData failed--3333333");
										this.sendBuffer.clear();
										this.downloading = false;
										this.downloadError = false;
										this.bufferPos = 0;
										this.blockTimerEnabled = true;
										this.downloadState = DownloadState.DOWNLOAD_END;
										new Thread() {
											@Override
											public void run() {
												if (BluetoothCommManager.this.downloadCallback != null) {
													BluetoothCommManager.this.downloadCallback.onDownloadError(-3);
												}
											}
										}.start();
										return;
									}
									Log.d("BluetoothCommManager", "mDownLoadCondition block--44444444");
									this.downloadCondition.block(10000L);
									this.downloadCondition.close();
									Log.d("BluetoothCommManager", "mDownLoadCondition close--44444444444");
									Log.d("BluetoothCommManager", "444444444--mDownloadState=" + this.downloadState);
									if (this.downloadState != DownloadState.DOWNLOAD_SEND_OK) {
										switch (this.downloadState) {
											case DOWNLOAD_TIMEOUT:
												Log.e("BluetoothCommManager", "DOWNLOAD_TIMEOUT--3");
												this.sendBuffer.clear();
												this.downloading = false;
												this.downloadError = false;
												this.bufferPos = 0;
												this.blockTimerEnabled = true;
												this.downloadState = DownloadState.DOWNLOAD_END;
												return;
											case DOWNLOAD_ERROR:
												Log.e("BluetoothCommManager", "DOWNLOAD_ERROR--3");
												this.sendBuffer.clear();
												this.downloading = false;
												this.downloadError = false;
												this.bufferPos = 0;
												this.blockTimerEnabled = true;
												this.downloadState = DownloadState.DOWNLOAD_END;
												return;
											default:
												Log.e("BluetoothCommManager", "default--DOWNLOAD_ERROR--3");
												this.sendBuffer.clear();
												this.downloading = false;
												this.downloadError = false;
												this.bufferPos = 0;
												this.blockTimerEnabled = true;
												this.downloadState = DownloadState.DOWNLOAD_END;
												return;
										}
									} else {
										this.baseProgress = 0;
										this.downloadStarted = false;
										// number of files downloaded successfully (0 or 1)
										int k4 = 0;
										if (fileType == 2) {
											if (fileLen > 8192) {
												Log.d("BluetoothCommManager", "download:PARA file--size=" + fileLen + ",set it to 8192");
												fileLen = 8192;
											} else {
												Log.d("BluetoothCommManager", "download:PARA file--fileLen=" + fileLen);
											}
											this.downloadPackNum = ((fileLen + 4096) - 1) / 4096;
											Log.d("BluetoothCommManager", "download:AllFileTotalFrame=" + this.downloadPackNum);
											byte[] paraData2 = new byte[fileLen];
											for (int i6 = 0; i6 < fileLen; i6++) {
												paraData2[i6] = rawFileData[i6];
											}
											if (downloadData(paraData2, fileType, fileLen) == 0) {
												k4 = 1;
											}
										} else {
											this.downloadPackNum = ((fileLen + 4096) - 1) / 4096;
											Log.d("BluetoothCommManager", "download:AllFileTotalFrame=" + this.downloadPackNum);
											if (downloadData(rawFileData, fileType, fileLen) == 0) {
												k4 = 1;
											}
										}
										int fileNum2 = 1;
										Log.d("BluetoothCommManager", "download:fileNum=" + fileNum2 + ",i=" + k4);
										if (k4 == fileNum2) {
											this.sendBuffer.clear();
											for (int i7 = 0; i7 < this.downloadHeader.length; i7++) {
												this.sendBuffer.add(Byte.valueOf(this.downloadHeader[i7]));
											}
											this.downloadError = true;
											this.blockTimerEnabled = false;
											int sendRet5 = exchangeData3(this.sendBuffer, 1000L);
											if (sendRet5 < 0) {
												Log.d("BluetoothCommManager", "downloadSendData failed--5");
												this.sendBuffer.clear();
												this.downloading = false;
												this.downloadError = false;
												this.bufferPos = 0;
												this.blockTimerEnabled = true;
												this.downloadState = DownloadState.DOWNLOAD_END;
												new Thread() {
													@Override
													public void run() {
														if (BluetoothCommManager.this.downloadCallback != null) {
															BluetoothCommManager.this.downloadCallback.onDownloadError(-14);
														}
													}
												}.start();
												return;
											}
											Log.d("BluetoothCommManager", "mDownLoadCondition block--5");
											this.downloadCondition.block(10000L);
											this.downloadCondition.close();
											Log.d("BluetoothCommManager", "mDownLoadCondition close--5");
											Log.d("BluetoothCommManager", "4--mDownloadState=" + this.downloadState);
											if (this.downloadState != DownloadState.DOWNLOAD_SEND_OK) {
												switch (this.downloadState) {
													case DOWNLOAD_TIMEOUT:
														Log.e("BluetoothCommManager", "DOWNLOAD_TIMEOUT--5");
														this.sendBuffer.clear();
														this.downloading = false;
														this.downloadError = false;
														this.bufferPos = 0;
														this.blockTimerEnabled = true;
														this.downloadState = DownloadState.DOWNLOAD_END;
														return;
													case DOWNLOAD_ERROR:
														Log.e("BluetoothCommManager", "DOWNLOAD_ERROR--5");
														this.sendBuffer.clear();
														this.downloading = false;
														this.downloadError = false;
														this.bufferPos = 0;
														this.blockTimerEnabled = true;
														this.downloadState = DownloadState.DOWNLOAD_END;
														return;
													default:
														Log.e("BluetoothCommManager", "default--DOWNLOAD_ERROR--5");
														this.sendBuffer.clear();
														this.downloading = false;
														this.downloadError = false;
														this.bufferPos = 0;
														this.blockTimerEnabled = true;
														this.downloadState = DownloadState.DOWNLOAD_END;
														return;
												}
											} else {
												Log.d("BluetoothCommManager", "Download successful");
												this.sendBuffer.clear();
												this.downloading = false;
												this.downloadError = false;
												this.bufferPos = 0;
												this.blockTimerEnabled = true;
												this.downloadState = DownloadState.DOWNLOAD_END;
												new Thread() {
													@Override
													public void run() {
														if (BluetoothCommManager.this.downloadCallback != null) {
															BluetoothCommManager.this.downloadCallback.onDownloadComplete();
														}
													}
												}.start();
												closeResource();
												return;
											}
										} else {
											Log.d("BluetoothCommManager", "Download failed--" + k4 + " files downloaded");
											this.sendBuffer.clear();
											this.downloading = false;
											this.downloadError = false;
											this.bufferPos = 0;
											this.blockTimerEnabled = true;
											this.downloadState = DownloadState.DOWNLOAD_END;
											return;
										}
									}
								}
							} catch (IOException e6) {
								e6.printStackTrace();
								Log.e("BluetoothCommManager", "downLoad: is.close() failed--IOException--11--");
								this.sendBuffer.clear();
								this.downloading = false;
								this.downloadError = false;
								this.bufferPos = 0;
								this.blockTimerEnabled = true;
								this.downloadState = DownloadState.DOWNLOAD_END;
								new Thread() {
									@Override
									public void run() {
										if (BluetoothCommManager.this.downloadCallback != null) {
											BluetoothCommManager.this.downloadCallback.onDownloadError(-5);
										}
									}
								}.start();
								return;
							}
						}
					} catch (IOException e7) {
						e7.printStackTrace();
						Log.e("BluetoothCommManager", "downLoad: is.read failed--IOException--");
						this.sendBuffer.clear();
						this.downloading = false;
						this.downloadError = false;
						this.bufferPos = 0;
						this.blockTimerEnabled = true;
						this.downloadState = DownloadState.DOWNLOAD_END;
						try {
							is.close();
						} catch (IOException e8) {
							e8.printStackTrace();
						}
						new Thread() {
							@Override
							public void run() {
								if (BluetoothCommManager.this.downloadCallback != null) {
									BluetoothCommManager.this.downloadCallback.onDownloadError(-5);
								}
							}
						}.start();
						return;
					}
				} catch (IOException e9) {
					e9.printStackTrace();
					Log.d("BluetoothCommManager", "downLoad IOException--1");
					this.sendBuffer.clear();
					this.downloading = false;
					this.downloadError = false;
					this.bufferPos = 0;
					this.blockTimerEnabled = true;
					this.downloadState = DownloadState.DOWNLOAD_END;
					try {
						is.close();
					} catch (IOException e10) {
						e10.printStackTrace();
					}
					new Thread() {
						@Override
						public void run() {
							if (BluetoothCommManager.this.downloadCallback != null) {
								BluetoothCommManager.this.downloadCallback.onDownloadError(-5);
							}
						}
					}.start();
					return;
				}
			} catch (FileNotFoundException e11) {
				e11.printStackTrace();
				Log.d("BluetoothCommManager", "downLoad FileNotFoundException--1");
				this.sendBuffer.clear();
				this.downloading = false;
				this.downloadError = false;
				this.bufferPos = 0;
				this.blockTimerEnabled = true;
				this.downloadState = DownloadState.DOWNLOAD_END;
				new Thread() {
					@Override
					public void run() {
						if (BluetoothCommManager.this.downloadCallback != null) {
							BluetoothCommManager.this.downloadCallback.onDownloadError(-4);
						}
					}
				}.start();
				return;
			}
		} else {
			Log.e("BluetoothCommManager", "downLoad:  is downloading state,you cann't download again");
			new Thread() {
				@Override
				public void run() {
					if (BluetoothCommManager.this.downloadErrorCallback != null) {
						BluetoothCommManager.this.downloadErrorCallback.onDownloadError(-7);
					}
				}
			}.start();
		}
	}

	public synchronized void abortConnect() {
		Log.d(TAG, "stopDiscovery()--begin--");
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
	public int exchangeData(List<Byte> dataToBeSend, long timeout,
			CommunicationCallback callBack) {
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
		stateLock.lock();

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
		synchronized (bufferLock) {
			frameState = FrameState.STX;
			receiveBuffer.clear();
			frameBuffer.clear();
			frameBuffer2 = new FrameBuffer();
			frameChecksum = 0;
		}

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
			bluetoothEnabled = false;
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
		if (mFrameType == 0) {
			Log.d(TAG, "par file indicate this phone can not pair here.");
			connectThread.start();
			notifyState(1);
		} else if (device.getBondState() == BluetoothDevice.BOND_NONE) {
			bondedLastTime = false;

			try {
				if (BluetoothUtils.createBond(device.getClass(),device)) {
					Log.d(TAG, "opendevice()--wait pair");
					pairCondition.block(30000 + 10000);
					pairCondition.close();
					pairCondition = null;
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

		connectCondition.block(60000);
		connectCondition.close();

		broadcastThread.quit();
		try {
			appContext.unregisterReceiver(pairingReceiver);
		} catch (IllegalArgumentException e2) {
			Log.e(TAG, "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3");
		} catch (Exception e2) {
			Log.d(TAG, "--unknown Exception catched--15--");
		}

		if (connectSucceeded) {
			if (userBreak) {
				Log.e(TAG, "connecting bluetooth failed,beacuse user BreakOpenProcess--1");

				closeResourceInner();
				stateLock.unlock();
				return ERROR_OPEN_FAILED;
			}
			Log.e(TAG, "creat CtrlThread");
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
		// stateLock is held for the whole call, and every return path below must unlock it.
		stateLock.lock();
		if (connected) {
			stateLock.unlock();
			return 0;
		}

		int result = -1;
		Log.d("BluetoothCommManager", "opening device" + deviceAddress);

		Log.d("BluetoothCommManager", "commMode = MODE_DUPLEX");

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
		dataLock = new ReentrantLock();
		closing = false;
		connectFailed = false;
		lrcError = false;
		closed = false;
		if (scanTimeoutTimer != null) {
			Log.d("BluetoothCommManager", "cancel mScanTimeoutTimer--3");
			scanTimeoutTimer.cancel();
			scanTimeoutTimer = null;
		}
		synchronized (this.bufferLock) {
			this.frameState = FrameState.STX;
			this.receiveBuffer.clear();
			this.frameBuffer.clear();
			this.frameBuffer2 = new FrameBuffer();
			this.frameChecksum = 0;
		}

		if (!BluetoothAdapter.checkBluetoothAddress(deviceAddress)) {
			Log.e("BluetoothCommManager", "bluetooth device is not legal," + deviceAddress);
			stateLock.unlock();
			return -1;
		}

		adapter = defaultAdapter;

		remoteDevice = adapter.getRemoteDevice(deviceAddress);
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
				appContext.registerReceiver(stateReceiver, new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"), null, opBTHandler);
			} catch (IllegalStateException e1) {
				e1.printStackTrace();
				Log.e("BluetoothCommManager", "IllegalStateException--1-2-");
				bleOPThread.quit();
				stateLock.unlock();
				return -2;
			} catch (Exception e1) {
				e1.printStackTrace();
				Log.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--6--");
				bleOPThread.quit();
				stateLock.unlock();
				return -2;
			}

			bluetoothEnabled = false;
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
				stateLock.unlock();
				return -2;
			}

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
				stateLock.unlock();
				return -2;
			}
		}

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
		bluetoothPairingRequest.setPriority(2147483647);
		try {
			appContext.registerReceiver(this.pairingReceiver, bluetoothPairingRequest, null, broadcastHandler);
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
			Log.e("BluetoothCommManager", "IllegalStateException--2-2-");
			broadcastThread.quit();
			stateLock.unlock();
			return -2;
		} catch (Exception e1) {
			e1.printStackTrace();
			Log.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--7--");
			broadcastThread.quit();
			stateLock.unlock();
			return -2;
		}

		closeRequested = false;

		Log.d("BluetoothCommManager", "opendevice()--ConnectStateReceiverRegistered=" + connectReceiverRegistered);
		if (!connectReceiverRegistered) {
			try {
				appContext.unregisterReceiver(aclDisconnectReceiver);
				connectReceiverRegistered = false;
			} catch (IllegalArgumentException e1) {
				Log.d("BluetoothCommManager", "Receiver not registered--8--");
			} catch (Exception e1) {
				Log.d("BluetoothCommManager", "--unknown Exception catched--19--");
			}
			connectBroadcastThread = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
			connectBroadcastThread.start();
			connectBroadcastHandler = new Handler(connectBroadcastThread.getLooper());

			IntentFilter bluetoothConnectRequest = new IntentFilter();
			bluetoothConnectRequest.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
			bluetoothConnectRequest.setPriority(2147483647);
			try {
				appContext.registerReceiver(aclDisconnectReceiver, bluetoothConnectRequest, null, connectBroadcastHandler);
			} catch (IllegalStateException e1) {
				e1.printStackTrace();
				Log.e("BluetoothCommManager", "IllegalStateException--3-2-");
				broadcastThread.quit();
				try {
					appContext.unregisterReceiver(this.pairingReceiver);
				} catch (IllegalArgumentException e3) {
					Log.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-2");
				} catch (Exception e3) {
					Log.d("BluetoothCommManager", "--unknown Exception catched--20--");
				}
				connectBroadcastThread.quit();
				stateLock.unlock();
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
				connectBroadcastThread.quit();
				stateLock.unlock();
				return -2;
			}

			connectReceiverRegistered = true;
		}

		connectSucceeded = false;

		connectThread = new ConnectThread2(remoteDevice);
		Log.d("BluetoothCommManager", "opendevice()--cancelDiscovery");
		adapter.cancelDiscovery();

		Log.d("BluetoothCommManager", "phone model=" + Build.MODEL);

		if (mFrameType == 0) {
			Log.d("BluetoothCommManager", "par file indicate this phone can not pair here.");
			connectThread.start();
			notifyState(1);
		} else {

			// 10 = BOND_NONE: the device is not paired yet
			if (remoteDevice.getBondState() == 10) {
				bondedLastTime = false;
				try {
					if (!BluetoothUtils.createBond(remoteDevice.getClass(), remoteDevice)) {
						Log.e("BluetoothCommManager", "ClsUtils.createBond fail.");
						connectThread.start();
						notifyState(1);
					} else {
						Log.d("BluetoothCommManager", "opendevice()--wait pair");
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
							if (connectBroadcastThread != null) {
								connectBroadcastThread.quit();
								connectBroadcastThread = null;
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
							stateLock.unlock();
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

		this.connectCondition.block(60000L);
		this.connectCondition.close();

		broadcastThread.quit();
		try {
			appContext.unregisterReceiver(pairingReceiver);
		} catch (IllegalArgumentException e1) {
			Log.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--6");
		} catch (Exception e1) {
			Log.d("BluetoothCommManager", "--unknown Exception catched--23--");
		}

		if (connectSucceeded) {
			if (userBreak) {
				Log.e("BluetoothCommManager", "connecting bluetooth failed,beacuse user BreakOpenProcess--2");
				closeResourceInner();
				stateLock.unlock();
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
			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}

			connected = true;
			disconnecting = false;

			notifyState(2);
			Log.e("BluetoothCommManager", "connecting bluetooth success");
			stateLock.unlock();
			result = 0;

		} else {
			if (connectBroadcastThread != null) {
				connectBroadcastThread.quit();
				connectBroadcastThread = null;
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
			stateLock.unlock();
			result = -2;
		}

		return result;
	}

	@Override
	public synchronized int openDevice(String address,
									   final CommunicationCallback aListener, CommunicationMode communicationMode) {
		stateLock.lock();
		try {
			if (connected) {
				return 0;
			}
			Log.d("BluetoothCommManager", "opening device" + address);
			if (communicationMode == CommunicationMode.MODE_DUPLEX) {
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

			if (scanTimeoutTimer != null) {
				Log.d("BluetoothCommManager", "cancel mScanTimeoutTimer--6");
				scanTimeoutTimer.cancel();
				scanTimeoutTimer = null;
			}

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

				bluetoothEnabled = false;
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

			localIntentFilter.setPriority(2147483647);
			try {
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
			if (!connectReceiverRegistered) {
				try {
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
			adapter.cancelDiscovery();

			Log.d("BluetoothCommManager", "phone model=" + Build.MODEL);
			if (mFrameType == 0) {// 不需要pair的模式
				Log.d("BluetoothCommManager",
						"par file indicate this phone can not pair here.");
				connectThread.start();
				notifyState(1);
			} else {
				int bondState = this.remoteDevice.getBondState();
				if (bondState != BluetoothDevice.BOND_NONE) {
					bondedLastTime = true;
					Log.d("BluetoothCommManager", "bonded last time, connect directly");
					connectThread.start();
					notifyState(1);
				}else{
					bondedLastTime = false;
					try {
						if (!BluetoothUtils.createBond(this.remoteDevice.getClass(),
								this.remoteDevice)) {
							Log.e("BluetoothCommManager", "ClsUtils.createBond fail.");
							connectThread.start();
							notifyState(1);
						} else {
							Log.d("BluetoothCommManager", "opendevice()--wait pair");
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

			connectCondition.block(60000);
			connectCondition.close();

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
			stateLock.unlock();

		}
	}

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
		synchronized (this.bufferLock){
		this.frameState = FrameState.STX;
		this.receiveBuffer.clear();
		this.frameBuffer.clear();
		this.frameBuffer2 = new FrameBuffer();
		this.frameChecksum  = 0;
		}
		if (!BluetoothAdapter.checkBluetoothAddress(deviceID)){
			Log.e(TAG, "bluetooth device is not legal," + deviceID);
			stateLock.unlock();
			state_OtherProcess = -1;
			return state_OtherProcess;
		}
		this.adapter = this.defaultAdapter;
		BluetoothDevice device = this.adapter.getRemoteDevice(deviceID);
		this.remoteDevice = device;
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
			this.bluetoothEnabled = false;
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
		filter.setPriority(2147483647);
		try{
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
		if ((this.mFrameType == 0x0000)) //不支持配对的手机不进行配对。允许直接连接。
		{
			Log.d(TAG, "par file indicate this phone can not pair here.");
			this.connectThread.start();
			notifyState(1);
		}else if (device.getBondState() == 10) {
				//如果没有配对，就开始配对
			this.bondedLastTime = false;
			try {
				boolean returnValue = BluetoothUtils.createBond(device.getClass(), device);
				if (!returnValue) {
					Log.e(TAG, "ClsUtils.createBond fail.");
					this.connectThread.start();
					notifyState(1);
				}else {
					Log.d(TAG, "opendevice()--wait pair");
					this.pairCondition.block(40*1000);
					this.pairCondition.close();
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
		this.connectCondition.block(60*1000);
		this.connectCondition.close();
		this.broadcastThread.quit();
		try{
		appContext.unregisterReceiver(this.pairingReceiver);
		} catch (IllegalArgumentException e) {
		Log.e(TAG, "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--9");
		} catch (Exception e) {
		Log.d(TAG, "--unknown Exception catched--31--");
		}
		if (this.connectSucceeded) {
			if (this.userBreak) {
				Log.e(TAG, "connecting bluetooth failed,beacuse user BreakOpenProcess--3");
				closeResourceInner();
				stateLock.unlock();
				state_OtherProcess = ERROR_OPEN_FAILED;
				return state_OtherProcess;
			}
						Log.e(TAG, "creat CtrlThread");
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

	@Override
	public synchronized int openDeviceWithSetpin(String paramString1, String paramString2, CommunicationCallback paramCallback , CommunicationMode paramCommunicationMode) {
		stateLock.lock();

		if (connected)
		{
			stateLock.unlock();
			return 0;
		}

		Log.d("BluetoothCommManager", "opening device" + paramString1);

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
		if (scanTimeoutTimer != null) {
			Log.d("BluetoothCommManager", "cancel mScanTimeoutTimer--5");
			scanTimeoutTimer.cancel();
			scanTimeoutTimer = null;
		}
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
				bluetoothEnabled = false;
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
			this.connectThread = new ConnectThread2(remoteDevice);
			Log.d("BluetoothCommManager", "opendevice()--cancelDiscovery");
			adapter.cancelDiscovery();
			Log.d("BluetoothCommManager", "phone model=" + Build.MODEL);
			if(mFrameType == 0){
				Log.d("BluetoothCommManager", "par file indicate this phone can not pair here.");
				connectThread.start();
				notifyState(1);
			}else if (remoteDevice.getBondState() == 10) {
				bondedLastTime = false;
				try {
					if (!BluetoothUtils.createBond(remoteDevice.getClass(), remoteDevice)) {
						Log.e("BluetoothCommManager", "ClsUtils.createBond fail.");
						connectThread.start();
						notifyState(1);
					} else {
						Log.d("BluetoothCommManager", "opendevice()--wait pair");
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
								connectThread.cancel3();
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

			connectCondition.block(60000L);
			connectCondition.close();

			this.broadcastThread.quit();
			try {
				appContext.unregisterReceiver(pairingReceiver);
			} catch (IllegalArgumentException e) {
				Log.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--12");
			} catch (Exception e) {
				Log.d("BluetoothCommManager", "--unknown Exception catched--39--");
			}

			if (connectSucceeded) {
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
					connectThread.cancel3();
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
