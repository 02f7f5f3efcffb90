package com.landicorp.liu.comm.api;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import com.landicorp.robert.comm.api.CommParameter;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;

/**
 * Bluetooth link using a framed protocol: STX 0x02, type, 2-byte frame number, 2-byte length,
 * data, XOR LRC, ETX 0x03. stateLock guards connection state and the callback handler.
 */
public class BluetoothCommManager extends CommunicationManagerBase {
    private static final String TAG = "BluetoothCommManager";
    public static final int ERR_FAILED = -3;
    private int cancelFailCount = 0;
    private Object ackLock;
    private int lastError;
    private Object bufferLock;
    private ConnectThread2 connectThread2;
    private boolean closeRequested = false;


    /**
     * States follow the order of bytes on the wire. Every state except FRAMEDATA consumes one byte
     * and advances; FRAMEDATA stays until frameLength bytes are collected.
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
        FRAMEETX,
    }

    private UnpackThread unpackThread = null;

    private FrameState frameState;
    private ArrayList<Byte> receiveBuffer;
    private ArrayList<Byte> frameBuffer;
    private FrameBuffer frameBuffer2;

    private short frameLength;
    private int downloadOffset;

    private byte frameChecksum;
    private boolean closed = false;

    // Feeds raw bytes through the frame parser: STX, type, number, length, data, LRC, ETX
    public void unpackFrame(byte[] data, int size) throws CommException {
        // Parser state lives in fields, so a frame split across calls resumes where the previous
        // call stopped. When receiveBuffer runs out, the loop exits with frameState mid-frame.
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
                        // Any type byte outside these seven values ends parsing with error code
                        // -3.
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

                        // The LRC is the XOR of the type, both frame number bytes, both length
                        // bytes and every data byte. STX, ETX and the LRC byte itself are left
                        // out.
                        frameChecksum ^= receiveBuffer.get(0).byteValue();
                        frameBuffer2.setFrameType(receiveBuffer.get(0).byteValue());
                        receiveBuffer.remove(0);
                        frameState = FrameState.FRAMENUMBER_HI;
                        break;
                    case FRAMENUMBER_HI:
                        Log.d(TAG, "FRAMENUMBER_HI,FRAMENUMBER_HI="
                                + (receiveBuffer.get(0).byteValue() & 0xFF));
                        frameChecksum ^= receiveBuffer.get(0).byteValue();
                        downloadOffset = 0;
                        // The shift sign-extends a high byte of 0x80 or more. The 0xFF00 mask
                        // keeps only bits 8-15, so hi 0x81 gives 0x8100 (33024), not a negative
                        // number.
                        downloadOffset = (receiveBuffer.get(0).byteValue() << 8) & 0xFF00;
                        receiveBuffer.remove(0);
                        frameState = FrameState.FRAMENUMBER_LO;
                        break;
                    case FRAMENUMBER_LO:
                        Log.d(TAG, "FRAMENUMBER_LO,FRAMENUMBER_LO="
                                + (receiveBuffer.get(0).byteValue() & 0xFF));
                        // The & 0xFF stops a low byte of 0x80 or more from sign-extending over the
                        // high byte; hi 0x01, lo 0xF4 gives 500.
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
                        // No mask here, unlike the frame number. The shift sign-extends, and the
                        // cast to short keeps that, so a high byte of 0x80 or more makes
                        // frameLength negative and the check below rejects it. Only lengths 0 to
                        // 32767 pass; hi 0x01, lo 0x2C gives 300.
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
                        frameBuffer2.setFrameLength(frameLength);
                        frameState = FrameState.FRAMEDATA;
                        break;
                    case FRAMEDATA:
                        // One data byte is taken per loop pass. The second check is separate so
                        // that a zero-length frame moves straight to FRAMELRC without consuming a
                        // byte.
                        if (frameBuffer.size() < frameBuffer2.getFrameLength()) {
                            frameChecksum ^= receiveBuffer.get(0).byteValue();
                            frameBuffer.add(receiveBuffer.get(0));
                            receiveBuffer.remove(0);
                        }
                        if (frameBuffer.size() == frameBuffer2.getFrameLength()) {
                            Log.d(TAG, "FRAMEDATA--read all data=" + frameBuffer.size());
                            frameBuffer2.setFrameData(frameBuffer);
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
                            // frameChecksum is reset only here, after a matching LRC. A throw
                            // anywhere in the parser leaves it, frameState and receiveBuffer as
                            // they were, with the offending byte still at index 0.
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

                        // The copy gives recvFrame its own list, which frameBuffer.clear() below
                        // does not empty.
                        ArrayList<Byte> tempArray = new ArrayList<Byte>();
                        for (int j = 0; j < frameBuffer.size(); j++) {
                            tempArray.add(frameBuffer.get(j));
                        }
                        Frame recvFrame = new Frame(frameBuffer2.getFrameType(),
                                tempArray);
                        recvFrame.setFrameNumber(frameBuffer2.getFrameNumber());
                        frameBuffer.clear();
                        frameState = FrameState.STX;
                        frameBuffer2=new FrameBuffer();
                        // stateLock is held across the null check and the send. closeDevice clears
                        // callbackHandler under the same lock, so it cannot be nulled in between.
                        stateLock.lock();
                        if (callbackHandler != null) {
                            // A received frame moves the state to 4 and sets closed only when the
                            // state is 2.
                            if (getState() == 2) {
                                notifyState(4);
                                closed = true;
                            }
                            Message mes = callbackHandler.obtainMessage();
                            // arg1 0 marks a received frame in obj; AckTimeoutTask posts arg1 5
                            // with a null obj.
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

    private ConnectThread connectThread;
    private boolean bufferChanged;
    private Handler ackHandler = null;
    private CtrlThread ctrlThread = null;
    private List<Byte> sendBuffer;
    private boolean downloadError;
    private ConditionVariable downloadCondition;
    private int bufferPos;
    /**
     * In milliseconds; cancelExchange resets it to 1000 before arming ackTimer.
     */
    private long ackTimeout = 1000L;
    private Timer ackTimer = null;
    private Timer blockTimer = null;
    private boolean userBreak;
    private int commMode = -1;
    private boolean connectInProgress = false;
    private boolean connectAttempted = false;
    private static boolean connectReceiverRegistered = false;
    private boolean connectPending;
    private boolean scanDone;
    private boolean bondStateChanged;
    private Timer scanTimeoutTimer;

    private Lock stateLock = null;
    private Lock dataLock = null;
    public static final int MODE_THREE = 3;
    public static final String EXTRA_PAIRING_VARIANT = "android.bluetooth.device.extra.PAIRING_VARIANT";
    private boolean connected = false;
    private boolean disconnecting = false;
    public static final int ERROR_BLUETOOTH_DISABLED = -12;
    private static Context appContext;
    private static ConditionVariable aclDisconnectSignal = new ConditionVariable();
    private static Handler callbackHandler = null;
    private static boolean closing = false;

    private static BluetoothDevice connectedDevice = null;

    private boolean downloading;

    private DownloadState downloadState;

    private HandlerThread connectBroadcastThread = null;
    private boolean lrcError = false;
    private ConditionVariable sendCondition = null;

    private enum DownloadState {
        DOWNLOAD_START,
        DOWNLOAD_END,
        DOWNLOAD_SEND_OK,
        DOWNLOAD_RECEIVE,
        DOWNLOAD_TIMEOUT,
        DOWNLOAD_ERROR;
    }

    @Override
    public void breakOpenProcess() {
        Log.d(TAG, "breakOpenProcess");
        // Only sets the flag; no lock is taken.
        userBreak = true;
    }

    @Override
    public boolean calibrateCommParameter(String param, CommParameter paraInfo) {
        return false;
    }

    /**
     * Returns 0 once the cancel frame is sent, -2 when not connected, -4 while downloading, and
     * ERR_FAILED when a cancel is already in state 5. Every return path releases stateLock.
     */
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
            // The state moves to 5 before sending, so a second call while this cancel is pending
            // returns ERR_FAILED above.
            notifyState(5);
            disconnecting = true;
            cancelFailCount = 0;
            ackTimeout = 1000;
            // Any earlier ack timer is cancelled so only one timeout is pending. If no reply
            // arrives within ackTimeout (1000 ms), AckTimeoutTask posts arg1 5 to callbackHandler.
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
        // stateLock stays held for the whole close, including the waits below. unpackFrame's
        // delivery step, cancelExchange and AckTimeoutTask all block until it ends.
        stateLock.lock();
        if (!connected) {
            stateLock.unlock();
            return;
        }
        Log.d(TAG, "closing device");
        closing = true;
        closeRequested = true;
        connectAttempted = false;
        // Wakes any thread blocked on sendCondition so it can see closing.
        sendCondition.open();

        if (blockTimer != null) {
            blockTimer.cancel();
            blockTimer = null;
        }
        if (ackTimer != null) {
            ackTimer.cancel();
            ackTimer = null;
        }
        // callbackHandler is static, so clearing it stops frame and timeout deliveries for every
        // instance.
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
            connectThread2.cancel();
            connectThread2 = null;
        }
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
        final long tempTime1 = System.currentTimeMillis();

        // waiting for ACL Disconnect Signal from broadcast
        Log.d(TAG,"close--wait ACL disconnect broadcast");
        // Waits at most 3000 ms for the ACL disconnect broadcast to open the signal. The close()
        // below re-arms it, so the next close waits again.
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
        // connectReceiverRegistered is static and shared by all instances. unregisterReceiver
        // throws IllegalArgumentException for a receiver that is not registered; that case is
        // logged and leaves the flag true.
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

        // Ends an interrupted download. DOWNLOAD_END plus downloadCondition.open() releases any
        // thread waiting on the download.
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
        // A close that gets here within 2000 ms of cancelling the threads sleeps another 1000 ms.
        // With a broadcast at 50 ms the close takes about 1150 ms. With no broadcast it takes
        // about 3100 ms and skips this sleep.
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
            connectThread2.cancel();
            connectThread2 = null;
        }
        if (connectThread != null) {
            connectThread.cancel();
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

    private class AckTimeoutTask extends TimerTask {
        @Override
        public void run() {
            // This is the lock closeDevice holds. A task firing during close waits for it, then
            // finds callbackHandler null and posts nothing.
            stateLock.lock();
            if (BluetoothCommManager.callbackHandler != null) {
                Message mes = BluetoothCommManager.callbackHandler.obtainMessage();
                mes.arg1 = 5;
                mes.obj = null;
                mes.sendToTarget();
            }
            stateLock.unlock();
        }
    }
}
