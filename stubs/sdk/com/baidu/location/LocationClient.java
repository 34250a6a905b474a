// Stand-in for the Baidu location SDK's client: no network; the fix comes from a system property.
package com.baidu.location;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;

/**
 * Each start reports one fix to the listeners on a worker thread: system property jtf.location
 * "latitude,longitude", or 0,0 (no fix) when it is not set.
 */
public class LocationClient {

	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option;
	private boolean started;

	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public boolean isStarted() {
		return started;
	}

	public void start() {
		started = true;
		new Thread() {
			@Override
			public void run() {
				String fix = System.getProperty("jtf.location", "0,0");
				String[] latLng = fix.split(",");
				BDLocation location = new BDLocation(Double.parseDouble(latLng[0].trim()), Double.parseDouble(latLng[1].trim()));
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners))
					listener.onReceiveLocation(location);
			}
		}.start();
	}

	public void stop() {
		started = false;
	}
}
