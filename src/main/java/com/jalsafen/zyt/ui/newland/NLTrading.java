/*
 * Runs one card purchase on screen: onCreate checks network and the reader, starts a 60-second
 * countdown and sends the purchase message on a worker thread, which reports back to uiHandler
 * through integer message codes. An approved response leads to the reader's second authorization
 * for IC cards and then to the sign page. A C1 or C2 response opens the cardholder verification
 * screen, and its result triggers an ID recognition request that can loop back to verification
 * again. Any failure ends in showError's panel. The fields responseCode, emvData, transData,
 * settlementDate and retrievalRefNumber carry state between these steps, and computeMac blocks the
 * packing thread until the reader's callback delivers a MAC.
 */
package com.jalsafen.zyt.ui.newland;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.newland.controller.Listener.EndPBOCListener;
import com.newland.controller.Listener.GetMACListener;
import com.newland.controller.Listener.SecondPBOCListener;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.iso8583.MacProvider;
import com.jalsafen.utils.iso8583.MessagePacker;
import com.jalsafen.utils.iso8583.ResponseParser;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.util.HexUtil;
import com.jalsafen.utils.iso8583.common.MacException;
import com.jalsafen.utils.iso8583.util.TlvEntry;
import com.jalsafen.utils.iso8583.util.TlvParser;
import com.jalsafen.utils.iso8583.common.TransactionType;
import com.jalsafen.utils.iso8583.util.TlvBuilder;
import com.jalsafen.utils.model.request.TransRequest;
import com.jalsafen.utils.phone.client.TransTask;
import com.jalsafen.utils.phone.error.CommException;
import com.jalsafen.utils.phone.response.ResponseTransBean;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.constant.DeviceType;
import com.jalsafen.zyt.util.constant.ErrorCategory;
import com.jalsafen.zyt.util.model.TransData;
import com.jalsafen.zyt.ui.common.ConsumeScreen;
import com.jalsafen.zyt.ui.common.OrderScreen;
import com.jalsafen.zyt.ui.common.TransCardHolderVerify;

import java.util.Map;

public class NLTrading extends Activity implements View.OnClickListener, MacProvider {
	private RelativeLayout contentLayout;
	private TextView titleView;
	private ImageView resultImage;
	private TextView countDownView;
	private TextView secondView;
	private TextView secondLabelView;
	private Button continueButton;
	private TextView failLabel;
	private TextView failReason;
	/**
	 * Overwritten by every parsed response; openCardHolderVerify branches on it and
	 * requestSecondPboc passes it to the reader.
	 */
	private String responseCode = "99";
	
	//银联后台返回的二次授权域
	private String emvData;
	//pos返回的二次授权值
	private String tcValue;
	//签名用域55值
	private String field55;
	//银联后台返回的结算日期和参考号，用于签名页
	private String settlementDate;
	private String retrievalRefNumber;

	/**
	 * Only read by showError, to build a message when the error text is empty.
	 */
	private String transErrCode;

	private TimeoutTimer timer;
	/**
	 * Starts true and is cleared by every uiHandler message and by showError; while it is true the
	 * back key only shows a toast.
	 */
	private boolean inProgress = true;
	/**
	 * Value returned by computeMac, copied from computedMac once the reader callback has set it.
	 */
	private String lastMac = null;
	/**
	 * Written on the reader's callback thread and read by the polling worker thread, so it is
	 * volatile.
	 */
	private volatile String computedMac = null;
	/**
	 * Carries card, amount and verification inputs across repeated verification and ID recognition
	 * rounds.
	 */
	private TransData transData = new TransData();

	/**
	 * Both checks must pass before the timer and worker thread start; otherwise the error panel is
	 * shown at once and inProgress is cleared so the back key works.
	 */
	private void startTrading() {
		if (AppUtils.isNetworkAvailable(this)) {
			if (AppUtils.isDeviceConnected(DeviceType.ME30)) {
				timer = new TimeoutTimer(60000, 1000);
				timer.start();
				inProgress = true;
				// The request blocks on the network and on the reader's MAC, so it runs off the
				// main thread and reports only through uiHandler.
				new Thread() {
					@Override
					public void run() {
						try {
							runTradeRequest();
						} catch (Exception e) {
							// Any exception escaping runTradeRequest's own handling is shown as a
							// -100 error, which also ends the reader session.
							HandlerUtil.sendMessage(uiHandler, -100,
									":D46");
						}
					}
				}.start();
			} else {
				inProgress = false;
				showError(getString(R.string.device_out));
			}
		} else {
			inProgress = false;
			showError(getString(R.string.network_not_connected));
		}
	}
	

	/**
	 * Copies the fields later needed by runIdRecognizeRequest from a C1/C2 response bean into
	 * transData. The expiry date is copied only when nonempty, so an empty value keeps whatever
	 * transData already held.
	 */
	private void fillTransData(UnionPayBean unionpayBean) {
		this.transData.amount = unionpayBean.amount;
		this.transData.batchNo = unionpayBean.batchNo;
		this.transData.retrievalReferenceNumber = unionpayBean.retrievalReferenceNumber;
		this.transData.traceNumber = unionpayBean.systemsTraceAuditNumber;
		this.transData.processCode = "000909";
		if (!TextUtils.isEmpty(AppContext.expiryDate)) {
			this.transData.setValidDate(AppContext.expiryDate);
		}

	}
	
	private void runTradeRequest() {
		// posCode is a scratch variable reused for every literal value; each setter receives the
		// value assigned just before it.
		String posCode = "";

		Iso8583Message iso8583Msg = new Iso8583Message();
		UnionPayBean unionpayBean = new UnionPayBean();
		iso8583Msg.setTransactionType(TransactionType.PURCHASE);

		//default process code
		posCode = "000000";
		unionpayBean.setProcessCode(posCode);
		unionpayBean.setAmount(AppContext.amount);	
		unionpayBean.setSystemsTraceAuditNumber(AppContext.traceNo);
		//pos entry mode code and pos condition code
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				posCode = "022";
				unionpayBean.setPosEntryModeCode(posCode);				
			} else {
				posCode = "021";
				unionpayBean.setPosEntryModeCode(posCode);	
		        unionpayBean.setPin(AppContext.pinBlock);
				unionpayBean.setSecurityControlInfo("2000000000000000");				
			}
		} else if ("IC_CARD".equals(AppContext.cardType)) {
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				posCode = "052";
				unionpayBean.setPosEntryModeCode(posCode);
			} else {
				posCode = "051";
				unionpayBean.setPosEntryModeCode(posCode);	
				posCode = "12";
				unionpayBean.setPosPinCaptureCode(posCode);
		        unionpayBean.setPin(AppContext.pinBlock);
				unionpayBean.setSecurityControlInfo("2000000000000000");			
			}
			unionpayBean.setPan(AppContext.pan);
			unionpayBean.setDateExpiration(AppContext.expiryDate);
			unionpayBean.setCardSequenceNumber(AppContext.cardSequenceNumber);
			unionpayBean.setICSystemRelated(AppContext.field55);
			posCode = "000";
			unionpayBean.setNetMngInfoCode(posCode);
			posCode = "5";
			unionpayBean.setTerminalAbility(posCode);
			posCode = "0";
			unionpayBean.setCardConditionCode(posCode);
		} 
		//default pos condition code
		posCode = "00";
		unionpayBean.setPosConditionCode(posCode);

		unionpayBean.setTrack2(AppContext.track2);
		unionpayBean.setCardAcceptorTerminalId(AppContext.getTerminalId());
		unionpayBean.setCardAcceptorId(AppContext.getMerchantId());
		posCode = "156";
		unionpayBean.setCurrencyCode(posCode);
		
	    // Wraps idCheckTagValue's bytes as a single DF40 TLV, then sends it hex-encoded as the
	    // cardholder ID check field.
	    TlvEntry[] items1 = new TlvEntry[]{
                //此项消费必须
                new TlvEntry("DF40", AppContext.idCheckTagValue.getBytes()),
            };
        byte[] feildValue = new TlvBuilder().build(items1);
        
		unionpayBean.setCardholderIDCheck(HexUtil.bytesToHex(feildValue));
		posCode = "22";
		unionpayBean.setMsgTypeCode(posCode);
		unionpayBean.setBatchNo(AppContext.batchNo);
		// The trailing space is part of the operator value.
		posCode = "01 ";
		unionpayBean.setOperator(posCode);
        unionpayBean.setCustomField632(AppContext.getCustomField632());

		iso8583Msg.setBean(unionpayBean);

		try {
			// This activity is passed as the MacProvider argument, so its computeMac is available
			// to the packer.
			byte[] bytes = MessagePacker.pack(iso8583Msg, this);
			TransRequest transReq = new TransRequest();
			transReq.loginAccount = AppContext.getLoginAccount();
			transReq.deviceSn = AppContext.getDeviceSn();
			transReq.clientVersion = AppContext.getClientVersion();
			transReq.sessionToken = AppContext.getSessionToken();
			transReq.key = AppContext.getLoginKey();
			transReq.setData(bytes);

			TransTask transTask = new TransTask();
			// requestTime first holds the start stamp, then the end stamp, and finally the elapsed
			// time; for a start of 1000 and an end of 1350 it ends as 350 ms.
			long start = AppContext.requestTime = System.currentTimeMillis();
			ResponseTransBean transBean = transTask.execute(transReq);
			long end = AppContext.requestTime = System.currentTimeMillis();
			AppContext.requestTime = end - start;
            // The tag reports the transport result; only "00" has an ISO message to parse, while
            // "01"/"02" and any other tag map to fixed error strings.
            if ("00".equals(transBean.tag)) {
            	unionpayBean = ResponseParser.parse(transBean.isoMessage, this);	
                this.responseCode = unionpayBean.responseCode;
				emvData = unionpayBean.icSystemRelated;
				// Approval stores the settlement date and reference number for the sign page; a
				// null is replaced by a fixed value, so goToSign never receives null here.
				if ("00".equals(this.responseCode)) {
					AppContext.tradeSucceeded = true;
                    settlementDate=unionpayBean.getDateSettlement();
                    settlementDate=settlementDate==null ? "1111" : settlementDate;
                    retrievalRefNumber=unionpayBean.getRetrievalReferenceNumber();
                    retrievalRefNumber=retrievalRefNumber==null ? "203671381757" : retrievalRefNumber;
                    HandlerUtil.sendMessage(uiHandler, 100);
				}else if("C1".equals(this.responseCode) || "C2".equals(this.responseCode)){
					HandlerUtil.sendMessage(uiHandler, 50, unionpayBean);
				}else {
					// Without errMsg the text is looked up by response code. Otherwise an error
					// code is parsed from errMsg and looked up in transErrorMessages, with the
					// response-code lookup as a fallback when that gives nothing.
					if (TextUtils.isEmpty(unionpayBean.errMsg)) {
						this.transErrCode = this.responseCode;
                        AppLogger.debug("resBean.errMsg---NULL--"+responseCode);
						String errorMsg = AppContext.errorMessages.getMessage(this.responseCode, ErrorCategory.TRANS);
                        AppLogger.debug("errorMsg--"+errorMsg);
						HandlerUtil.sendMessage(uiHandler, -100, errorMsg);
					} else {
						this.transErrCode = AppUtils.parseErrorCode(unionpayBean.errMsg);
						String errorMsg = (String) AppContext.transErrorMessages.get(this.transErrCode);
						if (TextUtils.isEmpty(errorMsg))
							errorMsg = AppContext.errorMessages.getMessage(this.responseCode, ErrorCategory.TRANS);
                        AppLogger.error("transErrCode---"+transErrCode);
						HandlerUtil.sendMessage(uiHandler, -100, errorMsg);
					}
				}
            }else if("01".equals(transBean.tag) || "02".equals(transBean.tag)){
                AppLogger.error("Trading-0");
                HandlerUtil.sendMessage(uiHandler, -100, getString(R.string.error_phone_mac));
            } else {
                AppLogger.error("Trading-1");
                HandlerUtil.sendMessage(uiHandler, -100, getString(R.string.error_other_code));
            }
        } catch (CommException e) {
       	AppLogger.error("Trading-2",e);
            HandlerUtil.sendMessage(uiHandler, -200);
        } catch (MacException e){
        	AppLogger.error("Trading-3", e);
        	if(1 == e.errorType){
        	 HandlerUtil.sendMessage(uiHandler, -600);
        	}else{
        	 HandlerUtil.sendMessage(uiHandler, -700);
        	}
        }catch (Exception e) {
        	AppLogger.error("Trading-4", e);
            HandlerUtil.sendMessage(uiHandler, -100, getString(R.string.error_other_code));
        }
	}
	
	/**
	 used for handle response code C1,C2,C3,00
	 */
	private void openCardHolderVerify(UnionPayBean unionpayBean) {
		// Reached from uiHandler code 50 after fillTransData has run. C1 resets transData. C2 and
		// C3 must parse the card ID check field or stop with ":E67" without opening the screen.
		// "00" occurs only after an ID recognition retry and clears the check code before
		// verifying again.
		if("C1".equals(this.responseCode)){
			transData.reset();
		}
		if("C2".equals(this.responseCode)){
			String cardIdCheck = unionpayBean.getCardholderIDCheck();
			if(!transData.parseCardholderIdCheck(cardIdCheck)){
				HandlerUtil.sendMessage(uiHandler, -100, ":E67");
				return ;
			}
			transData.processCode = "000809";
			transData.setCheckCode("");
		}else if("C3".equals(this.responseCode)){
			String cardIdCheck = unionpayBean.getCardholderIDCheck();
			if(!transData.parseCardholderIdCheck(cardIdCheck)){
				HandlerUtil.sendMessage(uiHandler, -100, ":E67");
				return ;
			}
		}else if("00".equals(this.responseCode)){
			transData.setCheckCode("");
		}
		
		// The result comes back in onActivityResult under request code 144.
		Intent intent=new Intent(this, TransCardHolderVerify.class);
		intent.putExtra("dataContainer", transData);
		startActivityForResult(intent, 144);
	}

	/**
	 * Every message first clears inProgress and cancels the countdown, so after any result the
	 * back key leaves the screen.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			inProgress = false;
			if (timer != null) {
				timer.cancel();
			}
			switch (msg.what) {
			case 100:
				startSecondAuth();
				break;
			// onResponseReceived stops the countdown display before the verification screen opens.
			case 50:
				onResponseReceived();	
				UnionPayBean bean = (UnionPayBean)msg.obj;
				fillTransData(bean);
				openCardHolderVerify(bean);
				break;
			case -200:
				showError(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
				break;
            case -600:
                showError(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                break;
            case -700:
                showError(getString(R.string.error_trade,getString(R.string.error_msg_8583_mac) ));
                break;
			// -101 only shows the error. -100 also ends the reader's session for IC cards before
			// showing it.
			case -101:
				showError(msg.obj == null ? "" : (String) msg.obj);
				break;
			case -100:
				endPbocProcess();
				showError(msg.obj == null ? "" : (String) msg.obj);
				break;
			// A message with arg1 equal to 1024 retries with the retry process code; any other
			// code 60 sends the ID recognition request with the current one.
			case 60:
				if(msg.arg1 == 1024){
					retryIdRecognize();
				}else{
					startIdRecognize();
				}
				break;
			case 300:
				goToSign();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * IC cards run the second PBOC authorization before signing,
	 * other cards go straight to the sign page
	 */
	private void startSecondAuth() {
		// Runs on its own thread because the reader call and goToSign may block; any exception is
		// reported as -101 with ":D49".
		new Thread() {
			@Override
			public void run() {
				try {
					if("IC_CARD".equals(AppContext.cardType)){
						requestSecondPboc();
					}else{
						goToSign();
					}
				} catch (Exception e) {
					HandlerUtil.sendMessage(uiHandler, -101,
							getString(R.string.error_call_dev, ":D49"));
				}
			}
		}.start();
	}
	
	/**
	 * callback interface with async call, use the value of responseCode and emvData	
     */
    private void requestSecondPboc() {
    	// Sends the latest responseCode and emvData to the reader. On success the TC data is
    	// turned into field55, and endPBOC must then report 0 before code 300 opens the sign page.
    	AppContext.me30Controller.secondPBOC(responseCode, emvData, new SecondPBOCListener(){

			@Override
			public void result(byte[] data, int resultCode) {
				// A result of 0 with null data, or any nonzero code other than 4007, is shown as a
				// device error with the reader's message text.
				if(resultCode == 0) {
					if (data == null) {
						HandlerUtil.sendMessage(uiHandler, -101,
								getString(R.string.error_call_dev, ":D50")
								+ getString(R.string.error_conform_order));
					} else {
						// tcValue must be set before buildField55 runs, since that method parses
						// it.
						tcValue = HexUtil.bytesToHex(data);
						AppLogger.debug("PBOC二次授权结果："+tcValue);
						field55 = buildField55();
						AppContext.me30Controller.endPBOC(new EndPBOCListener(){						
							@Override
							public void result(int endCode) {
								if (endCode == 0) { 
									AppLogger.debug("emv end..");
						            HandlerUtil.sendMessage(uiHandler, 300);
								} else {
									AppLogger.debug("二次授权结束err："+AppContext.errorMessages.getMessage(endCode, ErrorCategory.NL));
									HandlerUtil.sendMessage(uiHandler, -101,
											getString(R.string.error_call_dev, ":D53") 
											+ AppContext.errorMessages.getMessage(endCode, ErrorCategory.NL)
											+ getString(R.string.error_conform_order));
								}
							}
							
						});
					}
				}else if(resultCode == 4007){
					HandlerUtil.sendMessage(uiHandler, -101, 
							getString(R.string.error_forced_out_card));
				}else{
					HandlerUtil.sendMessage(uiHandler, -101,
							getString(R.string.error_call_dev, ":D51") 
							+ AppContext.errorMessages.getMessage(resultCode, ErrorCategory.NL)
							+ getString(R.string.error_conform_order));
				}
			}
    		
    	});
    }
    
    /**
     * if successed, can continue to the next step with next ui 
     */
    private void goToSign() {
    	//start sign page
    	AppContext.tradeFinished = true;
        // field55ForSign is added only for IC cards; uniqueSrc joins the settlement date and
        // reference number, so the fallbacks give "1111203671381757".
        Intent intent=new Intent(this, NLSign.class);
        if("IC_CARD".equals(AppContext.cardType)){
	        intent.putExtra("field55ForSign", field55);
		}
		intent.putExtra("uniqueSrc", new StringBuilder(String.valueOf(settlementDate)).append(retrievalRefNumber).toString());

        intent.putExtra("retrievalReferenceNumber", retrievalRefNumber);
        if (timer != null) {
            timer.cancel();
        }
        startActivity(intent);
		// Finishing removes this screen, so the back key on the sign page cannot return to it.
		this.finish();
	}
    
    /**
     * Closes the reader's session for IC cards on every -100 error; the end code is ignored, and
     * only an exception thrown by the call is reported as -101.
     */
    private void endPbocProcess() {
		new Thread(){
			@Override
			public void run() {
		    	try {
		    		if("IC_CARD".equals(AppContext.cardType)){
		                AppContext.me30Controller.endPBOC(new EndPBOCListener(){

		    				@Override
		    				public void result(int endCode) {
		    					//the result is ignored
		    				}
		    			});
		    		}
		   	    } catch (Exception e) {
		   	    	AppLogger.error("onlineDataProcess error:", e);
		   	    	HandlerUtil.sendMessage(uiHandler, -101,
		   	    			getString(R.string.error_call_dev, ":D54") 
		   	    			+ getString(R.string.error_conform_order));
		   	    }
			}
		}.start();		
	}
    
    /**
     * Zeroes the countdown text and cancels the timer before the verification screen replaces the
     * view.
     */
    private void onResponseReceived() {
    	AppContext.tradeFinished = true;
        inProgress = false;
        secondView.setText("0");
        if (timer != null) 
        	timer.cancel();
    }
    
    
    /**
     * Builds a tag-length-value hex string from the reader's TC data for the sign page. Fixed
     * lengths are written for most tags, while 4F and 50 get a computed length. For 4F, a
     * 14-character value becomes 28 hex digits, 28/2 = 14, written as "0E". For 50, an odd length
     * rounds up: 7 characters give 4, written as "04". A missing tag throws, and the catch then
     * returns an empty string.
     */
    private String buildField55(){
    	AppLogger.debug("pos return TCvalue:" + tcValue);
    	StringBuilder field55 = new StringBuilder();
    	try{
        	Map<String, TlvEntry> tagMap = TlvParser.parseMap(tcValue);
        	field55.append("9F2608").append(tagMap.get("9F26").getValue());
        	field55.append("9505").append(tagMap.get("95").getValue());
        	field55.append("4F");
        	String str4F = HexUtil.bytesToHex(tagMap.get("4F").getValue().getBytes());
        	field55.append(HexUtil.padToLength(Integer.toHexString(str4F.length() / 2).toUpperCase(),2)).append(str4F);
        	// 5F34's value is padded to four characters to match its fixed 02 length.
        	field55.append("5F3402").append(HexUtil.padToLength(tagMap.get("5F34").getValue(), 4));
        	field55.append("9B02").append(tagMap.get("9B").getValue());
        	field55.append("9F3602").append(tagMap.get("9F36").getValue());
        	field55.append("8202").append(tagMap.get("82").getValue());
        	field55.append("9F3704").append(tagMap.get("9F37").getValue());
        	field55.append("50");
        	String str50 = tagMap.get("50").getValue();
        	field55.append(HexUtil.padToLength(Integer.toHexString((str50.length()%2==0) ? 
        			(str50.length()/2) : (str50.length()/2+1)).toUpperCase(), 2)).append(str50);
    	}catch (Exception e) {
        	AppLogger.error("TC value error data:" + tcValue);
        	field55.setLength(0);
		}
    	AppLogger.debug("field55 for sign:" + field55.toString());
    	return field55.toString();
    }
    
    /**
     * Must run after setContentView and before startTrading, since showError can be called
     * immediately and uses these views.
     */
    private void bindViews() {
    	contentLayout = (RelativeLayout) findViewById(R.id.content);
    	titleView = (TextView) findViewById(R.id.title);
    	resultImage = (ImageView) findViewById(R.id.transaction_result);
    	countDownView = (TextView) findViewById(R.id.count_down);
    	secondView = (TextView) findViewById(R.id.second);
    	secondLabelView = (TextView) findViewById(R.id.secondLabel);
    	continueButton = (Button) findViewById(R.id.swipe_continue);
    	failLabel = (TextView) findViewById(R.id.fail_label);
    	failReason = (TextView) findViewById(R.id.fail_reason);
    	// Only the continue button has a listener; it is shown by showError.
    	continueButton.setOnClickListener(this);
    }
    
    /**
     * Switches transData to the retry process code, which runIdRecognizeRequest checks when the
     * response is approved.
     */
    private void retryIdRecognize(){
    	transData.processCode = "170809";
    	startIdRecognize();
    }

	/**
	 * Mirrors startTrading for the ID recognition request, with a fresh 60-second timer and ":E68"
	 * for escaping exceptions.
	 */
	private void startIdRecognize() {
		if (AppUtils.isNetworkAvailable(this)) {
			if (AppUtils.isDeviceConnected(DeviceType.ME30)) {
				timer = new TimeoutTimer(60000, 1000);
				timer.start();
				inProgress = true;
				new Thread() {
					@Override
					public void run() {
						try {
				              runIdRecognizeRequest();
						} catch (Exception e) {
							HandlerUtil.sendMessage(uiHandler, -100, ":E68");
						}
					}
				}.start();
			} else {
				showError(getString(R.string.device_out));
			}
		} else {
			showError(getString(R.string.network_not_connected));
		}
	}
	
	/**
	 * Builds the ID recognition message from transData, which holds the values from the earlier
	 * response and the verification screen. Only PAN and expiry come from AppContext.
	 */
	private void runIdRecognizeRequest() {
		String posCode = "";

		Iso8583Message iso8583Msg = new Iso8583Message();
		UnionPayBean unionpayBean = new UnionPayBean();
		iso8583Msg.setTransactionType(TransactionType.ID_RECOGNIZE);

		unionpayBean.setPan(AppContext.pan);
		posCode = transData.processCode;
		unionpayBean.setProcessCode(posCode);
		unionpayBean.setAmount(transData.amount);
		unionpayBean.setSystemsTraceAuditNumber(transData.traceNumber);		
		unionpayBean.setDateExpiration(AppContext.expiryDate);
		
		posCode = "00";
		unionpayBean.setPosConditionCode(posCode);
		unionpayBean.setRetrievalReferenceNumber(transData.retrievalReferenceNumber);
		unionpayBean.setCardAcceptorTerminalId(AppContext.getTerminalId());
		unionpayBean.setCardAcceptorId(AppContext.getMerchantId());

		// The check field is rebuilt from the values stored in transData by onActivityResult.
		unionpayBean.setCardholderIDCheck(transData.buildCardholderIdCheck());
		posCode = "22";
		unionpayBean.setMsgTypeCode(posCode);
		unionpayBean.setBatchNo(transData.batchNo);

		posCode = "6";
		unionpayBean.setTerminalAbility(posCode);
		posCode = "0";
		unionpayBean.setCardConditionCode(posCode);
		posCode = "01 ";
		unionpayBean.setOperator(posCode);
        unionpayBean.setCustomField632(AppContext.getCustomField632());

		iso8583Msg.setBean(unionpayBean);

		try {
			byte[] bytes = MessagePacker.pack(iso8583Msg, this);
			TransRequest transReq = new TransRequest();
			transReq.loginAccount = AppContext.getLoginAccount();
			transReq.deviceSn = AppContext.getDeviceSn();
			transReq.clientVersion = AppContext.getClientVersion();
			transReq.sessionToken = AppContext.getSessionToken();
			transReq.key = AppContext.getLoginKey();
			transReq.setData(bytes);

			TransTask transTask = new TransTask();
			long start = AppContext.requestTime = System.currentTimeMillis();
			ResponseTransBean transBean = transTask.execute(transReq);
			long end = AppContext.requestTime = System.currentTimeMillis();
			AppContext.requestTime = end - start;
            if ("00".equals(transBean.tag)) {
                unionpayBean=ResponseParser.parse(transBean.isoMessage, this);
                this.responseCode = unionpayBean.responseCode;
				emvData = unionpayBean.icSystemRelated;
				if ("00".equals(this.responseCode)) {
					// Under the retry process code, approval returns to the verification screen
					// through code 50; otherwise approval stores the sign-page values and proceeds
					// to second authorization through code 100.
					if("170809".equals(this.transData.processCode)){
						HandlerUtil.sendMessage(uiHandler, 50, unionpayBean);
					}else{
						settlementDate=unionpayBean.getDateSettlement();
	                    settlementDate=settlementDate==null ? "1111" : settlementDate;
	                    retrievalRefNumber=unionpayBean.getRetrievalReferenceNumber();
	                    retrievalRefNumber=retrievalRefNumber==null ? "203671381757" : retrievalRefNumber;
	                    HandlerUtil.sendMessage(uiHandler, 100);
					}

				}else if("C2".equals(responseCode) || "C3".equals(responseCode)){
					HandlerUtil.sendMessage(uiHandler, 50, unionpayBean);
				}else {
					String errorMsg = AppContext.errorMessages.getMessage(this.responseCode, ErrorCategory.TRANS);
                    AppLogger.debug("debug-98 errorMsg:"+errorMsg);
					HandlerUtil.sendMessage(uiHandler, -100, errorMsg);
				}
            }else if("01".equals(transBean.tag) || "02".equals(transBean.tag)){
                AppLogger.error("Trading-0");
                HandlerUtil.sendMessage(uiHandler, -100, getString(R.string.error_phone_mac));
            } else {
                AppLogger.error("Trading-1");
                HandlerUtil.sendMessage(uiHandler, -100, getString(R.string.error_other_code));
            }
        } catch (CommException e) {
            AppLogger.error("Trading-2",e);
            HandlerUtil.sendMessage(uiHandler, -200);
        } catch (MacException e){
        	AppLogger.error("Trading-3", e);
        	if(1 == e.errorType){
        	 HandlerUtil.sendMessage(uiHandler, -600);
        	}else{
        	 HandlerUtil.sendMessage(uiHandler, -700);
        	}
        }catch (Exception e) {
        	AppLogger.error("Trading-4", e);
            HandlerUtil.sendMessage(uiHandler, -100, getString(R.string.error_other_code));
        }
	}


	@Override
	public String computeMac(String mac) {
	      // Both values are reset before the request so a MAC from an earlier call is never
	      // returned.
	      computedMac = null;
	      lastMac = null;
	      AppContext.me30Controller.getMAC(mac, new GetMACListener(){
             @Override
	        public void result(String mac, int state) {
	             // Any nonzero state only logs, leaving computedMac null, so the loop runs to its
	             // limit and null is returned.
	             if(state == 0){
	        		computedMac = mac;
	        		AppLogger.debug("get mac:" + computedMac);
	        	}else{
	        		AppLogger.debug("计算mac失败:" + AppContext.errorMessages.getMessage(state, ErrorCategory.NL));
	        	}
	        }      	 
	         });
	      // poll until the device callback delivers a new MAC value
	      int i = 0;
	      // Polls every 200 ms, up to 101 times (about 20 s), until the device callback sets
	      // computedMac for this request. An interrupt skips a poll
	      // without counting toward the limit. On timeout or device failure null is returned.
	      while (i <= 100) {
	          try {
	              Thread.sleep(200);
	              AppLogger.debug("sleep oldMac" + computedMac + ",mac:" + lastMac);
	              if(computedMac == null)
	            	  {
	            	  ++i;
	                  continue;
	            	  }
	              // Copying into lastMac and breaking ends the wait as soon as the callback has
	              // delivered.
	              lastMac = computedMac;
	          } catch (InterruptedException e) {
	              continue;
	          }
	          break;
	      }
	      AppLogger.debug("generate mac: " + lastMac);
	      return lastMac;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(144 == requestCode){
			 if(256 == resultCode){
				 // verifyType 2 needs only the check code; every other type stores CVV2, expiry,
				 // ID number and phone number.
				 if(transData.verifyType == 2)
				 transData.setCheckCode(data.getStringExtra("checkCode"));
				 else{
				 transData.setCvv2(data.getStringExtra("cvv2"));
				 transData.setValidDate(data.getStringExtra("validDate"));
				 transData.setIdCardNo(data.getStringExtra("IDCardNo"));
				 transData.setPhoneNo(data.getStringExtra("phoneNo"));
				 }
				 HandlerUtil.sendMessage(uiHandler, 60);
			 }else if(1280 == resultCode){
				 HandlerUtil.sendMessage(uiHandler, -100,
						 getString(R.string.cv_input_t6));
			 }else if(1024 == resultCode){
				 HandlerUtil.sendMessage(uiHandler, 60,
						 1024);
			 }
		 }
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Leaves the error panel for a new swipe on ConsumeScreen.
		case R.id.swipe_continue:
			Intent intent = new Intent(this, ConsumeScreen.class);
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_layout);
        bindViews();
        // Views must be bound before the trade starts.
        startTrading();		
	}
	
	@Override
	protected void onDestroy() {
		// After destruction the handler field no longer refers to the Handler.
		uiHandler = null;
		super.onDestroy();
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        //当触发音量事件时 （25减小音量，24增大音量）
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return result;
        }
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // While a request is running the back key only shows a toast; afterwards it leaves for
            // OrderScreen.
            if (inProgress) {
                AppUtils.showToast(this, getString(R.string.trading));
            } else {
                startActivity(new Intent(this, OrderScreen.class));
                this.finish();
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

	private void showError(String errorMsg) {
		// An empty message falls back to transErrCode, or to "server err" when that is empty as
		// well, so the panel always has text.
		if(TextUtils.isEmpty(errorMsg)){
			if(TextUtils.isEmpty(this.transErrCode))
				errorMsg = "交易失败 ："+"server err";
			else 
				errorMsg = "交易失败 ："+this.transErrCode;
		}
    	// Marks the trade finished, hides the countdown and shows the failure image, reason and
    	// continue button.
    	AppContext.tradeFinished = true;
        inProgress = false;
		contentLayout.setBackgroundResource(R.drawable.check_blank_bg);
		resultImage.setVisibility(View.VISIBLE);
		countDownView.setVisibility(View.GONE);
        secondView.setVisibility(View.GONE);
        secondLabelView.setVisibility(View.GONE);
		continueButton.setVisibility(View.VISIBLE);
		
		titleView.setText(getString(R.string.transaction_error));
		continueButton.setText(R.string.btn_continue_swipe);
		failLabel.setVisibility(View.VISIBLE);
		failReason.setVisibility(View.VISIBLE);
		resultImage.setImageResource(R.drawable.wrong);
		failReason.setText(errorMsg);
    }


    /**
     * Drives the 60-second on-screen countdown. When it runs out, the same timeout text as code
     * -200 is shown.
     */
    class TimeoutTimer extends CountDownTimer {

        public TimeoutTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            secondView.setText("0");
            if (timer != null) {
                timer.cancel();
            }
            showError(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates; 59999 ms left shows 59.
            long seconds = millisUntilFinished / 1000;
            secondView.setText(new StringBuilder(String.valueOf(seconds)).toString());
        }

    }

}
