// Stand-in for the Newland ME30 reader SDK: a simulated Bluetooth reader, not the vendor's code.
package com.newland.controller;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

import com.cardsim.SimReader;
import com.newland.controller.Listener.AddAIDListener;
import com.newland.controller.Listener.AddPubKeyListener;
import com.newland.controller.Listener.ClearAIDListener;
import com.newland.controller.Listener.ClearPubKeyListener;
import com.newland.controller.Listener.CloseDeviceListener;
import com.newland.controller.Listener.DeviceSearchListener;
import com.newland.controller.Listener.DisperseTMKListener;
import com.newland.controller.Listener.DisperseWKeyListener;
import com.newland.controller.Listener.EndPBOCListener;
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
import com.newland.controller.Listener.UpdateKernalListener;
import com.newland.controller.common.DeviceInfo;
import com.newland.controller.common.InputPINParam;
import com.newland.controller.common.PBOCResult;
import com.newland.controller.common.POSDetailInfo;
import com.newland.controller.common.ReadCardParams;

/** The ME30 as the app drives it; every answer comes on a worker thread. */
public class ME30Controller {

	static final int ERR_NOT_FOUND = 1001; // no such device
	static final int ERR_NO_DATA = 1002; // nothing to read
	static final int ERR_KEY = 2001; // the key it needs is not loaded
	static final int ERR_NO_CARD = 4007; // no card session

	final SimReader reader;

	public ME30Controller() {
		this(new SimReader("ME30-0001", "NL00000000001"));
	}

	ME30Controller(SimReader reader) {
		this.reader = reader;
	}

	/** Finds the one reader, then ends the search. */
	public void searchDev(final DeviceSearchListener listener, int timeout) {
		SimReader.post(new Runnable() {
			public void run() {
				listener.discoverOneDevice(new DeviceInfo(reader.name, SimReader.ADDRESS), 0);
				listener.discoverOneDevice(null, 1);
			}
		});
	}

	/** The simulated search has already ended. */
	public void stopSearchDev(int code) {
	}

	public void openDevice(final DeviceInfo info, final OpenDeviceListener listener) {
		SimReader.post(new Runnable() {
			public void run() {
				boolean found = SimReader.ADDRESS.equals(info.address);
				if (found)
					reader.connected = true;
				listener.result(found ? 0 : ERR_NOT_FOUND);
			}
		});
	}

	public void closeDevice(final CloseDeviceListener listener) {
		SimReader.post(new Runnable() {
			public void run() {
				reader.connected = false;
				listener.result(0);
			}
		});
	}

	public boolean isConnected() {
		return reader.connected;
	}

	/** A command's answer, on a worker thread; a reader not linked answers nothing. */
	void answer(Runnable r) {
		if (linked()) {
			SimReader.post(r);
		}
	}

	void answer(SimReader.Task task, SimReader.Fail fail) {
		if (linked()) {
			SimReader.run(task, fail);
		}
	}

	/** The Bluetooth link is open. */
	boolean linked() {
		return reader.connected;
	}

	public void getPosDetailInfo(final PosDetailInfoListener listener) {
		answer(new Runnable() {
			public void run() {
				listener.result(new POSDetailInfo(reader.sn, reader.name), 0);
			}
		});
	}

	public void disperseTMK(final byte[] key, int index, final DisperseTMKListener listener) {
		answer(new Runnable() {
			public void run() {
				reader.loadMasterKey(key);
				listener.result(0);
			}
		});
	}

	public void disperseWKey(final byte[] macKey, final byte[] pinKey, int index, int macType, int pinType,
			final DisperseWKeyListener listener) {
		answer(() -> {
			reader.loadMacKey(macKey);
			reader.loadPinKey(pinKey);
			listener.result(0);
		}, (code, msg) -> listener.result(ERR_KEY));
	}

	public void fetchUserData(final int slot, final FetchUserDataListener listener) {
		answer(new Runnable() {
			public void run() {
				listener.result(reader.userData[slot], 0);
			}
		});
	}

	public void saveUserData(final int slot, final String data, final SaveUserDataListener listener) {
		answer(new Runnable() {
			public void run() {
				reader.userData[slot] = data;
				listener.result(0);
			}
		});
	}

	/** MAC over the bytes of the hex text. */
	public void getMAC(final String hex, final GetMACListener listener) {
		answer(() -> listener.result(new String(reader.mac(SimReader.bytes(hex)), "US-ASCII"), 0),
				(code, msg) -> listener.result(null, ERR_KEY));
	}

	/** cardType 2: chip or stripe, 0: the stripe only. */
	public void startReadCard(ReadCardParams params, ReadCardListener cardListener, StartPBOCListener pbocListener,
			int cardType) {
		readCard(cardType == 2, params.amount, cardListener, pbocListener);
	}

	/** The test card: its chip when allowed, else its stripe (card type 1 for a chip card's stripe). */
	void readCard(final boolean chipAllowed, final BigDecimal amount, final ReadCardListener cardListener,
			final StartPBOCListener pbocListener) {
		answer(() -> {
			reader.readCard();
			if (reader.ic && chipAllowed) {
				String fen = String.format("%012d", amount == null ? 0 : amount.movePointRight(2).longValue());
				byte[] icData = SimReader.bytes(reader.startPboc(fen, "00"));
				pbocListener.result(new PBOCResult(reader.track2, icData, reader.expiry, "0" + reader.cardSeq), 0);
			} else {
				cardListener.result(reader.track2, null, null, reader.ic ? 1 : 0, 0);
			}
		}, (code, msg) -> pbocListener.result(null, code));
	}

	/** The PIN entered on the keypad (the test PIN). */
	public void startInputPIN(final InputPINParam param, int timeout, final StartInputPINListener listener) {
		answer(() -> listener.result(SimReader.hex(reader.pinBlock(param.cardNo)), 0),
				(code, msg) -> listener.result(null, ERR_KEY));
	}

	public void getCardNo(String line1, String line2, String title, int timeout, TimeUnit unit,
			final GetCardNoListener listener) {
		answer(new Runnable() {
			public void run() {
				reader.readCard();
				listener.result(reader.pan, 0);
			}
		});
	}

	/** Hands the host's answer to the card, which returns its cryptogram and data (TLV). */
	public void secondPBOC(final String responseCode, String issuerData, final SecondPBOCListener listener) {
		answer(() -> listener.result(SimReader.bytes(reader.online(responseCode, issuerData)), 0),
				(code, msg) -> listener.result(null, ERR_NO_CARD));
	}

	public void endPBOC(final EndPBOCListener listener) {
		answer(new Runnable() {
			public void run() {
				reader.endPboc();
				listener.result(0);
			}
		});
	}

	/** index -1: every key. */
	public void clearPubKey(int index, final ClearPubKeyListener listener) {
		answer(new Runnable() {
			public void run() {
				reader.capks.clear();
				listener.result(0);
			}
		});
	}

	public void addPubKey(final byte[] key, final AddPubKeyListener listener) {
		answer(new Runnable() {
			public void run() {
				reader.capks.add(key);
				listener.result(0);
			}
		});
	}

	/** An empty AID: every AID. */
	public void clearAID(byte[] aid, final ClearAIDListener listener) {
		answer(new Runnable() {
			public void run() {
				reader.aids.clear();
				listener.result(0);
			}
		});
	}

	public void addAID(final byte[] aid, final AddAIDListener listener) {
		answer(new Runnable() {
			public void run() {
				reader.aids.add(aid);
				listener.result(0);
			}
		});
	}

	/** Takes the kernel image from the stream. */
	public void updateKernal(final InputStream image, final UpdateKernalListener listener) {
		answer(new Runnable() {
			public void run() {
				int code = ERR_NO_DATA;
				try {
					byte[] buf = new byte[1024];
					while (image.read(buf) > 0)
						code = 0;
					image.close();
				} catch (Exception ex) {
					code = ERR_NO_DATA;
				}
				listener.result(code);
			}
		});
	}
}
