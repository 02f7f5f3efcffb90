package com.landicorp.liu.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.landicorp.robert.comm.api.DeviceInfo;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

// Bluetooth communication manager: device search, pairing, connection state,
// frame buffers and download bookkeeping.
public class BluetoothCommManager extends com.landicorp.robert.comm.api.CommunicationManagerBase {

	public static final String EXTRA_PAIRING_VARIANT = "android.bluetooth.device.extra.PAIRING_VARIANT";
	
	public static final int MESSAGE_READ = 2;
	
	public static final int ERROR_OPEN_FAILED = -2;
	public static final int ERROR_TIMEOUT = -4;
	public static final int ERROR_BLUETOOTH_DISABLED = -12;
	
	public static final int ERROR_CODE_MINUS_14 = -14;
	
	public static final int ERR_NO_ADAPTER = -1;
	public static final int ERR_CANCELLED = -5;

	private static Context appContext = null;

	private static String VERSION = "1.5.17.0627";
	
	private static boolean mIsConnected = false;
	private static BluetoothDevice connectedDevice = null;
	private ConnectThread connectThread2;
	private Lock stateLock = null;
	
	private boolean connected = false;
	/** 判定是否已在断开 */
	private boolean disconnecting = false;
	private ConditionVariable readyCondition = null;
	private ConditionVariable pairCondition = null;
	private ConditionVariable closeSignal = null;
	private boolean opening = false;
	private BluetoothCommParam commParam = null;
	private ConditionVariable sendCondition = null;
    
    private String pinCode = "0000";
    
    private boolean connectInProgress = false;
    
    private boolean defaultNeedSetPin = false;
	
	private final int mRecvBufSize = 0;
	private final int mSendBufSize = 1;
	
	private boolean connectPending = false;
	private boolean scanDone = false;
	private boolean bondStateChanged = false;
	private BluetoothDevice remoteDevice = null;
	private int retryCount = 0;
	private Timer scanTimeoutTimer = null;

	private FrameState frameState = FrameState.STX;	
	private ArrayList<Byte> receiveBuffer = new ArrayList<Byte>();
	private ArrayList<Byte> frameBuffer = new ArrayList<Byte>();
	private FrameBuffer frameBuffer2 = null;
	private byte frameChecksum = 0;
	
	private Object ackLock = new Object();
	private Object bufferLock = new Object();
	private Object mStateLockObj = new Object();
	private Object timeoutLock = new Object();
	private boolean blockTimerEnabled = true;
	private boolean userBreak = false;//是否手动终端操作

	private boolean aborted = false;
	
	private int lastError = -1;
	
    private class ScanTimeoutTask extends TimerTask  {
    	@Override
    	public void run() {
    	    Log.e("BluetoothCommManager","ScanTimeoutTask--run()");
            abortConnect();
        }
    }
    
    private class AckTimeoutTask extends TimerTask	{
    	@Override
    	public void run() 	{
    		stateLock.lock();
    		if (callbackHandler != null)	{
    			Message msg = callbackHandler.obtainMessage();
    			msg.arg1 = 5;
    			msg.obj = null;
    			msg.sendToTarget();
    		}
    		stateLock.unlock();
    	}
	}

	/** 发现 */
	private DeviceSearchListener searchCallback = null;
	private Map<String, String> discoveredDevices = null;
	private boolean bluetoothEnabled = false;
	private ConditionVariable enableCondition = null;
	/** 上下文 */
	private Context searchContext = null;	
	
	private static enum SearchState {

		NOTSTART, START, FINISHED
	}
	private SearchState searchState = SearchState.NOTSTART;
	
	/**
	 * 缺省的蓝牙设备
	 */
	private BluetoothAdapter defaultAdapter = null;
	
	/** 手机适配器 */
	private class AdapterHandler extends Handler {
		
		public AdapterHandler(Looper l) {
			super(l);
		}
		
		@Override
		public void handleMessage(Message message) {
			synchronized (adapterLock) {
				switch (message.what) {
				case 1:
					defaultAdapter = BluetoothAdapter.getDefaultAdapter();
					adapterLock.notify();
					break;
				default:
					break;
				}
			}
		}
		
	}
	private AdapterHandler adapterHandler = new AdapterHandler(Looper.getMainLooper());
	private Object adapterLock = new Object();
	
	private class DiscoveryHandler extends Handler{
		
		public DiscoveryHandler(Looper l){
			super(l);
		}
		@Override
		public void handleMessage(Message message){
			synchronized(searchLock){
				switch(message.what){
					case 1:
					if(searchCallback!=null){
						Log.d("BluetoothCommManager","complete search because stopDiscovery or timeout");
						if(!opening){
							searchCallback.onSearchComplete();
							opening = true;
						}
						
					}
					
					break;
					
					default:
					
					break;
				}
			}
		}
	}
	private DiscoveryHandler discoveryHandler = new DiscoveryHandler(Looper.getMainLooper());
	private Object searchLock = new Object();

	private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ((searchState == SearchState.START) 
					&& BluetoothDevice.ACTION_FOUND.equals(action)) {
			
				// 探测到蓝牙设备时处理流程
	
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				
				if (!discoveredDevices.containsKey(device.getName()))	{
					if(searchCallback!=null){
						
						DeviceInfo devInfo = new DeviceInfo();
						devInfo.setDevChannel(CommunicationMode.BLUETOOTH);
						devInfo.setName(device.getName());
						devInfo.setIdentifier(device.getAddress());
							
						searchCallback.onDeviceFound(devInfo);
						
						  discoveredDevices.put(device.getName(), device.getAddress());
						
					}
				}else	{
					Log.e("BluetoothCommManager","Repeat find Device:"+device.getName());
				} 				
				
			}else if(BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)){
				//开始进行扫描
				Log.e("BluetoothCommManager","start search!");
				
				searchState = SearchState.START;
				
			}else if((searchState == SearchState.START) 
					&& BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
				//远程搜索完成后处理
				// 完成后须重置搜索状态
				Log.e("BluetoothCommManager","BluetoothAdapter.ACTION_DISCOVERY_FINISHED!");
				searchState = SearchState.NOTSTART;
			
				if (searchCallback != null) {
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
	
	/** 创建一个监听蓝牙状态改变的广播接收器（检测蓝牙设备是否打开和关闭）*/
	private final BroadcastReceiver stateReceiver = new BroadcastReceiver()
	{
		/**
		 * 接收广播--当蓝牙打开，或关闭之后的广播
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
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
	 * 接收蓝牙配对请求及配对状态变化的广播，并自动设置配对密码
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
				
				if(!connectedDevice.equals(device)){
					Log.e("BluetoothCommManager","BluetoothDevice is not equal last,exit");
				}else{
					Log.d("BluetoothCommManager","BluetoothDevice equal last,coutinue...");
					
						if (intent.getAction().equals("android.bluetooth.device.action.PAIRING_REQUEST"))	{
							Log.w("BluetoothCommManager","PairingRequest");
							
							aborted = true;
							
							int type = intent.getIntExtra("android.bluetooth.device.extra.PAIRING_VARIANT", BluetoothDevice.ERROR);
							Log.d("BluetoothCommManager", "Pair type="+type);
							
							try	{
								
								//根据配对类型，来设置蓝牙配对密码
								if(connectInProgress){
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
							switch (device.getBondState())	{
							case BluetoothDevice.BOND_NONE: //未配对
								Log.d("BluetoothCommManager","BOND_NONE--no bonded");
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
										Thread.sleep(1000);
									} catch (InterruptedException e1) {
										e1.printStackTrace();
									}
										
									Log.d("BluetoothCommManager","BOND_NONE--no bonded--pairing="+aborted);
									if(!aborted)	{
										
										Log.d("BluetoothCommManager","BOND_NONE--no bonded--creatBondCount="+retryCount);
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
	
	
	private final int mMaxRetry = 4096;
	private final int mMinRetry = 2048;
	private List<Byte> sendBuffer = new ArrayList<Byte>();
	private ConditionVariable downloadCondition = new ConditionVariable();
	/*for download file */
	private byte[] downloadBuffer = new byte[512];
	private int bufferPos = 0;
	private boolean downloading = false;
	/** 是否下载失败 */
	private boolean downloadError = false;
	private DownloadCallback downloadCallback = null;
	private DownloadCallback downloadErrorCallback = null;
	private int downloadPackNum = 0;
	private int baseProgress = 0;
	private boolean downloadStarted = false;
	private int mDownloadIndex = 0;
	private int mDownloadRetry = 0;
	private byte[] downloadHeader = { 0x60, 0x55, 0x55, 0x55, 0x55 };
	private DownloadState downloadState = DownloadState.DOWNLOAD_START;
	private short frameLength = 0;
	private int downloadOffset = 0;
	
	private enum DownloadState {
		DOWNLOAD_START, DOWNLOAD_END, DOWNLOAD_SEND_OK, DOWNLOAD_RECEIVE, DOWNLOAD_TIMEOUT, DOWNLOAD_ERROR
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
	 * 添加蓝牙支持--初始化蓝牙相关参数
	 */
	private BluetoothCommManager(Context context) {
		
		Log.i("BluetoothCommManager","BluetoothManager version="+VERSION);
		
		appContext = context;
		stateLock = new ReentrantLock();
		enableCondition = new ConditionVariable();
		readyCondition = new ConditionVariable();
		
		closeSignal = new ConditionVariable();
		
		bluetoothEnabled = false;
		if (connected)
			connected = false;
		
		disconnecting = false;
		frameState = FrameState.STX;
		receiveBuffer.clear();
		frameBuffer.clear();
		frameChecksum = 0;
		
		commParam = new CancelCallback<BluetoothCommParam>("bluetooth").load("com/landicorp/liu/comm/api/BluetoothCommParams.xml");
		
		Log.d("BluetoothCommManager","phone model="+Build.MODEL+",rfCommMethod="+commParam.XCP_getRfCommMethod()+",SleepTime="+commParam.XCP_getSleepTime()+",needPair="+commParam.XCP_getNeedPair());
		
		sendCondition = new ConditionVariable();
		try	{
			// 帧打包参数，初始帧号为随机数
			byte frameNumber = (byte) (new Random(256).nextInt()%256);
			Log.d("BluetoothCommManager","creator fun--framNum ="+frameNumber);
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
	
	/**
	 *客户模块请求发送Frame数据接口--数据提交到蓝牙线程，进行提交
	 */	
	private int exchangeData(Frame frame) {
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
	
}
