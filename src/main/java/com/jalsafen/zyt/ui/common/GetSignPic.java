/*
 * Shows the signature image for the order number passed in the intent. onCreate starts a thread
 * that builds a SignRequest from the session data in AppContext; SignPicLoader then reads the
 * bitmap from BitmapCache or downloads and caches it with GetSignTask. The loader writes the
 * shared signBitmap field and posts 1 to show it, or -1 to go back to the order list; the handler
 * runs on the main thread. When the network is down or no order number is given, no request is
 * made.
 */
package com.jalsafen.zyt.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.phone.model.request.SignRequest;
import com.jalsafen.utils.phone.client.GetSignTask;
import com.jalsafen.utils.phone.response.ResponseGetSignBean;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.BitmapCache;
import com.jalsafen.zyt.widget.ZoomableImageView;

public class GetSignPic extends Activity {

	private Bitmap signBitmap;

	private TextView titleView;

	private ZoomableImageView signImage;

	private String orderNo;

	private boolean noCache;

	SignRequest signRequest = null;

	/**
	 * Message 1 shows signBitmap, which the loader set before posting. Message -1 disables the
	 * image and leaves for the order list.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			AppUtils.dismissProgress();
			switch (msg.what) {
			case -1:
				signImage.setEnabled(false);
				goToOrders();
				break;
			case 1:
				signImage.setEnabled(true);
				signImage.setBitmap(signBitmap);
				break;
			}
		}
	};

	/**
	 * Returns null for null data, so a failed decode path hands null on to the cache and the view.
	 */
	private Bitmap decodeSignBitmap(byte[] data, BitmapFactory.Options options) {
		if (data != null) {
			if (options != null) {
				return BitmapFactory.decodeByteArray(data, 0, data.length, options);
			} else {
				return BitmapFactory.decodeByteArray(data, 0, data.length);
			}
		} else {
			return null;
		}
	}

	/**
	 * The back button, the back key and every error path lead here. The screen finishes, so it
	 * does not stay on the stack under the order list.
	 */
	private void goToOrders() {
		Intent intent = new Intent(GetSignPic.this, OrderScreen.class);
		startActivity(intent);
		finish();
	}

	protected void fetchSignPic(final String orderNo) {
		signRequest = new SignRequest();
		signRequest.loginName = AppContext.getLoginName();
		signRequest.terminalId = AppContext.getTerminalId();
		signRequest.appVersion = AppContext.getAppVersion();
		signRequest.sessionId = AppContext.getSessionId();
		signRequest.key = AppContext.getLoginKey();
		signRequest.setOrderNo(orderNo);

		new SignPicLoader(signRequest, orderNo).start();
	}

	private class SignPicLoader extends Thread {

		private SignRequest signRequest;

		private String orderNo;

		public SignPicLoader(SignRequest signRequest, String orderNo) {
			this.signRequest = signRequest;
			this.orderNo = orderNo;
		}

		@Override
		public void run() {
			try {
				// noCache is forced to false, so the cache is always read first; a hit skips the
				// network call.
				noCache = false;
				BitmapCache imageCache = new BitmapCache(noCache);
				signBitmap = imageCache.getBitmap(orderNo);
				if (signBitmap == null) {
					// start to get sign pic
					ResponseGetSignBean resp = new GetSignTask().execute(signRequest);
					AppLogger.info("get signPic resCode:" + resp.tag); 
					// Tag "00" means success: the bytes are decoded and cached under the order
					// number. "10" and "04" show a timeout toast and leave after a 1000 ms delay.
					// Any other tag or any exception shows an error toast and leaves at once.
					if ("00".equals(resp.tag)) {
						AppLogger.info("get signPic data len:<" + resp.signPic.length
								+ ",bytes>,ohh!!!!!!");
						BitmapFactory.Options options = new BitmapFactory.Options();
						signBitmap = decodeSignBitmap(resp.signPic, options);
						imageCache.saveBitmap(signBitmap, orderNo);
					} else if ("10".equals(resp.tag) || "04".equals(resp.tag)) {
						AppUtils.showToast(GetSignPic.this, getString(R.string.getsign_timeout));
						handler.sendEmptyMessageDelayed(-1, 1000);
						return;
					} else {
						AppUtils.showToast(GetSignPic.this, getString(R.string.getsign_error));
						handler.sendEmptyMessage(-1);
						return;
					}
				}
				handler.sendEmptyMessage(1);
			} catch (Exception e) {
				AppLogger.error("get signPic err:", e);
				AppUtils.dismissProgress();
				AppUtils.showToast(GetSignPic.this, getString(R.string.getsign_error));
				handler.sendEmptyMessage(-1);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.getsign_layout);
		titleView = (TextView) findViewById(R.id.main_head_title);
		titleView.setText(getString(R.string.getsign));
		signImage = (ZoomableImageView) findViewById(R.id.signpic);
		signImage.setEnabled(false);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);

		ImageView backImg = (ImageView) findViewById(R.id.main_head_back);
		backImg.setVisibility(View.VISIBLE);
		backImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToOrders();
			}
		});
		orderNo = getIntent().getStringExtra("orderNo");
		if (AppUtils.isNetworkAvailable(this)) {
			if (orderNo != null) {
				AppUtils.showProgress(this);
				new Thread() {
					@Override
					public void run() {
						try {
							fetchSignPic(orderNo);
						} catch (Exception e) {
							AppUtils.dismissProgress();
						}
					}
				}.start();
			}
		} else {
			AppUtils.showNetworkTip(this);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		switch (keyCode) {
		// Volume keys are consumed and do nothing. Back returns to the order list instead of only
		// closing this screen.
		case KeyEvent.KEYCODE_VOLUME_UP:
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			break;
		case KeyEvent.KEYCODE_BACK:
			goToOrders();
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	@Override
	protected void onPause() {
		AppUtils.dismissProgress();
		super.onPause();
	}

}
