/*
 * Stores the app user's name and, on the first load, asks the push server for its address; on
 * later loads, and on stop, it broadcasts online or offline intents. initialize must run first,
 * because it stores the Context the other methods use and reads the saved flag that picks
 * saveUsername's branch. The address request goes through SocketCore on a background thread and
 * records success in preferences, which makes later starts non-first loads.
 */
package com.dornenex.push.manager;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.widget.Toast;

import com.dornenex.push.net.PushException;
import com.dornenex.push.net.SocketCore;
import com.dornenex.push.service.BackService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Properties;

/**
 * 初始化Push客户端库：初始化参数
 *
 * 登记用户到推送服务器，上线/下线通知
 */
public class PushManager {
	private static SharedPreferences tokenPrefs;
	/**
	 * Holds the "Load_stu" flag: initialize opens it and the request thread writes to it, so
	 * initialize must run before saveUsername.
	 */
	private static SharedPreferences loadStatePrefs;
	public static String pushToken;
	private static Context context;
	static {
		BackService.firstLoad = true;
	}
	/**
	 * Both branches store the username in BackService and in the "TockenID" preferences, with
	 * loadInfo set to "load", before going on; only the first-load branch contacts the server.
	 */
	public static void saveUsername(String username){
		String userName = "";
		if(BackService.firstLoad){
			BackService.username = username;
			tokenPrefs = context.getSharedPreferences("TockenID", context.MODE_PRIVATE);
			tokenPrefs.edit().putString("username", username).putString("loadInfo","load").commit();
			 userName = tokenPrefs.getString("username", "");
			System.out.println(userName+"===username");
			requestServerAddress();

		}else {
			BackService.username = username;
			tokenPrefs = context.getSharedPreferences("TockenID", context.MODE_PRIVATE);
			tokenPrefs.edit().putString("username", username).putString("loadInfo","load").commit();
			// This is not a first load, so only the online broadcast is sent, limited to the
			// package that fetchToken returns.
			Intent offIntent = new Intent("lefu.pushserver.online");
			offIntent.setPackage(fetchToken());
			context.sendBroadcast(offIntent);
		}
	}
	/**
	 * 初始化Push客户端：记录加载状态，保存Context，检查自启动权限
	 *
	 * @param context Android应用首个Activity Context
	 * @return 如果SDK初始化成功，则返回true；否则返回false
	 */
	 @TargetApi(9)
     public static boolean initialize(Context context) {
		loadStatePrefs = context.getSharedPreferences("loadState",context.MODE_PRIVATE);
		 // An empty or absent "Load_stu" means no address request has succeeded yet, so the next
		 // saveUsername sends one.
		 if(loadStatePrefs.getString("Load_stu","").equals("")){
			 BackService.firstLoad = true;
		 }else {
			 BackService.firstLoad = false;
		 }
		try {
			BackService.appContext = context;
			PushManager.context = context;
			if (Build.VERSION.SDK_INT > 9) {
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
						.permitAll().build();
				StrictMode.setThreadPolicy(policy);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		checkPermissions(context);
		return true;
	}
	public static void sendOffline(Context context) {
		PushManager.context = context;
		Intent offIntent = new Intent("lefu.pushserver.offline");
		offIntent.setPackage(fetchToken());
		context.sendBroadcast(offIntent);

	}

	public static void stopPush(Context context) {
		sendOffline(context);
	}

    /**
     * 向服务器请求服务器的连接地址
     */
	private static void requestServerAddress() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					byte[] requestData = buildServerAddrRequest();
					byte[] response = SocketCore.send(BackService.appContext, requestData);
					// Written only after send returns without PushException, so a failed request
					// leaves the flag empty and the next initialize again treats the start as a
					// first load.
					loadStatePrefs.edit().putString("Load_stu","yes").commit();
					String responseText = new String(response,"UTF-8");
					System.out.println(responseText);
				} catch (PushException e1) {
					e1.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}).start();

	}

	/**
	 * 用于进行一些系统权限检查
	 * @param context
	 */
	private static void checkPermissions(final Context context) {
		// 检查自启动权限
		try {
			checkAutoStartPermission(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static boolean checkAutoStartPermission(final Context context) {
		boolean rom = false;
		// Exact, case-sensitive match on Build.MANUFACTURER; for the two listed makers the hint is
		// shown without reading build.prop.
		if ("Meizu".equals(Build.MANUFACTURER) ||"Xiaomi".equals(Build.MANUFACTURER)) {
			rom = true;
			Toast.makeText(context, "请在手机 >安全中心--->授权管理--->自启动管理--->对本App添加自启动授权!", Toast.LENGTH_LONG).show();
		} else {
			Properties props = new Properties();
			FileInputStream in = null;
			try {
				in = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"));
				props.load(in);
			} catch (IOException e) {
				e.printStackTrace();
				return rom;
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			if ((props.getProperty("ro.miui.ui.version.code", null) != null)
					|| (props.getProperty("ro.miui.ui.version.name", null) != null)
					|| (props.getProperty("ro.miui.internal.storage", null) != null)) {
				rom = true;
			} else {
				rom = false;
			}
			if (rom) {
				Toast.makeText(context, "魅族  >安全中心--->授权管理--->自启动管理--->对本App添加自启动授权", Toast.LENGTH_LONG).show();
			}

		}
		// checkPermissions ignores this result; it only reports whether a hint was shown.
		return rom;
	}



	/**
	 * 构造服务器地址请求包
	 *
	 * @return 包
	 */
	private static byte[] buildServerAddrRequest() {
		ByteBuffer buffer = null;
		try {
			byte[] header = "{\"dataType\":\"JSON\",\"command\":\"getServerAddr\"}".getBytes("UTF8");
			byte[] content = "{}".getBytes("UTF8");
			// Frame read back by SocketCore.readResponse: a 4-byte big-endian length of header
			// plus content, a 2-byte header length, then the header and content bytes.
			buffer = ByteBuffer.allocate(4 + 2 + header.length
					+ content.length);

			// The length leaves out its own 6 prefix bytes: with the 45-byte header and the 2-byte
			// "{}" it holds 47, the short holds 45, and the array is 4 + 2 + 45 + 2 = 53 bytes.
			buffer.putInt(header.length + content.length);
			buffer.putShort((short) header.length);
			buffer.put(header);
			buffer.put(content);
			String packetText = new String(buffer.array(),"UTF-8");
			System.out.println(packetText);
			buffer.flip();
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
			System.out.println("%%%%%%%%%%%%%%%"+e2.getMessage());
		}

		// array() returns the whole backing array, so the flip above does not change what is sent.
		return buffer.array();
	}

	private static String fetchToken(){
		// Also stores the result in the public pushToken field; callers use it as the target
		// package of their broadcasts.
		pushToken = BackService.resolvePackageName(context);

		return pushToken;
	}
}
