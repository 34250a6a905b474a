package com.dornenex.push.net;

import android.util.Log;

/**
 * Push配置常量
 */
public class PushConfig {
	// 服务器密钥库密码
	public static char[] keystorePassword = "KEYSTORE_PASSWORD".toCharArray();
	// 服务器IP地址
	public static volatile String serverHost = "203.0.113.10";
	// 服务器端口
	public static volatile int serverPort = 9292;
	// Push Server 地址, 格式: ip:port
	public static volatile String serverAddress = "203.0.113.10:7048";

	// With the jtf.server setting (host:port) the dispatcher is host, port + 2
	static {
		String server = System.getProperty("jtf.server");
		if (server != null) {
			int i = server.lastIndexOf(':');
			serverHost = server.substring(0, i);
			serverPort = Integer.parseInt(server.substring(i + 1)) + 2;
		}
	}

	public static  String cachedValue;
	/**
	 * 调试模式开关
	 */
	private static boolean debugEnabled = false;

	public static void logInfo(String msg) {
		if (debugEnabled) {
			Log.i("PushDebug", msg);
		}
	}

	public static void logError(String msg, Throwable e) {
		if (debugEnabled) {
			Log.e("PushDebug", msg, e);
		}
	}
}
