/*
 * Holds one frame's type byte and data list; the frame number and last-frame flag are set
 * afterwards. The data list is stored as given, so later changes to it show through getData.
 */
package com.landicorp.bluetooth.comm.api;

import java.util.List;

/**
 * 一帧通讯内容：帧类型、帧号和数据，是否为最后一帧
 */
public class Frame {
    private byte type;
    private List<Byte> data;
    /**
     * Defaults to 0, and lastFrame to false, until their setters run.
     */
    private int frameNumber;
    private boolean lastFrame;

    public Frame(byte type, List<Byte> data) {
        this.type = type;
        this.data = data;
    }

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public List<Byte> getData() {
        return data;
    }

    public void setData(List<Byte> data) {
        this.data = data;
    }

    public int getFrameNumber() {
        return frameNumber;
    }

    public void setFrameNumber(int frameNumber) {
        this.frameNumber = frameNumber;
    }

    public void setLastFrame(boolean lastFrame) {
        this.lastFrame = lastFrame;
    }
}
