/*
 * Collects a credit card number, typed or read by the current card reader, checks it with the
 * card-check service and opens CCPBInputAmount for an accepted credit card. The reader path opens
 * the device search screen when a Bluetooth reader is not connected (request 200), then the swipe
 * screen (request 51), whose number is read back from AppContext.creditCardNo into the field. OK
 * stores the trimmed number in AppContext.cardNo and selectedPan before the background check reads
 * cardNo; the handler then sets isCreditCard and bankName and moves on.
 */
package com.jalsafen.zyt.ui.common;

import android.annotation.SuppressLint;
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
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.utils.parse.ResponseParser;
import com.jalsafen.utils.phone.response.ResponseCardInfoBean;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.constant.DeviceType;

import java.util.HashMap;
import java.util.Map;

/**
 * 添加信用卡. The card number is typed or read by the reader's swipe screen (businessType 51 with
 * flags 12345, which leaves the number in AppContext.creditCardNo); the card is then checked as
 * in CCPBMain and the repayment amount page is opened.
 */
public class CCPBAddOneCard extends Activity implements View.OnClickListener {

	private EditText cardNoEdit;

	/**
	 * True while a check runs; it blocks a second check until the handler receives the result.
	 */
	private boolean requesting = false;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			AppUtils.dismissProgress();
			requesting = false;
			switch (msg.what) {
			case 4098: {// 判断卡的类别(借记或贷记)
				ResponseCardInfoBean bean = (ResponseCardInfoBean) msg.obj;
				// resultCode must be the string "true"; anything else shows the server's message.
				if ("true".equals(bean.resultCode)) {
					// Only card types "Y" and "YB" continue, and isCreditCard is true only for
					// "YB"; "D" asks for a credit card swipe and any other type is reported as an
					// unsupported bank.
					if ("Y".equals(bean.cardType) || "YB".equals(bean.cardType)) {
						AppContext.isCreditCard = "YB".equals(bean.cardType);
						AppContext.bankName = bean.bankName;
						startActivity(new Intent(CCPBAddOneCard.this, CCPBInputAmount.class));
						finish();
					} else if ("D".equals(bean.cardType)) {// 请刷卡获取卡类型
						AppUtils.showToast(CCPBAddOneCard.this, getString(R.string.please_swip_creditcard));
					} else {
						AppUtils.showToast(CCPBAddOneCard.this, getString(R.string.not_support_bank));
					}
				} else {
					AppUtils.showToast(CCPBAddOneCard.this, bean.message);
				}
				break;
			}
			case 4099:
				AppUtils.showToast(CCPBAddOneCard.this, getString(R.string.get_card_error));
				break;
			}
		}
	};

	/**
	 * 刷卡前判断该卡能不能刷
	 */
	private void checkBankCard() {
		if (!AppUtils.isNetworkAvailable(this)) {// 网络不可用
			AppUtils.showToast(this, getString(R.string.network_not_connected));
		} else if (!requesting) {
			requesting = true;
			AppUtils.showProgress(this);
			new Thread() {
				public void run() {
					try {
						Map<String, String> map = new HashMap<String, String>();
						map.put("operatorCode", AppContext.getOperatorCode());
						map.put("businessType", "0");
						// Reads the number stored by onClick, so that assignment must come before
						// checkBankCard.
						map.put("bankCardNo", AppContext.cardNo);
						String result = HttpClient.postSigned(map, AppContext.getSignKey(),
								"https://app.cardpay.example/customerapp/bankCard/bankCardNoCheck");
						HandlerUtil.send(handler, 4098, ResponseParser.parseCardInfo(result));
					} catch (Exception e) {
						// Any failure, parsing included, becomes 4099, which shows a generic card
						// error and clears requesting.
						HandlerUtil.sendEmpty(handler, 4099);
					}
				}
			}.start();
		}
	}

	/** 打开刷卡界面，只读取信用卡卡号 */
	private void openSwipeScreen() {
		Class<?> swipeScreen = IshuaFunc.swipeScreen();
		if (swipeScreen != null) {
			// Cleared so a cancelled swipe leaves it empty and onActivityResult does not put an
			// old number in the field.
			AppContext.creditCardNo = null;
			Intent intent = new Intent(this, swipeScreen);
			intent.putExtra("businessType", 51);
			intent.setFlags(12345);
			startActivityForResult(intent, 51);
		}
	}

	/** 连接刷卡器，已连接则直接刷卡 */
	private void connectDevice() {
		// An ME11 reader must already be connected; it is not connected from this screen, only a
		// toast is shown.
		if (AppContext.getDeviceType() == DeviceType.ME11 && !AppContext.deviceConnected) {
			AppUtils.showToast(this, getString(R.string.connect_device_tips));
			return;
		}
		Class<?> searchScreen = IshuaFunc.searchScreen();
		// A null search screen or an already connected reader goes straight to swiping; otherwise
		// swiping starts from onActivityResult after the search screen returns RESULT_OK.
		if (searchScreen != null && !AppUtils.isDeviceConnected(AppContext.getDeviceType())) {
			Intent i = new Intent(this, searchScreen);
			i.putExtra("REQUEST_CODE", 200);
			startActivityForResult(i, 200);
		} else {
			openSwipeScreen();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 200 && resultCode == RESULT_OK) {
			openSwipeScreen();
		} else if (requestCode == 51 && !TextUtils.isEmpty(AppContext.creditCardNo)) {
			cardNoEdit.setText(AppContext.creditCardNo);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.ccpb_add_swipe:
			connectDevice();
			break;
		case R.id.ccpb_add_ok:
			String cardNo = cardNoEdit.getText().toString().trim();
			if (TextUtils.isEmpty(cardNo)) {
				AppUtils.showToast(this, getString(R.string.ccpb_add_card_empty));
			} else {
				AppContext.cardNo = cardNo;
				AppContext.selectedPan = cardNo;
				checkBankCard();
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ccpb_add_card);
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.ccpb_add_card_title);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.ccpb_add_swipe).setOnClickListener(this);
		findViewById(R.id.ccpb_add_ok).setOnClickListener(this);
		cardNoEdit = (EditText) findViewById(R.id.ccpb_add_card_no);
	}

	@Override
	protected void onPause() {
		// Closes a progress dialog left by a pending check when the screen leaves the foreground.
		AppUtils.dismissProgress();
		super.onPause();
	}
}
