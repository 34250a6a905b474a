/*
 * Shows the customer's real-name review state and settlement-card verification state, and sends
 * the user to re-upload documents, change the card or run card verification. onCreate loads the
 * record through queryAuthInfo; it and requestRaiseLimit each run one HTTP request on a worker
 * thread, guarded by its own flag, and post a parsed result or an ApiException to one main-thread
 * handler. applyAuthInfo and applyVerifyResult fill the views and store authFailStatus, editStatus
 * and bankAccountName, which onClick reads to pick the next screen; onActivityResult patches the
 * views when those screens return.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.model.AuthInfo;
import com.jalsafen.utils.model.Terminal;
import com.jalsafen.utils.parse.ResponseParser;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.ui.common.RealNameAuthForSettleCard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UIRzRealName extends Activity implements View.OnClickListener {
	private TextView tvName;
	private TextView tvSfzNo, tvAuthStatus, tvSfzYz;
	private ImageView ivBankLogo;
	private TextView tvBankName, tvBankPin, tvYzStatus, tvChangeCard;
	private boolean authRequesting = false;
	/**
	 * Holds "FAIL" only after a failed review is loaded; onClick requires it to open document
	 * upload.
	 */
	private String authFailStatus = "";
	/**
	 * Card status last applied, MAXCOUNT or an entry of R.array.dedit_status; while empty, the
	 * change-card tap does nothing.
	 */
	private String editStatus = "";
	/**
	 * Set only when a listed status matches; needed to open the card screen for status[0].
	 */
	private String bankAccountName;
	private String productCode = "A20160105001";
	/**
	 * Request code for UIUploadDoc; onActivityResult acts on it only with result code
	 * requestAuditing.
	 */
	private int requestUploadDoc = 290;
	/**
	 * requestChangeCard is the request code for RealNameAuthForSettleCard, whose reply
	 * onActivityResult accepts with result code 1639.
	 */
	private final int requestAuditing =291,requestChangeCard =292;
	private boolean limitRequesting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.real_name);
		initViews();

		queryAuthInfo();
	}

	private void initViews() {
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(UIRzRealName.this);
		((TextView) findViewById(R.id.main_head_title))
				.setText(getResources().getString(R.string.rz_real_name_title));

		tvName = (TextView) findViewById(R.id.tv_name);
		tvSfzNo = (TextView) findViewById(R.id.tv_sfz_no);
		tvAuthStatus = (TextView) findViewById(R.id.tv_sh_status);
		tvSfzYz = (TextView) findViewById(R.id.tv_sfz_yz);
		ivBankLogo = (ImageView) findViewById(R.id.iv_bank_logo);
		tvBankName = (TextView) findViewById(R.id.tv_bank_name);
		tvBankPin = (TextView) findViewById(R.id.tv_bank_pin);
		tvYzStatus = (TextView) findViewById(R.id.tv_yz_status);
		tvChangeCard = (TextView) findViewById(R.id.tv_change_card);

		tvSfzYz.setOnClickListener(this);
		tvChangeCard.setOnClickListener(this);
	}

	/**
	 * A call while one is running only shows a toast. The flag is cleared in finally on the worker
	 * thread, so it resets on every outcome.
	 */
	private void queryAuthInfo() {
		if (authRequesting) {
			AppUtils.showToast(UIRzRealName.this, getString(R.string.auth_info_ing_check_msg));
			return;
		}
		authRequesting = true;
		AppUtils.showProgress(UIRzRealName.this);
		new Thread() {
			@Override
			public void run() {
				try {
					HttpClient httpRequest = new HttpClient("https://app.payment.example/mes/auth/findAuthInfo","android");
					List<HttpClient.FormField> params = new ArrayList<HttpClient.FormField>();
					// The query is keyed only by customerNo, sent as a form field with a loginKey
					// header.
					params.add(httpRequest.new FormField("customerNo", AppContext.getCustomerNo()));
					httpRequest.setParams(params);
					Map<String, String> headers = new HashMap<String, String>();
					headers.put("loginKey", "YOUR_LOGIN_KEY");
					httpRequest.setHeaders(headers);
					HttpClient.HttpResponse response = httpRequest.execute();
					// Only a 200 response is parsed. 504 maps to ApiException(36) and other codes
					// to 35, both sent as what 1368, which the handler reports the same way as
					// what 32.
					if (200 == response.statusCode) {
						AppLogger.info("real name rz, return :" + response.body);
						AuthInfo menInfo = ResponseParser.parseAuthInfo(response.body);
						HandlerUtil.sendMessage(handler, 1367, menInfo);
					} else if (504 == response.statusCode) {
						HandlerUtil.sendMessage(handler, 1368, new ApiException(36));
					} else {
						HandlerUtil.sendMessage(handler, 1368, new ApiException(35));
					}
				} catch (ApiException apiEx) {
					AppLogger.error("real name, failed:", apiEx);
					HandlerUtil.sendMessage(handler, 32, apiEx);
				} catch (Exception ex) {
					AppLogger.error("final err,", ex);
					HandlerUtil.sendMessage(handler, 32, new ApiException(35));
				} finally {
					authRequesting = false;
				}
			}
		}.start();
	}

	/**
	 * Same pattern as queryAuthInfo for card verification: 200 yields a Terminal as what 1369, 504
	 * and other codes give what 1376 with ApiException 36 or 35, and any exception gives what 32.
	 * Only the change-card tap with editStatus equal to status[2] calls this.
	 */
	private void requestRaiseLimit(){
		if (limitRequesting) {
			AppUtils.showToast(UIRzRealName.this, getString(R.string.auth_info_ing_check_msg));
			return;
		}
		limitRequesting = true;
		AppUtils.showProgress(UIRzRealName.this);
		new Thread() {
			@Override
			public void run() {
				try {
					HttpClient httpRequest = new HttpClient("https://app.payment.example/mes/auth/deditAuth","android");
					List<HttpClient.FormField> params = new ArrayList<HttpClient.FormField>();
					params.add(httpRequest.new FormField("customerNo", AppContext.getCustomerNo()));
					httpRequest.setParams(params);
					Map<String, String> headers = new HashMap<String, String>();
					headers.put("loginKey", "YOUR_LOGIN_KEY");
					httpRequest.setHeaders(headers);
					HttpClient.HttpResponse response = httpRequest.execute();
					if (200 == response.statusCode) {
						AppLogger.info("beginRaiseLimit, return :" + response.body);
						Terminal info = ResponseParser.parseDeditAuth(response.body);
						HandlerUtil.sendMessage(handler, 1369, info);
					} else if (504 == response.statusCode) {
						limitRequesting = false;
						HandlerUtil.sendMessage(handler, 1376, new ApiException(36));
					} else {
						limitRequesting = false;
						HandlerUtil.sendMessage(handler, 1376, new ApiException(35));
					}
				} catch (Exception ex) {
					AppLogger.error("final err,", ex);
					HandlerUtil.sendMessage(handler, 32, new ApiException(35));
				} finally {
					limitRequesting = false;
				}
			}
		}.start();
	}

	/**
	 * Built with the activity on the main thread; every message dismisses the progress dialog, and
	 * the three error codes share one path where AppUtils.handleException acts first and a toast
	 * of the message is the fallback.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			AppUtils.dismissProgress();
			switch (msg.what) {
			case 1367:
				AuthInfo authInfo = (AuthInfo) msg.obj;
				// A null result leaves every view as it was.
				if (authInfo != null) {
					applyAuthInfo(authInfo);
				}
				break;
			case 1369:
				Terminal terminalInfo = (Terminal) msg.obj;
				if (terminalInfo != null) {
					applyVerifyResult(terminalInfo);
				}
				break;
			case 1368:
			case 1376:
			case 32:
				ApiException exp = (ApiException) msg.obj;
				if(exp!= null){
					if (!AppUtils.handleException(UIRzRealName.this,exp)) {
						AppUtils.showToast(UIRzRealName.this,exp.getMessage());
					}
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Each view changes only when its source field is non-empty, so missing data keeps the current
	 * text.
	 */
	protected void applyAuthInfo(AuthInfo authInfo) {
		if (tvName != null && !TextUtils.isEmpty(authInfo.name)) {
			tvName.setText(authInfo.name);
		}
		if (tvSfzNo != null && !TextUtils.isEmpty(authInfo.idCardNo)) {
			tvSfzNo.setText(AppUtils.maskNumber(authInfo.idCardNo));
		}
		if (tvAuthStatus != null && tvSfzYz != null && !TextUtils.isEmpty(authInfo.authStatus)) {
			// Only FAIL shows the retry link and records authFailStatus; SUCC and AUTHING hide it,
			// and any other status changes nothing.
			if (TextUtils.equals(authInfo.authStatus, "SUCC")) {
				tvAuthStatus.setText("审核成功");
				tvAuthStatus.setTextColor(getResources().getColor(R.color.cls));
				tvSfzYz.setVisibility(View.GONE);
			} else if (TextUtils.equals(authInfo.authStatus, "FAIL")) {
				tvAuthStatus.setText("审核失败");
				tvAuthStatus.setTextColor(getResources().getColor(R.color.fresh_red));
				tvSfzYz.setVisibility(View.VISIBLE);
				tvSfzYz.setText("点此重新审核");
				authFailStatus = authInfo.authStatus;
			} else if (TextUtils.equals(authInfo.authStatus, "AUTHING")) {
				tvAuthStatus.setTextColor(getResources().getColor(R.color.cls));
				tvAuthStatus.setText("审核中");
				tvSfzYz.setVisibility(View.GONE);
			}
		}
		if (ivBankLogo != null && tvBankName != null && !TextUtils.isEmpty(authInfo.bankCode)) {
			AppUtils.showBankInfo(ivBankLogo, tvBankName, authInfo.bankCode);
		}
		if (tvBankPin != null && !TextUtils.isEmpty(authInfo.bankCardNo)) {
			tvBankPin.setText(AppUtils.maskNumber(authInfo.bankCardNo));
		}
		if (tvYzStatus != null && !TextUtils.isEmpty(authInfo.deditStatus)) {
			// Parallel arrays: status[i] is matched and status_value[i] shown, e.g. a deditStatus
			// equal to status[4] shows status_value[4] in the success color, any other matched
			// index in red.
			String[] status = getResources().getStringArray(R.array.dedit_status);
			String[] status_value = getResources().getStringArray(R.array.dedit_status_value);
			// MAXCOUNT is handled before the loop, showing status_value[3] in red without setting
			// bankAccountName.
			if(TextUtils.equals(authInfo.deditStatus, "MAXCOUNT")){
				tvYzStatus.setText(status_value[3]);
				tvYzStatus.setTextColor(getResources().getColor(R.color.fresh_red));
				editStatus = authInfo.deditStatus;
			}else{
				for (int i = 0; i < status.length; i++) {
					if (TextUtils.equals(authInfo.deditStatus,status[i])) {
						tvYzStatus.setText(status_value[i]);
						// Compares the index as a string, the same test as i == 4.
						if(TextUtils.equals(i+"", "4")){
							tvYzStatus.setTextColor(getResources().getColor(R.color.cls));
						}else{
							tvYzStatus.setTextColor(getResources().getColor(R.color.fresh_red));
						}
						editStatus = authInfo.deditStatus;
						bankAccountName = authInfo.name;
					}
				}
			}
		}
		// status[2] offers card verification, status[4] hides the link, and any other value,
		// MAXCOUNT or unmatched included, offers a card change.
		if (tvChangeCard != null && !TextUtils.isEmpty(authInfo.deditStatus)) {
			String[] status = getResources().getStringArray(R.array.dedit_status);
					if (TextUtils.equals(authInfo.deditStatus, status[2])){
						tvChangeCard.setVisibility(View.VISIBLE);
						tvChangeCard.setText("点此验证结算卡");
					}else if(TextUtils.equals(authInfo.deditStatus, status[4])){
						tvChangeCard.setVisibility(View.GONE);
						tvChangeCard.setText("");
					}else{
						tvChangeCard.setVisibility(View.VISIBLE);
						tvChangeCard.setText("点此更换结算卡");
					}
		}
	}

	/**
	 * The server message, read from merchantNo, is always toasted. "00" shows success and hides
	 * the link; any other code shows failure and sets editStatus to status[3], so the next tap
	 * opens the card-change screen.
	 */
	protected void applyVerifyResult(Terminal terminalInfo) {
		String code = terminalInfo.terminalCode;
		String message = terminalInfo.merchantNo;
		AppUtils.showToast(UIRzRealName.this,message);
		if (TextUtils.equals(code, "00")) {
			if (tvYzStatus != null) {
				tvYzStatus.setText("验证成功");
				tvYzStatus.setTextColor(getResources().getColor(R.color.cls));
			}
			if (tvChangeCard != null){
				tvChangeCard.setText("");
				tvChangeCard.setVisibility(View.GONE);
			}
		} else {
			if (tvYzStatus != null) {
				tvYzStatus.setText("验证失败");
				tvYzStatus.setTextColor(getResources().getColor(R.color.fresh_red));
			}
			if (tvChangeCard != null){
				tvChangeCard.setVisibility(View.VISIBLE);
				tvChangeCard.setText("点此更换结算卡");
			}
			editStatus = getResources().getStringArray(R.array.dedit_status)[3];
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only this request code paired with result 291 switches the review status to in progress;
		// other returns leave the views alone.
		if (requestCode == requestUploadDoc && resultCode == requestAuditing) {// 上传文档返回之后
			if (tvAuthStatus != null && tvSfzYz != null) {
				tvAuthStatus.setTextColor(getResources().getColor(R.color.cls));
				tvAuthStatus.setText("审核中");
				tvSfzYz.setVisibility(View.GONE);
			}
		}else if(requestCode == requestChangeCard && resultCode == 1639){
			if (tvChangeCard != null){
				tvChangeCard.setVisibility(View.GONE);
			}

			if (tvYzStatus != null) {
				tvYzStatus.setText("验证成功");
				tvYzStatus.setTextColor(getResources().getColor(R.color.cls));
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.tv_sfz_yz:// 身份验证
			// Re-upload is offered only when the loaded review status was FAIL.
			if(!TextUtils.isEmpty(authFailStatus)){
				if(TextUtils.equals(authFailStatus, "FAIL")){
					startActivityForResult(new Intent(UIRzRealName.this,UIUploadDoc.class), requestUploadDoc);
				}
			}
			break;
		case R.id.tv_change_card:
			// MAXCOUNT shows a retry-tomorrow toast; status[0] with a known account name,
			// status[1] or status[3] open the card screen with that name; status[2] starts
			// verification; status[4] and others do nothing.
			if(!TextUtils.isEmpty(editStatus)){
				String[] status = getResources().getStringArray(R.array.dedit_status);
				if(TextUtils.equals(editStatus, "MAXCOUNT")){
					AppUtils.showToast(UIRzRealName.this, "您已经验证过两次，请明天再试");
				}else{
					if ((!TextUtils.isEmpty(bankAccountName) && TextUtils.equals(editStatus, status[0]))
							|| TextUtils.equals(editStatus, status[1])
							|| TextUtils.equals(editStatus, status[3])) {
						Intent intentDedit = new Intent(UIRzRealName.this,RealNameAuthForSettleCard.class);
						intentDedit.putExtra("bankaccountname", bankAccountName);
						startActivityForResult(intentDedit,requestChangeCard);
					}else if(TextUtils.equals(editStatus, status[2])) {
						 requestRaiseLimit();//提升限额
					}
				}
			}
			break;
		}
	}

}
