// Stand-in for the MF reader SDK online result: a simulated reader, not the vendor's code.
package com.mf.mpos.lefu;

public class OnlineDataProcessResult extends com.whty.lfmposlib.util.OnlineDataProcessResult {

	public OnlineDataProcessResult(byte[] icCardData) {
		super(icCardData);
	}
}
