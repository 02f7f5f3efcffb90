/*
 * Encodes and decodes framed messages in which each frame is STX, a type byte, a 16-bit frame
 * number, a 16-bit data length, the data, an XOR LRC and a closing ETX (or ETB when more frames of
 * the same message follow), together with an 11-bit-per-byte serial form of those bytes. Sending
 * goes from Frame through packFrames or packBluetoothFrame to FrameBuffer, and bytesToBits
 * produces the bit form. Receiving goes either from bits through bitStringToBytes or
 * bitArrayToBytes into unpackCommFrame, or from a raw InputStream through readFrameFromStream into
 * the state machine of readCommFrame. All state is static and shared by every caller: protocol
 * version, maximum data per frame, send and receive frame counters, padding, the queue of partial
 * ETB frames and the first-frame flag. configure should run before packing or unpacking, since it
 * sets the version that selects the V0 or V1 path, the chunk size used to split data, both
 * counters and the padding.
 */
package com.landicorp.bluetooth.comm.api;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeoutException;

public class FrameUtil {
    /**
     * Negative codes are errors and non-negative codes are results. unpackCommFrame and
     * bitArrayToBytes return these ints, while readCommFrame puts them into a CommException
     * through setErrorCode.
     */
    public static final int ERR_STX = -1;
    public static final int ERR_LENGTH = -2;
    public static final int ERR_TYPE = -3;
    public static final int ERR_LRC = -4;
    public static final int ERR_ETX = -5;
    /**
     * Has the same value as ERR_MESSAGE_IGNORED, so callers cannot tell the two apart by number.
     * Both mark a bad frame whose type is MESSAGE, or a bit error in the first few characters of a
     * stream.
     */
    public static final int ERR_IGNORED = -11;
    public static final int ERR_FRAME_NUMBER = -12;
    public static final int ERR_STATE = -13;
    public static final int ERR_RESERVED = -14;
    public static final String TAG = "FRAMEUTIL";
    /**
     * RESULT_ETB means a V1 frame was accepted and more frames follow. RESULT_PENDING means a
     * repeated copy of an already accepted frame number arrived and passed its own LRC.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_ETB = 1;
    public static final int RESULT_PENDING = 11;
    public static final int RESULT_OTHER = 12;

    /**
     * Codes from the bit decoders: ERR_BIT_LENGTH when no full 11-bit group is present,
     * ERR_BIT_CHAR for a character other than '0' or '1', and the other three for a bad start,
     * parity or stop bit.
     */
    public static final int ERR_BIT_LENGTH = -6;
    public static final int ERR_BIT_CHAR = -7;
    public static final int ERR_START_BIT = -8;
    public static final int ERR_PARITY_BIT = -9;
    public static final int ERR_STOP_BIT = -10;

    public static final int ERR_MESSAGE_IGNORED = -11;

    /**
     * Every frame starts with STX. The last frame of a message ends with ETX, and in protocol V1
     * only, earlier frames of the same message end with ETB.
     */
    private static final byte STX_BYTE = 0x02;
    private static final byte ETB_BYTE = 0x17;
    private static final byte ETX_BYTE = 0x03;

    /**
     * These are the values kept in protocolVersion. Any other value makes unpackCommFrame return
     * ERR_STATE and packFrames return null.
     */
    private static final byte PROTOCOL_V0 = 0;
    private static final byte PROTOCOL_V1 = 1;

    // frame types
    private static final byte CMD = 65;
    /**
     * These are the accepted frame types. CMD, NAK, CANCEL and SHUTDOWN carry no data and must
     * declare length 0 when unpacked, while DATA, PARAMETER and MESSAGE carry data.
     */
    private static final byte CANCEL = 67;
    private static final byte DATA = 68;
    /**
     * MESSAGE frames are handled leniently: most length, LRC and ETX failures on them return an
     * ignored code instead of a hard error.
     */
    private static final byte MESSAGE = 77;
    private static final byte NAK = 78;
    private static final byte PARAMETER = 80;
    private static final byte SHUTDOWN = 83;

    /**
     * Largest number of data bytes per V1 frame when packFrames splits a message. It stays 0 until
     * setMaxDataPerFrame or configure runs.
     */
    private static int maxDataPerFrame = 0;
    /**
     * The setters store these counters as unsigned 16-bit values (0 to 65535). V1 unpacking
     * compares incoming frame numbers against them, and packing stamps outgoing frames from
     * sendFrameNumber.
     */
    private static int sendFrameNumber = 0;
    private static int recvFrameNumber = 0;

    /**
     * Defaults to V0, so until configure or setProtocolVersion runs, both packing and unpacking
     * use the single-frame format with no number checks.
     */
    private static byte protocolVersion = PROTOCOL_V0;
    /**
     * configure fills this list with ten 0x05 bytes, and packFrames attaches it to each frame it
     * builds. Because the field is final, the same list object is cleared and refilled in place
     * rather than replaced.
     */
    private static final List<Byte> padding = new ArrayList<Byte>();

    /**
     * Bytes a frame holds besides its data: STX, type, two frame number bytes, two length bytes,
     * LRC and ETX. A frame with 3 data bytes is therefore 11 bytes long. packFrames also adds this
     * constant to the send counter for each new message.
     */
    public static final short FRAME_OVERHEAD = 8;
    /**
     * Holds V1 frames that ended in ETB and passed their number check, waiting for the ETX frame
     * whose LRC covers all of them. It is cleared once that ETX frame is accepted, and by V0
     * packing of any type other than CMD or NAK.
     */
    private static Queue<FrameBuffer> frameQueue = new LinkedList<FrameBuffer>();

    /**
     * While true, the next V1 DATA frame is accepted whatever its number, and it sets
     * recvFrameNumber from that number. resetFirstFrame sets this back to true.
     */
    private static boolean firstFrame = true;
    /**
     * Holds the number of the DATA frame that cleared firstFrame, stored as a short value.
     */
    private static int firstFrameNumber = 0;

    /**
     * Parsing positions used by readCommFrame, listed in the order the fields appear on the wire.
     */
    private static enum FrameState {
        STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
    }

/**
 * unpackCommFrame and packFrames read this on every call to choose the V0 or V1 path.
 */
public static byte getProtocolVersion() {
	return protocolVersion;
}

    /**
     * Reads one frame from the stream into outputFrame and returns its byte count. It first reads
     * the 6 header bytes (STX, type, number, length); the data length in bytes 4 and 5 then
     * decides how many more bytes to wait for. It polls available() with 10 ms pauses until the
     * frame is complete or timeout milliseconds have passed, so a count below length plus 8 means
     * the frame did not fully arrive in time. It returns 0 on end of stream or on an out-of-range
     * length.
     */
    public static int readFrameFromStream(InputStream input, byte[] outputFrame, int max, int timeout) {
        int offset = 0;
        // The timeout counts from entry, not from the last byte received, so a slow but steady
        // sender can still run out of time.
        long startTime = System.currentTimeMillis();


        // Header staging buffer sized by the caller's max. It needs at least 6 bytes, because the
        // header read fills indices 0 to 5.
        byte[] framHeadBuf = new byte[max];//接收数据的缓存
        int framHeadBufLen = 0;//读取到的帧头长度
        // Set once the header is complete, so that later loop passes skip the header branch and
        // read only body bytes.
        boolean isHeadRecv = false;//是否已经接收帧头，至少收到6个字节才能判断
        int leftRecv=0;//可读数据数

        boolean isAllFrameRecv=false;// first read already copied more than the header


        Log.i(TAG, "bluetoothReadMsg read...");
        try {

            // Once the header is parsed, max is reset to the body size, so offset < max ends the
            // loop exactly when the data, LRC and ETX have all been read.
            while (System.currentTimeMillis() - startTime < timeout && offset < max) {
                leftRecv = input.available();
                if (leftRecv != 0 && !isHeadRecv) {//帧头可能分多次到达
                    // Asks only for the bytes still missing from the 6-byte header. A header split
                    // across several arrivals is thus completed over several passes without
                    // reading into the body.
                    int headLen = input.read(framHeadBuf, framHeadBufLen, 6 - framHeadBufLen);//读取Head
                    // A negative count means end of stream, and the partial frame is discarded by
                    // returning 0.
                    if (headLen < 0) {
                        return 0;
                    }
                    framHeadBufLen += headLen;
                    // Copies whatever header has arrived so far, so outputFrame holds it even if
                    // the loop then times out.
                    System.arraycopy(framHeadBuf, 0, outputFrame, 0, framHeadBufLen);
                    if (framHeadBufLen < 6) {
                        Log.i(TAG, "head length is less than 6");
                        continue;
                    }
                    //获取data长度
                    short frameLength = (short) ((framHeadBuf[4] << 8) | (framHeadBuf[5] & 0xff));
                    // The length is a signed short, so a high byte of 0x80 or more gives a
                    // negative length and is rejected. A length whose whole frame (length plus 8)
                    // would not fit in outputFrame is also rejected. For example, a 65543-byte
                    // buffer accepts any length from 0 to 32767.
                    if (frameLength < 0 || frameLength + FRAME_OVERHEAD > outputFrame.length) {
                        Log.i(TAG, "frame length is out of range:" + frameLength);
                        return 0;
                    }

                    Log.i(TAG, "framHeadBuf--recv len="+framHeadBufLen+",frameLength="+frameLength);
                    System.arraycopy(framHeadBuf, 0, outputFrame, 0, 6);//头部拷
                    // Example: a length of 3 gives max = 5, and the frame totals 6 + 5 = 11 bytes,
                    // which is 3 + FRAME_OVERHEAD.
                    max = frameLength + 2;// the rest to read: data + LRC + ETX

                    if (framHeadBufLen >= FRAME_OVERHEAD) {
                        if (framHeadBufLen >= (frameLength+FRAME_OVERHEAD)) {//一次就可以将所有帧数据收完
                            Log.i(TAG, "all frame in one read");
                            System.arraycopy(framHeadBuf,0, outputFrame, 0, frameLength+FRAME_OVERHEAD);//拷贝data+lrc+etx
                            return framHeadBufLen;
                        }else{
                        	Log.i(TAG, "the readed data len less than frameLength+8,continue read...");
                        	System.arraycopy(framHeadBuf,0, outputFrame, 0, framHeadBufLen);//拷贝data
                        	isAllFrameRecv=true;
                        }
                    }
                }else if(leftRecv == 0){
                	  // Nothing is available yet, so the loop waits briefly instead of spinning on
                	  // available().
                	  Thread.sleep(10);
                }

                // Runs in the same pass that completed the header. It re-reads available() so that
                // bytes which arrived behind the header are read straight away.
                if (leftRecv != 0 && !isHeadRecv) {
                    leftRecv = input.available();//读取剩余的数据长度
                    isHeadRecv = true;
                }
                if (leftRecv != 0) {
                    int len;
                    byte[] data;
                    // Caps the read at the bytes still owed to this frame, so bytes of a following
                    // frame stay in the stream. Otherwise it reads exactly what is available.
                    if (leftRecv < 0 || offset + leftRecv > max) {
                        data = new byte[max - offset];

                    } else {
                        data = new byte[leftRecv];
                    }
                    // read may return fewer bytes than the array length, so only len bytes are
                    // copied and counted.
                    len = input.read(data);
                    Log.i(TAG, "input.read() success,len=" + len);
                    if(len!=0){
                    	 if(isAllFrameRecv)
                         {
                         	 System.arraycopy(data, 0, outputFrame,framHeadBufLen+offset, len);
                         }
                         else {
                             // Body bytes go right after the 6-byte header, with offset counting
                             // how many have been placed so far.
                             System.arraycopy(data, 0, outputFrame, 6+offset, len);
                         }
                        offset += len;
                    }

                } else {
                    Thread.sleep(10);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // An I/O error before any body byte arrived sets offset to -1. The return value is
            // then one less than the number of header bytes read, and -1 if none were read. Body
            // bytes already read are otherwise still counted.
            if (offset == 0) {
                offset = -1;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "receive length:" + offset + framHeadBufLen);

        // Returns the total number of bytes placed in outputFrame: header plus body.
        return framHeadBufLen + offset;
    }

    /**
     * Decodes a string of '0' and '1' characters in which each byte occupies 11 bits: a 0 start
     * bit, 8 data bits least significant first, a parity bit and a 1 stop bit. Decoded bytes are
     * appended to packList. On the first bad group it returns an error code, but the bytes of
     * earlier groups stay appended.
     */
    public static int bitStringToBytes(String bitStr, List<Byte> packList) {

        BitSet bitSets = new BitSet();
        // Trailing bits that do not fill a whole 11-bit group are dropped, so 25 bits decode as 2
        // bytes. Fewer than 11 bits leave nothing and give ERR_BIT_LENGTH.
        if (bitStr.length() % 11 != 0)
            bitStr = bitStr.substring(0, bitStr.length() - bitStr.length() % 11);
        if (bitStr.length() == 0 || bitStr.length() % 11 != 0)
            return ERR_BIT_LENGTH;
        // step 1, copy bit stream to bit sets
        for (int i = 0; i < bitStr.length(); ++i) {
            // Any character other than '0' or '1' rejects the whole string before any byte is
            // appended, because this pass runs before decoding.
            if (bitStr.charAt(i) == '1') {
                bitSets.set(i, true);
            } else if (bitStr.charAt(i) == '0') {
                bitSets.set(i, false);
            } else {
                return ERR_BIT_CHAR;
            }
        }

        // step 2 split bit stream, check validity and create bytes
        for (int i = 0; i < bitStr.length(); i += 11) {
            // 2.1 split out the bits
            BitSet bits = bitSets.get(i, i + 11);
            // Bits 1 to 8 become value bits 0 to 7. For example, the group 01100000001 gives value
            // 3 with two set bits, so its parity bit must be 0.
            byte value = 0;
            int count1 = 0;
            // 2.2 validate the split out bits
            for (int a = 0; a < 11; ++a) {
                if (a == 0) {
                    if (bits.get(a)) {
                        return ERR_START_BIT;
                    }
                } else if (a == 9) {
                    // The parity bit must make the count of 1s among the data and parity bits
                    // even. It is 0 when the data has an even count and 1 when the count is odd.
                    if ((count1 % 2 == 0 && bits.get(a)) ||
                            (count1 % 2 == 1 && !bits.get(a))) {
                        return ERR_PARITY_BIT;
                    }
                } else if (a == 10) {
                    if (!bits.get(a)) {
                        return ERR_STOP_BIT;
                    }
                } else if (bits.get(a)) {
                    count1++;
                    value |= (1 << (a - 1));
                }
            }
            // create bytes only if all bits are valid
            packList.add((byte) value);
            bits.clear();
        }
        return RESULT_OK;
    }

    /**
     * Checks one complete frame held in packList (STX through ETX or ETB) and decodes it into
     * commFrame, returning RESULT_OK, RESULT_ETB, RESULT_PENDING or a negative error code. The V0
     * path validates each frame on its own. The V1 path also checks frame numbers against the
     * shared counters, queues ETB frames and checks the ETX frame's LRC across the whole queued
     * message. commFrame's type and data are written only when a frame passes, but in V1
     * setLastFrame(true) is called on an ETX frame before its LRC is checked.
     */
    public static int unpackCommFrame(List<Byte> packList, Frame commFrame) {
        if (getProtocolVersion() == PROTOCOL_V0) {
            // At least STX and type must be present before either can be checked.
            if (packList.size() < 2)
                return ERR_LENGTH;
            if (STX_BYTE != packList.get(0))
                return ERR_STX;
            // The V0 LRC is an XOR of the type, both frame number bytes, both length bytes and
            // every data byte. STX is not included.
            byte lrc = 0;
            byte type = packList.get(1);
            if (CMD != type && DATA != type
                    && PARAMETER != type && CANCEL != type
                    && SHUTDOWN != type && MESSAGE != type
                    && NAK != type) {
                return ERR_TYPE;
            }
            lrc ^= type;
            // A list shorter than 8 bytes is too short for a full header plus LRC and ETX. A
            // MESSAGE frame gets the ignored code in that case.
            if (packList.size() < 8)
                return MESSAGE == type ? ERR_IGNORED : ERR_LENGTH;
            // Casting the combined short to byte keeps only its low 8 bits, which is the byte
            // itself. These four lines therefore XOR bytes 2 to 5 into the LRC. The V0 frame
            // number is not checked in any other way.
            lrc ^= (byte) ((short) (packList.get(2) << 8) | (packList.get(2) & 0xff));
            lrc ^= (byte) ((short) (packList.get(3) << 8) | (packList.get(3) & 0xff));
            // The length is read big-endian from bytes 4 and 5 as a signed short.
            short frameLength = (short) ((short) (packList.get(4) << 8) | (packList.get(5) & 0xff));
            Log.d(TAG, "length" + (int) frameLength);
            lrc ^= (byte) ((short) (packList.get(4) << 8) | (packList.get(4) & 0xff));
            lrc ^= (byte) ((short) (packList.get(5) << 8) | (packList.get(5) & 0xff));
            // Control frames must declare no data.
            if (CMD == type || CANCEL == type
                    || SHUTDOWN == type
                    || NAK == type) {
                if ((short) frameLength != 0) {
                    return MESSAGE == type ? ERR_IGNORED : ERR_LENGTH;
                }
            } else {
                // For data-carrying types, the declared length must equal the number of bytes
                // between the header and the trailer; for example, an 11-byte list must declare 3.
                // This check also keeps the LRC and ETX indexes below inside the list.
                if ((short) frameLength != packList.size() - FRAME_OVERHEAD) {
                    if (type != MESSAGE) {
                        Log.d(TAG, "PACKLIST SIZE=" + packList.size() + "Length=" + (int) frameLength);
                        return ERR_LENGTH;
                    } else {
                        Log.e(TAG, "type is MESSAGE,ignore the error");
                        return ERR_MESSAGE_IGNORED;
                    }
                }
            }
            // After the data loop, index ends at 6 + length, which is the LRC position. ETX
            // follows at the next index.
            int index = 6;
            List<Byte> frameData = new ArrayList<Byte>();
            // get the data section
            for (; index - 6 < (short) frameLength; ++index) {
                lrc ^= packList.get(index);
                frameData.add(packList.get(index));
            }
            // Example: DATA (0x44), frame number 0x5a5a, length 1 and data 0x10 give 0x44 ^ 0x5a ^
            // 0x5a ^ 0x00 ^ 0x01 ^ 0x10 = 0x55, which is the value packFrames writes in V0.
            if (lrc != packList.get(index)) {
                if (type != MESSAGE)
                    return ERR_LRC;
                else {
                    Log.e(TAG, "type is MESSAGE,ignore the error");
                    return ERR_MESSAGE_IGNORED;
                }
            }
            if (ETX_BYTE != packList.get(++index)) {
                if (type != MESSAGE)
                    return ERR_ETX;
                else {
                    Log.e(TAG, "type is MESSAGE,ignore the error");
                    return ERR_MESSAGE_IGNORED;
                }
            }
            // DATA, PARAMETER and MESSAGE pass their data on, while the control types get null
            // data.
            if (type == DATA) {
                Log.d(TAG, "Receive Data");
                commFrame.setType(type);
                commFrame.setData(frameData);
            } else if (type == CANCEL) {
                Log.d(TAG, "Receive Cancel");
                commFrame.setType(type);
                commFrame.setData(null);
            } else if (type == SHUTDOWN) {
                Log.d(TAG, "Receive ShutDown");
                commFrame.setType(type);
                commFrame.setData(null);
            } else if (type == CMD || type == NAK) {
                Log.d(TAG, "Receive Command or NAK");
                commFrame.setType(type);
                commFrame.setData(null);
            } else if (type == PARAMETER) {
                Log.d(TAG, "Receive Paramater");
                commFrame.setType(type);
                commFrame.setData(frameData);
            } else if (type == MESSAGE) {
                Log.d(TAG, "Receive Message");
                commFrame.setType(type);
                commFrame.setData(frameData);
            } else {
                commFrame.setType(type);
                commFrame.setData(frameData);
            }
            return RESULT_OK;
        } else if (getProtocolVersion() == PROTOCOL_V1) {
            // Set when the frame number shows a repeat of the last accepted DATA frame or of the
            // current CMD number. It turns a number rejection into RESULT_PENDING.
            boolean isResendFrame = false;
            // Collects the parsed fields so that the LRC can be recomputed from them, and so the
            // frame can be queued if it ends in ETB.
            FrameBuffer tempFrame = new FrameBuffer();
            if (packList.size() < 2) {
                Log.e("WAV2CMD", "Unpack FRAME_LENGTH_ERROR");
                return ERR_LENGTH;
            }

            if (STX_BYTE != packList.get(0)) {
                Log.e("WAV2CMD", "Unpack FRAME_STX_ERROR");
                return ERR_STX;
            } else
                tempFrame.setStx(STX_BYTE);

            byte type = packList.get(1);
            if (CMD != type && DATA != type
                    && PARAMETER != type && CANCEL != type
                    && SHUTDOWN != type && MESSAGE != type
                    && NAK != type) {
                Log.e("WAV2CMD", "Unpack FRAME_TYPE_ERROR");
                return ERR_TYPE;
            } else {
                tempFrame.setType(type);
            }

            if (packList.size() < 8) {
                if (type != MESSAGE) {
                    Log.e("WAV2CMD", "Unpack FRAME_TYPE_ERROR [2]");
                    return ERR_LENGTH;
                }
                Log.e("WAV2CMD", "Unpack FRAME_IGNORE_ERROR");
                return ERR_IGNORED;
            }
            // Because << binds tighter than &, the high byte is masked with 0xff00. The frame
            // number is therefore read unsigned, in the range 0 to 65535, unlike the signed
            // length.
            int frameNumber = (int) ((int) ((int) (packList.get(2) << 8) & 0xff << 8) | (int) (packList.get(3) & 0xff));

            Log.e("FRAMEUTIL", "current FrameNumber:" + frameNumber + " expect FrameNumber:" + getRecvFrameNumber());

            int flag = 0;// bit 1: update the send frame number, bit 2: update the receive frame number
            // Counter values to store only if the frame is finally accepted. No shared state
            // changes before the LRC passes.
            short tempRecvNum = 0;
            short tempSendNum = 0;
            boolean isNumberRight = false;


            // A DATA frame is expected when its number equals recvFrameNumber, compared through a
            // short cast so that 16-bit wraparound works. Accepting it makes the next expected
            // number one higher; for example, 65535 then expects 0. A number one below the
            // expected one is a repeat: with recvFrameNumber 0 and an incoming 65535, (short)(0 -
            // 65535) = 1.
            if (DATA == type) {
                if (firstFrame || (short) (frameNumber - getRecvFrameNumber()) == 0) {//期望的帧号
                    isNumberRight = true;
                    tempRecvNum = (short) (frameNumber + 1);
                    tempSendNum = 0;
                    flag |= 2;
                } else if ((short) (getRecvFrameNumber() - frameNumber) == 1) {
                    Log.e("FRAMEUTIL", "接收DATA重发帧...接收到的 frame = " + frameNumber + " 保存的recvframe = " + getRecvFrameNumber());
                    isNumberRight = false;
                    tempRecvNum = 0;
                    tempSendNum = 0;
                    isResendFrame = true;
                } else {
                    Log.e("FRAMEUTIL", "接收DATA帧错误...接收到的 frame = " + frameNumber + " 保存的recvframe = " + getRecvFrameNumber());
                    isNumberRight = false;
                    tempRecvNum = 0;
                    tempSendNum = 0;
                }
            }else if (CMD == type) {
                // A CMD frame is accepted when its number is exactly one above sendFrameNumber,
                // and that number then becomes the new sendFrameNumber. A CMD carrying the current
                // sendFrameNumber is a repeat. Example: after packFrames moves sendFrameNumber
                // from 0 to 8, a CMD numbered 9 is accepted and one numbered 8 is pending.
                if ((short) (frameNumber - getSendFrameNumber()) == 1) {
                    isNumberRight = true;
                    tempRecvNum = 0;
                    tempSendNum = (short) frameNumber;
                    flag |= 1;
                } else if ((short) (getSendFrameNumber() - frameNumber) == 0) {
                    Log.e("FRAMEUTIL", "接收重发应答帧...接收到的 frame = " + frameNumber + " 保存的sendframe = " + getSendFrameNumber());
                    isNumberRight = false;
                    tempRecvNum = 0;
                    tempSendNum = 0;
                    isResendFrame = true;
                } else {
                    Log.e("FRAMEUTIL", "接收错误应答帧...接收到的 frame = " + frameNumber + " 保存的sendframe = " + getSendFrameNumber());
                    isNumberRight = false;
                    tempRecvNum = 0;
                    tempSendNum = 0;
                }
            }else if (PARAMETER == type) {
                isNumberRight = true;
                tempRecvNum = (short) 0;
                tempSendNum = (short) (getSendFrameNumber() + 1);
                flag |= 1;
            } else {
                Log.e("FRAMEUTIL", "接收其他类型不判断...接收frame = " + frameNumber + " 保存recvframe = " + getRecvFrameNumber() + " 保存sendframe = " + getSendFrameNumber());
                isNumberRight = true;
                tempRecvNum = (short) 0;
                tempSendNum = (short) 0;
            }
            tempFrame.setFrameNumber(frameNumber);

            short frameLength = (short) ((short) (packList.get(4) << 8) | (packList.get(5) & 0xff));

            Log.d(TAG, "length" + (int) frameLength);

            // The same length rules as V0 apply: control types must carry no data, and the others
            // must declare exactly the list size minus 8.
            if (CMD == type || CANCEL == type
                    || SHUTDOWN == type || NAK == type) {
                if ((short) frameLength != 0) {
                    return MESSAGE == type ? ERR_IGNORED : ERR_LENGTH;
                }
            } else {
                if ((short) frameLength != packList.size() - FRAME_OVERHEAD) {//数据长度和list长度不一样时
                    Log.d(TAG, "PACKLIST SIZE=" + packList.size() + "Length=" + (int) frameLength);
                    return MESSAGE == type ? ERR_IGNORED
                            : ERR_LENGTH;
                }
            }

            tempFrame.setLength(frameLength);

            int index = 6;
            List<Byte> frameData = new ArrayList<Byte>();
            // get the data section
            for (; index - 6 < (short) frameLength; ++index) {
                frameData.add(packList.get(index));//获取数据内容
            }

            tempFrame.setData(frameData);//设置数据内容

            // 最后一包为ETX，否则为ETB
            tempFrame.setLrc(packList.get(index++));//获取校验位LRC

            // V1 accepts either terminator: ETB means more frames of this message follow, and ETX
            // means this frame is the last.
            if (ETB_BYTE != packList.get(index) && ETX_BYTE != packList.get(index)) {
                return type == MESSAGE ? ERR_IGNORED : ERR_ETX;
            } else
                tempFrame.setEtx(packList.get(index));

            Log.d("LRC", "^^^^^^^recv data^^^^^^");

            // For an ETB frame, the LRC covers only the frame's own type, number, length and data.
            // This matches the per-chunk LRC that packFrames writes on every frame except the
            // last.
            if (ETB_BYTE == packList.get(index))//还有下一帧
            {
                Log.d(TAG, "Recv Frame ETB");
                List<Byte> data;
                byte calcLRC = 0;

                data = tempFrame.getData();

                calcLRC ^= tempFrame.getType();
                calcLRC ^= (byte) (tempFrame.getFrameNumber() >> 8 & 0xff);
                calcLRC ^= (byte) (tempFrame.getFrameNumber() & 0xff);
                calcLRC ^= (byte) (tempFrame.getLength() >> 8 & 0xff);
                calcLRC ^= (byte) (tempFrame.getLength() & 0xff);

                for (int i = 0; i < data.size(); ++i) {
                    calcLRC ^= data.get(i);

                }
                if (calcLRC != tempFrame.getLrc()) {
                    Log.e("LRC", "ETB LRC WRONG " + tempFrame.getType() + " LRC=" + calcLRC + ":" + tempFrame.getLrc());

                    return ERR_LRC;
                }
                Log.d("LRC", "ETB LRC OK" + tempFrame.getType() + " LRC=" + calcLRC);
                commFrame.setLastFrame(false);
                // Only frames with an accepted number are queued. The counters move now, so the
                // next frame of the message must carry the next number.
                if (isNumberRight) {
                    Log.e("LRC", "ETB Add queue");
                    frameQueue.offer(tempFrame);
                    commFrame.setType(tempFrame.getType());
                    commFrame.setData(tempFrame.getData());
                    commFrame.setFrameNumber(tempFrame.getFrameNumber());
                    Log.e("FRAMEUTIL", "ETB 正确");
                    if ((flag & 1) == 1) {
                        setSendFrameNumber((short) tempSendNum);
                        Log.e("FRAMEUTIL", "发送帧号更新 = " + getSendFrameNumber());
                    }
                    if ((flag & 2) == 2) {
                        setRecvFrameNumber((short) tempRecvNum);
                        Log.e("FRAMEUTIL", "接收帧号更新 = " + getRecvFrameNumber());
                    }

                    // 对于重启后首帧的参数提取
                    if(DATA==type&&firstFrame)
                    {
                        // After a reset, the first accepted DATA frame ends the free-number window
                        // and records its number.
                        firstFrame=false;
                        firstFrameNumber = (short)frameNumber;
                        Log.e("FRAMEUTIL", "重置首帧 " + " = " + firstFrameNumber);
                    }

                    return RESULT_ETB;
                } else {
                    // The frame passed its LRC but its number was rejected. Repeats report
                    // RESULT_PENDING and anything else reports ERR_FRAME_NUMBER, leaving the queue
                    // and counters unchanged.
                    if (isResendFrame) {
                        return RESULT_PENDING;
                    }
                    Log.e("FRAMEUTIL", "FrameNumber is Wrong");
                    return ERR_FRAME_NUMBER;
                }
            } else    //这一帧为ETX包 说明没有下一帧了
            {
                Log.d(TAG, "Recv Frame ETX");

                // This flag is set before the number and LRC checks, so commFrame is marked as
                // last even when one of them fails.
                commFrame.setLastFrame(true);//设置为结束包标识
                if (isNumberRight) {
                    // For an ETX frame, the LRC spans the whole message: the type and frame number
                    // of the first frame, the total data length of all frames, then every data
                    // byte in order. This mirrors the final LRC that packFrames puts on the last
                    // frame.
                    byte calcLRC = 0;
                    List<Byte> allData = new ArrayList<Byte>();

                    Log.e("LRC", "ETB num = " + frameQueue.size());
                    boolean first = true;
                    // Queued frames of a different type are skipped, so a leftover frame from
                    // another message enters neither the data nor the LRC. A queued frame with
                    // null data can still be taken as the first frame.
                    for (FrameBuffer etb : frameQueue) {
                        if (etb.getData() != null) {
                            if (etb.getType() != tempFrame.getType()) {
                                Log.e("LRC", "发现不同TYPE ： " + tempFrame.getType() + " frameType = " + etb.getType());
                                continue;
                            }
                            allData.addAll(etb.getData());
                        }

                        if (true == first) {
                            first = false;
                            calcLRC ^= etb.getType();
                            calcLRC ^= (byte) (etb.getFrameNumber() >> 8 & 0xff);//高位
                            calcLRC ^= (byte) (etb.getFrameNumber() & 0xff);//地位
                        }
                    }
                    if (tempFrame.getData() != null)
                        allData.addAll(tempFrame.getData());

                    // With no usable queued frame, the message is this single frame, so its own
                    // type and number start the LRC.
                    if (true == first) {
                        calcLRC ^= tempFrame.getType();
                        calcLRC ^= (byte) (tempFrame.getFrameNumber() >> 8 & 0xff);//高位
                        calcLRC ^= (byte) (tempFrame.getFrameNumber() & 0xff);//地位
                    }

                    // Example: three chunks of 100, 100 and 50 bytes give a total of 250, so 0x00
                    // and 0xFA are XORed in here.
                    calcLRC ^= (byte) (allData.size() >> 8 & 0xff);
                    calcLRC ^= (byte) (allData.size() & 0xff);
                    //LRC计算
                    Log.e("FRAMEUTIL", "All Frame Size" + allData.size());
                    for (int i = 0; i < allData.size(); ++i) {
                        calcLRC ^= allData.get(i);
                    }
                    Log.d("FRAMEUTIL", "clacLRC:" + calcLRC + " compareLRC:" + tempFrame.getLrc());
                    // On a mismatch, the queue is kept and neither counter moves.
                    if (calcLRC != tempFrame.getLrc()) {//前面包的和本包的LRC校验
                        Log.e("LRC", "ETX LRC WRONG " + tempFrame.getType());
                        return MESSAGE == type ? ERR_IGNORED : ERR_LRC;
                    }
                    Log.e("LRC", "Clear Frame Queue");

                    Log.e("FRAMEUTIL", "ETX 正确");

                    // The queue is cleared only after the whole message checks out. commFrame then
                    // receives the joined data of all frames.
                    frameQueue.clear();//清空缓存

                    commFrame.setType(tempFrame.getType());//类型
                    commFrame.setData(allData);//数据内容
                    if ((flag & 1) == 1) {
                        setSendFrameNumber((short) tempSendNum);
                        Log.e("FRAMEUTIL", "发送帧号更新 = " + getSendFrameNumber());
                    }
                    if ((flag & 2) == 2) {
                        setRecvFrameNumber((short) tempRecvNum);
                        Log.e("FRAMEUTIL", "接收帧号更新 = " + getRecvFrameNumber());
                    }

                    // 对于重启后首帧的参数提取
                    if(DATA==type&&firstFrame)
                    {
                        firstFrame=false;
                        firstFrameNumber = (short)frameNumber;
                        Log.e("FRAMEUTIL", "重置首帧 " + " = " + firstFrameNumber);
                    }


                    Log.d("LRC", "ETX LRC OK " + tempFrame.getType() + " LRC = " + calcLRC);

                    return RESULT_OK;
                } else {
                    // For an ETX frame with an unaccepted number, only its own single-frame LRC is
                    // checked.
                    byte calcLRC = 0;
                    List<Byte> data;
                    Log.e("FRAMEUTIL", "FrameNumber is Wrong");

                    calcLRC ^= tempFrame.getType();
                    calcLRC ^= (byte) (tempFrame.getFrameNumber() >> 8 & 0xff);
                    calcLRC ^= (byte) (tempFrame.getFrameNumber() & 0xff);
                    calcLRC ^= (byte) (tempFrame.getLength() >> 8 & 0xff);
                    calcLRC ^= (byte) (tempFrame.getLength() & 0xff);

                    data = tempFrame.getData();
                    if (data != null)
                        for (int i = 0; i < data.size(); ++i) {
                            calcLRC ^= data.get(i);

                        }

                    // A last frame with an unexpected number still returns RESULT_OK when its own
                    // LRC matches, and a repeat returns RESULT_PENDING. In both cases the queue is
                    // cleared, only this frame's data is handed back, and both counters keep their
                    // values.
                    if (calcLRC == tempFrame.getLrc()) {
                        int returnValue;
                        if (isResendFrame) {
                            returnValue = RESULT_PENDING;
                        }else {
                            Log.e("FRAMEUTIL", "ETX 帧号错误，仍然SUCCESS");

                            if ((flag & 1) == 1) {
                                setSendFrameNumber((short) tempSendNum);
                                Log.e("FRAMEUTIL", "发送帧号更新 = " + getSendFrameNumber());
                            }
                            if ((flag & 2) == 2) {
                                setRecvFrameNumber((short) tempRecvNum);
                                Log.e("FRAMEUTIL", "接收帧号更新 = " + getRecvFrameNumber());
                            }

                            if(DATA==type&&firstFrame)
                            {
                                firstFrame=false;
                                firstFrameNumber = (short)frameNumber;
                                Log.e("FRAMEUTIL", "重置首帧 " + " = " + firstFrameNumber);
                            }
                            returnValue = RESULT_OK;
                        }
                        Log.d("LRC", " - ETX LRC OK " + tempFrame.getType() + " LRC = " + calcLRC);

                        Log.e("LRC", "Clear Frame Queue");
                        frameQueue.clear();//清空缓存

                        commFrame.setType(tempFrame.getType());
                        commFrame.setData(tempFrame.getData());
                        commFrame.setFrameNumber(tempFrame.getFrameNumber());
                        return returnValue;
                    }
                    else {
                        Log.e("LRC", " - ETX LRC FAIL " + tempFrame.getType());
                        return type == MESSAGE ? ERR_IGNORED : ERR_LRC;
                    }
                }
            }
        } else {
            // Reached for any protocolVersion other than V0 or V1.
            return ERR_STATE;
        }
    }

    /**
     * bit stream to packets
     *
     * @param bits     : bit stream, one bit per element
     * @param length   : number of bits to use
     * @param packList : bytes packets
     * @return RESULT_OK if the translation succeeded, otherwise an error code
     */
    public static int bitArrayToBytes(int[] bits, int length, List<Byte> packList) {

        // Starts as RESULT_OK (0) and holds the first bit error found.
        int result = 0;
        int[] tempBits = new int[11];

        // Uses the same 11-bit layout as bitStringToBytes, and extra trailing bits are dropped.
        // bits must hold at least length elements for the copy below.
        if (length % 11 != 0)
            length = length - length % 11;
        if (length == 0 || length % 11 != 0)
            return ERR_BIT_LENGTH;

        int i = 0;
        for (; i < length; i += 11) {
            // 2.1 split out the bits
            System.arraycopy(bits, i, tempBits, 0, 11);

            byte value = 0;
            int count1 = 0;
            // 2.2 validate the split out bits
            for (int a = 0; a < tempBits.length; ++a) {
                if (a == 0) {
                    // The start bit fails on any nonzero value. A data bit counts as set only when
                    // it is exactly 1, and the stop bit must be exactly 1.
                    if (tempBits[a] != 0) {
                        result = ERR_START_BIT;
                        break;
                    }
                } else if (a == 9) {
                    if ((count1 % 2 == 0 && tempBits[a] != 0) ||
                            (count1 % 2 == 1 && tempBits[a] != 1)) {
                        result = ERR_PARITY_BIT;
                        break;
                    }
                } else if (a == 10) {
                    if (tempBits[a] != 1) {
                        result = ERR_STOP_BIT;
                        break;
                    }
                } else if (tempBits[a] == 1) {
                    count1++;
                    value |= (1 << (a - 1));
                }
            }

            // The first bad group stops decoding, and bytes from earlier groups stay in packList.
            if (result != RESULT_OK)
                break;
            // create bytes only if all bits are valid
            packList.add(value);
        }//end for()

        if (result != RESULT_OK) {
            Log.e(TAG, "BIT2FRAME FAILED:" + result + " " + i);
        }

        // i is the start index of the failing group. An error in any of the first five groups
        // (starting at 0, 11, 22, 33 or 44) is downgraded to ERR_MESSAGE_IGNORED, while a later
        // error keeps its specific code.
        if (result != RESULT_OK && i < 50)
        {
            result = ERR_MESSAGE_IGNORED;
        }

        return result;
    }


    /**
     * Reads one frame from the stream and returns it as a Frame. It throws a CommException with an
     * error code on the first bad field, and a TimeoutException once readTimeout milliseconds pass
     * without a complete frame. Each pass fetches a chunk with readFrameFromStream and feeds its
     * bytes one at a time through a state machine over FrameState. The state, LRC and collected
     * data live outside the pass loop, so a frame split across passes resumes where it stopped.
     * Only ETX ends a frame here, and the shared frame counters are neither read nor changed.
     */
    public static Frame readCommFrame(InputStream input, long readTimeout)
            throws CommException, TimeoutException, IOException {
        List<Byte> data = new ArrayList<Byte>();
        FrameState state = FrameState.STX;
        FrameBuffer tempFrame = new FrameBuffer();
        // An XOR of the type, number, length and data bytes, covering the same fields as the LRC
        // that packBluetoothFrame writes.
        byte lrc = 0;
        short frameLength = 0;//数据长度
        short frameNumber = 0;//帧号
        int receiveLen;
        byte[] receive;
        int offset;
        long startTime = System.currentTimeMillis();
        while (System.currentTimeMillis() - startTime <= readTimeout) {
            // 65543 is the largest 16-bit length (65535) plus the 8 bytes of FRAME_OVERHEAD.
            receive = new byte[65543];
            // A zero or negative count skips the byte loop, and the outer loop tries again until
            // the timeout.
            receiveLen = readFrameFromStream(input, receive, 65543, (int) readTimeout);
            offset = 0;
            Log.d(TAG, "receive data");
            while (receiveLen > 0) {
                switch (state) {
                    case STX: {
                        Log.d(TAG, "STX");
                        if (receive[offset] != 0x02) {
                            CommException exp = new CommException(
                                    "STX is wrong!");
                            exp.setErrorCode(ERR_STX);
                            throw exp;
                        }
                        tempFrame.setStx(receive[offset]);
                        state = FrameState.FRAMETYPE;
                        break;
                    }
                    case FRAMETYPE: {
                        Log.d(TAG, "FRAMETYPE");
                        if (receive[offset] != PARAMETER
                                && receive[offset] != SHUTDOWN
                                && receive[offset] != CMD
                                && receive[offset] != NAK
                                && receive[offset] != MESSAGE
                                && receive[offset] != DATA
                                && receive[offset] != CANCEL) {
                            CommException exp = new CommException(
                                    "FrameType is wrong!");
                            exp.setErrorCode(ERR_TYPE);
                            throw exp;
                        }
                        Log.d(TAG, "FRAMETYPE=" + receive[offset]);
                        lrc ^= receive[offset];
                        tempFrame.setType(receive[offset]);
                        state = FrameState.FRAMENUMBER_HI;
                        break;
                    }
                    case FRAMENUMBER_HI: {
                        Log.d(TAG, "FRAMENUMBER_HI");
                        lrc ^= receive[offset];
                        // The high byte is shifted as a signed value. When it is combined with the
                        // low byte below, a high byte of 0x80 or more makes the short negative,
                        // and that is rejected.
                        frameNumber = (short) (receive[offset] << 8);
                        state = FrameState.FRAMENUMBER_LO;
                        break;
                    }
                    case FRAMENUMBER_LO: {
                        Log.d(TAG, "FRAMENUMBER_LO");
                        frameNumber = (short) (frameNumber | (receive[offset] & 0xff));
                        if (frameNumber < 0) {
                            CommException exp = new CommException(
                                    "FrameNumber is wrong!");
                            exp.setErrorCode(ERR_FRAME_NUMBER);
                            throw exp;
                        }
                        Log.d(TAG, "RcvFrameNumber=" + frameNumber);
                        lrc ^= receive[offset];
                        tempFrame.setFrameNumber(frameNumber);
                        state = FrameState.FRAMELENGTH_HI;
                        break;
                    }
                    case FRAMELENGTH_HI: {
                        Log.d(TAG, "FRAMELENGTH_HI");
                        lrc ^= receive[offset];
                        frameLength = (short) (receive[offset] << 8);
                        state = FrameState.FRAMELENGTH_LO;
                        break;
                    }
                    case FRAMELENGTH_LO: {
                        Log.d(TAG, "FRAMELENGTH_LO");
                        frameLength = (short) (frameLength | (receive[offset] & 0xff));
                        // Lengths above 2048 bytes are rejected here, which is a tighter bound
                        // than readFrameFromStream applies.
                        if (frameLength < 0 || frameLength > 2048) {
                            CommException exp = new CommException(
                                    "FrameLength is wrong!");
                            exp.setErrorCode(ERR_LENGTH);
                            throw exp;
                        }
                        Log.d(TAG, "frameLength=" + frameLength);
                        lrc ^= receive[offset];
                        tempFrame.setLength(frameLength);
                        state = FrameState.FRAMEDATA;
                        break;
                    }
                    case FRAMEDATA: {
                        // Adds one data byte per input byte until frameLength bytes are collected.
                        // With frameLength 0, the first check is false and the state moves on
                        // without consuming the byte.
                        if (data.size() < frameLength) {
                            lrc ^= receive[offset];
                            data.add(receive[offset]);
                        }
                        if (data.size() == frameLength) {
                            Log.d(TAG, "FRAMEDATA");
                            tempFrame.setData(data);
                            state = FrameState.FRAMELRC;
                        }
                        break;
                    }
                    case FRAMELRC: {
                        Log.d(TAG, "FRAMELRC");
                        byte compareLRC = receive[offset];

                        Log.e(TAG, "offset:" + offset);
                        // The LRC is checked before ETX. STX and the frame delimiters are not part
                        // of it.
                        if (lrc != compareLRC) {
                            CommException exp = new CommException(
                                    "FrameLRC is wrong! calcLRC:"
                                            + (int) lrc
                                            + " compareLRC:"
                                            + (int) compareLRC);
                            exp.setErrorCode(ERR_LRC);
                            throw exp;
                        }
                        tempFrame.setLrc(compareLRC);
                        state = FrameState.FRAMEETX;

                        break;
                    }

                    case FRAMEETX: {
                        Log.d(TAG, "FRAMEETX");
                        // ETB is not accepted here, so this reader handles only single-frame
                        // messages.
                        if (receive[offset] != 0x03) {
                            CommException exp = new CommException("ETX is wrong!");
                            exp.setErrorCode(ERR_ETX);
                            throw exp;
                        }
                        tempFrame.setEtx(receive[offset]);
                        Frame commFrame = new Frame(tempFrame.getType(), tempFrame.getData());
                        commFrame.setFrameNumber(tempFrame.getFrameNumber());
                        return commFrame;
                    }
                }
                // with no data the byte that ended FRAMEDATA is the LRC itself
                if (state != FrameState.FRAMELRC || frameLength != 0) {
                    // Example: with length 0, the byte after the length bytes is examined in
                    // FRAMEDATA, switches the state to FRAMELRC, and is read again as the LRC on
                    // the next turn. That second visit advances the offset, because the state is
                    // then FRAMEETX.
                    ++offset;
                    --receiveLen;
                }

            }
        }
        Log.d(TAG, "Timeout");
        throw new TimeoutException("Unpack frame timeout");
    }

    /**
     * Encodes each byte as 11 bits in the layout that bitStringToBytes and bitArrayToBytes decode:
     * a 0 start bit, data bits 0 to 7, even parity and a 1 stop bit. For example, 0x03 becomes 0
     * 11000000 0 1. Because every group ends in a set stop bit, length() of the result is exactly
     * 11 times the byte count, and an empty list gives an empty BitSet.
     */
    public static BitSet bytesToBits(List<Byte> data) {

        BitSet bitSets = new BitSet();
        Byte tempByte = new Byte((byte) 0);
        int offset = 0;
        for (int i = 0; i < data.size(); ++i) {
            tempByte = data.get(i);

            bitSets.set(offset++, false); // start bit
            int count1 = 0;
            for (int j = 0; j < 8; j++) {
                if ((tempByte & (1 << j)) != 0) {
                    bitSets.set(offset++, true);
                    count1++;
                } else
                    bitSets.set(offset++, false);
            }
            if (count1 % 2 == 0)
                bitSets.set(offset++, false); // parity bit
            else
                bitSets.set(offset++, true); // parity bit

            bitSets.set(offset++, true); // stop bit
        }
        return bitSets;
    }

    /**
     * Builds the frames to send for commFrame. It returns null when the protocol version is
     * unknown and, in V0, when a control type carries data. V0 yields one frame with the fixed
     * number 0x5a5a and the padding list. V1 advances sendFrameNumber by 8 per call and splits the
     * data into chunks of getMaxDataPerFrame bytes on consecutive frame numbers. Each V1 chunk
     * carries its own LRC and ETB, except the last, which ends in ETX and carries one LRC over the
     * whole message; these are the two checks that the V1 path of unpackCommFrame expects.
     */
    public static List<FrameBuffer> packFrames(Frame commFrame) {
        // build the comm frame
        List<FrameBuffer> tempCommFrames = new ArrayList<FrameBuffer>();
        if (getProtocolVersion() == PROTOCOL_V0) {
            Log.w("FrameUtil", "old protocol");
            byte lrc = 0;
            short length = 0;//数据长度

            byte type = commFrame.getType();
            if (type == DATA) {
            	if (commFrame.getData() != null)
            		length = (short) commFrame.getData().size();
            	Log.d(TAG, "PackFrame Data Lenght=" + (int) length);
            } else if (type == SHUTDOWN) {
            	Log.d(TAG, "PackFrame ShutDown");//关闭
            	// Control types may not carry data. A non-null list, even an empty one, makes the
            	// method return null.
            	if (commFrame.getData() != null) {
            		Log.e(TAG, "Data and type not match");
            		return null;
            	}
            } else if (type == CANCEL) {
            	Log.d(TAG, "PackFrame Cancel");//取消
            	if (commFrame.getData() != null) {
            		Log.e(TAG, "Data and type not match");
            		return null;
            	}
            } else if (type == CMD || type == NAK) {
            	Log.d(TAG, "PackFrame Command");
            	if (commFrame.getData() != null) {
            		Log.e(TAG, "Data and type not match");
            		return null;
            	}
            } else if (type == PARAMETER) {
            	if (commFrame.getData() != null)
            		length = (short) commFrame.getData().size();
            	Log.d(TAG, "PackFrame Paramater Length=" + (int) length);
            }
            // Any new outgoing message other than CMD or NAK drops partial ETB frames still queued
            // from receiving.
            if (type != CMD && type != NAK) {
            	//当非为重发应答帧，此时清空缓存
            	Log.e("LRC", "Clear Frame Queue");
            	frameQueue.clear();
            }
            FrameBuffer tempFrame = new FrameBuffer();
            tempFrame.setStx(STX_BYTE);
            tempFrame.setType(type);
            tempFrame.setFrameNumber(0x5a5a);
            tempFrame.setLength(length);
            // The two 0x5a bytes are the frame number bytes and cancel each other out, so the LRC
            // equals the type XOR the length bytes XOR the data.
            lrc = (byte) (type ^ 0 ^ (byte) 0x5a ^ (byte) 0x5a
                    ^ (byte) (length >> 8 & 0xff) ^ (byte) (length & 0xff));
            tempFrame.setData(commFrame.getData());
            if (commFrame.getData() != null)
                for (int i = 0; i < commFrame.getData().size(); ++i)
                    lrc ^= commFrame.getData().get(i);

            tempFrame.setLrc(lrc);
            tempFrame.setEtx(ETX_BYTE);
            tempFrame.setPadding(padding);

            tempCommFrames.add(tempFrame);
            return tempCommFrames;
        } else if (getProtocolVersion() == PROTOCOL_V1) {
            Log.w("FrameUtil", "new protocol");
            byte lrc = 0;
            short length = 0;//数据长度
            int firstFrameNum;

            byte type = commFrame.getType();
            // Each V1 message starts its frame numbers 8 above the previous send counter, and the
            // new value is stored at once; for example, 0 becomes 8. The short cast wraps, so
            // 65530 becomes 2.
            firstFrameNum = (short) (getSendFrameNumber() + FrameUtil.FRAME_OVERHEAD);//指定第一帧的帧号
            setSendFrameNumber(((short) firstFrameNum));
            Log.e("LRC", "firstFrameNum = " + firstFrameNum);
            if (type == DATA)//只有DATA会截断
            {
                if (commFrame.getData() != null) {
                    length = (short) commFrame.getData().size();
                }
                Log.d(TAG, "PackFrame DATA Length=" + (int) length);
            } else if (type == SHUTDOWN) {
            	Log.i("LRC","++ sendFrameNum(S) = " + getSendFrameNumber());
            	Log.d(TAG, "PackFrame ShutDown");
            } else if (type == CANCEL) {
            	Log.i("LRC","++ sendFrameNum(C) = " + getSendFrameNumber());
            	Log.d(TAG, "PackFrame Cancel");
            } else if (type == CMD || type == NAK) {
            	Log.e("LRC", "=============ACK/NAK=============");
            	// CMD and NAK reuse recvFrameNumber as their number, even though the send counter
            	// has already been advanced above.
            	firstFrameNum = (short) getRecvFrameNumber(); //重发应答帧，与之前的一样
            	Log.d(TAG, "PackFrame Command");
            } else if (type == PARAMETER) {
                if (commFrame.getData() != null) {
                    length = (short) commFrame.getData().size();
                }
                Log.d(TAG, "PackFrame Paramater Lenght=" + (int) length);
            } else {
            	return null;
            }
            
            // getMaxDataPerFrame() must be positive whenever there is data. Each pass takes up to
            // that many bytes; with 0, no bytes are taken and remainderLen never decreases.
            int remainderLen = length;
            int offset = 0;
            int tempFrameNum = firstFrameNum;
            
            Log.d(TAG, "before pack data remainderLen:" + remainderLen);

            // The do-while guarantees one frame even with no data, which is how control types get
            // a single zero-length frame.
            do {
                List<Byte> tempData = null;
                if (remainderLen > 0) {//数据是否全发
                    if (remainderLen - getMaxDataPerFrame() >= 0) {//数据大于一包
                        // subList returns views into commFrame's data, not copies.
                        tempData = commFrame.getData().subList(offset, offset + getMaxDataPerFrame());
                        offset += tempData.size();
                    } else {//数据内容小于一包则只保留实际数据内容的长度
                        tempData = commFrame.getData().subList(offset, offset + remainderLen);
                        offset += tempData.size();
                    }
                    remainderLen -= tempData.size();//剩余长度
                }

                Log.d(TAG, "remainder data length:" + remainderLen);
                FrameBuffer tempFrame = new FrameBuffer();
                tempFrame.setStx(STX_BYTE);
                tempFrame.setType(type);
                // Example: a maximum of 100, 250 data bytes and first number 8 give frames 8 (100
                // bytes), 9 (100 bytes) and 10 (50 bytes).
                tempFrame.setFrameNumber(tempFrameNum);//传入帧号
                tempFrameNum += 1;//帧号累加
                if(tempData!=null){
                    tempFrame.setLength((short)tempData.size());
                }else {
                    tempFrame.setLength((short)0);
                }
                tempFrame.setData(tempData);//数据包
                // Every frame starts as ETB, and only the last one is switched to ETX after the
                // loop.
                tempFrame.setEtx(ETB_BYTE);
                tempFrame.setPadding(padding);

                {
                    Log.d("LRC", "======SUB LRC=====");

                    // The per-frame LRC covers this frame's type, number, length and data, which
                    // is the value unpackCommFrame checks on ETB frames.
                    lrc = (byte) (0 ^ tempFrame.getType());
                    Log.d("LRC", "LRC ^ Type:" + type + " LRC =" + lrc);
                    lrc = (byte) (lrc ^ (tempFrame.getFrameNumber() >> 8 & 0xff));//计算高位
                    Log.d("LRC", "LRC ^ Num:" + (byte) (tempFrame.getFrameNumber() >> 8 & 0xff) + " LRC =" + lrc);
                    lrc = (byte) (lrc ^ (tempFrame.getFrameNumber() & 0xff));
                    Log.d("LRC", "LRC ^ Num:" + (byte) (tempFrame.getFrameNumber() & 0xff) + " LRC =" + lrc);
                    lrc = (byte) (lrc ^ (tempFrame.getLength() >> 8 & 0xff));
                    Log.d("LRC", "LRC ^ Type:" + (byte) (tempFrame.getLength() >> 8 & 0xff) + " LRC =" + lrc);
                    lrc = (byte) (lrc ^ (tempFrame.getLength() & 0xff));
                    Log.d("LRC", "LRC ^ Type:" + (byte) (tempFrame.getLength() & 0xff) + " LRC =" + lrc);
                    if (tempFrame.getData() != null) {
                    	Log.w(TAG, "commFrame:byteSize = [" + tempFrame.getData().size() + "]");
                        for (int i = 0; i < tempFrame.getData().size(); ++i) {
                            lrc = (byte) (lrc ^ tempFrame.getData().get(i));
                        }
                    }
                    Log.d("LRC", "LRC = " + lrc);

                    tempFrame.setLrc(lrc);
                }
                Log.e(TAG, "send framNumber:" + getSendFrameNumber() + " except receive framNumber:" + (byte) (getSendFrameNumber() + 1));
                tempCommFrames.add(tempFrame);
            } while (remainderLen > 0);//直到数据发完为止

            // The last frame, which may also be the only one, ends the message.
            tempCommFrames.get(tempCommFrames.size() - 1).setEtx(ETX_BYTE);//重置最后一帧的ETX

            Log.d("LRC", "======LRC=====");
            // The whole-message LRC covers the type, the first frame's number, the total length
            // and all data, and it overwrites the last frame's own LRC. For a single-frame message
            // the two values are the same, because the number and length are the frame's own.
            lrc = (byte) (0 ^ type);//计算总的LRC
            Log.d("LRC", "LRC ^ " + type + " LRC =" + lrc);
            lrc = (byte) (lrc ^ (byte) (firstFrameNum >> 8 & 0xff));
            Log.d("LRC", "LRC ^ framNumber:" + (byte) (firstFrameNum >> 8 & 0xff) + " LRC =" + lrc);
            lrc = (byte) (lrc ^ (byte) (firstFrameNum & 0xff));
            Log.d("LRC", "LRC ^ framNumber:" + (byte) (firstFrameNum & 0xff) + " LRC =" + lrc);
            lrc = (byte) (lrc ^ (byte) (length >> 8 & 0xff));
            Log.d("LRC", "LRC ^ len:" + (byte) (length >> 8 & 0xff) + " LRC =" + lrc);
            lrc = (byte) (lrc ^ (byte) (length & 0xff));
            Log.d("LRC", "LRC ^len:" + (byte) (length & 0xff) + " LRC =" + lrc);


            for (int i = 0; i < length; ++i) {
                lrc = (byte) (lrc ^ commFrame.getData().get(i));
            }
            Log.d("LRC", "LRC = " + lrc);
            tempCommFrames.get(tempCommFrames.size() - 1).setLrc(lrc);

            return tempCommFrames;
        }
        return null;
    }

    /**
     * Changes the path taken by later pack and unpack calls, leaving the queue and counters as
     * they are.
     */
    public static void setProtocolVersion(byte version) {
		 protocolVersion = version;
	}

	public static void setMaxDataPerFrame(int per) {
        maxDataPerFrame = per;
    }

    /**
     * Sets the chunk size, both frame counters and the protocol version, then rebuilds the padding
     * list with ten 0x05 bytes. Clearing the list first keeps it at ten entries across repeated
     * calls.
     */
    public static void configure(int maxDataPerFrame, short sendNumber, short recvNumber, byte protocolVersion) {
        setMaxDataPerFrame(maxDataPerFrame);
        FrameUtil.setSendFrameNumber(sendNumber);
        setRecvFrameNumber(recvNumber);
        FrameUtil.setProtocolVersion(protocolVersion);
        // update padding of etx
        padding.clear();
        final byte PADDING_VALUE = 0x05;
        final int PADDING_SIZE = 10;
        for (int i = 0; i < PADDING_SIZE; i++) {
            padding.add(PADDING_VALUE);
        }
    }

    /**
     * Masking with 0xFFFF stores the short as unsigned, so (short) -1 is kept as 65535.
     */
    public static void setSendFrameNumber(short sendNumber) {
        FrameUtil.sendFrameNumber = sendNumber&0XFFFF;
    }

    public static int getMaxDataPerFrame() {
        return maxDataPerFrame;
    }

    /**
     * Builds one ETX-terminated frame numbered with the current sendFrameNumber, with no padding,
     * then advances the counter by 8 for the next call. Its LRC covers the type, number bytes,
     * length bytes and data, matching the check in readCommFrame, and MESSAGE or unknown types
     * give null. Unlike packFrames, it ignores protocolVersion and maxDataPerFrame and never
     * splits the data.
     */
    public static FrameBuffer packBluetoothFrame(Frame commFrame) {
        byte lrc = 0;
        short length = 0;//数据长度
        byte type = commFrame.getType();
        Log.d("FRAMEUTIL", "PackBluetoothFrame--commFrameType=" + type);
        if (type == DATA) {
            if (commFrame.getData() != null)
                length = (short) commFrame.getData().size();
            Log.d(TAG, "PackFrame DATA Length=" + (int) length);
        } else if (type == SHUTDOWN) {
            Log.d(TAG, "PackFrame ShutDown");
        } else if (type == CANCEL) {
            Log.d(TAG, "PackFrame Cancel");
        } else if (type == CMD) {
            Log.d(TAG, "PackFrame Command");
        } else if (type == NAK) {
            Log.d(TAG, "PackFrame NAK");
        } else if (type == PARAMETER) {
            if (commFrame.getData() != null)
                length = (short) commFrame.getData().size();
            Log.d(TAG, "PackFrame Paramater Lenght=" + (int) length);
        } else {
            return null;
        }
        // Uses the counter's current value, before it is advanced below, so the LRC and the
        // stamped frame number agree.
        lrc = (byte) (type ^ 0 ^ (byte) (getSendFrameNumber() >> 8 & 0xff)
                ^ (byte) (getSendFrameNumber() & 0xff) ^ (byte) (length >> 8 & 0xff) ^ (byte) (length & 0xff));
        // length is 0 when the data is null and equals the data size otherwise, so this loop
        // covers every data byte.
        if (commFrame.getData() != null)
            for (int i = 0; i < length; ++i)
                lrc = (byte) (lrc ^ commFrame.getData().get(i));

        FrameBuffer tempFrame = new FrameBuffer();
        tempFrame.setStx(STX_BYTE);
        tempFrame.setType(type);
        tempFrame.setFrameNumber(getSendFrameNumber());
        if (commFrame.getData() != null) {
            tempFrame.setLength((short) commFrame.getData().size());
        } else {
            tempFrame.setLength((short) 0);
        }
        tempFrame.setData(commFrame.getData());
        tempFrame.setLrc(lrc);
        tempFrame.setEtx(ETX_BYTE);
        tempFrame.setPadding(null);
        // Example: 0xFFF8 plus 8 is 0x10000, which is set to 0; 0xFFFC plus 8 is 0x10004, whose
        // short cast gives 4.
        int value = getSendFrameNumber();
        Log.d(TAG, "sendFrameNumber_this=" + (value & 0xffff));
        value += 0x08;
        Log.d(TAG, "sendFrameNumber_next=" + (value & 0xffff));
        if (value == 0x10000) {
            setSendFrameNumber((short) 0);
        } else {
            setSendFrameNumber((short) value);
        }
        return tempFrame;

    }

    /**
     * Kept private, so only accepted frames in unpackCommFrame and calls to configure change the
     * receive counter.
     */
    private static void setRecvFrameNumber(short recvNumber) {
        FrameUtil.recvFrameNumber = recvNumber&0xffff;
    }

    public static int getSendFrameNumber() {
        return sendFrameNumber;
    }

    public static int getRecvFrameNumber()
    {
        return recvFrameNumber;
    }
    
    /**
     * Lets the next V1 DATA frame set recvFrameNumber from its own number instead of having to
     * match it.
     */
    public static void resetFirstFrame(){
    	firstFrame = true;
        firstFrameNumber = 0;
    }
    
    /**
     * Stays true until a V1 DATA frame is accepted after a reset.
     */
    public static boolean isFirstFrame() {
		return firstFrame;
	}
}
