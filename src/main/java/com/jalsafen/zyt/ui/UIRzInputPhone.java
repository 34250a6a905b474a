/*
 * Collects the phone number registered with a bank card, whose number arrives as the "pan" extra,
 * and submits it for verification. submit checks network and phone format, shows a progress dialog
 * and posts customer number, card number, IC flag and phone from a worker thread. The handler then
 * opens UIRzVerification when terminalCode is "00", or calls finishAll on the SessionManager and
 * opens UIRzResult with a failure reason. The submitting flag stops a second request until the
 * handler replies.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.model.request.TerminalInfo;
import com.jalsafen.utils.parse.ResponseParser;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.SessionManager;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 填写手机号
 */
public class UIRzInputPhone extends Activity implements View.OnClickListener {
	private EditText phoneInput;
	private String cardNumber;
	private boolean submitting = false;



	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.rz_resever_cardnum_phonenum_btn:
			submit();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered with the same SessionManager whose finishAll runs before the result screen
		// opens.
		SessionManager.getInstance().addActivity(this);
		setContentView(R.layout.rz_reserve_cardnum_phonenum);

		initViews();
	}

	/**
	 * 初始化视图
	 */
	private void initViews() {
		cardNumber = getIntent().getStringExtra("pan");
		((TextView) findViewById(R.id.main_head_title)).setText("填写预留手机号");
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(
				UIRzInputPhone.this);
		// Formatting uses the raw extra, before the trim below.
		String str = AppUtils.formatCardNumber(cardNumber);
		((TextView) findViewById(R.id.rz_reserve_cardnum_phone_cardnum))
				.setText(str);

		// Trim only when present, so a missing extra stays null instead of throwing.
		if(TextUtils.isEmpty(cardNumber)) {
		} else {
			cardNumber = cardNumber.trim();
		}

		findViewById(R.id.rz_resever_cardnum_phonenum_btn).setOnClickListener(this);
		phoneInput = (EditText) findViewById(R.id.rz_resever_cardnum_phonenum_phone);
	}

	/**
	 * 提交
	 */
	private void submit() {
		if (!AppUtils.isNetworkConnected(this)) {
			AppUtils.showToast(this,getString(R.string.network_not_connected));
			return;
		}
		if (!validatePhone()) {
			return;
		}
		AppUtils.showProgress(this);
		// Set on the main thread before the worker starts and cleared in handleMessage.
		if (!submitting) {
			submitting = true;
			new Thread() {
				@Override
				public void run() {
					try {
						Map<String, String> params = new HashMap<String, String>();
						params.put("customerNo", AppContext.getCustomerNo());
						params.put("bankCardNo", cardNumber);
						// isIC is TRUE only when the shared card type equals IC_CARD.
						if ("IC_CARD".equals(AppContext.cardType))
							params.put("isIC", "TRUE");
						else
							params.put("isIC", "FALSE");
						params.put("bankPhoneNo",phoneInput.getText().toString());
						String responseString = HttpClient.post(params, AppContext.getAuthKey(), "https://app.payment.example/mes/auth/creditPass");
						TerminalInfo terminalInfo = ResponseParser.parseCreditPass(responseString);
						HandlerUtil.sendMessage(handler, 4097, terminalInfo);
					} catch (Exception ex) {
						HandlerUtil.sendEmptyMessage(handler, 4098);
					}
				}
			}.start();

		}
	}

	/**
	 * Created with the activity on the main thread; every reply clears submitting and dismisses
	 * the progress dialog before branching.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			submitting = false;
			AppUtils.dismissProgress();
			switch (msg.what) {
			case 4097:
				TerminalInfo info1 = (TerminalInfo) msg.obj;
				// "00" moves on to code verification with phone and card number; any other code
				// ends the flow on the result screen, with sn as the reason.
				if ("00".equals(info1.terminalCode)) {
					Intent intent1 = new Intent(UIRzInputPhone.this,UIRzVerification.class);
					intent1.putExtra("phonenum", phoneInput.getText().toString());
					intent1.putExtra("cardNum", cardNumber);
					startActivity(intent1);
				} else {
					Intent intent2 = new Intent(UIRzInputPhone.this,UIRzResult.class);
					SessionManager.getInstance().finishAll();
					intent2.putExtra("failReason", info1.sn);
					startActivity(intent2);
				}
				break;
			case 4098:
				Intent intent3 = new Intent(UIRzInputPhone.this, UIRzResult.class);
				// Transport or parse failures reach the result screen with an empty reason.
				intent3.putExtra("failReason", "");
				SessionManager.getInstance().finishAll();
				startActivity(intent3);
				break;
			}
		}
	};

	/**
	 * 检验手机号
	 */
	private boolean validatePhone() {
		// True only for a non-empty value that AppUtils.isMobileNumber accepts; otherwise a toast
		// names the problem.
		if (TextUtils.isEmpty(phoneInput.getText().toString())) {
			AppUtils.showToast(UIRzInputPhone.this,"请填写手机号");
		} else if (!AppUtils.isMobileNumber(phoneInput.getText().toString())) {
			AppUtils.showToast(UIRzInputPhone.this,"请正确填写手机号");
		} else {
			return true;
		}
		return false;
	}
}
