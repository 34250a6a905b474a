// Stand-in for the Centerm reader SDK log helper: a simulated reader's helper, not the vendor's code.
package com.centerm.mpos.b;

import android.util.Log;

public class c {
	public static void c(String msg) {
		Log.d("mpos", msg);
	}
}
