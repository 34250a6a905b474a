/*
 * Sends a card payment of AppContext.amount, with additional data field 48, as a CREDIT_CARD_PAY
 * ISO 8583 message and shows success or failure on the same layout. onCreate calls startTrading,
 * which checks only the network, starts a 60-second countdown and runs sendTradeRequest on a
 * worker thread. That thread builds, packs, sends and parses the message, then posts a numeric
 * code to handler, or on response code A0 or tag 08 opens InitializationME11 and finishes instead.
 * The handler records the finished trade in AppContext before showing the result.
 */
package com.jalsafen.zyt.ui.me11;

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
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.newland.controller.Listener.GetMACListener;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.iso8583.MacProvider;
import com.jalsafen.utils.iso8583.MessagePacker;
import com.jalsafen.utils.iso8583.ResponseParser;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.common.MacException;
import com.jalsafen.utils.iso8583.common.TransactionType;
import com.jalsafen.utils.phone.client.CreditCardPayBackTask;
import com.jalsafen.utils.phone.error.CommException;
import com.jalsafen.utils.model.request.TransRequest;
import com.jalsafen.utils.phone.response.ResponseTransBean;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.ui.UINavi;
import com.jalsafen.zyt.ui.common.CCPBInputAmount;
import com.jalsafen.zyt.ui.common.CCPBMain;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.constant.DeviceType;
import com.jalsafen.zyt.util.constant.EntryMode;
import com.jalsafen.zyt.util.constant.ErrorCategory;

/**
 * ME11 信用卡交易
 */
public class ME11CCPBTrading extends Activity implements OnClickListener, MacProvider {

    private RelativeLayout ingLayout;

    private RelativeLayout resultLayout;

    private TextView countdownText;

    private TextView resultText;

    /**
     * Stays null when startTrading finds no network and calls showFailure directly, hence the null
     * checks in showFailure and showSuccess.
     */
    private CcpbCountdown timer;

    /**
     * 上一次的mac
     */
    private String lastMac = null;
    /**
     * 计算得到的mac
     */
    private volatile String mac = null;
    /**
     * Set by the reader's callback on a nonzero code; polled by generateMac to stop waiting early.
     */
    private volatile boolean macFailed = false;

    /**
     * Starts true, so back is refused until a result, failure or timeout clears it; the A0 and 08
     * paths that open InitializationME11 leave it set.
     */
    private boolean tradingInProgress = true;

    /**
     * 交易应答码
     */
    private String responseCode = "99";

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Every message, including unknown codes, marks the trade finished and flags history
            // as updated in AppContext, with historyUpdatedCardNo taken from additionalData,
            // before the code is dispatched.
            tradingInProgress = false;
            AppContext.tradeFinished = true;
            AppContext.historyUpdatedCardNo = AppContext.additionalData;
            AppContext.historyUpdated = true;
            switch (msg.what) {
                case 0: // 交易成功
                    showSuccess();
                    break;
                case -1: // 失败
                    showFailure(msg.obj == null ? "" : (String)msg.obj);
                    break;
                case -2: // 通讯失败
                    // A communication failure is shown as the same operator timeout on the network
                    // text that the countdown uses.
                    showFailure(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
                    break;
                case -6:// 返回数据MAC校验错误
                    showFailure(getString(R.string.error_trade,
                            getString(R.string.error_phone_mac)));
                    break;
                case -7:// 发送数据MAC生成错误
                    showFailure(getString(R.string.error_trade,
                            getString(R.string.error_msg_8583_mac)));
                    break;
                case -101:
                    String tokenErr = msg.obj == null ? "" : (String)msg.obj;
                    showFailure(tokenErr);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 初始化界面
     */
    private void initViews() {
        // The layout is never re-inflated, so these references and the two click bindings stay
        // valid for the activity's life.
        ingLayout = (RelativeLayout)findViewById(R.id.payback_ing_layout);
        resultLayout = (RelativeLayout)findViewById(R.id.payback_result_layout);
        countdownText = (TextView)findViewById(R.id.second_change);
        resultText = (TextView)findViewById(R.id.transaction_result);

        findViewById(R.id.swipe_continue).setOnClickListener(this);
        findViewById(R.id.result_back).setOnClickListener(this);
    }

    private void startTrading() {
        // Only network availability is checked before the timer and worker start; without it the
        // failure is shown with no timer created.
        if (AppUtils.isNetworkAvailable(this)) {
            timer = new CcpbCountdown(60000, 1000);
            timer.start();

            new Thread() {
                public void run() {
                    sendTradeRequest();
                }
            }.start();
        } else {
            tradingInProgress = false;
            showFailure(getString(R.string.network_not_connected));
        }
    }

    private void showFailure(String error) {
        tradingInProgress = false;

        if (timer != null) {
            timer.cancel();
        }

        ingLayout.setVisibility(View.INVISIBLE);
        resultLayout.setVisibility(View.VISIBLE);
        // A null or empty error becomes an empty reason inside the ccpb_pay_result_failed text;
        // the result area is revealed over the progress area rather than loading a new layout.
        String info = getString(R.string.ccpb_pay_result_failed, TextUtils.isEmpty(error) ? "":error);
        resultText.setText(info);
        resultText.setTextColor(getResources().getColor(R.color.black));
        resultText.setBackgroundResource(R.drawable.check_blank_bg);
    }

    private void sendTradeRequest() {
        try {
            UnionPayBean unionPayBean = new UnionPayBean();

            // Entry mode and PIN fields follow card type and whether pinBlock equals the sixteen-F
            // value: 022 or 052 without PIN, or 021 or 051 with PIN and security control info;
            // other card types set no entry mode.
            if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
                if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                    unionPayBean.setPosEntryModeCode("022");
                } else {
                    unionPayBean.setPosEntryModeCode("021");
                    unionPayBean.setPin(AppContext.pinBlock);
                    unionPayBean.setSecurityControlInfo("1000000000000000");
                }
            } else if ("IC_CARD".equals(AppContext.cardType)) {
                if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                    unionPayBean.setPosEntryModeCode("052");
                } else {
                    unionPayBean.setPosEntryModeCode("051");
                    unionPayBean.setPosPinCaptureCode("12");
                    unionPayBean.setPin(AppContext.pinBlock);
                    unionPayBean.setSecurityControlInfo("1000000000000000");
                }
                // Chip cards also add expiry, card sequence number, field55 chip data and fixed
                // condition codes; PAN is not set in this request.
                unionPayBean.setDateExpiration(AppContext.expiryDate);
                unionPayBean.setCardSequenceNumber(AppContext.cardSequenceNumber);
                unionPayBean.setICSystemRelated(AppContext.field55);
                unionPayBean.setNetMngInfoCode("000");
                unionPayBean.setTerminalAbility("5");
                unionPayBean.setCardConditionCode("0");
            }
            // The amount and field 48 come from AppContext, with processing code 003000 and
            // message type 22 for every card type.
            unionPayBean.setAmount(AppContext.amount);
            unionPayBean.setSystemsTraceAuditNumber(AppContext.traceNo);
            unionPayBean.setPosConditionCode("00");
            unionPayBean.setTrack2(AppContext.track2);
            unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalId());
            unionPayBean.setCardAcceptorId(AppContext.getMerchantId());
            unionPayBean.setAdditionalData48(AppContext.additionalData);
            unionPayBean.setCurrencyCode("156");
            unionPayBean.setProcessCode("003000");
            unionPayBean.setMsgTypeCode("22");
            unionPayBean.setBatchNo(AppContext.batchNo);
            // The source batch number is sent only when AppContext marks one as present.
            if (AppContext.hasSourceBatchNo) {
                unionPayBean.setSourceBatchNo(AppContext.sourceBatchNo);
            }

            Iso8583Message iso8583Message = new Iso8583Message();

            iso8583Message.setBean(unionPayBean);
            iso8583Message.setType(TransactionType.CREDIT_CARD_PAY);

            // pack and ResponseParser.parse both get this activity as MacProvider; a MacException
            // from either maps to -6 or -7 below.
            byte[] sendData = MessagePacker.pack(iso8583Message, this);
            AppLogger.info("sendData length:" + sendData.length);
            TransRequest transRequest = new TransRequest();
            transRequest.account = AppContext.getAccount();
            transRequest.terminalSn = AppContext.getTerminalSn();
            transRequest.appVersion = AppContext.getAppVersion();
            transRequest.sessionKey = AppContext.getSessionKey();
            transRequest.key = AppContext.getLoginKey();
            transRequest.setData(sendData);

            AppLogger.info("ccpb trading send..");
            CreditCardPayBackTask creditCardTransactionTask = new CreditCardPayBackTask();
            ResponseTransBean responseTransBean = creditCardTransactionTask.execute(transRequest);

            // Tag 00 means there is an ISO reply to parse; response code 00 posts success, A0 goes
            // to InitializationME11, and anything else is looked up in the CCPB error category.
            if ("00".equals(responseTransBean.tag)) {
                UnionPayBean parseUnionPayBean = ResponseParser
                        .parse(responseTransBean.isoMessage, ME11CCPBTrading.this);

                responseCode = parseUnionPayBean.getResponseCode();

                if ("00".equals(parseUnionPayBean.getResponseCode())) { //00,交易成功
                    // 成功
                    HandlerUtil.sendMessage(handler, 0);
                } else if ("A0".equals(parseUnionPayBean.getResponseCode())) {
                    // Opens InitializationME11 and finishes from the worker thread without posting
                    // to the handler, so tradingInProgress and the AppContext trade flags are not
                    // updated; onDestroy then cancels the timer.
                    Intent intent = new Intent(this, InitializationME11.class);
                    startActivity(intent);
                    finish();
                } else {
                    String errorMessage = AppContext.errorMessages.getMessage(parseUnionPayBean.getResponseCode(), ErrorCategory.CCPB);
                    // 失败
                    HandlerUtil.sendMessage(handler, -1, errorMessage);
                }
            } else if ("01".equals(responseTransBean.tag)
                    || "02".equals(responseTransBean.tag)) {
                // Tags 01 and 02 show the phone MAC error; tag 10 and any unlisted tag show the
                // trade timeout text; tag 08 opens InitializationME11 like response A0.
                HandlerUtil.sendMessage(handler, -1,
                        getString(R.string.error_phone_mac));
            } else if ("10".equals(responseTransBean.tag)) {
                HandlerUtil.sendMessage(handler, -1,
                        getString(R.string.error_trade_time_out));
            } else if ("08".equals(responseTransBean.tag)) {
		        // 重新初始化设备
		        Intent intent = new Intent(this, InitializationME11.class);
		        startActivity(intent);
		        finish();
	        } else {
                HandlerUtil.sendMessage(handler, -1,
                        getString(R.string.error_trade_time_out));
            }

        } catch (CommException ce) {
            // CommException posts -2, MacException posts -6 when errorType is 1 and -7 otherwise,
            // and any other exception posts -1 with the other-code text.
            AppLogger.error("Trading failed-2", ce);
            HandlerUtil.sendMessage(handler, -2);
        } catch (MacException mace) {
            AppLogger.error("Trading failed-2", mace);
            if (1 == mace.errorType) {
                HandlerUtil.sendMessage(handler, -6);
            } else {
                HandlerUtil.sendMessage(handler, -7);
            }
        } catch (Exception e) {
            AppLogger.error("Trading failed-2", e);
            HandlerUtil.sendMessage(handler, -1,
                    getString(R.string.error_other_code));
        }
    }

    /**
     * Cancels the countdown first so a late onFinish cannot overwrite the success text with a
     * timeout failure.
     */
    private void showSuccess() {
        tradingInProgress = false;

        if (timer != null) {
            timer.cancel();
        }

        ingLayout.setVisibility(View.INVISIBLE);
        resultLayout.setVisibility(View.VISIBLE);
        resultText.setText(R.string.ccpb_pay_result_ok);
        resultText.setTextColor(getResources().getColor(R.color.login_orange));
        resultText.setBackgroundResource(R.drawable.traded_success_bg);
    }

    @Override
    public String generateMac(String organization) {
		// Clears macFailed, asks the reader, then polls every 200 ms for a value different from
		// lastMac, giving up with null after 101 empty polls, about 20 seconds; interrupted sleeps
		// are not counted.
		macFailed = false;
		AppContext.me11Controller.adGetMAC(organization, new GetMACListener() {

			@Override
			public void result(String mac, int code) {
				if (code == 0) {
					ME11CCPBTrading.this.mac = mac;
					AppLogger.info("get mac:" + ME11CCPBTrading.this.mac);
				} else {
					AppLogger.info("计算mac失败:" + code);
					macFailed = true;
				}
			}
		});
		int i = 0;
		String result = null;
		while (i <= 100) {
			try {
				Thread.sleep(200);
				AppLogger.info("sleep oldMac" + mac + ",mac:" + lastMac);
				if (macFailed) {
					break;
				}
				// A value equal to lastMac is the previous request's MAC still in the field, so it
				// counts as not yet arrived.
				if (this.mac == null || this.mac.equals(lastMac)) {
					i++;
				} else {
					lastMac = this.mac;
					result = lastMac;
					break;
				}
			} catch (InterruptedException e) {
			}
		}
		AppLogger.info("generate mac: " + result);

		return result;
	}

    @Override
    public void onClick(View v) {
        // swipe_continue opens CCPBInputAmount and result_back opens CCPBMain; both set the device
        // type to ME11 before finishing.
        switch (v.getId()) {
            case R.id.swipe_continue:
                Intent intent = new Intent(this, CCPBInputAmount.class);
                startActivity(intent);
                AppUtils.setDeviceType(DeviceType.ME11);
                finish();
                break;
            case R.id.result_back:
                startActivity(new Intent(this, CCPBMain.class));
                AppUtils.setDeviceType(DeviceType.ME11);
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ccpb_transaction_layout);
        initViews();
        startTrading();
    }

    @Override
    protected void onDestroy() {
        // Dropping the handler and cancelling the timer keeps the countdown from updating views of
        // a destroyed activity.
        handler = null;
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed so they do nothing on this screen.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

            return true;
        }

        // Back is refused with a toast while tradingInProgress is set; otherwise it returns to
        // UINavi in TOOL mode and finishes.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (tradingInProgress) {
                AppUtils.showToast(ME11CCPBTrading.this, getString(R.string.trading));
            } else {
                Intent intent = new Intent(ME11CCPBTrading.this, UINavi.class);
                AppContext.entryMode = EntryMode.TOOL;
                startActivity(intent);
                finish();
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    class CcpbCountdown extends CountDownTimer {

        public CcpbCountdown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // showFailure clears tradingInProgress so back works again, but the worker thread
            // keeps running and a later handler message can replace this failure.
            countdownText.setText("0");
            if (timer != null) {
                timer.cancel();
            }
            showFailure(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Seconds left, truncated; 15,900 ms shows "15".
            long countdownVal = millisUntilFinished / 1000;
            countdownText.setText(countdownVal + "");
        }
    }

}
