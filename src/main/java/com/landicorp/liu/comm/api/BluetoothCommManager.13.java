package com.landicorp.liu.comm.api;
import android.content.Context;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.landicorp.robert.comm.api.AbstractCommManager;
import com.landicorp.robert.comm.api.CommCallback;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;

/**
 * 蓝牙设备管理类
 */
public class BluetoothCommManager extends AbstractCommManager {

	private static final String TAG = "BluetoothCommManager";

	/**
	 * Set by the control thread once its looper is prepared, and set back to null when the channel
	 * drops. Being static, it is shared by every instance. Timer tasks check it for null under
	 * stateLock before posting.
	 */
	private static Handler callbackHandler = null;
	private static boolean connectReceiverRegistered = false;

	private static Context appContext;

	private ConnectThread connectThread;
	private ConnectThread2 connectThread2;
	private boolean connectPending;
	private Lock stateLock = null;
	private boolean scanDone;
	private boolean connected = false;
	private boolean disconnecting = false;
	private boolean connectSucceeded = false;
	private ConditionVariable disconnectCondition = null;
	private ConditionVariable closeSignal = null;
	/**
	 * Counts cancel attempts that got no 'C' reply or ended in an error. Once it exceeds 2, the
	 * cancel is reported as failed.
	 */
	private int cancelFailCount = 0;
	/**
	 * Counts shutdown attempts that got no 'S' reply or ended in an error. The third such failure
	 * releases closeSignal without an answer.
	 */
	private int mRecvCount = 0;
	/**
	 * Milliseconds an AckTimeoutTask waits before posting error code 5. Cancel and shutdown
	 * retries set it back to 1000.
	 */
	private long ackTimeout = 1000;
	private CommCallback listener = null;
	private HandlerThread connectBroadcastThread = null;
	private boolean lrcError = false;
	private boolean closed = false;
	private CtrlThread ctrlThread = null;
	private UnpackThread unpackThread = null;
	private FrameState frameState;
	private ArrayList<Byte> receiveBuffer;
	private ArrayList<Byte> frameBuffer;
	private FrameDecoder frameBuffer2;
	private byte frameChecksum;
	private Object bufferLock;
	private Handler ackHandler = null;
	/**
	 * mFrameCount counts resends after a NAK or an error while sending. mFrameIndex counts resends
	 * after an ACK with the wrong number. Either one gives up on the frame once it reaches 3.
	 */
	private int mFrameCount = 0;

	private int mFrameIndex = 0;
	private Object timeoutLock;

	private ConditionVariable sendCondition = null;
	private CommData sendFrame = null;
	/**
	 * 75536 is above 65535, the highest frame number the wrap check in the ACK matching allows, so
	 * no received frame number equals this start value.
	 */
	private int lastRecvFrameNum = 75536;

	/**
	 * Holds the number of the last data frame passed on. A data frame carrying the same number is
	 * acknowledged again but not delivered. The start value 75536 lets the very first frame
	 * through.
	 */
	private int mDefaultFrameSize = 75536;
	private String deviceAddress = null;
	/**
	 * Set once a run of send errors has led to a reconnect. mErrorCode then counts the resends
	 * made after it.
	 */
	private boolean connectAttempted = false;
	private int mErrorCode = 0;

	/**
	 * Records which STATE_ value the device was in when the channel dropped, so the reconnect
	 * decision below can use it after the switch.
	 */
	private int lastError;

	private Timer ackTimer = null;
	private Timer blockTimer = null;
	private long sendStartTime = 0;

	private ConditionVariable downloadCondition;
	private byte[] downloadBuffer;
	private int bufferPos;
	private boolean downloading;
	private DownloadCallback downloadCallback;
	private boolean downloadError;

	private DownloadState downloadState;

	public static final String EXTRA_PAIRING_VARIANT = "android.bluetooth.device.extra.PAIRING_VARIANT";
	public static final int ERROR_OPEN_FAILED = -2;
	public static final int ERROR_TIMEOUT = -4;
	public static final int ERROR_BLUETOOTH_DISABLED = -12;
	public static final int BAUDRATE_MAX = 12;

	public static final int MESSAGE_READ = 0x02;
	public static final int PAIRING_VARIANT_PIN = 0;
	public static final int PAIRING_VARIANT_CONSENT = 3;

	// -1: no communication mode chosen yet
	private int commMode = -1;

	// 设备状态
	private static final int STATE_NONE = 0; // we're doing nothing
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED = 2;
	private static final int STATE_SENDING = 3;
	private static final int STATE_RECVING = 4;
	private static final int STATE_CANCELLING = 5; // now cancel
	private static final int STATE_SHUTDOWNING = 6; // now shutdown

	// 通讯模式
	private static final int MODE_MASTERSLAVE = 0;
	private static final int MODE_DUPLEX = 1;

	public static final int ERR_DEVICE_CLOSED = -2;
	public static final int ERR_CANCELLED = -5;

	/**
	 * Tells the thread waiting on downloadCondition why it was woken.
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
	 * Position of the parser within an incoming frame. A frame format error resets it to STX.
	 */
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
	 * Runs on the Timer thread and abandons the connection attempt.
	 */
	private class ScanTimeoutTask extends TimerTask {
		@Override
		public void run() {
			Log.e(TAG, "ScanTimeoutTask--run()");
			abortConnect();
		}
	}

	// posts an error message with code 5 to the control thread when no answer arrived in time
	private class AckTimeoutTask extends TimerTask {
		@Override
		public void run() {
			// The lock keeps the null check and the post together against the control thread,
			// which nulls callbackHandler under the same lock when the channel drops. A task that
			// fires while a message is being handled waits until that message is done.
			stateLock.lock();
			if (callbackHandler != null) {
				Message message = callbackHandler.obtainMessage();
				message.arg1 = 5;
				message.obj = null;
				message.sendToTarget();
			}
			stateLock.unlock();
		}
	}

	/**
	 * Message 1 ends a search. The opening flag lets onSearchComplete fire only once, even when a
	 * stop and a timeout both arrive.
	 */
	private class DiscoveryHandler extends Handler {
		public DiscoveryHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			synchronized (searchLock) {
				if (msg.what == 1) {
					if (searchCallback != null) {
						Log.d(TAG, "complete search because stopDiscovery or timeout");
						if (!opening) {
							searchCallback.onSearchComplete();
							opening = true;
						}
					}
				}
			}
		}
	}

	/**
	 * Runs its own looper and handles every result from the receiver and the timers. An arg1 of 0
	 * carries a decoded frame in obj, 20 means the channel dropped, and anything else is an error
	 * code. handleMessage takes stateLock on entry, and every branch must release it exactly once.
	 * Branches that call out to reconnect or close release it first, and take it again where a
	 * shared unlock follows.
	 */
	private class CtrlThread extends Thread {
		@Override
		public void run() {
			Looper.prepare();
			// A Handler built without a looper binds to this thread's looper. That is why
			// Looper.prepare() has to come first.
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
						CommData recvCommData = (CommData) (msg.obj);
						if (recvCommData == null) {
							Log.e(TAG, "recvCommData==null");
						}
						Log.e(TAG, "Device state:" + BluetoothCommManager.this.getState());
						// Only STATE_SENDING and later states act on a frame. In NONE, CONNECTING
						// and CONNECTED the frame is dropped.
						switch (BluetoothCommManager.this.getState()) {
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
							// In duplex mode the peer may send data while our own frame still
							// waits for its ACK. That data is acknowledged and delivered without
							// leaving STATE_SENDING.
							if (commMode == MODE_DUPLEX && recvCommData.getType() == 68) {
								Log.d(TAG, "in state_sending--MODE_DUPLEX--receive data");
								lastRecvFrameNum = recvCommData.getFrameNumber();
								Log.d(TAG, "recvData framNum=" + lastRecvFrameNum);
								final byte[] dataBuf = new byte[recvCommData.getData()
										.size()];
								for (int i = 0; i < recvCommData.getData().size(); i++) {
									dataBuf[i] = recvCommData.getData().get(i);
								}
								// The ACK carries the received number plus one, so frame 12 is
								// answered with 13, and 65535 wraps to 0 through the short cast.
								// The outgoing counter is saved and restored around the send, so
								// this reply does not shift the numbering of our own frames.
								CommData frame = new CommData((byte) 65, null);
								int LReqCnt = FramePacker.getFrameNumber();
								FramePacker.setFrameNumber((short) (lastRecvFrameNum + 1));
								exchangeData2(frame);
								FramePacker.setFrameNumber((short) LReqCnt);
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

							if (recvCommData.getType() == 65) {
								Log.w(TAG, "received ACK:FrameNum=" + recvCommData.getFrameNumber()
										+ ",last send data framNUM=" + (FramePacker.getFrameNumber() - 8));
								boolean ackMatched;
								// The counter minus 8 is taken as the number of the last frame
								// sent, and the ACK must carry that plus one. With counter 20, the
								// last frame sent is 12 and ACK 13 matches. A counter of 0 to 7
								// means it wrapped: counter 3 gives 65531, which expects ACK
								// 65532, and counter 7 gives 65535, which expects ACK 0.
								if (FramePacker.getFrameNumber() >= 0 && FramePacker.getFrameNumber() <= 7) {
									// the frame counter wrapped around after the last send
									int lastSendNum = 65536 + FramePacker.getFrameNumber() - 8;
									if (recvCommData.getFrameNumber() == 0 && lastSendNum == 65535) {
										ackMatched = true;
									} else if (recvCommData.getFrameNumber() == lastSendNum + 1) {
										ackMatched = true;
									} else {
										ackMatched = false;
									}
								} else if (recvCommData.getFrameNumber() == FramePacker.getFrameNumber() - 8 + 1) {
									ackMatched = true;
								} else {
									ackMatched = false;
								}

								// A matching ACK clears the retry counters and moves to RECVING to
								// await the reply. It also stops the ACK timer and releases the
								// sender blocked on sendCondition.
								if (ackMatched) {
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
									// During a download the result is passed through
									// downloadState. The download waiter is woken here only when
									// downloadError is set.
									if (downloading) {
										downloadState = DownloadState.DOWNLOAD_SEND_OK;
										if (downloadError) {
											downloadCondition.open();
											Log.d(TAG, "mDownLoadCondition open--0");
										}
									} else {
										// Listener callbacks run on new threads throughout, so
										// listener code never runs on this looper thread and
										// cannot hold up later frames.
										new Thread() {
											@Override
											public void run() {
												if (listener != null)
													listener.onSendOK();
											}
										}.start();
									}
								} else if (mFrameIndex >= 3) {
									// A third wrong ACK gives up on the frame. The sender is
									// released, and either error 8 or download error -8 is
									// reported.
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
									// A wrong ACK with retries left rewinds the counter by 8, so
									// the resend goes out under the number of the last frame sent.
									// The counter is restored afterwards. The ACK timer is
									// restarted first, so the resend gets its own deadline.
									Log.e(TAG, "received wrong ACK, resend data");
									int LSndCnt = FramePacker.getFrameNumber();
									FramePacker.setFrameNumber((short) (LSndCnt - 8));
									Log.e(TAG, "resend data framNumber="
											+ FramePacker.getFrameNumber());

									if (ackTimer != null) {
										ackTimer.cancel();
										ackTimer = null;
									}
									ackTimer = new Timer();
									ackTimer.schedule(new AckTimeoutTask(),
											ackTimeout);

									exchangeData2(sendFrame);
									FramePacker.setFrameNumber((short) LSndCnt);
									mFrameIndex++;

								}

							} else if (recvCommData.getType() == 78) {
								// A NAK allows three resends. The next NAK after that, with
								// mFrameCount at 3, gives up.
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
									int LSndCnt = FramePacker.getFrameNumber();
									FramePacker.setFrameNumber((short) (LSndCnt - 8));
									Log.e(TAG, "resend data framNumber="
											+ FramePacker.getFrameNumber());
									if (ackTimer != null) {
										ackTimer.cancel();
										ackTimer = null;
									}
									ackTimer = new Timer();
									ackTimer.schedule(new AckTimeoutTask(),
											ackTimeout);

									exchangeData2(sendFrame);
									FramePacker.setFrameNumber((short) LSndCnt);
									mFrameCount++;

								}
							} else if (recvCommData.getType() != 68
									&& recvCommData.getType() != 77) {
								// Parameter frames and unknown frame types are only logged while
								// sending.
								if (recvCommData.getType() == 80) {
									Log.d(TAG, "receive paramater fram in sending state,abandon");
								} else {
									Log.d(TAG, "unknoe commond,abandon...");
								}
							} else {
								Log.d(TAG, "received data or message in sending state");

								// the peer resent a data frame we already took: acknowledge it again
								if (recvCommData.getType() == 68
										&& mDefaultFrameSize == recvCommData
												.getFrameNumber()) {
									CommData frame = new CommData((byte) 65,
											null);
									int LReqCnt = FramePacker.getFrameNumber();
									FramePacker.setFrameNumber((short) (lastRecvFrameNum + 1));
									exchangeData2(frame);
									FramePacker.setFrameNumber((short) LReqCnt);
								}
							}
							stateLock.unlock();
							break;
						case STATE_RECVING:
							if (recvCommData == null) {
								Log.d(TAG, "recvCommData==null in ctrl thread");
							}
							if (recvCommData.getData() == null) {
								Log.d(TAG, "recvCommData.getData()==null in ctrl thread");
							}

							Log.d(TAG, "SUCCESS STATE_RECVING");
							// Updated for every frame type, including ACK, NAK and parameter
							// frames, not only for data.
							lastRecvFrameNum = recvCommData.getFrameNumber();
							Log.d(TAG, "SUCCESS STATE_RECVING,FrameNum= " + lastRecvFrameNum);
							// ACK, NAK and parameter frames carry nothing to deliver here. If
							// closed is set, it is cleared and the state returns to CONNECTED.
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
									// During a download the data is copied into downloadBuffer
									// starting at index 0. The buffer must be at least as long as
									// the frame's data, and bufferPos is set to that length
									// afterwards.
									if (downloading) {
										downloadBuffer[i] = recvCommData.getData().get(i);
									}
								}

								// The ACK is sent even for a repeated frame, so the peer stops
								// resending it.
								CommData frame = new CommData((byte) 65,
										null);
								int LReqCnt = FramePacker.getFrameNumber();
								FramePacker
										.setFrameNumber((short) (lastRecvFrameNum + 1));
								exchangeData2(frame);
								FramePacker.setFrameNumber((short) LReqCnt);

								// A repeated frame number means the peer missed our earlier ACK.
								// The frame is acknowledged but not delivered a second time.
								if (lastRecvFrameNum == mDefaultFrameSize) {
									Log.d(TAG,
											"received same fram,but we have received it last time,abandon it now");
									resetAfterOpen();
									stateLock.unlock();
								} else {
									mDefaultFrameSize = lastRecvFrameNum;

									resetAfterOpen();

									if (blockTimer != null) {
										blockTimer.cancel();
										blockTimer = null;
									}

									// The lock is released here, before the download waiter is
									// woken and callbacks are started. This branch does not unlock
									// again.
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
										// In master-slave mode, only a reply to an outstanding
										// exchange is delivered. Clearing connectPending lets
										// exactly one data frame through per request. Duplex mode
										// delivers every new frame.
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
								// A message frame aborts a download with -9. Otherwise it is
								// delivered like data, but in master-slave mode connectPending is
								// left set.
								if (closed) {
									Log.d(TAG, "lastStateIsConnected=true,set it false--3");
									closed = false;
								}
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
								// Any other frame type while receiving stops the timers, resets
								// the state, and reports error 11 or download error -9.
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
							// A 'C' reply confirms the cancel. Any other reply resends the 'C'
							// frame with a fresh 1000 ms deadline. Once cancelFailCount exceeds 2,
							// error 13 or download error -10 is reported.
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
									ackTimeout = 1000;
									CommData frame = new CommData(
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
							// An 'S' reply, or the third failed reply, releases whoever waits on
							// closeSignal.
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
									CommData frame = new CommData(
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

							// Runs after either branch above, with stateLock already released. Any
							// outcome of a shutdown ends a download with DOWNLOAD_ERROR.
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
						// timeoutLock is held across the switch and the reconnect. The send-error
						// reconnect path takes the same lock, so the two reconnects cannot
						// overlap.
						synchronized (timeoutLock) {
						switch (BluetoothCommManager.this.getState()) {
						case STATE_NONE:
							lastError = STATE_NONE;
							stateLock.unlock();
							break;
						case STATE_CONNECTING:
							// A drop while connecting records the failure and wakes the thread
							// waiting on disconnectCondition.
							connectSucceeded = false;
							stateLock.unlock();
							disconnectCondition.open();
							lastError = STATE_CONNECTING;
							break;
						case STATE_CONNECTED:
							// When connected is false, the device was already closed and there is
							// nothing to tear down.
							if (connected == true) {
								if (connectThread != null) {
									connectThread.cancel();
									connectThread = null;
								}
								if (connectThread2 != null) {
									connectThread2.cancel();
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
								// getLooper() is this handler's own looper, so quitting it ends
								// CtrlThread once this message returns. callbackHandler was nulled
								// above so no new work is posted to it.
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
									connectThread.cancel();
									connectThread = null;
								}
								if (connectThread2 != null) {
									connectThread2.cancel();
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
								// Releases the sender blocked on sendCondition, so it stops
								// waiting on a dropped channel.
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
									connectThread.cancel();
									connectThread = null;
								}
								if (connectThread2 != null) {
									connectThread2.cancel();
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
									connectThread.cancel();
									connectThread = null;
								}
								if (connectThread2 != null) {
									connectThread2.cancel();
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
							// During shutdown a drop counts as completion, so closeSignal is
							// opened as if the 'S' reply had arrived.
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
						// Master-slave mode reconnects when the drop hit SENDING or RECVING,
						// duplex mode only for SENDING. Any other state, or a failed reopen,
						// reports error 20 or download error -11. The path that does not reconnect
						// also closes the resources.
						if (commMode == MODE_MASTERSLAVE) {
							Log.d(TAG, "MODE_MASTERSLAVE--mDeviceState_temp ="
									+ lastError);
							if (lastError == STATE_SENDING
									|| lastError == STATE_RECVING) {
								// Saved so the state from before the drop can be restored after a
								// successful reopen.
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
								closeResource();
							}
						} else if (commMode == MODE_DUPLEX) {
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

						// arg1 becomes both the error code and the detail code. It only reaches
						// the listener through onError while receiving.
						errInfo.setErrorCode(msg.arg1);
						errInfo.setDetailCode(msg.arg1);

						int istateCommand = 0;
						// code 7: frame format error, restart frame parsing
						if (msg.arg1 == 7) {
							Log.e(TAG, "ctrlThead--FRAMEFORMAT ERROR,code=" + msg.arg1);
							// The parser is reset under bufferLock. The frame number is read from
							// the old decoder before it is replaced, so a NAK can name it.
							synchronized (bufferLock) {
								frameState = FrameState.STX;
								receiveBuffer.clear();
								frameBuffer.clear();

								istateCommand = frameBuffer2.getFrameNumber();
								Log.e(TAG, "ctrlThead--FRAMEFORMAT ERROR,frameNum =" + istateCommand);
								frameBuffer2 = new FrameDecoder();
								frameChecksum = 0;
							}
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
							if (msg.arg1 == 7) {
								Log.d(TAG, "STATE_CONNECTED--lrcError=" + lrcError);
								// A NAK numbered received plus one is sent only when lrcError was
								// set. Clearing the flag makes one bad frame yield one NAK.
								if (lrcError) {
									Log.d(TAG, "STATE_CONNECTED--LRC ERROR,send NAK");
									CommData frame = new CommData(
											(byte) 78, null);
									int LReqCnt = FramePacker.getFrameNumber();
									FramePacker.setFrameNumber((short) (istateCommand + 1));
									exchangeData2(frame);
									FramePacker.setFrameNumber((short) LReqCnt);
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

								// A timeout notifies onTimeout for an outstanding master-slave
								// exchange, then still falls through to the resend logic below.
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

							// Any error while sending, including code 5 from the ACK timer,
							// escalates in steps. Errors 1 to 3 resend the frame (mFrameCount 0 to
							// 3). Error 4 reconnects and resends. Error 5 resends again
							// (mErrorCode 0 to 1). Error 6 closes with error 20. mFrameCount is
							// shared with the NAK count, so NAKs bring the reconnect step forward.
							if (mFrameCount < 3 && !connectAttempted) {
								Log.e(TAG, "timeout, resend data");
								int LSndCnt = FramePacker.getFrameNumber();
								FramePacker.setFrameNumber((short) (LSndCnt - 8));
								Log.e(TAG, "resend data framNumber="
										+ FramePacker.getFrameNumber());
								if (ackTimer != null) {
									ackTimer.cancel();
									ackTimer = null;
								}
								ackTimer = new Timer();
								ackTimer.schedule(new AckTimeoutTask(),
										ackTimeout);
								exchangeData2(sendFrame);
								FramePacker.setFrameNumber((short) LSndCnt);

								mFrameCount++;
							} else if (!connectAttempted) {
								mFrameCount = 0;
								resetAfterOpen();
								Log
										.d(TAG, "STATE_SEND - Recv timeout SendData Times too many!- stopResolve");
								Log.d(TAG, "send open 7");
								sendCondition.open();

								// stateLock is released during the reconnect and taken again at
								// the end of this branch, because the case ends with an unlock.
								stateLock.unlock();
								int reconnectResult;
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
									int LSndCnt = FramePacker.getFrameNumber();
									FramePacker.setFrameNumber((short) (LSndCnt - 8));
									Log.e(TAG,
											"reconnect successful--resend data framNumber="
													+ FramePacker.getFrameNumber());
									if (ackTimer != null) {
										ackTimer.cancel();
										ackTimer = null;
									}
									ackTimer = new Timer();
									ackTimer.schedule(new AckTimeoutTask(),
											ackTimeout);

									exchangeData2(sendFrame);
									FramePacker.setFrameNumber((short) LSndCnt);
								}
								stateLock.lock();	
								Log.d(TAG, "set reconnected=true--1");
								// Set whether or not the reopen succeeded, so the next errors go
								// to the mErrorCode steps.
								connectAttempted = true;
							} else if (mErrorCode >= 1) {
								// After the reconnect and one more resend, the next error gives
								// up. It sets state NONE, stops the timers, quits the broadcast
								// thread and unregisters the ACL receiver.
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
								// unregisterReceiver throws IllegalArgumentException for a
								// receiver that is not registered. It is caught so the teardown
								// continues.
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
								// closeResource runs without stateLock. The lock is taken again so
								// the shared unlock at the end of the case stays balanced.
								stateLock.unlock();
								closeResource();
								stateLock.lock();
							} else {
								Log.e(TAG, "reconnect successful--timeout, resend data");
								int LSndCnt = FramePacker.getFrameNumber();
								FramePacker.setFrameNumber((short) (LSndCnt - 8));
								Log.e(TAG,
										"reconnect successful--resend data framNumber="
												+ FramePacker.getFrameNumber());
								if (ackTimer != null) {
									ackTimer.cancel();
									ackTimer = null;
								}
								ackTimer = new Timer();
								ackTimer.schedule(new AckTimeoutTask(),
										ackTimeout);
								exchangeData2(sendFrame);
								FramePacker.setFrameNumber((short) LSndCnt);

								mErrorCode++;
							}
							stateLock.unlock();
							break;
						case STATE_RECVING:
							if (msg.arg1 == 7) {
								Log.d(TAG, "STATE_RECVING--lrcError=" + lrcError);
								if (lrcError) {
									Log.d(TAG, "STATE_RECVING--LRC ERROR,send NAK");
									CommData frame = new CommData(
											(byte) 78, null);
									int LReqCnt = FramePacker.getFrameNumber();
									FramePacker.setFrameNumber((short) (istateCommand + 1));
									exchangeData2(frame);
									FramePacker.setFrameNumber((short) LReqCnt);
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

								// A timeout while awaiting a reply sets scanDone. It ends a
								// download with -12, and calls onTimeout once per master-slave
								// exchange. In duplex mode a timeout is not reported. Other errors
								// give download error -14, or onError with the arg1 code.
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
							// Mirrors the cancel handling for frames: the 'C' frame is resent
							// until cancelFailCount exceeds 2.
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
								CommData frame = new CommData(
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
							// Mirrors the shutdown handling for frames, except that a download
							// waiter is woken only after the third failure.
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
								CommData frame = new CommData(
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
			// Blocks until the disconnect branch quits this looper.
			Looper.loop();
		}
	} 
}
