// Stand-in for the app's servers: what the stand-in host holds in memory, seeded from the data files beside it.
package com.jalsafen.standin;

import com.jalsafen.utils.iso8583.util.HexUtil;
import com.jalsafen.utils.parse.CryptoUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Merchants, cards, orders and the rest; every protocol class works on it under its lock. */
public class Store {
	static final Charset UTF8 = Charset.forName("UTF-8");
	static final Charset ISO = Charset.forName("ISO-8859-1");
	static final SecureRandom RANDOM = new SecureRandom();

	/** A merchant (or a visitor registered by the app) with its terminal and session. */
	public static class Merchant {
		public String user, password, phone, customerNo, operatorCode, shopName, legalPerson, identityNo;
		public String bankAccountNo, bankName, terminalNo, shopCode, tmk, mcc, deviceTypes, readerSn, userType;
		public long accountBalance, dayLimit, monthLimit, t0Limit;
		/** T+0 withdrawal: 0 not opened, 1 offered by a refused application, 2 opened. */
		public int t0;
		/** Session of the last login (null when logged out), the push id the app sent. */
		public String loginKey, appLoginKey, macKey, pushId;
		/** Work keys of the last sign-in (hex), the batch the terminal is in. */
		public String pik, mak;
		public int batch = 1;
		public final List<Order> orders = new ArrayList<Order>();
		public final List<Withdrawal> withdrawals = new ArrayList<Withdrawal>();
		public final List<String> boundCards = new ArrayList<String>();
		public final Map<String, String> phoneInfo = new HashMap<String, String>();
		public String feeAudit;
		public int feeAuditCount;
		/**
		 * Real-name audit (SUCC, AUTHING, FAIL); settlement card check (UNVALDT, SUCC, FAIL,
		 * NOSUPPORT, MAXCOUNT); credit card check (UNVALDT, FAIL, SUCC, MAXCOUNT), its review
		 * (AUTHING once the card's picture is in) and card; the card a check passed the SMS step
		 * with; the times of failed checks; when the fund was opened (0: not).
		 */
		public String checkStatus = "SUCC", debitStatus = "UNVALDT", creditStatus = "UNVALDT", creditCheckInfo = "";
		public String creditCard = "", creditPending;
		public final List<Long> debitFails = new ArrayList<Long>(), creditFails = new ArrayList<Long>();
		public long fundOpened;

		public boolean isVisitor() {
			return "VISITOR".equals(userType);
		}
	}

	/** A test card of the card host. */
	public static class Card {
		public String pan, pin, bankCode, bankName, verify;
		public long balance;
		public boolean credit;
	}

	/** A card transaction, a recharge order or a repayment of a merchant. */
	public static class Order {
		public int id;
		/** PURCHASE, REPAY, RECHARGE. */
		public String kind;
		/** A purchase TRADED, REPEAL or SETTLED; a repayment SUCCESS; a recharge WAIT until paid, then SUCCESS, or FAIL when declined. */
		public String status;
		/** target: the credit card repaid, the phone number recharged. */
		public String pan, rrn, trace, terminalNo, target;
		public int batch;
		public long amount, time;
		/** When its batch was settled. */
		public long settled;
		public byte[] signPic, paperPic;
	}

	public static class Withdrawal {
		public int id;
		public long amount, fee, time;
	}

	final File dir;
	final Map<String, Merchant> merchants = new LinkedHashMap<String, Merchant>();
	final Map<String, Card> cards = new LinkedHashMap<String, Card>();
	/** The host's error texts: exception code to text (also the ISO decline reasons). */
	final Map<String, String> errors = new LinkedHashMap<String, String>();
	final List<String[]> banners, notices, fees, products, caKeys, aids, phones;
	/** The help center's questions and answers; the fund sold in the app. */
	final List<String[]> helps, funds;
	/** The static pages the app's web screen opens: path, title, text (pages.txt). */
	final List<String[]> pages;
	/** Phone number to the last SMS code sent to it; phone number to the texts sent to it. */
	final Map<String, String> smsCodes = new HashMap<String, String>();
	final Map<String, List<String>> smsTexts = new HashMap<String, List<String>>();
	/** Identity checks of the user name search: check key to merchant, and whether its code passed. */
	final Map<String, Merchant> checkKeys = new HashMap<String, Merchant>();
	final Map<String, Boolean> checkPassed = new HashMap<String, Boolean>();
	/** Banner id to the clicks the app logged. */
	public final Map<String, Integer> bannerClicks = new HashMap<String, Integer>();
	/** Per app type: latest version, oldest version that may stay, package file (app_version.txt). */
	public final List<String[]> appVersions;
	/** The ME11 swipe counters the app reported, with the merchant's customer number. */
	public final List<Map<String, String>> me11Statistics = new ArrayList<Map<String, String>>();
	int nextId = 1;

	public Store(File dir) {
		this.dir = dir;
		for (String[] f : read("merchants.txt")) {
			Merchant m = new Merchant();
			m.user = f[0];
			m.password = f[1];
			m.phone = f[2];
			m.customerNo = f[3];
			m.operatorCode = f[4];
			m.shopName = f[5];
			m.legalPerson = f[6];
			m.identityNo = f[7];
			m.bankAccountNo = f[8];
			m.bankName = f[9];
			m.terminalNo = f[10];
			m.shopCode = f[11];
			m.tmk = f[12];
			m.mcc = f[13];
			m.deviceTypes = f[14];
			m.readerSn = f[15];
			m.userType = f[16];
			m.accountBalance = Long.parseLong(f[17]);
			m.dayLimit = Long.parseLong(f[18]);
			m.monthLimit = Long.parseLong(f[19]);
			m.t0 = "Y".equals(f[20]) ? 2 : 0;
			m.t0Limit = Long.parseLong(f[21]);
			merchants.put(m.user, m);
		}
		for (String[] f : read("cards.txt")) {
			Card c = new Card();
			c.pan = f[0];
			c.pin = f[1];
			c.balance = Long.parseLong(f[2]);
			c.credit = "Y".equals(f[3]);
			c.bankCode = f[4];
			c.bankName = f[5];
			c.verify = f.length > 6 ? f[6] : "";
			cards.put(c.pan, c);
		}
		for (String[] f : read("errors.txt")) {
			errors.put(f[0], f[1]);
		}
		banners = read("banners.txt");
		notices = read("notices.txt");
		fees = read("fees.txt");
		products = read("products.txt");
		caKeys = read("ic_keys.txt");
		aids = read("ic_params.txt");
		appVersions = read("app_version.txt");
		phones = read("phones.txt");
		helps = read("help.txt");
		funds = read("funds.txt");
		pages = read("pages.txt");
	}

	/** The bytes of a file beside the data files. */
	byte[] bytes(String name) {
		try {
			return Files.readAllBytes(new File(dir, name).toPath());
		} catch (IOException e) {
			throw new IllegalStateException("stand-in file missing: " + new File(dir, name), e);
		}
	}

	/** The lines of a data file split on '|', without '#' comments and blank lines. */
	private List<String[]> read(String name) {
		List<String[]> rows = new ArrayList<String[]>();
		try {
			for (String line : Files.readAllLines(new File(dir, name).toPath(), UTF8)) {
				if (line.trim().length() > 0 && !line.startsWith("#")) {
					rows.add(line.split("\\|", -1));
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("stand-in data file missing: " + new File(dir, name), e);
		}
		return rows;
	}

	/** The phone numbers of phones.txt of the kind ("service", "promoter"): phone and name each. */
	List<String[]> phones(String kind) {
		List<String[]> list = new ArrayList<String[]>();
		for (String[] f : phones) {
			if (f[0].equals(kind)) {
				list.add(new String[] { f[1], f[2] });
			}
		}
		return list;
	}

	public synchronized Merchant merchantByUser(String user) {
		return user == null ? null : merchants.get(user);
	}

	public synchronized Merchant merchantByPhone(String phone) {
		for (Merchant m : merchants.values()) {
			if (m.phone.equals(phone)) {
				return m;
			}
		}
		return null;
	}

	public synchronized Merchant merchantByTerminal(String terminalNo) {
		for (Merchant m : merchants.values()) {
			if (m.terminalNo.length() > 0 && m.terminalNo.equals(terminalNo)) {
				return m;
			}
		}
		return null;
	}

	/** The merchant a request names by one of the keys the app's calls use. */
	public synchronized Merchant merchantOf(Map<String, String> p) {
		for (Merchant m : merchants.values()) {
			if (m.operatorCode.equals(p.get("oc")) || m.customerNo.equals(p.get("customerNo"))
					|| m.customerNo.equals(p.get("c")) || m.customerNo.equals(p.get("cn"))
					|| m.operatorCode.equals(p.get("merchantCode"))
					|| m.shopCode.length() > 0 && m.shopCode.equals(p.get("merchantCode"))
					|| m.terminalNo.length() > 0 && (m.terminalNo.equals(p.get("posCati"))
							|| m.terminalNo.equals(p.get("terminalNO")))
					|| m.loginKey != null && (m.loginKey.equals(p.get("lk")) || m.loginKey.equals(p.get("loginKey")))
					|| m.operatorCode.equals(p.get("operatorCode"))) {
				return m;
			}
		}
		return null;
	}

	/** The logged-in merchants. */
	public synchronized List<Merchant> sessions() {
		List<Merchant> list = new ArrayList<Merchant>();
		for (Merchant m : merchants.values()) {
			if (m.loginKey != null) {
				list.add(m);
			}
		}
		return list;
	}

	/** A visitor registered by the app: it logs in with its phone number. */
	public synchronized Merchant register(String phone, String password) {
		Merchant m = new Merchant();
		int n = merchants.size() + 1;
		m.user = m.phone = phone;
		m.password = password;
		m.customerNo = "8001" + HexUtil.padLeft(String.valueOf(n), 11);
		m.operatorCode = "OP" + HexUtil.padLeft(String.valueOf(n), 4);
		m.shopName = phone;
		m.legalPerson = m.identityNo = m.bankAccountNo = m.bankName = "";
		m.terminalNo = m.shopCode = m.tmk = m.readerSn = "";
		m.mcc = "";
		m.deviceTypes = "N";
		m.userType = "VISITOR";
		merchants.put(phone, m);
		return m;
	}

	/**
	 * Whether a password the app sent is the merchant's: the app sends it as typed at login and
	 * through AppUtils.encryptPassword when it registers or changes it, so either form is taken.
	 */
	public synchronized boolean passwordMatches(Merchant m, String given) {
		return given != null && (given.equals(m.password) || encryptPassword(given).equals(m.password)
				|| given.equals(encryptPassword(m.password)));
	}

	/** As the app's AppUtils.encryptPassword: uppercase hex of the MD5. */
	static String encryptPassword(String password) {
		return CryptoUtil.hashHex(password);
	}

	public synchronized Card card(String pan) {
		return pan == null ? null : cards.get(pan);
	}

	public synchronized Order order(Merchant m, String kind, String pan, long amount) {
		Order o = new Order();
		o.id = nextId++;
		o.kind = kind;
		o.status = "TRADED";
		o.pan = pan;
		o.trace = o.target = "";
		o.amount = amount;
		o.time = System.currentTimeMillis();
		o.terminalNo = m.terminalNo;
		o.batch = m.batch;
		o.rrn = new SimpleDateFormat("HHmmss").format(new Date(o.time)) + HexUtil.padLeft(String.valueOf(o.id), 6);
		m.orders.add(o);
		return o;
	}

	/** The order with this id, reference number or order number, of any merchant. */
	public synchronized Order findOrder(String key) {
		for (Merchant m : merchants.values()) {
			for (Order o : m.orders) {
				if (key != null && (key.equals(o.rrn) || key.equals(String.valueOf(o.id)))) {
					return o;
				}
			}
		}
		return null;
	}

	/** Records an SMS the stand-in "sends": it is logged and kept for tests. */
	public synchronized void sms(String phone, String text) {
		List<String> texts = smsTexts.get(phone);
		if (texts == null) {
			smsTexts.put(phone, texts = new ArrayList<String>());
		}
		texts.add(text);
		System.out.println("[stand-in] SMS to " + phone + ": " + text);
	}

	public synchronized String newSmsCode(String phone) {
		String code = digits(6);
		smsCodes.put(phone, code);
		sms(phone, "验证码 " + code);
		return code;
	}

	/** Sum of the merchant's purchases (not voided) made today. */
	public synchronized long todaySum(Merchant m) {
		long sum = 0;
		for (Order o : todayPurchases(m)) {
			sum += o.amount;
		}
		return sum;
	}

	public synchronized List<Order> todayPurchases(Merchant m) {
		String today = day(System.currentTimeMillis());
		List<Order> list = new ArrayList<Order>();
		for (Order o : m.orders) {
			if ("PURCHASE".equals(o.kind) && !"REPEAL".equals(o.status) && today.equals(day(o.time))) {
				list.add(o);
			}
		}
		return list;
	}

	/** Today's purchases, the voided ones too: the order list shows them as voided. */
	public synchronized List<Order> todayOrders(Merchant m) {
		String today = day(System.currentTimeMillis());
		List<Order> list = new ArrayList<Order>();
		for (Order o : m.orders) {
			if ("PURCHASE".equals(o.kind) && today.equals(day(o.time))) {
				list.add(o);
			}
		}
		return list;
	}

	public synchronized long monthSum(Merchant m) {
		String month = day(System.currentTimeMillis()).substring(0, 7);
		long sum = 0;
		for (Order o : m.orders) {
			if ("PURCHASE".equals(o.kind) && !"REPEAL".equals(o.status) && day(o.time).startsWith(month)) {
				sum += o.amount;
			}
		}
		return sum;
	}

	/** The merchant's fee on an amount (fen): the rate of its fee type (MCC) in fees.txt, rounded. */
	public synchronized long fee(Merchant m, long amount) {
		for (String[] f : fees) {
			if (f[0].equals(m.mcc)) {
				return new java.math.BigDecimal(f[3]).multiply(java.math.BigDecimal.valueOf(amount)).movePointLeft(2)
						.setScale(0, java.math.RoundingMode.HALF_UP).longValue();
			}
		}
		return 0;
	}

	/** What T+0 may withdraw: the account balance and today's purchases, less today's withdrawals. */
	public synchronized long withdrawable(Merchant m) {
		return m.accountBalance + todaySum(m) - withdrawnToday(m);
	}

	public synchronized long withdrawnToday(Merchant m) {
		String today = day(System.currentTimeMillis());
		long sum = 0;
		for (Withdrawal w : m.withdrawals) {
			if (today.equals(day(w.time))) {
				sum += w.amount;
			}
		}
		return sum;
	}

	static String day(long time) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(time));
	}

	static String time(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
	}

	/** Fen as yuan text, e.g. 12345 gives "123.45". */
	static String yuan(long fen) {
		return String.format("%d.%02d", fen / 100, fen % 100);
	}

	/** Yuan text as fen, e.g. "123.4" gives 12340. */
	static long fen(String yuan) {
		return new java.math.BigDecimal(yuan.trim()).movePointRight(2).longValue();
	}

	/** 6222020200112233445 gives 622202******3445. */
	static String mask(String pan) {
		return pan.length() < 10 ? pan : pan.substring(0, 6) + "******" + pan.substring(pan.length() - 4);
	}

	static String digits(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(RANDOM.nextInt(10));
		}
		return sb.toString();
	}

	static String hexKey(int bytes) {
		byte[] b = new byte[bytes];
		RANDOM.nextBytes(b);
		return HexUtil.bytesToHex(b);
	}

	/** A JSON object of alternating keys and values. */
	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			map.put((String) kv[i], kv[i + 1]);
		}
		return map;
	}

	/** JSON text of maps, collections, strings, numbers, booleans and null. */
	static String json(Object value) {
		StringBuilder sb = new StringBuilder();
		write(sb, value);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object value) {
		if (value instanceof Map) {
			sb.append('{');
			String sep = "";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				sb.append(sep);
				write(sb, String.valueOf(e.getKey()));
				sb.append(':');
				write(sb, e.getValue());
				sep = ",";
			}
			sb.append('}');
		} else if (value instanceof Collection) {
			sb.append('[');
			String sep = "";
			for (Object o : (Collection<?>) value) {
				sb.append(sep);
				write(sb, o);
				sep = ",";
			}
			sb.append(']');
		} else if (value instanceof Number || value instanceof Boolean || value == null) {
			sb.append(value);
		} else {
			sb.append('"');
			for (char c : value.toString().toCharArray()) {
				if (c == '"' || c == '\\') {
					sb.append('\\').append(c);
				} else if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
			sb.append('"');
		}
	}
}
