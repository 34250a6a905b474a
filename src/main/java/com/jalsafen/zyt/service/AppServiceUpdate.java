/*
 * Deletes any APK left at AppPaths.apkPath each time an intent is handled, then collects the app's
 * identity fields into a request map. DownloadThread streams downloadUrl into that same path and
 * starts the package installer once the byte count matches the declared length. If the copy fails,
 * the partial file is deleted. ConnectionChangeReceiver watches connectivity broadcasts and
 * interrupts the static downloadThread when Wi-Fi is missing or disconnected. The thread reaches
 * the service's fields only through its updateService reference.
 */
package com.jalsafen.zyt.service;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.jalsafen.utils.AppLogger;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.AppPaths;
import com.jalsafen.zyt.SessionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class AppServiceUpdate extends IntentService  {

	/**
	 * Static so ConnectionChangeReceiver, which has no service instance, can find and interrupt a
	 * running download.
	 */
	public static DownloadThread downloadThread;
	
	private String downloadUrl;
	/**
	 * Set true by DownloadThread after a complete copy and cleared again in onDestroy.
	 */
	private boolean downloaded;
  
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		downloaded = false;
	}
	
	/**
	 * updateService must be assigned before start(). If it is null, the inner catch throws again
	 * from deleteApk, and the outer catch only logs it.
	 */
	class DownloadThread extends Thread {
		AppServiceUpdate updateService ;

		@Override
		public void run() {
			super.run();
			FileOutputStream fos = null;
			InputStream is = null;
			try {
				try {
					AppLogger.info("downUrl-----==" + updateService.downloadUrl);
					URL url = new URL(updateService.downloadUrl);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.connect();
					// This is -1 when the server sends no length. The loop then runs until end of
					// stream, because progress never equals -1.
					int len = conn.getContentLength();
					is = conn.getInputStream();
					fos = new FileOutputStream(prepareApkFile());
					int progress = 0;
					byte[] buf = new byte[1024];
					int count;
					do {
						count = is.read(buf);
						// End of stream before the declared length fails the download. For
						// example, 1500 of 2048 bytes throws, and the inner catch deletes the
						// partial file.
						if (count < 0) {
							if (len >= 0 && progress != len) {
								throw new IOException("stream ended at " + progress + " of " + len);
							}
							break;
						}
						progress += count;
						// The percentage is only logged. For example, 512 of 2048 bytes gives 25.
						// With an unknown length of -1 the value is negative.
						int downProgress = (int) (((float) progress / len) * 100);
						AppLogger.info("progress---"+downProgress);
						fos.write(buf, 0, count);
					} while (progress != len);
					updateService.downloaded = true;
					updateService.installApk();
					fos.flush();
					is.close();
					fos.close();
				} catch (Exception e) {
					AppLogger.info("downloadThread-1111-ERR==" + e);
					// Removes the partial file so the corrupt APK is never offered for install.
					updateService.deleteApk();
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
				AppLogger.info("downloadThread--ERR==" + e);
			}
		}

		/**
		 * Creates apkDir if absent and ignores the mkdirs result. If the directory cannot be made,
		 * the FileOutputStream constructor throws into the inner catch.
		 */
		private File prepareApkFile() {
			File fileObj = new File( AppPaths.apkDir);
			if (!fileObj.exists()) {
				fileObj.mkdirs();
			}
			return new File(AppPaths.apkPath);
		}
	}

	private void installApk() {
		File file = new File( AppPaths.apkPath);
		boolean hasApk = file.exists();
		if (hasApk) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setDataAndType(Uri.parse("file://" + file.toString()), "application/vnd.android.package-archive");
			startActivity(i);
			SessionManager.getInstance().clearSession();
		}
	}

	private void buildRequestParams() {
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
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// 删除上次下载的文件
		deleteApk();
		buildRequestParams();
	}

	private void deleteApk() {
		File file = new File(AppPaths.apkPath);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Checks the Wi-Fi network specifically, not the active network, so a live mobile connection
	 * still counts as disconnected here.
	 */
	public static class ConnectionChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			AppLogger.info("网络状态发生了改变－－－－－开始－－－－－－－");
			ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			AppLogger.info("网络状态发生了改变－－－－－－－－－－－"+(activeNetwork != null && activeNetwork.isConnected()));
			if (activeNetwork == null || !activeNetwork.isConnected()) {
				try{
					// isAlive guards against a thread that was never started or has already
					// finished. Any exception is logged and swallowed.
					if(downloadThread != null && downloadThread.isAlive()){
						AppLogger.info("网络状态发生了改变－－－－－－－－－－－下载停止了 －");
						downloadThread.interrupt();
						
					}
				}catch(Exception exc){
					AppLogger.info("网络状态发生了改变－－－－－－－－－－发生了异常－－");
				}
			}
		}
	}
	
	public AppServiceUpdate() {
		super(null);
	}
	
}
