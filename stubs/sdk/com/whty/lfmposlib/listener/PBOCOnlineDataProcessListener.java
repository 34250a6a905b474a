// Stand-in for the TY (whty) reader SDK listener: a simulated reader, not the vendor's code.
package com.whty.lfmposlib.listener;

import com.whty.lfmposlib.util.OnlineDataProcessResult;

public interface PBOCOnlineDataProcessListener {
	void onPBOCOnlineDataProcess(OnlineDataProcessResult result);

	void onError(int errCode, String errMsg);
}
