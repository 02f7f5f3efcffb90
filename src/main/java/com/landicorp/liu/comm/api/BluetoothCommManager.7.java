package com.landicorp.liu.comm.api;

import android.os.ConditionVariable;
import android.util.Log;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * Runs a file download over the link. It checks the file and announces its CRC16 with a 0x70
 * command. It then sends the data through downloadData and ends with the downloadHeader bytes,
 * waiting on downloadCondition after each exchange.
 */
public class BluetoothCommManager extends CommunicationManagerBase {
    public static final int ERROR_OPEN_FAILED = -2;
    /**
     * Same key as BluetoothDevice.EXTRA_PAIRING_VARIANT, the intent extra that carries the pairing
     * variant.
     */
    public static final String EXTRA_PAIRING_VARIANT = "android.bluetooth.device.extra.PAIRING_VARIANT";
    private List<Byte> sendBuffer;
    /**
     * The states downLoad reads after each wait. DOWNLOAD_END is set by every exit path.
     */
    private enum DownloadState {
        DOWNLOAD_START,
        DOWNLOAD_END,
        DOWNLOAD_SEND_OK,
        DOWNLOAD_RECEIVE,
        DOWNLOAD_TIMEOUT,
        DOWNLOAD_ERROR
    }
    private int downloadPackNum;
    private byte[] downloadBuffer;
    private boolean blockTimerEnabled;
    private int bufferPos;
    private boolean downloadStarted;
    private boolean downloadError;
    private boolean downloading;
    private byte[] downloadHeader;
    private ConditionVariable downloadCondition;
    private DownloadCallback downloadErrorCallback;
    private DownloadState downloadState;
    private DownloadCallback downloadCallback;
    private int baseProgress;
    /**
     * downLoad rejects with -6 while this is false.
     */
    private boolean connected = false;
    private Object ackLock;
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

    @Override
    public void downLoad(String downloadFilePath, DownloadCallback callback) {
        // Set before the connected check. The not-connected and already-downloading paths never
        // touch downloadCallback, so this gives their error a target.
        this.downloadErrorCallback = callback;
        if (!this.connected) {
            Log.e("BluetoothCommManager", "downLoad: Device is not open");
            // Every exit path resets the same six fields: sendBuffer, downloading, downloadError,
            // bufferPos, blockTimerEnabled and downloadState. This returns the object to its idle
            // state for the next call, and any new exit path needs the same reset.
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
                        // The callback runs on a new thread, and the reset above happens before
                        // start(). The callback therefore sees downloading == false and may begin
                        // another download. -6 means the device is not connected.
                        BluetoothCommManager.this.downloadErrorCallback.onDownloadError(-6);
                    }
                }
            }.start();
        } else if (!this.downloading) {
            // downloadCallback is replaced only here, when no download is running. A rejected
            // second call leaves the running download's callback in place.
            this.downloadCallback = callback;
            this.downloading = true;
            this.downloadState = DownloadState.DOWNLOAD_START;
            this.blockTimerEnabled = false;
            this.downloadError = false;
            this.bufferPos = 0;
            // downloadBuffer is zeroed and bufferPos reset at the start of every download.
            for (int i = 0; i < this.downloadBuffer.length; i++) {
                this.downloadBuffer[i] = 0;
            }
            Log.d("BluetoothCommManager", "downLoad: filePath=" + downloadFilePath);
            try {
                FileInputStream is = new FileInputStream(downloadFilePath);
                try {
                    // available() serves as the file size; for a regular file it is the number of
                    // bytes left to read. An empty file gives a zero-length array, read() returns
                    // 0, and the fileLen < 16 check rejects it with -1.
                    int fileLen = is.available();
                    byte[] rawFileData = new byte[fileLen];
                    try {
                        int readLen = is.read(rawFileData);
                        // One read() may return fewer bytes than requested, or -1 at end of
                        // stream. Any shortfall is reported as -5 rather than parsing a partial
                        // file.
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
                                // The whole file is already in rawFileData, so the stream is
                                // closed before parsing. Every later step works on the array.
                                is.close();
                                // fileHeader is reused for each sub-file header in the package
                                // passes below.
                                byte[] fileHeader = new byte[16];
                                for (int i2 = 0; i2 < 16; i2++) {
                                    fileHeader[i2] = rawFileData[i2];
                                }
                                int fileType = -1;
                                String strFileType = null;
                                try {
                                    // Decoding arbitrary header bytes as UTF-8 replaces malformed
                                    // sequences with U+FFFD, so only the ASCII tags matter to the
                                    // contains() checks. Every Java platform must support UTF-8,
                                    // so the catch below is not expected to run.
                                    strFileType = new String(fileHeader, new String("UTF-8"));
                                    Log.d("BluetoothCommManager", "fileTypeString=" + strFileType);
                                    // Checks run in this order and the first match wins, so a
                                    // header containing both "PAR" and "LANDI-UNS" is taken as
                                    // PARA. Types are 0 CTRL, 1 USER, 2 PARA and 3 UNS; anything
                                    // else fails with -1.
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
                                // A package needs the four bytes at 16..19, so fileLen is checked
                                // against 20 before they are read.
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
                                    // Sub-file count, 16-bit little-endian. The mask removes the
                                    // sign extension of the high byte. Byte 19 = 0x80 is -128, and
                                    // -128 * 256 = 0xFFFF8000; & 0xFF00 gives 0x8000. With byte 18
                                    // = 0x03 the count is 32771.
                                    int fileNum = ((rawFileData[19] * 256) & 65280) + (rawFileData[18] & 255);
                                    Log.d("BluetoothCommManager", "download:rawFileData[16]=" + ((int) rawFileData[16]) + ",rawFileData[17]=" + ((int) rawFileData[17]) + ",rawFileData[18]=" + ((int) rawFileData[18]) + ",rawFileData[19]=" + ((int) rawFileData[19]));
                                    Log.d("BluetoothCommManager", "download:((int)rawFileData[18])&0xff=" + (rawFileData[18] & 255));
                                    Log.d("BluetoothCommManager", "download:fileNum=" + fileNum);
                                    Log.d("BluetoothCommManager", "download:uns_CRC16_hi=" + uns_CRC16_hi + ",uns_CRC16_low=" + uns_CRC16_low);
                                    // The CRC covers bytes 18 to the end: count, table and
                                    // sub-files. It excludes the 16-byte header and the stored CRC
                                    // at 16..17. A fileLen of 200 gives a 182-byte buffer.
                                    byte[] temporaryData = new byte[fileLen - 18];
                                    for (int i3 = 18; i3 < fileLen; i3++) {
                                        temporaryData[i3 - 18] = rawFileData[i3];
                                    }
                                    Crc16Calculator crc16Calculator = new Crc16Calculator();
                                    short data_CRC16 = crc16Calculator.calculate(temporaryData);
                                    byte data_CRC16_low = (byte) (data_CRC16 & 255);
                                    byte data_CRC16_hi = (byte) ((data_CRC16 >> 8) & 255);
                                    Log.d("BluetoothCommManager", "download:cac_uns_CRC16_hi=" + (data_CRC16_hi & 255) + ",cac_uns_CRC16_low=" + (data_CRC16_low & 255) + ",cac_uns_CRC16=" + (data_CRC16 & 65535));
                                    // Both bytes of the computed CRC must equal the stored bytes,
                                    // low at 16 and high at 17. A mismatch fails with -13 before
                                    // anything is sent.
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
                                    // Both counters restart at zero. downloadPackNum collects the
                                    // pack total of all sub-files, and baseProgress the packs of
                                    // sub-files already sent.
                                    this.downloadPackNum = 0;
                                    this.baseProgress = 0;
                                    int k = 0;
                                    // The first pass only validates the table and counts packs, so
                                    // a bad entry fails with -2 before the 0x70 command is sent.
                                    while (k < fileNum) {
                                        // Entry k spans bytes 128 + 32k to 135 + 32k, so fileLen
                                        // must be at least 136 + 32k. For k = 0 that is 136 bytes.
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
                                        // The offset is at entry bytes 0..3 and the length at
                                        // 4..7, both 32-bit little-endian. Bytes 00 10 00 00 at
                                        // 128..131 give offset 0x00001000 = 4096.
                                        int fileOffSet = ((rawFileData[(k * 32) + 131] * 256 * 256 * 256) & 0xff000000) + ((rawFileData[(k * 32) + 130] * 256 * 256) & 0xff0000) + ((rawFileData[(k * 32) + 129] * 256) & 0xff00) + (rawFileData[(k * 32) + 128] & 255);
                                        int fileLen2 = ((rawFileData[(k * 32) + 135] * 256 * 256 * 256) & 0xff000000) + ((rawFileData[(k * 32) + 134] * 256 * 256) & 0xff0000) + ((rawFileData[(k * 32) + 133] * 256) & 0xff00) + (rawFileData[(k * 32) + 132] & 255);
                                        Log.d("BluetoothCommManager", "download:k=" + k + ",fileOffSet=" + fileOffSet + ",fileLen=" + fileLen2);
                                        // Offsets and lengths decode as signed ints, so a top byte
                                        // of 0x80 or more makes them negative; fileLen2 < 16 also
                                        // rejects negative lengths. The sum is taken in long
                                        // because an offset of 0x7FFFFFF0 plus a length of 0x20
                                        // would wrap to a negative int and pass a plain int
                                        // comparison.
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
                                        // In range because offset + length <= fileLen and length
                                        // >= 16 were both checked above.
                                        for (int i4 = 0; i4 < 16; i4++) {
                                            fileHeader[i4] = rawFileData[i4 + fileOffSet];
                                        }
                                        String strFileType2 = null;
                                        try {
                                            strFileType2 = new String(fileHeader, new String("UTF-8"));
                                            Log.d("BluetoothCommManager", "download:k=" + k + ",fileTypeString=" + strFileType2);
                                            // A sub-file must be CTRL, USER or PARA; anything else
                                            // fails with -2.
                                            if (strFileType2.contains("CTRL")) {
                                                Log.d("BluetoothCommManager", "download:k=" + k + ",file is CTRL file");
                                            } else if (strFileType2.contains("USER")) {
                                                Log.d("BluetoothCommManager", "download:k=" + k + ",file is USER file");
                                            } else if (strFileType2.contains("PAR")) {
                                                Log.d("BluetoothCommManager", "download:k=" + k + ",file is PARA file");
                                                // PARA sub-files are capped at 8192 bytes, which is
                                                // two 4096-byte packs. The second pass applies the
                                                // same cap, and the two must agree or this pack
                                                // total will not match what is sent.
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
                                        // Ceiling division into 4096-byte packs. 5000 bytes give
                                        // (5000 + 4095) / 4096 = 2, and exactly 4096 bytes give 1.
                                        int fileTotalDPack = ((fileLen2 + 4096) - 1) / 4096;
                                        this.downloadPackNum += fileTotalDPack;
                                        Log.d("BluetoothCommManager", "download:k=" + k + ",fileLen=" + fileLen2 + ",singleFileTotalFrame=" + fileTotalDPack);
                                        k++;
                                    }
                                    Log.d("BluetoothCommManager", "download:AllFileTotalFrame=" + this.downloadPackNum);
                                    // 0x70 command carries the CRC16 of the data
                                    this.sendBuffer.clear();
                                    this.sendBuffer.add((byte) 112);
                                    // The file stores the CRC low byte first, but the 0x70 command
                                    // carries high then low. This is the stored CRC, already
                                    // checked equal to the computed one.
                                    this.sendBuffer.add(Byte.valueOf(uns_CRC16_hi));
                                    this.sendBuffer.add(Byte.valueOf(uns_CRC16_low));
                                    // Both flags are set before exchangeData3 and restored by
                                    // every exit below. A negative return fails with -3.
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
                                    // Waits until downloadCondition is opened or 10000 ms pass,
                                    // and downloadState then decides the outcome. close() re-arms
                                    // the condition: an opened ConditionVariable stays open, so
                                    // without it the next block() would return at once.
                                    this.downloadCondition.block(10000L);
                                    this.downloadCondition.close();
                                    Log.d("BluetoothCommManager", "mDownLoadCondition close--333333333");
                                    Log.d("BluetoothCommManager", "333333--mDownloadState=" + this.downloadState);
                                    // Only DOWNLOAD_SEND_OK continues. Timeout, error and any
                                    // other state all end the download the same way, and only the
                                    // log text differs. These branches start no callback.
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
                                        // The second pass reads the same table entries without
                                        // range checks. It relies on the first pass having checked
                                        // every entry of this unchanged rawFileData, so both
                                        // passes must decode entries the same way.
                                        int sendRet2 = 0;
                                        int k2 = 0;
                                        while (k2 < fileNum) {
                                            int fileOffSet2 = ((rawFileData[(k2 * 32) + 131] * 256 * 256 * 256) & 0xff000000) + ((rawFileData[(k2 * 32) + 130] * 256 * 256) & 0xff0000) + ((rawFileData[(k2 * 32) + 129] * 256) & 0xff00) + (rawFileData[(k2 * 32) + 128] & 255);
                                            int fileLen3 = ((rawFileData[(k2 * 32) + 135] * 256 * 256 * 256) & 0xff000000) + ((rawFileData[(k2 * 32) + 134] * 256 * 256) & 0xff0000) + ((rawFileData[(k2 * 32) + 133] * 256) & 0xff00) + (rawFileData[(k2 * 32) + 132] & 255);
                                            Log.d("BluetoothCommManager", "download:i=" + k2 + ",fileOffSet=" + fileOffSet2 + ",fileLen=" + fileLen3);
                                            // The full sub-file is copied here. For PARA, only its
                                            // first fileLen3 bytes (at most 8192) go to
                                            // downloadData below.
                                            byte[] fileData = new byte[fileLen3];
                                            for (int j = fileOffSet2; j < fileOffSet2 + fileLen3; j++) {
                                                fileData[j - fileOffSet2] = rawFileData[j];
                                            }
                                            for (int j2 = 0; j2 < 16; j2++) {
                                                fileHeader[j2] = fileData[j2];
                                            }
                                            // fileType is reset for each sub-file, so downloadData
                                            // receives that sub-file's type rather than the
                                            // package's 3.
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
                                            // A non-zero result from downloadData stops the loop
                                            // with k2 below fileNum. That leads to the failure
                                            // branch below, which starts no callback.
                                            if (sendRet2 != 0) {
                                                break;
                                            }
                                            // Counted only after a sub-file is sent, using the
                                            // capped length. This keeps it in step with the
                                            // per-file counts added to downloadPackNum.
                                            this.baseProgress += (fileLen3 + 4096 - 1) / 4096;
                                            k2++;
                                        }
                                        Log.d("BluetoothCommManager", "download:fileNum=" + fileNum + ",i=" + k2);
                                        // fileNum == 0 also reaches this branch. No sub-file is
                                        // sent, yet the closing exchange runs and success can be
                                        // reported.
                                        if (k2 == fileNum) {
                                            this.sendBuffer.clear();
                                            // After all data, the downloadHeader bytes are sent as
                                            // the closing exchange and the method waits again for
                                            // DOWNLOAD_SEND_OK. A negative send result fails with
                                            // -14.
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
                                            // As after the 0x70 exchange, only DOWNLOAD_SEND_OK
                                            // leads to success.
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
                                                // The completion callback thread starts before
                                                // closeResource(), so the callback may run during or
                                                // after the close.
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
                                    // A non-package file is sent as one file, and its CRC covers
                                    // the whole file, header included.
                                    Log.d("BluetoothCommManager", "download: not uns file");
                                    Crc16Calculator crc16Calculator2 = new Crc16Calculator();
                                    short data_CRC162 = crc16Calculator2.calculate(rawFileData);
                                    byte data_CRC16_low2 = (byte) (data_CRC162 & 255);
                                    byte data_CRC16_hi2 = (byte) ((data_CRC162 >> 8) & 255);
                                    Log.d("BluetoothCommManager", "downLoad:0x70+crc-- data_CRC16 = " + (data_CRC162 & 65535) + ",data_CRC16_hi=" + (data_CRC16_hi2 & 255) + ",data_CRC16_low=" + (data_CRC16_low2 & 255));
                                    this.sendBuffer.clear();
                                    // Same 0x70 command as for a package, with the high CRC byte
                                    // before the low one.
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
                                    // Same outcome handling as after the package's 0x70 exchange.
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
                                        // downloadStarted is set only on the package path and
                                        // cleared on this one.
                                        this.baseProgress = 0;
                                        this.downloadStarted = false;
                                        // number of files downloaded successfully (0 or 1)
                                        int k4 = 0;
                                        // A PARA file is cut to its first 8192 bytes. The local
                                        // fileLen is lowered so the pack count and the copy use
                                        // the capped size; 10000 bytes become 8192, which is 2
                                        // packs.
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
                                            // Other types send the whole array; 5000 bytes give 2
                                            // packs.
                                            this.downloadPackNum = ((fileLen + 4096) - 1) / 4096;
                                            Log.d("BluetoothCommManager", "download:AllFileTotalFrame=" + this.downloadPackNum);
                                            if (downloadData(rawFileData, fileType, fileLen) == 0) {
                                                k4 = 1;
                                            }
                                        }
                                        // Exactly one file is expected, so success needs k4 == 1.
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
                                            // Same wait and re-arm as after the 0x70 exchange.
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
                                // Close, read and size failures all report -5.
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
                        // The read failed with the stream still open, so it is closed before -5 is
                        // reported.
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
                    // available() failed; the handling and the -5 result match a failed read.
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
                // Opening the file failed, so there is no stream to close; -4 is reported.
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
            // The running download is not touched; only downloadErrorCallback changed, and -7 goes
            // to the callback passed to this call.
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
}
