package com.landicorp.liu.comm.api;

import android.content.Context;
import android.os.ConditionVariable;
import android.os.Message;
import android.util.Log;

import com.landicorp.robert.comm.api.CommunicationManagerBase;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.TimerTask;

public class BluetoothCommManager extends CommunicationManagerBase {
    private static BluetoothCommManager instance;
    private static Context appContext;
    public final static String EXTRA_PAIRING_VARIANT =
	    "android.bluetooth.device.extra.PAIRING_VARIANT";
    public final static int MESSAGE_READ = 2;
    public static final int ERROR_OPEN_FAILED = -2;
    public static final int ERROR_CODE_12 = -12;
    public final static int MODE_ALT = 2;
    private static String VERSION = "1.5.17.0627";
    private static boolean connectReceiverRegistered = false;
    private static boolean stateValid = true;
    private static int connectState = 0;
    private static int lastError = 0;
    private int frameCount;
    private boolean mIsSent = false;
    private Object ackLock;
    private boolean blockTimerEnabled;
    private List<Byte> sendBuffer;
    private ConditionVariable downloadCondition;
    private byte[] mReceiveBuffer;
    private int bufferPos;
    private boolean downloadPending;
    private boolean downloadError;
    private DownloadCallback downloadCallback;
    private int mPackNum;
    private int baseProgress;
    private boolean downloadStarted;
    private int mDownloadIndex;
    private int mDownloadRetry;
    /************ download data *******************/
    private final static int DOWNLOAD_PACKAGE_SIZE = 4096;
    private final static int DOWNLOAD_SEG_SIZE = 2048;
    private final static int DOWNLOAD_COMMAND = 0;
    private final static int DOWNLOAD_POWEROFF_COMMAND = 1;
    private final static int DOWNLOAD_RESTART_COMMAND = 2;

    private enum DownloadState {
	DOWNLOAD_START,
	DOWNLOAD_END,
	DOWNLOAD_SEND_OK,
	DOWNLOAD_RECEIVE,
	DOWNLOAD_TIMEOUT,
	DOWNLOAD_ERROR
    }

    private DownloadState downloadState;
 
    private enum FrameState {
	STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
    }

    /**
     * Runs one firmware download over the link and blocks the caller until it ends. The device is
     * first sent 0x50 plus a command byte (0x43, 0x55 or 0x50). It answers 0x50 with its stored
     * CRC and next frame number. Then 0x06, our CRC and the 4-byte size are sent, and after a 0x06
     * ack the data goes out in 4096-byte frames of two 2048-byte segments. Returns 0 when every
     * frame is sent, otherwise -1. Most failures also report onDownloadError on a new thread: -1
     * for an unknown command, -3 for handshake failures, -14 for segment send failures or
     * interrupts. The caller must pass data holding at least size bytes, or the segment copy
     * throws.
     */
    private int downloadData(byte[] data, int dlCmd, int size) {
	downloadState = DownloadState.DOWNLOAD_START;
	blockTimerEnabled=false;
	downloadError=false;
	bufferPos=0;
	// Zeroed so the first-byte checks against 0x50 and 0x06 cannot match a reply left from an
	// earlier run.
	for(int i=0;i<mReceiveBuffer.length;i++){
	    mReceiveBuffer[i]=0;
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
	    downloadPending = false;
	    downloadError=false;
	    bufferPos=0;
	    blockTimerEnabled=true;
	    downloadState = DownloadState.DOWNLOAD_END;
		// Callbacks run on their own thread, so the method returns before or while the listener
		// runs.
		new Thread() {
			public void run() {
				if (downloadCallback != null)
					downloadCallback.onDownloadError(-1);
			}
		}.start();

	    return -1;
	}
	blockTimerEnabled=true;
	if (exchangeData(sendBuffer, 5000L) < 0){
	    Log.e("BluetoothCommManager","downloadSendData failed--1");
	    sendBuffer.clear();
	    downloadPending = false;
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
	// Waits up to 10 s for the receive side to open the condition and set downloadState. close()
	// re-arms it so the next wait blocks again. If no answer comes, the state is still
	// DOWNLOAD_START and the default branch ends the download.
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
	    tmprcv=mReceiveBuffer[0];
	    if(tmprcv==0x50){
		rcv_CRC16_hi=mReceiveBuffer[1];
		rcv_CRC16_low=mReceiveBuffer[2];
		// Frame number is big-endian; 65535 is treated as "nothing received", so the download
		// restarts at frame 0.
		rcvFrameno=((mReceiveBuffer[3]&0xff)*256)+(mReceiveBuffer[4]&0xff);
		if(rcvFrameno==65535)
		    rcvFrameno=0;
		Log.d("BluetoothCommManager","downLoad: rcv_CRC16_hi = "+rcv_CRC16_hi+",rcv_CRC16_low="+rcv_CRC16_low+",rcvFrameno="+rcvFrameno);
		sendBuffer.clear();
		byte[] ostmp_buf = new byte[20];
		ostmp_buf[0] = (byte)0x06;
		byte data_CRC16_hi=0,data_CRC16_low=0;
		com.landicorp.bluetooth.comm.api.Crc16Calculator cal_data_CRC16=new com.landicorp.bluetooth.comm.api.Crc16Calculator();
		short data_CRC16=0;
		// The CRC covers the whole data array, not only its first size bytes.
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
		// Rounds up to whole 4096-byte frames: size 10000 gives (10000 + 4095) / 4096 = 3 frames.
		totalframe=(size+DOWNLOAD_PACKAGE_SIZE-1)/DOWNLOAD_PACKAGE_SIZE;
		Log.d("BluetoothCommManager","downLoad: size = "+size+",totalframe="+totalframe+",rcvFrameno="+rcvFrameno);
		// Size goes out big-endian in 4 bytes, after 0x06 and the CRC high and low bytes, making
		// the 7-byte reply.
		ostmp_buf[3]=(byte)((size>>24)&0xff);
		ostmp_buf[4]=(byte)((size>>16)&0xff);
		ostmp_buf[5]=(byte)((size>>8)&0xff);
		ostmp_buf[6]=(byte)((size)&0xff);
		for(int tx_pos=0;tx_pos<7;tx_pos++)
		    sendBuffer.add(ostmp_buf[tx_pos]);
		blockTimerEnabled=true;
		if (exchangeData(sendBuffer, 5000L) < 0) {
		    sendBuffer.clear();
		    downloadPending = false;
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
		tmprcv=mReceiveBuffer[0];
		if(tmprcv!=0x06){
		Log.d("BluetoothCommManager","hand shake failed,tmprcv!=0x06");
		sendBuffer.clear();
		downloadPending = false;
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
			// An interrupt during this pause, or the 30 ms pause between segments, aborts the
			// download with -14.
			Thread.sleep(100);
		} catch (InterruptedException e5) {
			e5.printStackTrace();
		    Log.d("BluetoothCommManager","downLoad IOException--2");
		    sendBuffer.clear();
		    downloadPending = false;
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
		    downloadError=true;
		    if(sendLeft>DOWNLOAD_SEG_SIZE)
			segLen=DOWNLOAD_SEG_SIZE;
		    else
			segLen=sendLeft;
		    Log.d("BluetoothCommManager","downLoad: h=0,sendLen="+sendLen+",sendLeft="+sendLeft);
		    System.arraycopy(data, sendLen, tmpBuf, 0, segLen);
		    sendLen=sendLen+segLen;
		    sendLeft=size-sendLen;
		    // A segment is sent unless the device already holds this data (same CRC) and frame i
		    // is below the frame it asked to resume from.
		    if((crcDiffer!=0)||(i>=rcvFrameno)){
			txBuf[0]=(byte) (i / 256);
			txBuf[1]=(byte) (i % 256);
			// The flag byte is 1 on the last segment of a frame: either the second half, or a
			// short tail. Example: size 5000 gives frames 0 and 1, and the first segment of frame
			// 1 is 904 bytes with flag 1.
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
			// Segments use a 1000 ms exchange with blockTimerEnabled false; every other exchange
			// and every exit sets it back to true.
			blockTimerEnabled=false;
			if (exchangeData(sendBuffer, 1000L) < 0) {
			    Log.d("BluetoothCommManager","downloadSendData failed--2");
			    sendBuffer.clear();
			    downloadPending = false;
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
			    downloadPending = false;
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
			// This exit and the two below return -1 without calling onDownloadError.
			case DOWNLOAD_TIMEOUT:
			{
			    Log.e("BluetoothCommManager","DOWNLOAD_TIMEOUT--3");
			    sendBuffer.clear();
			    downloadPending = false;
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
			    downloadPending = false;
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
			    downloadPending = false;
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
			// is set, it counts on from baseProgress against mPackNum; otherwise it is i + 1 of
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
										mPackNum);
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
		downloadPending = false;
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
		downloadPending = false;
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
		downloadPending = false;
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
		downloadPending = false;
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
		downloadPending = false;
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
		downloadPending = false;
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
		downloadPending = false;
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


	/**
	 * Posts arg1 = 5 with no object to callbackHandler while holding stateLock; if no handler is
	 * set, nothing is posted.
	 */
	private class AckTimeoutTask extends TimerTask {
		@Override
		public void run() {
			stateLock.lock();
			if (callbackHandler != null) {
				Message msg = callbackHandler.obtainMessage();
				msg.obj = null;
				msg.arg1 = 5;
				msg.sendToTarget();
				
			}
			stateLock.unlock();
		}

	};

	/**
	 * Keeps one shared instance. When called with a different context, the receiver is first
	 * unregistered from the old appContext. This must happen before setContext replaces it,
	 * because appContext is static and the old context would be lost. If unregistering throws,
	 * connectReceiverRegistered stays true.
	 */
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

	/**
	 * Returns -1 instead of the stored value while stateValid is false.
	 */
	public static int getConnectState() {
		return stateValid ? connectState : -1;
	}

	private void notifyState(int arg) {
		this.frameCount = arg;
	}

	/**
	 * Returns -1 instead of the stored value while stateValid is false.
	 */
	public static int getLastError() {
		return stateValid ? lastError : -1;

	}

	private void setContext(Context context) {
		appContext = context;
	}

	private void setPairing(boolean sent) {
		mIsSent = sent;
	}
	
	/**
	 * Writes cparam to btCommParam/btCommParams.xml under the app files directory. The directory
	 * and an empty file are created only when the directory is missing. Returns false if creating
	 * the file throws or the save fails.
	 */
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

   	/**
   	 * Returns null when the parameter file does not exist or cannot be loaded.
   	 */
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

}
