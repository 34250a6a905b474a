// Stand-in core shared by every card-reader stand-in: one simulated card reader, not a vendor's code.
package com.cardsim;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * One reader: found by search, connected on request, holding its master/work keys, user data and
 * EMV parameters in memory, reading the test card and PIN from the system properties jtf.card.track2,
 * jtf.card.mode (mag/ic), jtf.card.seq (a chip card's sequence number) and jtf.card.pin, building PIN
 * blocks, MACs and the PBOC data of a chip card.
 */
public class SimReader {

	public static final String ADDRESS = "00:11:22:33:44:55";
	/** Code reported for a command the reader could not carry out. */
	public static final int ERROR = 9;
	private static final String AID = "A000000333010101";

	public interface Task {
		void run() throws Exception;
	}

	public interface Fail {
		void onError(int code, String msg);
	}

	public final String name;
	public final String sn;
	public boolean connected;
	/** User data slots (index 0 batch, index 1 trace, as the callers write them). */
	public final String[] userData = { "", "" };
	public final List<byte[]> aids = new ArrayList<byte[]>(), capks = new ArrayList<byte[]>();
	private byte[] tmk, pik, mak;
	private int atc;

	// the card in the reader and its PBOC session
	public String track2, pan, expiry, cardSeq;
	public boolean ic;
	private String amount, random;

	public SimReader(String name, String defaultSn) {
		this.name = name;
		this.sn = System.getProperty("jtf.reader.sn", defaultSn);
	}

	/** Runs a reader answer on a worker thread, as the reader's own link would. */
	public static void post(Runnable r) {
		new Thread(r).start();
	}

	/** Runs a command on the reader's thread; a failure goes to the error callback. */
	public static void run(final Task task, final Fail fail) {
		post(() -> {
			try {
				task.run();
			} catch (Exception e) {
				fail.onError(ERROR, String.valueOf(e.getMessage()));
			}
		});
	}

	public boolean isInitialized() {
		return tmk != null;
	}

	/**
	 * User data 0 as read: batch and trace (6 digits each), empty on a new reader, a half not yet
	 * written reading as the first number, 000001.
	 */
	public String batchAndTrace() {
		return (userData[0] + userData[1]).isEmpty() ? "" : first(userData[0]) + first(userData[1]);
	}

	private static String first(String number) {
		return number.isEmpty() ? "000001" : number;
	}

	/** The first 8 bytes given are the key. */
	public void loadMasterKey(byte[] key) {
		tmk = Arrays.copyOf(key, 8);
	}

	/** Work keys come encrypted under the master key (first 8 bytes). */
	public void loadPinKey(byte[] key) throws Exception {
		pik = des(Cipher.DECRYPT_MODE, tmk, Arrays.copyOf(key, 8));
	}

	public void loadMacKey(byte[] key) throws Exception {
		mak = des(Cipher.DECRYPT_MODE, tmk, Arrays.copyOf(key, 8));
	}

	/** MAC of the data: XOR of its 8-byte blocks, as hex H, then {@link #macOfH}; 8 ASCII bytes. */
	public byte[] mac(byte[] data) throws Exception {
		byte[] r = new byte[8];
		for (int i = 0; i < data.length; i++) {
			r[i % 8] ^= data[i];
		}
		return macOfH(hex(r).getBytes("US-ASCII")).substring(0, 8).getBytes("US-ASCII");
	}

	/** The DES part of the MAC from H (16 bytes): uppercase hex of DES(MAK, DES(MAK, H1) ^ H2). */
	public String macOfH(byte[] h) throws Exception {
		byte[] t = des(Cipher.ENCRYPT_MODE, mak, Arrays.copyOf(h, 8));
		for (int i = 0; i < 8; i++) {
			t[i] ^= h[8 + i];
		}
		return hex(des(Cipher.ENCRYPT_MODE, mak, t));
	}

	/** Takes the test card. */
	public void readCard() {
		track2 = System.getProperty("jtf.card.track2", "6222020200112233445=30122201234500000000");
		pan = track2.substring(0, track2.indexOf('='));
		expiry = track2.substring(pan.length() + 1, pan.length() + 5);
		ic = "ic".equals(System.getProperty("jtf.card.mode", "mag"));
		cardSeq = String.format("%02d", Integer.parseInt(System.getProperty("jtf.card.seq", "1")));
	}

	/** The PIN typed on the reader's keypad (the test PIN) as an ANSI X9.8 block under the PIN key. */
	public byte[] pinBlock(String pan) throws Exception {
		return pinBlock(System.getProperty("jtf.card.pin", "123456"), pan);
	}

	/** A PIN typed on the phone, as an ANSI X9.8 block under the PIN key. */
	public byte[] pinBlock(String pin, String pan) throws Exception {
		byte[] block = bytes(("0" + Integer.toHexString(pin.length()).toUpperCase() + pin + "FFFFFFFFFFFFFF").substring(0, 16));
		byte[] panBlock = bytes("0000" + pan.substring(pan.length() - 13, pan.length() - 1));
		for (int i = 0; i < 8; i++) {
			block[i] ^= panBlock[i];
		}
		return des(Cipher.ENCRYPT_MODE, pik, block);
	}

	/**
	 * Starts the PBOC session of the chip card: field 55 (hex) for the amount (digits in fen, or yuan
	 * with a point) and type 9C.
	 */
	public String startPboc(String amount, String type) throws Exception {
		this.amount = amount == null || !amount.trim().matches("\\d+(\\.\\d{1,2})?") ? "000000000000"
				: String.format("%012d", amount.contains(".") ? new java.math.BigDecimal(amount.trim()).movePointRight(2).longValue()
						: Long.parseLong(amount.trim()));
		byte[] r = new byte[4];
		new SecureRandom().nextBytes(r);
		random = hex(r);
		atc++;
		return tlv("9F26", cryptogram("")) + tlv("9F27", "80") + tlv("9F10", "07010103A00000010A01")
				+ tlv("9F37", random) + tlv("9F36", String.format("%04X", atc)) + tlv("95", "0000000000")
				+ tlv("9A", new SimpleDateFormat("yyMMdd").format(new Date())) + tlv("9C", type)
				+ tlv("9F02", this.amount) + tlv("5F2A", "0156") + tlv("82", "7C00") + tlv("9F1A", "0156")
				+ tlv("9F03", "000000000000") + tlv("9F33", "E0E1C8") + tlv("9F34", "420300") + tlv("9F35", "22")
				+ tlv("9F1E", hex(sn.substring(sn.length() - 8).getBytes())) + tlv("84", AID) + tlv("4F", AID)
				+ tlv("50", hex("PBOC DEBIT".getBytes())) + tlv("5F34", cardSeq);
	}

	/** The card's answer to the host's response code ("00" approves: TC, else AAC), as TLV hex. */
	public String online(String respCode) throws Exception {
		return online(respCode, null);
	}

	/**
	 * The card's answer to the host's response code and issuer data (field 55 hex: 91 issuer
	 * authentication, 71/72 scripts, 8A the code when none is given), as TLV hex.
	 */
	public String online(String respCode, String issuerData) throws Exception {
		if (random == null) {
			throw new IllegalStateException("no PBOC session");
		}
		Map<String, String> issuer = parseTlv(issuerData == null ? "" : issuerData);
		if ((respCode == null || respCode.isEmpty()) && issuer.containsKey("8A")) {
			respCode = new String(bytes(issuer.get("8A")), "US-ASCII");
		}
		// TSI: issuer authentication and script processing performed when the issuer sent them
		int tsi = 0xE8 | (issuer.containsKey("91") ? 0x10 : 0)
				| (issuer.containsKey("71") || issuer.containsKey("72") ? 0x04 : 0);
		return tlv("9F26", cryptogram(respCode + (issuerData == null ? "" : issuerData))) + tlv("9F27", "00".equals(respCode) ? "40" : "00")
				+ tlv("95", "0000000000") + tlv("9B", String.format("%02X00", tsi)) + tlv("4F", AID) + tlv("5F34", cardSeq)
				+ tlv("9F36", String.format("%04X", atc)) + tlv("82", "7C00") + tlv("9F37", random)
				+ tlv("50", hex("PBOC DEBIT".getBytes())) + tlv("8A", hex(respCode.getBytes()));
	}

	public void endPboc() {
		random = null;
	}

	private String cryptogram(String respCode) throws Exception {
		byte[] md5 = MessageDigest.getInstance("MD5").digest((pan + amount + random + respCode).getBytes("UTF-8"));
		return hex(Arrays.copyOf(md5, 8));
	}

	private static byte[] des(int mode, byte[] key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "DES"));
		return cipher.doFinal(data);
	}

	public static String tlv(String tag, String value) {
		return tag + String.format("%02X", value.length() / 2) + value;
	}

	/** Tag to value (hex) of simple TLV data (one- or two-byte tags, lengths below 128). */
	public static Map<String, String> parseTlv(String hex) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < hex.length();) {
			int t = (Integer.parseInt(hex.substring(i, i + 2), 16) & 0x1F) == 0x1F ? 4 : 2;
			int len = Integer.parseInt(hex.substring(i + t, i + t + 2), 16) * 2;
			map.put(hex.substring(i, i + t).toUpperCase(), hex.substring(i + t + 2, i + t + 2 + len));
			i += t + 2 + len;
		}
		return map;
	}

	public static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02X", x & 0xFF));
		}
		return sb.toString();
	}

	public static byte[] bytes(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}
}
