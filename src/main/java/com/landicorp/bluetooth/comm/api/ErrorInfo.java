/*
 * Holds an error code and message for a callback. The message is fixed at construction, while the
 * code can be replaced and a detail code added afterwards.
 */
package com.landicorp.bluetooth.comm.api;

/**
 * 交给回调的错误码与说明
 */
public class ErrorInfo {
    private int errorCode;
    private int detailCode;
    private final String errorMessage;

    public ErrorInfo(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setDetailCode(int detailCode) {
        this.detailCode = detailCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
