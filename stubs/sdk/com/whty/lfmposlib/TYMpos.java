// Stand-in for the TY (whty) reader SDK controller: a simulated reader, not the vendor's code.
package com.whty.lfmposlib;

import com.cardsim.SimReader;
import com.whty.lfmposlib.listener.CalcMacListener;
import com.whty.lfmposlib.listener.CloseDeviceListener;
import com.whty.lfmposlib.listener.DeviceSearchListener;
import com.whty.lfmposlib.listener.GetUserDataListener;
import com.whty.lfmposlib.listener.InputPinListener;
import com.whty.lfmposlib.listener.LoadMacKeyListener;
import com.whty.lfmposlib.listener.LoadMasterKeyListener;
import com.whty.lfmposlib.listener.LoadPinKeyListener;
import com.whty.lfmposlib.listener.OpenDeviceListener;
import com.whty.lfmposlib.listener.PBOCOnlineDataProcessListener;
import com.whty.lfmposlib.listener.PBOCStopListener;
import com.whty.lfmposlib.listener.ReadCardListener;
import com.whty.lfmposlib.listener.SetUserDataListener;
import com.whty.lfmposlib.util.CardInfo;
import com.whty.lfmposlib.util.DeviceInfo;
import com.whty.lfmposlib.util.OnlineDataProcessResult;
import com.whty.lfmposlib.util.PBOCOnlineData;

/**
 * The TY reader. User data: write 0 batch, 1 trace; read 0 batch+trace, 1 serial number. Its key
 * test screen loads IC keys and parameters with the Landi reader's calls, which it takes over.
 */
public class TYMpos extends com.landicorp.M35Reader {

	public TYMpos() {
		this("TY633-0001", "6330000000001");
	}

	protected TYMpos(String name, String defaultSn) {
		super(name, defaultSn, name.substring(0, name.indexOf('-')));
	}

	/** Searches; the one reader in range answers at once. */
	public void TYMposStartSearchDev(final DeviceSearchListener l, boolean a, boolean b, long timeout) {
		SimReader.run(() -> {
			DeviceInfo info = new DeviceInfo();
			info.setName(reader.name);
			info.setIdentifier(SimReader.ADDRESS);
			l.discoverOneDevice(info);
			l.discoverComplete();
		}, (code, msg) -> l.discoverComplete());
	}

	/** Stops the search; it has already ended with the one reader. */
	public void TYMposStopSearchDev() {
	}

	public void TYMposOpenDevice(final DeviceInfo info, final OpenDeviceListener l) {
		SimReader.run(() -> {
			if (!SimReader.ADDRESS.equals(info.getIdentifier())) {
				throw new IllegalStateException("no reader at " + info.getIdentifier());
			}
			reader.connected = true;
			l.openSucc();
		}, l::onError);
	}

	public void TYMposCloseDevice(final CloseDeviceListener l) {
		SimReader.run(() -> {
			reader.connected = false;
			l.closeSucc();
		}, l::onError);
	}

	public void TYMposGetUserData(final int index, final GetUserDataListener l, int timeout) {
		SimReader.run(() -> l.onGetUserDataSucc(index == 0 ? reader.batchAndTrace() : reader.sn), l::onError);
	}

	public void TYMposSetUserData(final int index, final String data, final SetUserDataListener l, int timeout) {
		SimReader.run(() -> {
			reader.userData[index] = data;
			l.onSetUserDataSucc();
		}, l::onError);
	}

	public void TYMposLoadMasterKey(byte index, final byte[] key, final LoadMasterKeyListener l) {
		SimReader.run(() -> {
			reader.loadMasterKey(key);
			l.onLoadMasterKeySucc();
		}, l::onError);
	}

	public void TYMposLoadMacKey(byte index, final byte[] key, final LoadMacKeyListener l) {
		SimReader.run(() -> {
			reader.loadMacKey(key);
			l.onLoadMacKeySucc();
		}, l::onError);
	}

	public void TYMposLoadPinKey(byte index, final byte[] key, final LoadPinKeyListener l) {
		SimReader.run(() -> {
			reader.loadPinKey(key);
			l.onLoadPinKeySucc();
		}, l::onError);
	}

	/** Reads the card; a chip card runs PBOC for the 12-digit amount and transaction type (9C). */
	public void TYMposReadCard(final String amount, final String transType, final ReadCardListener l, int timeout) {
		SimReader.run(() -> {
			reader.readCard();
			byte[] field55 = reader.ic ? SimReader.bytes(reader.startPboc(amount, transType)) : null;
			l.onReadCardSucc(new CardInfo(reader.ic, reader.track2, reader.pan, reader.expiry, field55));
		}, l::onError);
	}

	public void TYMposInputPin(final String pan, final InputPinListener l, int timeout) {
		SimReader.run(() -> l.onInputPinSucc(reader.pinBlock(pan)), l::onError);
	}

	public void TYMposCalculateMac(final byte[] data, final CalcMacListener l) {
		SimReader.run(() -> l.onCalcMacSucc(reader.mac(data)), l::onError);
	}

	/** The data as hex text. */
	public void TYMposCalculateMac(String hex, CalcMacListener l) {
		TYMposCalculateMac(SimReader.bytes(hex), l);
	}

	public void TYMposOnlineDataProcess(final PBOCOnlineData data, final PBOCOnlineDataProcessListener l) {
		SimReader.run(() -> l.onPBOCOnlineDataProcess(
				new OnlineDataProcessResult(SimReader.bytes(reader.online(data.getAuthRespCode(), data.getOnlineData())))), l::onError);
	}

	public void TYMposPBOCStop(final PBOCStopListener l) {
		SimReader.run(() -> {
			reader.endPboc();
			l.onPBOCStopSuccess();
		}, l::onError);
	}
}
