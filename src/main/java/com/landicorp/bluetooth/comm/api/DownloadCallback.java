/*
 * Reports download progress as current and total counts, then either completion or an integer
 * error code.
 */
package com.landicorp.bluetooth.comm.api;

/**
 * 文件下载的进度与结果
 */
public interface DownloadCallback {
    void onDownloadProgress(int current, int total);

    void onDownloadComplete();

    void onDownloadError(int code);
}
