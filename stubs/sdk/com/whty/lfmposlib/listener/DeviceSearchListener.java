// Stand-in for the TY (whty) reader SDK listener: a simulated reader, not the vendor's code.
package com.whty.lfmposlib.listener;

import com.whty.lfmposlib.util.DeviceInfo;

public interface DeviceSearchListener {
	void discoverOneDevice(DeviceInfo deviceInfo);

	void discoverComplete();
}
