// Stand-in for the MF reader SDK controller: a simulated reader, not the vendor's code.
package com.mf.mpos.lefu;

import com.cardsim.SimReader;
import com.whty.lfmposlib.TYMpos;

/**
 * The MF reader: the TY stand-in's reader under the MF names (the MF listeners extend the TY
 * ones). Only the answers that carry MF types are its own.
 */
public class MFController extends TYMpos {

	public MFController() {
		super("MF60-0001", "6000000000001");
	}

	/** Searches; the one reader in range answers at once. */
	public void MfstartSearchDev(final DeviceSearchListener l, boolean a, boolean b, long timeout) {
		SimReader.run(() -> {
			DeviceInfo info = new DeviceInfo();
			info.setName(reader.name);
			info.setIdentifier(SimReader.ADDRESS);
			l.discoverOneDevice(info);
			l.discoverComplete();
		}, (code, msg) -> l.discoverComplete());
	}

	public void MfstopSearchDev() {
		TYMposStopSearchDev();
	}

	public void MfopenDevice(DeviceInfo info, OpenDeviceListener l) {
		TYMposOpenDevice(info, l);
	}

	public void MfcloseDevice(CloseDeviceListener l) {
		TYMposCloseDevice(l);
	}

	public void MfgetUserData(int index, GetUserDataListener l, int timeout) {
		TYMposGetUserData(index, l, timeout);
	}

	public void MfsetUserData(int index, String data, SetUserDataListener l, int timeout) {
		TYMposSetUserData(index, data, l, timeout);
	}

	public void MfloadMasterKey(byte index, byte[] key, LoadMasterKeyListener l) {
		TYMposLoadMasterKey(index, key, l);
	}

	public void MfloadMacKey(byte index, byte[] key, LoadMacKeyListener l) {
		TYMposLoadMacKey(index, key, l);
	}

	public void MfloadPinKey(byte index, byte[] key, LoadPinKeyListener l) {
		TYMposLoadPinKey(index, key, l);
	}

	/** Reads the card; a chip card runs PBOC for the 12-digit amount and transaction type (9C). */
	public void MfreadCard(final String amount, final String transType, final ReadCardListener l, int timeout) {
		SimReader.run(() -> {
			reader.readCard();
			byte[] field55 = reader.ic ? SimReader.bytes(reader.startPboc(amount, transType)) : null;
			l.onReadCardSucc(new CardInfo(reader.ic, reader.track2, reader.pan, reader.expiry, field55));
		}, l::onError);
	}

	public void MfinputPin(String pan, InputPinListener l, int timeout) {
		TYMposInputPin(pan, l, timeout);
	}

	public void MfcalculateMac(byte[] data, CalcMacListener l) {
		TYMposCalculateMac(data, l);
	}

	public void MfonlineDataProcess(final PBOCOnlineData data, final PBOCOnlineDataProcessListener l) {
		SimReader.run(() -> l.onPBOCOnlineDataProcess(
				new OnlineDataProcessResult(SimReader.bytes(reader.online(data.getAuthRespCode(), data.getOnlineData())))), l::onError);
	}

	public void MfPBOCStop(PBOCStopListener l) {
		TYMposPBOCStop(l);
	}
}
