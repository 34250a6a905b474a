package com.jalsafen.zyt;

import android.os.Environment;

/**
 * Where the app keeps its files on the phone's storage.
 */
public class AppPaths {

	/** Product code of the fund sold in the app. */
	public static final String HQB_PRODUCT_CODE = "HQB";

	public static String rootDir = Environment.getExternalStorageDirectory().getPath() + "/jtf";
	public static String baseDir = rootDir;
	public static String imageDir = rootDir + "/image/";
	public static String picDir = imageDir;
	public static String apkDir = rootDir + "/apk/";
	public static String apkPath = apkDir + "jtf.apk";
}
