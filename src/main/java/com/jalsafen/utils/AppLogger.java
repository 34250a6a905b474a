/*
 * Routes messages to android.util.Log with the tag "applog"; every alias method forwards to error
 * or info, and only those three methods check the flag.
 */
package com.jalsafen.utils;

import android.util.Log;

public class AppLogger {

	/**
	 * No method assigns this, so logging happens only if this initial value is true.
	 */
	private static boolean enabled = false;
	
	public static void error(String info) {
		if (enabled) {
			Log.e("applog", info);
		}
	}

	public static void error(String info, Throwable tr) {
		if (enabled) {
			Log.e("applog", info, tr);
		}
	}

	public static void info(String info) {
		if (enabled) {
			Log.i("applog", info);
		}
	}

	public static void exception(String info, Throwable tr) {
		error(info, tr);
	}

	public static void logError(String info, Throwable tr) {
		error(info, tr);
	}

	public static void e(String info, Throwable tr) {
		error(info, tr);
	}

	public static void debug(String info) {
		info(info);
	}

	public static void log(String info) {
		info(info);
	}

	public static void d(String info) {
		info(info);
	}
}
