// Stand-in for the BBPOS M1210 (audio jack) reader SDK controller: a simulated reader, not the vendor's code.
package com.bbpos;

import java.security.SecureRandom;
import java.util.Hashtable;

import com.cardsim.SimReader;

/** The M1210 reader; every answer is a table of named results on a worker thread. */
public class M1210Controller {

	protected final SimReader reader;

	public M1210Controller() {
		this("M1210-0001", "1210000000001");
	}

	protected M1210Controller(String name, String defaultSn) {
		reader = new SimReader(name, defaultSn);
	}

	public void loadMasterKey(final byte[] key, final BBPOSListener l) {
		SimReader.run(() -> {
			reader.loadMasterKey(key);
			l.onResult(new Hashtable<String, String>());
		}, l::onError);
	}

	/** PIN and MAC key, under the master key. */
	public void loadWorkKeys(final byte[] pinKey, final byte[] macKey, final BBPOSListener l) {
		SimReader.run(() -> {
			reader.loadPinKey(pinKey);
			reader.loadMacKey(macKey);
			l.onResult(new Hashtable<String, String>());
		}, l::onError);
	}

	/** Reads the card: pan, track2, random, ICFlag (Y chip, N stripe) and, for a chip card, TLV (57 and field 55). */
	public void readCard(final String amount, final BBPOSListener l) {
		SimReader.run(() -> {
			reader.readCard();
			byte[] random = new byte[4];
			new SecureRandom().nextBytes(random);
			Hashtable<String, String> card = new Hashtable<String, String>();
			card.put("pan", reader.pan);
			card.put("track2", reader.track2);
			card.put("random", SimReader.hex(random));
			card.put("ICFlag", reader.ic ? "Y" : "N");
			if (reader.ic) {
				// the chip's track 2 equivalent (57) with its PBOC data
				String t2 = reader.track2.replace('=', 'D');
				card.put("TLV", SimReader.tlv("57", t2.length() % 2 == 0 ? t2 : t2 + "F") + reader.startPboc(amount, "00"));
			}
			l.onResult(card);
		}, l::onError);
	}

	/** The PIN typed on the reader: pinBlock (hex). */
	public void inputPin(final String pan, final BBPOSListener l) {
		SimReader.run(() -> {
			Hashtable<String, String> pin = new Hashtable<String, String>();
			pin.put("pinBlock", SimReader.hex(reader.pinBlock(pan)));
			l.onResult(pin);
		}, l::onError);
	}

	/** The reader's information: serialNumber. */
	public void getDeviceInfo(final BBPOSListener l) {
		SimReader.run(() -> {
			Hashtable<String, String> info = new Hashtable<String, String>();
			info.put("serialNumber", reader.sn);
			l.onResult(info);
		}, l::onError);
	}

	/** Stops the reader. */
	public void b() {
		reader.connected = false;
	}
}
