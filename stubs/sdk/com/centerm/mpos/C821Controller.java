// Stand-in for the Centerm C821 reader SDK controller: a simulated reader, not the vendor's code.
package com.centerm.mpos;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import com.cardsim.SimReader;
import com.centerm.b.a_2;
import com.centerm.bean.SnResult;
import com.centerm.c.b_2;
import com.centerm.callback.DeviceCallback;
import com.centerm.mpos.bluetooth.BluetoothController;
import com.centerm.mpos.bluetooth.MposDevice;

/**
 * The C821 reader, under both of its API surfaces: the short (obfuscated) names answering a
 * {@link b_2}, and the readable names answering a {@link DeviceCallback}.
 */
public class C821Controller {

	/** Code reported when the key a command needs is not loaded (the app then loads its keys anew). */
	private static final int ERR_KEY = 1;

	private final SimReader reader = new SimReader("C821-0001", "8210000000001");

	/** Searches (the given seconds); the one reader in range answers at once. */
	public void a(int seconds, final BluetoothController.BluetoothSearchListener listener) {
		SimReader.run(() -> {
			listener.onSearchDevice(new MposDevice(reader.name, SimReader.ADDRESS));
			listener.onStopSearch();
		}, (code, msg) -> listener.onStopSearch());
	}

	/** Stops the search; it has already ended with the one reader. */
	public void c() {
	}

	public void a(final String address, final BluetoothController.BluetoothStateListener listener) {
		SimReader.run(() -> {
			reader.connected = SimReader.ADDRESS.equals(address);
			listener.onStateChange(reader.connected ? 3 : 4);
		}, (code, msg) -> listener.onStateChange(0));
	}

	public int getStatus() {
		return reader.connected ? 3 : 0;
	}

	public void a() {
		reader.connected = false;
	}

	public void close() {
		a();
	}

	public void a(final b_2 cb) {
		SimReader.run(() -> cb.a(new a_2(reader.sn)), cb::a);
	}

	/** Reads a card: type 1 magnetic only, 3 magnetic or chip (chip: event 1, then PBOC). */
	public void a(final int cardType, int a, int timeout, int b, String prompt, String amount, final b_2 cb) {
		SimReader.run(() -> {
			reader.readCard();
			if (reader.ic && (cardType & 2) != 0) {
				cb.a(1);
			} else {
				cb.a("1.0", reader.sn, reader.name, reader.track2, reader.expiry);
			}
		}, cb::a);
	}

	/** Runs PBOC on the inserted chip card with the TLV parameters (9C, 9F02, ...). */
	public void a(final byte[] tlv, final b_2 cb) {
		SimReader.run(() -> {
			Map<String, String> in = SimReader.parseTlv(SimReader.hex(tlv));
			String field55 = reader.startPboc(in.get("9F02"), in.get("9C"));
			cb.a(SimReader.bytes(field55), "0" + reader.cardSeq, reader.track2, reader.expiry, "03");
		}, cb::a);
	}

	public void a(int min, int max, int a, int timeout, final String pan, String prompt, String amount, String maskedPan,
			final b_2 cb) {
		SimReader.run(() -> cb.a(0, reader.pinBlock(pan)), cb::a);
	}

	public void a(int index, final b_2 cb) {
		SimReader.run(() -> {
			reader.endPboc();
			cb.g();
		}, cb::a);
	}

	public void endPboc(int index, final DeviceCallback cb) {
		SimReader.run(() -> {
			reader.endPboc();
			cb.onPbocEnd();
		}, cb::onError);
	}

	public void secondIssuance(final byte[] respCode, byte[] responseData, final DeviceCallback cb) {
		SimReader.run(() -> cb.onSecondIssuanceResult(SimReader.bytes(reader.online(new String(respCode, "US-ASCII"), responseData == null ? null : SimReader.hex(responseData)))),
				cb::onError);
	}

	public void c(final b_2 cb) {
		SimReader.run(() -> cb.b(reader.userData[0]), cb::a);
	}

	public void readBatchAndSerial(final DeviceCallback cb) {
		SimReader.run(() -> cb.onBatchAndSerialRead(reader.userData[0]), cb::onError);
	}

	public void getBatchNo(final DeviceCallback cb) {
		SimReader.run(() -> cb.onBatchNo(reader.userData[0]), cb::onError);
	}

	public void a(final String batchAndSerial, final b_2 cb) {
		SimReader.run(() -> {
			reader.userData[0] = batchAndSerial;
			cb.h();
		}, cb::a);
	}

	public void saveBatchAndSerial(final String batchAndSerial, final DeviceCallback cb) {
		SimReader.run(() -> {
			reader.userData[0] = batchAndSerial;
			cb.onBatchAndSerialSaved();
		}, cb::onError);
	}

	public void loadMasterKey(int index, final byte[] key, final DeviceCallback cb) {
		SimReader.run(() -> {
			reader.loadMasterKey(key);
			cb.onMasterKeyLoaded();
		}, cb::onError);
	}

	public void a(int index, byte[] div, final byte[] macKey, final byte[] pinKey, final b_2 cb) {
		SimReader.run(() -> {
			reader.loadMacKey(macKey);
			reader.loadPinKey(pinKey);
			cb.b();
		}, (code, msg) -> cb.a(ERR_KEY, "no master key"));
	}

	public void loadWorkKey(int index, byte[] div, final byte[] macKey, final byte[] pinKey, final DeviceCallback cb) {
		SimReader.run(() -> {
			reader.loadMacKey(macKey);
			reader.loadPinKey(pinKey);
			cb.onWorkKeyLoaded();
		}, (code, msg) -> cb.onError(ERR_KEY, "no master key"));
	}

	public void d(int index, final byte[] data, final b_2 cb) {
		SimReader.run(() -> cb.a(reader.mac(data)), cb::a);
	}

	public void calculateMac(int index, final byte[] data, final DeviceCallback cb) {
		SimReader.run(() -> cb.onMacCalculated(reader.mac(data)), cb::onError);
	}

	/** Operation 1 clears the AIDs, 2 adds one. */
	public void updateAids(final int operation, final byte[] aid, final DeviceCallback cb) {
		SimReader.run(() -> {
			update(reader.aids, operation, aid);
			cb.onComplete();
		}, cb::onError);
	}

	/** Operation 1 clears the CA public keys, 2 adds one. */
	public void updateKeys(final int operation, final byte[] key, final DeviceCallback cb) {
		SimReader.run(() -> {
			update(reader.capks, operation, key);
			cb.onDone();
		}, cb::onError);
	}

	private static void update(List<byte[]> store, int operation, byte[] item) {
		if (operation == 1) {
			store.clear();
		} else {
			store.add(item.clone());
		}
	}

	public void getDeviceInfo(final DeviceCallback cb) {
		SimReader.run(() -> cb.onDeviceInfo(new SnResult(reader.sn, "C821", reader.isInitialized())), cb::onError);
	}

	/** Writes a firmware image, reporting the share written. */
	public void enterFirmwareMode(final InputStream image, final DeviceCallback cb) {
		SimReader.run(() -> {
			int total = Math.max(image.available(), 1), done = 0, n;
			byte[] buf = new byte[4096];
			while ((n = image.read(buf)) > 0) {
				done += n;
				cb.onProgress(Math.min(99, done * 100 / total), true);
			}
			image.close();
			cb.onProgress(100, true);
		}, cb::onError);
	}
}
