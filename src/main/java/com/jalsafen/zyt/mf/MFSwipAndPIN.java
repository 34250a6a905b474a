/*
 * Drives one card trade on the MF reader through a chain of asynchronous steps. onCreate reads the
 * card, and the read result returns through the handler as message 54. onCardRead then either ends
 * early (flags 12345, type 71, a mismatched void card) or asks for the PIN; message 200 fetches
 * and raises the batch and trace numbers kept in the reader, and message 300 opens the trade
 * screen for businessType. Each reader listener only stores values into the static AppContext
 * fields and posts a message, so all screen work happens in handleMessage. Any error posts -100,
 * which shows a message and leaves the chain stopped on this screen.
 */
package com.jalsafen.zyt.mf;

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

import com.lefu8.jtf.R;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.iso8583.util.HexUtil;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.ui.UINavi;
import com.jalsafen.zyt.ui.common.ConsumeScreen;
import com.jalsafen.zyt.ui.common.OrderScreen;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.constant.DeviceType;
import com.jalsafen.zyt.util.constant.EntryMode;
import com.mf.mpos.lefu.CardInfo;
import com.mf.mpos.lefu.GetUserDataListener;
import com.mf.mpos.lefu.InputPinListener;
import com.mf.mpos.lefu.ReadCardListener;
import com.mf.mpos.lefu.SetUserDataListener;

/**
 * 刷卡并输入密码(MF). Reads the card and the PIN on the MF reader for the caller's businessType
 * (21 consume, 31 void, 41 balance, 51 repayment, 61 recharge, 71 card number only), raises the
 * trace number kept in the reader and opens the trade screen. Flags 12345 only read the credit
 * card number for repayment.
 */
public class MFSwipAndPIN extends Activity implements View.OnClickListener {

	/**
	 * Set from the intent in initViews and then read by every later step to choose the prompts,
	 * the transaction type sent to the reader, the branch in onCardRead and the next screen.
	 */
	private int businessType;

	private TextView headTitle;

	private TextView cardNumberView;

	private ImageView magneticCardImage;

	/**
	 * Created without an explicit looper, so it is bound to the looper of the thread that builds
	 * the activity and handleMessage runs there; the reader listeners touch no views and only post
	 * what codes here.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Shared error path for every step: it only shows the text, so nothing is retried and
			// the user leaves with back or the header button.
			case -100:
				AppUtils.showMessage(MFSwipAndPIN.this, msg.obj == null ? "" : (String) msg.obj);
				break;
			// The card has been read.
			case 54:
				onCardRead();
				break;
			// Posted by requestPin once a PIN block has been stored.
			case 200:
				fetchTerminalData();
				break;
			// Posted only after the raised trace number was written back to the reader
			// successfully, so a failed write never opens the trade screen.
			case 300:
				openNextScreen();
				break;
			default:
				break;
			}
		}
	};

	private void initViews() {
		magneticCardImage = (ImageView) findViewById(R.id.magnetic_card_img);
		findViewById(R.id.ic_card_img).setVisibility(View.INVISIBLE);
		findViewById(R.id.hand).setVisibility(View.GONE);
		headTitle = (TextView) findViewById(R.id.main_head_title);
		headTitle.setText(getString(R.string.plz_swipe));
		TextView swipPrompt = (TextView) findViewById(R.id.small_label);
		swipPrompt.setVisibility(View.VISIBLE);
		TextView amountTitle = (TextView) findViewById(R.id.amount_title);
		TextView amountValue = (TextView) findViewById(R.id.amount_value);
		cardNumberView = (TextView) findViewById(R.id.card_number1);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		// With no extra given, the screen runs as consume (21).
		businessType = getIntent().getIntExtra("businessType", 21);
		if (businessType == 31) {
			// 撤销
			swipPrompt.setText(getString(R.string.repeal_));
			amountTitle.setText(getString(R.string.repeal_amount));
			amountValue.setText(AppContext.amount);
		} else if (businessType == 21) {
			// 消费
			swipPrompt.setText(getString(R.string.consume_));
			amountTitle.setText(getString(R.string.consume_amount));
			amountValue.setText(AppContext.amount);
		} else if (businessType == 41) {
			// 余额查询
			swipPrompt.setText(getString(R.string.balance_));
			amountTitle.setVisibility(View.GONE);
			amountValue.setVisibility(View.GONE);
		} else if (businessType == 51) {
			// 信用卡还款
			swipPrompt.setText(getString(R.string.tool_function_sub_title1));
			findViewById(R.id.tip).setVisibility(View.GONE);
			findViewById(R.id.help_layout_11).setVisibility(View.GONE);
			// Flags 12345 on the launching intent select the repayment card-number mode, which
			// hides the amount; otherwise the repayment card and amounts chosen before this screen
			// are shown.
			if (12345 == getIntent().getFlags()) {
				findViewById(R.id.amount_layout).setVisibility(View.GONE);
				headTitle.setText(getString(R.string.tool_function_sub_title2));
			} else {
				headTitle.setText(getString(R.string.tool_function_sub_title3));
				((TextView) findViewById(R.id.card_title1)).setText(R.string.content_sub_title1);
				cardNumberView.setText(AppContext.maskedCreditCardNo);
				amountTitle.setText(getString(R.string.ccpb_edit_text_tips_1));
				amountValue.setText(AppContext.amount);
				findViewById(R.id.ccpb_amount_title).setVisibility(View.VISIBLE);
				TextView ccpbAmount = (TextView) findViewById(R.id.ccpb_amount_value);
				ccpbAmount.setVisibility(View.VISIBLE);
				ccpbAmount.setText(AppContext.ccpbAmount);
			}
		} else if (businessType == 61) {
			// 手机话费充值
			swipPrompt.setText(getString(R.string.tool_cz_title));
			findViewById(R.id.tip).setVisibility(View.GONE);
			findViewById(R.id.help_layout_11).setVisibility(View.GONE);
			amountTitle.setText(getString(R.string.phoneno_title));
			amountValue.setText(AppContext.rechargePhone);
			((TextView) findViewById(R.id.card_title1)).setText(R.string.cz_amount_title);
			cardNumberView.setText(AppContext.rechargeAmount);
			TextView cardTitle = (TextView) findViewById(R.id.card_title);
			cardTitle.setVisibility(View.VISIBLE);
			cardTitle.setText(R.string.acturl_amount_title);
			TextView cardNumber = (TextView) findViewById(R.id.card_number);
			cardNumber.setVisibility(View.VISIBLE);
			cardNumber.setText(AppContext.amount);
		} else if (businessType == 71) {
			// 读取刷卡信息
			findViewById(R.id.amount_layout).setVisibility(View.GONE);
		}
	}

	private void startSwipAnimation() {
		// The card image slides from 0.9 of its width left to one width right, every 2000 ms.
		TranslateAnimation ani = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -0.90f, Animation.RELATIVE_TO_SELF, 1f,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		ani.setDuration(2000);
		ani.setRepeatCount(Animation.INFINITE);
		ani.setRepeatMode(TranslateAnimation.RESTART);
		magneticCardImage.startAnimation(ani);
	}

	private void readCard() {
		// Balance query, read-only mode and the repayment card-number mode send twelve zeros.
		if (12345 == getIntent().getFlags() || businessType == 41 || businessType == 71) {
			// This overwrites the shared AppContext.tradeAmount, so any later screen reading it
			// also sees twelve zeros for these modes.
			AppContext.tradeAmount = "000000000000";
		}
		// Void and balance query send their own transaction type (9C); every other type sends 00.
		String transType = businessType == 31 ? "20" : businessType == 41 ? "30" : "00";
		AppContext.mfController.MfreadCard(AppContext.tradeAmount, transType, new ReadCardListener() {

			@Override
			public void onReadCardSucc(CardInfo cardInfo) {
				// Only IC cards refresh field55 with the hex of the chip data; for a magnetic card
				// field55 is left as an earlier trade set it.
				AppContext.cardType = cardInfo.isICCard() ? "IC_CARD" : "MAGNETIC_CARD";
				AppLogger.info("onReadCardSucc,cardType:" + AppContext.cardType);
				AppContext.track2 = cardInfo.getTrack2();
				AppContext.pan = cardInfo.getPan();
				AppContext.expiryDate = cardInfo.getExpiryDate();
				AppContext.cardSequenceNumber = cardInfo.getCardSeqNo();
				if (cardInfo.isICCard()) {
					AppContext.field55 = HexUtil.toHex(cardInfo.getICCardData());
				}
				HandlerUtil.sendMessage(handler, 54);
			}

			@Override
			public void onError(int errCode, String errMsg) {
				AppLogger.info("readCard,err:" + errCode + "," + errMsg);
				// The text is the formatted error string for ":E39#" followed by the reader's
				// numeric code, so code 5 ends in "5".
				HandlerUtil.sendMessage(handler, -100, getString(R.string.error_call_dev, ":E39#") + errCode);
			}
		}, 60000);
	}

	private void onCardRead() {
		// The flags test comes first, so flags 12345 wins over any businessType, including 71;
		// that mode stores the read PAN as the repayment card number and closes without asking for
		// a PIN.
		if (12345 == getIntent().getFlags()) {// 从信用卡还款界面过来的
			AppContext.creditCardNo = AppContext.pan;
			AppContext.maskedCreditCardNo = AppUtils.maskCardNumber(AppContext.creditCardNo);
			finish();
		} else if (businessType == 71) {
			// 读取刷卡信息: the PAN goes back to the caller with result code 4098.
			Intent resultIntent = new Intent();
			resultIntent.putExtra("pan", AppContext.pan);
			// No PIN or trade follows in this mode, so the reader is reset before the screen
			// closes.
			setResult(4098, resultIntent);
			AppUtils.resetDevice(DeviceType.MF);
			finish();
		} else if (businessType == 31 && !isOriginalCard()) {
			// 如果4位不相同，则提示重新刷卡
			AppUtils.showMessage(this, getString(R.string.plz_swipe_err));
			// cancelAndExit resets the reader and sends the user back to OrderScreen, so the void
			// starts over from there instead of re-reading on this screen.
			cancelAndExit();
		} else {
			// cardNo is overwritten only here, after the void check above, so isOriginalCard still
			// compares against the value set before this screen opened.
			AppContext.cardNo = AppUtils.maskCardNumber(AppContext.pan);
			showEnterPinPrompt();
			requestPin();
		}
	}

	/** 撤销时卡号末4位须与原交易一致 */
	private boolean isOriginalCard() {
		// pan is the number just read, while cardNo still holds the value stored before this
		// screen; both need at least four characters or substring throws. Example: endings "1234"
		// and "1234" match, while "1235" against "1234" sends the user back.
		String pan = AppContext.pan;
		String cardNo = AppContext.cardNo;
		return pan.substring(pan.length() - 4).equals(cardNo.substring(cardNo.length() - 4));
	}

	/** MF密码键盘输入PIN */
	private void requestPin() {
		AppContext.mfController.MfinputPin(AppContext.pan, new InputPinListener() {

			@Override
			public void onInputPinSucc(byte[] pinBlock) {
				// The PIN block is kept as a hex string in AppContext for the trade screens;
				// message 200 then continues with fetchTerminalData.
				AppContext.pinBlock = HexUtil.toHex(pinBlock);
				HandlerUtil.sendMessage(handler, 200);
			}

			@Override
			public void onError(int errCode, String errMsg) {
				AppLogger.info("input pin err:" + errCode);
				HandlerUtil.sendMessage(handler, -100, getString(R.string.error_call_dev, ":E44#") + errCode);
			}
		}, 60000);
	}

	/**
	 * 获取批次号、流水号. User data 0 holds the batch number in its first six characters and the
	 * trace number in the next six; the trace number is raised by one and written back.
	 */
	private void fetchTerminalData() {
		AppContext.mfController.MfgetUserData(0, new GetUserDataListener() {

			@Override
			public void onGetUserDataSucc(String userData) {
				// userData needs at least twelve characters with digits in positions 6 to 11, or
				// substring or parseInt throws inside this callback. Example: "000001000123" gives
				// batchNo "000001" and 124 for formatTraceNo.
				AppContext.batchNo = userData.substring(0, 6);
				AppContext.traceNo = AppUtils.formatTraceNo(Integer.parseInt(userData.substring(6, 12)) + 1);
				// The trade screen opens only when this write succeeds, so the reader already
				// holds the raised trace number before any trade is sent.
				AppContext.mfController.MfsetUserData(1, AppContext.traceNo, new SetUserDataListener() {

					@Override
					public void onSetUserDataSucc() {
						HandlerUtil.sendMessage(handler, 300);
					}

					@Override
					public void onError(int errCode, String errMsg) {
						HandlerUtil.sendMessage(handler, -100, getString(R.string.error_call_dev, ":E49#") + errCode);
					}
				}, 6000);
			}

			@Override
			public void onError(int errCode, String errMsg) {
				HandlerUtil.sendMessage(handler, -100, getString(R.string.error_call_dev, ":E46#") + errCode);
			}
		}, 6000);
	}

	private void openNextScreen() {
		Class<?> next = null;
		// Type 71 never gets here because onCardRead finishes first; an unknown type opens nothing
		// and only finishes.
		if (businessType == 21) {
			next = MFTrading.class;// 消费
		} else if (businessType == 31) {
			next = MFUndoTrading.class;// 撤销
		} else if (businessType == 41) {
			next = MFBalanceQuery.class;// 余额查询
		} else if (businessType == 51) {
			next = MFCCPBTrading.class;// 还款
		} else if (businessType == 61) {
			next = MFMRTrading.class;// 话费充值
		}
		if (next != null) {
			startActivity(new Intent(this, next));
		}
		finish();
	}

	private void showEnterPinPrompt() {
		// The card is already read, so the swipe animation stops and the image hides; the masked
		// number goes to a different row per type because initViews already used card_number1 for
		// the repayment and recharge details.
		magneticCardImage.clearAnimation();
		magneticCardImage.setVisibility(View.GONE);
		headTitle.setText(getString(R.string.plz_enter_pin));
		if (businessType == 51) {
			TextView cardTitle2 = (TextView) findViewById(R.id.card_title);
			cardTitle2.setVisibility(View.VISIBLE);
			cardTitle2.setText(R.string.content_sub_title2);
			TextView cardNumber = (TextView) findViewById(R.id.card_number);
			cardNumber.setVisibility(View.VISIBLE);
			cardNumber.setText(AppContext.cardNo);
		} else if (businessType == 61) {
			TextView extDataTitle = (TextView) findViewById(R.id.ext_data_title);
			extDataTitle.setVisibility(View.VISIBLE);
			extDataTitle.setText(R.string.sjcz_bankcardno_title);
			TextView extData = (TextView) findViewById(R.id.ext_data);
			extData.setVisibility(View.VISIBLE);
			extData.setText(AppContext.cardNo);
		} else {
			cardNumberView.setText(AppContext.cardNo);
		}
	}

	/**
	 * Reached from the header button, the back key and a failed void check; it resets the reader
	 * each time, whatever step the chain is in.
	 */
	private void cancelAndExit() {
		AppUtils.showMessage(this, getString(R.string.user_cancle));
		AppUtils.resetDevice(DeviceType.MF);
		// Void, consume and balance query return to their starting screens; the repayment
		// card-number mode and other types only finish.
		if (12345 != getIntent().getFlags()) {
			if (businessType == 31) {
				startActivity(new Intent(this, OrderScreen.class));
			} else if (businessType == 21) {
				startActivity(new Intent(this, ConsumeScreen.class));
			} else if (businessType == 41) {
				AppContext.entryMode = EntryMode.TOOL;
				startActivity(new Intent(this, UINavi.class));
			}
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
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.ldswipcard_layout);
		initViews();
		startSwipAnimation();
		// 重置卡有效期
		AppContext.expiryDate = null;
		// Must run after initViews, because readCard reads businessType, which initViews sets.
		readCard();
	}

	@Override
	protected void onDestroy() {
		// Drops the messages already queued, so no queued step runs once the screen is gone.
		handler.removeCallbacksAndMessages(null);
		handler = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back runs the same cancel path as the header button.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			cancelAndExit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
