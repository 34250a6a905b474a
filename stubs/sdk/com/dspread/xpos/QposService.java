// Stand-in for the QPOS (dspread) reader SDK service: a simulated reader, not the vendor's code.
package com.dspread.xpos;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Hashtable;

import com.cardsim.SimReader;
import com.landicorp.M35Reader;
import com.landicorp.a.a.a.a.c;
import com.landicorp.b.a.e;
import com.dspread.xpos.a_2.g;
import com.dspread.xpos.a_2.i;
import com.dspread.xpos.a_2.j;
import com.dspread.xpos.a_2.l;

/**
 * The QPOS reader, under its short (obfuscated) names and their readable twins. It answers as the
 * reader does: after the call returns, on the main thread where the SDK's callbacks come, to the
 * listener set by then. A trade, started with its amount and type, takes the card and asks, in turn:
 * a(ArrayList) the application (chip card), d() the time, c() whether to take the PIN, h() the
 * cashier code; then it reports the card with a(g, Hashtable). The QPOS screens that use the Landi
 * calls (MAC, online answer, user data, key test) drive this reader through them too.
 */
public class QposService extends M35Reader {

	private j listener;
	private String amount, type, pinBlock;

	public QposService() {
		super("MPOS-0001", "1900000000000001", "QPOS");
	}

	/** Runs a command on the main thread; its answer and any failure go to the listener set then. */
	private void post(Command command) {
		post(command, l -> l.a(i.DEVICE_ERROR));
	}

	private void post(final Command command, final Command failure) {
		new Handler(Looper.getMainLooper()).post(() -> {
			j l = listener;
			if (l == null) {
				return;
			}
			try {
				command.run(l);
			} catch (Exception e) {
				try {
					failure.run(l);
				} catch (Exception ignored) {
				}
			}
		});
	}

	private interface Command {
		void run(j l) throws Exception;
	}

	public void a(j listener) {
		this.listener = listener;
	}

	public void setListener(j listener) {
		a(listener);
	}

	/** Connects over Bluetooth to the address. */
	public void a(boolean bluetooth, int timeout, final String address) {
		post(l -> {
			reader.connected = SimReader.ADDRESS.equals(address);
			if (reader.connected) {
				l.e();
			} else {
				l.g();
			}
		});
	}

	public void l() {
		reader.connected = false;
	}

	/** Releases the listener. */
	public void s() {
		listener = null;
	}

	/** Reader information; merchantId holds the user data stored by c(String, int). */
	public void o() {
		post(l -> {
			Hashtable<String, String> info = new Hashtable<String, String>();
			info.put("posId", "0000" + (reader.sn + "0000000000000000").substring(0, 16));
			info.put("merchantId", reader.userData[0]);
			info.put("isKeyboard", "1");
			l.a(info);
		});
	}

	/** Stores user data (hex of its ASCII text). */
	public void c(final String hex, int timeout) {
		post(l -> {
			reader.userData[0] = new String(SimReader.bytes(hex), "US-ASCII");
			l.b(true, new Hashtable<String, Object>());
		});
	}

	/** Master key: the first 8 bytes of the key (hex). */
	public void a(final String key, String check, int index, int timeout) {
		post(l -> {
			reader.loadMasterKey(SimReader.bytes(key));
			l.c(true);
		});
	}

	/** Work keys (hex, under the master key): PIN, track and MAC key with their check values. */
	public void a(final String pinKey, String pinCheck, String trackKey, String trackCheck, final String macKey,
			String macCheck, int index, int timeout) {
		post(l -> {
			reader.loadPinKey(SimReader.bytes(pinKey));
			reader.loadMacKey(SimReader.bytes(macKey));
			l.a(com.dspread.xpos.a_2.m.UPDATE_SUCCESS);
		}, l -> l.a(com.dspread.xpos.a_2.m.UPDATE_FAIL));
	}

	/** MAC from H (hex of the 16 bytes the app derives from the MAC block). */
	public void a(final String hex, int timeout) {
		post(l -> l.e(reader.macOfH(SimReader.bytes(hex))));
	}

	public void sendMacData(String hex, int timeout) {
		a(hex, timeout);
	}

	/** Starts a trade of the type for the amount (no leading zeros): takes the test card. */
	public void a(final String amount, String cashback, String currency, final l type) {
		post(l -> {
			reader.readCard();
			this.amount = String.format("%12s", amount).replace(' ', '0');
			this.type = type.code;
			if (reader.ic) {
				ArrayList<String> apps = new ArrayList<String>();
				apps.add("PBOC DEBIT");
				l.a(apps);
			} else {
				l.d();
			}
		});
	}

	public void startTrade(String amount, String cashback, String currency, l type) {
		a(amount, cashback, currency, type);
	}

	public void e(int app) {
		post(l -> l.d());
	}

	public void selectKey(int app) {
		e(app);
	}

	public void e(String time) {
		post(l -> l.c());
	}

	public void sendTime(String time) {
		e(time);
	}

	/** Whether the cardholder enters the PIN on the reader's keypad. */
	public void f(final boolean pinEntry) {
		post(l -> {
			pinBlock = pinEntry ? SimReader.hex(reader.pinBlock(reader.pan)) : "FFFFFFFFFFFFFFFF";
			l.h();
		});
	}

	public void setPinEntry(boolean pinEntry) {
		f(pinEntry);
	}

	/** The cashier code ends the questions: the card is reported (a chip card with its field 55). */
	public void f(String code) {
		post(l -> {
			Hashtable<String, String> card = new Hashtable<String, String>();
			card.put("cardType", reader.ic ? "IC_CARD" : "MAGNETIC_CARD");
			card.put("pan", reader.pan);
			card.put("track2", reader.track2);
			card.put("expiryDate", reader.expiry);
			card.put("pinBlock", pinBlock);
			if (reader.ic) {
				card.put("cardSeqNo", "0" + reader.cardSeq);
				card.put("icData", reader.startPboc(amount, type));
			}
			l.a(reader.ic ? g.ICC : g.MCR, card);
		});
	}

	public void sendCode(String code) {
		f(code);
	}

	/** The host's answer (TLV hex, 8A = response code) handed to the chip card. */
	public void d(final String tlv) {
		post(l -> l.b(reader.online(null, tlv)));
	}

	public void sendAuthResponse(String tlv) {
		d(tlv);
	}

	/** Ends the trade. */
	public void m() {
		reader.endPboc();
	}

	public void cancelEmv() {
		m();
	}

	// --- the Landi calls: inherited ones work on this reader; these report its own error code ---

	/** MAC of the data. */
	@Override
	public void a(final byte[] data, final e.l l) {
		SimReader.run(() -> l.a(reader.mac(data)), l::a);
	}

	/** The host's response code handed to the chip card: its answer (TLV). */
	@Override
	public void a(final c request, final com.landicorp.a.a.a.b_2 l) {
		SimReader.run(() -> l.a(new com.landicorp.a.a.a.a.b_2(
				SimReader.bytes(reader.online(new String(request.responseCode, "US-ASCII"),
						request.issuerData == null ? null : SimReader.hex(request.issuerData))))), l::a);
	}

	/** User data 0: the batch and trace stored by c(String, int). */
	public void a(int index, final e.bh l) {
		SimReader.run(() -> l.a(reader.userData[0]), l::a);
	}
}
