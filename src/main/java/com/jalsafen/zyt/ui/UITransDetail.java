/*
 * Shows the details of one transaction, identified by the "externalId" intent extra, and lets the
 * user photograph and upload a signature picture for it. onCreate loads the order on a background
 * thread, which posts either the parsed result or an ApiException to the main-thread handler; the
 * handler fills the views and decides whether the upload button is shown. Tapping the button
 * starts a camera capture into a file whose path is kept in picPath, which is saved and restored
 * across recreation. onActivityResult re-encodes the photo to a new file and uploads it, posting
 * the outcome back through the same handler. The uploading flag stops a second detail load and
 * turns the back key into a toast while it is set.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.model.OrderDetail2;
import com.jalsafen.utils.model.Token;
import com.jalsafen.utils.parse.ResponseParser;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.AppPaths;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.constant.ErrorCategory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UITransDetail extends Activity implements View.OnClickListener {

	private ImageView statusIcon;

	private TextView statusText;
	
    private TextView amountText;

    private TextView typeText;

    private TextView timeText;
    
    private TextView merchantNoText;
    
    private TextView terminalNoText;
    
    private TextView batchNoText;
    
    private TextView systraceNoText;
    
    private TextView authorizeNoText;
    
    private TextView referNoText;
    
    private TextView cardNoText;
    
    private TextView feeText;
    
    private TextView cardBankText;
    
    private TextView cardTypeText;
    
    private TextView accountedText;
    
    private RelativeLayout failInfoLayout;
    
    private TextView failCodeText;
    
    private TextView failMsgText;
    
    private Button uploadButton;

	/**
	 * Order key taken from the launching intent; it is sent both when loading the details and as a
	 * form field when uploading the signature.
	 */
	private String externalId;
	
	/**
	 * Set before a network request and cleared by every handler message, so loadOrderDetail skips
	 * a second load and the back key only toasts while a request is in flight.
	 */
	private boolean uploading = false;
	
	/**
	 * Keeps repeated taps from starting a second capture; it is cleared in onActivityResult
	 * whatever the result, or when launching the camera throws.
	 */
	private boolean cameraBusy = false;

	/**
	 * Path of the current signature photo: first the raw capture file, then the re-encoded
	 * "_c.jpg" copy; written from worker threads and read by the handler to delete the file after
	 * an upload outcome.
	 */
	private String picPath;
	
    /**
     * Receives every worker-thread result on the thread that created the activity; any message
     * first clears uploading and hides the progress dialog, so a request that posted nothing would
     * leave both in place.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            uploading = false;
            AppUtils.dismissProgress();
            switch (msg.what) {
                case 800: // 交易详情
                    showOrderDetail((OrderDetail2) msg.obj);
                    break;
                // Message 32 carries an ApiException from either the detail load or the signature
                // upload.
                case 32:
                    ApiException ae = (ApiException) msg.obj;
                    // For codes 801 and 825 the pending photo file is deleted before HandlerUtil
                    // handles the exception; other codes go to AppUtils.handleError, and the
                    // exception message is toasted only when that returns false.
                    if (ae.getCode() == 801 || ae.getCode() == 825) {
                    	deleteRubbishFile(picPath);
                        HandlerUtil.processException(UITransDetail.this, ae);
                    } else {
						if (!AppUtils.handleError(UITransDetail.this, ae)) {
							AppUtils.showToast(UITransDetail.this, ae.getMessage());
                        }
                    }
                    
                    break;
                // Message 824 carries the upload's parsed Token; the compressed file is deleted
                // either way, and only the value "SUCCESS" hides the button, any other value being
                // shown in the failure toast.
                case 824:
                	deleteRubbishFile(picPath);
                    Token sco = (Token) msg.obj;
                    if ("SUCCESS".equals(sco.value)) {
                    	uploadButton.setVisibility(View.INVISIBLE);
						AppUtils.showToast(UITransDetail.this,
								getString(R.string.td_upload_signpic_succ));
                    } else {
						AppUtils.showToast(UITransDetail.this, getString(R.string.td_upload_signpic_failed, sco.value));
                    }
                    break;
            }
        };
    };

    /**
     * Fetches the order off the main thread: with no network it only toasts, and while uploading
     * is set it does nothing. Failures other than ApiException become ApiException(35), so the
     * handler receives a message on every path.
     */
    private void loadOrderDetail() {
        if (AppUtils.isNetworkAvailable((Context) this)) {
			if (!uploading) {
				AppUtils.showProgress(this);
				uploading = true;
				new Thread() {
					public void run() {
						try {
							Map<String, String> params = new HashMap<String, String>();
							params.put("externalId", externalId);
							String json = HttpClient.post(params,
									AppContext.getLoginKey(),
									"https://app.service.example/customerapp/order/getorderinfo");
							OrderDetail2 orderDetail = ResponseParser.parseTransactionDetail(json);
							HandlerUtil.sendMessage(handler, 800, orderDetail);
						} catch (ApiException ae) {
							HandlerUtil.sendMessage(handler, 32, ae);
						} catch (Exception e) {
							AppLogger.error("final err,", e);
							HandlerUtil.sendMessage(handler, 32,
									new ApiException(35));
						}
					}
				}.start();
            }
        } else {
            AppUtils.showToast(this, getString(R.string.no_net_conn));
        }
    }

    /**
     * Fills every view from the parsed order. signPicStatus picks the upload button: "FALSE" hides
     * it, "TRUE" shows the upload label, "RESET" shows the re-upload label, and any other value
     * leaves the button as it was.
     */
    private void showOrderDetail(OrderDetail2 order) {
    	
		if ("FALSE".equals(order.signPicStatus)) {
			uploadButton.setVisibility(View.INVISIBLE);
        	uploadButton.setText(getString(R.string.td_upload_signpic));
		} else if ("TRUE".equals(order.signPicStatus)) {
			uploadButton.setVisibility(View.VISIBLE);
        	uploadButton.setText(getString(R.string.td_upload_signpic));
		} else if ("RESET".equals(order.signPicStatus)) {
			uploadButton.setVisibility(View.VISIBLE);
        	uploadButton.setText(getString(R.string.td_upload_signpic_again));
		}

		// Only "SUCCESS" and "SETTLED" get the success icon; every other status gets the error
		// icon.
		if ("SUCCESS".equals(order.status) || "SETTLED".equals(order.status)) {
			statusIcon.setImageResource(R.drawable.icon_success);
		} else {
			statusIcon.setImageResource(R.drawable.icon_error);
		}

		// Status, type, card type and the accounted flag are all turned into display text through
		// the ORDER_STATUS category.
		statusText.setText(AppContext.errorMessages.getText( order.status, ErrorCategory.ORDER_STATUS));

		amountText.setText(getString(R.string.sm_trans_today_amount_number, order.amount));
		
		typeText.setText(AppContext.errorMessages.getText(order.type, ErrorCategory.ORDER_STATUS));
		
		timeText.setText(order.time);

		merchantNoText.setText(getString(R.string.td_deliver_text_0, order.merchantNo));

		terminalNoText.setText(getString(R.string.td_deliver_text_0, order.terminalNo));

		batchNoText.setText(getString(R.string.td_deliver_text_0, order.batchNo));
		
		systraceNoText.setText(getString(R.string.td_deliver_text_0, order.sysTraceNo));
		
		authorizeNoText.setText(getString(R.string.td_deliver_text_0, order.authorizeNo));
		
		referNoText.setText(getString(R.string.td_deliver_text_0, order.referNo));

		cardNoText.setText(getString(R.string.td_deliver_text_0, order.cardNo));
		
		feeText.setText(getString(R.string.td_deliver_text_0, order.fee));
		
		cardBankText.setText(getString(R.string.td_deliver_text_0, order.cardBank));

		cardTypeText.setText(getString(R.string.td_deliver_text_0, AppContext.errorMessages.getText(order.cardType,
						ErrorCategory.ORDER_STATUS)));

		accountedText
				.setText(getString(R.string.td_deliver_text_0, AppContext.errorMessages.getText(order.accounted,
						ErrorCategory.ORDER_STATUS)));

		// The failure block appears only for INIT, REVERSALED and AUTHORIZED orders whose failCode
		// is neither empty nor "00"; e.g. status "INIT" with failCode "12" shows code and message,
		// while "SUCCESS" with the same code hides the block.
		if ("INIT".equals(order.status) || "REVERSALED".equals(order.status) || "AUTHORIZED".equals(order.status)) {
			if ("".equals(order.failCode) || "00".equals(order.failCode)) {// 成功
				failInfoLayout.setVisibility(View.GONE);
			} else {
				failInfoLayout.setVisibility(View.VISIBLE);
				failCodeText.setText(getString(R.string.td_deliver_text_0, order.failCode));
				failMsgText.setText(getString(R.string.td_deliver_text_0, order.failMsg));
			}
		} else {
			failInfoLayout.setVisibility(View.GONE);
		}
    }
    
    /**
     * Removes a photo file once the upload outcome is known; any exception is logged instead of
     * being thrown to the handler.
     */
    private void deleteRubbishFile(String path) {
    	try {
    		File file = new File(path);
    		file.delete();
			AppLogger.info("delRubbishFile,succ:" + path);
        } catch (Exception e) {
        	AppLogger.error("delRubbishFile,fail:" + path, e);
        }
    }
    
    /**
     * Binds the header and all detail views; it must run after setContentView and before
     * loadOrderDetail, whose result handler writes to these fields.
     */
    private void initViews() {
		((TextView) findViewById(R.id.main_head_title))
				.setText(R.string.tab1_title_trans_detail);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		statusIcon = (ImageView) findViewById(R.id.td_status_icon_001);

        statusText = (TextView) findViewById(R.id.td_status_001);

        amountText = (TextView) findViewById(R.id.td_money_001);

        typeText = (TextView) findViewById(R.id.td_type_001);

        timeText = (TextView) findViewById(R.id.td_time_001);
        
        merchantNoText = (TextView) findViewById(R.id.td_merchant_no_001);

        terminalNoText = (TextView) findViewById(R.id.td_terminal_no_001);

        batchNoText = (TextView) findViewById(R.id.td_batch_no_001);
        
        systraceNoText = (TextView) findViewById(R.id.td_systrack_no_001);
        
        authorizeNoText = (TextView) findViewById(R.id.td_authorize_no_001);
        
        referNoText = (TextView) findViewById(R.id.td_refer_no_001);

        cardNoText = (TextView) findViewById(R.id.td_card_no_001);
        
        feeText = (TextView) findViewById(R.id.td_fee_001);
        
        cardBankText = (TextView) findViewById(R.id.td_card_bank_001);

        cardTypeText = (TextView) findViewById(R.id.td_card_type_001);

        accountedText = (TextView) findViewById(R.id.td_accounted_001);
        
        failInfoLayout = (RelativeLayout) findViewById(R.id.fail_info_layout);
        failCodeText = (TextView) findViewById(R.id.td_fail_code_001);
        failMsgText = (TextView) findViewById(R.id.td_fail_msg_001);
        
        uploadButton = (Button) findViewById(R.id.td_upload_btn_001);
        uploadButton.setOnClickListener(this);
	}
    
    /**
     * Prepares a timestamped JPEG file under AppPaths.picDir, creating the directory if needed,
     * records its path in picPath and launches the camera with request code 273, asking it to
     * write to that file. If anything throws, cameraBusy is reset so the button works again.
     */
    private class CameraCaptureThread extends Thread {
        @Override
        public void run() {
            try {
                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                intent.putExtra("android.intent.extra.title", "SignPic");
                File destDir = new File(AppPaths.picDir);
                if (!destDir.exists()) {
                    destDir.mkdirs();
                }
                // E.g. a clock value of 123 gives picDir + "123.jpg".
                String path = AppPaths.picDir + System.currentTimeMillis() +".jpg";
                File file = new File(path);
                if (!file.exists()) {
                    try {
                        file.createNewFile();
                    } catch (IOException ex) {
                    }
                }
                picPath = path;
                intent.putExtra("mime_type", "image/jpeg");
                intent.putExtra("output", Uri.fromFile(file));
                startActivityForResult(intent, 273);
            } catch (Exception e) {
            	AppUtils.showToast(UITransDetail.this, "camera error");
                cameraBusy = false;
            }
        }
    };
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for request 273 triggers processing; cameraBusy is cleared for
        // every result, including a cancelled capture.
        if (resultCode == RESULT_OK && requestCode == 273) {
        	// 处理照片
    		processSignPic();
        }
        cameraBusy = false;
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Shows progress, then on a worker thread decodes the captured photo with the bounds 1024 and
     * 768, saves it as a new "_c.jpg" file, points picPath at that file and uploads it.
     */
    private void processSignPic() {
    	AppUtils.showProgress(this);
    	
    	new Thread() {
    		public void run() {
				Bitmap bitmap = AppUtils.decodeBitmap(picPath, 1024, 768);
				String newPicName = AppPaths.picDir
						+ System.currentTimeMillis() + "_c.jpg";
				AppUtils.saveBitmap(bitmap, 50, 200, newPicName);
				picPath = newPicName;
				// 上传照片
				uploading = true;
				uploadSignPic();
    		}
    	}.start();
    }
    
	/**
	 * Runs on processSignPic's worker thread and sends a request with externalId as a form field,
	 * loginKey as a parameter and the file at picPath under "pic". Status 200 posts the parsed
	 * Token as message 824, or the parse ApiException as 32; 504 and every other status become
	 * ApiExceptions under 32, the latter carrying the status code as text.
	 */
	private void uploadSignPic() {
		HttpClient request = new HttpClient("https://app.service.example/customerapp/order/setsignpic",
				"Android");

		List<HttpClient.FormField> fields = new ArrayList<HttpClient.FormField>();
		fields.add(request.new FormField("externalId", externalId));
		request.setFormFields(fields);

		Map<String, String> params = new HashMap<String, String>();
		params.put("loginKey", AppContext.getLoginKey());
		request.setParams(params);

		Map<String, String> pics = new HashMap<String, String>();
		pics.put("pic", picPath);
		request.setFiles(pics);

		HttpClient.HttpResponse response = request.execute();

		if (200 == response.statusCode) {
			AppLogger.info("upload pic, return :" + response.body);
			try {
				Token sco = ResponseParser.parseMsgResult(response.body);
				HandlerUtil.sendMessage(handler, 824,
						sco);
			} catch (ApiException ex) {
				HandlerUtil.sendMessage(handler, 32, ex);
			}
		} else if (504 == response.statusCode) {
			HandlerUtil.sendMessage(handler, 32,
					new ApiException(36, "34"));
		} else {
			HandlerUtil.sendMessage(handler, 32,
					new ApiException(33,
							response.statusCode + ""));
		}
	}
    
	/**
	 * The header back button finishes; the upload button starts a capture thread unless one is
	 * already running.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.td_upload_btn_001:
			if (!cameraBusy) {
	            CameraCaptureThread cct = new CameraCaptureThread();
	            // Set before start so a quick second tap is ignored.
	            cameraBusy = true;
	            cct.start();
	        }
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// picPath is restored before anything else so the photo path survives the activity being
		// recreated while the camera is in front.
		if (savedInstanceState != null) {
			picPath = savedInstanceState.getString("picPath");
		}
		setContentView(R.layout.trans_detail);
		initViews();
		externalId = getIntent().getStringExtra("externalId");
		loadOrderDetail();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("picPath", picPath);
	}

	/**
	 * Back finishes only when no request is in flight, otherwise it toasts; either way the event
	 * is consumed, while other keys get default handling.
	 */
	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {
		if (keycode == KeyEvent.KEYCODE_BACK) {
			if (uploading) {
				AppUtils.showToast(this, getString(R.string.td_sending));
			} else {
				finish();
			}
		} else {
			return super.onKeyDown(keycode, event);
		}
		return true;
	}
	
}
