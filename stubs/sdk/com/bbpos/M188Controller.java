// Stand-in for the BBPOS M188 (Bluetooth) reader SDK controller: a simulated reader, not the vendor's code.
package com.bbpos;

import java.util.Hashtable;

import com.cardsim.SimReader;

/** The M188 reader: the M1210's commands over Bluetooth. */
public class M188Controller extends M1210Controller {

	public M188Controller() {
		super("M188-0001", "1880000000001");
	}

	/** Searches; the one reader in range answers: address to name. */
	public void searchDevices(final BBPOSListener l) {
		SimReader.run(() -> {
			Hashtable<String, String> found = new Hashtable<String, String>();
			found.put(SimReader.ADDRESS, reader.name);
			l.onResult(found);
		}, l::onError);
	}

	/** Connects to the address: the reader's sn. */
	public void connect(final String address, final BBPOSListener l) {
		SimReader.run(() -> {
			if (!SimReader.ADDRESS.equals(address)) {
				throw new IllegalStateException("no reader at " + address);
			}
			reader.connected = true;
			Hashtable<String, String> info = new Hashtable<String, String>();
			info.put("sn", reader.sn);
			l.onResult(info);
		}, l::onError);
	}

	/** Stops the reader. */
	public void e() {
		b();
	}
}
