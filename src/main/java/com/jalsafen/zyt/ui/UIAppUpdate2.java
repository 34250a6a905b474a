/*
 * On OK, downloads the APK from the URL extra on a background thread and reports percent progress
 * to handler as message 1. Message 2 launches the package installer on the saved file, clears the
 * session and finishes. Message -1 shows a failure text and allows another tap. The downloading
 * flag stops repeated taps from starting a second download.
 */
package com.jalsafen.zyt.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.zyt.AppPaths;
import com.jalsafen.zyt.SessionManager;
import com.jalsafen.zyt.util.HandlerUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 版本更新: started by AppServiceUpdate2 with the APK address ("URL"). Updating downloads the APK
 * and opens its installer. A forced update ("isForce") cannot be put off: leaving closes the app.
 */
public class UIAppUpdate2 extends Activity implements View.OnClickListener {

	private String url;
	private boolean isForce;
	/**
	 * Set before the thread starts and cleared only on failure; after success the activity
	 * finishes.
	 */
	private boolean downloading = false;
	private TextView messageView;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// arg1 is the percent computed in download.
				messageView.setText(getString(R.string.app_update_progress, msg.arg1));
				break;
			case 2:
				installApk();
				break;
			case -1:
				downloading = false;
				messageView.setText(R.string.app_update_failed);
				break;
			}
		}
	};

	private void download() {
		downloading = true;
		new Thread() {
			@Override
			public void run() {
				InputStream is = null;
				FileOutputStream fos = null;
				try {
					// The directory is created first, since FileOutputStream cannot create missing
					// parent directories.
					new File(AppPaths.apkDir).mkdirs();
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					// getContentLength gives -1 when no length is sent, and progress then stays at
					// 0.
					int len = conn.getContentLength();
					is = conn.getInputStream();
					fos = new FileOutputStream(AppPaths.apkPath);
					byte[] buf = new byte[1024];
					int progress = 0;
					int count;
					while ((count = is.read(buf)) != -1) {
						fos.write(buf, 0, count);
						progress += count;
						// For example, 512000 of 2048000 bytes gives 25. The long multiply keeps
						// progress*100 from overflowing int for files above about 21 MB.
						HandlerUtil.sendMessage(handler, 1, len > 0 ? (int) (progress * 100L / len) : 0, 0);
					}
					// Closed before posting 2, so the installer opens a fully written file.
					fos.close();
					HandlerUtil.sendEmptyMessage(handler, 2);
				} catch (Exception e) {
					AppLogger.error("download apk", e);
					HandlerUtil.sendEmptyMessage(handler, -1);
				} finally {
					try {
						if (is != null) {
							is.close();
						}
						if (fos != null) {
							fos.close();
						}
					} catch (Exception e) {
					}
				}
			}
		}.start();
	}

	private void installApk() {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setDataAndType(Uri.parse("file://" + AppPaths.apkPath), "application/vnd.android.package-archive");
		startActivity(i);
		SessionManager.getInstance().clearSession();
		finish();
	}

	/** 暂不更新: a forced update closes the app. */
	private void leave() {
		if (isForce) {
			SessionManager.getInstance().exitApp();
		}
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.app_update_ok:
			// Taps while a download runs are ignored.
			if (!downloading) {
				download();
			}
			break;
		case R.id.app_update_later:
			leave();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_update);
		url = getIntent().getStringExtra("URL");
		// Without the extra, the update is optional.
		isForce = getIntent().getBooleanExtra("isForce", false);
		messageView = (TextView) findViewById(R.id.app_update_message);
		messageView.setText(isForce ? R.string.app_update_force : R.string.app_update_found);
		findViewById(R.id.app_update_ok).setOnClickListener(this);
		findViewById(R.id.app_update_later).setOnClickListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			leave();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
