// Stand-in for the QPOS (dspread) reader SDK card kind: a simulated reader, not the vendor's code.
package com.dspread.xpos.a_2;

public enum g {
	MCR, ICC
}
