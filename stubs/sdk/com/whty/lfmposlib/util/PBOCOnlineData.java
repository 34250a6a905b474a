// Stand-in for the TY (whty) reader SDK online answer: a simulated reader, not the vendor's code.
package com.whty.lfmposlib.util;

/** The host's answer handed to the chip card: response code and its field 55 (hex). */
public class PBOCOnlineData {
	private String authRespCode, onlineData;

	public String getAuthRespCode() {
		return authRespCode;
	}

	public void setAuthRespCode(String authRespCode) {
		this.authRespCode = authRespCode;
	}

	/** The host's field 55 (hex), its issuer data for the card. */
	public void setOnlineData(String onlineData) {
		this.onlineData = onlineData;
	}

	public String getOnlineData() {
		return onlineData;
	}
}
