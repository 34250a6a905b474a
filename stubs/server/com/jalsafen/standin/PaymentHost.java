// Stand-in for the app's servers: the card payment host answering the ISO 8583 messages inside the phone socket.
package com.jalsafen.standin;

import com.jalsafen.standin.Store.Card;
import com.jalsafen.standin.Store.Merchant;
import com.jalsafen.standin.Store.Order;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.iso8583.MacProvider;
import com.jalsafen.utils.iso8583.MessagePacker;
import com.jalsafen.utils.iso8583.ResponseParser;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.common.MacException;
import com.jalsafen.utils.iso8583.util.HexUtil;
import com.jalsafen.utils.iso8583.util.TlvBuilder;
import com.jalsafen.utils.iso8583.util.TlvEntry;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Keys, MAC and PIN per DESIGN.md 3: the terminal of field 41 holds the TMK, and after sign-in the
 * PIN and MAC keys; field 39 answers, 44 carries the host's reason of a refusal.
 */
public class PaymentHost {
	private final Store store;
	/** Purchases held for a cardholder check (C1): terminal|PAN|amount. */
	private final java.util.Set<String> held = new java.util.HashSet<String>();

	public PaymentHost(Store store) {
		this.store = store;
	}

	/** Answers the ISO 8583 message of a phone task (its code) sent by a logged-in merchant. */
	byte[] process(String task, Merchant session, byte[] iso) {
		UnionPayBean req = ResponseParser.parse(iso, null);
		UnionPayBean res = new UnionPayBean();
		res.processCode = req.processCode;
		res.amount = req.amount;
		res.systemsTraceAuditNumber = req.systemsTraceAuditNumber;
		res.posConditionCode = req.posConditionCode;
		res.cardAcceptorTerminalId = req.cardAcceptorTerminalId;
		res.cardAcceptorId = req.cardAcceptorId;
		res.currencyCode = req.currencyCode;
		res.msgTypeCode = req.msgTypeCode;
		res.batchNo = req.batchNo;
		res.netMngInfoCode = req.netMngInfoCode;
		String mti = req.mti.substring(0, 2) + (char) (req.mti.charAt(2) + 1) + req.mti.substring(3);
		Merchant m = store.merchantByTerminal(req.cardAcceptorTerminalId);
		if (m != session) {
			return pack(mti, refuse(res, "03"), null);
		}
		MacProvider mac = null;
		if ((iso[9] & 1) != 0) {
			if (m.mak == null) {
				return pack(mti, refuse(res, "A0"), null);
			}
			mac = new ReaderMac(m.mak);
			try {
				ResponseParser.parse(iso, mac);
			} catch (MacException e) {
				return pack(mti, refuse(res, "A0"), null);
			}
		}
		answer(task, m, req, res);
		return pack(mti, res, mac);
	}

	/** Answers a message given by its fields (a sale the BBPOS readers send over HTTP) as the ISO 8583 one. */
	UnionPayBean process(String task, Merchant session, UnionPayBean req) {
		UnionPayBean res = new UnionPayBean();
		if (store.merchantByTerminal(req.cardAcceptorTerminalId) != session) {
			return refuse(res, "03");
		}
		answer(task, session, req, res);
		return res;
	}

	private void answer(String task, Merchant m, UnionPayBean req, UnionPayBean res) {
		reply(task, m, req, res);
		Order o = task.equals(PhoneSocket.MOBILE_RECHARGE) && !"00".equals(res.responseCode) ? rechargeOrder(m, req) : null;
		if (o != null) {
			// a declined payment fails the recharge it was for
			o.status = "FAIL";
		}
	}

	/** The recharge order named in 37 or 48, else the newest one waiting for this amount. */
	private Order rechargeOrder(Merchant m, UnionPayBean req) {
		long amount = req.amount == null ? 0 : Long.parseLong(req.amount);
		Order o = null;
		for (Order w : m.orders) {
			if ("RECHARGE".equals(w.kind) && "WAIT".equals(w.status) && w.amount == amount) {
				o = w;
				if (w.rrn.equals(req.retrievalReferenceNumber)
						|| req.additionalData48 != null && req.additionalData48.contains(w.rrn)) {
					break;
				}
			}
		}
		return o;
	}

	private void reply(String task, Merchant m, UnionPayBean req, UnionPayBean res) {
		String now = new SimpleDateFormat("MMdd").format(new Date());
		if (req.mti.equals("0800")) {
			String info = String.valueOf(req.netMngInfoCode);
			if (info.equals("001")) {
				byte[] tmk = HexUtil.hexToBytes(m.tmk);
				byte[] pik = HexUtil.hexToBytes(Store.hexKey(8));
				byte[] mak = HexUtil.hexToBytes(Store.hexKey(8));
				m.pik = HexUtil.bytesToHex(pik);
				m.mak = HexUtil.bytesToHex(mak);
				res.batchNo = HexUtil.padLeft(String.valueOf(m.batch), 6);
				res.switchingData = HexUtil.bytesToHex(des(tmk, pik, true)) + kcv(pik)
						+ HexUtil.bytesToHex(des(tmk, mak, true)) + kcv(mak);
				res.responseCode = "00";
			} else {
				icParams(info, req, res);
			}
			return;
		}
		if (req.mti.equals("0500")) {
			settle(m, req, res);
			return;
		}
		if (req.mti.equals("0820")) {
			Order o = findOrder(m, req.retrievalReferenceNumber, null, null);
			if (o == null) {
				refuse(res, "25");
				return;
			}
			o.signPic = signaturePicture(HexUtil.hexToBytes(req.switchingData));
			res.retrievalReferenceNumber = o.rrn;
			res.responseCode = "00";
			return;
		}
		String proc = String.valueOf(req.processCode);
		String pan = pan(req);
		long amount = req.amount == null ? 0 : Long.parseLong(req.amount);
		res.pan = pan;
		res.dateSettlement = now;
		Card c = store.card(pan);
		if (proc.equals("170809")) {
			res.cardholderIDCheck = req.cardholderIDCheck;
			res.responseCode = "00";
			return;
		}
		if (proc.equals("000909") || proc.equals("000809")) {
			// the cardholder checked after a C1: the purchase the host held goes through
			if (!held.remove(m.terminalNo + "|" + pan + "|" + amount)) {
				refuse(res, "25");
				return;
			}
			if (req.cardholderIDCheck == null || amount > c.balance) {
				refuse(res, amount > c.balance ? "51" : "C3");
				return;
			}
			purchase(m, c, req, res, amount);
			return;
		}
		if (c == null) {
			refuse(res, "14");
			return;
		}
		String pinError = checkPin(m, c, req);
		if (pinError != null) {
			refuse(res, pinError);
			return;
		}
		if (task.equals(PhoneSocket.BALANCE_SEARCH)) {
			res.additionalAmount = "1002156" + (c.balance < 0 ? "D" : "C") + HexUtil.padLeft(String.valueOf(Math.abs(c.balance)), 12);
			res.responseCode = "00";
			return;
		}
		if (proc.equals("200000")) {
			// the original: by its batch and trace (61), else by its reference number (37)
			Order o = findOrder(m, null, req.sourceBatchNo, req.sourcePosRequestId);
			if (o == null) {
				o = findOrder(m, req.retrievalReferenceNumber, null, null);
			}
			if (o == null || !o.pan.equals(pan) || !"PURCHASE".equals(o.kind)) {
				refuse(res, "25");
			} else if (!"TRADED".equals(o.status)) {
				refuse(res, "12");
			} else if (o.amount != amount) {
				refuse(res, "64");
			} else {
				o.status = "REPEAL";
				c.balance += o.amount;
				res.retrievalReferenceNumber = o.rrn;
				res.responseCode = "00";
			}
			return;
		}
		if (amount <= 0) {
			refuse(res, "13");
			return;
		}
		if (amount > c.balance) {
			refuse(res, "51");
			return;
		}
		if (task.equals(PhoneSocket.CREDIT_CARD_PAY_BACK)) {
			Card target = store.card(req.additionalData48 == null ? null : req.additionalData48.trim());
			if (target == null || !target.credit) {
				refuse(res, "15");
				return;
			}
			c.balance -= amount;
			target.balance += amount;
			Order o = order(m, "REPAY", req, amount);
			o.target = target.pan;
			o.status = "SUCCESS";
			if (!m.boundCards.contains(target.pan)) {
				m.boundCards.add(target.pan);
			}
			res.retrievalReferenceNumber = o.rrn;
			res.responseCode = "00";
			return;
		}
		if (task.equals(PhoneSocket.MOBILE_RECHARGE)) {
			Order o = rechargeOrder(m, req);
			if (o == null) {
				refuse(res, "25");
				return;
			}
			c.balance -= amount;
			o.pan = pan;
			o.status = "SUCCESS";
			o.trace = req.systemsTraceAuditNumber == null ? "" : req.systemsTraceAuditNumber;
			store.sms(o.target, "您的手机已充值 " + Store.yuan(amount) + " 元");
			res.retrievalReferenceNumber = o.rrn;
			res.responseCode = "00";
			return;
		}
		if ("C1".equals(c.verify) && proc.equals("000000")) {
			// the host asks the merchant to check the cardholder first; the purchase waits for it
			held.add(m.terminalNo + "|" + pan + "|" + amount);
			res.responseCode = "C1";
			return;
		}
		purchase(m, c, req, res, amount);
	}

	private void purchase(Merchant m, Card c, UnionPayBean req, UnionPayBean res, long amount) {
		c.balance -= amount;
		Order o = order(m, "PURCHASE", req, amount);
		res.retrievalReferenceNumber = o.rrn;
		if (req.icSystemRelated != null) {
			// issuer's answer for the chip: authorisation response code "00"
			res.icSystemRelated = "8A023030";
		}
		res.responseCode = "00";
	}

	private Order order(Merchant m, String kind, UnionPayBean req, long amount) {
		Order o = store.order(m, kind, pan(req), amount);
		o.trace = req.systemsTraceAuditNumber == null ? "" : req.systemsTraceAuditNumber;
		if (req.batchNo != null && req.batchNo.length() > 0) {
			o.batch = Integer.parseInt(req.batchNo);
		}
		return o;
	}

	/**
	 * Settlement: field 48 (debit amount n12, count n3, credit amount n12, count n3, code n1) is
	 * checked against the host's unsettled purchases of the batch; balanced: the batch is settled,
	 * the terminal moves to the next batch and 48 ends in "1"; else 39 "95" and 48 ends in "2".
	 */
	private void settle(Merchant m, UnionPayBean req, UnionPayBean res) {
		int batch = req.batchNo == null ? m.batch : Integer.parseInt(req.batchNo);
		List<Order> orders = batchOrders(m, batch);
		long sum = 0;
		for (Order o : orders) {
			sum += o.amount;
		}
		String f48 = req.additionalData48 == null ? "" : req.additionalData48;
		boolean balanced = f48.length() >= 15 && f48.substring(0, 15).matches("\\d+")
				&& Long.parseLong(f48.substring(0, 12)) == sum && Integer.parseInt(f48.substring(12, 15)) == orders.size();
		res.additionalData48 = (f48.length() > 0 ? f48.substring(0, f48.length() - 1) : "") + (balanced ? "1" : "2");
		if (!balanced) {
			refuse(res, "95");
			return;
		}
		for (Order o : orders) {
			o.status = "SETTLED";
			o.settled = System.currentTimeMillis();
		}
		m.batch = batch + 1;
		res.responseCode = "00";
	}

	/** The merchant's purchases in a batch, not yet settled nor voided. */
	static List<Order> batchOrders(Merchant m, int batch) {
		List<Order> list = new ArrayList<Order>();
		for (Order o : m.orders) {
			if ("PURCHASE".equals(o.kind) && "TRADED".equals(o.status) && o.batch == batch) {
				list.add(o);
			}
		}
		return list;
	}

	/**
	 * IC public keys (60.3 372 query, 370 download, 371 end) and IC parameters (382, 380, 381):
	 * 62 of a reply starts with "31" (ASCII '1': found, all listed) and holds hex TLV.
	 */
	private void icParams(String info, UnionPayBean req, UnionPayBean res) {
		StringBuilder sb = new StringBuilder("31");
		String asked = req.switchingData == null ? "" : req.switchingData;
		if (info.equals("372")) {
			for (String[] k : store.caKeys) {
				sb.append(tlv("9F06", k[0], "9F22", k[1]));
			}
		} else if (info.equals("382")) {
			for (String[] a : store.aids) {
				sb.append(tlv("9F06", a[0]));
			}
		} else if (info.equals("370")) {
			String[] key = null;
			for (String[] k : store.caKeys) {
				if (asked.equalsIgnoreCase(tlv("9F06", k[0], "9F22", k[1]))) {
					key = k;
				}
			}
			if (key == null) {
				refuse(res, "25");
				return;
			}
			String check = HexUtil.bytesToHex(sha1(HexUtil.hexToBytes(key[0] + key[1] + key[4] + key[3])));
			sb.append(tlv("9F06", key[0], "9F22", key[1], "DF05", key[2], "DF06", "01", "DF07", "01",
					"DF02", key[4], "DF04", key[3], "DF03", check));
		} else if (info.equals("380")) {
			String[] aid = null;
			for (String[] a : store.aids) {
				if (asked.equalsIgnoreCase(tlv("9F06", a[0]))) {
					aid = a;
				}
			}
			if (aid == null) {
				refuse(res, "25");
				return;
			}
			sb.append(tlv("9F06", aid[0])).append(aid[1]);
		} else if (!info.equals("371") && !info.equals("381")) {
			refuse(res, "12");
			return;
		}
		res.switchingData = sb.toString();
		res.responseCode = "00";
	}

	private static String tlv(String... tagValues) {
		TlvEntry[] entries = new TlvEntry[tagValues.length / 2];
		for (int i = 0; i < entries.length; i++) {
			entries[i] = new TlvEntry(tagValues[2 * i], HexUtil.hexToBytes(tagValues[2 * i + 1]));
		}
		return HexUtil.bytesToHex(new TlvBuilder().build(entries));
	}

	/** 39 and, in 44, the host's reason from its error texts. */
	private UnionPayBean refuse(UnionPayBean res, String code) {
		res.responseCode = code;
		String text = store.errors.get(code);
		if (text != null) {
			res.errMsg = code + ":" + text;
		}
		return res;
	}

	private static byte[] pack(String mti, UnionPayBean res, MacProvider mac) {
		return MessagePacker.pack(new Iso8583Message(mti, res), mac);
	}

	/** PAN of field 2, else of track 2. */
	private static String pan(UnionPayBean req) {
		if (req.pan != null && req.pan.length() > 0) {
			return req.pan;
		}
		if (req.track2 == null) {
			return null;
		}
		int end = req.track2.indexOf('=');
		return end < 0 ? req.track2 : req.track2.substring(0, end);
	}

	/** The purchase named by its reference number, else by its batch and trace. */
	private static Order findOrder(Merchant m, String rrn, String batch, String trace) {
		for (Order o : m.orders) {
			if (rrn != null && rrn.equals(o.rrn) || batch != null && trace != null && trace.length() > 0
					&& trace.equals(o.trace) && batch.matches("\\d+") && Integer.parseInt(batch) == o.batch) {
				return o;
			}
		}
		return null;
	}

	/**
	 * Field 52: ANSI X9.8 PIN block under the PIK. A debit card needs its PIN; a credit card only
	 * when one is sent. Returns the refusal code or null.
	 */
	private static String checkPin(Merchant m, Card c, UnionPayBean req) {
		if (req.pin == null || req.pin.length() == 0) {
			return c.credit ? null : "55";
		}
		if (m.pik == null) {
			return "A0";
		}
		String pan = c.pan;
		String panBlock = "0000" + pan.substring(pan.length() - 13, pan.length() - 1);
		byte[] clear = des(HexUtil.hexToBytes(m.pik), HexUtil.hexToBytes(req.pin), false);
		String block = HexUtil.bytesToHex(HexUtil.xor(clear, HexUtil.hexToBytes(panBlock), 8));
		int length = Character.digit(block.charAt(1), 16);
		String pin = length < 4 || length > 12 ? null : block.substring(2, 2 + length);
		return c.pin.equals(pin) ? null : "55";
	}

	/**
	 * The signature of field 62 as a PNG picture. The app sends it in its compressed form (its
	 * JbigTools): width and height as 4-byte big-endian ints, then the lengths of the alternating
	 * white and black runs over the pixels row by row, each an unsigned varint (7 bits a byte,
	 * low bits first). Anything else is kept as sent.
	 */
	static byte[] signaturePicture(byte[] jbg) {
		try {
			int width = java.nio.ByteBuffer.wrap(jbg, 0, 8).getInt();
			int height = java.nio.ByteBuffer.wrap(jbg, 4, 4).getInt();
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
			int pixel = 0;
			boolean black = false;
			for (int pos = 8; pos < jbg.length; black = !black) {
				int run = 0;
				for (int shift = 0;; shift += 7) {
					int b = jbg[pos++] & 0xFF;
					run |= (b & 0x7F) << shift;
					if ((b & 0x80) == 0) {
						break;
					}
				}
				for (int end = pixel + run; pixel < end; pixel++) {
					image.setRGB(pixel % width, pixel / width, black ? 0x000000 : 0xFFFFFF);
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			return out.toByteArray();
		} catch (Exception e) {
			return jbg;
		}
	}

	/** The card reader's MAC (DESIGN.md 3) with the terminal's MAK. */
	static class ReaderMac implements MacProvider {
		private final byte[] mak;

		ReaderMac(String mak) {
			this.mak = HexUtil.hexToBytes(mak);
		}

		@Override
		public String calcMac(String data) {
			return mac(mak, HexUtil.hexToBytes(data));
		}
	}

	static String mac(byte[] mak, byte[] data) {
		byte[] h = HexUtil.generateMac(data);
		byte[] e1 = des(mak, java.util.Arrays.copyOf(h, 8), true);
		byte[] t = HexUtil.xor(e1, java.util.Arrays.copyOfRange(h, 8, 16), 8);
		return HexUtil.bytesToHex(des(mak, t, true)).substring(0, 8);
	}

	/** Key check value: first 4 bytes of DES(key, 0^8) in hex, padded with 0 to 16 characters. */
	static String kcv(byte[] key) {
		return HexUtil.bytesToHex(des(key, new byte[8], true)).substring(0, 8) + "00000000";
	}

	static byte[] des(byte[] key, byte[] data, boolean encrypt) {
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
			cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
					new SecretKeySpec(java.util.Arrays.copyOf(key, 8), "DES"));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] sha1(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-1").digest(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
