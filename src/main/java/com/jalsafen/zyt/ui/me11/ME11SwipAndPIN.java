/*
 * Runs a card-reading and PIN-entry screen for the ME11 device type. It opens the reader over an
 * audio port connection and reads a magnetic stripe or chip card, or only the card number. It then
 * asks for a PIN in a dialog, reads the batch and trace number stored on the device, increments
 * it, and opens a follow-up screen chosen by businessType. Device calls run on worker threads and
 * answer through listener callbacks, which post numeric codes to one Handler that does the UI
 * work. Steps hand data to each other and to later screens through static AppContext fields such
 * as pan, track2, cardNo, pinBlock, batchNo and traceNo. The usual order is openDevice, readCard,
 * showPinDialog (code 100), startPinEntry (234), fetchBatchNo (200), saveBatchNo and goToNextPage.
 */
package com.jalsafen.zyt.ui.me11;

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
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.centerm.mpos.b.b_2;
import com.lefu8.jtf.R;
import com.newland.controller.Listener.FetchUserDataListener;
import com.newland.controller.Listener.GetCardNoListener;
import com.newland.controller.Listener.OpenDeviceListener;
import com.newland.controller.Listener.ReadCardListener;
import com.newland.controller.Listener.SaveUserDataListener;
import com.newland.controller.Listener.StartInputPINListener;
import com.newland.controller.Listener.StartPBOCListener;
import com.newland.controller.common.InputPINParam;
import com.newland.controller.common.PBOCResult;
import com.newland.controller.common.ReadCardParams;
import com.newland.mtypex.audioport.AudioPortV100ConnParams;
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

import java.util.concurrent.TimeUnit;

/**
 * ME11刷卡输入PIN
 */
public class ME11SwipAndPIN extends Activity implements OnClickListener {

	/**
	 * Holds the PIN dialog so its button listeners and onDestroy can dismiss it; null until
	 * showPinDialog first runs.
	 */
	private Dialog dialog;
	private TextView titleView;
	private TextView cardNumberView;
	private ImageView magneticCardImg;
	private ImageView icCardImg;
	/**
	 * Read in initViews from the intent; picks the screen text, whether openDevice reads a full
	 * card or only the number, and the screen opened by goToNextPage and cancelAndExit.
	 */
	private int businessType;// 业务类型
	/**
	 * Passed into ReadCardParams. openDevice sets it to 2 on success, and back to 0 for type 61; a
	 * chip result (cardType 1) while it is 2 restarts the read through code 129.
	 */
	int transMode = 0; // 交易模式
	/**
	 * Runs on the thread that created the activity, so worker-thread callbacks post here for any
	 * UI work. msg.what picks the step; for error codes, arg1 carries a sub code and obj an
	 * optional text.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Posted by readCard 500 ms after a refused chip result; reopening the device repeats
			// the whole open-and-read sequence.
			case 129:
				AppUtils.showToast(ME11SwipAndPIN.this, getString(R.string.trans_mode_1));
				openDevice();
				break;
			case 234:
				// A null obj becomes an empty string, which startPinEntry treats as no PIN typed.
				String password = msg.obj == null ? "" : (String) msg.obj;
				startPinEntry(password);
				break;
			case 100:
				showPinDialog();
				break;
			case 200:
				fetchBatchNo();
				break;
			// Codes 1234 and 4321 form a loop: each shows one animation and schedules the other
			// 2000 ms later, matching the 2000 ms animation length. removeMessages first keeps a
			// single pending step, so repeated posts cannot start parallel loops.
			case 1234:
				startSwipeAnimation(0);
				if(handler != null) {
					handler.removeMessages(4321);
					handler.sendEmptyMessageDelayed(4321, 2000);
				}
				break;
			case 4321:
				showIcCardAnimation();
				if(handler != null) {
					handler.removeMessages(1234);
					handler.sendEmptyMessageDelayed(1234, 2000);
				}
				break;
			// Ends the loop by dropping both pending steps and stopping both animations; every
			// exit path in the class posts this code before finishing.
			case 342:
				if (handler != null) {
					handler.removeMessages(1234);
					handler.removeMessages(4321);
				}
				icCardImg.clearAnimation();
				magneticCardImg.clearAnimation();
				break;
			case 2312:
				AppUtils.dismissProgress();
				// arg1 555 comes from device callbacks with eventID 1 and from the PIN dialog's
				// cancel button, and leaves through cancelAndExit. Any other text only shows a
				// toast and keeps the screen open.
				if (msg.arg1 == 555) {
					cancelAndExit();
				}else{
					String error = msg.obj == null ? "" : (String) msg.obj;
					AppUtils.showToast(ME11SwipAndPIN.this, error);
				}
				break;
			case 3333:
				AppUtils.dismissProgress();
				break;
			// Callbacks post 3332 for eventID 9, which is not final, and 3333 for every other
			// event before handling it.
			case 3332:
				AppUtils.showProgress(ME11SwipAndPIN.this);
				break;
			// arg1 -100 resets the device and finishes without opening another screen. -200 and
			// 9758 show fixed messages, and any other value shows arg1 joined with obj; these
			// three all go through cancelAndExit.
			case -100:
				AppUtils.dismissProgress();
				String error = msg.obj == null ? "" : (String) msg.obj;
				if (msg.arg1 == -100) {// 用户取消
					HandlerUtil.sendMessage(handler, 342);
					AppUtils.showToast(ME11SwipAndPIN.this, getString(R.string.user_cancle));
					AppUtils.resetDevice(DeviceType.ME11);
					finish();
				} else if (msg.arg1 == -200) {
					AppUtils.showToast(ME11SwipAndPIN.this, getString(R.string.read_card_failed01));
					cancelAndExit();
				} else if (msg.arg1 == 9758) {
					AppUtils.showToast(ME11SwipAndPIN.this, getString(R.string.error_msg_8583_mac));
					cancelAndExit();
				} else {
					AppUtils.showToast(ME11SwipAndPIN.this, msg.arg1 + error);
					cancelAndExit();
				}
				break;
			// Unlike -100, every sub code other than -100 here only shows a toast and leaves the
			// screen and device state as they are.
			case -200:
				AppUtils.dismissProgress();
				String error4 = msg.obj == null ? "" : (String) msg.obj;
				if (msg.arg1 == -100) {// 用户取消
					AppUtils.showToast(ME11SwipAndPIN.this, getString(R.string.user_cancle));
					AppUtils.resetDevice(DeviceType.ME11);
					finish();
				} else {
					AppUtils.showToast(ME11SwipAndPIN.this, msg.arg1 + error4);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Must run before the animation choice and openDevice in onCreate, since both read
	 * businessType. Types 21 and 31 show AppContext.amount, 41 hides the amount, 51 depends on the
	 * 12345 flag, 61 reuses the card rows for recharge phone and amounts, and 71 hides the amount
	 * block.
	 */
	private void initViews() {
		// Logo
		ImageView posLogo = (ImageView) findViewById(R.id.pos_icon);
		posLogo.setImageResource(R.drawable.me11_face);
		// 动画显示的卡
		magneticCardImg = (ImageView) findViewById(R.id.magnetic_card_img);
		magneticCardImg.setImageResource(R.drawable.ic_card_front);
		icCardImg = (ImageView) findViewById(R.id.ic_card_img);
		
		titleView = (TextView) findViewById(R.id.main_head_title);
		titleView.setText(getString(R.string.plz_swipe));
		// 业务类型
		TextView busTypeView = (TextView) findViewById(R.id.small_label);
		busTypeView.setVisibility(View.VISIBLE);

		// 金额名称
		TextView amountTitle = (TextView) findViewById(R.id.amount_title);
		// 卡号
		cardNumberView = (TextView) findViewById(R.id.card_number1);
		// 返回
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		// A missing extra falls back to 21, which is handled like a purchase in every branch
		// below.
		businessType = getIntent().getIntExtra("businessType", 21);

		if (businessType == 31) {
			busTypeView.setText(getString(R.string.repeal_));
			amountTitle.setText(getString(R.string.repeal_amount));

			TextView amountView = (TextView) findViewById(R.id.amount_value);
			amountView.setText(AppContext.amount);
		} else if (businessType == 21) {
			busTypeView.setText(getString(R.string.consume_));
			amountTitle.setText(getString(R.string.consume_amount));

			TextView amountView = (TextView) findViewById(R.id.amount_value);
			amountView.setText(AppContext.amount);
		} else if (businessType == 41) {
			busTypeView.setText(getString(R.string.balance_));
			// The GONE call overrides the INVISIBLE call, so the title takes no layout space.
			amountTitle.setVisibility(View.INVISIBLE);
			amountTitle.setVisibility(View.GONE);

			TextView amountView = (TextView) findViewById(R.id.amount_value);
			amountView.setVisibility(View.GONE);
		} else if (businessType == 51) {
			busTypeView.setText(getString(R.string.tool_function_sub_title1));
			((TextView) findViewById(R.id.tip)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.help_layout_11)).setVisibility(View.GONE);
			// The whole flag value is compared to 12345 with no masking; the same test decides
			// branches in openDevice, cancelAndExit and onCreate.
			if (12345 == getIntent().getFlags()) {
				((RelativeLayout) findViewById(R.id.amount_layout)).setVisibility(View.GONE);
				titleView.setText(getString(R.string.tool_function_sub_title2));
			} else {
				titleView.setText(getString(R.string.tool_function_sub_title3));
				((TextView) findViewById(R.id.card_title1)).setText(R.string.content_sub_title1);
				// Shows the masked number that getCardNo stores in AppContext.maskedCreditCardNo
				// on an earlier run.
				cardNumberView.setText(AppContext.maskedCreditCardNo);
				amountTitle.setText(getString(R.string.ccpb_edit_text_tips_1));
				((TextView) findViewById(R.id.amount_value)).setText(AppContext.amount);// 信用还款金额
				findViewById(R.id.ccpb_amount_title).setVisibility(View.VISIBLE);
				TextView amountView = (TextView) findViewById(R.id.ccpb_amount_value);
				amountView.setVisibility(View.VISIBLE);
				amountView.setText(AppContext.ccpbAmount);
			}
		} else if (businessType == 61) {
			busTypeView.setText(getString(R.string.tool_cz_title));
			((TextView) findViewById(R.id.tip)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.help_layout_11)).setVisibility(View.GONE);
			amountTitle.setText(getString(R.string.phoneno_title));
			TextView amountView = (TextView) findViewById(R.id.amount_value);
			amountView.setText(AppContext.rechargePhone);
			TextView cz_bankcard_title = (TextView) findViewById(R.id.card_title1);
			cz_bankcard_title.setText(R.string.cz_amount_title);
			TextView cz_bankcard_no = (TextView) findViewById(R.id.card_number1);
			cz_bankcard_no.setText(AppContext.rechargeAmount);
			TextView cz_ccpb_title = (TextView) findViewById(R.id.card_title);
			cz_ccpb_title.setVisibility(View.VISIBLE);
			cz_ccpb_title.setText(R.string.acturl_amount_title);

			TextView cz_ccpb_amount = (TextView) findViewById(R.id.card_number);
			cz_ccpb_amount.setVisibility(View.VISIBLE);
			cz_ccpb_amount.setText(AppContext.amount);
		} else if (businessType == 71) {
			findViewById(R.id.amount_layout).setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * 磁条卡动画
	 */
	private void startSwipeAnimation(int c) {
		icCardImg.clearAnimation();
		icCardImg.setVisibility(View.INVISIBLE);
		magneticCardImg.setVisibility(View.VISIBLE);
		// X moves from -0.5 to 1.5 of the image's own width with Y fixed: for a 200 px wide image
		// it slides from -100 px to 300 px over 2000 ms.
		TranslateAnimation mAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -0.5f, Animation.RELATIVE_TO_SELF, 1.5f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
		mAnimation.setDuration(2000);
		// c is the repeat count: 0 plays once, as the handler loop needs, and -1 equals
		// Animation.INFINITE, repeating until cleared, as onCreate uses for type 61.
		mAnimation.setRepeatCount(c);
		mAnimation.setRepeatMode(Animation.RESTART);
		magneticCardImg.startAnimation(mAnimation);
	}
	
	/**
	 * IC卡动画
	 */
	private void showIcCardAnimation() {
		magneticCardImg.clearAnimation();
		magneticCardImg.setVisibility(View.INVISIBLE);
		icCardImg.setVisibility(View.VISIBLE);
		
		// Moves the chip card image down by half its own height over 2000 ms and plays once.
		TranslateAnimation mAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, +0.5f);
		mAnimation.setDuration(2000);
		mAnimation.setRepeatCount(0);
		mAnimation.setRepeatMode(Animation.RESTART);
		icCardImg.startAnimation(mAnimation);
	}

	/**
	 * 处理刷卡信息2,得到Track2,然后获取PAN
	 * 
	 * @param track2
	 */
	private void handleTrack2(String track2) {
		// Takes the PAN as the text before the first '=': "1234567890123456=2512..." gives
		// "1234567890123456". For type 31 the last four digits must match the stored cardNo, or
		// the screen exits; otherwise cardNo becomes the masked PAN and code 100 opens the PIN
		// dialog.
		boolean next = false;
		AppContext.track2 = track2;
		// Needs an '=' in track2; without one indexOf returns -1 and substring throws.
		AppContext.pan = track2.substring(0, track2.indexOf("="));
		if (businessType == 31) {// 判断是否撤销交易
			// 判断两次刷的订单号的卡号后4位是否相
			int len = AppContext.pan.length();
			String cardPrefix = AppContext.pan.substring(len - 4, len);
			// Only the last four characters of each number are compared, e.g. "3456" against
			// "3456" passes; both strings need at least four characters.
			len = AppContext.cardNo.length();
			String prePrefix = AppContext.cardNo.substring(len - 4, len);
			if (!cardPrefix.equals(prePrefix)) {
				AppUtils.showToast(this, getString(R.string.plz_swipe_err));
				AppUtils.dismissProgress();
				// 退出交易
				cancelAndExit();
			} else {
				AppContext.cardNo = AppUtils.maskCardNo(AppContext.pan);
				next = true;
			}
		} else {
			AppContext.cardNo = AppUtils.maskCardNo(AppContext.pan);
			next = true;
		}

		if (next) {
			HandlerUtil.sendMessage(handler, 100);
		}

	}

	/**
	 * 根据交易事件结果通知AppContext
	 * @param eventID 交易事件ID
	 */
	private void applyCardEntryMode(int eventID){
		// eventID 0 is counted as success and any other value as failure; every card callback
		// calls it before its own branching.
		if (eventID == 0) {
			AppContext.markEventSuccess(this);
		} else {
			AppContext.markEventFailure(this);
		}
	}

	/**
	 * 启动PIN密码控件
	 */
	private void startPinEntry(final String pin) {
		// The progress indicator is hidden later by codes 2312, 3333, -100, -200 or by
		// goToNextPage.
		AppUtils.showProgress(this);
		// Empty or null input skips the device PIN call: a fixed string of sixteen 'F' characters
		// is stored as pinBlock and the batch number is read at once.
		if(TextUtils.isEmpty(pin)){
			AppContext.pinBlock = "FFFFFFFFFFFFFFFF";
			HandlerUtil.sendMessage(handler, 200);
		}else{
			// The device call runs on a worker thread; its listener posts to the handler instead
			// of touching views.
			new Thread(){
				@Override
				public void run() {
					try {
                        InputPINParam param = new InputPINParam();
                        // Uses AppContext.pan, so handleTrack2 or the chip path must have set it
                        // before the dialog was shown.
                        param.setCardNo(AppContext.pan);
                        param.setPin(pin);
						AppContext.me11Controller.adStartInputPIN(param, new StartInputPINListener() {
                            @Override
                            public void result(String pinblock, int eventID) {
                                if(eventID == 0){
                                    AppContext.pinBlock = pinblock;
                                    AppLogger.info("pin block: ***");
                                    HandlerUtil.sendMessage(handler, 200);
                                }else if(eventID == 1){
                                    // eventID 1 follows the same 2312/555 path the dialog cancel
                                    // button uses, ending in cancelAndExit.
                                    HandlerUtil.sendMessage(handler, 2312, 555);
                                }else if(eventID == 2){
                                    // A cancel here posts -200, which resets the device and
                                    // finishes the activity.
                                    HandlerUtil.sendMessage(handler, -200, -100);
                                }else if(eventID == 4007){
                                	// 4007 maps to the -200 sub code, which shows the read-failure
                                	// message and exits.
                                	HandlerUtil.sendMessage(handler, -100, -200);
                                }else{
                                    // Any other event ID is logged and posted as a failure.
                                    AppLogger.error("startInputPIN,err:"+eventID);
                                    HandlerUtil.sendMessage(handler, -100, getString(R.string.error_call_dev, ":T49"));
                                }
                            }
                        });
                        
                    } catch (Exception e) {// SDK接口调用失败
                        // Only an exception thrown by the call itself lands here; the toast
                        // appears and the screen stays open.
                        HandlerUtil.sendMessage(handler, 2312, getString(R.string.error_call_dev, ":T65"));
                    }
					
				};
			}.start();
			
		}
	}

	/**
	 * 请求刷卡
	 */
	private void openDevice() {

		// On a worker thread; after a successful open, transMode becomes 2 and the branch below
		// chooses a number-only read or a full card read. A nonzero eventID is only logged and
		// nothing is posted.
		new Thread() {

			@Override
			public void run() {
				try {
                    AppContext.me11Controller.adOpenDevice(new AudioPortV100ConnParams(), new OpenDeviceListener() {
                        @Override
                        public void result(int eventID) {
                            AppLogger.error("reConnectMe11...."
									+ (eventID == 0 ? "succ" : "failed"));
                            if (eventID == 0) {
                            	transMode = 2;
                				// The 12345 flag takes the number-only path for every
                				// businessType, with the amount set to "0.00".
                				if(12345==getIntent().getFlags()){
                					AppContext.amount = "0.00";
                					getCardNo();
                				}else{
                					// Types 41 and 71 zero the amount, 31 and 51 keep it, 61 reads
                					// with transMode 0, and 71 reads only the number and returns
                					// before readCard.
                					if (businessType == 41) {
        								AppContext.amount = "0.00";
        							} else if (businessType == 31
        									|| businessType == 51) {

        							}
                					else if (businessType == 61) {
        								transMode = 0;
            						}
                					else if (businessType == 71) {
        								AppContext.amount = "0.00";
        								getCardNo();
        								return;
            						}
                					// Runs on the listener's thread, not the UI thread.
                					readCard();
                				}
                            
                            }
                        }
                    });
                } catch (Exception e) {// SDK接口调用失败
                    AppLogger.error("nlRequestCard,err", e);
                    HandlerUtil.sendMessage(handler, 2312, getString(R.string.error_call_dev, ":T42"));
                }
			}
			
		}.start();
		
	}
	/**
	 * 读卡
	 */
    private void readCard() {
		// Starts a 60-second read with the current transMode; swipes report to the first listener
		// and chip reads to the second. Both map eventID 1 to 2312/555, 2 to -100/-100, 3 and 4007
		// to -100/-200, and any other value to -100 with a tagged message from errorMessages.
		AppLogger.info("startSwipe,AppContext.amount------:"
				+ AppContext.amount);
		ReadCardParams readCardParams = 
				new ReadCardParams(60, TimeUnit.SECONDS, transMode, System.currentTimeMillis());
		// 启动刷卡和读取IC卡信息
		AppContext.me11Controller.adStartReadCard(readCardParams, new ReadCardListener() {
			@Override
			public void result(String track2, String track3, String track1, int cardType, int eventID) {
				AppLogger.info("adStartReadCard,eventId:" + eventID + ",cardType:" + cardType);

				applyCardEntryMode(eventID);

				// A chip card read while transMode is 2 is not used; the device is reopened 500 ms
				// later and the read starts over.
				if(cardType == 1 && transMode==2){
					AppLogger.info("### ic not permit demotion in common transMode==2");
					HandlerUtil.sendMessageDelayed(handler, 129, 0, 500L);
				}else{
					if (eventID == 0) {
						AppContext.cardType = "MAGNETIC_CARD";
						AppLogger.info("MAGNETIC_CARD, track2: ***");
						handleTrack2(track2);
					} else if (eventID == 1) {
						HandlerUtil.sendMessage(handler, 2312, 555);
					} else if (eventID == 2) {
						HandlerUtil.sendMessage(handler, -100, -100);
					} else if (eventID == 4007) {
						HandlerUtil.sendMessage(handler, -100, -200);
					} else if (eventID == 3) {
						HandlerUtil.sendMessage(handler, -100, -200);
					} else {
						AppLogger.error("eventId:" + eventID);
						String error = getString(R.string.error_call_dev, ":T43");
						error += AppContext.errorMessages.getMessage(eventID, ErrorCategory.NL);
						HandlerUtil.sendMessage(handler, -100, error);
					}
				}
			}
		}, new StartPBOCListener() {
			
			@Override
			public void result(PBOCResult pbocResult, int eventID) {
				// eventID 9 only shows progress and waits for a later callback; every other event
				// hides progress first.
				if (9 == eventID) {
					HandlerUtil.sendMessage(handler, 3332);
				} else {
					HandlerUtil.sendMessage(handler, 3333);
					applyCardEntryMode(eventID);
					if (eventID == 0) {// IC卡
						AppContext.cardType = "IC_CARD";
						AppLogger.info("startSwipe,IC_CARD");
						AppContext.cardSequenceNumber = pbocResult.getCardSerialNumber();
						AppLogger.info("PBOC panSerial:" + AppContext.cardSequenceNumber);
						
						AppContext.track2 = pbocResult.getTrack_2_eqv_data();
						// Removes every 'F' character in the string, not only trailing ones,
						// before the PAN is cut at '='.
						AppContext.track2 = AppContext.track2.replaceAll("F", "");
						AppLogger.info("PBOC track2: ***");
						AppContext.pan = AppContext.track2.substring(0, AppContext.track2.indexOf("="));
						
						byte []NLIc = pbocResult.getICData();
						AppContext.field55 = b_2.a(NLIc);
						AppLogger.info("PBOC field55:" + AppContext.field55);
						AppContext.expiryDate = pbocResult.getCardExpirationDate();
						// A six-character date keeps its first four characters, e.g. "251231"
						// becomes "2512"; other lengths stay as they are.
						if(AppContext.expiryDate.length() == 6){
							AppContext.expiryDate = AppContext.expiryDate.substring(0, 4);
						}
						AppLogger.info("PBOC expireDT:" + AppContext.expiryDate);
						boolean next = false;
						// Same last-four-digit check and masking as handleTrack2, applied to the
						// chip PAN.
						if (businessType == 31) {// 判断是否撤销交易
							// 判断两次刷的订单号的卡号后4位是否相
							int len = AppContext.pan.length();
							String cardPrefix = AppContext.pan.substring(len - 4, len);
							len = AppContext.cardNo.length();
							String prePrefix = AppContext.cardNo.substring(len - 4, len);
							if (!cardPrefix.equals(prePrefix)) {
								AppUtils.showToast(ME11SwipAndPIN.this, getString(R.string.plz_swipe_err));
								AppUtils.dismissProgress();
								// 退出交易
								cancelAndExit();
							} else {
								AppContext.cardNo = AppUtils.maskCardNo(AppContext.pan);
								next = true;
							}
						} else {
							AppContext.cardNo = AppUtils.maskCardNo(AppContext.pan);
							next = true;
						}

						if (next) {
							HandlerUtil.sendMessage(handler, 100);
						}
					} else if (eventID == 2) {
						HandlerUtil.sendMessage(handler, -100, -100);
					} else if (eventID == 1) {
						HandlerUtil.sendMessage(handler, 2312, 555);
					} else if (eventID == 4007) {
						HandlerUtil.sendMessage(handler, -100, -200);
					} else if (eventID == 3) {
						HandlerUtil.sendMessage(handler, -100, -200);
					} else {
						AppLogger.error("-------------+eventId:" + eventID);
						String error = getString(R.string.error_call_dev, ":T44");
						error += AppContext.errorMessages.getMessage(eventID, ErrorCategory.NL);
						HandlerUtil.sendMessage(handler, -100, error);
					}
				}
			}
		});
	}
	/**
	 * 获取卡号
	 */
	private void getCardNo() {

		// For type 71 the unmasked number goes back to the caller with result code 4098 in the
		// extra "pan". Otherwise it is stored in full and masked in AppContext, the device is
		// reset and the screen finishes without a PIN step.
		AppContext.me11Controller.adGetCardNo(new GetCardNoListener() {

			@Override
			public void result(String cardNo, int eventID) {
				if (9 == eventID) {
					HandlerUtil.sendMessage(handler, 3332);
				} else {
					HandlerUtil.sendMessage(handler, 3333);
					applyCardEntryMode(eventID);
					if (eventID == 0) {
						if (businessType == 71) {
							Intent intent = new Intent();
							intent.putExtra("pan", cardNo);
							setResult(4098, intent);
							AppUtils.resetDevice(DeviceType.ME11);
							finish();
						} else {
							AppContext.creditCardNo = cardNo;
							AppContext.maskedCreditCardNo = AppUtils.maskCardNo(AppContext.creditCardNo);
							AppUtils.resetDevice(DeviceType.ME11);
							AppLogger.info("----------------" + AppContext.maskedCreditCardNo);

							HandlerUtil.sendMessage(handler, 342);
							finish();
						}

					} else if (eventID == 2) {
						HandlerUtil.sendMessage(handler, -100, -100);
					} else if (eventID == 1) {
						HandlerUtil.sendMessage(handler, 2312, 555);
					} else if (eventID == 4007) {
						HandlerUtil.sendMessage(handler, -100, -200);
					} else {
						String error = getString(R.string.error_call_dev, ":T45");
						error += AppContext.errorMessages.getMessage(eventID, ErrorCategory.NL);
						HandlerUtil.sendMessage(handler, -100, error);
					}
				}

			}
		});
	}
	
	/**
	 * 读取批次号
	 */
	private void fetchBatchNo() {
		// Reads the stored user data on a worker thread; success needs at least 12 characters.
		// E.g. "000001000123" gives batchNo "000001" and traceNo "000123".
		new Thread() {
			@Override
			public void run() {
				try {
					AppContext.me11Controller.adFetchUserData(new FetchUserDataListener() {
                        @Override
                        public void result(String data, int eventID) {
                            // 数据组成: 批次号[6] + 流水号[6]
                            if (eventID == 0) {
                                AppLogger.info("读取批次号流水号成功"
                                        + data);
                                AppContext.batchNo = data.substring(0, 6);
                                AppContext.traceNo = data.substring(6, 12);
                                saveBatchNo();
                            } else {
                                AppLogger.info("读取批次号失败:"
                                        + AppContext.errorMessages.getMessage(eventID, ErrorCategory.NL));
                                String error = getString(R.string.error_call_dev, ":T47");
                                error += AppContext.errorMessages.getMessage(eventID, ErrorCategory.NL);
                                HandlerUtil.sendMessage(handler, 2312, error);
                            }
                        }
                    });
				} catch (Exception e) {// SDK接口调用失败
					HandlerUtil.sendMessage(handler, 2312, getString(R.string.error_call_dev, ":T64"));
				}
			};
		}.start();
	}

	private void saveBatchNo() {
		new Thread() {
			@Override
			public void run() {
				try {
					// Increments before saving: "000123" parses to 123, and 124 is passed to
					// formatTraceNo. Text that is not a number throws, and the catch below posts
					// the :T65 error.
					AppContext.traceNo = AppUtils.formatTraceNo(Integer.parseInt(AppContext.traceNo) + 1);
					// The device receives the batch number followed by the new trace number, and
					// AppContext.traceNo keeps the incremented value.
					String batchAndTraceNo = AppContext.batchNo + AppContext.traceNo;
					AppContext.me11Controller.adSaveUserData(batchAndTraceNo, new SaveUserDataListener() {
						@Override
						public void result(int eventID) {
							if (eventID == 0) {
								AppLogger.info("更新批次号+流水号,成功");
								// The next screen opens only after the device confirms the save.
								goToNextPage();
							} else {
								AppLogger.info("18保存流水号失败:"
										+ AppContext.errorMessages.getMessage(eventID, ErrorCategory.NL));
								String error = getString(R.string.error_call_dev, ":T48");
								error += AppContext.errorMessages.getMessage(eventID, ErrorCategory.NL);
								HandlerUtil.sendMessage(handler, 2312, error);
							}	
						}		
					});
				} catch (Exception e) {// SDK接口调用失败
					HandlerUtil.sendMessage(handler, 2312, getString(R.string.error_call_dev, ":T65"));
				}
			};
		}.start();
	}	
	
	/**
	 * Maps 21 to ME11Trading, 31 to ME11UndoTrading, 41 to ME11BalanceQuery, 51 to ME11CCPBTrading
	 * and 61 to ME11MRTrading. Any other type starts nothing, and the screen still finishes.
	 * Called from the save listener's thread.
	 */
	private void goToNextPage() {
		AppUtils.dismissProgress();
		Intent intent = null;
		if (businessType == 21) {
			intent = new Intent(ME11SwipAndPIN.this, ME11Trading.class);
		} else if (businessType == 31) {
			intent = new Intent(ME11SwipAndPIN.this, ME11UndoTrading.class);
		} else if (businessType == 41) {
			intent = new Intent(ME11SwipAndPIN.this, ME11BalanceQuery.class);
		} else if (businessType == 51) {
			intent = new Intent(ME11SwipAndPIN.this, ME11CCPBTrading.class);
		} else if (businessType == 61) {
			intent = new Intent(ME11SwipAndPIN.this, ME11MRTrading.class);
		}
		if (intent != null) {
			startActivity(intent);
		}
		// Stops the animation loop before the activity finishes.
		HandlerUtil.sendMessage(handler, 342);

		"IC_CARD".equals(AppContext.cardType);
		finish();
	}

	/**
	 * First stops the card animation, then builds the PIN dialog showing the amount and full PAN.
	 * Types 51 and 61 also show AppContext.cardNo, the masked PAN, in an extra row.
	 */
	private void showPinDialog() {

		HandlerUtil.sendMessage(handler, 342);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View input = inflater.inflate(R.layout.input_pwd_layout, null);
		TextView amountTitle32 = (TextView) input.findViewById(R.id.amount_title32);
		TextView amountView32 = (TextView) input.findViewById(R.id.amount_value32);
		amountView32.setText(AppContext.amount);
		((TextView) input.findViewById(R.id.card_number132)).setText(AppContext.pan);
		final EditText pwdInput = (EditText) input.findViewById(R.id.input_pwd_32);

		if (businessType == 51) {// 信用卡还款
			TextView xykhk_title = (TextView) input.findViewById(R.id.card_title32);
			xykhk_title.setVisibility(View.VISIBLE);
			xykhk_title.setText(R.string.content_sub_title2);
			// CCPB
			TextView ccpb_content = (TextView) input.findViewById(R.id.card_number32);
			ccpb_content.setVisibility(View.VISIBLE);
			ccpb_content.setText(AppContext.cardNo);
		} else if (businessType == 61) {// 手机充值
			TextView xykhk_title = (TextView) input.findViewById(R.id.ext_data_title32);
			xykhk_title.setVisibility(View.VISIBLE);
			xykhk_title.setText(R.string.sjcz_bankcardno_title);
			TextView ccpb_content = (TextView) input.findViewById(R.id.ext_data32);
			ccpb_content.setVisibility(View.VISIBLE);
			ccpb_content.setText(AppContext.cardNo);
		}
		// 业务类型
		String businessName = getString(R.string.consume);
		if (businessType == 41) {// 余额查询
			// Zeroes the amount here as well as in openDevice, so the balance query carries "0.00"
			// whichever path read the card.
			AppContext.amount = "0.00";
			businessName = getString(R.string.yecx_title);
			amountView32.setVisibility(View.GONE);
			amountTitle32.setVisibility(View.GONE);
		} else if (businessType == 31) {
			businessName = getString(R.string.repeal_check);
		} else if (businessType == 51) {
			businessName = getString(R.string.tool_xykhk_title);
		} else if (businessType == 61) {// 手机充值
			businessName = getString(R.string.tool_sjcz_title);
		}
		((TextView) input.findViewById(R.id.main_head_title)).setText(businessName);
		ImageView backView = (ImageView) input.findViewById(R.id.main_head_back);
		backView.setVisibility(View.VISIBLE);
		backView.setImageResource(R.drawable.app_icon_small);

		final TextView cancelButton = (TextView) input.findViewById(R.id.main_head_right_text);
		cancelButton.setVisibility(View.VISIBLE);
		cancelButton.setText(getString(R.string.btn_cancel));
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				HandlerUtil.sendMessage(handler, 2312, 555);
				dialog.dismiss();
			}
		});

		Button button = (Button) input.findViewById(R.id.pwd_ok_btn_14);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The typed text goes to code 234; an empty field makes startPinEntry skip the
				// device PIN call.
				HandlerUtil.sendMessage(handler, 234, pwdInput.getText().toString());
				dialog.dismiss();
			}
		});

		dialog = new Dialog(this, R.style.MyDialogs);
		dialog.setContentView(input);
		// With cancel and outside-touch cancel off, the dialog closes only through its two buttons
		// or onDestroy.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	
	/**
	 * Resets the device, then returns to a screen by type unless the flags equal 12345:
	 * ConsumeScreen for 21, OrderScreen for 31, UINavi with entry mode TOOL for 41. Other types
	 * only finish. Called from both the UI thread and listener threads.
	 */
	private void cancelAndExit() {
		AppUtils.showToast(this, getString(R.string.user_cancle));
		AppUtils.resetDevice(DeviceType.ME11);
		AppLogger.info("ME11SwipAndPIN device reset");
		if (12345 != getIntent().getFlags()) {
			if (businessType == 31) {
				Intent intent = new Intent(this, OrderScreen.class);
				startActivity(intent);
			} else if (businessType == 21) {
				Intent intent = new Intent(this, ConsumeScreen.class);
				startActivity(intent);
			} else if (businessType == 41) {
				AppContext.entryMode = EntryMode.TOOL;
				startActivity(new Intent(this, UINavi.class));
			}
		}
		HandlerUtil.sendMessage(handler, 342);
		finish();
	}
	
	@Override
	public void onClick(View v) {
		// Only the header back arrow is handled; it ends the transaction like the Back key does.
		int viewId = v.getId();
		switch (viewId) {
		case R.id.main_head_back:
			cancelAndExit();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Window window = getWindow();
		// Keeps the display on while the user swipes or inserts a card.
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.me11swipcard_layout);
		initViews();

		// 设置动画
		if (61 != businessType) {
			HandlerUtil.sendMessage(handler, 1234);
		}else{
			// Type 61 without the 12345 flag gets an endless swipe-only animation instead of the
			// alternating loop.
			if(12345==getIntent().getFlags()){
				HandlerUtil.sendMessage(handler, 1234);
			}else{
				
				startSwipeAnimation(-1);
			}
		}
		// Runs after initViews, because openDevice branches on businessType.
		openDevice();
		// Clears the expiry date; of the paths here only the chip read sets it again, so a swipe
		// leaves it null.
		AppContext.expiryDate = null;
	}

	@Override
	protected void onDestroy() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		// Set to null after the dialog closes; the handler's own checks in codes 1234, 4321 and
		// 342 test for this.
		handler = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		AppLogger.info("keyCode:" + keyCode);
		// Volume keys are consumed and do nothing; Home and Back both end the transaction through
		// cancelAndExit.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_HOME) {// Home键
			cancelAndExit();
			return true;
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			cancelAndExit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
