/*
 * Drives one device connection through a single worker thread. Public calls and send queue
 * numbered Messages to CommandHandler, which talks to the CommunicationManager in queue order, and
 * every outcome is posted back to the main looper for listeners or the abstract hooks. init must
 * run first, because it builds the worker thread, both handlers and the event adapter. openDevice
 * picks the manager for the chosen channel and queues the open. send encodes a Request and queues
 * an exchange. setCompleteListener and setCloseListener queue a cancel or a close. Library events
 * reach DeviceEventAdapter and are re-posted to the main thread as well.
 */
package com.landicorp.device.callback;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.landicorp.device.callback.model.ContextHolder;
import com.landicorp.device.callback.model.ErrorMessages;
import com.landicorp.device.util.HexUtil;
import com.landicorp.bluetooth.comm.api.DownloadCallback;
import com.landicorp.robert.comm.api.CommunicationCallback;
import com.landicorp.robert.comm.api.CommunicationManager;
import com.landicorp.robert.comm.api.DeviceInfo;
import com.landicorp.robert.comm.api.scan.SearchCallback;
import com.landicorp.robert.comm.convert.ByteConverter;

import java.util.ArrayList;
import java.util.List;

public abstract class DeviceReader {

	/**
	 * Runs on the main thread. It receives library error codes that the adapter does not filter,
	 * plus 16 when command 2 finds no manager and 18 when exchangeData returns nonzero.
	 */
	protected abstract void onError(int code, String message);

	private Context context;
	/**
	 * The worker thread and its handler own all device calls; mainHandler runs every callback on
	 * the main looper.
	 */
	private HandlerThread workerThread = null;
	private Handler workHandler = null;
	private Handler mainHandler = null;

	/**
	 * Set by openDevice and kept until a later openDevice with a non-null DeviceInfo replaces it.
	 * While it is null, every command case skips the device call.
	 */
	private CommunicationManager device;

	/**
	 * Reset to 0 by each init; nothing in this class changes it otherwise.
	 */
	protected long mCommandId=0;

	/**
	 * Used by send(Request) when no timeout is given, and passed unchanged to exchangeData as
	 * msg.arg1.
	 */
	private static int defaultTimeout = 20000;

	private DeviceEventAdapter eventAdapter;

	
	/**
	 * A repeated call quits the previous worker thread, which discards messages still queued on
	 * it. It then starts a new thread, handlers and event adapter, and resets mCommandId.
	 */
	public synchronized void init(Context context) {
		this.context=context;
		if (workerThread != null) {
			workerThread.quit();
		}
		workerThread = new HandlerThread("CommunicationWithDeviceThread");
		workerThread.start();
		eventAdapter = new DeviceEventAdapter();
		workHandler = new CommandHandler(workerThread.getLooper());
		mainHandler = new Handler(Looper.getMainLooper());
		mCommandId=0;
		ContextHolder.init(context);
	}
	
	/**
	 * Calls the library directly on the caller's thread instead of going through the worker queue.
	 */
	public synchronized void stopSearch(){
		CommunicationManager.stopSearchDevices();
	}
	

	/**
	 * Stores the listener and queues command 4, which cancels any exchange in progress and then
	 * reports onComplete. Sends queued earlier run first. Before init nothing is queued, but the
	 * listener is still kept.
	 */
	public synchronized void setCompleteListener(
			DeviceCallbacks.CompleteCallback completeListener) {
		this.completeListener = completeListener;
		Message msg = Message.obtain();
		msg.what = 4;
		if (workHandler != null) {
			workHandler.sendMessage(msg);
		}

	}

	/**
	 * Requires init, because workHandler is used unchecked. The manager comes from the DeviceInfo
	 * channel, and the identifier travels in msg.obj to command 0. With a null DeviceInfo the
	 * manager field keeps its earlier value and msg.obj stays null.
	 */
	public synchronized void openDevice(DeviceInfo device,
			DeviceCallbacks.OpenCloseCallback openCloseListener) {
		this.openCloseListener = openCloseListener;
		Message msg = Message.obtain();
		msg.what = 0;
		if (device != null) {
			this.device = CommunicationManager.getInstance(device.getChannel(), context);
			msg.obj = device.getIdentifier();
		}
		workHandler.sendMessage(msg);
	}

	/**
	 * Not queued on the worker; the search starts on the caller's thread.
	 */
	public synchronized void searchDevices(SearchCallback callback,
			 boolean searchByL, boolean searchByExternal,
			long timeOut) {
		CommunicationManager.searchDevices(callback, searchByL, searchByExternal, timeOut, context);
	}

	/**
	 * encode runs on the caller's thread, so an exception from it propagates before anything is
	 * queued.
	 */
	protected void send(Request request) throws Exception {
		send(request, defaultTimeout);
	}

	protected void send(Request request, int timeout) throws Exception {
		sendData(request.encode(), timeout);
	}

	/**
	 * Boxes each byte because the queue and exchangeData take List<Byte>. For example, {0x02,
	 * 0x10, 0x03} becomes a three-element list in the same order.
	 */
	protected void sendData(byte[] data, int timeout) {
		List<Byte> lstData = new ArrayList<Byte>();
		for (int i = 0; i < data.length; i++) {
			lstData.add(data[i]);
		}
		postMessage(lstData, timeout);

	}

	private void postMessage(List<Byte> data, int timeout) {
		Message msg = Message.obtain();
		msg.what = 2;
		msg.obj = data;
		msg.arg1 = timeout;
		workHandler.sendMessage(msg);
	}

	/**
	 * Runs on the worker looper, so device calls block only that thread and run one at a time in
	 * queue order.
	 */
	private class CommandHandler extends Handler {

		public CommandHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:// 连接
				if (device == null) {
					if (openCloseListener != null) {
						mainHandler.post(new Runnable() {

							@Override
							public void run() {
								openCloseListener.onClose();
							}
						});
					}
					break;
				}
				// Opens by identifier without handing over the event adapter. A return of 0
				// reports onOpen; any other value reports onClose.
				int resultOfConnectBluetoothSlot = device.openDevice((String) msg.obj);
				if (resultOfConnectBluetoothSlot == 0) {
					if (openCloseListener != null) {
						mainHandler.post(new Runnable() {

							@Override
							public void run() {
								openCloseListener.onOpen();
							}
						});
					}
				} else {
					if (openCloseListener != null) {
						mainHandler.post(new Runnable() {

							@Override
							public void run() {
								openCloseListener.onClose();
							}
						});
					}
				}
				break;
			// Closes if a manager exists, and notifies closeListener either way.
			case 1:// 断开
				if (device != null) {
					device.closeDevice();
				}
				if (closeListener != null) {
					mainHandler.post(new Runnable() {

						@Override
						public void run() {
							closeListener.onNotify();
						}
					});
				}
				break;
			case 2:// 发送指令并等待响应.
				// The byte array is rebuilt only for the hex log; the exchange itself uses the
				// original list.
				byte[] sendData=ByteConverter.toByteArray((List<Byte>) msg.obj);
				Log.d("AbstractReader","Send Data 2 M35:"+HexUtil.toHexString(sendData, sendData.length));
				if (device == null){
					mainHandler.post(new Runnable() {

						@Override
						public void run() {
							int errorCode = 16;
							onError(errorCode, ErrorMessages.getMessage(errorCode));
						}
					});
				}else{
					// Hands eventAdapter to the exchange together with the timeout from arg1. A
					// nonzero return posts error 18.
					if(device!=null&&device.exchangeData((List<Byte>) msg.obj, msg.arg1,eventAdapter)!=0){
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								int errorCode = 18;
								onError(errorCode, ErrorMessages.getMessage(errorCode));
							}
						});
					}
				}
				break;
			// The same exchange, but without the adapter, reporting only to progressListener. If
			// that listener is null, the outcome is not reported at all.
			case 6:// 发送指令并等待响应.
				byte[] sendData2=ByteConverter.toByteArray((List<Byte>) msg.obj);
				Log.d("AbstractReader","Send Data 2 M35:"+HexUtil.toHexString(sendData2, sendData2.length));
				if (device == null){
					if(progressListener!=null){
						mainHandler.post(new Runnable() {

							@Override
							public void run() {
								progressListener.onProgress(16);
							}
						});
					}
				}else{
					if(device!=null&&device.exchangeData((List<Byte>) msg.obj, msg.arg1)==0){
						if(progressListener!=null){
							mainHandler.post(new Runnable() {

								@Override
								public void run() {
									progressListener.onProgressReset();
								}
							});
						}
					}else{
						if(progressListener!=null){
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									progressListener.onProgress(18);
								}
							});
						}
					}
				}
				break;
			case 3:
				// The key must match the one set by download. With no manager, the
				// DownloadCallback is never called.
				Bundle data = msg.getData();
				String filePath = data.getString("filepath");
				if (device != null) {
					device.downLoad(filePath, (DownloadCallback) msg.obj);
				}

				break;
			case 4:// 释放设备.
				if (device != null) {
					device.cancelExchange();
				}
				if (completeListener != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {

							completeListener.onComplete();
						}
					});

				}
				break;
			// Unlike command 0, this passes eventAdapter and duplex mode to openDevice. The result
			// is reported the same way: 0 means onOpen, anything else means onClose.
			case 5:// 连接
				if (device == null) {
					if (openCloseListener != null) {
						mainHandler.post(new Runnable() {

							@Override
							public void run() {
								openCloseListener.onClose();
							}
						});
					}
					break;
				}
				int resultOfConnect = device.openDevice((String) msg.obj, eventAdapter,CommunicationManager.CommunicationMode.MODE_DUPLEX);
				if (resultOfConnect == 0) {
					if (openCloseListener != null) {
						mainHandler.post(new Runnable() {

							@Override
							public void run() {
								openCloseListener.onOpen();
							}
						});
					}
				} else {
					if (openCloseListener != null) {
						mainHandler.post(new Runnable() {

							@Override
							public void run() {
								openCloseListener.onClose();
							}
						});
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Listener slots for subclasses. This class itself reads only completeListener, closeListener,
	 * openCloseListener and progressListener, always on the worker thread and invoking them
	 * through mainHandler.
	 */
	protected DeviceCallbacks.LevelCallback levelListener;

	protected DeviceCallbacks.DoneCallback doneListener;

	protected DeviceCallbacks.EnterCallback enterListener;

	protected DeviceCallbacks.CertCallback certListener;

	protected DeviceCallbacks.PinRequestCallback pinRequestListener;

	protected DeviceCallbacks.PowerOnCallback powerOnListener;

	protected DeviceCallbacks.InsertCardCallback insertCardListener;

	protected DeviceCallbacks.BusyCallback busyListener;

	protected DeviceCallbacks.KeyCallback keyListener;

	protected DeviceCallbacks.SkipCallback skipListener;

	protected DeviceCallbacks.PowerOffCallback powerOffListener;

	protected DeviceCallbacks.RemoveCardCallback removeCardListener;

	protected DeviceCallbacks.FinishCallback finishListener;

	protected DeviceCallbacks.LockCallback lockListener;

	protected DeviceCallbacks.ReadyCallback readyListener;

	protected DeviceCallbacks.RawDataCallback rawDataListener;

	protected DeviceCallbacks.PowerLevelCallback powerLevelListener;

	protected DeviceCallbacks.SelectionCallback selectionListener;

	protected DeviceCallbacks.BatteryCallback batteryListener;

	protected DeviceCallbacks.ResultCallback resultListener;

	protected DeviceCallbacks.StatusCallback statusListener;

	protected DeviceCallbacks.MessageCallback messageListener;

	protected DeviceCallbacks.ProcessingCallback processingListener;

	protected DeviceCallbacks.ResumeCallback resumeListener;

	protected DeviceCallbacks.PauseCallback pauseListener;

	protected DeviceCallbacks.RetryCallback retryListener;

	protected DeviceCallbacks.AbortCallback abortListener;

	protected DeviceCallbacks.ApduResponseCallback apduResponseListener;

	protected DeviceCallbacks.BytesCallback bytesListener;

	protected DeviceCallbacks.TripleCallback tripleListener;

	protected DeviceCallbacks.DetailCallback detailListener;

	protected DeviceCallbacks.StringCallback stringListener;

	protected DeviceCallbacks.NameCallback nameListener;

	protected DeviceCallbacks.KeyStatusCallback keyStatusListener;

	protected DeviceCallbacks.SendDataCallback errorListener;

	protected DeviceCallbacks.WarningCallback warningListener;

	protected DeviceCallbacks.ReceiveDataCallback receiveDataListener;

	protected DeviceCallbacks.ResetAllCallback resetAllListener;

	protected DeviceCallbacks.WaitingCallback waitingListener;

	protected DeviceCallbacks.RecordCallback recordListener;

	protected DeviceCallbacks.EjectCallback ejectListener;

	protected DeviceCallbacks.MessageTextCallback messageTextListener;

	protected DeviceCallbacks.PayloadCallback payloadListener;

	protected DeviceCallbacks.ActionCallback actionListener;

	protected DeviceCallbacks.ConfigCallback configListener;

	/**
	 * Typed CodeCallback, whose onHold takes an int; holdListener2 holds the no-argument
	 * HoldCallback.
	 */
	protected DeviceCallbacks.CodeCallback holdListener;

	protected DeviceCallbacks.StopCallback stopListener;

	protected DeviceCallbacks.StartCallback startListener;

	protected DeviceCallbacks.CompleteCallback completeListener;

	protected DeviceCallbacks.NotifyCallback closeListener;

	protected DeviceCallbacks.OpenCloseCallback openCloseListener;

	protected DeviceCallbacks.ReadyStateCallback cancelListener;

	protected DeviceCallbacks.ProgressCallback progressListener;

	protected DeviceCallbacks.ParamCallback paramListener;

	protected DeviceCallbacks.TextCallback textListener;

	protected DeviceCallbacks.SyncCallback syncListener;

	protected DeviceCallbacks.ListCallback listListener;

	protected DeviceCallbacks.UnlockCallback unlockListener;

	protected DeviceCallbacks.AlarmCallback alarmListener;

	protected DeviceCallbacks.ConnectionCallback connectionListener;

	protected DeviceCallbacks.CardTypeCallback cardTypeListener;

	protected DeviceCallbacks.ExitCallback exitListener;

	protected DeviceCallbacks.CancelAllCallback cancelAllListener;

	protected DeviceCallbacks.ConfirmCallback confirmListener;

	protected DeviceCallbacks.FrameCallback frameListener;

	protected DeviceCallbacks.PinEntryCallback pinEntryListener;

	protected DeviceCallbacks.FlushCallback flushListener;

	protected DeviceCallbacks.ResetCallback resetListener;

	protected DeviceCallbacks.TimeoutCallback timeoutListener;

	protected DeviceCallbacks.AmountCallback amountListener;

	protected DeviceCallbacks.InfoCallback infoListener;

	protected DeviceCallbacks.CancelCallback cancelExchangeListener;

	protected DeviceCallbacks.ReleaseCallback releaseListener;

	protected DeviceCallbacks.HoldCallback holdListener2;

	/**
	 * Library callbacks may arrive on any thread; each one is re-posted to mainHandler before it
	 * reaches the reader.
	 */
	private class DeviceEventAdapter implements CommunicationCallback {

		@Override
		public void onConnected() {

			mainHandler.post(new Runnable() {

				@Override
				public void run() {
					DeviceReader.this.onConnected();
				}
			});

		}

		@Override
		public void onDisconnected() {
			mainHandler.post(new Runnable() {

				@Override
				public void run() {

					DeviceReader.this.onDisconnected();
				}
			});
		}

		@Override
		public void onDataReceived(final byte[] data) {
			mainHandler.post(new Runnable() {

				@Override
				public void run() {
					DeviceReader.this.onDataReceived(data);
				}
			});
		}

		/**
		 * Logs the bytes, then delivers them to subclasses through onDataSent, not onDataReceived.
		 */
		@Override
		public void onResponseReceived(final byte[] arg0) {
			Log.d("AbstractReader","Recv Data from M35:"+HexUtil.toHexString(arg0, arg0.length));
			mainHandler.post(new Runnable() {

				@Override
				public void run() {
					onDataSent(arg0);
				}
			});
		}

		@Override
		public void onError(final int arg0, final String arg1) {
			Log.e("arg0==", arg0+"");
			// codes 12, 13 and 20 are not reported to the reader
			if(arg0 == 12 || arg0 == 13 || arg0 == 20){
				
			}else{
			mainHandler.post(new Runnable() {

				@Override
				public void run() {
					DeviceReader.this.onError(arg0, arg1);
				}
			});
			
			}
		}

	}

	/**
	 * Receives, on the main thread, the bytes passed to the adapter's onResponseReceived.
	 */
	protected abstract void onDataSent(byte[] data);

	protected abstract void onDataReceived(byte[] data);

	protected abstract void onConnected();

	protected abstract void onDisconnected();

	/**
	 * Answers on the caller's thread without queuing. It returns false until openDevice has
	 * created a manager.
	 */
	public boolean isConnected() {
		return device == null ? false : device.isConnected();
	}

	/**
	 * Requires init, because workHandler is used unchecked. It queues command 1, which closes the
	 * device and then notifies the listener.
	 */
	public synchronized void setCloseListener(DeviceCallbacks.NotifyCallback closeListener) {
		this.closeListener = closeListener;
		Message msg = Message.obtain();
		msg.what = 1;
		workHandler.sendMessage(msg);
	};

	/**
	 * The path rides in a Bundle under "filepath" and the callback in msg.obj. Before init, the
	 * request is dropped.
	 */
	public void download(String filePath, DownloadCallback callback) {
		Message msg = Message.obtain();
		msg.what = 3;
		msg.obj = callback;
		Bundle bundle = new Bundle();
		bundle.putString("filepath", filePath);

		msg.setData(bundle);
		if (workHandler != null) {
			workHandler.sendMessage(msg);
		}
	}

}
