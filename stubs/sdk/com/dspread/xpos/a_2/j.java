// Stand-in for the QPOS (dspread) reader SDK listener: a simulated reader, not the vendor's code.
package com.dspread.xpos.a_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

/** Everything the QPOS reader reports; the simulated reader calls the ones documented here. */
public interface j {
	void a();

	void a(boolean b);

	void a(boolean b, String s);

	void a(boolean b, String s, int n);

	void a(boolean b, String s, String t, int n);

	void a(boolean b, Hashtable<String, String> table);

	void a(byte[] data);

	void a(e display);

	/** Card read: its kind and data (cardType, pan, track2, expiryDate, pinBlock; chip: cardSeqNo, icData). */
	void a(g card, Hashtable<String, String> decodeData);

	/** A command failed. */
	void a(i error);

	void a(k result);

	/** Work keys updated or not. */
	void a(m result);

	void a(int n, String s, String t);

	void a(String s);

	/** The chip card's applications: answer with the index to use. */
	void a(ArrayList<String> apps);

	void a(HashMap<String, String> map);

	/** Reader information: posId, merchantId (the user data stored), isKeyboard. */
	void a(Hashtable<String, String> posInfo);

	void a(LinkedHashMap<Integer, String> map);

	void b();

	void b(boolean b);

	void b(boolean b, String s);

	void b(boolean b, String s, int n);

	void b(boolean b, String s, String t, int n);

	/** User data stored or not. */
	void b(boolean ok, Hashtable<String, Object> result);

	void b(m result);

	/** The chip card's answer to the host (TLV hex). */
	void b(String tlv);

	void b(Hashtable<String, String> table);

	/** A trade asks whether the PIN is entered on the reader. */
	void c();

	/** Master key loaded or not. */
	void c(boolean ok);

	void c(boolean b, String s);

	void c(String s);

	void c(Hashtable<String, String> table);

	/** A trade asks for the time. */
	void d();

	void d(boolean b);

	void d(String s);

	void d(Hashtable<String, String> table);

	/** Connected. */
	void e();

	void e(boolean b);

	/** MAC result (hex; its first 8 characters are the MAC). */
	void e(String mac);

	void f();

	void f(boolean b);

	void f(String s);

	/** Connection failed. */
	void g();

	void g(boolean b);

	void g(String s);

	/** A trade asks for the cashier code. */
	void h();

	void h(String s);

	void i();

	void j();

	void k();

	void l();
}
