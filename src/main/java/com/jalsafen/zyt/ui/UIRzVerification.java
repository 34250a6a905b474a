/*
 * Checks a typed SMS code before the credit card photo step. Tapping get-code disables the button,
 * starts a 60-second countdown driven by delayed handler messages and posts the phone number on a
 * background thread. The parsed code comes back to the main-thread handler, which stores it.
 * Submitting compares the typed text with that stored code and, on a match, starts UIRzXykTwo with
 * the card number under the "pan" extra. onDestroy clears pending messages, which stops the
 * countdown.
 */
package com.jalsafen.zyt.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.utils.parse.ResponseParser;
import com.jalsafen.zyt.SessionManager;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 信用卡认证-短信验证. An SMS code is sent to the reserved phone ("phonenum") and compared here
 * with the one typed; a match goes on to the card photo step UIRzXykTwo with the card ("cardNum").
 */
public class UIRzVerification extends Activity implements View.OnClickListener {

	private Button getCodeButton;
	private EditText codeEdit;
	private String phoneNum;
	private String cardNum;
	/**
	 * Code returned by the server; it stays null until a request succeeds, so submit rejects every
	 * typed code before then.
	 */
	private String verificationCode;
	/**
	 * Seconds shown on the button; set to 60 by sendVerifyCode and lowered by one per tick.
	 */
	private int secondsLeft;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// countdown tick of the sms code button
			case 50:
				// Trace: the first tick shows 60 and lowers it to 59, the tick that shows 1 lowers
				// it to 0, and the next tick, about 60 seconds after the first, restores the label
				// and re-enables the button.
				if (secondsLeft > 0) {
					getCodeButton.setText(getString(R.string.fu_veri_minute, secondsLeft));
					secondsLeft--;
					sendEmptyMessageDelayed(50, 1000);
				} else {
					getCodeButton.setText(R.string.regist_sms_code_s);
					getCodeButton.setEnabled(true);
				}
				break;
			// verification code received
			case 1081:
				// A later request overwrites the stored code, so only the newest code matches.
				verificationCode = (String) msg.obj;
				AppUtils.showToast(UIRzVerification.this, getString(R.string.fu_veri_code_succ_tip));
				break;
			// A failure only shows a toast; the countdown keeps running, so the button stays
			// disabled until it ends.
			case 32:
				AppUtils.showToast(UIRzVerification.this, ((ApiException) msg.obj).getMessage());
				break;
			}
		}
	};

	private void sendVerifyCode() {
		// Disabling first keeps a repeated tap from starting a second countdown and request while
		// one is running.
		getCodeButton.setEnabled(false);
		secondsLeft = 60;
		HandlerUtil.sendEmptyMessage(handler, 50);
		new Thread() {
			public void run() {
				try {
					Map<String, String> data = new HashMap<String, String>();
					data.put("pn", phoneNum);
					String resp = HttpClient.post(data, "YOUR_AUTH_KEY", "https://app.pay.example/mes/murc/svc");
					HandlerUtil.sendMessage(handler, 1081, ResponseParser.parseVerifyCode(resp));
				} catch (ApiException e) {
					AppLogger.error("VerifyCode,failed:", e);
					HandlerUtil.sendMessage(handler, 32, e);
				} catch (Exception e) {
					AppLogger.error("final err,", e);
					HandlerUtil.sendMessage(handler, 32, new ApiException(35));
				}
			}
		}.start();
	}

	private void submit() {
		// Empty input is tested first so it gets its own hint instead of the mismatch message.
		if (TextUtils.isEmpty(codeEdit.getText().toString())) {
			AppUtils.showToast(this, getString(R.string.regist_sms_code_hint));
		} else if (!TextUtils.equals(verificationCode, codeEdit.getText().toString())) {
			AppUtils.showToast(this, getString(R.string.regist_sms_code_not_match));
		} else {
			// The card number read from "cardNum" in onCreate is passed on under the key "pan".
			Intent intent = new Intent(this, UIRzXykTwo.class);
			intent.putExtra("pan", cardNum);
			startActivity(intent);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.rz_verify_get_code:
			sendVerifyCode();
			break;
		case R.id.rz_verify_ok:
			submit();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SessionManager.getInstance().addActivity(this);
		setContentView(R.layout.rz_verification);
		phoneNum = getIntent().getStringExtra("phonenum");
		cardNum = getIntent().getStringExtra("cardNum");

		((TextView) findViewById(R.id.main_head_title)).setText(R.string.rz_verify_title);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		((TextView) findViewById(R.id.rz_verify_phone)).setText(getString(R.string.rz_verify_phone, phoneNum));
		getCodeButton = (Button) findViewById(R.id.rz_verify_get_code);
		getCodeButton.setOnClickListener(this);
		codeEdit = (EditText) findViewById(R.id.rz_verify_code);
		findViewById(R.id.rz_verify_ok).setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		// Dropping queued messages stops the countdown; otherwise a delayed tick would keep
		// updating the button after the screen is destroyed.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
