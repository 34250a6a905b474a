// Stand-in for the BBPOS reader SDK listener: a simulated reader, not the vendor's code.
package com.bbpos;

import java.util.Hashtable;

/** The answer to a BBPOS reader command: its named results, or an error. */
public interface BBPOSListener {
	void onResult(Hashtable<String, String> data);

	void onError(int errCode, String errMsg);
}
