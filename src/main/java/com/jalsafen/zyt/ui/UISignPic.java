/*
 * Displays a transaction's signature picture, chosen by the externalId and isElectronic extras, in
 * a zoomable view that stays disabled until an image arrives. loadSignPic first tries a local
 * BitmapCache keyed by externalId plus "ELC" or "PAPER". On a miss it requests the picture from
 * the server and caches a successful bitmap, then signals handler with 808; otherwise it sends an
 * ApiException under 32. handler runs on the UI thread, reads the signBitmap field set by the
 * worker, and shows the image or the error.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.model.ImageHolder;
import com.jalsafen.utils.parse.ResponseParser;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.BitmapCache;
import com.jalsafen.zyt.widget.ZoomableImageView;

import java.util.HashMap;
import java.util.Map;

public class UISignPic extends Activity implements View.OnClickListener{

	private String externalId;
	private boolean electronic;
	private ZoomableImageView signImageView;
	/**
	 * Written only by the worker in loadSignPic before it posts 808, and read by handler when that
	 * message arrives.
	 */
	private Bitmap signBitmap;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_pic_layout);
		initViews();
		// The extras are read before loadSignPic, which builds its key and request from them; a
		// missing isElectronic gives false, so the "PAPER" type is used.
		Intent sender=getIntent();
		externalId=sender.getStringExtra("externalId");
		electronic=sender.getBooleanExtra("isElectronic", false);
		loadSignPic();
	}

	private void initViews() {
		((TextView)findViewById(R.id.main_head_title)).setText(R.string.ep_sign_pic_title);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
	
		signImageView=(ZoomableImageView)findViewById(R.id.sign_pic_001);
		// Enabled only in case 808, once a bitmap is shown; case 32 disables it again.
		signImageView.setEnabled(false);
	}
	
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			AppUtils.dismissProgress();
			switch (msg.what) {
			case 808:
				signImageView.setEnabled(true);
				signImageView.showImage(signBitmap);
				break;
			case 32:
				signImageView.setEnabled(false);
				ApiException ex = (ApiException) msg.obj;
				// 809, which includes the waitForSync reply, is shown as a dialog; other codes go
				// to AppUtils.handleError and fall back to a toast.
				if (ex.getCode()==809) {
					HandlerUtil.showErrorDialog(UISignPic.this, ex);
				}
				else if(!AppUtils.handleError(UISignPic.this, ex))
					AppUtils.showToast(UISignPic.this, ex.getMessage());
				break;
			}
		}
	};
	
	private void loadSignPic() {
		AppUtils.showProgress(this);
		new Thread() {
			public void run() {
				try {
					// The cache key joins id and type, so externalId "A1" with electronic true is
					// stored and looked up as "A1ELC".
					BitmapCache sig = new BitmapCache(false);
					String signPicType=electronic?"ELC":"PAPER";
					signBitmap =sig.load(externalId+signPicType);
					if (signBitmap == null) {
						Map<String, String> params = new HashMap<String, String>();
						params.put("externalId", externalId);
						params.put("signPicType", signPicType);
						String jsonStr = HttpClient.postWithChannel(params, AppContext.getToken(),"Android",
								"https://app.merchant.example/customerapp/order/getsignpic");
						ImageHolder im = ResponseParser
								.parseSignPic(jsonStr);
						// Posting here does not end the method, so a null url also reaches the
						// final else below and posts a second error.
						if(im.url==null&&im.bitmap==null)
							HandlerUtil.sendMessage(handler, 32,
								new ApiException(33));
						// The two checks reduce to url equal to "succ"; any other url, including
						// "waitForSync" or null, becomes ApiException 809 with message
						// "waitForSync".
						if(!"waitForSync".equals(im.url)&&"succ".equals(im.url)){
							if("succ".equals(im.url)&&im.bitmap!=null){
								signBitmap=im.bitmap;
								// Saved under the same key that was looked up, so the next open of
								// this picture takes the cache branch and makes no request.
								sig.save(signBitmap, externalId+signPicType);
								HandlerUtil.sendEmptyMessage(handler, 808);
							}
							else{
								HandlerUtil.sendMessage(handler, 32,
										new ApiException(33));
							}
						}
						else{
							HandlerUtil.sendMessage(handler, 32,
									new ApiException(809,"waitForSync"));
						}
					} else {
						// A cache hit skips the network and posts 808 with signBitmap already set
						// from the cache.
						HandlerUtil.sendEmptyMessage(handler, 808);
					}
				} catch (ApiException ex) {
					HandlerUtil.sendMessage(handler, 32, ex);
				} catch (Exception ex) {
					AppLogger.logError("final err,", ex);
					HandlerUtil.sendMessage(handler, 32,
							new ApiException(35));
				}
			}
		}.start();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.main_head_back:
			finish();
			break;
		default:
			break;
		}
	}

}
