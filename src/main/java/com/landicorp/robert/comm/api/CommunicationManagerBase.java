/*
 * The abstract base adds more ways to open a device (with a callback, with parameters, or with a
 * pairing pin and a mode), a way to break off an open, and parameter calibration and resource
 * release. Subclasses implement all of it.
 */
package com.landicorp.robert.comm.api;

/**
 * 通讯管理类的基类：带参数或配对密码的打开、参数校准和释放资源
 */
public abstract class CommunicationManagerBase extends CommunicationManager {

	public abstract int openDevice(String address, CommunicationCallback callback);

	public abstract int openDevice(String address, CommParameter param);

	public abstract int openDevice(String address, CommParameter param, CommunicationCallback callback,
			ConnectCallback connectCallback);

	public abstract int openDeviceWithSetpin(String address, String pin, CommunicationCallback callback);

	public abstract int openDeviceWithSetpin(String address, String pin, CommunicationCallback callback,
			CommunicationMode mode);

	/**
	 * Stops an open still in progress.
	 */
	public abstract void breakOpenProcess();

	public abstract boolean calibrateCommParameter(String param, CommParameter paraInfo);

	public abstract void stopCalibrate();

	public abstract void closeResource();
}
