/*
 * A checked exception carrying a message and an integer error code; the code is set after
 * construction and appears in toString.
 */
package com.landicorp.bluetooth.comm.api;

/**
 * 帧格式错误，错误码见 FrameUtil.ERR_*
 */
public class CommException extends Exception {
    /**
     * Stays 0 until setErrorCode is called.
     */
    private int errorCode;

    public CommException(String message) {
        super(message);
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return super.toString() + ",errorCode=" + errorCode;
    }
}
