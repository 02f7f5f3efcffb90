package com.landicorp.liu.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Message;
import android.util.Log;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.UUID;

// Part of the BluetoothCommManager class. This part holds the nested connect thread that
// opens an RFCOMM socket to the device, retrying with different socket methods and sleep
// times, and then sends the connection parameters.
// Members used here and declared in other parts:
//   private static Handler callbackHandler
//   private Lock stateLock
//   public synchronized void abortConnect()
//   private class ConnectedThread extends Thread, with public void cancel2()
//   ConnectThread2: public void cancel3()
public class BluetoothCommManager extends CommunicationManagerBase {
	/**
	 * Tag used by every log line in this class, including the nested threads.
	 */
	private static final String TAG = "BluetoothCommManager";

	public static final int MESSAGE_READ = 2;

	public static final int ERR_GENERIC = -1;

	public static final int 	ERROR_OPEN_FAILED			=	-2;
	public static final int		ERROR_TIMEOUT				=	-4;
	public static final int		ERROR_BLUETOOTH_DISABLED	=	-12;

	/**
	 * Shares the value -1 with ERR_GENERIC, so a caller cannot tell the two apart by value.
	 */
	public static final int ERR_NO_ADAPTER = -1;

	public static final String EXTRA_PAIRING_VARIANT = "android.bluetooth.device.extra.PAIRING_VARIANT";

	private static Context appContext = null;

	/**
	 * Standard Serial Port Profile UUID; every socket created from a service record uses it.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// socket method (1, 2 or 3) of the last successful connect
	private static int mRetryCount = 0;

	private boolean connectSucceeded = false;
	private ConditionVariable connectCondition = null;
	private boolean connectFailed = false;
	private ConnectThread2 connectThread = null;
	private ConnectedThread connectThread2 = null;
    private boolean bondStateChanged;
    private boolean bondedLastTime = false;
    private boolean userBreak;
    // RfComm method, sleep time in ms and pairing flag, as saved in the parameter file
    private short mFrameNumHi = -1;
    private short mFrameNumLo = -1;
    private short mFrameType = -1;

	private enum DownloadState {
		DOWNLOAD_START,
		DOWNLOAD_END,
		DOWNLOAD_SEND_OK,
		DOWNLOAD_RECEIVE,
		DOWNLOAD_TIMEOUT,
		DOWNLOAD_ERROR
	}

	private enum FrameParseState {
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
	 * When the scan timer fires, the pending connect is aborted.
	 */
	private class ScanTimeoutTask extends TimerTask {
		@Override
		public void run() {
			Log.e("BluetoothCommManager", "ScanTimeoutTask--run()");
			abortConnect();
		}
	}

	/**
	 * Posts arg1 = 5 under stateLock when the ack timer fires. Nothing is sent while
	 * callbackHandler is null.
	 */
	private class AckTimeoutTask extends TimerTask {
		@Override
		public void run() {
			stateLock.lock();
			if (callbackHandler != null) {
				Message msg = callbackHandler.obtainMessage();
				msg.arg1 = 5;
				msg.obj = null;
				msg.sendToTarget();
			}
			stateLock.unlock();
		}
	}

	/**
	 * Tries to connect to one device. The saved socket method and sleep time go first, then
	 * methods 1, 3 and 2 in that order. Each method is tried at most once per run. The outcome is
	 * signalled through connectCondition and the connectSucceeded field.
	 */
	private class ConnectThread2 extends Thread {
		private BluetoothSocket socket;

		private final BluetoothDevice device;
		private int method1Tried = 0;
		private int method2Tried = 0;
		private int method3Tried = 0;

		/**
		 * If creating the socket throws, socket stays null and run() skips straight to the
		 * fallback methods.
		 */
		public ConnectThread2(BluetoothDevice dev) {
			BluetoothSocket tmp = null;
			device = dev;

			try {
				tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);
			} catch (IOException e) {
			}
			socket = tmp;
		}

		@SuppressLint("NewApi")
		@Override
		public void run() {

			Log.i(TAG, "BEGIN ConnectThread ");
			// This local shadows the outer boolean field, which is reached only through
			// BluetoothCommManager.this.
			int connectSucceeded = 0;
			// The user break is checked before any sleep, and again after each 1 s pause between
			// stages.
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
				// Only 1000 selects the short-delay path. Any other value, including the initial
				// -1, waits 3 s.
				if (mFrameNumLo == 1000) {
					// Start connect mmSocket
					try {
						Log.d(TAG, "BEGIN mmSocket.connect()--0--sleep 1s--par file indicate sleep 1s");
						// A device that needs pairing and was not bonded last time gets 3 s
						// instead of 1 s.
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
						// If several methods were tried, the first set flag wins: 1 before 2
						// before 3.
						if (method1Tried == 1) {
							mRetryCount = 1;
						} else if (method2Tried == 1) {
							mRetryCount = 2;
						} else if (method3Tried == 1) {
							mRetryCount = 3;
						}
						// Writes 1000 back so that the saved parameters keep the short delay.
						mFrameNumLo = 1000;
						BluetoothCommParam param = new BluetoothCommParam(mFrameNumHi, mFrameNumLo, mFrameType);
						if (!initBluetooth(appContext, param)) {
							Log.e(TAG, "saveBluetoothCommParameterToFileSystem() failed");
						}
						connectSucceeded = 1;
					} catch (IOException e) {

						Log.e(TAG, "connect failed--1--IOException--message=" + e.getMessage());

						// Every failed attempt calls cancel3 on the current connect thread before
						// the next try.
						if (connectThread != null) {
							connectThread.cancel3();

						}
						// "Host is down" ends all further attempts and reports failure at once.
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

					// Returns without opening connectCondition and without clearing connectThread.
					if (connectFailed) {
						Log.e(TAG, "openFailedReturned,setup thread now return--1");
						return;
					}

					// The first attempt always used the constructor's socket. The retry below
					// rebuilds the socket with the saved method and waits 3 s.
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

							// Values other than 1, 2 or 3 fall back to the method 1 call.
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
								// Success only after the 3 s wait saves 3000, so the next run
								// starts on the long-delay path.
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
					// Path for a saved sleep time other than 1000: one attempt after 3 s, with no
					// retry here.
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
			// The method 1 fallback runs only on API level 10 or later. It is skipped when the
			// bond state has changed.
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
				// Skipped if method 1 was already used by the retry above.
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
								// Saves method 1 with a 1000 ms delay, although this attempt
								// waited 3 s.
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
			// The method 3 stage runs whatever the API level, unless the bond state has changed.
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
				
				if (method3Tried == 0) {
					Log.d(TAG, "try connect--RfCommMethod=3--sleep 3s ");

					try {
						Log.d(TAG, "RfCommMethod=3 ");
						// Same call as the constructor's, but on a fresh socket.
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
			// The method 2 stage is last and is skipped once method 2 has been tried.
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
								// Success here leaves mFrameNumHi, mFrameNumLo and the saved
								// parameters as they were. The frame sent below then carries the
								// values from before this stage.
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

			// Every path except the connectFailed returns ends by opening connectCondition, so the
			// waiting caller wakes up.
			if (connectSucceeded == 0) {
				Log.e(TAG, "connect failed");
				connectThread = null;
				BluetoothCommManager.this.connectSucceeded = false;
				connectCondition.open();
			} else {
				Log.i(TAG, "connect ok");
				connectThread = null;
				// A running connected thread is cancelled before the new socket is handed over.
				// Only one such thread is kept.
				if (connectThread2 != null) {
					connectThread2.cancel2();
					connectThread2 = null;
				}
				connectThread2 = new ConnectedThread(socket);
				connectThread2.start();
				
				try {
					// Gives the new connected thread 100 ms to start before the parameter frame is
					// sent.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Tell the device the socket method, sleep time and phone model that worked
				if(!bondStateChanged){
					Log.d(TAG, "send PARAMATER");
					List<Byte> DataBytes = new ArrayList<Byte>();
					byte rfCommMethod = (byte) mFrameNumHi;
					// The sleep time is sent big-endian: 3000 = 0x0BB8 gives the bytes 0x0B and
					// 0xB8.
					byte sleepTemeHi = (byte) ((mFrameNumLo >> 8)&0xFF);
					byte sleepTemeLow = (byte) (mFrameNumLo&0xFF);
					String phoneModel = Build.MODEL;
					Log.d(TAG,"phoneModel ="+phoneModel+",rfCommMethod = "+rfCommMethod+",sleepTemeHi="+(sleepTemeHi&0xFF)+",sleepTemeLow="+(sleepTemeLow&0xFF));
					DataBytes.add(rfCommMethod);
					DataBytes.add(sleepTemeHi);
					DataBytes.add(sleepTemeLow);
					// Payload layout: method byte, sleep-time high byte, sleep-time low byte, then
					// the model string in the platform default charset. For example, method 1 with
					// 3000 ms starts 0x01 0x0B 0xB8.
					for(int i=0;i<phoneModel.getBytes().length;i++){
						DataBytes.add(phoneModel.getBytes()[i]);
					}
					// Frame type 0x50 carries the connection parameters.
					Frame frame = new Frame((byte)0x50, DataBytes);
					//send PARAMATER
					exchangeData2(frame);
				}
				// The success flag is set only after the frame is handed to exchangeData2, and
				// before connectCondition is opened.
				BluetoothCommManager.this.connectSucceeded = true;
				connectCondition.open();
			}
		}

	}


}
