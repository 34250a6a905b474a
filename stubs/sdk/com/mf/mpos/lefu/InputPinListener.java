// Stand-in for the MF reader SDK listener: a simulated reader, not the vendor's code.
package com.mf.mpos.lefu;

public interface InputPinListener {
	/** The PIN block (ANSI X9.8 under the PIN key). */
	void onInputPinSucc(byte[] pinBlock);

	void onError(int errCode, String errMsg);
}
