/*
 * Changes the customer's login password. Tapping OK calls submitChange, which first runs
 * checkInputs. checkInputs reads the three fields, checks them through validateInput and
 * checkPasswordStrength, and replaces oldPwd and newPwd with their encrypted forms. submitChange
 * then posts those values on a worker thread. The handler reports success by logging out and
 * opening the merchant entry screen, or shows the error. The requesting flag, set before the
 * thread starts and cleared in the handler, makes onClick ignore a second submit.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.parse.ResponseParser;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.constant.EntryMode;

import java.util.HashMap;
import java.util.Map;

public class UIChgPwd extends Activity implements View.OnClickListener {
	
	private EditText oldPwdInput;
	private EditText newPwdInput;
	private EditText confirmPwdInput;

	/**
	 * After checkInputs these hold the raw input, and once every check passes they hold the
	 * encrypted values that submitChange sends.
	 */
	private String oldPwd;
	private String newPwd;
	private String confirmPwd;


	private boolean requesting = false;

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			requesting = false;
			AppUtils.dismissProgress();
			
			switch (msg.what) {

			// Success clears the login and opens the merchant entry screen, so the user has to
			// sign in again.
			case 791: // password changed
				AppUtils.showMessage(UIChgPwd.this,getString(R.string.chg_success));
				HandlerUtil.logout(UIChgPwd.this);				
				HandlerUtil.navigateTo(UIChgPwd.this, EntryMode.MERCHANT);
				break;

			case 32: // request failed
				ApiException e = (ApiException) msg.obj;
				// Code 792 goes to the shared exception handler. Other errors are offered to
				// handleRequestError first, and their message is shown only if that returns false.
				if (e.getCode() == 792) {
					HandlerUtil.handleApiException(UIChgPwd.this, e);
				} else {
					String message = e.getMessage();
					boolean handled = AppUtils.handleRequestError(UIChgPwd.this, e);
					if (!handled) {
						AppUtils.showMessage(UIChgPwd.this, message);
					}
				}
				break;

			}

		}

	};

	/**
	 * Scores a password: 0 if its length is outside 8 to 16, 100 if it has at least one ASCII
	 * digit and one ASCII letter, otherwise -100. Other characters are allowed and ignored, so
	 * "abc12345" gives 100, "abcdefgh" gives -100 and "abc1" gives 0.
	 */
	private int checkPasswordStrength(String password) {
		if (password.length() < 8 || password.length() > 16) {
			return 0;
		}

		boolean numberStatus = false; // 初始数字不存在
		boolean englishStatus = false;// 初始英文不存在

		for (int i = 0; i < password.length(); i++) {
			char temp = password.charAt(i);

			if (temp >= '0' && temp <= '9') {
				numberStatus = true;
			}

			if (temp >= 'A' && temp <= 'Z') {
				englishStatus = true;
			}

			if (temp >= 'a' && temp <= 'z') {
				englishStatus = true;
			}

		}

		if (numberStatus == true && englishStatus == true) {
			return 100;
		} else {
			return -100;
		}

	}

	private void initViews() {
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.chg_pwd_title);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		oldPwdInput = ((EditText) findViewById(R.id.chg_old_pwd_001));
		newPwdInput = ((EditText) findViewById(R.id.chg_new_pwd_001));
		confirmPwdInput = ((EditText) findViewById(R.id.chg_again_pwd_001));

		findViewById(R.id.chg_ok_001).setOnClickListener(this);

		HandlerUtil.initStatusBar(this);
	}

	/**
	 * Runs every check without stopping, so more than one message can appear, and returns false if
	 * any check fails.
	 */
	private boolean validateInput(String pwd, String againPwd) {
		boolean result = true;
		if (!pwd.equals(againPwd)) {
			AppUtils.showMessage(this, getString(R.string.chg_not_equal_pwd_hint));
			result = false;
		}

		// A length failure returns 0, so it never also triggers the digit-and-letter message
		// below.
		if (checkPasswordStrength(pwd) == 0) {
			AppUtils.showMessage(this, getString(R.string.chg_input_8_16));
			result = false;
		}

		if (checkPasswordStrength(pwd) == -100) {
			AppUtils.showMessage(this, getString(R.string.chg_input_num_letter));
			result = false;
		}

		return result;
	}

	private void submitChange() {
		// Validation and the network check run on the main thread before requesting is set.
		if (checkInputs()) {
			if(!AppUtils.isNetworkAvailable(this)){
				AppUtils.showMessage(this, getString(R.string.no_net_conn));
			}else{
				requesting = true;
				AppUtils.showProgress(this);

				new Thread() {
					public void run() {
						try {
							Map<String, String> params = new HashMap<String, String>();
							params.put("customerNo",AppContext.getCustomerNo());
							params.put("oldPassword",oldPwd);
							params.put("newPassword",newPwd);

							String set = "https://app.payservice.example/customerapp//user/resetpassword";
							String jsonData = HttpClient.post(params, AppContext.getToken(), set);

							// Its return value is not used; reaching the next line without an
							// exception counts as success.
							ResponseParser.parseSuccessMessage(jsonData);
							HandlerUtil.sendMessage(handler,791);

						} catch (ApiException e) {
							HandlerUtil.sendMessage(handler,32, e);

						} catch (Exception e) {
							AppLogger.error("final err,", e);
							// Any other failure is logged and reported as an ApiException with
							// code 35.
							HandlerUtil.sendMessage(handler, 32,new ApiException(35));
						}
					}
				}.start();
			}
		}

	}

	/**
	 * Checks the fields in order and stops at the first empty one, so only one hint appears; input
	 * made only of spaces counts as empty.
	 */
	private boolean checkInputs() {
		boolean result = false;

		oldPwd = oldPwdInput.getText().toString();
		if (TextUtils.isEmpty(oldPwd.trim())) {
			AppUtils.showMessage(this, getString(R.string.chg_old_pwd_hint));
			return result;
		}
		newPwd = newPwdInput.getText().toString();
		if (TextUtils.isEmpty(newPwd.trim())) {
			AppUtils.showMessage(this, getString(R.string.chg_new_pwd_hint));
			return result;
		}
		confirmPwd = confirmPwdInput.getText().toString();
		if (TextUtils.isEmpty(confirmPwd.trim())) {
			AppUtils.showMessage(this, getString(R.string.chg_again_pwd_hint));
			return result;
		}

		if (!validateInput(newPwd, confirmPwd)) {
			return result;
		}

		// Compares the raw strings, since encryption happens only after this check.
		if (newPwd.equals(oldPwd)) {
			AppUtils.showMessage(this, getString(R.string.chg_no_equal_pwd_hint));
			return result;
		} else {
			result = true;
		}

		// Done last so every comparison above sees plain text; from here on the fields hold only
		// encrypted values.
		newPwd = AppUtils.encryptPassword(newPwd);
		oldPwd = AppUtils.encryptPassword(oldPwd);

		return result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chg_pwd);

		initViews();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;

		case R.id.chg_ok_001:
			// Taps are ignored while a request is in flight.
			if (!requesting) {
				submitChange();
			}
			break;

		default:
			break;
		}

	}

}
