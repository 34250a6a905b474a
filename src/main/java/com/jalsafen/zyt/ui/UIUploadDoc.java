/*
 * Captures photos of both sides of an ID card with the camera app and uploads them, together with
 * the customer number, as one form request. takePhoto picks a new file path before each capture,
 * and onActivityResult assigns that path to the front or back slot and shows a thumbnail; all
 * three paths survive recreation through the saved instance state. An upload needs a network and
 * both photos, and only one runs at a time on a background thread. The handler returns result 291
 * and closes when the server answers code "00", and shows a toast otherwise.
 */
package com.jalsafen.zyt.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.model.request.TerminalInfo;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.utils.parse.ResponseParser;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.AppPaths;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.BitmapUtil;
import com.jalsafen.zyt.util.HandlerUtil;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 实名认证-上传证件: photographs the front and back of the ID card and uploads them after a failed
 * real-name check. Returns result code 291 once the documents are accepted for review.
 */
public class UIUploadDoc extends Activity implements View.OnClickListener {

	/**
	 * Request codes for the camera; onActivityResult uses them to tell which side a photo belongs
	 * to.
	 */
	private static final int FRONT = 38401, BACK = 38402;

	private String frontPicPath;
	private String backPicPath;
	/**
	 * Path handed to the camera for the capture in progress; it becomes the front or back path
	 * only when the camera returns RESULT_OK.
	 */
	private String capturedPicPath;
	/**
	 * Set while an upload runs so repeated taps on OK start no second request; cleared by the
	 * handler on any reply.
	 */
	private boolean uploading = false;

	@SuppressLint("HandlerLeak")
	private Handler uiHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Every message ends the upload, so the loading indicator and the busy flag are reset
			// before the result is examined.
			AppUtils.hideLoading();
			uploading = false;
			switch (msg.what) {
			case 12289:
				TerminalInfo terminalInfo = (TerminalInfo) msg.obj;
				if ("00".equals(terminalInfo.terminalCode)) {
					setResult(291);
					finish();
				} else {
					// On any code other than "00" the toast text comes from the parsed sn field.
					AppUtils.showToast(UIUploadDoc.this, terminalInfo.sn);
				}
				break;
			case 12290:
				AppUtils.showToast(UIUploadDoc.this, getString(R.string.upload_doc_failed));
				break;
			}
		}
	};

	private void takePhoto(int requestCode) {
		// A timestamp name gives each capture its own file, so retaking one side leaves the other
		// side's photo file untouched.
		capturedPicPath = AppPaths.imageDir + System.currentTimeMillis() + ".jpg";
		File tmpFile = new File(capturedPicPath);
		// Creates the image directory so the camera can write the output file.
		if (!tmpFile.getParentFile().exists()) {
			tmpFile.getParentFile().mkdirs();
		}
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes the full photo to this file, which is why onActivityResult reads
		// capturedPicPath and never the returned data.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmpFile));
		startActivityForResult(intent, requestCode);
	}

	private void uploadDocs() {
		if (!AppUtils.isNetworkAvailable(this)) {
			AppUtils.showToast(this, getString(R.string.network_not_connected));
			return;
		}
		// Both sides must have a captured photo; the check runs before the busy flag so a missing
		// photo never blocks later taps.
		if (TextUtils.isEmpty(frontPicPath) || TextUtils.isEmpty(backPicPath)) {
			AppUtils.showToast(this, getString(R.string.upload_doc_tip));
			return;
		}
		if (uploading) {
			return;
		}
		uploading = true;
		AppUtils.showLoading(this);
		new Thread() {
			@Override
			public void run() {
				try {
					HttpClient request = new HttpClient("https://app.payservice.example/mes/auth/uploadIdCard",
							AppContext.getSessionToken());
					List<HttpClient.FormField> fields = new ArrayList<HttpClient.FormField>();
					fields.add(request.new FormField("customerNo", AppContext.getCustomerNo()));
					request.addFormFields(fields);
					Map<String, String> params = new HashMap<String, String>();
					params.put("idCardFrontPath", frontPicPath);
					params.put("idCardBackPath", backPicPath);
					request.addParams(params);
					HttpClient.HttpResponse response = request.execute();
					// Only HTTP 200 is parsed; any other status, like any exception, becomes
					// message 12290 and a generic failure toast.
					if (HttpURLConnection.HTTP_OK == response.statusCode) {
						HandlerUtil.sendMessage(uiHandler, 12289, ResponseParser.parseCurrencyBase(response.body));
					} else {
						HandlerUtil.sendMessage(uiHandler, 12290);
					}
				} catch (Exception e) {
					AppLogger.error("upload doc", e);
					HandlerUtil.sendMessage(uiHandler, 12290);
				}
			}
		}.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled capture keeps the earlier path for that side, so a previous photo stays in
		// use.
		if (resultCode == Activity.RESULT_OK && (requestCode == FRONT || requestCode == BACK)) {
			// The thumbnail is a square one sixth of the screen width.
			int tSize = AppContext.getScreenWidth() / 6;
			ImageView imageView;
			if (requestCode == FRONT) {
				frontPicPath = capturedPicPath;
				imageView = (ImageView) findViewById(R.id.upload_doc_front);
			} else {
				backPicPath = capturedPicPath;
				imageView = (ImageView) findViewById(R.id.upload_doc_back);
			}
			// The photo is decoded through BitmapUtil with the limits 1024 and 768, then
			// center-cropped to a tSize square; a 1080-pixel-wide screen gives a 180 by 180
			// thumbnail.
			imageView.setImageBitmap(ThumbnailUtils.extractThumbnail(BitmapUtil.decodeFile(capturedPicPath, 1024, 768),
					tSize, tSize));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.upload_doc_front:
			takePhoto(FRONT);
			break;
		case R.id.upload_doc_back:
			takePhoto(BACK);
			break;
		case R.id.upload_doc_ok:
			uploadDocs();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the paths after the activity is recreated, which can happen while the camera
		// app is in front; without capturedPicPath the returning photo could not be matched.
		if (savedInstanceState != null) {
			frontPicPath = savedInstanceState.getString("frontPicPath");
			backPicPath = savedInstanceState.getString("backPicPath");
			capturedPicPath = savedInstanceState.getString("capturedPicPath");
		}
		setContentView(R.layout.upload_doc);
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.upload_doc_title);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.upload_doc_front).setOnClickListener(this);
		findViewById(R.id.upload_doc_back).setOnClickListener(this);
		findViewById(R.id.upload_doc_ok).setOnClickListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// All three paths are saved, including the one for a capture still in progress.
		outState.putString("frontPicPath", frontPicPath);
		outState.putString("backPicPath", backPicPath);
		outState.putString("capturedPicPath", capturedPicPath);
	}
}
