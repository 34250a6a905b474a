// Stand-in for the QPOS (dspread) reader SDK display type: a simulated reader, not the vendor's code.
package com.dspread.xpos.a_2;

public enum e {
}
