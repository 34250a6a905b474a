// Stand-in for the app's servers: the "phone" socket (BCD length header, '|' fields, MD5 MAC) and the tasks it carries.
package com.jalsafen.standin;

import com.jalsafen.standin.Store.Card;
import com.jalsafen.standin.Store.Merchant;
import com.jalsafen.standin.Store.Order;
import com.jalsafen.utils.iso8583.util.HexUtil;
import com.jalsafen.utils.parse.CryptoUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.jalsafen.standin.Store.obj;

/**
 * One request per connection: header, then business bytes and their 16-byte MAC (DESIGN.md 2).
 * Request business: code|terminalNo|operatorNo|extra6|timestamp|bodyHex; reply: status|fields.
 */
public class PhoneSocket implements Runnable {
	static final String LOGIN = "01", LOGOUT = "02", UPDATE_PARAMS = "03", TRANS = "04", BALANCE_SEARCH = "05",
			CREDIT_CARD_PAY_BACK = "06", MOBILE_RECHARGE = "07", SIGN_PIC = "08", GET_SIGN = "09",
			GET_CARDINFO = "10", GET_RECHARGEAMOUNT = "11", ORDER_SETTLE_LIST = "12", CHECK_LOGIN_PWD = "13";

	private final Store store;
	private final PaymentHost host;
	private ServerSocket server;

	public PhoneSocket(Store store) {
		this.store = store;
		this.host = new PaymentHost(store);
	}

	public void start(InetSocketAddress address) throws IOException {
		server = new ServerSocket();
		server.bind(address);
		Thread t = new Thread(this, "stand-in phone socket");
		t.setDaemon(true);
		t.start();
	}

	public void stop() throws IOException {
		server.close();
	}

	@Override
	public void run() {
		while (!server.isClosed()) {
			try {
				final Socket socket = server.accept();
				Thread t = new Thread(new Runnable() {
					public void run() {
						serve(socket);
					}
				}, "stand-in phone request");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void serve(Socket socket) {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] frame = new byte[readLength(in)];
			in.readFully(frame);
			byte[] reply;
			try {
				synchronized (store) {
					reply = answer(frame);
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
				reply = error("99", "服务器内部错误", null);
			}
			OutputStream out = socket.getOutputStream();
			out.write(header(reply.length));
			out.write(reply);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/** 2 bytes BCD; 9999 means 3 more bytes BCD follow. */
	static int readLength(DataInputStream in) throws IOException {
		byte[] len = new byte[2];
		in.readFully(len);
		int n = Integer.parseInt(HexUtil.toAscii(len, false));
		if (n == 9999) {
			len = new byte[3];
			in.readFully(len);
			n = Integer.parseInt(HexUtil.toAscii(len, false));
		}
		return n;
	}

	static byte[] header(int n) {
		return n > 9998 ? HexUtil.hexToBytes("9999" + HexUtil.padLeft(String.valueOf(n), 6))
				: HexUtil.hexToBytes(HexUtil.padLeft(String.valueOf(n), 4));
	}

	/** MAC = MD5(hex(business) + key) as 16 bytes, the rule of the app's MsgMacVerifier. */
	static byte[] mac(byte[] business, String key) {
		return HexUtil.hexToBytes(CryptoUtil.hashHex(HexUtil.encodeHex(business) + key));
	}

	/** The reply frame (without header) to a request frame. */
	byte[] answer(byte[] frame) {
		byte[] business = Arrays.copyOf(frame, frame.length - 16);
		byte[] mac = Arrays.copyOfRange(frame, frame.length - 16, frame.length);
		String[] f = new String(business, Store.UTF8).split("\\|", -1);
		String code = f[0];
		byte[] body = HexUtil.hexToBytes(f.length > 5 ? f[5] : "");
		if (LOGIN.equals(code)) {
			String key = CryptoUtil.encrypt(f[4]);
			if (!Arrays.equals(mac, mac(business, key))) {
				return error("01", "报文校验错误", f[4]);
			}
			return login(new String(body, Store.UTF8).split("\\|", -1), f[4]);
		}
		Merchant m = null;
		for (Merchant s : store.sessions()) {
			if (Arrays.equals(mac, mac(business, s.loginKey))) {
				m = s;
			}
		}
		if (m == null) {
			return error("01", "登录已过期，请重新登录", null);
		}
		String key = m.loginKey;
		String[] b = new String(body, Store.UTF8).split("\\|", -1);
		if (LOGOUT.equals(code)) {
			System.out.println("[stand-in] logout " + m.user);
			m.loginKey = m.appLoginKey = m.macKey = null;
			return ok(key, "00");
		}
		if (UPDATE_PARAMS.equals(code)) {
			if (m.terminalNo.length() == 0) {
				return error("03", "商户未开通终端", null);
			}
			if (b[0].length() > 0) {
				m.readerSn = b[0];
			}
			return ok(key, "00", m.terminalNo, m.shopCode, m.tmk + PaymentHost.kcv(HexUtil.hexToBytes(m.tmk)));
		}
		if (TRANS.equals(code) || BALANCE_SEARCH.equals(code) || CREDIT_CARD_PAY_BACK.equals(code)
				|| MOBILE_RECHARGE.equals(code) || SIGN_PIC.equals(code)) {
			return ok(key, "00", HexUtil.bytesToHex(host.process(code, m, body)));
		}
		if (GET_SIGN.equals(code)) {
			Order o = store.findOrder(b[0]);
			if (o == null || o.signPic == null) {
				return error("03", "该订单无签名", null);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write('0');
			out.write('0');
			out.write('|');
			out.write(o.signPic, 0, o.signPic.length);
			return sign(out.toByteArray(), key);
		}
		if (GET_CARDINFO.equals(code)) {
			Card c = store.card(b[0]);
			if (c == null) {
				return error("30", "不支持该银行卡", null);
			}
			return ok(key, "00", b.length > 1 ? b[1] : "", c.credit ? "YB" : "Y", c.bankCode, c.bankName);
		}
		if (GET_RECHARGEAMOUNT.equals(code)) {
			if (!b[0].matches("1\\d{10}")) {
				return ok(key, "00", "CS");
			}
			long amount;
			try {
				amount = Store.fen(b[1]);
			} catch (RuntimeException e) {
				amount = 0;
			}
			if (!Arrays.asList(1000L, 2000L, 3000L, 5000L, 10000L, 20000L, 30000L, 50000L).contains(amount)) {
				return ok(key, "00", "F4");
			}
			Order o = store.order(m, "RECHARGE", "", amount);
			o.status = "WAIT";
			o.target = b[0];
			return ok(key, "00", "00", o.rrn, Store.yuan(o.amount));
		}
		if (ORDER_SETTLE_LIST.equals(code)) {
			int batch = Integer.parseInt(b.length > 1 && b[1].length() > 0 ? b[1] : String.valueOf(m.batch));
			List<Object> list = new ArrayList<Object>();
			long sum = 0;
			for (Order o : PaymentHost.batchOrders(m, batch)) {
				sum += o.amount;
				list.add(obj("cardNo", Store.mask(o.pan), "amount", Store.yuan(o.amount), "orderNo", o.rrn,
						"orderTime", Store.time(o.time), "orderStatus", o.status));
			}
			return ok(key, "00", Store.json(obj("waitSettleCount", String.valueOf(list.size()),
					"watiSettleSum", Store.yuan(sum), "orderList", list)));
		}
		if (CHECK_LOGIN_PWD.equals(code)) {
			return store.passwordMatches(m, b[0]) ? ok(key, "00") : error("02", "登录密码错误", null);
		}
		return error("99", "不支持的交易类型", null);
	}

	private byte[] login(String[] b, String timestamp) {
		Merchant m = store.merchantByUser(b[0]);
		if (m == null) {
			return error("01", "用户不存在", timestamp);
		}
		if (!store.passwordMatches(m, b.length > 1 ? b[1] : null)) {
			return error("02", "密码错误", timestamp);
		}
		m.loginKey = Store.hexKey(16);
		m.appLoginKey = Store.hexKey(16);
		m.macKey = Store.hexKey(16);
		System.out.println("[stand-in] login " + m.user);
		String json = Store.json(obj("cn", m.customerNo, "oc", m.operatorCode, "ilk", m.loginKey,
				"llk", m.appLoginKey, "mk", m.macKey, "bf", m.readerSn.length() > 0 ? "Y" : "N",
				"mc", m.mcc, "ptl", m.deviceTypes, "ot", m.userType,
				"an", m.legalPerson.length() > 0 ? m.legalPerson : m.shopName));
		return sign(text("00", json, timestamp), CryptoUtil.deriveKey(timestamp));
	}

	/** A "00" reply of a logged-in task, MACed with the session's login key. */
	private static byte[] ok(String key, String... fields) {
		return sign(text(fields), key);
	}

	/** A refusal: status|text|seed, MACed with the key derived from the seed (the login's timestamp, else now). */
	private static byte[] error(String status, String text, String seed) {
		if (seed == null) {
			seed = String.valueOf(System.currentTimeMillis());
		}
		return sign(text(status, text, seed), CryptoUtil.deriveKey(seed));
	}

	private static byte[] text(String... fields) {
		StringBuilder sb = new StringBuilder(fields[0]);
		for (int i = 1; i < fields.length; i++) {
			sb.append('|').append(fields[i]);
		}
		return sb.toString().getBytes(Store.UTF8);
	}

	private static byte[] sign(byte[] business, String key) {
		byte[] out = Arrays.copyOf(business, business.length + 16);
		System.arraycopy(mac(business, key), 0, out, business.length, 16);
		return out;
	}
}
