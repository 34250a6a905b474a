/*
 * Walks a user through recovering a login name on one screen in up to four steps: identity details
 * (name, ID number, bank card), a POS serial number when the server asks for one, a phone
 * verification code, and then a new password. Each step checks its fields and the network, then
 * posts a form on a background thread. The reply, or an ApiException, comes back as a message to
 * the main-thread handler, which clears the busy state and the loading dialog and changes which
 * step layout is visible. A successful identity step returns checkKey, which is sent with every
 * later phone and password request, so the steps must run in order. A message that reschedules
 * itself drives the 60-second resend countdown on the code button.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.utils.model.ReturnResult;
import com.jalsafen.utils.parse.ResponseParser;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.constant.ErrorCategory;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class UIFindUserName extends Activity implements View.OnClickListener{
	private LinearLayout 	stepOneLayout;
	private EditText 		nameEdit;
	private EditText		identityNoEdit;
	private EditText		bankCardEdit;
	private Button  		nextButton1;
	
	private LinearLayout 	stepTwoLayout;
	private EditText 		posSnEdit;
	private Button  		nextButton2;
	
	private LinearLayout 	stepThreeLayout;
	private EditText 		phoneEdit;
	private EditText 		verifyCodeEdit;
	private Button 			sendCodeButton;
	private Button  		nextButton3;
	
	private LinearLayout 	stepFourLayout;
	private EditText 		passwordEdit;
	private EditText 		passwordAgainEdit;
	private Button  		nextButton4;
	
	/**
	 * Set before each background request and cleared by the handler on any message that is not a
	 * countdown message. onClick checks it so that a second tap on a next button during a request
	 * is ignored.
	 */
	private boolean 		requesting = false;
	/**
	 * Time in milliseconds of the last accepted send-code tap. A value of 0 means no throttle, and
	 * the countdown-end message sets it back to 0 so the button works again at once.
	 */
	private long   			lastSendTime = 0;
	
	/**
	 * Taken from the data field of a TRUE identity reply, then sent back with the send-code,
	 * code-check and password requests.
	 */
	private String 			checkKey;
	
	/**
	 * These request fields are filled by the check methods from the edit texts just before each
	 * request starts, so the background thread reads the values as they were at tap time.
	 */
	private String 			legalPersonName;
	private String 			identityNo;
	private String 			bankAccountNo;
	
	private String 			posSn;
	
	private String 			phone;
	private String 			verifyCode;
	
	/**
	 * After checkPasswordInput succeeds, this holds the encrypted form and not the typed text.
	 */
	private String 			password;
	private String 			passwordAgain;

	/** Returns 0 for a length outside 8..16, 100 if it has both digits and letters, otherwise -100. */
	private int checkPasswordStrength(String password) {
		// Length is checked first, so a 20-character mixed password returns 0 without a scan. Only
		// ASCII digits and letters count, and other characters neither help nor hurt. For example,
		// "abc12345" returns 100 and "abcdefgh" returns -100.
		if (password.length() < 8 || password.length() > 16)
			return 0;
		boolean isDigital = false;
		boolean hasLetter = false;
		for (int i = 0; i < password.length(); i++) {
			char c = password.charAt(i);
			if (c >= '0' && c <= '9') {
				isDigital = true;
			}
			if (c >= 'A' && c <= 'Z') {
				hasLetter = true;
			}
			if (c >= 'a' && c <= 'z') {
				hasLetter = true;
			}
		}
		if (isDigital && hasLetter) {
			return 100;
		} else {
			return -100;
		}

	}
	
	private void initViews()
	{
		
		((TextView)findViewById(R.id.main_head_title)).setText(R.string.login_find_username);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		
		//1st step
		stepOneLayout = (LinearLayout)findViewById(R.id.step_01_layout);
		nameEdit = (EditText)findViewById(R.id.fu_name_et_001);
		identityNoEdit = (EditText)findViewById(R.id.fu_certi_et_001);
		bankCardEdit= (EditText)findViewById(R.id.fu_card_et_001);
		nextButton1 = (Button)findViewById(R.id.next_btn_001);
		nextButton1.setOnClickListener(this);
		
		//2nd step
		stepTwoLayout = (LinearLayout)findViewById(R.id.step_02_layout);
		posSnEdit 	  = (EditText)findViewById(R.id.fu_sn_et_001);
		nextButton2   = (Button)findViewById(R.id.next_btn_002);
		nextButton2.setOnClickListener(this);
		
		//3rd step
		stepThreeLayout 	= (LinearLayout)findViewById(R.id.step_03_layout);
		phoneEdit 			= (EditText)findViewById(R.id.fu_phoneno_et_001);
		verifyCodeEdit 		= (EditText)findViewById(R.id.fu_veri_code_et_001);
		sendCodeButton 		= (Button)findViewById(R.id.fu_veri_code_btn_001);
		sendCodeButton.setOnClickListener(this);
		nextButton3 		= (Button)findViewById(R.id.next_btn_003);
		nextButton3.setOnClickListener(this);
		
		//4th step
		stepFourLayout 		= (LinearLayout)findViewById(R.id.step_04_layout);
		passwordEdit 		= (EditText)findViewById(R.id.fu_pwd_et_001);
		passwordAgainEdit 	= (EditText)findViewById(R.id.fu_pwd_again_et_001);
		nextButton4 		= (Button)findViewById(R.id.next_btn_004);
		nextButton4.setOnClickListener(this);
	}
		
	/**
	 * All three rules run without stopping early, so one tap can show several toasts. Strength is
	 * judged on the first password only. For example, "abc" against "abd" shows both the mismatch
	 * toast and the length toast and returns false.
	 */
	private boolean validatePasswords(String passwordOld, String passwordNew) {
		boolean b = true;
		if (!passwordOld.equals(passwordNew)) {
			AppUtils.showToast(this,getString(R.string.chg_not_equal_pwd_hint));
			b = false;
		}

		if (checkPasswordStrength(passwordOld) == 0) {
			AppUtils.showToast(this,getString(R.string.chg_input_8_16));
			b = false;
		}
		if (checkPasswordStrength(passwordOld) == -100) {
			AppUtils.showToast(this,getString(R.string.chg_input_num_letter));
			b = false;
		}
		return b;
	}
	
	/**
	 * If validation or the network check fails, the method returns before requesting is set, so
	 * the button stays usable. The request runs off the main thread because Android forbids
	 * network I/O there. Each path through the try block and its catches sends one handler
	 * message, and that message is what clears requesting and the loading dialog.
	 */
	private void requestStep1()
	{
		if(!checkStep1Input()){
			return;
		}
		if (!AppUtils.isNetworkAvailable(this)) {
			AppUtils.showToast(this, getString(R.string.no_net_conn));
			return;
		}
		requesting = true;
		AppUtils.showLoading(this);
		new Thread() {
			@Override
			public void run() {
				try {
					Map<String,String> params = new HashMap<String, String>();
					params.put("legalPerson", legalPersonName);
					params.put("customerIdentityNo", identityNo);
					params.put("bankAccountNo", bankAccountNo);
					
					String result = HttpClient.postForm(params, null,
							"https://app.payservice.example/customerapp/findusernamestep1");
					ReturnResult res = ResponseParser.parseReturnResult(result);
					HandlerUtil.sendMessage(handler, 818, res);
				} catch (ApiException e) {
					HandlerUtil.sendMessage(handler, 32, e);
				} catch (Exception e) {
					AppLogger.error("final err,", e);
					// Failures that are not ApiException are logged and wrapped in a new
					// ApiException, so the handler's failure branch only ever casts one type.
					HandlerUtil.sendMessage(handler, 32, new ApiException(35));
				}
			}
		}.start();
	}
	
	/**
	 * Sends the step-one identity fields again, plus the POS serial, to the same endpoint. The
	 * reply is routed to 819, whose handler treats any status other than TRUE as an error and,
	 * unlike 818, has no MULT branch.
	 */
	private void requestStep2()
	{
		if(!checkPosSnInput()){
			return;
		}
		if (!AppUtils.isNetworkAvailable(this)) {
			AppUtils.showToast(this, getString(R.string.no_net_conn));
			return;
		}
		requesting = true;
		AppUtils.showLoading(this);
		new Thread() {
			@Override
			public void run() {
				try {
					Map<String,String> params = new HashMap<String, String>();
					params.put("legalPerson", legalPersonName);
					params.put("customerIdentityNo", identityNo);
					params.put("bankAccountNo", bankAccountNo);
					params.put("posSn", posSn);
					
					String result = HttpClient.postForm(params, null,
							"https://app.payservice.example/customerapp/findusernamestep1");
					ReturnResult res = ResponseParser.parseReturnResult(result);
					HandlerUtil.sendMessage(handler, 819, res);
				} catch (ApiException e) {
					HandlerUtil.sendMessage(handler, 32, e);
				} catch (Exception e) {
					AppLogger.error("final err,", e);
					HandlerUtil.sendMessage(handler, 32, new ApiException(35));
				}
			}
		}.start();
	}
	
	
	/**
	 * No field check is done here because onClick calls this only after checkPhoneCanSend has
	 * validated and stored phone.
	 */
	private void sendVerifyCode()
	{
		if (!AppUtils.isNetworkAvailable(this)) {
			AppUtils.showToast(this, getString(R.string.no_net_conn));
			return;
		}
		requesting = true;
		AppUtils.showLoading(this);
		new Thread() {
			@Override
			public void run() {
				try {
					Map<String,String> params = new HashMap<String, String>();
					params.put("tel", phone);
					params.put("checkKey", checkKey);
					
					String result = HttpClient.postForm(params, null,
							"https://app.payservice.example/customerapp/findusernamestep2");
					ReturnResult res = ResponseParser.parseReturnResult(result);
					// If the reply is not TRUE, the 821 handler shows its text and ends the
					// countdown.
					HandlerUtil.sendMessage(handler, 821, res);
				} catch (ApiException e) {
					HandlerUtil.sendMessage(handler, 32, e);
				} catch (Exception e) {
					AppLogger.error("final err,", e);
					HandlerUtil.sendMessage(handler, 32, new ApiException(35));
				}
			}
		}.start();
	}
	
	/**
	 * phone is read again from the edit text here, so the number submitted with the code is
	 * whatever the field holds now, which may differ from the number the code was sent to.
	 */
	private void submitVerifyCode()
	{
		if(!checkPhoneAndCode()){
			return;
		}
		if (!AppUtils.isNetworkAvailable(this)) {
			AppUtils.showToast(this, getString(R.string.no_net_conn));
			return;
		}
		requesting = true;
		AppUtils.showLoading(this);
		new Thread() {
			@Override
			public void run() {
				try {
					Map<String,String> params = new HashMap<String, String>();
					params.put("tel", phone);
					params.put("code", verifyCode);
					params.put("checkKey", checkKey);
					
					String result = HttpClient.postForm(params, null,
							"https://app.payservice.example/customerapp/findusernamestep3");
					ReturnResult res = ResponseParser.parseReturnResult(result);
					HandlerUtil.sendMessage(handler, 820, res);
				} catch (ApiException e) {
					HandlerUtil.sendMessage(handler, 32, e);
				} catch (Exception e) {
					AppLogger.error("final err,", e);
					HandlerUtil.sendMessage(handler, 32, new ApiException(35));
				}
			}
		}.start();
	}
	
	/**
	 * password already holds the encrypted value set by checkPasswordInput. passwordAgain is used
	 * only for the local match check and is never sent.
	 */
	private void submitNewPassword()
	{
		if(!checkPasswordInput()){
			return;
		}
		if (!AppUtils.isNetworkAvailable(this)) {
			AppUtils.showToast(this, getString(R.string.no_net_conn));
			return;
		}
		requesting = true;
		AppUtils.showLoading(this);
		new Thread() {
			@Override
			public void run() {
				try {
					Map<String,String> params = new HashMap<String, String>();
					params.put("password", password);
					params.put("checkKey", checkKey);
					
					String result = HttpClient.postForm(params, null,
							"https://app.payservice.example/customerapp/findusernamestep4");
					ReturnResult res = ResponseParser.parseReturnResult(result);
					HandlerUtil.sendMessage(handler, 822, res);
				} catch (ApiException e) {
					HandlerUtil.sendMessage(handler, 32, e);
				} catch (Exception e) {
					AppLogger.error("final err,", e);
					HandlerUtil.sendMessage(handler, 32, new ApiException(35));
				}
			}
		}.start();
	}
	
	/**
	 * Stops at the first empty field and shows that field's hint. The values are stored untrimmed
	 * and trim is used only for the emptiness test, so "  Li " is sent with its spaces.
	 */
	private boolean checkStep1Input()
	{
		legalPersonName = nameEdit.getText().toString();
		if (TextUtils.isEmpty(legalPersonName.trim())) {
			AppUtils.showToast(this, getString(R.string.fu_name_hint));
			return false;
		}
		identityNo = identityNoEdit.getText().toString();
		if (TextUtils.isEmpty(identityNo.trim())) {
			AppUtils.showToast(this, getString(R.string.fu_certi_hint));
			return false;
		}
		bankAccountNo = bankCardEdit.getText().toString();
		if (TextUtils.isEmpty(bankAccountNo.trim())) {
			AppUtils.showToast(this, getString(R.string.fu_card_hint));
			return false;
		}
		return true;
	}
	
	private boolean checkPosSnInput()
	{
		posSn = posSnEdit.getText().toString();
		if (TextUtils.isEmpty(posSn.trim())) {
			AppUtils.showToast(this, getString(R.string.fu_sn_hint));
			return false;
		}
		return true;
	}
	
	/**
	 * Returns false with a toast for an empty or invalid number. Returns false with no toast when
	 * the throttle blocks the send.
	 */
	private boolean checkPhoneCanSend()
	{
		phone = phoneEdit.getText().toString();
		if (TextUtils.isEmpty(phone.trim())) {
			AppUtils.showToast(this,
					getString(R.string.fu_new_phone_hint));
			return false;
		} 
		else if (!AppUtils.isMobileNumber(phone)) {
			AppUtils.showToast(this,getString(R.string.fu_new_phone_err_tips));
			return false;
		}
		//如果当前时间减去上次发送的时间小于某个间隔,则不请求
		Long curTime = new Date().getTime();
		boolean b = curTime - lastSendTime > 60*1000;
		if(b){
			lastSendTime = curTime;
		}
		return b;
	}
	
	private boolean checkPhoneAndCode()
	{
		phone = phoneEdit.getText().toString();
		if (TextUtils.isEmpty(phone.trim())) {
			AppUtils.showToast(this,
					getString(R.string.fu_new_phone_hint));
			return false;
		} 
		else if (!AppUtils.isMobileNumber(phone)) {
			AppUtils.showToast(this,getString(R.string.fu_new_phone_err_tips));
			return false;
		}
		verifyCode = verifyCodeEdit.getText().toString();
		if(TextUtils.isEmpty(verifyCode.trim())){
			AppUtils.showToast(this,getString(R.string.fu_veri_code_hint));
			return false;
		}
		return true;
	}
	
	private boolean checkPasswordInput()
	{
		password = passwordEdit.getText().toString();
		if (TextUtils.isEmpty(password.trim())) {
			AppUtils.showToast(this, getString(R.string.fu_pwd_hint));
			return false;
		}
		passwordAgain = passwordAgainEdit.getText().toString();
		if (TextUtils.isEmpty(passwordAgain.trim())) {
			AppUtils.showToast(this, getString(R.string.fu_pwd_again_hint));
			return false;
		}
		// Any failing rule shows its own toasts inside validatePasswords, so nothing more is shown
		// here.
		if (!validatePasswords(password, passwordAgain)) {
			return false;
		}
		
		// Encryption happens only after every check passes, and it overwrites the plain text held
		// in the field.
		password = AppUtils.encryptPassword(password);
		return true;
	}

	@Override
	public void onClick(View v) {
		// Each next button is gated by requesting. The send-code button is gated only by the
		// 60-second throttle.
		switch (v.getId()) {
		case R.id.next_btn_001:
			if(!requesting){
				requestStep1();
			}
			break;
		case R.id.next_btn_002:
			if(!requesting){
				requestStep2();
			}
			break;
		case R.id.fu_veri_code_btn_001:
			if(checkPhoneCanSend()){
				// start the 60 second countdown on the send button
				HandlerUtil.sendMessageWithArg(handler, 265, 60);
				sendVerifyCode();
			}
			break;
		case R.id.next_btn_003:
			if(!requesting){
				submitVerifyCode();
			}
			break;
		case R.id.next_btn_004:
			if(!requesting){
				submitNewPassword();
			}
			break;
		case R.id.main_head_back:
			finish();

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.find_usrname);
		initViews();
	}

	@Override
	protected void onDestroy() {
		// Drops pending countdown ticks and the delayed finish runnable, so none of them reach the
		// views after the activity is gone.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	

	/**
	 * Built with the no-argument constructor in a field initializer, so it uses the Looper of the
	 * thread that creates the activity, the main thread. handleMessage can therefore touch views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// These two resets run for every message this handler receives except countdown ones.
			if (msg.what != 265 && msg.what != 272) {
				requesting = false;
				AppUtils.dismissLoading();
			}
			switch (msg.what) {
			case 32: // request failed
				ApiException e = (ApiException)msg.obj;
				// Errors with code 823 have their message translated through
				// AppContext.errorMessages under ErrorCategory.LT. Other errors go to
				// handleApiError, and the raw message is shown only when that call returns false.
				if(e.getCode() == 823){
					AppUtils.showToast(UIFindUserName.this, AppContext.errorMessages.translate(e.getMessage(),ErrorCategory.LT));
				}
				else if(!AppUtils.handleApiError(UIFindUserName.this, e)){
					AppUtils.showToast(UIFindUserName.this,((ApiException)msg.obj).getMessage());
				}
				break;
			case 265: // countdown tick, arg1 holds the remaining seconds
				// Pending ticks are removed first so only one tick chain runs. A new start message
				// from onClick replaces any tick still queued.
				handler.removeMessages(265);
				int ticket = msg.arg1;
				if (ticket <= 0) {	
					HandlerUtil.sendEmptyMessage(handler, 272);
				} else {
					AppLogger.info("ticker..." + ticket);
					sendCodeButton.setText("    "+getString(R.string.fu_veri_minute, ticket)+"    ");
					// Example: a start value of 60 shows 60 and schedules 59 one second later.
					// This goes on down to 1, then 0 sends 272, about 60 seconds in total.
					HandlerUtil.sendMessageDelayed(handler, 265, ticket - 1, 1000L);
				}
				break;
			case 272: // countdown finished or cancelled
				// Setting lastSendTime back to 0 lets checkPhoneCanSend accept the next tap at
				// once, so a failed send or check does not make the user wait out the throttle.
				lastSendTime = 0;
				sendCodeButton.setText(getString(R.string.fu_veri_code_btn_hint));
				handler.removeMessages(265);
				break;
			case 818: // step 1 result
				ReturnResult res1 = (ReturnResult)msg.obj;
				// TRUE stores checkKey and skips to the phone step. MULT asks for the POS serial.
				// FALSE shows the server text. Any other status only has the loading dialog
				// cleared above.
				if("TRUE".equals(res1.status)){
					checkKey = res1.data;
					
					stepOneLayout.setVisibility(View.GONE);
					stepTwoLayout.setVisibility(View.GONE);
					stepThreeLayout.setVisibility(View.VISIBLE);
					stepFourLayout.setVisibility(View.GONE);
					
				}
				else if("MULT".equals(res1.status)){	
					stepOneLayout.setVisibility(View.GONE);
					stepTwoLayout.setVisibility(View.VISIBLE);
					stepThreeLayout.setVisibility(View.GONE);
					stepFourLayout.setVisibility(View.GONE);
				}
				else if("FALSE".equals(res1.status)){
					AppUtils.showToast(UIFindUserName.this, res1.data);
				}
				break;
				
			case 819: // step 1 result with POS serial number
				ReturnResult res1_2 = (ReturnResult)msg.obj;
				if("TRUE".equals(res1_2.status)){
					checkKey = res1_2.data;
					
					stepOneLayout.setVisibility(View.GONE);
					stepTwoLayout.setVisibility(View.GONE);
					stepThreeLayout.setVisibility(View.VISIBLE);
					stepFourLayout.setVisibility(View.GONE);
					
				}
				else{
					AppUtils.showToast(UIFindUserName.this, res1_2.data);
				}
				break;
				
			case 821: // verification code sent
				ReturnResult res2 = (ReturnResult)msg.obj;
				if("TRUE".equals(res2.status)){
					AppUtils.showToast(UIFindUserName.this, getString(R.string.fu_veri_code_succ_tip));
				}
				else{
					AppUtils.showToast(UIFindUserName.this, res2.data);
					// Ends the countdown so the user can ask for a new code at once.
					HandlerUtil.sendEmptyMessage(handler, 272);
				}
				break;
			case 820: // verification code checked
				ReturnResult res3 = (ReturnResult)msg.obj;
				if("TRUE".equals(res3.status)){
					stepOneLayout.setVisibility(View.GONE);
					stepTwoLayout.setVisibility(View.GONE);
					stepThreeLayout.setVisibility(View.GONE);
					stepFourLayout.setVisibility(View.VISIBLE);
				}
				else{
					AppUtils.showToast(UIFindUserName.this, res3.data);
					// A rejected code also ends the countdown, so a new code can be requested
					// right away.
					HandlerUtil.sendEmptyMessage(handler, 272);
				}
				break;
			case 822: // new password submitted
				ReturnResult res4 = (ReturnResult)msg.obj;
				if("TRUE".equals(res4.status)){
					AppUtils.showToast(UIFindUserName.this,getString(R.string.fu_finish_tip));
					// Finishing is delayed by one second so the success toast can be seen. Because
					// the runnable is posted on this handler, onDestroy cancels it if the screen
					// closes first.
					handler.postDelayed(new Runnable(){
						@Override
						public void run() {
							finish();
						}}, 1000L);
				}
				else{
					AppUtils.showToast(UIFindUserName.this, res4.data);
				}
				break;
			}
		};
	};

}
