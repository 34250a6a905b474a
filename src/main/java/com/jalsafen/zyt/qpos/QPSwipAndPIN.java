/*
 * Runs one card trade on the reader behind AppContext.qposService, where the card data and the PIN
 * block come back together in one result. onResume registers PosListener and starts readCard once.
 * PosListener's a(g, Hashtable) stores the card fields and PIN block in AppContext and posts 54;
 * onCardRead then either ends early (flags 12345, type 71, a mismatched void card) or calls o().
 * The listener's a(Hashtable) raises the trace number from "merchantId" and passes it to c(), and
 * b(boolean, Hashtable) posts 300 on true, which opens the trade screen for businessType. Listener
 * methods only fill AppContext and post to the handler, so view work runs in handleMessage; errors
 * post -100, show a message and stop the chain.
 */
package com.jalsafen.zyt.qpos;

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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

/**
 * 刷卡并输入密码(QPOS). The QPOS reader reads the card and the PIN in one trade for the caller's
 * businessType (21 consume, 31 void, 41 balance, 51 repayment, 61 recharge, 71 card number only);
 * the trace number kept in the reader is raised and the trade screen opened. Flags 12345 only read
 * the credit card number for repayment.
 */
public class QPSwipAndPIN extends Activity implements View.OnClickListener {

	/**
	 * Set from the intent in initViews and then read by readCard, onCardRead, showEnterPinPrompt,
	 * openNextScreen and cancelAndExit.
	 */
	private int businessType;

	private TextView headTitle;

	private TextView cardNumberView;

	private ImageView magneticCardImage;

	/**
	 * Keeps readCard from starting a second read when the screen resumes after a pause; being an
	 * instance field, it lets a recreated activity start a new read.
	 */
	private boolean started = false;

	/**
	 * Bound to the looper of the thread that builds the activity; there is no 200 case here
	 * because the PIN block already arrives with the read result.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Shared error path: it only shows the text, so nothing is retried and the user leaves
			// with back.
			case -100:
				AppUtils.showMessage(QPSwipAndPIN.this, msg.obj == null ? "" : (String) msg.obj);
				break;
			// The card has been read.
			case 54:
				onCardRead();
				break;
			// Posted by PosListener's b(boolean, Hashtable) when its flag is true.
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
			// Flags 12345 select the repayment card-number mode, which hides the amount; otherwise
			// the repayment card and amounts chosen before this screen are shown.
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
			// This overwrites the shared AppContext.tradeAmount, so later screens also see twelve
			// zeros for these modes.
			AppContext.tradeAmount = "000000000000";
		}
		// Strips leading zeros, so "000000001000" becomes "1000".
		String amount = AppContext.tradeAmount.replaceAll("^(0+)", "");
		// Because the pattern removes every leading zero, the all-zero amount of the modes above
		// reaches a() as an empty string, not "0".
		AppContext.qposService.a(amount, "", "156", com.dspread.xpos.a_2.l.GOODS);
	}

	private void onCardRead() {
		// The flags test comes first, so flags 12345 wins over any businessType, including 71; the
		// read PAN becomes the repayment card number and the screen closes.
		if (12345 == getIntent().getFlags()) {// 从信用卡还款界面过来的
			AppContext.creditCardNo = AppContext.pan;
			AppContext.maskedCreditCardNo = AppUtils.maskCardNumber(AppContext.creditCardNo);
			finish();
		} else if (businessType == 71) {
			// 读取刷卡信息: the PAN goes back to the caller with result code 4098.
			Intent resultIntent = new Intent();
			resultIntent.putExtra("pan", AppContext.pan);
			setResult(4098, resultIntent);
			// No trade follows in this mode, so the reader is reset before the screen closes.
			AppUtils.resetDevice(DeviceType.Qpos);
			finish();
		} else if (businessType == 31 && !isOriginalCard()) {
			// 如果4位不相同，则提示重新刷卡
			AppUtils.showMessage(this, getString(R.string.plz_swipe_err));
			// cancelAndExit resets the reader and returns the user to OrderScreen, so the void
			// starts over from there.
			cancelAndExit();
		} else {
			// cardNo is overwritten only here, after the void check, so isOriginalCard still
			// compares against the value set before this screen.
			AppContext.cardNo = AppUtils.maskCardNumber(AppContext.pan);
			showEnterPinPrompt();
			// 读取批次号、流水号
			AppContext.qposService.o();
		}
	}

	/** 撤销时卡号末4位须与原交易一致 */
	private boolean isOriginalCard() {
		// pan is the number just read, while cardNo still holds the value stored before this
		// screen; both need at least four characters or substring throws. Example: "…1234" against
		// "…1234" passes, "…1235" against "…1234" sends the user back.
		String pan = AppContext.pan;
		String cardNo = AppContext.cardNo;
		return pan.substring(pan.length() - 4).equals(cardNo.substring(cardNo.length() - 4));
	}

	private void openNextScreen() {
		Class<?> next = null;
		// Type 71 never gets here because onCardRead finishes first; an unknown type opens nothing
		// and only finishes.
		if (businessType == 21) {
			next = QPTrading.class;// 消费
		} else if (businessType == 31) {
			next = QPUndoTrading.class;// 撤销
		} else if (businessType == 41) {
			next = QPBalanceQuery.class;// 余额查询
		} else if (businessType == 51) {
			next = QPCCPBTrading.class;// 还款
		} else if (businessType == 61) {
			next = QPMRTrading.class;// 话费充值
		}
		if (next != null) {
			startActivity(new Intent(this, next));
		}
		finish();
	}

	private void showEnterPinPrompt() {
		// The animation stops and the image hides because the card is already read; the masked
		// number goes to another row for repayment and recharge, whose card_number1 initViews
		// already filled.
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
	 * whatever step the chain is in.
	 */
	private void cancelAndExit() {
		AppUtils.showMessage(this, getString(R.string.user_cancle));
		AppUtils.resetDevice(DeviceType.Qpos);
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
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set on every resume so device callbacks reach this activity; the trade starts once.
		AppContext.qposService.a(posListener);
		if (!started) {
			started = true;
			readCard();
		}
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

	/**
	 * An inner, non-static class, so its methods reach this screen's handler and getString; the
	 * same instance is handed to qposService on every onResume.
	 */
	private com.dspread.xpos.a_2.j posListener = new PosListener();

	/** pos设备监听 **/
	class PosListener implements com.dspread.xpos.a_2.j {

		@Override
		public void a() {
			// Only logs; the screen does not change.
			AppLogger.info("onRequestWaitingUser");
		}

		@Override
		public void a(ArrayList<String> arg0) {
			// Always picks index 0, whatever the list holds.
			AppContext.qposService.e(0);
		}

		/**
		 * The empty overrides here and below only satisfy the interface; this screen ignores those
		 * events.
		 */
		@Override
		public void a(HashMap<String, String> arg0) {
		}

		@Override
		public void a(Hashtable<String, String> arg0) {
			// "merchantId" holds the batch number in its first six characters and the trace number
			// in the next six; the trace number is raised by one and written back.
			String userData = arg0.get("merchantId");
			AppContext.batchNo = userData.substring(0, 6);
			AppContext.traceNo = AppUtils.formatTraceNo(Integer.parseInt(userData.substring(6, 12)) + 1);
			// Three zeros follow the batch and trace numbers; getBytes and bytesToHex then turn
			// each character into two hex digits, so '0' becomes "30" before the string goes to
			// c() with 5.
			String updateData = AppContext.batchNo + AppContext.traceNo + "000";
			AppContext.qposService.c(HexUtil.bytesToHex(updateData.getBytes()), 5);
		}

		@Override
		public void a(LinkedHashMap<Integer, String> arg0) {
		}

		@Override
		public void a(String arg0) {
		}

		@Override
		public void a(boolean arg0) {
		}

		@Override
		public void a(boolean arg0, Hashtable<String, String> arg1) {
		}

		@Override
		public void a(boolean arg0, String arg1) {
		}

		@Override
		public void a(boolean arg0, String arg1, String arg2, int arg3) {
		}

		@Override
		public void a(boolean arg0, String arg1, int arg2) {
		}

		@Override
		public void a(byte[] arg0) {
		}

		@Override
		public void a(com.dspread.xpos.a_2.e arg0) {
		}

		@Override
		public void a(com.dspread.xpos.a_2.g arg0, Hashtable<String, String> arg1) {
			// 读卡结果: cardType, track2, pan, expiryDate, cardSeqNo and icData (IC cards), pinBlock.
			AppLogger.info("onDoTradeResult: " + arg0);
			// A null map or a missing "pan" shows read_card_failed01 and stops; any other missing
			// key is stored as null, so field55 becomes null when "icData" is absent.
			if (arg1 == null || arg1.get("pan") == null) {
				HandlerUtil.sendMessage(handler, -100, getString(R.string.read_card_failed01));
				return;
			}
			// cardType is copied as the reader sent it, whereas the MF screen writes "IC_CARD" or
			// "MAGNETIC_CARD", so code reading AppContext.cardType must accept both forms.
			AppContext.cardType = arg1.get("cardType");
			AppContext.track2 = arg1.get("track2");
			AppContext.pan = arg1.get("pan");
			AppContext.expiryDate = arg1.get("expiryDate");
			AppContext.cardSequenceNumber = arg1.get("cardSeqNo");
			AppContext.field55 = arg1.get("icData");
			AppContext.pinBlock = arg1.get("pinBlock");
			HandlerUtil.sendMessage(handler, 54);
		}

		@Override
		public void a(com.dspread.xpos.a_2.i arg0) {
			AppLogger.info("onError: " + arg0);
			// The message ends with the string form of arg0 after ":E39#".
			HandlerUtil.sendMessage(handler, -100, getString(R.string.error_call_dev, ":E39#") + arg0);
		}

		@Override
		public void a(com.dspread.xpos.a_2.k arg0) {
		}

		@Override
		public void a(com.dspread.xpos.a_2.m arg0) {
		}

		@Override
		public void a(int arg0, String arg1, String arg2) {
		}

		@Override
		public void b() {
		}

		@Override
		public void b(Hashtable<String, String> arg0) {
		}

		@Override
		public void b(String arg0) {
		}

		@Override
		public void b(boolean arg0) {
		}

		@Override
		public void b(boolean arg0, Hashtable<String, Object> arg1) {
			// true opens the trade screen through message 300; false shows ":E49" with no device
			// code, and the chain stops on this screen.
			if (arg0) {
				HandlerUtil.sendMessage(handler, 300);
			} else {
				HandlerUtil.sendMessage(handler, -100, getString(R.string.error_call_dev, ":E49"));
			}
		}

		@Override
		public void b(boolean arg0, String arg1) {
		}

		@Override
		public void b(boolean arg0, String arg1, String arg2, int arg3) {
		}

		@Override
		public void b(boolean arg0, String arg1, int arg2) {
		}

		@Override
		public void b(com.dspread.xpos.a_2.m arg0) {
		}

		@Override
		public void c() {
			// Passes true to f and changes nothing on screen.
			AppContext.qposService.f(true);
		}

		@Override
		public void c(Hashtable<String, String> arg0) {
		}

		@Override
		public void c(String arg0) {
		}

		@Override
		public void c(boolean arg0) {
		}

		@Override
		public void c(boolean arg0, String arg1) {
		}

		@Override
		public void d() {
			// Sends the current time as fourteen digits, year through second, built with the
			// default time zone.
			AppContext.qposService.e(new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime()));
		}

		@Override
		public void d(Hashtable<String, String> arg0) {
		}

		@Override
		public void d(String arg0) {
		}

		@Override
		public void d(boolean arg0) {
		}

		/**
		 * Any behavior added to these empty handlers that touches views should post to handler
		 * like the methods above, since the listener may not be called on the handler's thread.
		 */
		@Override
		public void e() {
		}

		@Override
		public void e(String arg0) {
		}

		@Override
		public void e(boolean arg0) {
		}

		@Override
		public void f() {
		}

		@Override
		public void f(String arg0) {
		}

		@Override
		public void f(boolean arg0) {
		}

		@Override
		public void g() {
		}

		@Override
		public void g(String arg0) {
		}

		@Override
		public void g(boolean arg0) {
		}

		@Override
		public void h() {
			// Passes a fixed six-zero string to f; the screen does not change.
			AppContext.qposService.f("000000");
		}

		@Override
		public void h(String arg0) {
		}

		@Override
		public void i() {
		}

		@Override
		public void j() {
		}

		@Override
		public void k() {
		}

		@Override
		public void l() {
		}
	}
}
