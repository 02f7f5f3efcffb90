package com.landicorp.liu.comm.api;
import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;

public class BluetoothCommManager extends CommunicationManagerBase {
    public static final String EXTRA_PAIRING_VARIANT = "android.bluetooth.device.extra.PAIRING_VARIANT";
    public static final int ERROR_OPEN_FAILED = -2;
    public static final int ERROR_BLUETOOTH_DISABLED = -12;
    public static final int ERROR_CODE_MINUS_13 = -13;
    public static final int ERROR_CODE_MINUS_14 = -14;

    /**
     * Static, so every instance reports to the same handler.
     */
    private static Handler callbackHandler = null;
    private Lock stateLock = null;
    private boolean opening = false;
    private Handler ackHandler = null;
    private Object timeoutLock;
    private CommunicationManagerBase.DeviceSearchListener searchCallback;
    private BluetoothAdapter defaultAdapter;
    private Object adapterLock;
    private Object searchLock;

    private enum DownloadState {
        DOWNLOAD_START,
        DOWNLOAD_END,
        DOWNLOAD_SEND_OK,
        DOWNLOAD_RECEIVE,
        DOWNLOAD_TIMEOUT,
        DOWNLOAD_ERROR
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

    // Runs a looper whose handler unpacks received data frames.
    private class UnpackThread extends Thread {
        @Override
        public void run() {
            // The looper must exist before the Handler is built, because the no-argument Handler
            // binds to the current thread's looper. ackHandler stays null until this thread gets
            // that far.
            Looper.prepare();
            BluetoothCommManager.this.ackHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    Log.d("BluetoothCommManager", "UnpackDataThread handleMessage data len=:" + msg.arg1);
                    // Only what 2 carries data, as a byte array in obj. Other codes are ignored.
                    switch (msg.what) {
                        case 2:
                            byte[] data = (byte[]) msg.obj;
                            Log.d("BluetoothCommManager", "data len=" + data.length);

                            try {
                                // A frame that fails to unpack is dropped and reported to the
                                // callback handler as arg1 7 with no payload.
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
            // Blocks here, handling messages until the looper is quit.
            Looper.loop();
        }
    }

    private class AckTimeoutTask extends TimerTask {
        @Override
        public void run() {
            BluetoothCommManager.this.stateLock.lock();
            if (BluetoothCommManager.callbackHandler != null) {
                Message msg = BluetoothCommManager.callbackHandler.obtainMessage();
                msg.arg1 = 5;
                msg.obj = null;
                msg.sendToTarget();
            }

            BluetoothCommManager.this.stateLock.unlock();
        }
    }

    private class BlockTimeoutTask extends TimerTask {
        @Override
        public void run() {
            // Takes timeoutLock before stateLock, so any code that holds both must take them in
            // this order, or the two threads can deadlock.
            synchronized (BluetoothCommManager.this.timeoutLock) {
                BluetoothCommManager.this.stateLock.lock();
                if (BluetoothCommManager.callbackHandler != null) {
                    Message msg = BluetoothCommManager.callbackHandler.obtainMessage();
                    msg.arg1 = 14;
                    msg.obj = null;
                    msg.sendToTarget();
                }

                BluetoothCommManager.this.stateLock.unlock();
            }
        }
    }

    // Fetches the default adapter on its looper and wakes the waiting thread.
    private class AdapterHandler extends Handler {
        public AdapterHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            synchronized (BluetoothCommManager.this.adapterLock) {
                if (msg.what == 1) {
                    BluetoothCommManager.this.defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                    // The adapter is assigned inside the same monitor before notify, so the woken
                    // thread sees it. notify wakes only one waiting thread.
                    BluetoothCommManager.this.adapterLock.notify();
                }

            }
        }
    }

    private class DiscoveryHandler extends Handler {
        public DiscoveryHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            synchronized (BluetoothCommManager.this.searchLock) {
                if (msg.what == 1 && BluetoothCommManager.this.searchCallback != null) {
                    Log.d("BluetoothCommManager", "complete search because stopDiscovery or timeout");
                    // The flag makes discoverComplete fire only once when both stopDiscovery and
                    // the timeout post message 1. Nothing here clears it.
                    if (!BluetoothCommManager.this.opening) {
                        BluetoothCommManager.this.searchCallback.discoverComplete();
                        BluetoothCommManager.this.opening = true;
                    }
                }

            }
        }
    }
}
