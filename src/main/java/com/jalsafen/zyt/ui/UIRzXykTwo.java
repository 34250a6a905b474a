/*
 * Photographs the front of a credit card and uploads it. Tapping the image starts TakePhotoThread,
 * which opens the camera for request 38400 and has it write to a new file. onActivityResult adopts
 * that path and posts 38912; prepareImage then re-saves a copy and makes a thumbnail on a worker
 * thread, and posts 38913 so showImage can display it. The submit button runs uploadCreditImage,
 * whose worker reports back through uiHandler with 12289 for a parsed response or 12290 with an
 * error code. Both photo paths are kept in saved instance state across recreation.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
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
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.utils.model.request.TerminalInfo;
import com.jalsafen.utils.parse.ResponseParser;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.AppPaths;
import com.jalsafen.zyt.SessionManager;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.BitmapUtil;
import com.jalsafen.zyt.util.HandlerUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UIRzXykTwo extends Activity implements View.OnClickListener {

	private ImageView cardImageView;
	private String cardNum;
	private String positivePicPath;
	private String capturedPicPath;
	/**
	 * Every capture step checks for 2, and nothing in this class assigns another value.
	 */
	private int captureMode = 2;
	private Bitmap thumbnail = null;
	private String tmpFilePath = null;
	private static boolean captureInProgress = false;
	
	/**
	 * Blocks a second upload while one is running; every handler message clears it.
	 */
	private boolean uploading = false;
	
	private void initViews() {
		TextView mainTitle = (TextView) findViewById(R.id.main_head_title);
		mainTitle.setText("上传照片");
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.rz_xykrz_two_xykzm_ima).setOnClickListener(this);
		findViewById(R.id.rz_xykrz_two_btn).setOnClickListener(this);
		
		cardImageView = (ImageView) findViewById(R.id.rz_xykrz_two_xykzm_ima);
		
		// 卡号
		cardNum = this.getIntent().getStringExtra("pan");
		// Only the masked number is kept, so it is also what goes on to UIRzResult.
		cardNum = AppUtils.maskCardNo(cardNum);
		TextView cardTv = (TextView) findViewById(R.id.rz_xykrz_two_cardnum);
		cardTv.setText(cardNum);
	}

	/**
	 * All worker results come back here on the main thread. The loading indicator is hidden and
	 * the upload flag cleared for every message, including the image ones.
	 */
	private Handler uiHandler = new Handler() {
		public void handleMessage(Message msg) {
			AppUtils.hideLoading();
			uploading = false;
			switch (msg.what) {
			case 12289:
				uploading = false;
				TerminalInfo terminalInfo = (TerminalInfo) msg.obj;
				// Success is a parsed response with terminalCode "00": it opens UIRzResult with
				// the masked number and fixed status extras, then closes this screen. Otherwise
				// the sn text is shown.
				if (terminalInfo != null && "00".equals(terminalInfo.terminalCode)) {
					Intent intent = new Intent(UIRzXykTwo.this, UIRzResult.class);
					intent.putExtra("cardNum", cardNum);
					intent.putExtra("cardType", "");
					intent.putExtra("creditStatus","SUCC");
					intent.putExtra("creditCheckInfo", "AUTHING");
					startActivity(intent);
					finish();
				} else {
					AppUtils.showToast(UIRzXykTwo.this, terminalInfo.sn);
				}
				break;
			case 12290:
				uploading = false;
				// arg1 picks the toast: 100 for a parse failure, 200 for a gateway timeout, 300
				// for an exception, and any other value for the generic text.
				int errorCode = msg.arg1;
				if(100 == errorCode){
					AppUtils.showToast(UIRzXykTwo.this,"信息处理异常01");
				} else if(200 == errorCode) {
					AppUtils.showToast(UIRzXykTwo.this,"无网络连接");
				} else if(300 == errorCode) {
					AppUtils.showToast(UIRzXykTwo.this,"信息处理异常02");
				} else {
					AppUtils.showToast(UIRzXykTwo.this,"信息处理异常03");
				}
				break;

			case 38912:
				prepareImage();
				break;
			case 38913:
				showImage();
				break;
			}
		}
	};
	
	// Take Photos
	private class TakePhotoThread extends Thread {
		/**
		 * Names the file by the current time in milliseconds under AppPaths.imageDir, creates the
		 * folder if needed, and passes the file as EXTRA_OUTPUT so the camera writes there.
		 * capturedPicPath remembers the path for onActivityResult.
		 */
		public void run() {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra("android.intent.extra.title", "TakePhoto");
			tmpFilePath = AppPaths.imageDir + System.currentTimeMillis() + ".jpg";
			capturedPicPath = tmpFilePath;

			AppLogger.info("TakePicture-----tmpFilePath=====" + tmpFilePath);
			File tmpFile = new File(tmpFilePath);
			if (!tmpFile.getParentFile().exists()) {
				tmpFile.getParentFile().mkdirs();
			}

			intent.putExtra("mime_type", "image/jpeg");
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmpFile));
			startActivityForResult(intent, 38400);
			captureInProgress = true;
		}
	}
	
	private void prepareImage() {
		AppUtils.showLoading(this);
		new Thread() {

			@Override
			public void run() {
				// The thumbnail side is a sixth of the screen width; for example, a screen 1080 px
				// wide gives a 180 by 180 thumbnail.
				int tSize = AppContext.getScreenWidth() / 6;
				if (captureMode == 2) {
					Bitmap imageBitmap = BitmapUtil.decodeFile(
							positivePicPath, 1024, 768);
					AppLogger.info("height:" + imageBitmap.getHeight()
							+ "with:" + imageBitmap.getWidth());
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					try {
						imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The JPEG is encoded at quality 100 only to log its size in KB; 250,000 bytes
					// gives 244 by integer division.
					long length = output.toByteArray().length / 1024;
					AppLogger.error("图片大小===============" + length);
					thumbnail = ThumbnailUtils.extractThumbnail(imageBitmap,
							tSize, tSize);
					// positivePicPath is repointed to the re-saved "_c.jpg" copy, so the upload
					// sends that file's path rather than the camera original.
					String filePath = AppPaths.imageDir
							+ System.currentTimeMillis() + "_c.jpg";
					BitmapUtil.saveBitmap(imageBitmap, 50, 200, filePath);
					positivePicPath = filePath;
				} 
				// 38913 is posted even when captureMode is not 2, so the handler still clears the
				// loading indicator.
				uiHandler.sendEmptyMessage(38913);
			}
		}.start();
	}
	
	private void showImage() {
		if (captureMode == 2) {
			cardImageView.setImageBitmap(thumbnail);
		} 
	}
	
	/**
	 * Checks run in the order network, photo, in-flight flag, and each failure returns before
	 * anything is sent. Only after all three pass is the flag set and the loading indicator shown.
	 */
	private void uploadCreditImage() {
		if (!AppUtils.isNetworkAvailable(this)) {
			AppUtils.showToast(this, getString(R.string.network_not_connected));
			return;
		}
		if (!checkPhotoSelected())
			return;
		if (uploading)
			return;
		
		uploading = true;
		AppUtils.showLoading(this);
		new Thread() {
			@Override
			public void run() {
				// 信用卡提升额度图片上传
				try {
					String url = "https://app.payservice.example/mes/auth/uploadCredit";
					
					HttpClient request = new HttpClient(url,AppContext.getSessionToken());
					
					List<HttpClient.FormField> fields = new ArrayList<HttpClient.FormField>();
					HttpClient.FormField fieldCustomerNo = request.new FormField("customerNo",AppContext.getCustomerNo());
					fields.add(fieldCustomerNo);
					request.addFormFields(fields);
					
					Map<String, String> params = new HashMap<String, String>();
					// The local path of the re-saved image goes in the params map under
					// creditImgPath, alongside the customerNo form field and the session token
					// given to HttpClient.
					params.put("creditImgPath", positivePicPath);
					request.addParams(params);
					
					HttpClient.HttpResponse response = request.execute();
					
					if(HttpURLConnection.HTTP_OK == response.statusCode){
						if(response.body == null){
							HandlerUtil.sendMessage(uiHandler, 12290);
						} else if(response.body.contains("html")){
							AppLogger.error("error,return :" + response.body);
							HandlerUtil.sendMessage(uiHandler,12290);
						}else{
							AppLogger.error("merchant reform return :"+response.body);
							try {
								TerminalInfo terminalInfo = ResponseParser.parseCurrencyBase(response.body);
								HandlerUtil.sendMessage(uiHandler,12289,terminalInfo);
							} catch (Exception e) {
								// Parse failures report code 100, a 504 status reports 200, and an
								// exception anywhere in the request reports 300.
								HandlerUtil.sendMessage(uiHandler,12290, 100,null);
							}
						}
					} else if(HttpURLConnection.HTTP_GATEWAY_TIMEOUT == response.statusCode){
						HandlerUtil.sendMessage(uiHandler, 12290, 200,null);
					} else {
						HandlerUtil.sendMessage(uiHandler,12290);	
					}	
				} catch(Exception e){
					AppLogger.info("UPLOAD--ERRR===" + e);
					AppUtils.showToast(UIRzXykTwo.this, "" + e);
					HandlerUtil.sendMessage(uiHandler, 12290,300,null);
				}
			}
		}.start();
	}
	
	/**
	 * Only the front photo is required; its path is set once a capture succeeds.
	 */
	private boolean checkPhotoSelected() {
		boolean flag = true;
		if (TextUtils.isEmpty(positivePicPath)) {
			AppUtils.showToast(this, "请上传信用卡正面照片");
			flag = false;
		} 
		return flag;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppLogger.info("data+++" + data);
		// Only a successful capture for request 38400 updates positivePicPath; a cancelled camera
		// leaves any earlier photo path in place.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 38400
					&& captureMode == 2) {
				positivePicPath = capturedPicPath;
				AppLogger.info("idCardPositivePicPath--ZM"
						+ positivePicPath);
				uiHandler.sendEmptyMessage(38912);
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
		captureInProgress = false;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			this.finish();
			break;
		case R.id.rz_xykrz_two_xykzm_ima:
			new TakePhotoThread().start();
			break;
		case R.id.rz_xykrz_two_btn:
			uploadCreditImage();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the paths before initViews, so a camera result that arrives after recreation
		// still finds capturedPicPath.
		if (savedInstanceState != null) {
			positivePicPath = savedInstanceState.getString("positivePicPath");
			capturedPicPath = savedInstanceState.getString("capturedPicPath");
		}
		SessionManager.getInstance().addActivity(this);
		setContentView(R.layout.rz_xykrz_two);
		initViews();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("positivePicPath", positivePicPath);
		outState.putString("capturedPicPath", capturedPicPath);
	}

}
