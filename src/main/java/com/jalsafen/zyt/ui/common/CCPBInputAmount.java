/*
 * Takes the repayment amount for the card in AppContext.cardNo, validates it and copies the amount
 * and card data into AppContext for the swipe screen. It then opens the current reader's swipe
 * screen with businessType 51, connecting a Bluetooth reader first through its search screen
 * (request 200). The card number is read once in onCreate, so AppContext.cardNo must be set before
 * this screen starts.
 */
package com.jalsafen.zyt.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.constant.DeviceType;

/**
 * 信用卡还款金额输入. The credit card chosen in CCPBMain / CCRHistory is in AppContext.cardNo and
 * bankName. A valid amount is stored in AppContext, the reader is connected (through its Bluetooth
 * search screen if needed) and its swipe screen is opened with businessType 51.
 */
public class CCPBInputAmount extends Activity implements View.OnClickListener {

	private EditText amountEdit;

	/**
	 * Card number captured from AppContext.cardNo in onCreate; later changes to cardNo do not
	 * reach it.
	 */
	private String creditCardPan;

	/**
	 * Device types with no swipe screen say the reader lacks the function.
	 */
	private void openSwipeScreen() {
		Class<?> swipeScreen = IshuaFunc.swipeScreen();
		if (swipeScreen != null) {
			Intent intent = new Intent(this, swipeScreen);
			intent.putExtra("businessType", 51);
			startActivity(intent);
			// This screen closes once the swipe screen is open, so going back from there skips it.
			finish();
		} else {
			AppUtils.showToast(this, getString(R.string.ishua_not_support));
		}
	}

	/** 连接刷卡器，已连接则直接刷卡 */
	private void connectDevice() {
		String amount = amountEdit.getText().toString();
		// Digits with at most two decimals pass: "100" and "12.5" pass, while "12.", ".5" and
		// "1.234" fail; "0.00" matches the pattern but fails the zero test.
		if (!amount.matches("^[0-9]+(\\.[0-9]{1,2})?$") || Double.parseDouble(amount) == 0.0) {
			amountEdit.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
			return;
		}
		if (!AppUtils.isNetworkAvailable(this)) {
			AppUtils.showNetworkTip(this);
			return;
		}
		// AppContext is filled before the device checks, so these values stay set even when the
		// ME11 check or the search screen stops the flow here.
		AppContext.amount = amount;
		AppContext.tradeAmount = AppUtils.formatAmount(amount);
		// 实际到账金额
		AppContext.ccpbAmount = amount;
		AppContext.creditCardNo = creditCardPan;
		AppContext.maskedCreditCardNo = AppUtils.maskCardNumber(creditCardPan);
		// 48域: 还款的信用卡卡号
		AppContext.additionalData = creditCardPan;

		if (AppContext.getDeviceType() == DeviceType.ME11 && !AppContext.deviceConnected) {
			AppUtils.showToast(this, getString(R.string.connect_device_tips));
			return;
		}
		Class<?> searchScreen = IshuaFunc.searchScreen();
		if (searchScreen != null && !AppUtils.isDeviceConnected(AppContext.getDeviceType())) {
			Intent i = new Intent(this, searchScreen);
			i.putExtra("REQUEST_CODE", 200);
			startActivityForResult(i, 200);
		} else {
			openSwipeScreen();
		}
	}

	private void initViews() {
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.tool_xykhk_title);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.ccpb_input_ok).setOnClickListener(this);

		((TextView) findViewById(R.id.ccpb_input_bank)).setText(AppContext.bankName);
		((TextView) findViewById(R.id.ccpb_input_card)).setText(AppUtils.formatCardNo(creditCardPan));
		amountEdit = (EditText) findViewById(R.id.ccpb_input_amount);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed connection opens no swipe screen and this screen stays open.
		if (requestCode == 200 && resultCode == RESULT_OK) {
			openSwipeScreen();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.ccpb_input_ok:
			connectDevice();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ccpb_input_amount);
		creditCardPan = AppContext.cardNo;
		initViews();
	}
}
