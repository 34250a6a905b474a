/*
 * Runs a card-read-then-PIN screen: it waits for a magnetic swipe or a chip card on the reader
 * controller, collects a PIN block, reads and advances the batch and trace numbers, then opens the
 * follow-up screen chosen by businessType. Work runs on background threads and controller
 * callbacks, which report back by posting integer codes to the handler; the handler switches
 * animations and views or shows errors and exits. Results pass between steps, and to later
 * screens, through static AppContext fields such as pan, track2, cardNo, pinBlock, batchNo and
 * traceNo. The order is fixed: card data (handleTrack2 or startPbocTransaction), then
 * requestPinBlock, readBatchNumber, saveSerialNumber and openNextScreen. Launches whose intent
 * flags equal 0x3039, and businessType 71, only capture the card number and finish without asking
 * for a PIN.
 */
package com.jalsafen.zyt.centerm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.centerm.c.b_2;
import com.centerm.mpos.b.e;
import com.lefu8.jtf.R;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.iso8583.util.HexUtil;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.constant.DeviceType;
import com.jalsafen.zyt.util.constant.EntryMode;
import com.jalsafen.zyt.util.constant.ErrorCategory;
import com.jalsafen.zyt.ui.UINavi;
import com.jalsafen.zyt.ui.common.ConsumeScreen;
import com.jalsafen.zyt.ui.common.OrderScreen;

import java.util.HashMap;
import java.util.Map;

public class STSwipAndPIN extends Activity implements View.OnClickListener{
	
	private TextView cardNumberText;
	private ImageView magneticCardImage;
	private ImageView icCardImage;
	private ImageView handImage;
	private TextView titleText;
	private int businessType;// 21 消费、31 撤销、41余额查询 51 信用卡还款 61 手机充值 71 读取卡号
	/**
	 * Every UI change requested by threads and callbacks goes through this handler. Messages 1234
	 * and 4321 post each other every 2000 ms to alternate the swipe and chip animations, until 54,
	 * 342 or onDestroy removes both.
	 */
	private Handler handler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1234:
				startSwipAnimation(0);
				// Dropping any pending 4321 before posting a new one keeps a single loop running
				// if 1234 arrives twice.
				handler.removeMessages(4321);
				handler.sendEmptyMessageDelayed(4321, 2000);
				break;
			case 4321:
				startInputAnimation();
				handler.removeMessages(1234);
				handler.sendEmptyMessageDelayed(1234, 2000);
				break;
			// Posted once the PIN block has been stored.
			case 200:
				readBatchNumber();
				break;
			case 100:
				showPinPrompt();
				break;
			// Posted by showPinPrompt: stops the card loop and shows the looping hand instead.
			case 54:
				handler.removeMessages(1234);
				handler.removeMessages(4321);
				icCardImage.clearAnimation();
				magneticCardImage.clearAnimation();
				startHandAnimation();
				break;
			// Posted on every exit path so no animation message is left running.
			case 342:
				handler.removeMessages(1234);
				handler.removeMessages(4321);
				icCardImage.clearAnimation();
				magneticCardImage.clearAnimation();
				handImage.clearAnimation();
				break;
			case 2312:
				// 取消设备操作
				if (msg.arg1 == 555){
					cancelAndExit();
				}else {
					String errorDesc=msg.obj==null?"":(String)msg.obj;
					AppUtils.showToast(STSwipAndPIN.this, errorDesc);
				}
				break;
			case -100:
				String errorDesc100=msg.obj==null?"":(String)msg.obj;
				// The -100 branches: -100 is the device-cancel event (toast, then finish with no
				// navigation), -200 a failed chip read and 9758 the errno 1 or 2 case; these two
				// also reset the device through cancelAndExit.
				if (msg.arg1 == -100) {
					HandlerUtil.sendMessage( handler, 342);
					AppUtils.showToast(STSwipAndPIN.this, getString(R.string.error_cancel_trade_tips));
					finish();
				}else if (msg.arg1 == -200){
					AppUtils.showToast(STSwipAndPIN.this, getString(R.string.read_card_failed01));
					cancelAndExit();
				}else if (msg.arg1==9758){
					AppUtils.showToast(STSwipAndPIN.this, getString(R.string.error_msg_8583_mac));
					cancelAndExit();
				}else {
					AppUtils.showToast(STSwipAndPIN.this, msg.arg1+errorDesc100);
				}
				
				break;
			case -200:
				String errorDesc200=msg.obj==null?"":(String)msg.obj;
				// The PIN-entry cancel posts -200 with -100; its toast was already shown in the
				// callback, so this branch only finishes.
				if (msg.arg1 == -100) {
					finish();
				}else {
					AppUtils.showToast(STSwipAndPIN.this, msg.arg1+errorDesc200);
				}
				
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * Binds the views and fills the header and amount area for each businessType. The texts shown
	 * come straight from AppContext fields.
	 */
	private void initViews(){
		ImageView close=(ImageView) findViewById(R.id.pos_icon);
		close.setImageResource(R.drawable.c821_face);
		
		magneticCardImage=(ImageView) findViewById(R.id.magnetic_card_img);
		magneticCardImage.setImageResource(R.drawable.card);
		((TextView)findViewById(R.id.tips1)).setText(R.string.swipe_tips0);
		icCardImage=(ImageView) findViewById(R.id.ic_card_img);
		handImage=(ImageView)findViewById(R.id.hand);
		
		titleText=(TextView) findViewById(R.id.main_head_title);
		titleText.setText(getString(R.string.plz_swipe));
		
		TextView businessTypeText=(TextView) findViewById(R.id.small_label);
		businessTypeText.setVisibility(View.VISIBLE);
		
		TextView titleContent=(TextView) findViewById(R.id.amount_title);// 交易金额标题
		
		cardNumberText=(TextView) findViewById(R.id.card_number1);// 刷卡成功后，显示卡号
		
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		
		// businessType must be read here, before onCreate tests it and before the swipe thread
		// starts; a missing extra counts as 21.
		businessType=getIntent().getIntExtra("businessType",21);
		if (businessType==31) {// 撤销界面标题
			businessTypeText.setText(getString(R.string.repeal_));
			titleContent.setText(getString(R.string.repeal_amount));
			((TextView) findViewById(R.id.amount_value)).setText(AppContext.amount);
		}else if (businessType==21) {// 交易界面标题
			businessTypeText.setText(getString(R.string.consume_));
			titleContent.setText(getString(R.string.consume_amount));
			((TextView) findViewById(R.id.amount_value)).setText(AppContext.amount);
		}else if (businessType==41) {// 余额查询界面标题
			businessTypeText.setText(getString(R.string.balance_));
			titleContent.setVisibility(View.INVISIBLE);
			titleContent.setVisibility(View.GONE);
			((TextView) findViewById(R.id.amount_value)).setVisibility(View.GONE);
		}else if (businessType==51) {// 信用卡还款界面标题
			businessTypeText.setText(getString(R.string.tool_function_sub_title1));
			((TextView)findViewById(R.id.tip)).setVisibility(View.GONE);
			((LinearLayout)findViewById(R.id.help_layout_11)).setVisibility(View.GONE);
			Intent intent=getIntent();
			// With the 0x3039 flag only a card is read, so the amount block is hidden; otherwise
			// the stored masked credit card number and both amounts are shown.
			if (0x3039==intent.getFlags()) {
				((RelativeLayout)findViewById(R.id.amount_layout)).setVisibility(View.GONE);
				titleText.setText(getString(R.string.tool_function_sub_title2));
				
			}else {
				titleText.setText(getString(R.string.tool_function_sub_title3));
				TextView cardTitle=(TextView)findViewById(R.id.card_title1);
				cardTitle.setText(R.string.content_sub_title1);
				cardNumberText.setText(AppContext.maskedCreditCardNo);
				((TextView) findViewById(R.id.amount_title)).setText(getString(R.string.ccpb_edit_text_tips_1));
				((TextView) findViewById(R.id.amount_value)).setText(AppContext.amount);
				findViewById(R.id.ccpb_amount_title).setVisibility(View.VISIBLE);
				TextView ccpbAmountValue=(TextView) findViewById(R.id.ccpb_amount_value);
				ccpbAmountValue.setVisibility(View.VISIBLE);
				ccpbAmountValue.setText(AppContext.ccpbAmount);
				
			}
		}else if (businessType==61) {
			businessTypeText.setText(getString(R.string.tool_cz_title));
			((TextView)findViewById(R.id.tip)).setVisibility(View.GONE);
			((LinearLayout)findViewById(R.id.help_layout_11)).setVisibility(View.GONE);
			
			titleContent.setText(getString(R.string.phoneno_title));// 手机充值：显示手机号、充值金额和实付金额
			((TextView) findViewById(R.id.amount_value)).setText(AppContext.rechargePhone);
			((TextView)findViewById(R.id.card_title1)).setText(R.string.cz_amount_title);
			((TextView)findViewById(R.id.card_number1)).setText(AppContext.rechargeAmount);
			TextView cardTitle=(TextView)findViewById(R.id.card_title);
			cardTitle.setVisibility(View.VISIBLE);
			cardTitle.setText(R.string.acturl_amount_title);
			TextView cardNum=(TextView)findViewById(R.id.card_number);
			cardNum.setVisibility(View.VISIBLE);
			cardNum.setText(AppContext.amount);
			
		}else if (businessType==71) {
			// Type 71 only reads a card number, so no amount is shown.
			findViewById(R.id.amount_layout).setVisibility(View.GONE);
		}
	}
	/**
	 * 模拟刷卡ui
	 * @param repeatNull 重复次数，0=1次， -1=不停止，
	 */
	private void startSwipAnimation(int repeatNull){
		AppLogger.d("startSwip.....");
		icCardImage.clearAnimation();
		icCardImage.setVisibility(View.INVISIBLE);
		magneticCardImage.setVisibility(View.VISIBLE);
		// Slides the card from 90% of its width to the left to 100% to the right over 2000 ms.
		// repeatNull goes straight to setRepeatCount, so 0 plays once (the 1234 loop) and -1
		// repeats until cleared (type 61 from onCreate).
		TranslateAnimation animation=
				new TranslateAnimation(Animation.RELATIVE_TO_SELF, -0.90f, 
						Animation.RELATIVE_TO_SELF, 1.00f, Animation.RELATIVE_TO_SELF, 
						0f, Animation.RELATIVE_TO_SELF, 0f);
		animation.setDuration(2000);
		animation.setRepeatCount(repeatNull);
		animation.setRepeatMode(Animation.RESTART);
		magneticCardImage.startAnimation(animation);
		handImage.setVisibility(View.GONE);
	}
	/**
	 * 刷卡2磁道处理
	 * @param track2
	 */
	private void handleTrack2(String track2){
		boolean isOK=false;
		// With the 0x3039 flag the PAN is everything before '='. For example,
		// "6222020000001234=2512" gives creditCardNo "6222020000001234". A track without '=' makes
		// indexOf return -1 and substring throw.
		if (0x3039==getIntent().getFlags()) {
			AppContext.creditCardNo=track2.substring(0, track2.indexOf("="));
			AppContext.maskedCreditCardNo=AppUtils.maskCardNo(AppContext.creditCardNo);
			AppUtils.resetDevice(DeviceType.C821);
			HandlerUtil.sendMessage(handler, 342);
			finish();
		}else {
			// Type 71 hands the PAN back to the caller with result code 4098 and skips the PIN.
			if (businessType==71) {
				AppContext.pan=track2.substring(0, track2.indexOf("="));
				Intent intent=new Intent();
				intent.putExtra("pan", AppContext.pan);
				setResult(4098, intent);
				AppUtils.resetDevice(DeviceType.C821);
				finish();
				return;
			}
			AppContext.track2=track2;
			AppContext.pan=track2.substring(0, track2.indexOf("="));
			// A revocation needs the swiped card to match the one already in AppContext.cardNo.
			// The last four characters of each must be equal, e.g. pan "…1234" against cardNo
			// "…1234". A string shorter than four characters makes substring throw.
			if (businessType==31) {
				int panLength=AppContext.pan.length();
				String swiperTail=AppContext.pan.substring(panLength-4, panLength);
				panLength=AppContext.cardNo.length();
				String inputTail=AppContext.cardNo.substring(panLength-4, panLength);
				if (!swiperTail.equals(inputTail)) {
					AppUtils.showToast(STSwipAndPIN.this, STSwipAndPIN.this.getString(R.string.plz_swipe_err));
					AppUtils.dismissDialog();
					cancelAndExit();
				}else {
					// cardNo is replaced by the masked swiped PAN, which the PIN prompt and later
					// screens show.
					AppContext.cardNo=AppUtils.maskCardNo(AppContext.pan);
					isOK=true;
				}
			}else {
				AppContext.cardNo=AppUtils.maskCardNo(AppContext.pan);
				isOK=true;
			}
			// Posting 100 lets the handler update the title and card row, while requestPinBlock
			// starts PIN entry straight away.
			if (isOK){
				HandlerUtil.sendMessage(handler, 100);
				requestPinBlock();
			}
		}
	}
	/**
	 * 模拟IC卡刷卡
	 */
	private void startInputAnimation(){
		AppLogger.d("startINPUT.....");
		magneticCardImage.clearAnimation();
		magneticCardImage.setVisibility(View.INVISIBLE);
		icCardImage.setVisibility(View.VISIBLE);
		// Slides the chip-card image left by half the screen width in absolute pixels (a width of
		// 1080 gives -540), once over 2000 ms. The 4321 case then queues the swipe animation
		// again.
		TranslateAnimation animation=
				new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.00f, 
						Animation.ABSOLUTE, -AppContext.getScreenWidth()/2, Animation.RELATIVE_TO_SELF, 
						0f, Animation.RELATIVE_TO_SELF, 0f);
		animation.setDuration(2000);
		animation.setRepeatCount(0);
		animation.setRepeatMode(Animation.RESTART);
		icCardImage.startAnimation(animation);
	}
	
	/**
	 * 输入密码提示动画
	 */
	private void startHandAnimation(){
		magneticCardImage.setVisibility(View.GONE);
		icCardImage.setVisibility(View.GONE);
		handImage.setVisibility(View.VISIBLE);
		// Moves the hand half its width right and 40% of its height down, and repeats (count -1)
		// until 342 clears it.
		TranslateAnimation animation=
				new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.00f, 
						Animation.RELATIVE_TO_SELF, 0.50f, Animation.RELATIVE_TO_SELF, 
						0f, Animation.RELATIVE_TO_SELF, 0.40f);
		animation.setDuration(2000);
		animation.setRepeatCount(-1);
		animation.setRepeatMode(Animation.RESTART);
		handImage.startAnimation(animation);
	}
	/**
	 * 执行刷卡
	 */
	private void startSwipeThread(){
		// Keeps the controller call off the UI thread. An exception thrown while starting it posts
		// 2312 with an F38 text, which is only toasted.
		new Thread(){
			@Override
			public void run() {
				try {
					doSwipeCard();
				} catch (Exception e) {
					HandlerUtil.sendMessage(handler, 
							2312, getString(R.string.error_call_dev, ":F38"));
				}
			}
		}.start();
	}
	private void doSwipeCard() {
		// Picks the prompt text and card type passed to the controller; the defaults (consume
		// prompt, type 3) hold for 21 and any unlisted businessType.
		String promptsStr="   "+getString(R.string.consume);
		int cardType=3;
		Intent intent=getIntent();
		if (0x3039==intent.getFlags()) {
			// The flag case and types 41 and 71 overwrite AppContext.tradeAmount with the F-filled
			// value, which requestPinBlock also sends later.
			AppContext.tradeAmount="FFFFFFFFFFFF";
			promptsStr=" "+getString(R.string.swip_card_for_cardno);
		}else if (businessType==41) {
			AppContext.tradeAmount="FFFFFFFFFFFF";
			promptsStr=" "+getString(R.string.yecx_title);
		}else if (businessType==31) {
			promptsStr="   "+getString(R.string.repeal_check);
		}else if (businessType==51) {
			promptsStr=getString(R.string.tool_xykhk_title);
		}else if (businessType==61) {
			promptsStr=" "+getString(R.string.tool_sjcz_title);
			cardType=1;
		}else if (businessType==71) {
			AppContext.tradeAmount="FFFFFFFFFFFF";
			promptsStr=" "+getString(R.string.swip_card_for_cardno);
		}
		AppLogger.d("startSwipe,AppContext.amount:"+AppContext.amount);
		AppContext.c821Controller.a(cardType,
			0,  60, 
			1, 
			promptsStr, AppContext.tradeAmount,new b_2(){

				@Override
				public void a(int eventId) {
					AppLogger.d("swip card ,eventId:"+eventId);
					// Event 1 marks the card as IC and runs the chip flow inside this callback;
					// there is no return, but the checks for 2 and 3 below cannot match.
					if (eventId==1) {
						AppContext.cardType="IC_CARD";
						AppLogger.d("startSwipe,cardType:"+"IC_CARD");
						// 进入到emv流程
						startPbocTransaction();
					}
					if (eventId==2) {
						HandlerUtil.sendMessage(handler, -100, -100);
						return;
					}
					if (eventId==3) {
						HandlerUtil.sendMessage(handler, 2312, 555);
						return;
					}
					
				}

				@Override
				public void a(int errno, String errdesc) {
					// errno 1 or 2 leads to the MAC error toast and cancelAndExit. Any other errno
					// posts a text made from the F39 tag and the errorMessages entry for that
					// errno.
					if (errno==1 || errno==2) {
						HandlerUtil.sendMessage(handler, 
								-100, 9758);
						return;
					}
					HandlerUtil.sendMessage(handler, 
							-100, STSwipAndPIN.this.getString(R.string.error_call_dev, ":F39")+AppContext.errorMessages.getMessage(Integer.valueOf(errno), ErrorCategory.ST));
				}

				@Override
				public void a(String version, String serialNo, String hardwareInfo, String cardNO,
						String expireDate) {
					// Removes every 'F' before parsing, so "1234=5678F" becomes "1234=5678"; an
					// 'F' anywhere else in the string is removed too.
					cardNO=cardNO.replace("F", "");
					AppContext.cardType="MAGNETIC_CARD";
					AppLogger.d("startSwipe,cardType:"+"MAGNETIC_CARD");
					AppLogger.d("track2 received, length:"+cardNO.length());
					handleTrack2(cardNO);
				}
		});
	}
	/** 读取批次号 */
	private void readBatchNumber() {
		new Thread(){

			public void run() {
				try {
					// Runs on its own thread after the PIN block is stored. The overridden b
					// receives the combined batch and trace string.
					AppContext.c821Controller.c(new b_2(){

						@Override
						public void a(int errno, String errdesc) {
							AppLogger.d("读取批次号失败errCode:"+errno+",errDesc:"+errdesc);
							// A failure here is only toasted; the screen stays open and nothing
							// retries.
							HandlerUtil.sendMessage(handler, 2312, getString(R.string.error_call_dev, ":F59")+AppContext.errorMessages.getMessage(Integer.valueOf(errno), ErrorCategory.ST));
						}

						@Override
						public void b(String batchAndSerial) {
							AppLogger.d("读取批次号流水号成功"+batchAndSerial);
							// 保存批次号 和 流水号
							AppContext.batchNo=batchAndSerial.substring(0,6);
							AppContext.traceNo=batchAndSerial.substring(6,12);
							saveSerialNumber();
						}
					});
				} catch (Exception e) {
					HandlerUtil.sendMessage(handler, 2312, getString(R.string.error_call_dev, ":F61"));
				}
				
			};
			
		}.start();
		
	}

	/** 保存批次号流水号+1 */
	private void saveSerialNumber() {
		new Thread(){

			public void run() {
				try {
					// Increments the trace before writing batch plus trace back. For example,
					// "000123" parses to 123 and 124 goes to AppUtils.formatSerialNo. A
					// non-numeric traceNo makes parseInt throw, which is caught below as F63.
					AppContext.traceNo=AppUtils.formatSerialNo(Integer.parseInt(AppContext.traceNo)+1);
					String saveBatchAndSerial=AppContext.batchNo+AppContext.traceNo;
					AppContext.c821Controller.a(saveBatchAndSerial, new b_2(){

						@Override
						public void a(int errno, String errdesc) {
							AppLogger.d("18保存流水号失败errCode:"+errno+",errDesc:"+errdesc);
							HandlerUtil.sendMessage(handler, 
									2312, getString(R.string.error_call_dev, ":F62")+AppContext.errorMessages.getMessage(Integer.valueOf(errno), ErrorCategory.ST));
						}

						@Override
						public void h() {
							AppLogger.d("更新批次号+流水号,成功");
							// openNextScreen runs only from this h() callback, never from the
							// error callback, so a failed write leaves the user on this screen.
							openNextScreen();
						}
					});
				} catch (Exception e) {
					HandlerUtil.sendMessage(handler, 
							2312, getString(R.string.error_call_dev, ":F63"));
				}
				
			};
			
		}.start();
		
	}
	/**
	 * 跳转到交易界面
	 */
	private void openNextScreen(){
		// Maps businessType to the follow-up activity. Type 71 and unknown values get no intent,
		// so the screen just stops the animations and closes.
		Intent intent=null;
		if (businessType==21) {
			intent=new Intent(STSwipAndPIN.this,STTrading.class);
		}else if (businessType==31) {
			intent=new Intent(STSwipAndPIN.this,STUndoTrading.class);
		}else if (businessType==41) {
			intent=new Intent(STSwipAndPIN.this,STBalanceQuery.class);
		}else if (businessType==51) {
			intent=new Intent(STSwipAndPIN.this,STCCPBTrading.class);
		}else if (businessType==61) {
			intent=new Intent(STSwipAndPIN.this,STMRTrading.class);
		}
		if (intent!=null) {
			startActivity(intent);
		}
		HandlerUtil.sendMessage(handler, 342);
		// IC卡：在设备上显示提示
		if ("IC_CARD".equals(AppContext.cardType)) {
			AppUtils.showDeviceWarning(getString(R.string.pos_show_warning_01),
					getString(R.string.pos_show_warning_02), 60);
		}
		finish();
	}
	/**
	 * 执行IC卡业务操作解析卡 
	 */
	private void startPbocTransaction(){
		// Builds the tag-to-value map for the chip flow. 9C is the EMV transaction type (20 for
		// revocation, 30 for balance query, 00 otherwise), 9F02 the amount and 9F03 the other
		// amount, always twelve zeros. Balance query sends a zero amount.
		Map<String, String> tlvMap=new HashMap<String, String>();
		if (businessType==31) {
			tlvMap.put("9C", "20");
			tlvMap.put("9F02", AppContext.tradeAmount);
			tlvMap.put("9F03", "000000000000");
		} else if (businessType==41) {
			tlvMap.put("9C", "30");
			tlvMap.put("9F02", "000000000000");
			tlvMap.put("9F03", "000000000000");
		}else {
			tlvMap.put("9C", "00");
			tlvMap.put("9F02", AppContext.tradeAmount);
			tlvMap.put("9F03", "000000000000");
		}
		AppLogger.d("9C:"+tlvMap.get("9C"));
		// PBOC流程参数
		tlvMap.put("DF7C", "01");
		// These fixed DF entries are sent unchanged with every request.
		tlvMap.put("DF71", "06");
		tlvMap.put("DF72", "01");
		tlvMap.put("DF73", "01");
		byte[] tlv=null;
		// If e.a throws, the error is logged, tlv stays null and that null is still passed to the
		// controller.
		try {
			tlv=e.a(tlvMap);
		} catch (Exception e2) {
			AppLogger.e("tlv error ", e2);
		}
		
		AppContext.c821Controller.a(tlv, new b_2(){
			@Override
			public void a(int errno, String errdesc) {
				if (errno==1 || errno==2) {
					HandlerUtil.sendMessage(handler, 
							-100, 9758);
					return;
				}
				// errno 4 is reported as a failed card read, which shows read_card_failed01 and
				// runs cancelAndExit.
				if (errno==4) {
					HandlerUtil.sendMessage(handler, 
							-100, -200);
					return;
				}
				HandlerUtil.sendMessage(handler, 
						-100, STSwipAndPIN.this.getString(R.string.error_call_dev, ":F43")+AppContext.errorMessages.getMessage(Integer.valueOf(errno), ErrorCategory.ST));
			}

			@Override
			public void a(byte[] field55, String cardSequence, String trackInfo, String expireDT, String serviceCode) {
				boolean isOK=false;
				// Only serviceCode "03" with a non-null track goes on; anything else is reported
				// as a failed read and cancels.
				if (!"03".equals(serviceCode) || trackInfo==null) {
					HandlerUtil.sendMessage(handler, -100,-200);
					return;
				}
				trackInfo=trackInfo.replace("F", "");
				AppLogger.d("PBOC track2 received, length:"+trackInfo.length());
				AppContext.cardSequenceNumber=cardSequence;
				AppLogger.d("PBOC panSerial:"+cardSequence);
				AppContext.track2=trackInfo;
				AppContext.pan=trackInfo.substring(0, trackInfo.indexOf("="));
				AppContext.field55=com.centerm.mpos.b.b_2.a(field55);
				AppLogger.d("PBOC field55 received");
				AppContext.expiryDate=expireDT;
				AppLogger.d("PBOC expireDT received");
				
				// Same last-four check as handleTrack2. Here revocation is tested before the
				// 0x3039 flag, whereas handleTrack2 tests the flag first.
				if (businessType==31) {
					int panLength=AppContext.pan.length();
					String swiperTail=AppContext.pan.substring(panLength-4, panLength);
					panLength=AppContext.cardNo.length();
					String inputTail=AppContext.cardNo.substring(panLength-4, panLength);
					if (!swiperTail.equals(inputTail)) {
						AppUtils.showToast(STSwipAndPIN.this, STSwipAndPIN.this.getString(R.string.plz_swipe_err));
						AppUtils.dismissDialog();
						cancelAndExit();
					}else {
						AppContext.cardNo=AppUtils.maskCardNo(AppContext.pan);
						isOK=true;
					}
				}else if (0x3039==getIntent().getFlags()) {
					AppContext.creditCardNo=trackInfo.substring(0, trackInfo.indexOf("="));
					AppContext.maskedCreditCardNo=AppUtils.maskCardNo(AppContext.creditCardNo);
					// The flag path finishes from this second callback, on g() or on any errno
					// except 1 and 2; errno 1 or 2 posts 9758 instead.
					AppContext.c821Controller.a(0, new b_2(){

						@Override
						public void a(int errno, String errdesc) {
							if (errno==1 || errno==2) {
								HandlerUtil.sendMessage(handler, 
										-100, 9758);
								return;
							}
							AppUtils.resetDevice(DeviceType.C821);
							HandlerUtil.sendMessage(handler, 342);
							finish();
						}
						@Override
						public void g() {
							AppLogger.d("onEndPBOCSucxxxx");
							AppUtils.resetDevice(DeviceType.C821);
							HandlerUtil.sendMessage(handler, 342);
							finish();
						}
					});
				}else if (businessType==71) {
					AppContext.creditCardNo=trackInfo.substring(0, trackInfo.indexOf("="));
					AppContext.maskedCreditCardNo=AppUtils.maskCardNo(AppContext.creditCardNo);
					// The callback registered here finishes again on its own outcome and ignores
					// errno 1 or 2.
					AppContext.c821Controller.a(0, new b_2(){

						@Override
						public void a(int errno, String errdesc) {
							if (errno!=1 && errno!=2) {
								AppUtils.resetDevice(DeviceType.C821);
								HandlerUtil.sendMessage(handler, 342);
								finish();
							}
						}
						@Override
						public void g() {
							AppLogger.d("onEndPBOCSucxxxx");
							AppUtils.resetDevice(DeviceType.C821);
							HandlerUtil.sendMessage(handler, 342);
							finish();
						}
					});
					// The PAN goes back with result 4098 and the screen finishes at once, without
					// waiting for the callback above.
					Intent intent=new Intent();
					intent.putExtra("pan", AppContext.pan);
					setResult(4098, intent);
					AppUtils.resetDevice(DeviceType.C821);
					finish();
				}
				else {
					AppContext.cardNo=AppUtils.maskCardNo(AppContext.pan);
					isOK=true;
				}
				// Only a matching revocation and the default branch set isOK; the flag and 71
				// paths never reach PIN entry.
				if (isOK){
					HandlerUtil.sendMessage(handler, 100);
					requestPinBlock();
				}
			}
		});
	}
	/***
	 * 显示要输入的指定密码页面
	 */
	private void showPinPrompt(){
		// Types 51 and 61 show the masked card in separate rows, because card_number1 already
		// holds the credit card number or the recharge amount.
		HandlerUtil.sendMessage(handler, 54);
		titleText.setText(getString(R.string.plz_enter_pin));
		if (businessType==51) {
			TextView cardTitle=(TextView)findViewById(R.id.card_title);
			cardTitle.setVisibility(View.VISIBLE);
			cardTitle.setText(R.string.content_sub_title2);
			TextView cardNumber=(TextView)findViewById(R.id.card_number);
			cardNumber.setVisibility(View.VISIBLE);
			cardNumber.setText(AppContext.cardNo);
		}else if (businessType==61) {
			TextView cardTitle=(TextView)findViewById(R.id.ext_data_title);
			cardTitle.setVisibility(View.VISIBLE);
			cardTitle.setText(R.string.sjcz_bankcardno_title);
			TextView cardNumber=(TextView)findViewById(R.id.ext_data);
			cardNumber.setVisibility(View.VISIBLE);
			cardNumber.setText(AppContext.cardNo);
		}else {
			cardNumberText.setText(AppContext.cardNo);
		}
	}
	/**
	 * 请求pinBlock密码
	 */
	private void requestPinBlock(){
		// The prompt matches doSwipeCard's choice without the leading spaces. The request uses
		// pan, tradeAmount and cardNo, so a card path must have set them first.
		String promptsStr=getString(R.string.consume);
		if (businessType==41) {
			AppContext.tradeAmount="FFFFFFFFFFFF";
			promptsStr=getString(R.string.yecx_title);
		}else if (businessType==31) {
			promptsStr=getString(R.string.repeal_check);
		}else if (businessType==51) {
			promptsStr=getString(R.string.tool_xykhk_title);
		}else if (businessType==61) {
			promptsStr=getString(R.string.tool_sjcz_title);
		}
		AppContext.c821Controller.a(6,
				6,
				0, 60, AppContext.pan, promptsStr, AppContext.tradeAmount, AppContext.cardNo,
				new b_2(){

					@Override
					public void b(int eventId) {
						// Event 2 shows the cancel toast and finishes without navigation; event 3
						// goes through cancelAndExit, which reopens the entry screen.
						if (eventId==2) {
							AppUtils.showToast(STSwipAndPIN.this,STSwipAndPIN.this.getResources().getString(R.string.user_cancle));
							HandlerUtil.sendMessage(
									handler, -200,-100);
							return;
						}
						if (eventId==3) {
							HandlerUtil.sendMessage(handler,
									2312, 555);
							return;
						}
						
					}

					@Override
					public void a(int errno, String errdesc) {
						if (errno==1 || errno==2) {
							HandlerUtil.sendMessage(handler,
									-100, 9758);
							return;
						}
						HandlerUtil.sendMessage(handler,
								-100,STSwipAndPIN.this.getString(R.string.error_call_dev, ":F44")+AppContext.errorMessages.getMessage(Integer.valueOf(errno), ErrorCategory.ST));
					}

					@Override
					public void a(int errno, byte[] data) {
						// The errno argument is ignored here; posting 200 then starts the batch
						// read.
						AppContext.pinBlock=HexUtil.bytesToHex(data);
						AppLogger.d("pin block received");
						HandlerUtil.sendMessage(handler, 200);
					}
			
		});
	}
	/**
	 * Shows the cancel toast and logs the reset result. Unless the flags equal 0x3039, it reopens
	 * the entry screen for 31, 21 or 41; 41 also sets entryMode to TOOL, and other types just
	 * close. 342 is posted before finish to stop the animation loop.
	 */
	private void cancelAndExit(){
		AppUtils.showToast(STSwipAndPIN.this,STSwipAndPIN.this.getResources().getString(R.string.user_cancle));
		AppLogger.d("STSwipAndPIN device reset:"+AppUtils.resetDevice(DeviceType.C821));
		Intent intent=getIntent();
		if (0x3039!=intent.getFlags()) { 
		
			if (businessType==31) {
				startActivity(new Intent(STSwipAndPIN.this,OrderScreen.class));
			}else if (businessType==21) {
				startActivity(new Intent(STSwipAndPIN.this,ConsumeScreen.class));
			}else if (businessType==41) {
				AppContext.entryMode=EntryMode.TOOL;
				startActivity(new Intent(STSwipAndPIN.this,UINavi.class));
			}else if (businessType==51) {
				
			}
			
		}
		HandlerUtil.sendMessage(handler, 342);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The header back arrow cancels exactly like the back key.
		case R.id.main_head_back:
			cancelAndExit();
			break;

		default:
			break;
		}
	}
	
	
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on while the user swipes and enters the PIN.
		this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.ldswipcard_layout);
		initViews();
		// Type 61 without the flag loops only the swipe animation; every other launch alternates
		// swipe and chip.
		if (businessType!= 61) {
			HandlerUtil.sendMessage(handler, 1234);
		}else {
			Intent intent=getIntent();
			
			if (0x3039==intent.getFlags()) {
				HandlerUtil.sendMessage(handler, 1234);
			}else {
				startSwipAnimation(-1);
			}
		}
		
		startSwipeThread();
		// Cleared right after the read starts; the chip path sets it again when card data arrives.
		AppContext.expiryDate=null;
	}

	@Override 
	protected void onDestroy() {
		// Removes pending messages so the 1234/4321 loop stops posting to this activity.
		handler.removeCallbacksAndMessages(null);
		AppUtils.dismissDialog();
		handler=null;
		super.onDestroy();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isCancel=true;
		AppLogger.d("keyCode:"+keyCode);
		// 24 and 25 are Android's volume up and down keys; they are consumed (true is returned)
		// with no action. 3 is the home key, and home and back both cancel; other keys go to the
		// default handling.
		if (keyCode==25 || keyCode==24) {
			
		} else if (keyCode==3) {
			cancelAndExit();
		}else if (KeyEvent.KEYCODE_BACK==keyCode) {
			cancelAndExit();
		}else {
			isCancel=super.onKeyDown(keyCode, event);
		}
		
		return isCancel;
	}
}
