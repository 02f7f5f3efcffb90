/*
 * Holds the fields of one wire frame and serializes them with toByteArray. Each field is set
 * separately. The length field is written exactly as stored rather than derived from the data
 * list, and the LRC is not computed here.
 */
package com.landicorp.bluetooth.comm.api;

import java.util.List;

/**
 * 线路上的一帧：STX、类型、帧号(高字节在前)、长度(高字节在前)、数据、LRC、ETX，其后可带填充字节
 */
public class FrameBuffer {
    private byte stx;
    private byte type;
    private int frameNumber;
    private short length;
    private List<Byte> data;
    private byte lrc;
    private byte etx;
    private List<Byte> padding;

    public void setStx(byte stx) {
        this.stx = stx;
    }

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public int getFrameNumber() {
        return frameNumber;
    }

    public void setFrameNumber(int frameNumber) {
        this.frameNumber = frameNumber;
    }

    public short getLength() {
        return length;
    }

    public void setLength(short length) {
        this.length = length;
    }

    public List<Byte> getData() {
        return data;
    }

    public void setData(List<Byte> data) {
        this.data = data;
    }

    public byte getLrc() {
        return lrc;
    }

    public void setLrc(byte lrc) {
        this.lrc = lrc;
    }

    public void setEtx(byte etx) {
        this.etx = etx;
    }

    public void setPadding(List<Byte> padding) {
        this.padding = padding;
    }

    public byte[] toByteArray() {
        // A null data list counts as empty, so the output is still eight bytes plus any padding.
        int size = data == null ? 0 : data.size();
        // Eight fixed bytes plus data and padding. Example: 3 data bytes and 2 padding bytes give
        // 13 bytes, with LRC at index 9, ETX at 10 and padding at 11 and 12.
        byte[] out = new byte[8 + size + (padding == null ? 0 : padding.size())];
        out[0] = stx;
        out[1] = type;
        // Only the low 16 bits of the frame number are written; 0x1234 becomes 0x12 then 0x34.
        out[2] = (byte) (frameNumber >> 8);
        out[3] = (byte) frameNumber;
        out[4] = (byte) (length >> 8);
        out[5] = (byte) length;
        for (int i = 0; i < size; i++) {
            out[6 + i] = data.get(i);
        }
        out[6 + size] = lrc;
        out[7 + size] = etx;
        for (int i = 8 + size; i < out.length; i++) {
            out[i] = padding.get(i - 8 - size);
        }
        return out;
    }
}
