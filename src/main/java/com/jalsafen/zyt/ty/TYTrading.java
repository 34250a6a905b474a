/*
 * Runs one card purchase on screen. It checks the network and the card reader, starts a 60-second
 * countdown, and on a worker thread packs an ISO 8583 purchase message, sends it and parses the
 * reply, with this class supplying MACs from the reader through calculateMac. Worker threads
 * report back only through uiHandler messages, and each message code picks the next step: continue
 * IC online processing, go to signing, ask for cardholder verification, or show a failure.
 * Verification results come back through onActivityResult and trigger an ID-recognition request
 * that reuses the purchase reply stored in transData. Shared state lives in instance fields and
 * AppContext statics, and the back key is blocked while transactionInProgress is true.
 */
package com.jalsafen.zyt.ty;

import android.annotation.SuppressLint;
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
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.iso8583.MacProvider;
import com.jalsafen.utils.iso8583.MessagePacker;
import com.jalsafen.utils.iso8583.ResponseParser;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.util.HexUtil;
import com.jalsafen.utils.iso8583.common.MacException;
import com.jalsafen.utils.iso8583.util.TlvBuilder;
import com.jalsafen.utils.iso8583.util.TlvEntry;
import com.jalsafen.utils.iso8583.util.TlvParser;
import com.jalsafen.utils.iso8583.common.TransactionType;
import com.jalsafen.utils.phone.client.TransTask;
import com.jalsafen.utils.phone.error.CommException;
import com.jalsafen.utils.model.request.TransRequest;
import com.jalsafen.utils.phone.response.ResponseTransBean;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.constant.DeviceType;
import com.jalsafen.zyt.util.constant.ErrorCategory;
import com.jalsafen.zyt.util.model.TransData;
import com.jalsafen.zyt.ui.common.ConsumeScreen;
import com.jalsafen.zyt.ui.common.TransCardHolderVerify;
import com.whty.lfmposlib.listener.CalcMacListener;
import com.whty.lfmposlib.listener.PBOCOnlineDataProcessListener;
import com.whty.lfmposlib.listener.PBOCStopListener;
import com.whty.lfmposlib.util.OnlineDataProcessResult;
import com.whty.lfmposlib.util.PBOCOnlineData;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * 交易进度展示
 */
public class TYTrading extends Activity implements View.OnClickListener, MacProvider {


    /**
     * Views bound in bindViews. showErrorMessage and the timer write to them, so they must be
     * bound before startTransaction can fail or tick.
     */
    private RelativeLayout contentLayout;
    private TextView titleView;
    private ImageView resultImage;
    private TextView countDownView;
    private TextView secondView;
    private TextView secondLabel;
    private Button swipeContinueButton;
    private TextView failLabel;
    private TextView failReason;

    /**
     * Last response code from the host. It stays "99" until a reply is parsed, and it is passed to
     * the reader as the authorization response code in both continueIcOnline and abortTransaction.
     */
    private String responseCode = "99";
    /**
     * IC data from the host reply, handed back to the reader for online processing in
     * continueIcOnline.
     */
    private String onlineData;
    /**
     * Gates the back key in onKeyDown. It is set true when a request thread starts and cleared by
     * every handler message, by showErrorMessage and by markApproved.
     */
    private boolean transactionInProgress = true;
    /**
     * Last MAC returned by calculateMac, kept so a later call can tell a fresh device result from
     * the previous one.
     */
    private String macResult = null;
    /**
     * Written by the reader's callback thread and read by the polling loop in calculateMac, hence
     * volatile.
     */
    private volatile String macString = null;
    /**
     * Set by the reader's error callback; it ends the polling loop in calculateMac early.
     */
    private volatile boolean macFailed = false;
    /**
     * Hex of the IC card data the reader returns after online processing; the input to
     * buildField55ForSign.
     */
    private String tcValue;
    /**
     * Fixed-order tag string passed to the signing screen for IC cards; it is empty when building
     * it fails.
     */
    private String field55ForSign;

    /**
     * Settlement date and reference number from an approved reply, replaced by the fallback
     * constants when absent, then joined as the uniqueSrc extra in startSignActivity.
     */
    private String settlementDate;
    private String retrievalReferenceNumber;
    /**
     * Reassigned each time a request starts; the success and failure exits cancel it before
     * leaving.
     */
    private CountDownTimerTask countDownTimer;
    /**
     * Holds the purchase reply and the cardholder inputs that sendIdRecognizeRequest reuses.
     */
    private TransData transData = new TransData();
    /**
     * Error code shown when no message text is found. It is set from the response code or parsed
     * from the server's error text.
     */
    private String transErrCode;

    // Fallbacks for the unique source when the response lacks settlement date or reference number
    private static final String HEAD_PART_UNIQUE_SRC = "1111";
    private static final String TAIL_PART_UNIQUE_SRC = "203671381757";

    @SuppressLint("HandlerLeak")
    private Handler uiHandler = new Handler() {

        @SuppressWarnings("static-access")
        @Override
        public void handleMessage(Message msg) {
        	// Every message clears the flag first; code 60 sets it again when it starts a new
        	// request thread.
        	transactionInProgress = false;

            // Codes come from worker threads and onActivityResult: 100 continues online, 300 goes
            // to signing, negative codes are failures, 60 starts ID recognition and 50 opens
            // cardholder verification.
            switch (msg.what) {
                case 100:
                    continueIcOnline();
                    break;

                case 300:
                    startSignActivity();
                    break;

                case -200:
                    // -200 comes from a CommException in either request and shows the same text as
                    // a countdown timeout.
                    showErrorMessage(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
                    break;

                case -600:
                    // -600 and -700 split a MacException by errorType: 1 gives the phone MAC text,
                    // and any other value gives the 8583 MAC text.
                    showErrorMessage(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                    break;

                case -700:
                    showErrorMessage(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                    break;

                case -100:
                    // -100 aborts, which for IC cards also tells the reader the result. A null obj
                    // becomes an empty string, so showErrorMessage falls back to transErrCode.
                    abortTransaction((String) (msg.obj == null ? "" : msg.obj));
                    break;

                case -101:
                    // -101 only shows text. It is used when the reader call itself failed, so no
                    // second reader call is made.
                    showErrorMessage((String) (msg.obj == null ? "" : msg.obj));
                    break;

                case 60:
                    // arg1 1024 marks a retry from the verification screen, which switches the
                    // process code before sending.
                    if (msg.arg1 == 1024) {
                        retryIdRecognize();
                    } else {
                        startIdRecognition();
                    }
                    break;

                case 50:
                    // 50 carries the parsed reply in obj. The timer stops, the reply is copied
                    // into transData, then the verification screen opens.
                    markApproved();

                    UnionPayBean resBean = (UnionPayBean) msg.obj;
                    fillTransData(resBean);

                    showCardHolderVerify(resBean);
                    break;

                default:
                    break;
            }
        }
    };


    /**
     * Drives the on-screen seconds count and turns an expired wait into the network-timeout error.
     */
    class CountDownTimerTask extends CountDownTimer {

        /**
         * @param millisInFuture    The number of millis in the future from the call
         *                          to {@link #start()} until the countdown is done and {@link #onFinish()}
         *                          is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */
        public CountDownTimerTask(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            secondView.setText("0");

            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            // A request thread still running is not stopped here, so a message it sends later is
            // still handled.
            showErrorMessage(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division floors, so 59,500 ms left shows 59.
            long second = millisUntilFinished / 1000;

            secondView.setText(second + "");
        }
    }

    /**
     * Checks the network first, then the reader. Either failure shows its message without starting
     * the timer or the thread.
     */
    private void startTransaction() {
        if (AppUtils.isNetworkConnected(this)) {
            if (AppUtils.isDeviceConnected(DeviceType.TY)) {
                // 60,000 ms in total with 1,000 ms ticks, so about one tick per second.
                countDownTimer = new CountDownTimerTask(60000, 1000);
                countDownTimer.start();
                transactionInProgress = true;

                // The request blocks on the network, so it runs off the UI thread; results return
                // only through uiHandler.
                new Thread() {
                    public void run() {
                        try {
                            sendPurchaseRequest();
                        } catch (Exception e) {
                            // Any exception that escapes sendPurchaseRequest aborts with the code
                            // :E45.
                            HandlerUtil.sendMessage(uiHandler, -100, ":E45");
                        }
                    }
                }.start();

            } else {
                showErrorMessage(getString(R.string.device_out));
            }
        } else {
            showErrorMessage(getString(R.string.network_not_connected));
        }
    }

    private void logRequest(TransRequest requestTransBean) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("requestTransBean.operatorCode:" + requestTransBean.operatorCode)
                .append("  requestTransBean.macKey : " + requestTransBean.macKey)
                .append(" requestTransBean.loginKey " + requestTransBean.loginKey)
                .append(" requestTransBean.field5 " + requestTransBean.field5)
                .append(" .idNoForCCPB " + AppContext.sourceBatchNo)
                .append(" .batchNo " + AppContext.batchNo)
                .append(" .creditCardNoField48 " + AppContext.additionalData)
                .append(" .getStoreCode " + AppContext.getStoreCode())
                .append(" .getTerminalCode " + AppContext.getTerminalCode())
                .append(" .track2Data " + AppContext.track2)
                .append(" .systemTrackingNumber " + AppContext.traceNo)
                .append(" .amount " + AppContext.amount)
                .append(" .field55 " + AppContext.field55)
                .append(" .panSerial " + AppContext.cardSequenceNumber)
                .append(" .validity " + AppContext.expiryDate)
                .append(" .pinBlock " + AppContext.pinBlock);
    }

    /**
     * Copies the reply fields the ID-recognition request needs. The process code starts as 000909,
     * and showCardHolderVerify may change it.
     */
    private void fillTransData(UnionPayBean resBean) {
        transData.amount = resBean.amount;
        transData.batchNo = resBean.batchNo;
        transData.retrievalReferenceNumber = resBean.retrievalReferenceNumber;
        transData.traceNumber = resBean.systemsTraceAuditNumber;
        transData.processCode = "000909";

        // The expiry date is copied only when one was read from the card.
        if (!TextUtils.isEmpty(AppContext.expiryDate)) {
            transData.setValidDate(AppContext.expiryDate);
        }
    }

    /**
     * Second reader pass after host approval. Every outcome, including a reader error or empty
     * card data, ends with message 300, so signing follows whether or not TC data was produced.
     */
    private void processOnlineData(PBOCOnlineData onlineData) {
        AppContext.tyMpos.TYMposOnlineDataProcess(onlineData, new PBOCOnlineDataProcessListener() {

            @Override
            public void onError(int errorCode, String message) {
                HandlerUtil.sendEmptyMessage(uiHandler, 300);
            }

            @Override
            public void onPBOCOnlineDataProcess(OnlineDataProcessResult result) {
                byte[] icCardData = result.getICCardData();
                if (icCardData == null) {
                    HandlerUtil.sendEmptyMessage(uiHandler, 300);
                } else {
                    // field55ForSign is built before the reader is stopped, so it is ready when
                    // message 300 opens the signing screen.
                    tcValue = HexUtil.bytesToHex(icCardData);

                    AppLogger.info("onPBOCOnlineDataProcess,TCvalue：" + tcValue);
                    field55ForSign = buildField55ForSign();
                    // Both stop outcomes lead to signing; a stop error is only logged.
                    AppContext.tyMpos.TYMposPBOCStop(new PBOCStopListener() {

                        @Override
                        public void onPBOCStopSuccess() {
                            AppLogger.info("emv end..");
                            HandlerUtil.sendEmptyMessage(uiHandler,
                                    300);
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            AppLogger.info("交易失败2："+errorCode+message);
                            HandlerUtil.sendEmptyMessage(uiHandler,
                                    300);
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs on a worker thread. It builds the purchase body from AppContext, packs it with this
     * activity as MAC provider, sends it, and maps each outcome to a handler message or a switch
     * to InitializationTy.
     */
    private void sendPurchaseRequest() {

        Iso8583Message req8583Bean = new Iso8583Message();
        UnionPayBean unionPayBean = new UnionPayBean();

        req8583Bean.setTransType(TransactionType.PURCHASE);
        unionPayBean.setProcessCode("000000");
        unionPayBean.setAmount(AppContext.amount);
        unionPayBean.setSystemsTraceAuditNumber(AppContext.traceNo);

        // Entry mode is 02x for magnetic cards and 05x for IC cards. An all-F PIN block is sent as
        // no PIN: the third digit is 2 and the PIN and security fields are omitted. Otherwise the
        // third digit is 1 and the PIN is sent; an IC card with a real PIN block gives 051 plus
        // capture code 12.
        if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                unionPayBean.setPosEntryModeCode("022");
            } else {
                unionPayBean.setPosEntryModeCode("021");
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }

        } else if ("IC_CARD".equals(AppContext.cardType)) {
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                unionPayBean.setPosEntryModeCode("052");
            } else {
                unionPayBean.setPosEntryModeCode("051");
                unionPayBean.setPosPinCaptureCode("12");
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
            // Only IC cards carry the PAN, expiry, sequence number and chip data; magnetic cards
            // send track 2 alone for the card.
            unionPayBean.setPan(AppContext.pan);
            unionPayBean.setDateExpiration(AppContext.expiryDate);
            unionPayBean.setCardSequenceNumber(AppContext.cardSequenceNumber);
            unionPayBean.setICSystemRelated(AppContext.field55);
            unionPayBean.setNetMngInfoCode("000");
            unionPayBean.setTerminalAbility("5");
            unionPayBean.setCardConditionCode("0");

        }

        unionPayBean.setPosConditionCode("00");
        unionPayBean.setTrack2(AppContext.track2);
        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
        // 156 is the ISO 4217 numeric currency code.
        unionPayBean.setCurrencyCode("156");
        // The ID-check tag value is wrapped as a single DF40 TLV and sent as hex.
        TlvEntry[] tlvItems = {new TlvEntry("DF40", AppContext.idCheckTagValue.getBytes())};
        unionPayBean.setCardholderIDCheck(HexUtil.bytesToHex(new TlvBuilder().build(tlvItems)));

        unionPayBean.setMsgTypeCode("22");
        unionPayBean.setBatchNo(AppContext.batchNo);
        unionPayBean.setOperator("01 ");
        unionPayBean.setCustomField632(AppContext.getCustomField632());
        req8583Bean.setBody(unionPayBean);


        try {
            // This activity is passed as the MacProvider, so packing can block in calculateMac
            // while the reader computes the MAC.
            byte[] message63 = MessagePacker.pack(req8583Bean, this);

            TransRequest requestTransBean = new TransRequest();
            requestTransBean.field5 = AppContext.getField5();
            requestTransBean.key = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();

            requestTransBean.setMsg8583(message63);

            logRequest(requestTransBean);
            TransTask netClient = new TransTask();
            // requestTime first holds the start time; after the call it holds the elapsed
            // milliseconds.
            AppContext.requestTime = System.currentTimeMillis();
            ResponseTransBean responseTransBean = netClient.execute(requestTransBean);
            AppContext.requestTime = System.currentTimeMillis() - AppContext.requestTime;

            // Tag 00 means a reply message came back; the response code inside it is checked next.
            if ("00".equals(responseTransBean.tag)) {
                // Parsing also receives this activity as MAC provider.
                UnionPayBean resBean = ResponseParser.parse(responseTransBean.isoMessage, this);
                responseCode = resBean.responseCode;
                onlineData = resBean.icData;

                if ("00".equals(responseCode)) {
                    // On approval, the fallbacks fill a missing settlement date or reference
                    // number, so uniqueSrc always has both parts.
                    AppContext.tradeSucceeded = true;
                    settlementDate = resBean.getDateSettlement();
                    settlementDate = settlementDate == null ? HEAD_PART_UNIQUE_SRC : settlementDate;
                    retrievalReferenceNumber = resBean.getRetrievalReferenceNumber();
                    retrievalReferenceNumber = retrievalReferenceNumber == null ? TAIL_PART_UNIQUE_SRC : retrievalReferenceNumber;

                    HandlerUtil.sendEmptyMessage(uiHandler, 100);

                } else if ("C1".equals(responseCode) || "C2".equals(responseCode)) {
                    // C1 and C2 need cardholder verification before the trade can continue.
                    HandlerUtil.sendMessage(uiHandler, 50, resBean);

                } else if ("A0".equals(responseCode)) {
                    // A0, and the error texts listed in needsReinitialization, send the user to
                    // reinitialize the terminal instead of showing an error.
                    startActivity(new Intent(this, InitializationTy.class));
                    finish();
                } else {

                    if (needsReinitialization(resBean.errMsg)) {
                        startActivity(new Intent(this, InitializationTy.class));
                        finish();
                    } else {
                        // Without server error text, the message is looked up by response code.
                        // With it, the code parsed from the text is looked up first and the
                        // response code is the fallback.
                        if (TextUtils.isEmpty(resBean.errMsg)) {
                            transErrCode = responseCode;
                            AppLogger.info("resBean.errMsg---NULL--" + responseCode);
                            String errorMsg = AppContext.errorMessages.getMessage(responseCode, ErrorCategory.TRANS);
                            AppLogger.info("errorMsg--" + errorMsg);
                            HandlerUtil.sendMessage(uiHandler, -100, errorMsg);
                        } else {
                            transErrCode = AppUtils.parseErrorCode(resBean.errMsg);
                            String errorMsg = AppContext.errorMessages.get(transErrCode);

                            if (TextUtils.isEmpty(errorMsg)) {
                                errorMsg = AppContext.errorMessages.getMessage(responseCode, ErrorCategory.TRANS);
                            }
                            AppLogger.error("transErrCode---" + transErrCode);
                            HandlerUtil.sendMessage(uiHandler, -100, errorMsg);
                        }
                    }
                }
            } else if ("01".equals(responseTransBean.tag)
                    || "02".equals(responseTransBean.tag)) {
                // Transport tags 01 and 02 are reported as a phone MAC error.
                HandlerUtil.sendMessage(uiHandler, -100, getString(R.string.error_phone_mac));
            } else if ("08".equals(responseTransBean.tag)) {
                // Transport tag 08 also leads to reinitialization.
                startActivity(new Intent(this, InitializationTy.class));
                finish();
            } else {
                if (TextUtils.isEmpty(responseTransBean.value)) {
                    // No reply was parsed on this branch, so responseCode still holds its earlier
                    // value, "99" on a first attempt.
                    transErrCode = responseCode;
                    AppLogger.info("resBean.errMsg---NULL--" + responseCode);
                    String errorMsg = AppContext.errorMessages.getMessage(responseCode, ErrorCategory.TRANS);
                    AppLogger.info("errorMsg--" + errorMsg);
                    HandlerUtil.sendMessage(uiHandler, -100, errorMsg);
                } else {
                    transErrCode = AppUtils.parseErrorCode(responseTransBean.value);
                    String errorMsg = AppContext.errorMessages.get(transErrCode);

                    if (TextUtils.isEmpty(errorMsg)) {
                        errorMsg = AppContext.errorMessages.getMessage(responseCode, ErrorCategory.TRANS);
                    }
                    AppLogger.error("transErrCode---" + transErrCode);
                    HandlerUtil.sendMessage(uiHandler, -100, errorMsg);
                }
            }
        } catch (CommException e) {
            // A network failure is shown as the timeout error.
            HandlerUtil.sendEmptyMessage(uiHandler, -200);
        } catch (MacException me) {
            if (1 == me.errorType) {
                HandlerUtil.sendEmptyMessage(uiHandler, -600);
            } else {
                HandlerUtil.sendEmptyMessage(uiHandler, -700);
            }
        } catch (Exception e) {
            HandlerUtil.sendMessage(uiHandler, -100, getString(R.string.error_other_code));
        }
    }

    /**
     * Prepares transData for the verification screen according to the last response code, then
     * opens it with request code 144 so onActivityResult receives the entries.
     */
    private void showCardHolderVerify(UnionPayBean resBean) {

        // C1 clears verification data left from an earlier round.
        if ("C1".equals(responseCode)) {
            transData.resetVerifyInfo();
        }

        if ("C2".equals(responseCode)) {
            // C2 carries the fields the host wants verified. If they cannot be parsed, the trade
            // aborts with :E67 and the screen is not opened.
            String phoneInfo = resBean.getCardholderIDCheck();
            if (transData.parseCardholderIdCheck(phoneInfo)) {
                transData.processCode = "000809";
                transData.setCheckCode("");
            } else {
                HandlerUtil.sendMessage(uiHandler, -100, ":E67");
                return;
            }
        } else if ("C3".equals(responseCode)) {
            // C3 arrives only from the ID-recognition reply and keeps the current process code.
            String phoneInfo = resBean.getCardholderIDCheck();

            if (!transData.parseCardholderIdCheck(phoneInfo)) {
                HandlerUtil.sendMessage(uiHandler, -100, ":E67");
                return;
            }
        } else if ("00".equals(responseCode)) {
            // 00 reaches here only from a 170809 retry and needs just a new check code.
            transData.setCheckCode("");
        }

        Intent intent = new Intent(this, TransCardHolderVerify.class);
        intent.putExtra("dataContainer", transData);
        startActivityForResult(intent, 144);

    }

    /**
     * For IC cards, the reader is told the host result on a separate thread; the error screen
     * shows at once without waiting for the reader.
     */
    private void abortTransaction(final String errorMsg) {
        if ("IC_CARD".equals(AppContext.cardType)) {
            new Thread() {
                public void run() {
                    try {
                        PBOCOnlineData onlineData = new PBOCOnlineData();
                        // Only the response code is sent; no host IC data is attached.
                        onlineData.setAuthRespCode(responseCode);

                        AppContext.tyMpos.TYMposOnlineDataProcess(onlineData, new PBOCOnlineDataProcessListener() {

                            @Override
                            public void onError(int errorCode, String message) {
                                // A reader error replaces the shown text through -101, which does
                                // not call the reader again.
                                HandlerUtil.sendMessage(uiHandler, -101, getString(R.string.error_call_dev, ":E50#") + errorCode + getString(R.string.error_conform_order));
                            }

                            // A successful reader reply needs no further step.
                            @Override
                            public void onPBOCOnlineDataProcess(OnlineDataProcessResult result) {

                            }
                        });
                    } catch (Exception e) {
                        HandlerUtil.sendMessage(uiHandler, -101, getString(R.string.error_call_dev, ":E51") + getString(R.string
                                .error_conform_order));
                    }
                }
            }.start();
        }
        transactionInProgress = false;
        showErrorMessage(errorMsg);

        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Success exit. It marks the trade finished, passes the signing data to TYSign and closes this
     * screen.
     */
    private void startSignActivity() {
        AppContext.tradeFinished = true;

        Intent intent = new Intent(this, TYSign.class);

        if ("IC_CARD".equals(AppContext.cardType)) {
            // Only IC cards have the rebuilt tag string.
            intent.putExtra("field55ForSign", field55ForSign);
        }
        // Settlement date followed by reference number. When both were missing, the two fallback
        // constants are joined in that order.
        intent.putExtra("uniqueSrc", settlementDate + retrievalReferenceNumber);
        intent.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);

        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        startActivity(intent);
        finish();
    }

    /**
     * Switches the screen to its failure state. It hides the countdown and shows the error image,
     * the reason text and the continue button that returns to ConsumeScreen.
     */
    @SuppressWarnings("deprecation")
    private void showErrorMessage(String errorMsg) {

        // Empty text falls back to transErrCode, or to a fixed server-error text when that is
        // empty too.
        if (TextUtils.isEmpty(errorMsg)) {

            if (TextUtils.isEmpty(transErrCode)) {
                errorMsg = "交易失败 ：server err";
            } else {
                errorMsg = "交易失败 ：" + transErrCode;
            }
        }
        // tradeFinished is set on failure as well as on success.
        AppContext.tradeFinished = true;

        transactionInProgress = false;

        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        contentLayout.setBackgroundResource(R.drawable.check_blank_bg);
        countDownView.setVisibility(View.GONE);
        secondView.setVisibility(View.GONE);
        secondLabel.setVisibility(View.GONE);
        swipeContinueButton.setVisibility(View.VISIBLE);

        resultImage.setVisibility(View.VISIBLE);
        titleView.setText(getString(R.string.transaction_error));

        swipeContinueButton.setText(R.string.btn_continue_swipe);
        failLabel.setVisibility(View.VISIBLE);
        failReason.setVisibility(View.VISIBLE);
        resultImage.setImageResource(R.drawable.wrong);
        failReason.setText(errorMsg);
    }

    /**
     * After host approval, IC cards hand the response code and host IC data back to the reader for
     * a second pass; other cards go straight to signing.
     */
    private void continueIcOnline() {
        if ("IC_CARD".equals(AppContext.cardType)) {
            // The reader call runs off the UI thread. An exception here is shown as :E48 through
            // -101, without calling the reader again.
            new Thread() {
                public void run() {
                    try {
                        PBOCOnlineData onlineData = new PBOCOnlineData();
                        onlineData.setAuthRespCode(responseCode);
                        onlineData.setOnlineData(TYTrading.this.onlineData);
                        processOnlineData(onlineData);
                    } catch (Exception e) {
                        AppLogger.info("ty-----二次授权－－－－－－111111");
                        HandlerUtil.sendMessage(uiHandler, -101, getString(R.string.error_call_dev, ":E48") + getString(R.string
                                .error_conform_order));
                    }
                }
            }.start();
        } else {
            startSignActivity();
        }
    }

    /**
     * True only for the six listed server error codes; empty or null text gives false.
     */
    private boolean needsReinitialization(String errorCode) {
        return !TextUtils.isEmpty(errorCode)
                && ("000035".equals(errorCode)
                || "000038".equals(errorCode)
                || "000015".equals(errorCode)
                || "000016".equals(errorCode)
                || "000037".equals(errorCode)
                || "000105".equals(errorCode));
    }

    /**
     * Rebuilds a fixed sequence of EMV tags from the reader's TC data: 9F26, 95, 4F, 5F34, 9B,
     * 9F36, 82, 9F37 and 50. Most lengths are written as constants rather than read from the data.
     * A missing tag throws; the catch logs the TC value, and the result is an empty string, not a
     * partial one.
     */
    private String buildField55ForSign() {

        String field55ForSign = "";
        try {
            StringBuilder builder = new StringBuilder();
            Map<String, TlvEntry> tlvEntryMap = TlvParser.parseMap(tcValue);

            TlvEntry tlvEntry = tlvEntryMap.get("9F26");

            // The fixed lengths assume the parsed values already hold that many bytes as hex:
            // eight bytes for 9F26 and five for 95.
            builder.append("9F2608").append(tlvEntry.getValue());

            tlvEntry = tlvEntryMap.get("95");
            builder.append("9505").append(tlvEntry.getValue());

            builder.append("4F");

            // The length byte for 4F counts bytes of the re-encoded value. A 16-character value
            // becomes 32 hex digits, so the length written is "10".
            String df4FValue = HexUtil.bytesToHex(tlvEntryMap.get("4F").getValue()
                    .getBytes());

            builder.append(HexUtil.padLeft(Integer
                    .toHexString(df4FValue.length() / 2).toUpperCase(), 2));

            builder.append(df4FValue);

            String tag5F34 = tlvEntryMap.get("5F34").getValue();
            // 5F34 is left-padded to four characters to match its written length of two bytes.
            builder.append("5F3402").append(HexUtil.padLeft(tag5F34, 4));

            String tag9B = tlvEntryMap.get("9B").getValue();
            builder.append("9B02").append(tag9B);

            tlvEntry = tlvEntryMap.get("9F36");
            builder.append("9F3602").append(tlvEntry.getValue());

            tlvEntry = tlvEntryMap.get("82");
            builder.append("8202").append(tlvEntry.getValue());

            tlvEntry = tlvEntryMap.get("9F37");
            builder.append("9F3704").append(tlvEntry.getValue());

            // Unlike 4F, the 50 value is appended as parsed, not re-encoded.
            builder.append("50");
            String tag50value = tlvEntryMap.get("50").getValue();
            int tag50length = tag50value.length();

            // Length of 50 in bytes, rounding an odd hex length up: a 15-character value gives 8,
            // written as 08.
            builder.append(HexUtil.padLeft(Integer.toHexString(
                    tag50length % 2 == 0 ? tag50length / 2 : tag50length / 2 + 1).toUpperCase(), 2));

            builder.append(tag50value);

            field55ForSign = builder.toString();
        } catch (Exception e) {
            AppLogger.error("TC value error data:" + tcValue);
        }
        AppLogger.info("field55 for sign:" + field55ForSign);
        return field55ForSign;
    }

    /**
     * Stops the countdown and marks the trade finished before the verification screen opens. It
     * runs for every message 50, whatever the response code.
     */
    private void markApproved() {
        AppContext.tradeFinished = true;
        transactionInProgress = false;

        secondView.setText("0");

        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Must run after setContentView, since findViewById searches the layout set there.
     */
    private void bindViews() {
        contentLayout = (RelativeLayout) findViewById(R.id.content);
        titleView = (TextView) findViewById(R.id.title);
        resultImage = (ImageView) findViewById(R.id.transaction_result);
        countDownView = (TextView) findViewById(R.id.count_down);
        secondView = (TextView) findViewById(R.id.second);
        secondLabel = (TextView) findViewById(R.id.secondLabel);
        swipeContinueButton = (Button) findViewById(R.id.swipe_continue);
        failLabel = (TextView) findViewById(R.id.fail_label);
        failReason = (TextView) findViewById(R.id.fail_reason);

        swipeContinueButton.setOnClickListener(this);
    }

    /**
     * Process code 170809 changes how a 00 reply to the next ID request is handled: it reopens
     * verification instead of continuing to signing.
     */
    private void retryIdRecognize() {
        transData.processCode = "170809";
        startIdRecognition();
    }

    /**
     * Same checks and timer as startTransaction, but it sends the ID-recognition request and
     * aborts with :E68 on an exception that escapes it.
     */
    private void startIdRecognition() {
        if (AppUtils.isNetworkConnected(this)) {
            if (AppUtils.isDeviceConnected(DeviceType.TY)) {
                countDownTimer = new CountDownTimerTask(60000, 1000);
                countDownTimer.start();
                transactionInProgress = true;

                new Thread() {
                    public void run() {
                        try {
                            sendIdRecognizeRequest();
                        } catch (Exception e) {
                            HandlerUtil.sendMessage(uiHandler, -100, ":E68");
                        }
                    }
                }.start();
            } else {
                showErrorMessage(getString(R.string.device_out));
            }
        } else {
            showErrorMessage(getString(R.string.network_not_connected));
        }
    }

    /**
     * Builds the ID-recognition message from transData, which fillTransData and the verification
     * screen filled. It is reached only through message 60 from onActivityResult.
     */
    private void sendIdRecognizeRequest() {
        Iso8583Message req8583Bean = new Iso8583Message();
        UnionPayBean unionPayBean = new UnionPayBean();

        req8583Bean.setTransType(TransactionType.ID_RECOGNIZE);
        unionPayBean.setPan(AppContext.pan);
        unionPayBean.setProcessCode(transData.processCode);
        unionPayBean.setAmount(transData.amount);
        unionPayBean.setSystemsTraceAuditNumber(transData.traceNumber);
        unionPayBean.setDateExpiration(AppContext.expiryDate);
        unionPayBean.setPosConditionCode("00");
        unionPayBean.setRetrievalReferenceNumber(transData.retrievalReferenceNumber);
        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
        // transData encodes the cardholder inputs into the ID-check field.
        unionPayBean.setCardholderIDCheck(transData.buildCardholderIdCheck());
        unionPayBean.setMsgTypeCode("22");
        unionPayBean.setBatchNo(transData.batchNo);
        unionPayBean.setTerminalAbility("6");
        unionPayBean.setCardConditionCode("0");
        unionPayBean.setOperator("01 ");
        unionPayBean.setCustomField632(AppContext.getCustomField632());

        req8583Bean.setBody(unionPayBean);

        try {
            byte[] message63 = MessagePacker.pack(req8583Bean, this);

            TransRequest requestTransBean = new TransRequest();
            requestTransBean.field5 = AppContext.getField5();
            requestTransBean.key = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();

            requestTransBean.setMsg8583(message63);

            TransTask netClient = new TransTask();
            AppContext.requestTime = System.currentTimeMillis();
            ResponseTransBean responseTransBean = netClient.execute(requestTransBean);
            AppContext.requestTime = System.currentTimeMillis() - AppContext.requestTime;

            if ("00"
                    .equals(responseTransBean.tag)) {
                UnionPayBean resBean = ResponseParser.parse(responseTransBean.isoMessage, this);
                responseCode = resBean.responseCode;
                onlineData = resBean.icData;

                if ("00".equals(responseCode)) {

                    // With 170809, an approval reopens verification through message 50. Otherwise
                    // it is handled like a purchase approval and goes on to IC online processing
                    // or signing.
                    if ("170809".equals(transData.processCode)) {
                        HandlerUtil.sendMessage(uiHandler, 50, resBean);
                    } else {
                        settlementDate = resBean.getDateSettlement();
                        settlementDate = settlementDate == null ? HEAD_PART_UNIQUE_SRC : settlementDate;
                        retrievalReferenceNumber = resBean.getRetrievalReferenceNumber();
                        retrievalReferenceNumber = retrievalReferenceNumber == null ? TAIL_PART_UNIQUE_SRC : retrievalReferenceNumber;

                        HandlerUtil.sendEmptyMessage(uiHandler, 100);
                    }

                } else if ("C2".equals(responseCode) || "C3".equals(responseCode)) {
                    // C2 and C3 reopen verification. C1 falls to the error branch here, unlike in
                    // the purchase reply.
                    HandlerUtil.sendMessage(uiHandler, 50, resBean);
                } else {
                    String errorMsg = AppContext.errorMessages.getMessage(responseCode, ErrorCategory.TRANS);
                    HandlerUtil.sendMessage(uiHandler, -100, errorMsg);
                }
            } else if ("01".equals(responseTransBean.tag)
                    || "02".equals(responseTransBean.tag)) {
                HandlerUtil.sendMessage(uiHandler, -100, getString(R.string.error_phone_mac));
            } else {
                // Any other tag, including 08, shows the generic error here; only the purchase
                // path reinitializes.
                HandlerUtil.sendMessage(uiHandler, -100, getString(R.string.error_other_code));
            }
        } catch (CommException e) {
            HandlerUtil.sendEmptyMessage(uiHandler, -200);
        } catch (MacException me) {
            if (1 == me.errorType) {
                HandlerUtil.sendEmptyMessage(uiHandler, -600);
            } else {
                HandlerUtil.sendEmptyMessage(uiHandler, -700);
            }
        } catch (Exception e) {
            HandlerUtil.sendMessage(uiHandler, -100, getString(R.string.error_other_code));
        }
    }


    /**
     * Called on the request thread. It asks the reader for a MAC and blocks until the reader's
     * callback delivers one.
     */
    @Override
    public String calculateMac(String mac) {
        macFailed = false;
        // Eight zero bytes, written as 16 hex zeros, are appended to the input before it goes to
        // the reader.
        AppContext.tyMpos.TYMposCalculateMac(AppUtils.hexToBytes(mac + "0000000000000000"), new CalcMacListener() {
            @Override
            public void onCalcMacSucc(byte[] bytes) {
                try {
                    macString = new String(bytes, "US-ASCII");
                } catch (UnsupportedEncodingException e1) {
                }
            }

            @Override
            public void onError(int arg1, String arg2) {
                macFailed = true;
            }
        });
        // Poll until the device delivers a MAC different from the previous one
        int i = 0;
        // An interrupt retries without counting toward the 101 attempts. If no new MAC arrives
        // or the device reports an error, an IllegalStateException is thrown.
        while (i <= 100 && !macFailed) {
            try {
                // Each wait is 200 ms, so 101 counted waits give up after about 20 seconds.
                Thread.sleep(200);
                if (macString == null || macString.equals(macResult)) {
                    i++;
                    continue;
                }
                // Remembering the delivered value lets the next call ignore it, since macString is
                // not cleared between calls.
                macResult = macString;
            } catch (InterruptedException e) {
                continue;
            }
            break;
        }
        if (macFailed || i > 100) {
            throw new IllegalStateException("MAC not received from device");
        }

        return macResult;
    }


    /**
     * Handles the verification screen (request 144). 256 stores the entries and sends ID
     * recognition, 1280 aborts with a prompt text, and 1024 retries with process code 170809;
     * other result codes do nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (144 == requestCode) {

            if (256 == resultCode) {
                // verifyType 2 asks only for a check code; other types collect the card and
                // identity details.
                if (transData.verifyType == 2) {
                    transData.setCheckCode(data.getStringExtra("checkCode"));
                } else {
                    transData.setCvv2(data.getStringExtra("cvv2"));
                    transData.setValidDate(data.getStringExtra("validDate"));
                    transData.setIdCardNo(data.getStringExtra("IDCardNo"));
                    transData.setPhoneNo(data.getStringExtra("phoneNo"));
                }
                // Message 60 with arg1 left at 0 takes the plain startIdRecognition path.
                HandlerUtil.sendEmptyMessage(uiHandler, 60);
            } else if (1280 == resultCode) {
                HandlerUtil.sendMessage(uiHandler, -100, getString(R.string.cv_input_t6));
            } else if (1024 == resultCode) {
                HandlerUtil.sendArgMessage(uiHandler, 60, 1024);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The continue button starts a new card read on ConsumeScreen and closes this screen.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.swipe_continue:
                startActivity(new Intent(this, ConsumeScreen.class));
                finish();
                break;
            default:
                break;
        }

    }

    /**
     * Starts the purchase as soon as the layout is bound.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_layout);

        bindViews();
        startTransaction();

        // sendPurchaseRequest does not use transData, so this fresh instance is the one
        // fillTransData fills later.
        transData = new TransData();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer keeps onFinish from running after the activity is destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        uiHandler = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;

        if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode || KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
            // volume keys are consumed
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            // While a request runs, back only shows a tip. Afterwards it goes to ConsumeScreen
            // rather than the previous screen.
            if (transactionInProgress) {
                AppUtils.showTip(this, getString(R.string.trading));
            } else {
                startActivity(new Intent(this, ConsumeScreen.class));
                finish();
            }
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }
}
