/*
 * Runs one card repayment transaction against a card reader and a payment backend. onCreate binds
 * the views and calls startTrading. If the network is up, startTrading starts a 60-second
 * countdown and a background thread that runs doTrade. doTrade builds a UnionPayBean from card
 * data in AppContext, packs it as an ISO 8583 message and sends it, then posts a result code to
 * resultHandler, which shows success or failure on the UI thread. MAC values pass between threads:
 * generateMac waits on the trade thread until PosListener.e(String) stores a new value in
 * receivedMac, and that listener is registered in onResume.
 */
package com.jalsafen.zyt.qpos;

import android.app.Activity;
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
import com.jalsafen.utils.model.request.TransRequest;
import com.jalsafen.utils.phone.response.ResponseTransBean;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.util.HexUtil;
import com.jalsafen.utils.iso8583.common.MacException;
import com.jalsafen.utils.iso8583.common.TransactionType;
import com.jalsafen.utils.iso8583.ResponseParser;
import com.jalsafen.utils.iso8583.MessagePacker;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.iso8583.MacProvider;
import com.jalsafen.utils.phone.error.CommException;
import com.jalsafen.utils.phone.client.CreditCardPayBackTask;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.constant.ErrorCategory;
import com.jalsafen.zyt.util.constant.DeviceType;
import com.jalsafen.zyt.util.constant.EntryMode;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.ui.UINavi;
import com.jalsafen.zyt.ui.common.CCPBInputAmount;
import com.jalsafen.zyt.ui.common.CCPBMain;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

public class QPCCPBTrading extends Activity implements View.OnClickListener, MacProvider {
    // 定时刷卡进度条 60s

    private String mac = null;
    /**
     * Written by the reader callback and read by the polling loop on the trade thread, so it is
     * volatile; without that, the loop might never see the new value.
     */
    private volatile String receivedMac = null;
    /**
     * Starts true, so the Back key is refused until a result arrives; showFailure, showSuccess,
     * resultHandler and the no-network path clear it.
     */
    private boolean trading = true;

    private RelativeLayout layoutPaying;// 正在交易layout
    private RelativeLayout layoutResult;// 交易结果layout
    private TextView second;// 刷卡时间
    private TextView resultText;// 交易结果
    private TradeCountdown countdownTimer;
    /**
     * Overwritten only when a backend reply is parsed. If the trade ends by a communication or MAC
     * error, processIcResult still sends this default "99" to the reader.
     */
    private String responseCode = "99";

    /**
     * Blocks the calling thread. It polls every 200 ms for up to 101 rounds (about 20.2 s) until
     * receivedMac differs from the last accepted mac. If nothing new arrives, it returns the
     * previous mac unchanged, which is null before the first MAC. It must never run on the UI
     * thread.
     */
    @Override
    public String generateMac(String container) {

        // The container text is turned into bytes, ECB-encrypted through HexUtil, and the hex
        // result goes to qposService.a with 5; the answer arrives later through
        // PosListener.e(String).
        byte[] stringToBytes = AppUtils.stringToBytes(container);
        AppLogger.info("generateMacWithPos length:" + stringToBytes.length);
        byte[] bcd = HexUtil.ecbEncrypt(stringToBytes);
        AppLogger.info("ecb: " + HexUtil.toHex(bcd));
        AppContext.qposService.a(HexUtil.toHex(bcd), 5);
        // Counts misses only: rounds 0 through 100 may each miss, so after 101 misses the count
        // reaches 101 and the check below fails.
        int temp_count = 0;
        while (temp_count <= 100) {
            try {
                Thread.sleep(200);
                AppLogger.info("sleep oldMac" + receivedMac + ",mac:" + mac);
                // A value counts only if it differs from mac, the last one accepted, so a MAC left
                // over from an earlier message is never reused. If the reader returns the same MAC
                // for two messages, the second wait runs out.
                if (receivedMac != null && !(receivedMac.equals(mac))) {
                    mac = receivedMac;
                    break;
                } else
                    temp_count++;
            } catch (InterruptedException e) {
                // An interrupted round clears trading but does not raise temp_count, so the loop
                // keeps polling.
                trading = false;
            }
        }
        // Reached only when every round missed. The exception goes back to whatever asked for the
        // MAC, here the packer or the parser running in doTrade.
        if (temp_count > 100) {
            throw new IllegalStateException("no MAC from device");
        }
        AppLogger.info("generate mac: " + mac);
        return mac;
    }

    /**
     * Must run after setContentView, because every lookup searches the ccpb_transaction_layout
     * views.
     */
    private void bindViews() {
        layoutPaying = (RelativeLayout) findViewById(R.id.payback_ing_layout);
        layoutResult = (RelativeLayout) findViewById(R.id.payback_result_layout);
        second = (TextView) findViewById(R.id.second_change);
        resultText = (TextView) findViewById(R.id.transaction_result);

        View voiceAgain = findViewById(R.id.swipe_continue);
        voiceAgain.setOnClickListener(this);
        View back = findViewById(R.id.result_back);
        back.setOnClickListener(this);
    }

    /**
     * The countdown and the trade thread run side by side. When the 60000 ms run out,
     * TradeCountdown.onFinish shows a network time-out failure. A trade result that arrives first
     * cancels the countdown through showFailure or showSuccess.
     */
    private void startTrading() {
        if (AppUtils.isNetworkAvailable(this)) {
            countdownTimer = new TradeCountdown(60000, 1000);
            countdownTimer.start();
            // The packing, the blocking MAC wait and the network call all run here, off the UI
            // thread.
            Thread tradingThread = new Thread() {
                @Override
                public void run() {
                    doTrade();
                }
            };
            tradingThread.start();
        } else {
            trading = false;
            showFailure(getString(R.string.network_not_connected));
        }
    }

    /**
     * 交易失败返回
     */
    private void showFailure(String msg) {
        // Runs on the UI thread, from resultHandler, TradeCountdown or startTrading. Cancelling
        // the countdown keeps onFinish from later replacing a result that is already shown.
        trading = false;
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        layoutPaying.setVisibility(View.INVISIBLE);
        layoutResult.setVisibility(View.VISIBLE);
        // A null or empty msg becomes "", so the failure template always gets an argument.
        String failedMsg = getString(R.string.ccpb_pay_result_failed,
                TextUtils.isEmpty(msg) ? "" : msg);
        resultText.setText(failedMsg);// 设置提示信息
        resultText.setTextColor(getResources().getColor(R.color.black));
        resultText.setBackgroundResource(R.drawable.check_blank_bg);
    }

    /**
     * 执行交易 触发于刷卡后 返回成功或失败
     */
    private void doTrade() {
        try {
            UnionPayBean unionPayBean = new UnionPayBean();
            // The entry mode is chosen by card type and by whether pinBlock equals the all-F
            // constant. For that constant no PIN or security control info is set; otherwise both
            // are added. A card type other than the two named leaves the entry mode unset.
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
                // Only IC cards carry expiry date, card sequence number, field55 data and the
                // extra condition fields.
                unionPayBean.setDateExpiration(AppContext.expiryDate);
                unionPayBean.setCardSequenceNumber(AppContext.cardSequenceNumber);
                unionPayBean.setICSystemRelated(AppContext.field55);
                unionPayBean.setNetMngInfoCode("000");
                unionPayBean.setTerminalAbility("5");
                unionPayBean.setCardConditionCode("0");
            }

            // These fields are set for every card type, after the type-specific branch.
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
            // The source batch number is sent only when AppContext flags that one exists.
            if (AppContext.hasSourceBatchNo) {
                unionPayBean.setSourceBatchNo(AppContext.sourceBatchNo);
            }
            Iso8583Message message = new Iso8583Message();
            message.setBean(unionPayBean);
            message.setTransactionType(TransactionType.CREDIT_CARD_PAY);
            // Passing this as the MacProvider means any MAC the packer asks for goes through
            // generateMac, which blocks this thread for up to about 20 s.
            byte[] data = MessagePacker.pack(message, this);
            AppLogger.info("sendData length:" + data.length);

            TransRequest transRequest = new TransRequest();
            transRequest.deviceId = AppContext.getPhoneId();
            transRequest.appKey = AppContext.getAppKey();
            transRequest.sessionId = AppContext.getSessionId();
            transRequest.keyIndex = AppContext.getKeyIndex();
            transRequest.key = AppContext.getLoginKey();
            transRequest.setMsg8583(data);
            AppLogger.info("ccpb trading send..");
            // Runs synchronously on this thread. Tag "00" means a reply to parse. "01" or "02"
            // shows the phone MAC error, and "08" reopens initialisation. "10" and any other tag
            // show the trade time-out message.
            ResponseTransBean responseTrans = new CreditCardPayBackTask().execute(transRequest);
            if ("00".equals(responseTrans.tag)) {
                // The reply is parsed with this as MacProvider too, so checking the reply can also
                // wait in generateMac.
                UnionPayBean unionPayBeanResponse = ResponseParser.parse(responseTrans.isoMessage,
                        this);
                // Saved before branching, so processIcResult reports the backend's actual code
                // even when the trade failed.
                responseCode = unionPayBeanResponse.getResponseCode();
                if ("00".equals(unionPayBeanResponse.getResponseCode())) {
                    HandlerUtil.sendMessage(resultHandler, 0);
                } else if ("A0".equals(unionPayBeanResponse.getResponseCode())) {
                    // Response "A0" and tag "08" post nothing to resultHandler; they start
                    // QPInitializationQpos from this background thread and finish, and onDestroy
                    // then cancels the countdown.
                    startActivity(new Intent(this, QPInitializationQpos.class));
                    finish();
                } else { // 交易失败
                    String errorInfo = AppContext.errorMessages.getMessage(unionPayBeanResponse.getResponseCode(),
                            ErrorCategory.CCPB);
                    HandlerUtil.sendMessage(resultHandler, -1, errorInfo);
                }
            } else if ("01".equals(responseTrans.tag)
                    || "02".equals(responseTrans.tag)) {
                HandlerUtil.sendMessage(resultHandler, -1,
                        getString(R.string.error_phone_mac));
            } else if ("08".equals(responseTrans.tag)) {
                startActivity(new Intent(this, QPInitializationQpos.class));
                finish();
            } else if ("10".equals(responseTrans.tag)) {
                HandlerUtil.sendMessage(resultHandler, -1,
                        getString(R.string.error_trade_time_out));
            } else {
                HandlerUtil.sendMessage(resultHandler, -1,
                        getString(R.string.error_trade_time_out));
            }
        } catch (CommException commException) {
            // 通讯异常
            HandlerUtil.sendMessage(resultHandler, -2);
        } catch (MacException macException) {
            // mac校验异常
            if (1 == macException.type) {
                HandlerUtil.sendMessage(resultHandler, -6);
            } else {
                HandlerUtil.sendMessage(resultHandler, -7);
            }
        } catch (Exception exception) {
            // 其他异常情况
            HandlerUtil.sendMessage(resultHandler, -1,
                    getString(R.string.error_other_code));
        }
    }

    /**
     * 写基础数据发送确认
     */
    private void processIcResult() {
        // Only IC card trades answer the reader; magnetic stripe trades send nothing back.
        if ("IC_CARD".equals(AppContext.cardType)) {
            sendOnlineData();
        }
    }

    /**
     * 发送授权结果信息
     */
    private void sendOnlineData() {
        // The reader call runs on its own thread. Its failure posts -101, whose handler case shows
        // the error without calling processIcResult again, so a failed send cannot start another
        // send.
        new Thread() {
            @Override
            public void run() {
                try {
                    AppLogger.info("ccpbtrading, onlineData:" + new com.landicorp.a.a.a.a.c());
                    // The tag text is followed by the hex of the code's ASCII bytes: response "00"
                    // is sent as "8A023030", and the default "99" as "8A023939".
                    AppContext.qposService.d("8A02" + HexUtil.toHex(responseCode.getBytes()));
                } catch (Exception e) {
                    HandlerUtil.sendMessage(resultHandler, -101,
                            getString(R.string.error_call_dev, ":E59#")
                                    + getString(R.string.error_conform_order));
                }
            }
        }.start();
    }

    /**
     * 交易成功
     */
    private void showSuccess() {
        // Clears trading and cancels the countdown before showing the result, like showFailure, so
        // a late onFinish cannot turn a success into a time-out.
        trading = false;
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        layoutPaying.setVisibility(View.INVISIBLE);
        layoutResult.setVisibility(View.VISIBLE);
        resultText.setText(R.string.ccpb_pay_result_ok);
        resultText.setTextColor(getResources().getColor(R.color.login_orange));
        resultText.setBackgroundResource(R.drawable.traded_success_bg);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Both buttons leave this screen, one to CCPBMain and one to CCPBInputAmount for another
        // repayment; each disconnects the M35 device before finishing.
        switch (v.getId()) {
            case R.id.result_back:
                intent = new Intent(this, CCPBMain.class);
                startActivity(intent);
                AppUtils.disconnect(DeviceType.M35);
                finish();
                break;
            case R.id.swipe_continue:
                intent = new Intent(this, CCPBInputAmount.class);
                startActivity(intent);
                AppUtils.disconnect(DeviceType.M35);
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
        bindViews();
        startTrading();
    }

    @Override
    protected void onDestroy() {
        // The handler reference is dropped before teardown. The countdown is cancelled so onFinish
        // cannot write to the views of a destroyed activity.
        resultHandler = null;
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys return true and do nothing. Back is consumed: it only shows a toast while
        // trading, and afterwards opens UINavi in TOOL mode. Every other key goes to the default
        // handling.
        boolean r = true;
        if (KeyEvent.KEYCODE_VOLUME_DOWN != keyCode && KeyEvent.KEYCODE_VOLUME_UP != keyCode) {
            if (KeyEvent.KEYCODE_BACK == keyCode) {
                if (trading) {// 交易中，返回键不被响应
                    AppUtils.showToast(this, getString(R.string.trading));
                } else {
                    Intent intent = new Intent(QPCCPBTrading.this, UINavi.class);
                    AppContext.entryMode = EntryMode.TOOL;
                    startActivity(intent);
                    finish();
                }
            } else {
                r = super.onKeyDown(keyCode, event);
            }
        }
        return r;
    }

    /**
     * Created as a field while the activity is built on the main thread, so handleMessage runs
     * there and may touch views. Every message, even an unknown code, marks the trade finished and
     * flags the history for refresh with the current additionalData.
     */
    private Handler resultHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            trading = false;
            AppContext.tradeFinished = true;
            AppContext.historyUpdatedCardNo = AppContext.additionalData;
            AppContext.historyUpdated = true;
            String errorcode = "";
            switch (msg.what) {

                // On success the response is sent to the reader first and the success view shown
                // after; the failure cases below show the failure first and then send.
                case 0:
                    processIcResult();
                    showSuccess();
                    break;

                case -1: // 通用入口
                    // Only the -1 and -101 posts carry text in obj; a post without text shows the
                    // failure template with an empty message.
                    errorcode = msg.obj == null ? "" : (String) msg.obj;
                    showFailure(errorcode);
                    processIcResult();
                    break;

                case -6: // 本地错误MAC
                    showFailure(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                    processIcResult();
                    break;
                case -7: // 后台返回的MAC
                    showFailure(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                    processIcResult();
                    break;
                case -2: // 通讯异常
                    showFailure(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
                    processIcResult();
                    break;
                case -101: //设备发数据异常
                    // Device send errors skip processIcResult, since they come from sending to the
                    // reader or from the reader's own callbacks.
                    errorcode = msg.obj == null ? "" : (String) msg.obj;
                    showFailure(errorcode);
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Created and started on the UI thread in startTrading, so onTick and onFinish run there and
     * may update the views directly.
     */
    class TradeCountdown extends CountDownTimer {

        public TradeCountdown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            second.setText("0");
            if (countdownTimer != null) {
                countdownTimer.cancel();
            }
            // Reports the time-out as a network failure, using the same message as a communication
            // exception.
            showFailure(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division rounds down: 45500 ms left shows "45", and the last tick before
            // onFinish can show "0".
            long sec = millisUntilFinished / 1000;
            second.setText(sec + "");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume, so the reader's replies, including the MAC that generateMac
        // waits for, come to this activity's listener.
        AppContext.qposService.a(posListener);
    }

    private com.dspread.xpos.a_2.j posListener = new PosListener();

    /**
     * Receives the reader service callbacks. Of its 51 methods, 40 are empty. The rest write to
     * the log, answer the service through qposService, report device data errors to resultHandler,
     * or hand the MAC to generateMac through receivedMac.
     */
    class PosListener implements com.dspread.xpos.a_2.j {

        @Override
        public void a(int infoCode, String infoString, String detail) {

        }

        @Override
        public void a(com.dspread.xpos.a_2.e info) {
            AppLogger.info("onRequestDisplay: " + info);
        }

        @Override
        public void a(com.dspread.xpos.a_2.g info, Hashtable<String, String> table) {

        }

        @Override
        public void a(com.dspread.xpos.a_2.i info) {
            AppLogger.info("onError: " + info);
        }

        @Override
        public void a(com.dspread.xpos.a_2.k result) {

        }

        @Override
        public void a(com.dspread.xpos.a_2.m result) {

        }

        @Override
        public void b(com.dspread.xpos.a_2.m result) {

        }

        @Override
        public void a(String value) {

        }

        @Override
        public void a(ArrayList<String> list) {
            // Answers a list callback by passing 0 to qposService.e.
            AppContext.qposService.e(0);
        }

        @Override
        public void a(HashMap<String, String> map) {

        }

        @Override
        public void a(Hashtable<String, String> table) {

        }

        @Override
        public void a(LinkedHashMap<Integer, String> info) {

        }

        @Override
        public void a(boolean flag) {

        }

        @Override
        public void a(boolean flag, String info) {

        }

        @Override
        public void a(boolean flag, String info, int code) {

        }

        @Override
        public void a(boolean flag, String info, String detail, int code) {

        }

        @Override
        public void a(boolean flag, Hashtable<String, String> info) {

        }

        @Override
        public void a(byte[] data) {
        }

        @Override
        public void b() {
            // Leading zeros are stripped before the amount is passed on, so "000000010000" becomes
            // "10000"; an amount of all zeros becomes "".
            String amount = AppContext.amount.replaceAll("^(0+)", "");
            AppContext.qposService.a(amount, "", "156", com.dspread.xpos.a_2.l.GOODS);
            AppLogger.info(amount + "多少钱，多少钱！");
        }

        @Override
        public void b(String value) {
            // The value is accepted only if HexUtil.fromHex can decode it; a null result posts
            // -101 with code ":E531" and shows the failure.
            if (HexUtil.fromHex(value) == null) {
                HandlerUtil.sendMessage(resultHandler, -101,
                        getString(R.string.error_call_dev, ":E531")
                                + getString(R.string.error_conform_order));
            }
        }

        @Override
        public void b(Hashtable<String, String> table) {

        }

        @Override
        public void b(boolean flag) {

        }

        @Override
        public void b(boolean flag, String info) {

        }

        @Override
        public void b(boolean flag, String info, int code) {

        }

        @Override
        public void b(boolean flag, String info, String detail, int code) {

        }

        @Override
        public void b(boolean flag, Hashtable<String, Object> info) {

        }

        @Override
        public void c() {
            AppContext.qposService.f(true);

        }

        @Override
        public void c(String value) {
            // Same check and same ":E531" error as b(String).
            if (HexUtil.fromHex(value) == null) {
                HandlerUtil.sendMessage(resultHandler, -101,
                        getString(R.string.error_call_dev, ":E531")
                                + getString(R.string.error_conform_order));
            }
        }

        @Override
        public void c(Hashtable<String, String> table) {

        }

        @Override
        public void c(boolean flag) {

        }

        @Override
        public void c(boolean flag, String info) {

        }

        @Override
        public void d() {
            // The current local time is formatted as a 14-digit year-to-second string and passed
            // to qposService.e.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            String dateString = sdf.format(Calendar.getInstance().getTime());
            AppContext.qposService.e(dateString);
        }

        @Override
        public void d(String value) {

        }

        @Override
        public void d(Hashtable<String, String> table) {

        }

        @Override
        public void d(boolean flag) {

        }

        @Override
        public void e() {

        }

        @Override
        public void a() {
            AppLogger.info("onRequestWaitingUser");
        }

        @Override
        public void e(String ksn) {
            byte[] mapByte = HexUtil.fromHex(ksn);
            byte[] ksnByte = HexUtil.decode(mapByte);
            HexUtil.toHex(ksnByte);
            // 前 8 位作为计算出的 MAC
            String muc_response_t = ksn.substring(0, 8);

            // Publishes the first eight characters of the callback string. The next 200 ms poll in
            // generateMac takes it if it differs from the last MAC, so each message needs a fresh
            // callback. A string shorter than eight characters throws before anything is
            // published.
            receivedMac = muc_response_t;

        }

        @Override
        public void e(boolean flag) {

        }

        @Override
        public void f() {

        }

        @Override
        public void f(String value) {

        }

        @Override
        public void f(boolean flag) {

        }

        @Override
        public void g() {

        }

        @Override
        public void g(String value) {

        }

        @Override
        public void g(boolean flag) {

        }

        @Override
        public void h() {
            // Answers this callback with the fixed six-zero string passed to qposService.f.
            AppContext.qposService.f("000000");

        }

        @Override
        public void h(String value) {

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
