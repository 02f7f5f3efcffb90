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
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BluetoothCommManager extends CommunicationManagerBase{

	
	private static final String TAG="BluetoothCommManager";
	public static final int ERROR_OPEN_FAILED = -2;
	public static final int ERROR_TIMEOUT = -4;
	public static final int ERROR_CODE_MINUS_12 = -12;
	public static final int ERROR_CODE_MINUS_13 = -13;
	
	public static final String EXTRA_PAIRING_VARIANT ="android.bluetooth.device.extra.PAIRING_VARIANT";
	
	/**
	 * These flags are static, so they are shared by every instance of this class.
	 */
	private static boolean ConnectReceiverRegistered = false;
	private static boolean pairingRequested = false;
	private static boolean closing = false;
	private Lock mStateLock = null;
	private boolean pairingInProgress = false;
	
	private BluetoothAdapter mAdapter;
	private static BluetoothDevice connectedDevice = null;
	private boolean connectSucceeded = false;

	private ConnectThread connectThread;
	private boolean connectFailed = false;
	private boolean lrcError = false;

	
	private boolean bluetoothEnabled;
	private ConditionVariable enableCondition;
    private BluetoothAdapter defaultAdapter;
	
	// Receives adapter state changes while Bluetooth is being switched on
	private final BroadcastReceiver stateReceiver;
	
	
	
	private static final int ACK_TIMEOUT = 5;
	private static final int BLOCK_TIMEOUT = 14;

	
	private ArrayList<Byte> receiveBuffer3;
	private FrameState frameState;
	private ArrayList<Byte> frameBuffer;
	
	private byte frameChecksum;
	private Object bufferLock;
	private Object ackLock;
	private boolean scanDone;
	private boolean newSession;
	private FrameBuffer frameBuffer2;
	private boolean blockTimerEnabled;
	private int lastError;
	
	/**
	 * These states follow the field order of a received frame; the number and length fields are
	 * read high byte first.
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
	 * Opens the link to the device whose address is deviceName and holds mStateLock for the whole
	 * attempt, so every return path must unlock it first. Returns 0 if already connected or on
	 * success, -1 if the address is rejected, and ERROR_OPEN_FAILED for any other failure.
	 */
	private synchronized int openDevice2(String deviceName)
	{	
		mStateLock.lock();
		if (connected)
		{
			mStateLock.unlock();
			
		} 
		else 
		{
			Log.d(TAG, "opening device ForReconnect" + deviceName);
			
			// The frame parser is reset under bufferLock so a new session never parses bytes left
			// from the old one.
			synchronized (bufferLock) {
				frameState = FrameState.STX;
				receiveBuffer3.clear();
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
			
			// Only a MAC address string in the form accepted by checkBluetoothAddress is allowed.
			if (!BluetoothAdapter.checkBluetoothAddress(deviceName)) 
			{
				Log.e(TAG, "bluetooth device is not legal," + deviceName);
				mStateLock.unlock();
				return -1;
			}
			
			mAdapter = defaultAdapter;
			
			BluetoothDevice device = mAdapter.getRemoteDevice(deviceName); 
			connectedDevice = device;
			if (!mAdapter.isEnabled()) 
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
					// The receiver is registered before enable() so the state change cannot be
					// missed. Broadcasts arrive on their own thread because this thread is about
					// to block on enableCondition.
					appContext.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), null, enableHandler);
				}catch(IllegalStateException e)
				{
					e.printStackTrace();
					Log.e(TAG, "IllegalStateException--1-6-");
					broadcastThread.quit(); 
					mStateLock.unlock();
					return ERROR_OPEN_FAILED;
				}
				catch (Exception e)
				{
					e.printStackTrace();
					Log.e(TAG, "registerReceiver-unknow Exception catched--18--");
					broadcastThread.quit(); 
					mStateLock.unlock();
					return ERROR_OPEN_FAILED;
				} 
				if (!mAdapter.enable())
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
					mStateLock.unlock();
					return ERROR_OPEN_FAILED;
				}
				// This waits up to 10 s. Success is decided afterwards by bluetoothEnabled, not by
				// whether the wait timed out.
				enableCondition.block(10000);	
				// close() resets the condition so the next open waits again instead of passing
				// straight through.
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
					mStateLock.unlock();
					return ERROR_OPEN_FAILED;
					
				}
			}
			//If it is already scanning, then cancel it.
			if (mAdapter.isDiscovering()) 
			{
				Log.e(TAG, "is discovering, cancelDisCovery");
				mAdapter.cancelDiscovery();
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
				mStateLock.unlock();
				
				return ERROR_OPEN_FAILED;
				
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Log.e(TAG, "registerReceiver-unknow Exception catched--19--");
				broadcastThread.quit();
				mStateLock.unlock();
				
				return ERROR_OPEN_FAILED;
				
			}
			pairingInProgress = false;
			Log.d(TAG, "opendeviceForReconnect()--ConnectStateReceiverRegistered=" +ConnectReceiverRegistered);
			// The flag is static, so the disconnect receiver is registered once across instances.
			// Any earlier registration is removed first; IllegalArgumentException just means none
			// existed.
			if (!ConnectReceiverRegistered )
			{
				
				try
				{
					appContext.unregisterReceiver(aclDisconnectReceiver);
					ConnectReceiverRegistered = false;
				}catch (java.lang.IllegalArgumentException e)
				{
					Log.d(TAG, "Receiver not registered--10--");
				} catch (Exception e)
				{
					Log.d(TAG, "--unknown Exception catched--51--");
				}

			
				broadcastThreadConnect = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
				broadcastThreadConnect.start(); 	
				broadcastHandlerConnect = new Handler(broadcastThreadConnect.getLooper());
				IntentFilter ConnectStateRequest = new IntentFilter();

				ConnectStateRequest.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
				ConnectStateRequest.setPriority(Integer.MAX_VALUE);
				try
				{
					appContext.registerReceiver(aclDisconnectReceiver, ConnectStateRequest, null, broadcastHandlerConnect);
				}catch(IllegalStateException e)
				{
					e.printStackTrace();
					Log.e(TAG, "IllegalStateException--3-6-");
					// If this registration fails, the pairing receiver registered just above is
					// also removed, so nothing stays registered.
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
					
					broadcastThreadConnect.quit();
				
					mStateLock.unlock();
					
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
					broadcastThreadConnect.quit();
					mStateLock.unlock();
					
					return ERROR_OPEN_FAILED;
					
				}
				ConnectReceiverRegistered = true;
			}
			connectSucceeded = false;
			connectThread = new ConnectThread(device);
			connectThread.start();
		
			notifyState(EXCHANGE_PREPARING);
			// This blocks up to 60 s while still holding mStateLock. connectSucceeded is read only
			// after the wait ends.
			pairingCondition.block(60000);
			pairingCondition.close();
			// The pairing receiver is needed only while connecting, so it is removed on both
			// outcomes.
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
				// connected becomes true only after both worker threads have been started.
				connected = true;
				disconnecting = false;
				Log.e(TAG, "connecting bluetooth success");
				notifyState(EXCHANGE_PREPARED);
				mStateLock.unlock();

			} 
			else
			{
				// The failure path removes the disconnect receiver and clears the static flag so
				// the next open registers it again.
				if (broadcastThreadConnect != null)
				{
					broadcastThreadConnect.quit();
					broadcastThreadConnect = null;
				}
				else
				{
					Log.d(TAG, "broadcastThreadConnect=null");
				}
				try
				{
					appContext.unregisterReceiver(aclDisconnectReceiver);
					ConnectReceiverRegistered = false;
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
				mStateLock.unlock();
				
				return ERROR_OPEN_FAILED;
			}
		}
		
		return 0;

	
	}
	private int exchangeData3(List<Byte> buffer,long timeoutMs) {
		mStateLock.lock();
		Log.e(TAG, "exchange timeout:" + timeoutMs);
		if (!connected) 
		{
			Log.e(TAG, "exhangeData Device is not open");
			mStateLock.unlock();
			return ERROR_OPEN_FAILED;
		} 
		else if (disconnecting) 
		{
			Log.e(TAG, "exchanging data,can't enter exchanging data");
			mStateLock.unlock();
			return -1;

		} 
		else
		{
			sendStartTime = System.currentTimeMillis();
			Log.d(TAG, "Enter Sending!");
			// The disconnecting flag marks an exchange in progress; a second call made while it is
			// set returns -1.
			disconnecting = true;
			
			notifyState(EXCHANGE_START);

			int length = buffer.size();
			byte[] bufferToSend = new byte[length];
			for (int i = 0; i < buffer.size(); i++)
			{
				bufferToSend[i] = buffer.get(i).byteValue();
			}

			// One extra second of ack wait per full 3072 bytes
			mAckTimeout = ((buffer.size()/3072) * 1000) + 1500;

			Log.d(TAG, "mAckTimeout = " + mAckTimeout);
			
			if (ackTimer != null)
			{
				ackTimer.cancel();
				ackTimer = null;
			}
			
			// Any earlier ack timer is cancelled, so only one is ever pending. For example, 7000
			// bytes gives 7000/3072 = 2, so 2*1000+1500 = 3500 ms; anything under 3072 bytes gets
			// 1500 ms.
			ackTimer = new Timer();
			ackTimer.schedule(new AckTimeoutTask(), mAckTimeout);

			// The block timeout is never shorter than the ack timeout. A caller value of 1000 ms
			// with a 1500 ms ack timeout yields 1500 ms.
			mBlockTimeout = timeoutMs > mAckTimeout ? timeoutMs : mAckTimeout; 
			
			// The block timer is armed only when blockTimerEnabled is set; otherwise only the ack
			// timer runs.
			if (blockTimerEnabled)
			{
				if (blockTimer != null)
				{
					blockTimer.cancel(); 
					blockTimer = null;
				}
			
				blockTimer = new Timer();
				blockTimer.schedule(new BlockTimeoutTask(), mBlockTimeout);
			}			

			mSendFrame = new Frame((byte) 68, buffer);
			
			exchangeData2(mSendFrame);
			mSendFrameBlockCondition.close();
			// The state lock is released before blocking because AckTimeoutTask and
			// BlockTimeoutTask both take mStateLock; holding it here would stop them from posting.
			mStateLock.unlock();
			Log.w(TAG, "mSendFrameBlockConditione block");
			// This waits with no timeout and returns 0 once the condition is opened elsewhere, so
			// the outcome of the exchange is not in the return value.
			mSendFrameBlockCondition.block();
			Log.e(TAG, "mSendFrameBlockConditione block and close...");
			return 0;
		}
	}
		
	private enum DownloadState{
		DOWNLOAD_START,
		DOWNLOAD_END,
		DOWNLOAD_SEND_OK,
		DOWNLOAD_RECEIVE,
		DOWNLOAD_TIMEOUT,
		DOWNLOAD_ERROR
	}
	
	private class ScanTimeoutTask extends TimerTask 
    {
        public void run()
        {	
        	Log.e(TAG, "ScanTimeoutTask--run()");
        	abortConnect();
        }
    }
	
	
	/**
	 * Posts ACK_TIMEOUT in arg1 to callbackHandler when the handler is set; otherwise it does
	 * nothing.
	 */
	private class AckTimeoutTask extends TimerTask 
    {
        public void run()
        {	
        	mStateLock.lock();
			if (callbackHandler != null) 
			{
				Message msg = callbackHandler.obtainMessage();
				msg.arg1 = ACK_TIMEOUT;
				msg.obj = null;
				msg.sendToTarget();
			}
			mStateLock.unlock();
        }
    }	
	
	private class BlockTimeoutTask extends TimerTask
    {
        public void run()
        {	
        	// Locks are taken in the order timeoutLock, then mStateLock.
        	synchronized (timeoutLock) 
        	{
        		mStateLock.lock();
    			if (callbackHandler != null) 
    			{
    				Message msg = callbackHandler.obtainMessage();
    				msg.arg1 = BLOCK_TIMEOUT;
    				msg.obj = null;
					msg.sendToTarget();
    			}
    			mStateLock.unlock();
				
			}
			
        }
    }	
	
	private static Context appContext;
	private Lock dataLock = null;
	private ConditionVariable pairingCondition = null; 
	
	/**
	 * These are defaults only; exchangeData3 overwrites both values for each exchange.
	 */
	private long mAckTimeout = 1000;
	private long mBlockTimeout = 5000;
	
	private HandlerThread broadcastThread = null;
	private Handler broadcastHandler = null;
	
	private HandlerThread broadcastThreadConnect = null;
	private Handler broadcastHandlerConnect = null;
	
	private CtrlThread ctrlThread = null;
	private UnpackThread unpackThread = null;
    private boolean connected = false;
    private boolean disconnecting = false;
    
    
    private ConditionVariable mSendFrameBlockCondition = null;
    private Frame mSendFrame = null;
    
    private Timer ackTimer = null;
    private Timer blockTimer = null;
    
    private long sendStartTime = 0;
    

    
	private BroadcastReceiver pairingReceiver;

	/**
	 * These are the state codes passed to notifyState, in the order one open and exchange goes
	 * through them.
	 */
	private final static int EXCHANGE_UNPREPARED = 0;
	private final static int EXCHANGE_PREPARING = 1;
	private final static int EXCHANGE_PREPARED = 2;
	private final static int EXCHANGE_START = 3;
	
}
