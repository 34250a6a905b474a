/*
 * Sends one card payment request and shows its outcome, then hands a successful payment to
 * BBPOSSign for the signature. onCreate builds the JSON body into send_Data from the intent's PIN
 * block, chip TLV and IC flag. startTrading then checks network and device, starts a 60-second
 * countdown and posts the body from a worker thread. The parsed reply or error reaches
 * tradeHandler on the main thread, which launches signing, switches to initialization or calls
 * showFailure; the countdown's end also calls showFailure.
 */
package com.jalsafen.zyt.bbpos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.model.PayResult;
import com.jalsafen.utils.parse.ResponseParser;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.ui.common.ConsumeScreen;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.constant.DeviceType;
import com.jalsafen.zyt.util.constant.ErrorCategory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BBPOSTrading extends Activity implements View.OnClickListener {

	private TradingCountDownTimer countDownTimer;
	private TextView titleTxt; // 标题
	private RelativeLayout resultLayout; // 交易结果底图
	private TextView countDownTxt; // 倒记时提示
	private TextView secondsTxt; // 倒计时秒数
	private TextView secondLabelTxt; // 秒后退出提示
	private Button actionBtn; // 按钮
	private TextView failLabelTxt; // 失败提示
	private TextView failReasonTxt; // 失败原因
	private ImageView resultImg; // 交易结果图片

	private String cardType = "";
	/**
	 * Set true when a request goes out and false on the failure paths.
	 */
	private boolean isTrading = true;
	/**
	 * JSON body built once in onCreate; stays null if building it throws.
	 */
	private String send_Data = null;
	private String rrn;
	private String field55;
	private String uniqueSrc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transaction_layout);
		initViews();
		// The "pinData" extra carries the chip TLV, not the PIN.
		String tlv = getIntent().getStringExtra("pinData");// TLV
		String pinblock = getIntent().getStringExtra("pinblock");// PIN
		cardType = getIntent().getStringExtra("ICFlag");
		field55 = getIntent().getStringExtra(
				"field55ForSign");
		AppLogger.info("FLOSG---" + cardType + "-----TLV----" + (TextUtils.isEmpty(tlv) ? "" : "******")
				+ "----PINBLOK---" + (TextUtils.isEmpty(pinblock) ? "" : "******")
				+ "field55ForSign---" + (TextUtils.isEmpty(field55) ? "" : "******"));
		// The body is built before startTrading so the worker thread reads a finished send_Data.
		buildTradeRequest(cardType, pinblock, tlv);
		startTrading();
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops the timer from updating views after the activity is gone.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		super.onDestroy();
	}

	private void startTrading() {
		if (AppUtils.isNetworkAvailable(this)) {
			if (AppContext.deviceConnected) {
				// 60,000 ms in all with a tick every 1,000 ms; onTick shows whole seconds left,
				// e.g. 59,400 ms shows 59.
				countDownTimer = new TradingCountDownTimer(60 * 1000, 1000);
				countDownTimer.start();
				isTrading = true;
				new Thread() {
					public void run() {
						try {
							// sendTradeRequest starts another thread, so this catch covers only
							// starting it; network errors are reported from inside that thread.
							sendTradeRequest();
						} catch (Exception e) {
							HandlerUtil
									.sendMessage(tradeHandler,
											-100,
											":T46");
						}
					};
				}.start();
			} else {
				isTrading = false;
				showFailure(getString(R.string.device_out));
			}
		} else {
			isTrading = false;
			showFailure(getString(R.string.network_not_connected));
		}
	}

	class TradingCountDownTimer extends CountDownTimer {
		public TradingCountDownTimer(long m, long i) {
			super(m, i);
		}

		@Override
		public void onFinish() {
			secondsTxt.setText("0");
			if (countDownTimer != null) {
				countDownTimer.cancel();
			}
			showFailure(getString(
					R.string.error_operator_timeout,
					getString(R.string.error_net)));
		}

		@Override
		public void onTick(long m) {
			long seconds = m / 1000;
			secondsTxt.setText(String.valueOf(seconds));
		}
	}

	Handler tradeHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100:
				// Success needs both the response status and the business code to be "00".
				PayResult res = (PayResult) msg.obj;
				if (countDownTimer != null) {
					countDownTimer.cancel();
				}
				String rspCode = res.status;
				String err = "";
				if ("00".equals(rspCode)) {
					String busiCode = res.code;
					if ("00".equals(busiCode)) {
						AppContext.tradeSucceeded = true;
						rrn = res.retrievalReferenceNumber; // retrievalReferenceNumber
						AppLogger.info("retrievalReferenceNumber---="+ rrn);
						uniqueSrc = res.transSource;
						AppLogger.info("BBPOS-TRANS_SUCC-------");
						Intent signIt = new Intent(BBPOSTrading.this,
								BBPOSSign.class);
						signIt.putExtra("retrievalReferenceNumber", rrn);
						// The signing source is transSource followed by the RRN; BBPOSSign
						// hex-decodes it and XORs its first two 4-byte halves into the canvas
						// code.
						signIt.putExtra(
								"uniqueSrc",
								uniqueSrc
										+ rrn);
						signIt.putExtra("field55ForSign", field55);
						signIt.putExtra("card_type", cardType);
						BBPOSTrading.this.startActivity(signIt);
						BBPOSTrading.this.finish();
					} else {
						if (!TextUtils.isEmpty(res.exCode)) {
							AppLogger.info("result.exCode---" + res.exCode);
							// exCode "08" sends the user to InitializationBBPOS instead of showing
							// an error.
							if ("08".equals(res.exCode)) {
								Intent i = new Intent(BBPOSTrading.this,
										InitializationBBPOS.class);
								BBPOSTrading.this.startActivity(i);
								BBPOSTrading.this.finish();
								return;
							} else {
								// The message comes from exCode first, then from the business code
								// in the TRANS category.
								err = AppContext.errorMessages.get(res.exCode);
								if (TextUtils.isEmpty(err)) {
									err = AppContext.errorMessages.getMessage(busiCode,
											ErrorCategory.TRANS);
								}
							}
						} else {
							err = AppContext.errorMessages.getMessage(busiCode,
									ErrorCategory.TRANS);
						}
						// obj is non-null here, and an empty err falls back to showFailure's
						// default text.
						showFailure(msg.obj == null ? "" : err);
					}
				} else {
					// A non-"00" status shows the status and the server message joined by a colon.
					showFailure(rspCode + ":" + res.message);
				}
				return;
			case -100:
				AppUtils.showMessage(BBPOSTrading.this, "交易失败E00");
				showFailure("交易失败E00");
				return;
			// an HTTP failure ends the wait with its message
			case 32:
				showFailure(((ApiException) msg.obj).getMessage());
				return;
			default:
				break;
			}
		}
	};

	private void buildTradeRequest(String iCFlag, String pinBlock, String tlv) {
		JSONObject data = new JSONObject();
		// Chip cards ("Y") send TLV with location, uuid and mcc but no amount or track2. Other
		// cards send amount, track2, random and an empty TLV.
		if ("Y".equals(iCFlag)) {
			try {
				data.put("posCati", AppContext.getPosCati());
				data.put("shopNo", AppContext.getShopNo());
				// A null or empty PIN block is sent as "".
				data.put("pin", TextUtils.isEmpty(pinBlock) ? "" : pinBlock);
				data.put("ICFlag", iCFlag);
				data.put("TLV", tlv);
				if (TextUtils.isEmpty(AppContext.getLocation())) {
					data.put("loc", "");
				} else {
					data.put("loc", AppContext.getLocation());
				}
				data.put("uuid", AppContext.getUuid());
				data.put("mcc", AppContext.mcc);
				send_Data = data.toString();
				AppLogger.info("");
			} catch (JSONException err) {
				AppLogger.error("creatDATA--IC-"+ err);
			}
		} else {
			try {
				String rp = TextUtils.isEmpty(pinBlock) ? "" : pinBlock;
				data.put("posCati", AppContext.getPosCati());
				data.put("shopNo", AppContext.getShopNo());
				data.put("pin", rp);
				data.put("ICFlag", iCFlag);
				data.put("amount", AppContext.amount);
				data.put("track2", AppContext.track2);
				data.put("uuid", AppContext.getUuid());
				data.put("TLV", "");
				if (TextUtils.isEmpty(AppContext.getLocation())) {
					data.put("loc", "");
				} else {
					data.put("loc", AppContext.getLocation());
				}
				data.put("mcc", AppContext.mcc);
				data.put("random", AppContext.random);
				send_Data = data.toString();
			} catch (Exception err) {
				AppLogger.error("creatDATA-MR--" + err);
			}
		}
	}

	private void initViews() {
		titleTxt = (TextView) findViewById(R.id.title);
		resultLayout = (RelativeLayout) findViewById(R.id.content);

		countDownTxt = (TextView) findViewById(R.id.count_down);
		secondsTxt = (TextView) findViewById(R.id.second);
		secondLabelTxt = (TextView) findViewById(R.id.secondLabel);

		actionBtn = (Button) findViewById(R.id.swipe_continue);
		actionBtn.setOnClickListener(BBPOSTrading.this);
		failLabelTxt = (TextView) findViewById(R.id.fail_label);
		failReasonTxt = (TextView) findViewById(R.id.fail_reason);

		resultImg = (ImageView) findViewById(R.id.transaction_result);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Returns to ConsumeScreen and sets the current device to M1210.
		case R.id.swipe_continue:
				startActivity(new Intent(BBPOSTrading.this,
						ConsumeScreen.class));
				AppUtils.setCurrentDevice(DeviceType.M1210);
				this.finish();
			break;
		default:
			break;
		}
	}

	/**
	 * A null or empty reason becomes the default text. The method cancels the timer, marks the
	 * order list for refresh and switches the layout to the failure view.
	 */
	private void showFailure(String reason) {
		if (TextUtils.isEmpty(reason)) {
			reason = "交易失败 server err";
		}
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		AppContext.refreshOrderList = true;
		isTrading = false;
		resultLayout.setBackgroundResource(R.drawable.check_blank_bg);
		countDownTxt.setVisibility(View.GONE);
		secondsTxt.setVisibility(View.GONE);
		secondLabelTxt.setVisibility(View.GONE);
		actionBtn.setVisibility(View.VISIBLE);
		resultImg.setVisibility(View.VISIBLE);
		titleTxt.setText(getString(R.string.transaction_error));
		actionBtn.setText(R.string.btn_continue_swipe);
		failLabelTxt.setVisibility(View.VISIBLE);
		failReasonTxt.setVisibility(View.VISIBLE);
		resultImg.setImageResource(R.drawable.wrong);
		failReasonTxt.setText(reason);
	}

	/**
	 * Posts oc, pm, lk and the body as da. An ApiException goes to tradeHandler as 32 with the
	 * exception, and any other error is logged and sent as -100.
	 */
	private void sendTradeRequest() {
		new Thread() {
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("oc", AppContext.getOc());
					params.put("pm", AppContext.getPm());
					params.put("lk", AppContext.getLoginKey());
					params.put("da", send_Data);
					String responseBody = HttpClient.post(
							params, AppContext.getLoginKey(),
							"https://api.pay.example/mes/bb/tr");
					PayResult res = ResponseParser
							.parsePayResult(responseBody);
					HandlerUtil.sendMessage(tradeHandler,
							100, res);
				} catch (ApiException e) {
					HandlerUtil.sendMessage(tradeHandler,
							32, e);
				} catch (Exception e) {
					AppLogger.error("final err,", e);
					HandlerUtil.sendMessage(tradeHandler,
							-100);
				}
			}
		}.start();
	}

}
