package com.landicorp.liu.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import com.landicorp.robert.comm.api.CommunicationCallback;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

public class BluetoothCommManager extends CommunicationManagerBase {
  public static final String EXTRA_PAIRING_VARIANT = "android.bluetooth.device.extra.PAIRING_VARIANT";
  public static final int MESSAGE_READ = 2;
  public static final int ERROR_TIMEOUT = -4;
  public static final int ERROR_OPEN_FAILED = -2;
  private final static String TAG = "BluetoothCommManager";
  public static final int ERR_GENERIC = -1;
  private static final UUID SPP_UUID = UUID
          .fromString("00001101-0000-1000-8000-00805F9B34FB");
  private static Context appContext;
  private static boolean pairingInProgress = false;
  private static Handler callbackHandler = null;
  private static int lastNeedPair = 0;

  private enum DownloadState {DOWNLOAD_START, DOWNLOAD_END, DOWNLOAD_SEND_OK, DOWNLOAD_RECEIVE, DOWNLOAD_TIMEOUT, DOWNLOAD_ERROR}

  ;
  private Lock dataLock = null;
  private CommunicationCallback listener = null;
  private short mFrameNumHi = -1;
  private short mFrameNumLo = -1;
  private short mFrameType = -1;
  private Handler ackHandler = null;
  private BluetoothCommParam commParam = null;
  private boolean closeRequested = false;
  private Object ackLock;
  private class SetupConnectionThread extends Thread {
    private final BluetoothDevice device;
    private BluetoothSocket socket;
    private int method1Tried;
    private int method2Tried;
    private int method3Tried;

    @SuppressLint("NewApi")
    public SetupConnectionThread(BluetoothDevice device) {
      this.device = device;
      method1Tried=0;
      method2Tried=0;
      method3Tried=0;
      // If no parameters come back for this context, the values are read from the commParam field
      // instead.
      BluetoothCommParam bp=getCommParam(appContext);
      if(bp==null)
      {
    	  Log.d(TAG, "load par from FileSystem failed, load it from base table");
      	mFrameNumHi = commParam.XCP_getRfCommMethod();
      	mFrameNumLo = commParam.XCP_getSleepTime();
      	mFrameType = commParam.XCP_getNeedPair();
    	Log.d(TAG,"phone model="+Build.MODEL+",RfCommMethod="+mFrameNumHi+",sleepTime="+mFrameNumLo+",needPair="+mFrameType);
      	// lastNeedPair is static, so it keeps the value from the most recently built thread across
      	// all instances.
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
      // Below API level 10, method 3 is forced and overrides whatever value was loaded above.
      if (Build.VERSION.SDK_INT < 10) {//低于android2.3.3
          Log.d(TAG, "Build.VERSION.SDK_INT<10,use RfCommMethod 3");
    	  mFrameNumHi = 3;
      }
      try {
        // Methods 1, 2 and 3 choose how the socket is built. Any other value falls through to
        // method 1.
        if(mFrameNumHi == 1)
        {
        	Log.d(TAG,"RfCommMethod=1,phone model="+Build.MODEL);
        	// Each tried flag is set before its create call, so it records the attempt even if
        	// creation throws.
        	method1Tried = 1;
          tmp = BluetoothUtils.createSocketWithUuid(device.getClass(), device, SPP_UUID);
        }else if(mFrameNumHi == 2)
        {
        	Log.d(TAG,"RfCommMethod=2,phone model="+Build.MODEL);
        	//反射方法
        	method2Tried = 1;
          tmp = BluetoothUtils.createSocketOnChannel(device.getClass(), device, 6);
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
        	// The value is rewritten to 1 so that later reads show the method that was actually
        	// used.
        	mFrameNumHi = 1;
          tmp = BluetoothUtils.createSocketWithUuid(device.getClass(), device, SPP_UUID);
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
      // If any caught exception occurred, tmp is still null here, so socket may be null after
      // construction.
      socket = tmp;
    }

    public void cancel3() {
      try {
        Log.d(TAG, "SetupConnectionThread--cancel()");

        // While pairingInProgress is true, the reader thread is inside a blocking read and holds
        // dataLock. Closing without the lock is what unblocks it, whereas waiting for the lock
        // would stall.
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
            // The wait is bounded at one second. The socket is closed even if the lock was not
            // obtained, and it is unlocked only if it was.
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
        // The error 20 callback runs on a new thread rather than on the thread that called cancel.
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

  }

  private class ScanTimeoutTask extends TimerTask {

    public void run() {
      // This runs on the Timer thread, not on the caller's thread.
      Log.e("BluetoothCommManager", "ScanTimeoutTask--run()");
      abortConnect();

    }
  }

  private enum FrameState {STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX}

  private class ExchangeThread extends Thread {
    private final OutputStream outputStream;
    private final InputStream inputStream;
    private BluetoothSocket socket;

    public ExchangeThread(BluetoothSocket bluetoothSocket) {
      Log.d(TAG, "create ExchangeThread");
      socket = bluetoothSocket;
      InputStream inputStreamTemp = null;
      OutputStream outputStreamTemp = null;
      // If either stream cannot be obtained, it stays null, and the first use in run() throws a
      // NullPointerException that is handled there.
      try {
        inputStreamTemp = socket.getInputStream();
        outputStreamTemp = socket.getOutputStream();
      } catch (IOException e) {
        Log.e(TAG, "temp sockets not created", e);
      }

      inputStream = inputStreamTemp;
      outputStream = outputStreamTemp;
    }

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
        // A write failure is reported with arg1 = 20 and obj = null, the same form run() uses for
        // a read failure.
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
          // cancel2() sets socket to null while holding dataLock, so this check under the lock is
          // what ends the loop.
          if (socket == null)//when ExchangeThread.cancel2() called, socket will be set to null
          {
            dataLock.unlock();
            return;
          }
          if (inputStream.available() != 0) {
            Log.d(TAG, "begin read");
            // The read below may block while dataLock is held. This flag lets the cancel paths
            // close the socket without waiting for the lock.
            pairingInProgress = true;
            Log.d(TAG, "begin read------22222");

            int readLen = inputStream.read(buffer);

            pairingInProgress = false;

            // The 4096-byte buffer is reused on every pass, so only the readLen bytes just read
            // are copied into a new array for the handler.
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
          // Sleeping after unlock leaves a window in which cancel can take dataLock.
          try {
            Thread.sleep(10);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
      } catch (IOException e) {
        Log.e(TAG, "IOException in ExchangeThread run()");

        // IOException can only come from available() or read(), both of which run while dataLock
        // is held, so the unlock here is balanced.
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
        // In these handlers the lock may or may not be held, so an unlock without ownership is
        // caught.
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
}
