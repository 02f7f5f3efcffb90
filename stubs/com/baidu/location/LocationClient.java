// Stand-in for the Baidu location SDK's LocationClient (not served here). start() reports the
// location given by the system property "ydzf.location" ("latitude,longitude") to the registered
// listeners on the main thread; with no setting it reports nothing, as a client without a fix.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private boolean started;

	public LocationClient(Context context) {
	}

	public void setLocOption(LocationClientOption option) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public boolean isStarted() {
		return started;
	}

	public void stop() {
		started = false;
	}

	public void start() {
		started = true;
		String setting = System.getProperty("ydzf.location");
		if (setting == null) {
			return;
		}
		String[] latLng = setting.split(",");
		final BDLocation location = new BDLocation(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
					listener.onReceiveLocation(location);
				}
			}
		});
	}
}
