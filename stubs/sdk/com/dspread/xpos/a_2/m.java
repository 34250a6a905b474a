// Stand-in for the QPOS (dspread) reader SDK update result: a simulated reader, not the vendor's code.
package com.dspread.xpos.a_2;

public enum m {
	UPDATE_SUCCESS, UPDATE_FAIL
}
