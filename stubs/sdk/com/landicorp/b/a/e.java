// Stand-in for the Landi M35 reader SDK's listener and card-type holder: not the vendor's code.
package com.landicorp.b.a;

import com.landicorp.b.a.a.m;

/** The reader's callbacks and enums; every listener answers on a worker thread. */
public final class e {

	private e() {
	}

	/** Card types to wait for. */
	public enum da {
		MAGNETIC_CARD, MAGNETIC_IC_CARD
	}

	/** Card type found. */
	public enum n {
		MAGNETIC_CARD, IC_CARD
	}

	/** PBOC started: the card's track 2 and sequence number. */
	public interface aj {
		void a(com.landicorp.b.a.a.p result);

		void a(int errCode, String errMsg);
	}

	/** PIN block (hex) of a PIN handed to the reader. */
	public interface al {
		void a(int errCode, String errMsg);

		void a(String pinBlock);
	}

	/** Firmware-update mode entered. */
	public interface an {
		void a();

		void a(int errCode, String errMsg);
	}

	/** Device information. */
	public interface at {
		void a(m info);

		void a(int errCode, String errMsg);
	}

	/** Plain PAN read. */
	public interface ay {
		void a(int errCode, String errMsg);

		void a(String pan);
	}

	/** Magnetic tracks 1, 2 and 3 read. */
	public interface bg {
		void a(int errCode, String errMsg);

		void a(String track1, String track2, String track3);
	}

	/** User data read. */
	public interface bh {
		void a(int errCode, String errMsg);

		void a(String data);
	}

	/** PIN block entered on the reader's keypad. */
	public interface bj {
		void a(byte[] pinBlock);

		void a(int errCode, String errMsg);
	}

	/** MAC key loaded. */
	public interface bm {
		void a();

		void a(int errCode, String errMsg);
	}

	/** Master key loaded. */
	public interface bn {
		void a();

		void a(int errCode, String errMsg);
	}

	/** PIN key loaded. */
	public interface bo {
		void a();

		void a(int errCode, String errMsg);
	}

	/** Bluetooth link opened (a) or failed (b). */
	public interface bt {
		void a();

		void b();
	}

	/** User data written. */
	public interface cv {
		void a();

		void a(int errCode, String errMsg);
	}

	/** AID added. */
	public interface d {
		void a();

		void a(int errCode, String errMsg);
	}

	/** A card was presented. */
	public interface dc {
		void a(n cardType);

		void a(int errCode, String errMsg);

		void a(String msg);
	}

	/** CA public key added. */
	public interface g {
		void a();

		void a(int errCode, String errMsg);
	}

	/** MAC computed: 8 ASCII bytes. */
	public interface l {
		void a(byte[] mac);

		void a(int errCode, String errMsg);
	}

	/** AIDs cleared. */
	public interface p {
		void a();

		void a(int errCode, String errMsg);
	}

	/** CA public keys cleared. */
	public interface q {
		void a();

		void a(int errCode, String errMsg);
	}

	/** Device closed. */
	public interface u {
		void a();
	}
}
