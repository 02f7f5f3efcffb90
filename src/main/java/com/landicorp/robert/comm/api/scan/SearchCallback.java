/*
 * Receives each device as a search finds it, and the end of the search.
 */
package com.landicorp.robert.comm.api.scan;

import com.landicorp.robert.comm.api.DeviceInfo;

/**
 * 设备搜索的结果
 */
public interface SearchCallback {
	void onDeviceFound(DeviceInfo device);

	void onSearchComplete();
}
