/*
 * Checks the server for a newer app version and acts on the reply. Each intent first deletes any
 * leftover APK, then posts the app's identity fields to the version endpoint. Result code "2"
 * forces an update through UIAppUpdate2. Code "1" downloads in the background when on Wi-Fi and
 * otherwise opens the same screen. Code "0" only records the check time. DownloadThread shares
 * downloadUrl and downloaded with the service, and installApk opens the installer only after a
 * complete copy.
 */
package com.jalsafen.zyt.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.model.StatusResult;
import com.jalsafen.utils.parse.ResponseParser;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.AppPaths;
import com.jalsafen.zyt.SessionManager;
import com.jalsafen.zyt.ui.UIAppUpdate2;
import com.jalsafen.zyt.util.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 自动更新APK包
 */
public class AppServiceUpdate2 extends IntentService {

	/**
	 * Written by DownloadThread and read by installApk, so the installer opens only for a download
	 * whose byte count matched.
	 */
	private boolean downloaded = false;
	/**
	 * Filled from result.message before any branch runs, and read later by DownloadThread.
	 */
	private String downloadUrl = "";
	/**
	 * Holds the most recently started download; each optional update on Wi-Fi replaces it.
	 */
	public static DownloadThread downloadThread;

	public AppServiceUpdate2() {
		super("AppServiceUpdate2");
	}

	/**
	 * An inner class, so it reads and writes the enclosing service's fields directly.
	 */
	class DownloadThread extends Thread {
		@Override
		public void run() {
			super.run();
			FileOutputStream fos = null;
			InputStream is = null;
			try {
				try {
					AppLogger.info("downUrl-----==" + downloadUrl);
					URL url = new URL(downloadUrl);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.connect();
					int len = conn.getContentLength();
					is = conn.getInputStream();
					fos = new FileOutputStream(getApkFile());
					int progress = 0;
					byte[] buf = new byte[1024];
					int count;
					do {
						count = is.read(buf);
						// -1 marks end of stream. With an unknown length of -1, the loop exits
						// here normally.
						if (count == -1) {
							if (len >= 0 && progress != len) {
								throw new IOException("stream ended at " + progress + " of " + len);
							}
							break;
						}
						progress += count;
						// Only logged. For example, 3072 of 10240 bytes gives 30.
						int downProgress = (int) (((float) progress / len) * 100);
						AppLogger.info("progress---" + downProgress);
						fos.write(buf, 0, count);
					} while (progress != len);
					downloaded = true;
					installApk();
					fos.flush();
					is.close();
					fos.close();
				} catch (Exception e) {
					// Cleared so a failed attempt can never pass the installApk check.
					downloaded = false;
					AppLogger.info("downloadThread-1111-ERR==" + e);
					deleteApk();
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
						}
					}
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			} catch (Exception e) {
				downloaded = false;
				AppLogger.info("downloadThread--ERR==" + e);
			}
		}
	}

	/**
	 * Posts to the version endpoint with the login key. Only ApiException is caught here; any
	 * other exception leaves the method.
	 */
	private void checkUpdate() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("customerNo", AppContext.getCustomerNo());
		map.put("appType", AppContext.getAppType());
		map.put("osType", "Android");
		map.put("appVersion", AppContext.appVersion);
		map.put("externalId", "");
		map.put("carrier", "");
		map.put("deviceModel", "");
		map.put("networkType", "");
		map.put("osVersion", "");
		map.put("resolution", "");
		try {
			String retVal = HttpClient.post(map, AppContext.getLoginKey(),
					"https://app.service.example/customerapp/appversion/getVersion");
			StatusResult result = ResponseParser.parseVersionInfo(retVal);
			AppLogger.info("--------------" + result.code + result.message);
			handleVersionResult(result);
		} catch (ApiException e) {
			AppLogger.error("checkUpdate--err==" + e);
		}
	}

	private void handleVersionResult(StatusResult result) {
		downloadUrl = result.message;
		// Appending "" compares the code as text whether it is stored as a number or a string; for
		// example, code 2 becomes "2". Any code other than 0, 1 or 2 leaves the check time
		// unchanged and does nothing.
		if ("2".equals(result.code + "")) {
			// A forced update stores 0 as the check time, while the other outcomes store the
			// current time.
			AppContext.setUpdateCheckTime(AppServiceUpdate2.this, Long.valueOf(0));
			startUpdate(true, result.message);
		} else if ("1".equals(result.code + "")) {
			AppContext.setUpdateCheckTime(AppServiceUpdate2.this, Long.valueOf(System.currentTimeMillis()));
			startUpdate(false, result.message);
		} else if ("0".equals(result.code + "")) {
			AppContext.setUpdateCheckTime(AppServiceUpdate2.this, Long.valueOf(System.currentTimeMillis()));
			AppLogger.info("no update,time:" + AppUtils.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
		}
	}

	/**
	 * Sleeps three seconds on the worker thread and ignores interruption. A forced update always
	 * opens the UI. An optional one downloads only when Wi-Fi is active.
	 */
	private void startUpdate(boolean isForce, String url) {
		try {
			Thread.sleep(3000);
		} catch (InterruptedException e) {
		}
		if (isForce) {
			Intent intent = new Intent();
			intent.putExtra("URL", url);
			intent.putExtra("isForce", isForce);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(AppServiceUpdate2.this, UIAppUpdate2.class);
			startActivity(intent);
			this.stopSelf();
		} else {
			// 判断wifi是否联网
			boolean wifiConnected = isWifiConnected();
			if (wifiConnected) {
				// The thread outlives onHandleIntent and keeps using this instance's fields after
				// the handler returns.
				downloadThread = new DownloadThread();
				downloadThread.start();
			} else {
				Intent intent = new Intent();
				intent.putExtra("URL", url);
				intent.putExtra("isForce", isForce);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setClass(AppServiceUpdate2.this, UIAppUpdate2.class);
				startActivity(intent);
				this.stopSelf();
			}
		}
	}

	private void installApk() {
		File file = new File( AppPaths.apkPath);
		boolean hasApk = file.exists();
		if (hasApk && downloaded) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setDataAndType(Uri.parse("file://" + file.toString()), "application/vnd.android.package-archive");
			startActivity(i);
			SessionManager.getInstance().clearSession();
		}
	}

	private File getApkFile() {
		File fileObj = new File( AppPaths.apkDir);
		if (!fileObj.exists()) {
			fileObj.mkdirs();
		}
		return new File(AppPaths.apkPath);
	}

	/**
	 * Only an active Wi-Fi connection counts; a mobile connection or no network returns false.
	 */
	private boolean isWifiConnected() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
		if (activeInfo != null && activeInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			return true;
		}
		return false;
	}

	private void deleteApk() {
		File file = new File(AppPaths.apkPath);
		if (file.exists()) {
			file.delete();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent arg0) {
		// 删除上次下载的文件
		deleteApk();
		checkUpdate();
	}
}
