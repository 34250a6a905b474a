/*
 * signPic holds the reply bytes from index 3 on, copied by GetSignTask on a "00" reply, and is
 * null otherwise.
 */
package com.jalsafen.utils.phone.response;

import java.util.Arrays;

import com.jalsafen.utils.base.BaseMessage;

public class ResponseGetSignBean extends BaseMessage {
	public byte[] signPic;
	@Override
	public String toString() {
		// Arrays.toString prints every picture byte, so the text grows with the image.
		return "ResponseGetSignBean [signpic=" + Arrays.toString(signPic)
				+ ", responseCode=" + tag + ", errorMsg="
				+ value + "]";
	}
}
