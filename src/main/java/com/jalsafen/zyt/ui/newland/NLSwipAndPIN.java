/*
 * Runs one card transaction on the ME30 terminal. It shows swipe and insert prompts, reads a
 * magnetic-stripe or IC card through AppContext.me30Controller, and asks the device for a PIN. It
 * then reads, increments and saves the batch and trace numbers before opening the screen chosen by
 * businessType. Device work runs on background threads or in controller callbacks, which report
 * back mostly by posting codes to handler, and results travel onward in static AppContext fields
 * such as track2, pan, cardNo, pinBlock, batchNo and traceNo. On success the order is fixed: card
 * read, message 100 with requestPin, message 200, fetchUserData, saveUserData, startNextActivity.
 */
package com.jalsafen.zyt.ui.newland;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.centerm.mpos.b.b_2;
import com.lefu8.jtf.R;
import com.newland.controller.Listener.FetchUserDataListener;
import com.newland.controller.Listener.GetCardNoListener;
import com.newland.controller.Listener.ReadCardListener;
import com.newland.controller.Listener.SaveUserDataListener;
import com.newland.controller.Listener.StartInputPINListener;
import com.newland.controller.Listener.StartPBOCListener;
import com.newland.controller.common.InputPINParam;
import com.newland.controller.common.PBOCResult;
import com.newland.controller.common.ReadCardParams;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.constant.DeviceType;
import com.jalsafen.zyt.util.constant.EntryMode;
import com.jalsafen.zyt.util.constant.ErrorCategory;
import com.jalsafen.zyt.ui.UINavi;
import com.jalsafen.zyt.ui.common.ConsumeScreen;
import com.jalsafen.zyt.ui.common.OrderScreen;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

public class NLSwipAndPIN extends Activity implements View.OnClickListener {

	/**
	 * This no-argument Handler is created while the Activity is constructed on the main thread, so
	 * it uses the main looper and every case below runs on the UI thread. Codes 54 and 342 stop
	 * animations, 1234 and 4321 alternate the card prompts, 100 shows the PIN screen and 200
	 * starts the batch/trace step. Codes -200, -100 and 2312 report outcomes through arg1 or obj.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Posted by showPinInput once a card is read. Removing the pending 1234 and 4321
			// messages first keeps the swipe/insert loop from restarting over the looping hand
			// prompt.
			case 54:// 停止刷卡动画，显示手的动画
				handler.removeMessages(1234);
				handler.removeMessages(4321);
				icCardImageView.clearAnimation();
				magneticCardImageView.clearAnimation();
				startHandAnimation();

				break;

			// Posted just before the screen finishes. Besides clearing the running animations, it
			// removes the queued 1234 and 4321 messages so no delayed message restarts a prompt
			// afterwards.
			case 342:// 停止所有动画
				handler.removeMessages(1234);
				handler.removeMessages(4321);
				icCardImageView.clearAnimation();
				magneticCardImageView.clearAnimation();
				handImageView.clearAnimation();

				break;

			// Reached from requestPin when the PIN pad reports code 2 (arg1 -100). It shows the
			// cancel toast, resets the device and finishes without opening a business screen and
			// without stopping animations. Any other arg1 is shown as a toast with the number
			// prefixed to the text.
			case -200: {// 异步显示消息
				String errMsg = msg.obj == null ? "" : (String) msg.obj;

				if (msg.arg1 == -100) {
					AppUtils.showToast(NLSwipAndPIN.this,
							getString(R.string.user_cancle));
					AppUtils.resetDevice(DeviceType.ME30);

					NLSwipAndPIN.this.finish();

				} else {
					AppUtils.showToast(NLSwipAndPIN.this, msg.arg1 + errMsg);
				}

			}
				break;
			// arg1 -100 stops animations, resets the device and finishes. arg1
			// -200 (device code 4007) and 9758 go through cancelAndExit, which resets the device
			// and navigates back. Any other arg1 shows a toast and leaves the screen running.
			case -100: {// 错误退出

				String errMsg = msg.obj == null ? "" : (String) msg.obj;

				if (msg.arg1 == -100) {
					HandlerUtil.sendMessage(handler, 342);
					AppUtils.showToast(NLSwipAndPIN.this,
							getString(R.string.user_cancle));
					AppUtils.resetDevice(DeviceType.ME30);
					NLSwipAndPIN.this.finish();
				} else if (msg.arg1 == -200) {
					AppUtils.showToast(NLSwipAndPIN.this,
							getString(R.string.read_card_failed01));

					// cancelAndExit shows its own cancel toast, so this path shows the
					// read-failure toast followed by a second one.
					cancelAndExit();
				} else if (msg.arg1 == 9758) {
					AppUtils.showToast(NLSwipAndPIN.this,
							getString(R.string.error_msg_8583_mac));

					cancelAndExit();
				} else {
					AppUtils.showToast(NLSwipAndPIN.this, msg.arg1 + errMsg);

				}

			}
				break;

			// arg1 555 is posted for result code 1 and after an unlisted PIN error, and it leads
			// to cancelAndExit. Other 2312 messages carry their text in obj and only show a toast,
			// so the screen stays open.
			case 2312: {

				if (msg.arg1 == 555) {

					cancelAndExit();
				} else {

					AppUtils.showToast(NLSwipAndPIN.this,
							msg.obj == null ? "" : (String) msg.obj);
				}

			}
				break;
			// 1234 and 4321 re-arm each other after 2000 ms, the same length as one animation
			// pass, so the swipe and insert prompts alternate until 54 or 342 removes both.
			// Removing the opposite message first keeps only one copy of the next step queued.
			case 1234: {

				startSwipeAnimation(0);// 动画只播放一次

				handler.removeMessages(4321);

				handler.sendEmptyMessageDelayed(4321, 2000);

			}
				break;

			case 4321:// 显示插卡界面

				startInputAnimation();// 动画只播放一次

				handler.removeMessages(1234);

				handler.sendEmptyMessageDelayed(1234, 2000);

				break;

			case 100:// 显示输入密码界面
				showPinInput();

				break;
			case 200:// 读取批次号
				fetchUserData();
				break;

			}

		}

	};

	/**
	 * Read from the intent extra in initViews, with 21 when the extra is absent. The values 21,
	 * 31, 41, 51 and 61 select the labels, device titles, next screen and cancel target.
	 */
	private int businessType;// 交易类型
	private TextView titleView;
	/**
	 * Holds the card_number1 view. Some branches declare a local with the same name for
	 * card_number, which is a different view.
	 */
	private TextView cardNumberView;

	// 刷卡动画控件
	private ImageView magneticCardImageView;
	private ImageView icCardImageView;
	private ImageView handImageView;

	/**
	 * Binds the animation image views and fills the header and amount area for businessType. It
	 * must run before any handler message is processed, because the animation cases use the image
	 * fields assigned here.
	 */
	private void initViews() {
		ImageView posIcon = (ImageView)findViewById(R.id.pos_icon);
		posIcon.setImageResource(R.drawable.me30_face);
		/*
		 * 刷卡
		 */
		magneticCardImageView = (ImageView) this
				.findViewById(R.id.magnetic_card_img);
		magneticCardImageView.setImageResource(R.drawable.ic_card_front);
		((TextView) this.findViewById(R.id.tips1))
				.setText(R.string.swipe_tips0);

		/*
		 * 插ic卡
		 */
		icCardImageView = (ImageView) this.findViewById(R.id.ic_card_img);

		handImageView = (ImageView) this.findViewById(R.id.hand);

		titleView = (TextView) this.findViewById(R.id.main_head_title);
		titleView.setText(getString(R.string.plz_swipe));// 请刷卡

		TextView smallLabel = (TextView) this.findViewById(R.id.small_label);
		smallLabel.setVisibility(View.VISIBLE);

		TextView amountTitle = (TextView) this.findViewById(R.id.amount_title);// 金额
		cardNumberView = (TextView) this.findViewById(R.id.card_number1);// 卡号2

		/*
		 * 设置返回按钮
		 */
		this.findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		this.findViewById(R.id.main_head_back).setOnClickListener(this);

		businessType = this.getIntent().getIntExtra("businessType", 21);

		// For void (31) and consume (21), the amount comes from AppContext.amount. For balance
		// (41), both the amount title and the amount value are removed from the layout.
		if (businessType == 31) {

			/*
			 * 撤销交易
			 */
			smallLabel.setText(getString(R.string.repeal_));
			amountTitle.setText(getString(R.string.repeal_amount));
			((TextView) this.findViewById(R.id.amount_value))
					.setText(AppContext.amount);

		} else if (businessType == 21) {

			/*
			 * 消费交易
			 */
			smallLabel.setText(getString(R.string.consume_));
			amountTitle.setText(getString(R.string.consume_amount));
			((TextView) this.findViewById(R.id.amount_value))
					.setText(AppContext.amount);
		} else if (businessType == 41) {

			smallLabel.setText(getString(R.string.balance_));
			// 余额查询
			amountTitle.setVisibility(View.INVISIBLE);
			amountTitle.setVisibility(View.GONE);
			((TextView) this.findViewById(R.id.amount_value))
					.setVisibility(View.GONE);
		} else if (businessType == 51) {

			smallLabel.setText(getString(R.string.tool_function_sub_title1));
			// 信用卡还款
			((TextView) this.findViewById(R.id.tip)).setVisibility(View.GONE);
			((LinearLayout) this.findViewById(R.id.help_layout_11))
					.setVisibility(View.GONE);

			// In lookup mode (intent flags 12345) nothing is charged, so the amount row is hidden.
			// Otherwise the masked credit card number, the amount and the repayment amount already
			// in AppContext are shown.
			if (12345 == this.getIntent().getFlags()) {
				((RelativeLayout) this.findViewById(R.id.amount_layout))
						.setVisibility(View.GONE);

				titleView.setText(getString(R.string.tool_function_sub_title2));
			} else {
				titleView.setText(getString(R.string.tool_function_sub_title3));

				((TextView) this.findViewById(R.id.card_title1))
						.setText(R.string.content_sub_title1);

				cardNumberView.setText(AppContext.maskedCreditCardNo);
				((TextView) this.findViewById(R.id.amount_title))
						.setText(getString(R.string.ccpb_edit_text_tips_1));

				((TextView) this.findViewById(R.id.amount_value))
						.setText(AppContext.amount);

				this.findViewById(R.id.ccpb_amount_title).setVisibility(
						View.VISIBLE);
				((TextView) this.findViewById(R.id.ccpb_amount_value))
						.setVisibility(View.VISIBLE);
				((TextView) this.findViewById(R.id.ccpb_amount_value))
						.setText(AppContext.ccpbAmount);

			}

		} else if (businessType == 61) {

			// 手机充值
			smallLabel.setText(getString(R.string.tool_cz_title));
			((TextView) this.findViewById(R.id.tip)).setVisibility(View.GONE);
			((LinearLayout) this.findViewById(R.id.help_layout_11))
					.setVisibility(View.GONE);

			// For recharge, the amount row is reused for the phone number and card_number1 for the
			// recharge amount. The card_number row below shows AppContext.amount under the
			// actual-amount title.
			amountTitle.setText(getString(R.string.phoneno_title));

			((TextView) this.findViewById(R.id.amount_value))
					.setText(AppContext.rechargePhone);

			((TextView) this.findViewById(R.id.card_title1))
					.setText(R.string.cz_amount_title);

			((TextView) this.findViewById(R.id.card_number1))
					.setText(AppContext.rechargeAmount);

			TextView cardTitleView = (TextView) this
					.findViewById(R.id.card_title);
			cardTitleView.setVisibility(View.VISIBLE);
			cardTitleView.setText(R.string.acturl_amount_title);

			// This local shadows the field: it refers to card_number, not the card_number1 view
			// held in the field.
			TextView cardNumberView = (TextView) this
					.findViewById(R.id.card_number);
			cardNumberView.setVisibility(View.VISIBLE);
			cardNumberView.setText(AppContext.amount);

		}

	}

	/**
	 * reapeat goes straight to setRepeatCount. Passing 0 plays one 2000 ms pass, as the 1234/4321
	 * loop does, and -1 repeats without end, as onCreate does for recharge. The card slides from
	 * 0.9 of its own width left of its position to one width right, and the IC image is hidden so
	 * only one card shows.
	 */
	private void startSwipeAnimation(int reapeat) {
		AppLogger.info("startSwip.....");
		icCardImageView.clearAnimation();

		icCardImageView.setVisibility(View.INVISIBLE);// 隐藏ic卡图片
		/*
		 * 显示刷卡背影图的动画
		 */
		magneticCardImageView.setVisibility(View.VISIBLE);

		TranslateAnimation ta = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, -0.9F,
				TranslateAnimation.RELATIVE_TO_SELF, 1,
				TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, 0);

		ta.setDuration(2000);
		ta.setRepeatCount(reapeat);// 重复次数
		ta.setRepeatMode(TranslateAnimation.RESTART);// 重复模式
		magneticCardImageView.startAnimation(ta);

		handImageView.setVisibility(View.GONE);

	}

	private void startInputAnimation() {
		AppLogger.info("startINPUT.....");

		magneticCardImageView.clearAnimation();
		magneticCardImageView.setVisibility(View.INVISIBLE);
		/*
		 * 显示插卡图的动画
		 */
		icCardImageView.setVisibility(View.VISIBLE);

		// The IC card image moves from its own position leftward by half the screen width in
		// absolute pixels, in a single 2000 ms pass. The next 1234 message then brings back the
		// swipe prompt.
		TranslateAnimation ta = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0F,
				TranslateAnimation.ABSOLUTE, -AppContext.getScreenWidth() / 2,
				TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, 0);
		ta.setDuration(2000);
		ta.setRepeatCount(0);// 重复次数
		ta.setRepeatMode(TranslateAnimation.RESTART);// 重复模式
		icCardImageView.startAnimation(ta);

	}

	/**
	 * 显示手
	 */
	private void startHandAnimation() {

		magneticCardImageView.setVisibility(View.GONE);
		icCardImageView.setVisibility(View.GONE);

		handImageView.setVisibility(View.VISIBLE);

		// Both card images are removed from the layout. The hand slides right by half its width
		// and down by 0.4 of its height, repeating until case 342 clears it.
		TranslateAnimation ta = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0F,
				TranslateAnimation.RELATIVE_TO_SELF, 0.5F,
				TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, 0.4F);
		ta.setDuration(2000);
		ta.setRepeatCount(-1);// 重复次数
		ta.setRepeatMode(TranslateAnimation.RESTART);// 重复模式
		handImageView.startAnimation(ta);

	}

	/**
	 * Runs startReadCard off the main thread. Exceptions thrown while building and submitting the
	 * request are caught here and turned into a 2312 toast with code D42. One example is a
	 * non-numeric AppContext.amount failing Double.parseDouble.
	 */
	private void startReadCardThread() {

		new Thread() {

			@Override
			public void run() {

				try {
					startReadCard();

				} catch (Exception e) {

					AppLogger.error("nlRequestCard,err", e);

					HandlerUtil.sendMessage(
							handler,
							2312,
							getString(R.string.error_call_dev, ":D42"));

				}

			}

		}.start();

	}

	/**
	 * 刷卡
	 */
	private void startReadCard() {
		// Passed as the last argument of startReadCard; only recharge (61) changes it, to 0.
		int cardType = 2;

		String tenphoneTitle = getString(R.string.pos_amount);
		String sctitle = getString(R.string.trans_mode_2);
		String title = "         " + getString(R.string.consume);

		// Lookup mode skips the paid read: the amount is forced to 0.00 and requestCardNo reads
		// only the card number.
		if (12345 == this.getIntent().getFlags()) {
			// 查询卡号
			AppContext.amount = "0.00";
			title = "       " + getString(R.string.swip_card_for_cardno);
			requestCardNo(title);
			return;
		} else if (businessType == 41) {
			// 余额查询
			AppContext.amount = "0.00";
			title = "       " + getString(R.string.yecx_title);
			tenphoneTitle = "";
			cardType = 2;
		} else if (businessType == 31) {
			// 撤销交易
			title = "         " + getString(R.string.repeal_check);

			cardType = 2;
		} else if (businessType == 51) {
			// 信用卡还款
			title = "        " + getString(R.string.pos_xykhk_title);
			cardType = 2;
		} else if (businessType == 61) {
			// 手机充值
			sctitle = getString(R.string.trans_mode_0);
			title = "       " + getString(R.string.tool_sjcz_title);
			cardType = 0;
		}

		AppLogger.info("startSwipe,AppContext.amount------:" + AppContext.amount);

		// The device prompt joins the title and the amount label with a newline, parses
		// AppContext.amount into a BigDecimal, adds the mode and the IC/swipe error hints, and
		// waits up to 60 seconds. For balance query the label is empty and the amount is 0.00.
		ReadCardParams params = new ReadCardParams(60, TimeUnit.SECONDS, title
				+ "\n" + tenphoneTitle, BigDecimal.valueOf(
				Double.parseDouble(AppContext.amount)),
				"\n"+sctitle,
				"\n" + getString(R.string.pos_err_ic_tip),
				"\n" + getString(R.string.pos_err_swip_tip));

		AppContext.me30Controller.startReadCard(params, new ReadCardListener() {
			/**
			 * @param track2
			 *            磁道2数据
			 * @param eventId
			 *            事件ID
			 */
			@Override
			public void result(String track2, String field55,
					String incompleteTrack2, int cardSeqId, int eventId) {
				AppLogger.info("eventId------:" + eventId);
				// Code 0 handles the track, 2 becomes -100/-100 (cancel and finish), 1 becomes
				// 2312/555 (cancelAndExit), and 4007 becomes -100/-200 (read-failure toast, then
				// cancelAndExit). Any other code is shown with its NL error text and D43.
				if (eventId == 0) {
					AppContext.cardType = "MAGNETIC_CARD";

					AppLogger.info("startSwipe,cardType:MAGNETIC_CARD");

					AppLogger.info("track2 received");
					handleTrack2(track2);

				} else if (eventId == 2) {
					HandlerUtil.sendMessage(
							handler,
							-100,
							-100);

				} else if (eventId == 1) {

					HandlerUtil.sendMessage(
							handler,
							2312,
							555);

				} else if (eventId == 4007) {

					HandlerUtil
							.sendMessage(handler,
									-100,
									-200);
				} else {
					HandlerUtil
							.sendMessage(handler,
									-100,
									getString(R.string.error_call_dev, ":D43")
											+ AppContext.errorMessages
													.getMessage(eventId,
															ErrorCategory.NL));

				}

			}

		}, new StartPBOCListener() {
			@Override
			public void result(PBOCResult pbocResult, int resultCode) {
				// Uses the same code mapping as the magnetic callback. On success it fills track2,
				// pan, field55, the card sequence number and the expiry date from the PBOC result
				// before the PIN step.
				if (resultCode == 0) {
					AppContext.cardType = "IC_CARD";

					AppLogger.info("startSwipe,IC_CARD");

					AppContext.cardSequenceNumber = pbocResult.getCardSerialNumber();// 卡的序列号
					AppLogger.info("PBOC panSerial:" + AppContext.cardSequenceNumber);
					// 获取二磁道 *
					AppContext.track2 = pbocResult.getTrack_2_eqv_data();
					// 新大陆获取的二磁道可能包含F，去掉后只取主账号(第一域)
					{
						// Every 'F' is removed, so '1234567890123456=0000F' becomes
						// '1234567890123456=0000'. The PAN is then the text before '=', so track2
						// must contain '='.
						AppContext.track2 = AppContext.track2.replaceAll("F", "");
					}
					AppLogger.info("PBOC track2 received");

					AppContext.pan = AppContext.track2.substring(0,// 主账号(PAN)
							AppContext.track2.indexOf("="));
					// IC卡字段 *
					AppContext.field55 = b_2
							.a(pbocResult.getICData());
					AppLogger.info("PBOC field55:" + AppContext.field55);
					// 卡到期日 *
					AppContext.expiryDate = pbocResult.getCardExpirationDate();

					// A six-character expiry date keeps its first four characters; any other
					// length is stored unchanged.
					if (AppContext.expiryDate.length() == 6) {
						AppContext.expiryDate = AppContext.expiryDate.substring(0, 4);
					}
					AppLogger.info("PBOC expireDT:" + AppContext.expiryDate);

					// ----------------------------------------------------------------

					boolean checkResult = true;

					// For a void, only the last four characters are compared: those of the new PAN
					// and those of AppContext.cardNo as set before this screen. A mismatch calls
					// cancelAndExit without asking for a PIN. A match overwrites cardNo with the
					// masked new PAN.
					if (businessType == 31) {
						// 撤销交易：校验卡号后四位
						int length = AppContext.pan.length();
						String cardNo = AppContext.pan.substring(length - 4,
								length);
						String cardNo2 = AppContext.cardNo.substring(
								AppContext.cardNo.length() - 4,
								AppContext.cardNo.length());

						if (!cardNo.equals(cardNo2)) {
							AppUtils.showToast(NLSwipAndPIN.this,
									getString(R.string.plz_swipe_err));

							checkResult = false;

							AppUtils.notifyError();

							cancelAndExit();

						} else {
							checkResult = true;
							AppContext.cardNo = AppUtils
									.maskCardNo(AppContext.pan);
						}

					} else {
						AppContext.cardNo = AppUtils
								.maskCardNo(AppContext.pan);
					}
					// ---------------------------------------------------------------------

					if (checkResult) {
						// 刷卡成功
						HandlerUtil.sendMessage(handler,
								100);

						// requestPin runs directly on the callback's thread, right after message
						// 100 is posted. The PIN pad therefore starts while the main thread
						// switches the view to PIN entry.
						requestPin();

					}

				} else if (resultCode == 1) {
					HandlerUtil.sendMessage(
							handler,
							2312,
							555);

				} else if (resultCode == 2) {

					HandlerUtil.sendMessage(handler,
							-100,
							-100);

				} else if (resultCode == 4007) {

					HandlerUtil
							.sendMessage(handler, -100,
									-200);
				} else {
					HandlerUtil
							.sendMessage(handler,
									-100,
									getString(R.string.error_call_dev, ":D44")
											+ AppContext.errorMessages
													.getMessage(resultCode,
															ErrorCategory.NL));

				}

			}

		}, cardType);
	}

	/**
	 * 获取卡号
	 */
	private void requestCardNo(String title) {
		String sctitle = getString(R.string.trans_mode_2);

		// This is a lookup-only read. On success the full number goes to creditCardNo and its
		// masked form to maskedCreditCardNo, then the device is reset and the screen finishes
		// without a PIN or a next screen. Failure codes map as in startReadCard, with D45.
		AppContext.me30Controller.getCardNo("\n\n" + sctitle, "请重试", title, 60,
				TimeUnit.SECONDS, new GetCardNoListener() {
					@Override
					public void result(String cardNo, int resultCode) {
						if (resultCode == 0) {
							AppContext.creditCardNo = cardNo;
							AppContext.maskedCreditCardNo = AppUtils
									.maskCardNo(AppContext.creditCardNo);
							AppUtils.resetDevice(DeviceType.ME30);
							HandlerUtil.sendMessage(handler, 342);
							NLSwipAndPIN.this.finish();
						} else if (resultCode == 2) {
							HandlerUtil.sendMessage(handler, -100, -100);
						} else if (resultCode == 1) {
							HandlerUtil.sendMessage(handler, 2312, 555);
						} else if (resultCode == 4007) {
							HandlerUtil.sendMessage(handler, -100, -200);
						} else {
							HandlerUtil.sendMessage(handler, -100,
									getString(R.string.error_call_dev, ":D45")
											+ AppContext.errorMessages
													.getMessage(resultCode,
															ErrorCategory.NL));
						}
					}
				});
	}

	/**
	 * The magnetic-stripe counterpart of the IC success branch. It uses the same PAN extraction
	 * (the text before '=') and the same four-character void check, but track2 is kept as
	 * received, with no 'F' removal, and no expiry date or field55 is set.
	 */
	private void handleTrack2(String track2) {
		// 磁道2数据，无卡或刷磁卡时为二磁道信息;
		AppContext.track2 = track2;

		AppContext.pan = AppContext.track2.substring(0, // 主账号(PAN)
				AppContext.track2.indexOf("="));

		// ----------------------------------------------------------------

		boolean checkResult = true;

		if (businessType == 31) {
			// 撤销交易：校验卡号后四位
			int length = AppContext.pan.length();
			String cardNo = AppContext.pan.substring(length - 4, length);
			String cardNo2 = AppContext.cardNo.substring(
					AppContext.cardNo.length() - 4, AppContext.cardNo.length());

			if (!cardNo.equals(cardNo2)) {
				AppUtils.showToast(NLSwipAndPIN.this,
						getString(R.string.plz_swipe_err));
				checkResult = false;

				AppUtils.notifyError();
				cancelAndExit();

			} else {
				checkResult = true;
				AppContext.cardNo = AppUtils.maskCardNo(AppContext.pan);
			}

		} else {
			AppContext.cardNo = AppUtils.maskCardNo(AppContext.pan);
		}
		// ---------------------------------------------------------------------

		if (checkResult) {
			// 刷卡成功
			HandlerUtil.sendMessage(handler, 100);
			requestPin();

		}

	}

	/**
	 * 读取批次号和流水号
	 */
	private void fetchUserData() {
		// Triggered by message 200 after the PIN block is stored. userData must be at least 12
		// characters: characters 0-5 are the batch number and 6-11 the trace number. For example,
		// '000001000041' gives batch '000001' and trace '000041'.
		new Thread() {
			@Override
			public void run() {
				try {

					AppContext.me30Controller.fetchUserData(
							1,
							new FetchUserDataListener() {

								@Override
								public void result(String userData,
										int resultCode) {
									if (resultCode == 0) {
										AppLogger.info("读取批次号流水号成功"
												+ userData);
										// 批次号：6，流水号6，拼起来12位
										AppContext.batchNo = userData.substring(0,6);
										AppContext.traceNo = userData.substring(6,12);

										saveUserData();

									} else {
										AppLogger
												.info("读取批次号失败:"
														+ AppContext.errorMessages
																.getMessage(resultCode,
																		ErrorCategory.NL));

										// A failed read stops the chain with a D47 toast and
										// leaves the screen open.
										HandlerUtil
												.sendMessage(handler,
														2312,
														getString(
																R.string.error_call_dev,
																":D47")
																+ AppContext.errorMessages
																		.getMessage(resultCode,
																				ErrorCategory.NL));

									}

								}
							});

				} catch (Exception e) {

					HandlerUtil.sendMessage(handler,
							2312,
							getString(R.string.error_call_dev, ":D64"));

				}

			}

		}.start();

	}

	/**
	 * 保存流水号
	 */
	private void saveUserData() {
		new Thread() {
			@Override
			public void run() {
				try {
					// The trace number is advanced and written back before the transaction screen
					// opens. For example, '000041' parses to 41, becomes 42 and is formatted by
					// AppUtils.formatSerialNo. A non-numeric traceNo throws NumberFormatException,
					// which is caught below as D65.
					AppContext.traceNo = AppUtils.formatSerialNo(Integer
							.parseInt(AppContext.traceNo) + 1);
					String userData = AppContext.batchNo
							+ AppContext.traceNo;

					AppContext.me30Controller.saveUserData(
							1, userData,
							new SaveUserDataListener() {

								@Override
								public void result(int resultCode) {
									// Only a successful save leads to startNextActivity. A failed
									// save shows D48 and keeps the screen open, while
									// AppContext.traceNo stays incremented.
									if (resultCode == 0) {
										AppLogger.info("更新批次号+流水号,成功");
										startNextActivity();
									} else {
										AppLogger
												.info("18保存流水号失败:"
														+ AppContext.errorMessages
																.getMessage(resultCode,
																		ErrorCategory.NL));

										HandlerUtil
												.sendMessage(handler,
														2312,
														getString(
																R.string.error_call_dev,
																":D48")
																+ AppContext.errorMessages
																		.getMessage(resultCode,
																				ErrorCategory.NL));
									}

								}
							});

				} catch (Exception e) {

					HandlerUtil.sendMessage(handler,
							2312,
							getString(R.string.error_call_dev, ":D65"));

				}

			}

		}.start();
	}

	/**
	 * 开启下一个Activity
	 */
	private void startNextActivity() {

		// Maps businessType to its transaction screen. For an unlisted type nothing is started,
		// but the screen still closes.
		if (businessType == 21) {
			// 消费交易
			Intent intent = new Intent(this, NLTrading.class);
			this.startActivity(intent);
		} else if (businessType == 31) {
			// 撤销交易
			this.startActivity(new Intent(this, NLUndoTrading.class));
		} else if (businessType == 41) {
			// 余额查询
			Intent intent = new Intent(this, NLBalanceQuery.class);
			this.startActivity(intent);
		} else if (businessType == 51) {
			// 信用卡还款
			this.startActivity(new Intent(this, NLCCPBTrading.class));
		} else if (businessType == 61) {
			// 手机充值
			this.startActivity(new Intent(this, NLMRTrading.class));
		}

		// 停止动画后关闭本界面
		HandlerUtil.sendMessage(handler, 342);

		String cardType = AppContext.cardType;
		if ("IC_CARD".equals(cardType)) {
		}

		this.finish();

	}

	/**
	 * Runs on the main thread from message 100. Message 54 swaps the card prompts for the hand.
	 * The masked card number goes to card_number for repayment, to ext_data for recharge (whose
	 * card rows already hold amounts), and to card_number1 otherwise.
	 */
	private void showPinInput() {
		HandlerUtil.sendMessage(handler, 54);

		titleView.setText(getString(R.string.plz_enter_pin));// 请输入密码

		if (businessType == 51) {// 卡号

			TextView cardTitleView = (TextView) this
					.findViewById(R.id.card_title);
			cardTitleView.setVisibility(View.VISIBLE);
			cardTitleView.setText(R.string.content_sub_title2);

			TextView cardNumberView = (TextView) this
					.findViewById(R.id.card_number);
			cardNumberView.setVisibility(View.VISIBLE);
			cardNumberView.setText(AppContext.cardNo);

		} else if (businessType == 61) {

			TextView extTitleView = (TextView) this
					.findViewById(R.id.ext_data_title);
			extTitleView.setVisibility(View.VISIBLE);
			extTitleView.setText(R.string.sjcz_bankcardno_title);

			TextView exeDataView = (TextView) this.findViewById(R.id.ext_data);
			exeDataView.setVisibility(View.VISIBLE);
			exeDataView.setText(AppContext.cardNo);

		} else {
			cardNumberView.setText(AppContext.cardNo);
		}
	}

	/**
	 * The titles mirror startReadCard, except that repayment uses tool_xykhk_title. AppContext.pan
	 * and cardNo are passed to the PIN pad, so a card must have been read first.
	 */
	private void requestPin() {
		String tenphoneTitle = getString(R.string.pos_amount);
		String title = "         " + getString(R.string.consume);

		if (businessType == 41) {
			// 余额查询
			AppContext.amount = "0.00";
			title = "       " + getString(R.string.yecx_title);
			tenphoneTitle = "";
		} else if (businessType == 31) {
			// 撤销交易

			title = "         " + getString(R.string.repeal_check);

		} else if (businessType == 51) {
			// 信用卡还款
			title = "       " + getString(R.string.tool_xykhk_title);
		} else if (businessType == 61) {
			// 手机充值

			title = "       " + getString(R.string.tool_sjcz_title);
		}

		AppLogger.info("----------shu----mi---ma --------------");
		InputPINParam pinParam = new InputPINParam(
				2, AppContext.pan, 6, title
						+ "\n" + tenphoneTitle, BigDecimal.valueOf(
						Double.parseDouble(AppContext.amount)), "\n卡号：" + AppContext.cardNo,
				"\n请输入密码：");

		AppContext.me30Controller.startInputPIN(pinParam, 60,
				new StartInputPINListener() {
					@Override
					public void result(String pinBlock, int resultCode) {
						// Code 0 stores the PIN block and posts 200. Code 1 goes to cancelAndExit.
						// Code 2 uses the -200 case, which finishes without a back navigation.
						// Code 4007 is treated as a read failure. Any other code posts its error
						// text and then 2312/555, so the error toast is followed by cancelAndExit.
						if (resultCode == 0)// 输入成功
						{

							AppContext.pinBlock = pinBlock;
							AppLogger.info("pin block received");

							HandlerUtil.sendMessage(handler, 200);

						} else if (resultCode == 1) {
							HandlerUtil
									.sendMessage(handler,
											2312,
											555);

						} else if (resultCode == 2) {
							HandlerUtil.sendMessage(handler,
									-200,
									-100);
						} else if (resultCode == 4007) {
							HandlerUtil.sendMessage(handler,
									-100,
									-200);
						} else {

							AppLogger
									.error("startInputPIN,err:"
											+ AppContext.errorMessages
													.getMessage(resultCode,
															ErrorCategory.NL));
							HandlerUtil.sendMessage(handler,
									-100,
									getString(R.string.error_call_dev, ":D46")
											+ AppContext.errorMessages
													.getMessage(resultCode,
															ErrorCategory.NL));
							HandlerUtil.sendMessage(handler, 2312, 555);
						}

					}

				});
	}

	/**
	 * Shared exit for cancels and failures. It shows the cancel toast, resets the ME30 and logs
	 * the reset result, then posts 342 before finish so queued animation loops are dropped.
	 */
	private void cancelAndExit() {
		/*
		 * 复位设备，返回上一业务界面并结束自己
		 */
		AppUtils.showToast(this, getString(R.string.user_cancle));

		AppLogger.info("NLSwipAndPIN device reset:"
				+ AppUtils.resetDevice(DeviceType.ME30));

		// In lookup mode no screen is opened. Otherwise void returns to the order list, consume to
		// the consume screen, and balance to UINavi with entryMode TOOL; repayment, recharge and
		// other types just finish.
		if (12345 != this.getIntent().getFlags()) {

			if (businessType == 31) {// 订单流水界面

				Intent intent = new Intent(this, OrderScreen.class);
				this.startActivity(intent);

			} else if (businessType == 21) {// 消费

				Intent intent = new Intent(this, ConsumeScreen.class);
				this.startActivity(intent);

			} else if (businessType == 41) {// 余额查询

				AppContext.entryMode = EntryMode.TOOL;

				this.startActivity(new Intent(this, UINavi.class));

			} else if (businessType == 51) {// 信用卡还款
			}
		}

		// 停止动画后关闭本界面
		HandlerUtil.sendMessage(handler, 342);
		this.finish();
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		switch (viewId) {

		case R.id.main_head_back:
			this.cancelAndExit();
			break;

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.ldswipcard_layout);

		initViews();

		// Recharge outside lookup mode loops only the swipe prompt. Every other case starts the
		// alternating 1234/4321 loop.
		if (businessType != 61) {

			HandlerUtil.sendMessage(handler,
					1234);

		} else {
			if (12345 == this.getIntent()
					.getFlags()) {
				HandlerUtil.sendMessage(handler,
						1234);

			} else {
				startSwipeAnimation(-1);

			}

		}

		// Started after initViews, because startReadCard relies on the businessType set there.
		startReadCardThread();

		// The magnetic-stripe path never sets expiryDate, so clearing it here keeps a value from
		// an earlier IC read from carrying over.
		AppContext.expiryDate = null;

	}

	@Override
	protected void onDestroy() {

		handler =null;
		super.onDestroy();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are swallowed. Home and Back (code 4) go through cancelAndExit and are
		// consumed. All other keys fall through to the default handling.
		boolean isKeyConsumed = true;

		AppLogger.info("keyCode:" + keyCode);
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return isKeyConsumed;
		} else if (keyCode == KeyEvent.KEYCODE_HOME) {
			cancelAndExit();
		} else {
			if (4 == keyCode) {// KeyEvent.KEYCODE_BACK
				cancelAndExit();

			} else {
				return super.onKeyDown(keyCode, event);
			}
		}
		return isKeyConsumed;
	}

}
