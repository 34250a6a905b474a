/*
 * Runs a credit card repayment as one screen. onCreate builds the views and, when the network is
 * up, starts a 60-second countdown and a worker thread. The worker packs an ISO 8583 message from
 * the card, amount and session data held in AppContext, sends it and maps the reply to a handler
 * message code. The handler runs on the UI thread. It shows the success or failure view and marks
 * the trade finished in AppContext, and for IC cards it starts another thread that hands
 * responseCode back to the device controller. Both MessagePacker.pack and ResponseParser.parse are
 * given this activity as the MacProvider, and calculateMac blocks its caller while it polls fields
 * that a device callback sets. tradingRunning is cleared on every result path and decides whether
 * Back may leave the screen.
 */
package com.jalsafen.zyt.ui.landi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lefu8.jtf.R;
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

import java.io.UnsupportedEncodingException;

public class LDCCPBTrading extends Activity implements View.OnClickListener, MacProvider {

    private RelativeLayout ingLayout, resultLayout;
    private TextView countdownText;
    private TextView resultText;

    /** mac数据 */
    private String lastMac = null;
    /**
     * Last value delivered by the device callback. It is written on the callback's thread and read
     * by the polling loop in calculateMac, hence volatile. It is never reset, so a fresh result is
     * recognised only by differing from lastMac.
     */
    private volatile String iMac = null;
    /**
     * Set by the device failure callback. calculateMac clears it before each request and returns
     * null when it is set.
     */
    private volatile boolean macFailed = false;

    /**
     * Created only when the network check in startTrading passes, which is why every cancel call
     * checks for null.
     */
    private CcpbTradingTimer countDownTimer;

    /**
     * Starts true so Back is refused from the moment the screen opens. The handler, showFailure
     * and showSuccess all clear it.
     */
    private boolean tradingRunning = true;

    /**
     * Stays "99" unless a reply with transport tag "00" is parsed. processIcCard hands this value
     * to the device, so after a communication or MAC failure the device receives "99".
     */
    private String responseCode = "99"; // 后台返回码

    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Every posted message, even a code the switch ignores, ends the trade here and flags
            // the history for refresh, with additionalData stored as the updated card number.
            tradingRunning = false;
            AppContext.tradeFinished = true;
            AppContext.historyUpdatedCardNo = AppContext.additionalData;
            AppContext.historyUpdated = true;

            switch (msg.what) {
            // -101 is posted by sendOnlineData itself, so it shows the error without calling
            // processIcCard again; every other handled code does call it.
            case -101: {
                // IC卡联机处理失败
                String error = (msg.obj == null ? "" : (String) msg.obj);
                showFailure(error);
                break;
            }
            case -1:
                String message = (msg.obj == null ? "" : (String) msg.obj);
                showFailure(message);
                // For an IC card this starts sendOnlineData with responseCode, so the device is
                // told the outcome even after a failure. For any other card type it does nothing.
                processIcCard();

                break;
            case 0:
                // 交易成功
                processIcCard();
                showSuccess();

                break;
            /*
             * MAC异常
             */
            case -6:
                showFailure(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                processIcCard();

                break;
            /*
             * 通讯异常
             */
            case -2:
                showFailure(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
                processIcCard();

                break;
            /*
             * 8583报文MAC异常
             */
            case -7:
                showFailure(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                processIcCard();

                break;
            // Unknown codes still clear tradingRunning and set the AppContext flags above but
            // change no view, so the countdown keeps running until onFinish.
            default:
                break;
            }
        }
    };

    /** 初始化控件 */
    private void initViews() {
        ingLayout = (RelativeLayout) findViewById(R.id.payback_ing_layout);
        resultLayout = (RelativeLayout) findViewById(R.id.payback_result_layout);

        countdownText = (TextView) findViewById(R.id.second_change);
        resultText = (TextView) findViewById(R.id.transaction_result);

        // Both buttons are dispatched by view id in onClick.
        findViewById(R.id.swipe_continue).setOnClickListener(this);
        findViewById(R.id.result_back).setOnClickListener(this);
    }

    /** 开始交易 */
    private void startTrading() {
        // Without a network no timer or thread is started and the failure view appears at once.
        if (AppUtils.isNetworkAvailable((Context) this)) {
            // 60000 ms in 1000 ms steps. onTick shows the remaining seconds, and onFinish shows
            // the timeout failure unless a result cancelled the timer first.
            countDownTimer = new CcpbTradingTimer(60000L, 1000L);
            countDownTimer.start();

            // The network exchange and the blocking wait in calculateMac must stay off the UI
            // thread. Results return only through handler.
            new Thread() {

                @Override
                public void run() {
                    sendTransaction();
                }
            }.start();
        }
        else {
            tradingRunning = false;
            showFailure(getString(R.string.network_not_connected));
        }
    }

    /**
     * 交易失败
     * 
     * @param error
     */
    private void showFailure(String error) {
        // 交易结束
        tradingRunning = false;
        // Cancelling keeps onFinish from later replacing this result with the timeout text. The
        // timer is null when the network check failed.
        if (countDownTimer != null)
            countDownTimer.cancel();

        ingLayout.setVisibility(View.INVISIBLE);
        resultLayout.setVisibility(View.VISIBLE);

        String resultError = "";
        // A null or empty reason becomes "" before it is formatted into ccpb_pay_result_failed.
        String r = (TextUtils.isEmpty(error) ? resultError : error);

        String out = getString(R.string.ccpb_pay_result_failed, r);

        resultText.setText(out);
        resultText.setTextColor(this.getResources().getColor(R.color.black));
        resultText.setBackgroundResource(R.drawable.check_blank_bg);
    }

    /**
     * 发送交易
     */
    private void sendTransaction() {
        // Each outcome either posts a handler code or jumps to InitializationLandi. The catch
        // blocks turn thrown errors into -2, -6 or -7, and -1.
        try {
            // When cardType matches neither MAGNETIC_CARD nor IC_CARD, no entry mode, PIN or card
            // fields are set, and the message carries only the common fields below.
            UnionPayBean unionPayBean = new UnionPayBean();
            // 构建银联数据包
            if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
                // 磁条刷卡
                if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock))
                    unionPayBean.setPosEntryModeCode("022");
                else {
                    // The PIN and security control info are sent only when pinBlock differs from
                    // the all-F string. The all-F case gets entry mode 022 and no PIN.
                    unionPayBean.setPosEntryModeCode("021");
                    unionPayBean.setPin(AppContext.pinBlock);
                    // 安全控制信息
                    unionPayBean.setSecurityControlInfo("1000000000000000");
                }
            } else if ("IC_CARD".equals(AppContext.cardType)) {
                // IC卡
                if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock))
                    unionPayBean.setPosEntryModeCode("052");
                else {
                    // IC cards also get PIN capture code 12 here. Outside this inner branch they
                    // get expiry, sequence number, field55 data and the fixed terminal and
                    // condition codes.
                    unionPayBean.setPosEntryModeCode("051");
                    // PIN输入能力码
                    unionPayBean.setPosPinCaptureCode("12");

                    unionPayBean.setPin(AppContext.pinBlock);
                    // 安全控制信息
                    unionPayBean.setSecurityControlInfo("1000000000000000");
                }
                // 卡有效期
                unionPayBean.setDateExpiration(AppContext.expiryDate);
                // 卡片序列号
                unionPayBean.setCardSequenceNumber(AppContext.cardSequenceNumber);
                // IC卡数据
                unionPayBean.setICSystemRelated(AppContext.field55);
                // 固定填写000
                unionPayBean.setNetMngInfoCode("000");

                // 终端能力
                unionPayBean.setTerminalAbility("5");
                // 卡片条件码
                unionPayBean.setCardConditionCode("0");
            }
            // 交易金额
            unionPayBean.setAmount(AppContext.amount);
            // 终端交易流水号
            unionPayBean.setSystemsTraceAuditNumber(AppContext.traceNo);
            // 服务点条件码
            unionPayBean.setPosConditionCode("00");
            // 二磁道等效数据
            unionPayBean.setTrack2(AppContext.track2);
            // 受卡终端标识码
            unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalId());
            // 受卡方标识码
            unionPayBean.setCardAcceptorId(AppContext.getMerchantId());

            // 额外交易参数
            unionPayBean.setAdditionalData48(AppContext.additionalData);
            // 货币
            unionPayBean.setCurrencyCode("156");
            // 交易代码
            unionPayBean.setProcessCode("003000");
            // 信用卡还款 交易消息类型
            unionPayBean.setMsgTypeCode("22");
            // 批次号
            unionPayBean.setBatchNo(AppContext.batchNo);
            // 原批次号
            if (AppContext.hasSourceBatchNo)
                unionPayBean.setSourceBatchNo(AppContext.sourceBatchNo);

            // 构建数据包
            Iso8583Message mCcpbMessage = new Iso8583Message();
            // pack below is given this activity as its MacProvider.
            mCcpbMessage.setUnionPayBean(unionPayBean);
            mCcpbMessage.setTransactionType(TransactionType.CREDIT_CARD_PAY);

            // 发送数据包
            byte[] data = MessagePacker.pack(mCcpbMessage, this);
            AppLogger.info("sendData length:" + data.length);

            // 交易请求
            TransRequest transRequest = new TransRequest();
            // Session credentials come from AppContext; the packed bytes become the payload.
            transRequest.serverAddress = AppContext.getServerAddress();
            transRequest.account = AppContext.getAccount();
            transRequest.token = AppContext.getToken();
            transRequest.appVersion = AppContext.getAppVersion();
            transRequest.key = AppContext.getLoginKey();
            transRequest.setPayload(data);
            AppLogger.info("ccpb trading send..");

            CreditCardPayBackTask creditCardPayBackTask = new CreditCardPayBackTask();
            // 收到后台返回信息
            ResponseTransBean tr = creditCardPayBackTask.execute(transRequest);

            // tag is the transport-level result. Only "00" carries an ISO reply to parse, and only
            // this branch updates responseCode.
            if ("00".equals(tr.tag)) {

                // parse is given this activity as MacProvider too. Anything it throws is handled
                // by the catch blocks below.
                UnionPayBean ubean = ResponseParser.parse(tr.isoMessage, this);
                responseCode = ubean.getResponseCode();

                // 交易成功
                if ("00".equals(ubean.getResponseCode())) {
                    HandlerUtil.sendMessage(handler, 0);
                }
                else if ("A0".equals(ubean.getResponseCode())) {
                    // "A0" here and transport code "08" below both leave for InitializationLandi
                    // without posting to the handler. tradingRunning stays true and no result is shown. These
                    // calls run on the worker thread.
                    startActivity(new Intent(LDCCPBTrading.this, InitializationLandi.class));
                    finish();
                }
                else {
                    // 错误异常信息
                    String failError = AppContext.errorMessages.getMessage(ubean.getResponseCode(), ErrorCategory.CCPB);
                    // 交易失败
                    HandlerUtil.sendMessage(handler, -1, failError);
                }
            }
            else if ("01".equals(tr.tag) || "02".equals(tr.tag)) {
                // Transport tags 01 and 02 are both reported with the phone MAC message.
                HandlerUtil.sendMessage(handler, -1, getString(R.string.error_phone_mac));
            }
            else if ("10".equals(tr.tag)) {
                // 服务器超时
                HandlerUtil.sendMessage(handler, -1, getString(R.string.error_trade_time_out));
            }
            else if ("08".equals(tr.tag)) {
                startActivity(new Intent(this, InitializationLandi.class));
                finish();
            }
            else {
                // 请重新交易可以描述为超时
                HandlerUtil.sendMessage(handler, -1, getString(R.string.error_trade_time_out));
            }

        }
        catch (CommException ne) {
            AppLogger.error("Trading failed-2", ne);
            HandlerUtil.sendMessage(handler, -2);
        }
        catch (MacException ne) {
            AppLogger.error("Trading failed-2", ne);
            // MacException type 1 maps to -6 and the phone MAC text. Every other type maps to -7
            // and the 8583 message MAC text.
            if (1 == ne.type) {
                HandlerUtil.sendMessage(handler, -6);
            }
            else {
                HandlerUtil.sendMessage(handler, -7);
            }
        }
        catch (Exception e) {
            AppLogger.error("Trading failed-2", e);
            // Any other exception becomes a -1 failure with error_other_code.
            HandlerUtil.sendMessage(handler, -1, getString(R.string.error_other_code));
        }
    }

    /**
     * Only IC card trades hand the host result back to the device. Any other card type ends with
     * the UI update alone.
     */
    private void processIcCard() {
        if ("IC_CARD".equals(AppContext.cardType)) {
            sendOnlineData();
        }
    }

    /**
     * 将后台返回码交给设备做联机处理
     */
    private void sendOnlineData() {
        // Runs on its own thread because processIcCard is called from handleMessage on the UI
        // thread.
        new Thread() {

            @Override
            public void run() {

                try {

                    com.landicorp.a.a.a.a.c onlineRequest = new com.landicorp.a.a.a.a.c();
                    onlineRequest.a(AppUtils.toOnlineResponseData(responseCode));
                    AppLogger.info("ccpbtrading, responseCode:"+responseCode);
                    // The two-argument callback posts -101 with the E58 tag and the device error
                    // code. The other callback body is empty, so a successful hand-off leaves the
                    // shown result unchanged.
                    AppContext.deviceController.a(onlineRequest, new com.landicorp.a.a.a.b_2() {

                        @Override
                        public void a(int errorCode, String errorMsg) {
                            HandlerUtil.sendMessage(handler, -101, getString(R.string.error_call_dev, ":E58#") + errorCode + getString(R.string.error_conform_order));

                        }

                        @Override
                        public void a(com.landicorp.a.a.a.a.b_2 response) {

                        }
                    });

                }
                catch (Exception e) {
                    // Any exception while building or sending the request posts -101 with the E59
                    // tag instead.
                    HandlerUtil.sendMessage(handler, -101, getString(R.string.error_call_dev, ":E59#") + getString(R.string.error_conform_order));
                    AppLogger.error("onlineDataProcess error:", e);
                }
            }
        }.start();

    }

    /**
     * 成功UI
     */
    private void showSuccess() {
        tradingRunning = false;
        if (countDownTimer != null)
            countDownTimer.cancel();

        ingLayout.setVisibility(View.INVISIBLE);
        resultLayout.setVisibility(View.VISIBLE);

        resultText.setText(R.string.ccpb_pay_result_ok);
        resultText.setTextColor(this.getResources().getColor(R.color.login_orange));
        resultText.setBackgroundResource(R.drawable.traded_success_bg);
    }

    /**
     * Appends sixteen '0' characters to the hex input, so "1A2B" becomes "1A2B0000000000000000",
     * converts it with hexToBytes and passes it to deviceController. It then polls every 200 ms.
     * It returns the new value, or null once the failure callback has fired. It blocks its caller
     * for up to about 20 seconds, so it must not run on the UI thread.
     */
    @Override
    public String calculateMac(String mac) {
        String data = mac + "0000000000000000";
        // Cleared before the request so that a failure from an earlier call does not end this wait
        // at once.
        macFailed = false;

        AppContext.deviceController.a(AppUtils.hexToBytes(data), new com.landicorp.b.a.e.l() {

            @Override
            public void a(int errorCode, String errorMsg) {
                // A device failure ends the wait below, which then returns null.
                AppLogger.info("计算mac失败:" + errorCode + "," + errorMsg);
                macFailed = true;

            }

            @Override
            public void a(byte[] mac) {
                try {
                    // The returned bytes are kept as US-ASCII text, a charset every Java platform
                    // supports.
                    iMac = new String(mac, "US-ASCII");
                }
                catch (UnsupportedEncodingException e) {

                }
                AppLogger.info("get mac:" + iMac);

            }
        });

        // 等待设备返回新的mac
        int n = 0;
        // n runs from 0 to 100, so there are at most 101 sleeps of 200 ms, about 20.2 s. An
        // interrupt skips n++, so that pass is repeated.
        while (n <= 100) {
            try {
                Thread.sleep(200L);

                AppLogger.info("sleep oldMac" + iMac + ",mac:" + lastMac);

                if (macFailed) {
                    break;
                }
                // iMac keeps the previous result between calls, so only a value that differs from
                // lastMac counts as new. If the device returns the same value again, the loop runs
                // to its limit.
                if (iMac != null && !iMac.equals(lastMac)) {
                    lastMac = iMac;
                    break;
                }
                n++;
            }
            catch (InterruptedException localInterruptedException) {
                tradingRunning = false;
            }
        }

        AppLogger.info("generate mac: " + lastMac);

        // After a timeout with no new value, lastMac still holds the previous call's result, or
        // null on the first call.
        return macFailed ? null : lastMac;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // 再次刷卡
        case R.id.swipe_continue:
            // the swipe left the payer's card in cardNo: repay the same credit card again
            AppContext.cardNo = AppContext.creditCardNo;
            startActivity(new Intent(this, CCPBInputAmount.class));
            // Both buttons reset the device before this screen closes.
            AppUtils.resetDevice(DeviceType.M35);
            finish();
            break;
        // 返回
        case R.id.result_back:
            startActivity(new Intent(this, CCPBMain.class));
            AppUtils.resetDevice(DeviceType.M35);
            finish();
            break;
        default:
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ccpb_transaction_layout);

        initViews();
        // Runs after initViews because showFailure uses the result views straight away when the
        // network is down.
        startTrading();
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown so onFinish cannot touch the views after the activity is destroyed.
        if (countDownTimer != null)
            countDownTimer.cancel();
        handler = null;
        super.onDestroy();
    }

    /** 自定义倒计时 */
    class CcpbTradingTimer extends CountDownTimer {

        public CcpbTradingTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // At 60 s with no result, the countdown shows 0 and the network timeout failure
            // appears. showFailure clears tradingRunning, so Back then works.
            countdownText.setText("0");
            if (countDownTimer != null)
                countDownTimer.cancel();
            showFailure(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 59999 ms remaining shows 59.
            long seconds = millisUntilFinished / 1000;
            countdownText.setText(seconds + "");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed and have no effect on this screen.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }

        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // During a trade Back only shows a toast. Afterwards it goes to UINavi in TOOL entry
            // mode.
            if (tradingRunning) {
                AppUtils.showToast(this, getString(R.string.trading));
            }
            else {
                Intent intent = new Intent(this, UINavi.class);
                AppContext.entryMode = EntryMode.TOOL;
                startActivity(intent);
                finish();
            }

        }
        else {
            return super.onKeyDown(keyCode, event);
        }

        return true;
    }

}
