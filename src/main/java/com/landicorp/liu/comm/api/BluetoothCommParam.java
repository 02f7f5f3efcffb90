/*
 * An immutable set of three Bluetooth connection settings, read through XCP_ getters.
 */
package com.landicorp.liu.comm.api;

/**
 * 蓝牙连接参数：建立RFCOMM的方法(1、2、3)，连接前等待的毫秒数，是否需要配对(1 需要)
 */
public class BluetoothCommParam {
	private final short rfCommMethod;
	private final short sleepTime;
	private final short needPair;

	public BluetoothCommParam(short rfCommMethod, short sleepTime, short needPair) {
		this.rfCommMethod = rfCommMethod;
		this.sleepTime = sleepTime;
		this.needPair = needPair;
	}

	public short XCP_getRfCommMethod() {
		return rfCommMethod;
	}

	public short XCP_getSleepTime() {
		return sleepTime;
	}

	public short XCP_getNeedPair() {
		return needPair;
	}

	@Override
	public String toString() {
		// Gives, for example, "rfCommMethod=1,sleepTime=200,needPair=1".
		return "rfCommMethod=" + rfCommMethod + ",sleepTime=" + sleepTime + ",needPair=" + needPair;
	}
}
