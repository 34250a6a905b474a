// Stand-in for the Landi M35 reader SDK: a simulated reader, not the vendor's code.
package com.landicorp;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import com.cardsim.SimReader;
import com.landicorp.a.a.a.a.a_2;
import com.landicorp.a.a.a.a.c;
import com.landicorp.a.a.a.a.d;
import com.landicorp.b.a.a.m;
import com.landicorp.b.a.a.p;
import com.landicorp.b.a.e;
import com.landicorp.liu.comm.api.DownloadCallback;
import com.landicorp.robert.comm.api.DeviceInfo;

/** The Landi reader as the app drives it; every answer comes on a worker thread. */
public class M35Reader {

	private static final int ERR_KEY = 36357; // the key it needs is not loaded
	private static final int ERR_NO_CARD = 36353; // no IC card session
	private static final int ERR_FILE = 36354; // firmware file unreadable

	protected final SimReader reader;
	/** The product type the device information reports. */
	private final String type;

	public M35Reader() {
		this("M35-0001", "3500000000001", "M35");
	}

	protected M35Reader(String name, String defaultSn, String type) {
		reader = new SimReader(name, defaultSn);
		this.type = type;
	}

	/** Bluetooth search: finds the one reader, then ends. */
	public void a(final com.landicorp.robert.comm.api.d.c listener, boolean b1, boolean b2, long timeout) {
		SimReader.post(new Runnable() {
			public void run() {
				DeviceInfo info = new DeviceInfo();
				info.a(com.landicorp.robert.comm.api.d.b_2.BLUETOOTH);
				info.a(reader.name);
				info.b(SimReader.ADDRESS);
				listener.a(info);
				listener.a();
			}
		});
	}

	/** Stops the search; the simulated one has already ended. */
	public void a() {
	}

	public void a(final DeviceInfo info, final e.bt listener) {
		SimReader.post(new Runnable() {
			public void run() {
				if (SimReader.ADDRESS.equals(info.b())) {
					reader.connected = true;
					listener.a();
				} else {
					listener.b();
				}
			}
		});
	}

	public boolean b() {
		return reader.connected;
	}

	/** A command's answer, on a worker thread; a reader not connected answers nothing. */
	private void answer(Runnable r) {
		if (reader.connected) {
			SimReader.post(r);
		}
	}

	private void answer(SimReader.Task task, SimReader.Fail fail) {
		if (reader.connected) {
			SimReader.run(task, fail);
		}
	}

	public void a(final e.u listener) {
		SimReader.post(new Runnable() {
			public void run() {
				reader.connected = false;
				listener.a();
			}
		});
	}

	/** Reads user data: 1 = the serial number; 0 = the record of batch and trace. */
	public void a(final int index, final e.bh listener, long timeout) {
		answer(new Runnable() {
			public void run() {
				if (index == 1) {
					listener.a(reader.sn);
				} else {
					listener.a(reader.batchAndTrace());
				}
			}
		});
	}

	/** Writes user data: 0 = batch, 1 = trace. */
	public void a(final int index, final String data, final e.cv listener, long timeout) {
		answer(new Runnable() {
			public void run() {
				reader.userData[index] = data;
				listener.a();
			}
		});
	}

	/** Master key. */
	public void a(Byte index, final byte[] key, final e.bn listener) {
		answer(new Runnable() {
			public void run() {
				reader.loadMasterKey(key);
				listener.a();
			}
		});
	}

	/** MAC key, under the master key. */
	public void a(Byte index, final byte[] key, final e.bm listener) {
		answer(() -> {
			reader.loadMacKey(key);
			listener.a();
		}, (code, msg) -> listener.a(ERR_KEY, "no master key"));
	}

	/** PIN key, under the master key. */
	public void a(Byte index, final byte[] key, final e.bo listener) {
		answer(() -> {
			reader.loadPinKey(key);
			listener.a();
		}, (code, msg) -> listener.a(ERR_KEY, "no master key"));
	}

	public void a(final byte[] data, final e.l listener) {
		answer(() -> listener.a(reader.mac(data)), (code, msg) -> listener.a(ERR_KEY, "no MAC key"));
	}

	/** Waits for a card: the test card, read by its chip unless only the stripe is asked for. */
	public void a(final e.da types, String amount, int timeout, final e.dc listener) {
		answer(new Runnable() {
			public void run() {
				reader.readCard();
				boolean chip = reader.ic && types == e.da.MAGNETIC_IC_CARD;
				listener.a(chip ? e.n.IC_CARD : e.n.MAGNETIC_CARD);
			}
		});
	}

	public void a(final e.bg listener) {
		answer(new Runnable() {
			public void run() {
				reader.readCard();
				listener.a("", reader.track2, "");
			}
		});
	}

	public void a(final e.ay listener) {
		answer(new Runnable() {
			public void run() {
				reader.readCard();
				listener.a(reader.pan);
			}
		});
	}

	/** The PIN entered on the keypad (the test PIN) as a PIN block. */
	public void a(final a_2 request, final e.bj listener) {
		answer(() -> listener.a(reader.pinBlock(request.pan)), (code, msg) -> listener.a(ERR_KEY, "no PIN key"));
	}

	/** A PIN typed on the phone, as a hex PIN block. */
	public void a(final com.landicorp.b.a.a.e request, final e.al listener) {
		answer(() -> listener.a(SimReader.hex(reader.pinBlock(request.pin, request.pan))),
				(code, msg) -> listener.a(ERR_KEY, "no PIN key"));
	}

	/** PBOC: the card's track 2 and sequence, then the keypad PIN block and the card's IC data. */
	public void a(final d request, final e.aj cardListener, final com.landicorp.a.a.a.c pinListener) {
		answer(() -> {
			reader.readCard();
			byte[] icData = SimReader.bytes(reader.startPboc(request.amount, String.format("%02X", request.transType)));
			cardListener.a(new p(reader.track2.replace('=', 'D'), "0" + reader.cardSeq));
			pinListener.a(new com.landicorp.a.a.a.a.e(reader.pinBlock(reader.pan), icData));
		}, (code, msg) -> pinListener.a(ERR_KEY, "no PIN key"));
	}

	/** Hands the host's answer to the card, which returns its cryptogram and data (TLV). */
	public void a(final c request, final com.landicorp.a.a.a.b_2 listener) {
		answer(() -> listener.a(new com.landicorp.a.a.a.a.b_2(
				SimReader.bytes(reader.online(new String(request.responseCode, "US-ASCII"), request.issuerData == null ? null : SimReader.hex(request.issuerData))))),
				(code, msg) -> listener.a(ERR_NO_CARD, "no IC card session"));
	}

	public void a(final com.landicorp.a.a.a.d listener) {
		answer(new Runnable() {
			public void run() {
				reader.endPboc();
				listener.a();
			}
		});
	}

	public void a(final e.q listener) {
		answer(new Runnable() {
			public void run() {
				reader.capks.clear();
				listener.a();
			}
		});
	}

	public void a(final byte[] key, final e.g listener) {
		answer(new Runnable() {
			public void run() {
				reader.capks.add(key);
				listener.a();
			}
		});
	}

	public void a(final e.p listener) {
		answer(new Runnable() {
			public void run() {
				reader.aids.clear();
				listener.a();
			}
		});
	}

	public void a(final byte[] aid, final e.d listener) {
		answer(new Runnable() {
			public void run() {
				reader.aids.add(aid);
				listener.a();
			}
		});
	}

	public void a(final e.at listener) {
		answer(new Runnable() {
			public void run() {
				m info = new m();
				info.a = reader.sn;
				info.b = reader.sn;
				info.c = type;
				info.d = reader.name;
				info.e = "1.0";
				info.f = "1.0";
				info.g = "1.0";
				info.h = "1.0";
				info.i = "1.0";
				info.j = reader.sn;
				info.m = reader.sn;
				listener.a(info);
			}
		});
	}

	/** Enters firmware-update mode. */
	public void a(final e.an listener) {
		answer(new Runnable() {
			public void run() {
				listener.a();
			}
		});
	}

	/** Takes the firmware file at path, reporting bytes taken of the total. */
	public void a(final String path, final DownloadCallback callback) {
		answer(new Runnable() {
			public void run() {
				File file = new File(path);
				int total = (int) file.length();
				if (total == 0) {
					callback.onDownloadError(ERR_FILE);
					return;
				}
				try {
					InputStream in = new FileInputStream(file);
					byte[] buf = new byte[1024];
					int done = 0;
					int n;
					while ((n = in.read(buf)) > 0) {
						done += n;
						callback.onDownloadProgress(done, total);
					}
					in.close();
					callback.onDownloadComplete();
				} catch (Exception ex) {
					callback.onDownloadError(ERR_FILE);
				}
			}
		});
	}
}
