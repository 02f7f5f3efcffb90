/*
 * The entry point of device communication. Static methods pick the manager for a channel and start
 * or stop a device search. The abstract methods are what an opened manager provides: opening,
 * exchanging data, cancelling, closing, connection state and download.
 */
package com.landicorp.robert.comm.api;

import android.content.Context;

import com.landicorp.bluetooth.comm.api.DownloadCallback;
import com.landicorp.liu.comm.api.BluetoothCommManager;
import com.landicorp.robert.comm.api.scan.SearchCallback;

import java.util.List;

/**
 * 通讯管理的对外接口：按通道取得管理类，搜索设备，打开、收发与关闭设备
 */
public abstract class CommunicationManager {

	/**
	 * 通讯模式（一问一答或双工），以及设备所在的通道
	 */
	public enum CommunicationMode {
		/**
		 * BLUETOOTH names a channel rather than a mode, and it is the only value that getInstance
		 * maps to a manager.
		 */
		MODE_DUPLEX, MODE_MASTERSLAVE, BLUETOOTH
	}

	/**
	 * Declares no methods; it only types the connect callback argument of
	 * CommunicationManagerBase.openDevice.
	 */
	public interface ConnectCallback {
	}

	/**
	 * 蓝牙通道取蓝牙通讯管理类，其他通道没有管理类
	 */
	public static CommunicationManager getInstance(CommunicationMode channel, Context context) {
		// Any other channel, including null, returns null, so callers must check the result.
		return channel == CommunicationMode.BLUETOOTH ? BluetoothCommManager.getInstance2(context) : null;
	}

	/**
	 * searchByExternal 为 true 时搜索蓝牙设备，结果交给 callback
	 */
	public static void searchDevices(SearchCallback callback, boolean searchByL, boolean searchByExternal,
			long timeout, Context context) {
		// searchByL is ignored; with searchByExternal false, nothing is searched and callback is
		// never called.
		if (searchByExternal) {
			BluetoothCommManager.getInstance2(context).startDiscovery2(callback, timeout, context);
		}
	}

	public static void stopSearchDevices() {
		// With no existing manager there is nothing to stop, and the call returns.
		BluetoothCommManager manager = BluetoothCommManager.getExistingInstance();
		if (manager != null) {
			manager.abortConnect();
		}
	}

	public abstract int openDevice(String address);

	public abstract int openDevice(String address, CommunicationCallback callback, CommunicationMode mode);

	public abstract int exchangeData(List<Byte> data, long timeout);

	public abstract int exchangeData(List<Byte> data, long timeout, CommunicationCallback callback);

	public abstract int cancelExchange();

	public abstract void closeDevice();

	public abstract boolean isConnected();

	public abstract void downLoad(String path, DownloadCallback callback);
}
