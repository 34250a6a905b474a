// Stand-in for the Newland ME11 reader SDK: a simulated audio-jack reader, not the vendor's code.
package com.newland.controller;

import com.cardsim.SimReader;
import com.newland.controller.Listener.AddAIDListener;
import com.newland.controller.Listener.AddPubKeyListener;
import com.newland.controller.Listener.ClearAIDListener;
import com.newland.controller.Listener.ClearPubKeyListener;
import com.newland.controller.Listener.CloseDeviceListener;
import com.newland.controller.Listener.DisperseTMKListener;
import com.newland.controller.Listener.DisperseWKeyListener;
import com.newland.controller.Listener.FetchUserDataListener;
import com.newland.controller.Listener.GetCardNoListener;
import com.newland.controller.Listener.GetMACListener;
import com.newland.controller.Listener.OpenDeviceListener;
import com.newland.controller.Listener.PosDetailInfoListener;
import com.newland.controller.Listener.ReadCardListener;
import com.newland.controller.Listener.SaveUserDataListener;
import com.newland.controller.Listener.SecondPBOCListener;
import com.newland.controller.Listener.StartInputPINListener;
import com.newland.controller.Listener.StartPBOCListener;
import com.newland.controller.common.InputPINParam;
import com.newland.controller.common.ReadCardParams;
import com.newland.mtypex.audioport.AudioPortV100ConnParams;

/** The ME11: the ME30's work under "ad" names, on the audio jack, with one user-data slot. */
public class ME11Controller extends ME30Controller {

	public ME11Controller() {
		super(new SimReader("ME11-0001", "1100000000001"));
	}

	/** The audio reader answers while in the jack; the app follows the jack itself. */
	@Override
	boolean linked() {
		return true;
	}

	public void adOpenDevice(AudioPortV100ConnParams params, final OpenDeviceListener listener) {
		SimReader.post(new Runnable() {
			public void run() {
				reader.connected = true;
				listener.result(0);
			}
		});
	}

	public void adCloseDevice(CloseDeviceListener listener) {
		closeDevice(listener);
	}

	public void adFetchUserData(FetchUserDataListener listener) {
		fetchUserData(0, listener);
	}

	public void adSaveUserData(String data, SaveUserDataListener listener) {
		saveUserData(0, data, listener);
	}

	public void adDisperseTMK(byte[] key, int index, DisperseTMKListener listener) {
		disperseTMK(key, index, listener);
	}

	public void adDisperseWKey(byte[] macKey, byte[] pinKey, int index, int macType, int pinType,
			DisperseWKeyListener listener) {
		disperseWKey(macKey, pinKey, index, macType, pinType, listener);
	}

	public void adGetMAC(String hex, GetMACListener listener) {
		getMAC(hex, listener);
	}

	public void adGetPosDetailInfo(PosDetailInfoListener listener) {
		getPosDetailInfo(listener);
	}

	/** transMode 2: chip or stripe, 0: the stripe only; no amount reaches the reader. */
	public void adStartReadCard(ReadCardParams params, ReadCardListener cardListener, StartPBOCListener pbocListener) {
		readCard(params.transMode == 2, null, cardListener, pbocListener);
	}

	/** The PIN typed on the phone. */
	public void adStartInputPIN(final InputPINParam param, final StartInputPINListener listener) {
		SimReader.run(() -> listener.result(SimReader.hex(reader.pinBlock(param.pin, param.cardNo)), 0),
				(code, msg) -> listener.result(null, ERR_KEY));
	}

	public void adGetCardNo(GetCardNoListener listener) {
		getCardNo(null, null, null, 0, null, listener);
	}

	public void adSecondPBOC(String responseCode, String issuerData, SecondPBOCListener listener) {
		secondPBOC(responseCode, issuerData, listener);
	}

	public void adClearPubKey(int index, ClearPubKeyListener listener) {
		clearPubKey(index, listener);
	}

	public void adAddPubKey(byte[] key, AddPubKeyListener listener) {
		addPubKey(key, listener);
	}

	public void adClearAID(byte[] aid, ClearAIDListener listener) {
		clearAID(aid, listener);
	}

	public void adAddAID(byte[] aid, AddAIDListener listener) {
		addAID(aid, listener);
	}
}
