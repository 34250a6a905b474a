// Stand-in for the Newland ME30/ME11 SDK's listeners: not the vendor's code.
package com.newland.controller;

import com.newland.controller.common.DeviceInfo;
import com.newland.controller.common.PBOCResult;
import com.newland.controller.common.POSDetailInfo;

/** The reader's callbacks; a code of 0 is success. Every listener answers on a worker thread. */
public interface Listener {

	interface AddAIDListener {
		void result(int code);
	}

	interface AddPubKeyListener {
		void result(int code);
	}

	interface ClearAIDListener {
		void result(int code);
	}

	interface ClearPubKeyListener {
		void result(int code);
	}

	interface CloseDeviceListener {
		void result(int code);
	}

	/** code 0: one device found; 1: the search has ended. */
	interface DeviceSearchListener {
		void discoverOneDevice(DeviceInfo info, int code);
	}

	interface DisperseTMKListener {
		void result(int code);
	}

	interface DisperseWKeyListener {
		void result(int code);
	}

	interface EndPBOCListener {
		void result(int code);
	}

	interface FetchUserDataListener {
		void result(String data, int code);
	}

	interface GetCardNoListener {
		void result(String cardNo, int code);
	}

	interface GetMACListener {
		void result(String mac, int code);
	}

	interface OpenDeviceListener {
		void result(int code);
	}

	interface PosDetailInfoListener {
		void result(POSDetailInfo info, int code);
	}

	/** A swiped card: track 2 and two further strings (ME30: field 55, incomplete track 2; ME11: tracks 3, 1), card type (ME11: 1 = a chip card's stripe), code. */
	interface ReadCardListener {
		void result(String track2, String s1, String s2, int cardType, int code);
	}

	interface SaveUserDataListener {
		void result(int code);
	}

	interface SecondPBOCListener {
		void result(byte[] tc, int code);
	}

	interface StartInputPINListener {
		void result(String pinBlock, int code);
	}

	interface StartPBOCListener {
		void result(PBOCResult result, int code);
	}

	interface UpdateKernalListener {
		void result(int code);
	}
}
