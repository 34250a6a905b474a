/*
 * Drives an audio card reader in two stages, reading the card and then taking the PIN, and either
 * returns the card number to the caller or opens the trade screen. Each reader callback posts a
 * message to the handler, which runs the next step on the screen's thread: 54 leads to PIN entry,
 * 200 to the trade screen, and -100 shows an error. The read callback stores cardData, and
 * onCardRead and openTradeScreen read it later. controller(), deviceType() and tradeScreen() are
 * protected hooks that a subclass can override to pair another reader with another trade screen.
 */
package com.jalsafen.zyt.bbpos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.bbpos.BBPOSListener;
import com.bbpos.M1210Controller;
import com.lefu8.jtf.R;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.ui.common.ConsumeScreen;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.constant.DeviceType;

import java.util.Hashtable;

/**
 * 刷卡并输入密码(M1210 audio reader). Reads the card and the PIN for businessType 21 (consume) and
 * hands them to BBPOSTrading in the extras "pinData" (TLV), "pinblock", "ICFlag" and
 * "field55ForSign"; businessType 71 returns the card number to the caller with result 4098.
 */
public class BBPOSSwipAndPIN extends Activity implements View.OnClickListener {

	/**
	 * Only 71 and 21 are told apart; any other value gets the consume layout, but openTradeScreen
	 * then just closes the screen.
	 */
	private int businessType;

	private TextView headTitle;

	private ImageView magneticCardImage;

	/** 读卡结果 */
	private Hashtable<String, String> cardData;

	/**
	 * Created as an Activity field, so it handles messages on the main thread, whatever thread the
	 * reader calls back on.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// An error shows a toast-style message and leaves the screen open; a null text becomes
			// an empty message.
			case -100:
				AppUtils.showMessage(BBPOSSwipAndPIN.this, msg.obj == null ? "" : (String) msg.obj);
				break;
			// The card has been read.
			case 54:
				onCardRead();
				break;
			// The PIN block has been entered.
			case 200:
				openTradeScreen((String) msg.obj);
				break;
			default:
				break;
			}
		}
	};

	protected M1210Controller controller() {
		return AppContext.m1210Controller;
	}

	protected DeviceType deviceType() {
		return DeviceType.M1210;
	}

	protected Class<?> tradeScreen() {
		return BBPOSTrading.class;
	}

	private void initViews() {
		magneticCardImage = (ImageView) findViewById(R.id.magnetic_card_img);
		findViewById(R.id.ic_card_img).setVisibility(View.INVISIBLE);
		findViewById(R.id.hand).setVisibility(View.GONE);
		headTitle = (TextView) findViewById(R.id.main_head_title);
		headTitle.setText(getString(R.string.plz_swipe));
		TextView swipPrompt = (TextView) findViewById(R.id.small_label);
		swipPrompt.setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		// With no extra given, the screen runs as consume (21).
		businessType = getIntent().getIntExtra("businessType", 21);
		if (businessType == 71) {
			// 读取刷卡信息
			findViewById(R.id.amount_layout).setVisibility(View.GONE);
		} else {
			// 消费
			swipPrompt.setText(getString(R.string.consume_));
			((TextView) findViewById(R.id.amount_title)).setText(getString(R.string.consume_amount));
			((TextView) findViewById(R.id.amount_value)).setText(AppContext.amount);
		}
		// The card image slides from 0.9 of its width left to one width right, every 2000 ms.
		TranslateAnimation ani = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -0.90f, Animation.RELATIVE_TO_SELF, 1f,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		ani.setDuration(2000);
		ani.setRepeatCount(Animation.INFINITE);
		magneticCardImage.startAnimation(ani);
	}

	private void readCard() {
		// Read-only passes twelve zeros as the amount; consume passes AppContext.amount after
		// AppUtils.convertAmount.
		String amount = businessType == 71 ? "000000000000" : AppUtils.convertAmount(AppContext.amount);
		controller().readCard(amount, new BBPOSListener() {

			@Override
			public void onResult(Hashtable<String, String> data) {
				// Stored before posting 54, so onCardRead finds the data when the handler runs it.
				cardData = data;
				HandlerUtil.sendMessage(handler, 54);
			}

			@Override
			public void onError(int errCode, String errMsg) {
				AppLogger.info("readCard,err:" + errCode + "," + errMsg);
				// The text is the device-error string filled with the code tag, followed by the
				// reader's error code.
				HandlerUtil.sendMessage(handler, -100, getString(R.string.error_call_dev, ":E39#") + errCode);
			}
		});
	}

	private void onCardRead() {
		String pan = cardData.get("pan");
		AppContext.pan = pan;
		if (businessType == 71) {
			// 读取刷卡信息: the PAN goes back to the caller with result code 4098.
			Intent resultIntent = new Intent();
			resultIntent.putExtra("pan", pan);
			setResult(4098, resultIntent);
			// Reset here because no PIN stage follows in read-only mode.
			AppUtils.resetDevice(deviceType());
			finish();
			return;
		}
		AppContext.track2 = cardData.get("track2");
		AppContext.random = cardData.get("random");
		// Only the masked number is shown on screen; the full number stays in AppContext.pan.
		AppContext.cardNo = AppUtils.maskCardNumber(pan);
		magneticCardImage.clearAnimation();
		magneticCardImage.setVisibility(View.GONE);
		headTitle.setText(getString(R.string.plz_enter_pin));
		((TextView) findViewById(R.id.card_number1)).setText(AppContext.cardNo);
		controller().inputPin(pan, new BBPOSListener() {

			@Override
			public void onResult(Hashtable<String, String> data) {
				// The PIN block travels as msg.obj to openTradeScreen.
				HandlerUtil.sendMessage(handler, 200, data.get("pinBlock"));
			}

			@Override
			public void onError(int errCode, String errMsg) {
				AppLogger.info("input pin err:" + errCode);
				HandlerUtil.sendMessage(handler, -100, getString(R.string.error_call_dev, ":E44#") + errCode);
			}
		});
	}

	private void openTradeScreen(String pinBlock) {
		// Read-only never gets here, since onCardRead returns early for 71.
		if (businessType == 21) {
			Intent intent = new Intent(this, tradeScreen());
			// "pinData" carries the TLV of an IC card, "ICFlag" is Y for IC cards.
			intent.putExtra("pinData", cardData.get("TLV"));
			intent.putExtra("pinblock", pinBlock);
			intent.putExtra("ICFlag", cardData.get("ICFlag"));
			// The same TLV goes out under both pinData and field55ForSign.
			intent.putExtra("field55ForSign", cardData.get("TLV"));
			startActivity(intent);
		}
		finish();
	}

	private void cancelAndExit() {
		AppUtils.showMessage(this, getString(R.string.user_cancle));
		AppUtils.resetDevice(deviceType());
		// Consume returns to ConsumeScreen; read-only just closes without setResult, so the caller
		// gets the default canceled result.
		if (businessType == 21) {
			startActivity(new Intent(this, ConsumeScreen.class));
		}
		finish();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.main_head_back) {
			cancelAndExit();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display on while the user swipes and types the PIN.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.ldswipcard_layout);
		initViews();
		// Must follow initViews, which sets businessType; readCard uses it to choose the amount.
		readCard();
	}

	@Override
	protected void onDestroy() {
		// Drops any pending reader message so that none is handled after the screen is gone.
		handler.removeCallbacksAndMessages(null);
		handler = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back runs the same cancel path as the header button.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			cancelAndExit();
			// Returning true consumes Back, so the default handling does not also finish the
			// screen.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
