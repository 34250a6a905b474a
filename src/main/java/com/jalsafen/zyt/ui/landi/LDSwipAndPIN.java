/*
 * Drives one card step on a reader reached through AppContext.deviceController: it animates swipe
 * and insert prompts, waits for a card, reads its track 2 or IC data, collects a PIN, then fetches
 * and advances the batch and trace numbers before opening the screen for the chosen business type.
 * Device callbacks never touch views directly; they post message codes to the activity's handler,
 * which runs animations, dialogs and error handling. Results pass to the next screen through
 * static AppContext fields such as pan, cardNo, track2, pinBlock, field55, batchNo and traceNo.
 * The steps run in order: card wait, card read, PIN, trace fetch, trace increment, next screen,
 * and any step's device error goes through handleError. Device type "0" takes the PIN from an
 * on-screen dialog; other types take it from the reader.
 */
package com.jalsafen.zyt.ui.landi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landicorp.a.a.a.a.d;
import com.landicorp.a.a.a.c;
import com.landicorp.b.a.a.e;
import com.landicorp.b.a.a.p;
import com.landicorp.b.a.e.aj;
import com.landicorp.b.a.e.al;
import com.landicorp.b.a.e.ay;
import com.landicorp.b.a.e.bg;
import com.landicorp.b.a.e.bh;
import com.landicorp.b.a.e.bj;
import com.landicorp.b.a.e.cv;
import com.landicorp.b.a.e.da;
import com.landicorp.b.a.e.dc;
import com.landicorp.b.a.e.n;
import com.lefu8.jtf.R;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.iso8583.util.HexUtil;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.constant.DeviceType;
import com.jalsafen.zyt.util.constant.EntryMode;
import com.jalsafen.zyt.ui.UINavi;
import com.jalsafen.zyt.ui.common.ConsumeScreen;
import com.jalsafen.zyt.ui.common.OrderScreen;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LDSwipAndPIN extends Activity implements View.OnClickListener {

	/**
	 * Read from the "businessType" extra in initViews, with 21 when the extra is absent. It picks
	 * the labels, the accepted card kinds, the EMV request byte, the reversal check, the cancel
	 * target and the next screen. The values tested are 21, 31, 41, 51, 61 and 71.
	 */
	private int businessType;

	private TextView headTitle;

	private TextView cardNumberView;

	private ImageView magneticCardImage;

	/**
	 * pos机提示符
	 */
	private ImageView posIcon;

	private ImageView icCardImage;

	private ImageView handImage;
	/**
	 * Built anew on each showPinDialog call; its button listeners and onDestroy reach the current
	 * dialog through this field.
	 */
	private Dialog pinDialog;

	/**
	 * Shows the in-app PIN entry used when the device type is "0". Message 342 first stops the
	 * card animations. Back and outside touches cannot close the dialog, so only its two buttons
	 * do: OK posts 2313 with the typed text, and cancel posts 2314.
	 */
	private void showPinDialog() {
		HandlerUtil.sendMessage(handler, 342);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.input_pwd_layout, null);

		TextView amountTitle = (TextView) view.findViewById(R.id.amount_title32);

		TextView amountValue = (TextView) view.findViewById(R.id.amount_value32);
		amountValue.setText(AppContext.amount);

		TextView cardTitle = (TextView) view.findViewById(R.id.card_number132);
		TextView cardNumber = (TextView) view.findViewById(R.id.card_title132);
		cardTitle.setText(AppUtils.maskCardNumber(AppContext.pan));
		final EditText pwdTextView = (EditText) view.findViewById(R.id.input_pwd_32);

		// Type 51 shows the masked credit card number as the main line and adds a second line for
		// the paying card, which is masked from pan when that card was swiped magnetically.
		if (businessType == 51) {
			cardNumber.setText(R.string.ccpb_card_title);
			cardTitle.setText(AppContext.maskedCreditCardNo);
			TextView cardTitle2 = (TextView) view.findViewById(R.id.card_title32);
			cardTitle2.setVisibility(View.VISIBLE);
			cardTitle2.setText(R.string.card_no_title);
			TextView cardNumber2 = (TextView) view.findViewById(R.id.card_number32);
			cardNumber2.setVisibility(View.VISIBLE);
			cardNumber2.setText(AppContext.cardNo);
			if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
				cardNumber2.setText(AppUtils.maskCardNumber(AppContext.pan));
			}
		} else if (businessType == 61) {

			TextView extTitle = (TextView) view.findViewById(R.id.ext_data_title32);
			extTitle.setVisibility(View.GONE);
			extTitle.setText(R.string.sjcz_bankcardno_title);

			TextView extValue = (TextView) view.findViewById(R.id.ext_data32);
			extValue.setVisibility(View.GONE);
			extValue.setText(AppContext.cardNo);
		}

		String title = getString(R.string.consume);
		if (businessType == 41) {
			// 余额查询
			AppContext.amount = "0.00";
			title = getString(R.string.yecx_title);
			amountValue.setVisibility(View.GONE);
			amountTitle.setVisibility(View.GONE);
		} else if (businessType == 31) {
			// 撤销
			title = getString(R.string.repeal_check);
		} else if (businessType == 51) {
			title = getString(R.string.tool_xykhk_title);
		} else if (businessType == 61) {
			title = getString(R.string.tool_sjcz_title);
		}
		TextView headTitle = (TextView) view.findViewById(R.id.main_head_title);
		headTitle.setText(title);

		ImageView mainHeadBack = (ImageView) view.findViewById(R.id.main_head_back);
		mainHeadBack.setVisibility(View.VISIBLE);
		mainHeadBack.setImageResource(R.drawable.app_icon_small);

		TextView mainHeadRightTextView = (TextView) view.findViewById(R.id.main_head_right_text);
		mainHeadRightTextView.setVisibility(View.VISIBLE);
		mainHeadRightTextView.setText(LDSwipAndPIN.this.getString(R.string.btn_cancel));
		mainHeadRightTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Case 2314 only finishes the activity. Unlike cancelAndExit, it neither resets
				// the device nor opens another screen, and it does not read the 555 argument.
				HandlerUtil.sendMessage(handler, 2314, 555);
				pinDialog.dismiss();

			}
		});

		Button okButton = (Button) view.findViewById(R.id.pwd_ok_btn_14);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The raw text goes through the handler so that case 2313 can choose between an
				// empty PIN and a device PIN block request.
				HandlerUtil.sendMessage(handler, 2313, pwdTextView.getText().toString());
				pinDialog.dismiss();
			}
		});
		pinDialog = new Dialog(this, R.style.MyDialogs);
		pinDialog.setContentView(view);
		// 按返回键不能关闭
		pinDialog.setCancelable(false);
		// 点击屏幕其他位置不能关闭
		pinDialog.setCanceledOnTouchOutside(false);
		pinDialog.show();
	}

	/**
	 * Main-thread dispatcher for every message code posted by device callbacks, worker threads and
	 * dialog buttons. It is created with the default constructor while the activity is built, so
	 * it runs on the main looper. Codes 1234 and 4321 form the idle animation loop, and 54 and 342
	 * stop it. Codes 100 and 2315 advance to PIN entry, 2313 turns a typed PIN into a block, 200
	 * starts the trace fetch, 2312 and -100 report errors, and 2314 closes the screen.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -200:
				String errDesc = msg.obj == null ? "" : (String) msg.obj;
				if (msg.arg1 == 36369) {
					cancelAndExit();
				} else {
					AppUtils.showMessage(LDSwipAndPIN.this, "input pin error:" + msg.arg1 + errDesc);
				}
				break;
			case -100:
				String errDesc1 = msg.obj == null ? "" : (String) msg.obj;
				// Posted by handleError for codes it does not route to 2312, and by the card wait
				// when the result has no name. These four codes end the screen as a cancel; any
				// other code shows the description text.
				if (msg.arg1 == 36369 || msg.arg1 == 36370 || msg.arg1 == 21 || msg.arg1 == 36352) {
					cancelAndExit();
				} else {
					AppUtils.showMessage(LDSwipAndPIN.this, errDesc1);
				}
				break;
			case 54:
				// Once a card has been read, both pending steps of the swipe/insert loop are
				// dropped and both card images are stopped before the hand animation replaces
				// them.
				handler.removeMessages(1234);
				handler.removeMessages(4321);
				icCardImage.clearAnimation();
				magneticCardImage.clearAnimation();
				showHandAnimation();
				break;
			case 100:
				showEnterPinPrompt();
				break;
			case 200:
				fetchTerminalData();
				break;
			case 342:
				// Stops every animation and pending loop step. It is posted before the PIN dialog
				// opens, before each finish, and after a card number is captured.
				handler.removeMessages(1234);
				handler.removeMessages(4321);
				icCardImage.clearAnimation();
				magneticCardImage.clearAnimation();
				handImage.clearAnimation();
				break;
			case 1234:
				// 刷卡动画与插卡动画交替显示
				startSwipAnimation(0);
				handler.removeMessages(4321);
				handler.sendEmptyMessageDelayed(4321, 2000);
				break;
			case 2312:
				// Within this class, 555 comes only from handleError for codes 3 and 36368, so
				// only those end the screen with the timeout text. Other 2312 messages, such as
				// worker thread failures, just show their text and leave the screen open.
				if (msg.arg1 == 555) {
					cancelAndExit();
					AppUtils.showMessage(LDSwipAndPIN.this, getString(R.string.error_operator_timeout, getString(R.string.error_cancel_trade_tips)));
				} else {
					AppUtils.showMessage(LDSwipAndPIN.this, msg.obj == null ? "" : (String) msg.obj);
				}
				break;
			case 2313:
				String pin = (String) msg.obj;
				// An empty PIN skips the device, stores sixteen F characters as the PIN block and
				// goes straight to the trace number fetch (200).
				if (TextUtils.isEmpty(pin)) {
					AppContext.pinBlock = "FFFFFFFFFFFFFFFF";
					HandlerUtil.sendMessage(handler, 200);
				} else {
					requestPinBlock(pin);
				}
				break;
			case 2314:
				finish();
				break;
			case 2315:
				showPinDialog();
				break;
			case 4321:
				// Mirror of 1234: shows the IC insert animation and schedules 1234 after 2000 ms.
				// The two steps alternate every two seconds until 54 or 342 removes both.
				startInputAnimation();
				handler.removeMessages(1234);
				handler.sendEmptyMessageDelayed(1234, 2000);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Hides the IC image and slides the magnetic card image horizontally, from 0.9 of its own
	 * width to the left to one width to the right. A repeatCount of 0 plays the slide once per
	 * loop step, while -1 (the value of Animation.INFINITE) repeats it without end.
	 */
	private void startSwipAnimation(int repeatCount) {
		AppLogger.info("startSwip.....");
		icCardImage.clearAnimation();
		icCardImage.setVisibility(View.INVISIBLE);
		magneticCardImage.setVisibility(View.VISIBLE);
		TranslateAnimation ani = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -0.90f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
				0);
		ani.setDuration(2000);
		ani.setRepeatCount(repeatCount);
		ani.setRepeatMode(TranslateAnimation.RESTART);
		magneticCardImage.startAnimation(ani);
		handImage.setVisibility(View.GONE);
	}

	/**
	 * Central error route for device callbacks. Codes 12 and 18 are dropped, which leaves the
	 * screen as it is. Codes 3 and 36368 go to 2312 with 555, which cancels with the timeout text.
	 * All other codes go to -100 with the code and description.
	 */
	private void handleError(int errCode, String errDesc) {
		if (errCode == 12 || errCode == 18) {
			// 这两种错误码不处理
		} else if (errCode == 3 || errCode == 36368) {
			HandlerUtil.sendMessage(handler, 2312, 555);
		} else {
			HandlerUtil.sendMessage(handler, -100, errCode, errDesc);
		}
	}

	/**
	 * Turns a PIN typed in the dialog into a PIN block through the device, and only device type
	 * "0" adds the pan and a zero byte to the request. On success, type "0" stores the returned
	 * string unchanged, while other types store the hex of its bytes in the platform default
	 * charset. Message 200 then continues to the trace fetch.
	 */
	private void requestPinBlock(String value) {
		e pinRequest = new e();
		pinRequest.b(value);
		if (AppContext.getDeviceType(LDSwipAndPIN.this).trim().equals("0")) {
			pinRequest.a(AppContext.pan);
			pinRequest.a((byte) 0);
		}
		AppContext.deviceController.a(pinRequest, new al() {

			@Override
			public void a(String pinBlock) {
				if (AppContext.getDeviceType(LDSwipAndPIN.this).trim().equals("0")) {
					AppContext.pinBlock = pinBlock;
				} else {
					AppContext.pinBlock = HexUtil.toHex(pinBlock.getBytes());
				}
				AppLogger.info("AppContext.pinBlock 1 received");
				HandlerUtil.sendMessage(handler, 200);
			}

			@Override
			public void a(int errCode, String s) {
				AppLogger.info("input pin err:" + errCode);
				handleError(errCode, getString(R.string.error_call_dev, ":E44#") + errCode);
			}
		});
	}

	/**
	 * Binds the views and sets the labels for the business type. It must run before any animation
	 * message, because it assigns businessType and the image fields that the handler uses.
	 */
	@SuppressLint("NewApi")
	private void initViews() {
		magneticCardImage = (ImageView) findViewById(R.id.magnetic_card_img);
		icCardImage = (ImageView) findViewById(R.id.ic_card_img);
		handImage = (ImageView) findViewById(R.id.hand);
		posIcon = (ImageView) findViewById(R.id.pos_icon);
		// Device type "0" gets one reader face and no hand image; every other type gets the other
		// face and keeps the hand for showHandAnimation.
		if (AppContext.getDeviceType(this).trim().equals("0")) {
			posIcon.setBackground(getResources().getDrawable(R.drawable.m18_face));
			handImage.setVisibility(View.INVISIBLE);
		} else {
			posIcon.setBackground(getResources().getDrawable(R.drawable.m35_face));
		}

		headTitle = (TextView) findViewById(R.id.main_head_title);
		headTitle.setText(getString(R.string.plz_swipe));
		TextView swipPrompt = (TextView) findViewById(R.id.small_label);
		swipPrompt.setVisibility(View.VISIBLE);
		TextView amountTitle = (TextView) findViewById(R.id.amount_title);
		cardNumberView = (TextView) findViewById(R.id.card_number1);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		// The default of 21 means a launch without the extra takes the same path as the type 21
		// purchase flow.
		businessType = getIntent().getIntExtra("businessType", 21);
		if (businessType == 31) {
			// 撤销
			swipPrompt.setText(getString(R.string.repeal_));
			amountTitle.setText(getString(R.string.repeal_amount));
			TextView amountValue = (TextView) findViewById(R.id.amount_value);
			amountValue.setText(AppContext.amount);
		} else if (businessType == 21) {
			// 消费
			swipPrompt.setText(getString(R.string.consume_));
			amountTitle.setText(getString(R.string.consume_amount));
			TextView amountValue = (TextView) findViewById(R.id.amount_value);
			amountValue.setText(AppContext.amount);
		} else if (businessType == 41) {
			// 余额查询
			swipPrompt.setText(getString(R.string.balance_));
			amountTitle.setVisibility(View.INVISIBLE);
			amountTitle.setVisibility(View.GONE);
			((TextView) findViewById(R.id.amount_value)).setVisibility(View.GONE);
		} else if (businessType == 51) {
			// 信用卡还款
			swipPrompt.setText(getString(R.string.tool_function_sub_title1));
			((TextView) findViewById(R.id.tip)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.help_layout_11)).setVisibility(View.GONE);
			// getFlags is compared with 12345 as a whole, so any other flag bit breaks the match.
			// On a match, the amount block is hidden and only the header changes. Otherwise the
			// screen shows the masked credit card, the amount and the ccpbAmount line.
			if (12345 == getIntent().getFlags()) {
				((RelativeLayout) findViewById(R.id.amount_layout)).setVisibility(View.GONE);
				headTitle.setText(getString(R.string.tool_function_sub_title2));
			} else {
				headTitle.setText(getString(R.string.tool_function_sub_title3));
				// 信用卡卡号
				((TextView) findViewById(R.id.card_title1)).setText(R.string.content_sub_title1);
				cardNumberView.setText(AppContext.maskedCreditCardNo);
				// 金额
				((TextView) findViewById(R.id.amount_title)).setText(getString(R.string.ccpb_edit_text_tips_1));
				((TextView) findViewById(R.id.amount_value)).setText(AppContext.amount);
				// 实际到账金额
				findViewById(R.id.ccpb_amount_title).setVisibility(View.VISIBLE);
				TextView ccpbAmount = (TextView) findViewById(R.id.ccpb_amount_value);
				ccpbAmount.setVisibility(View.VISIBLE);
				ccpbAmount.setText(AppContext.ccpbAmount);
			}
		} else if (businessType == 61) {
			// 手机话费充值
			swipPrompt.setText(getString(R.string.tool_cz_title));
			((TextView) findViewById(R.id.tip)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.help_layout_11)).setVisibility(View.GONE);
			// 充值的手机号码
			amountTitle.setText(getString(R.string.phoneno_title));
			((TextView) findViewById(R.id.amount_value)).setText(AppContext.rechargePhone);

			// 充值面额
			((TextView) findViewById(R.id.card_title1)).setText(R.string.cz_amount_title);
			((TextView) findViewById(R.id.card_number1)).setText(AppContext.rechargeAmount);

			// 实际支付金额
			TextView cardTitle = (TextView) findViewById(R.id.card_title);
			// Type 61 reuses the rows: the amount row shows the phone number, the card row shows
			// the top-up value, and the extra card row shows AppContext.amount.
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

	/**
	 * Hides the magnetic image and slides the IC image from its place to half the screen width to
	 * the left. The end X is absolute, so it is in pixels; for example, a width of 1080 gives an
	 * end offset of -540. It plays once per loop step.
	 */
	private void startInputAnimation() {
		AppLogger.info("startINPUT.....");
		magneticCardImage.clearAnimation();
		magneticCardImage.setVisibility(View.INVISIBLE);
		icCardImage.setVisibility(View.VISIBLE);
		TranslateAnimation ani = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE, -AppContext.getScreenWidth() / 2,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		ani.setDuration(2000);
		ani.setRepeatCount(0);
		ani.setRepeatMode(TranslateAnimation.RESTART);
		icCardImage.startAnimation(ani);
	}

	/**
	 * Device type "0" keeps the hand hidden. Other types move it diagonally by half its width and
	 * 0.4 of its height, repeating until message 342 clears it.
	 */
	private void showHandAnimation() {
		magneticCardImage.setVisibility(View.GONE);
		icCardImage.setVisibility(View.GONE);
		if (AppContext.getDeviceType(this).trim().equals("0")) {
			handImage.setVisibility(View.INVISIBLE);
		} else {
			// M35带手
			handImage.setVisibility(View.VISIBLE);
			TranslateAnimation ani = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0.4f);
			ani.setDuration(2000);
			ani.setRepeatCount(TranslateAnimation.INFINITE);
			ani.setRepeatMode(TranslateAnimation.RESTART);
			handImage.startAnimation(ani);
		}
	}

	/**
	 * Runs waitForCard off the main thread. An exception while starting the wait posts 2312 with
	 * the E38 text, which shows a message but leaves the screen open.
	 */
	private void startCardReading() {
		new Thread() {
			public void run() {
				try {
					waitForCard();
				} catch (Exception e) {
					HandlerUtil.sendMessage(handler, 2312, getString(R.string.error_call_dev, ":E38"));
				}

			};
		}.start();

	}

	private void waitForCard() {
		// Both card kinds are accepted except for type 61, which accepts only magnetic cards. The
		// 12345 flag is tested first, so a type 61 launch with that flag still accepts both kinds.
		da cardType = da.MAGNETIC_IC_CARD;
		String amount = getString(R.string.consume);
		if (12345 == getIntent().getFlags()) {// 从信用卡还款界面过来的
			// The 12345 card capture, type 41 and type 71 replace the stored tradeAmount with
			// twelve zeros before the wait begins.
			AppContext.tradeAmount = "000000000000";
			amount = getString(R.string.swip_card_for_cardno);
		} else if (businessType == 51) {
			amount = getString(R.string.tool_xykhk_title);
		} else if (businessType == 61) {// 话费充值
			cardType = da.MAGNETIC_CARD;
			amount = getString(R.string.tool_sjcz_title);
		} else if (businessType == 31) {// 撤销
			amount = getString(R.string.repeal_check);
		} else if (businessType == 41) {// 余额查询
			AppContext.tradeAmount = "000000000000";
			amount = getString(R.string.yecx_title);
		} else if (businessType == 71) {/* 只读取卡信息模式 */
			AppContext.tradeAmount = "000000000000";
		}
		// The request passes the card kind, AppContext.tradeAmount, 60 and the callback. On
		// success the card kind's name is saved as AppContext.cardType, which readCardData
		// compares with "MAGNETIC_CARD" and "IC_CARD".
		AppContext.deviceController.a(cardType, AppContext.tradeAmount, 60, new dc() {

			@Override
			public void a(n resultCardType) {
				if (resultCardType != null && resultCardType.name() != null) {
					AppContext.cardType = resultCardType.name();
					AppLogger.info("onWaitingCardSucc,cardType:" + resultCardType.name());
					readPan();
				} else {
					HandlerUtil.sendMessage(handler, -100, getString(R.string.error_call_dev, ":E40"));
				}

			}

			@Override
			public void a(String s) {

			}

			@Override
			public void a(int errCode, String s) {
				AppLogger.info("waitingCard,err:" + errCode + "," + s);
				handleError(errCode, getString(R.string.error_call_dev, ":E39#") + errCode);
			}

		});
	}

	/**
	 * 获取流水号
	 */
	private void fetchTerminalData() {
		new Thread() {
			public void run() {
				try {
					// Asks the device for a combined number string. Its first six characters
					// become batchNo and the next six become traceNo, so the string must be at
					// least twelve long; for "000001000123", batchNo is "000001" and traceNo is
					// "000123". Success goes on to incrementTraceNo, and failure posts 2312, which
					// only shows a message.
					AppContext.deviceController.a(0, new bh() {
						@Override
						public void a(String traceNo) {
							AppContext.batchNo = traceNo.substring(0, 6);
							AppContext.traceNo = traceNo.substring(6, 12);
							incrementTraceNo();

						}

						@Override
						public void a(int errCode, String s) {
							HandlerUtil.sendMessage(handler, 2312, getString(R.string.error_call_dev, ":E46#") + errCode);
						}
					}, 6000);

				} catch (Exception e) {
					HandlerUtil.sendMessage(handler, 2312, getString(R.string.error_call_dev, ":E64"));
				}

			};
		}.start();
	}

	/**
	 * Advances the trace number before the next screen opens. For traceNo "000123", parseInt gives
	 * 123 and AppUtils.formatTraceNo receives 124; the formatted value is both kept in AppContext
	 * and sent to the device with the argument 1. A non-numeric traceNo throws inside the try,
	 * which posts the E65 text.
	 */
	private void incrementTraceNo() {
		new Thread() {
			public void run() {
				try {
					AppContext.traceNo = AppUtils.formatTraceNo(Integer.parseInt(AppContext.traceNo) + 1);
					AppContext.deviceController.a(1, AppContext.traceNo, new cv() {
						@Override
						public void a() {
							AppLogger.info("流水号自增1个单位");
							openNextScreen();
						}

						@Override
						public void a(int errCode, String s) {
							AppLogger.info("流水号自增1个单位,失败errCode:" + errCode + ",errDesc:" + s);
							HandlerUtil.sendMessage(handler, 2312, getString(R.string.error_call_dev, ":E49#") + errCode);
						}

					}, 6000);

				} catch (Exception e) {
					HandlerUtil.sendMessage(handler, 2312, getString(R.string.error_call_dev, ":E65"));
				}

			};
		}.start();
	}

	/**
	 * Only types 21, 31, 41, 51 and 61 open a screen; any other type just stops the animations and
	 * finishes. Type 71 and the 12345 card capture end earlier, in readCardData and readPan, so
	 * they never reach this method.
	 */
	private void openNextScreen() {
		if (businessType == 21) {
			// 消费
			Intent consumeIntent = new Intent(LDSwipAndPIN.this, LDTrading.class);
			startActivity(consumeIntent);
		} else if (businessType == 31) {
			// 撤销
			Intent undoIntent = new Intent(LDSwipAndPIN.this, LDUndoTrading.class);
			startActivity(undoIntent);
		} else if (businessType == 41) {
			// 余额查询
			Intent balIntent = new Intent(LDSwipAndPIN.this, LDBalanceQuery.class);
			startActivity(balIntent);
		} else if (businessType == 51) {
			// 还款
			Intent ccpbIntent = new Intent(LDSwipAndPIN.this, LDCCPBTrading.class);
			startActivity(ccpbIntent);
		} else if (businessType == 61) {
			// 话费充值
			Intent mrIntent = new Intent(LDSwipAndPIN.this, LDMRTrading.class);
			startActivity(mrIntent);
		}
		HandlerUtil.sendMessage(handler, 342);
		finish();
	}

	private void readPan() {
		// With the 12345 flag, only the plain PAN is read. It is stored in creditCardNo along with
		// a masked copy, and the activity finishes with no result code and no PIN step.
		if (12345 == getIntent().getFlags()) {// 从信用卡还款界面过来的
			AppContext.deviceController.a(new ay() {

				@Override
				public void a(String pan) {
					AppLogger.info("flags=12345 get pan");
					AppContext.creditCardNo = pan;
					AppContext.maskedCreditCardNo = AppUtils.maskCardNumber(AppContext.creditCardNo);
					HandlerUtil.sendMessage(handler, 342);
					finish();
				}

				@Override
				public void a(int errCode, String s) {
					AppLogger.error("getPANPlain:" + errCode + ",errMsg:" + s);
					handleError(errCode, getString(R.string.error_call_dev, ":E421#") + errCode);
				}
			});
		} else {
			readCardData();
		}
	}

	/**
	 * Reads the card according to AppContext.cardType. A magnetic card yields track 2 and then a
	 * separate PIN request. An IC card runs an EMV request whose second callback delivers the
	 * field55 data and, for device types other than "0", the PIN block as well. Any other cardType
	 * value does nothing here.
	 */
	private void readCardData() {
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
			AppContext.deviceController.a(new bg() {
				@Override
				public void a(String s, String track2, String s2) {
					AppLogger.info("track2：read");
					boolean isCanPay = true;
					AppContext.track2 = track2;
					// The PAN is the text before the first '='; for "1111222233334444=3012101" it
					// is "1111222233334444". A track without '=' makes indexOf return -1, and the
					// substring call then throws.
					AppContext.pan = track2.substring(0, track2.indexOf("="));
					// 撤销
					if (businessType == 31) {
						isCanPay = false;
						int panLen = AppContext.pan.length();
						String panLast4 = AppContext.pan.substring(panLen - 4, panLen);
						int cardNoLen = AppContext.cardNo.length();
						String cardNoLast4 = AppContext.cardNo.substring(cardNoLen - 4, cardNoLen);
						// 如果4位不相同，则提示重新刷卡
						if (panLast4.equals(cardNoLast4)) {
							isCanPay = true;
							AppContext.cardNo = AppUtils.maskCardNumber(AppContext.pan);
						} else {
							AppUtils.showMessage(LDSwipAndPIN.this, LDSwipAndPIN.this.getString(R.string.plz_swipe_err));
							AppUtils.cleanUp();
							cancelAndExit();
						}
					} else if (businessType == 71) {
						// 读取刷卡信息
						Intent resutlIntent = new Intent();
						isCanPay = false;
						resutlIntent.putExtra("pan", AppContext.pan);
						setResult(4098, resutlIntent);
						AppUtils.resetDevice(DeviceType.M35);
						LDSwipAndPIN.this.finish();
					} else {
						AppContext.cardNo = AppUtils.maskCardNumber(AppContext.pan);
					}

					// Message 100 first switches the screen to its PIN stage. Then device type "0"
					// opens the PIN dialog through 2315, and other types ask the reader for the
					// PIN with requestPin.
					if (isCanPay) {
						HandlerUtil.sendMessage(handler, 100);
						if (AppContext.getDeviceType(LDSwipAndPIN.this).trim().equals("0")) {
							// 手输PIN
							HandlerUtil.sendMessage(handler, 2315);
						} else {// M35 请求动态获取PIN键盘
							requestPin();
						}
					}
				}

				@Override
				public void a(int errCode, String s) {
					handleError(errCode, getString(R.string.error_call_dev, ":E41#") + errCode);
				}
			});
			
		} else if ("IC_CARD".equals(AppContext.cardType)) {
			d emvRequest = new d();
			emvRequest.a(AppContext.tradeAmount);
			emvRequest.b(false);
			emvRequest.c(false);
			emvRequest.a(false);
			emvRequest.d(true);
			emvRequest.b("000000000000");
			// The local time, formatted as yyMMddHHmmss, is split into its yyMMdd and HHmmss
			// halves for the two request fields.
			SimpleDateFormat clocaldates = new SimpleDateFormat("yyMMddHHmmss");
			Date now = new Date();
			String currentDataTime = clocaldates.format(now);
			emvRequest.c(currentDataTime.substring(0, 6));
			emvRequest.d(currentDataTime.substring(6, 12));
			// The request byte depends on the type: 32 for type 31, 48 for type 41 and 0 for all
			// others.
			if (businessType == 31) {
				emvRequest.a((byte) 32);
			} else if (businessType == 41) {
				emvRequest.a((byte) 48);
			} else {
				emvRequest.a((byte) 0);
			}
			AppContext.deviceController.a(emvRequest, new aj() {
				@Override
				public void a(p emvResult) {
					boolean isCanPay = true;
					AppLogger.info("emv,track2:read");
					// Every "D" in the EMV track 2 becomes "=" so the track parses like a magnetic
					// one. The four characters after the separator become expiryDate; for example,
					// "1111222233334444D3012..." gives "3012".
					String track2 = emvResult.b().replace("D", "=");
					AppContext.track2 = track2;
					final int index = track2.indexOf("=");
					AppContext.expiryDate = track2.substring(index + 1, index + 5);
					AppLogger.info("validity:" + AppContext.expiryDate);
					AppContext.cardSequenceNumber = emvResult.c();
					AppLogger.info("panSerial:" + AppContext.cardSequenceNumber);
					AppContext.pan = track2.substring(0, track2.indexOf("="));
					// 撤销验证卡号
					if (businessType == 31) {
						isCanPay = false;
						int panLen = AppContext.pan.length();
						String panLast4 = AppContext.pan.substring(panLen - 4, panLen);
						int cardNoLen = AppContext.cardNo.length();
						String cardNoLast4 = AppContext.cardNo.substring(cardNoLen - 4, cardNoLen);
						if (panLast4.equals(cardNoLast4)) {
							isCanPay = true;
							AppContext.cardNo = AppUtils.maskCardNumber(AppContext.pan);
						} else {
							// 如果4位不相同，则提示重新刷卡
							AppUtils.showMessage(LDSwipAndPIN.this, LDSwipAndPIN.this.getString(R.string.plz_swipe_err));
							AppUtils.cleanUp();
							cancelAndExit();
						}
					} else if (businessType == 71) {
						// 读取刷卡信息
						Intent resutlIntent = new Intent();
						isCanPay = false;
						resutlIntent.putExtra("pan", AppContext.pan);
						setResult(4098, resutlIntent);
						AppUtils.resetDevice(DeviceType.M35);
						LDSwipAndPIN.this.finish();
					} else {
						AppContext.cardNo = AppUtils.maskCardNumber(AppContext.pan);
					}

					// Unlike the magnetic path, no PIN request is made here; the PIN data arrives
					// through the second callback passed to the same call.
					if (isCanPay) {
						HandlerUtil.sendMessage(handler, 100);
					}

				}

				@Override
				public void a(int errCode, String s) {
					handleError(errCode, getString(R.string.error_call_dev, ":E42#") + errCode);
				}
			}, new c() {
				@Override
				public void a(com.landicorp.a.a.a.a.e pinInfo) {
					// field55 takes the hex of pinInfo.b(). Device type "0" then collects the PIN
					// in the dialog, while other types take the hex of pinInfo.a() as pinBlock and
					// go straight to the trace fetch.
					AppContext.field55 = HexUtil.toHex(pinInfo.b());
					if (AppContext.getDeviceType(LDSwipAndPIN.this).trim().equals("0")) {
						HandlerUtil.sendMessage(handler, 2315);
					} else {
						AppContext.pinBlock = HexUtil.toHex(pinInfo.a());
						AppLogger.info("pin: received");
						HandlerUtil.sendMessage(handler, 200);
					}
				}

				@Override
				public void a(int errCode, String s) {
					handleError(errCode, getString(R.string.error_call_dev, ":E43#") + errCode);
				}

			});
		}
	}

	/**
	 * Switches the swipe screen to its PIN stage. Message 54 stops the card loop and starts the
	 * hand animation, the header changes to the PIN prompt, and cardNo goes into the row that the
	 * type leaves free.
	 */
	private void showEnterPinPrompt() {
		HandlerUtil.sendMessage(handler, 54);
		headTitle.setText(getString(R.string.plz_enter_pin));
		// 信用卡还款
		if (businessType == 51) {
			TextView cardTitle2 = (TextView) findViewById(R.id.card_title);
			cardTitle2.setVisibility(View.VISIBLE);
			cardTitle2.setText(R.string.content_sub_title2);
			TextView cardNumber = (TextView) findViewById(R.id.card_number);
			cardNumber.setVisibility(View.VISIBLE);
			cardNumber.setText(AppContext.cardNo);
		} else if (businessType == 61) {
			// （话费充值）
			TextView ext_data_title = (TextView) findViewById(R.id.ext_data_title);
			ext_data_title.setVisibility(View.VISIBLE);
			ext_data_title.setText(R.string.sjcz_bankcardno_title);
			TextView ext_data = (TextView) findViewById(R.id.ext_data);
			ext_data.setVisibility(View.VISIBLE);
			ext_data.setText(AppContext.cardNo);
		} else {
			// 卡号
			cardNumberView.setText(AppContext.cardNo);
		}
	}

	/*
	 * M35请求PIN键盘
	 */
	private void requestPin() {
		// Reader-side PIN entry used for magnetic cards on device types other than "0". The
		// request holds the pan, 96 and tradeAmount, and the returned bytes are stored as hex in
		// pinBlock before 200 starts the trace fetch. Errors share the E44 text with
		// requestPinBlock.
		com.landicorp.a.a.a.a.a_2 pinRequest = new com.landicorp.a.a.a.a.a_2();
		pinRequest.a(AppContext.pan);
		pinRequest.a(96L);
		pinRequest.b(AppContext.tradeAmount);
		AppContext.deviceController.a(pinRequest, new bj() {
			@Override
			public void a(byte[] pinBlock) {
				AppContext.pinBlock = HexUtil.toHex(pinBlock);
				HandlerUtil.sendMessage(handler, 200);
			}

			@Override
			public void a(int errCode, String s) {
				AppLogger.info("input pin err:" + errCode);
				handleError(errCode, getString(R.string.error_call_dev, ":E44#") + errCode);

			}
		});

	}

	/**
	 * Common exit for the header button, the back key, cancel-class device errors and failed
	 * reversal checks. The reader is reset and the reset result is logged. Unless the 12345 flag
	 * is set, types 31, 21 and 41 then open OrderScreen, ConsumeScreen or UINavi respectively;
	 * other types only finish.
	 */
	private void cancelAndExit() {
		AppUtils.showMessage(this, getString(R.string.user_cancle));
		AppLogger.info("LDSwipAndPIN device reset:" + AppUtils.resetDevice(DeviceType.M35));
		if (12345 != getIntent().getFlags()) {
			// 撤销
			if (businessType == 31) {
				Intent carIntent = new Intent(LDSwipAndPIN.this, OrderScreen.class);
				startActivity(carIntent);
			} else if (businessType == 21) {
				// 消费
				Intent carIntent = new Intent(LDSwipAndPIN.this, ConsumeScreen.class);
				startActivity(carIntent);
			} else if (businessType == 41) {
				// 余额查询
				AppContext.entryMode = EntryMode.TOOL;
				Intent toolIntent = new Intent(LDSwipAndPIN.this, UINavi.class);
				startActivity(toolIntent);
			}
		} 
		HandlerUtil.sendMessage(handler, 342);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			cancelAndExit();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display on for the whole card and PIN exchange.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.ldswipcard_layout);
		initViews();
		// Type 61 accepts only swipes, so it runs the swipe animation forever instead of the
		// swipe/insert loop. The exception is the 12345 flag, where both card kinds are accepted
		// and the loop runs.
		if (businessType != 61) {
			HandlerUtil.sendMessage(handler, 1234);
		} else {
			if (12345 == getIntent().getFlags()) {
				HandlerUtil.sendMessage(handler, 1234);
			} else {
				startSwipAnimation(-1);
			}
		}

		// 重置卡有效期
		AppContext.expiryDate = null;
		startCardReading();
	}

	@Override
	protected void onDestroy() {
		// Drops pending loop and status messages, and dismisses any open dialog so its window does
		// not outlive the activity, before the handler is set to null.
		handler.removeCallbacksAndMessages(null);
		if (pinDialog != null && pinDialog.isShowing()) {
			pinDialog.dismiss();
		}
		AppUtils.cleanUp();
		handler = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handle_back = true;
		// Volume keys are consumed with no action. Back runs the same cancel path as the header
		// button. Both return true, so the default back handling does not also run.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			cancelAndExit();
		} else {
			handle_back = super.onKeyDown(keyCode, event);
		}
		return handle_back;
	}
}
