// Stand-in for the TY (whty) reader SDK listener: a simulated reader, not the vendor's code.
package com.whty.lfmposlib.listener;

public interface CloseDeviceListener {
	void closeSucc();

	void onError(int errCode, String errMsg);
}
