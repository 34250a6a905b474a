// Stand-in for the QPOS (dspread) reader SDK transaction type: a simulated reader, not the vendor's code.
package com.dspread.xpos.a_2;

public enum l {
	GOODS("00");

	/** The transaction type (9C) of a trade of this kind. */
	public final String code;

	l(String code) {
		this.code = code;
	}
}
