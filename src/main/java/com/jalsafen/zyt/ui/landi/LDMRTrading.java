/*
 * Runs a mobile top-up as one screen. onCreate builds the views; when both the network and the M35
 * device are available, startTrading starts a 60-second countdown and a worker thread. The worker
 * packs an ISO 8583 message from AppContext data, sends it through MobileRechargeTask and posts a
 * result code to handler, which switches to the success or failure view. The entry mode is chosen
 * from pinBlock alone, and nothing is handed back to the device after the result. calculateMac
 * serves as the MacProvider for packing and parsing. It blocks its caller while it polls fields
 * set by a device callback. tradingRunning decides whether Back may leave the screen.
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
import com.jalsafen.utils.phone.client.MobileRechargeTask;
import com.jalsafen.utils.phone.error.CommException;
import com.jalsafen.utils.model.request.TransRequest;
import com.jalsafen.utils.phone.response.ResponseTransBean;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.ui.UINavi;
import com.jalsafen.zyt.ui.common.MobileRechargeScreen;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.constant.DeviceType;
import com.jalsafen.zyt.util.constant.EntryMode;
import com.jalsafen.zyt.util.constant.ErrorCategory;

import java.io.UnsupportedEncodingException;

public class LDMRTrading extends Activity implements View.OnClickListener, MacProvider {

    private RelativeLayout ingLayout, resultLayout;
    private TextView countdownText;
    private TextView resultText;

    /** mac数据 */
    private String lastMac = null;
    /**
     * Written on the device callback's thread and read by calculateMac's polling loop, hence
     * volatile. It is never reset between calls.
     */
    private volatile String iMac = null;
    /**
     * Cleared at the start of each calculateMac call and set by the device failure callback.
     */
    private volatile boolean macFailed = false;

    /**
     * Exists only when both checks in startTrading pass, hence the null checks before cancel.
     */
    private MrTradingTimer countDownTimer;

    /**
     * True from construction, so Back is refused until a result arrives or a check in startTrading
     * fails.
     */
    private boolean tradingRunning = true;

    /**
     * Created on the UI thread, so results posted from the worker thread are shown there. Every
     * message clears tradingRunning.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            tradingRunning = false;
            // No AppContext flags are set and nothing is sent to the device for any code; updating
            // the view is the whole reaction.
            switch (msg.what) {
            case -1:
                String message = (msg.obj == null ? "" : (String) msg.obj);
                showFailure(message);
                break;
            case 0:
                // 交易成功
                showSuccess();
                break;
            // -101 and -1 both show their message text as the failure reason, or an empty reason
            // when it is null.
            case -101:
                String err = msg.obj == null ? "" : (String) msg.obj;
                showFailure(err);
                break;
            /*
             * MAC异常
             */
            case -6:
                showFailure(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                break;
            /*
             * 通讯异常
             */
            case -2:
                showFailure(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
                break;
            /*
             * 8583报文MAC异常
             */
            case -7:
                showFailure(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                break;
            // Unknown codes clear tradingRunning but leave the progress view and the countdown
            // running.
            default:
                break;
            }
        }
    };

    /** 初始化控件 */
    private void initViews() {
        ingLayout = (RelativeLayout) findViewById(R.id.sjcz_ing_layout);
        resultLayout = (RelativeLayout) findViewById(R.id.sjcz_result_layout);

        countdownText = (TextView) findViewById(R.id.second_change);
        resultText = (TextView) findViewById(R.id.sjcz_result_001);

        findViewById(R.id.swipe_continue).setOnClickListener(this);
        findViewById(R.id.result_back).setOnClickListener(this);
    }

    /** 开始交易 */
    private void startTrading() {
        // The network is checked before the device. Each missing one shows its own failure at once
        // and starts nothing.
        if (AppUtils.isNetworkAvailable((Context) this)) {
            if (AppUtils.isDeviceConnected(DeviceType.M35)) {
                // 60000 ms in 1000 ms steps, as displayed by onTick.
                countDownTimer = new MrTradingTimer(60000L, 1000L);
                countDownTimer.start();

                tradingRunning = true;
                new Thread() {

                    @Override
                    public void run() {
                        try {
                            sendTransaction();
                        }
                        catch (Exception e) {

                            // sendTransaction catches Exception itself, so only an exception
                            // thrown inside one of its catch blocks reaches here. It is posted as
                            // -1 with the E45 tag.
                            HandlerUtil.sendMessage(handler, -1, ":E45");
                        }
                    }
                }.start();
            }
            else {
                tradingRunning = false;
                showFailure(getString(R.string.device_out));
            }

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
        tradingRunning = false;
        // Cancelling keeps onFinish from replacing this result with the timeout text.
        if (countDownTimer != null)
            countDownTimer.cancel();

        ingLayout.setVisibility(View.INVISIBLE);
        resultLayout.setVisibility(View.VISIBLE);

        String resultError = "";
        // A null or empty reason becomes "" before it is formatted into cz_result_failed.
        String r = (TextUtils.isEmpty(error) ? resultError : error);

        String out = getString(R.string.cz_result_failed, r);

        resultText.setText(out);
        resultText.setTextColor(this.getResources().getColor(R.color.black));
        resultText.setBackgroundResource(R.drawable.check_blank_bg);
    }

    /**
     * 发送交易
     */
    private void sendTransaction() {
        // cardType is not checked here. The entry mode depends only on whether pinBlock equals the
        // all-F string, with 022 and no PIN in that case, and 021 with the PIN and security info
        // otherwise.
        try {
            UnionPayBean unionPayBean = new UnionPayBean();
            // 构建银联数据包
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock))
                unionPayBean.setPosEntryModeCode("022");
            else {
                unionPayBean.setPosEntryModeCode("021");
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2600000000000000");
            }

            // 交易金额
            unionPayBean.setAmount(AppContext.amount);

            // 终端交易流水号
            unionPayBean.setSystemsTraceAuditNumber(AppContext.traceNo);
            // 服务点条件码
            unionPayBean.setPosConditionCode("00");
            // 二磁道等效数据
            unionPayBean.setTrack2(AppContext.track2);
            // 检索参考号
            unionPayBean.setRetrievalReferenceNumber(AppContext.retrievalReferenceNumber);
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
            // 手机充值 交易消息类型
            unionPayBean.setMsgTypeCode("22");

            // 批次号
            unionPayBean.setBatchNo(AppContext.batchNo);

            // 构建数据包
            Iso8583Message mCcpbMessage = new Iso8583Message();
            mCcpbMessage.setUnionPayBean(unionPayBean);
            // pack below is given this activity as its MacProvider.
            mCcpbMessage.setTransactionType(TransactionType.MOBILE_CHARGE);

            // 发送数据包
            byte[] data = MessagePacker.pack(mCcpbMessage, this);
            AppLogger.info("sendData length:" + data.length);

            // 交易请求
            TransRequest transRequest = new TransRequest();
            transRequest.serverAddress = AppContext.getServerAddress();
            transRequest.account = AppContext.getAccount();
            transRequest.token = AppContext.getToken();
            transRequest.appVersion = AppContext.getAppVersion();
            transRequest.key = AppContext.getLoginKey();
            transRequest.setPayload(data);
            AppLogger.info("ccpb trading send..");

            MobileRechargeTask mobileRechargeTask = new MobileRechargeTask();
            // 收到后台返回信息
            ResponseTransBean tr = mobileRechargeTask.execute(transRequest);
            // tag is the transport result. Only "00" leads to parsing the ISO reply.
            AppLogger.info("mobile recharge trading receive,responseTransBean.responseCode:" + tr.tag);
            if ("00".equals(tr.tag)) {
                UnionPayBean ubean = ResponseParser.parse(tr.isoMessage, this);
                // 交易成功
                if ("00".equals(ubean.responseCode)) {
                    // Success posts what 0 straight to handler.
                    handler.sendEmptyMessage(0);
                }
                else if ("A0".equals(ubean.getResponseCode())) {
                    // "A0" here and transport code "08" below both leave for InitializationLandi
                    // without posting to the handler. tradingRunning stays true and no result is shown. These
                    // calls run on the worker thread.
                    startActivity(new Intent(LDMRTrading.this, InitializationLandi.class));
                    finish();
                }
                else {
                    // 错误异常信息
                    String failError = AppContext.errorMessages.getMessage(ubean.getResponseCode(), ErrorCategory.RCG);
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
     * 成功UI
     */
    private void showSuccess() {
        tradingRunning = false;
        if (countDownTimer != null)
            countDownTimer.cancel();

        ingLayout.setVisibility(View.INVISIBLE);
        resultLayout.setVisibility(View.VISIBLE);

        resultText.setText(R.string.sjcz_pay_result_ok);
        resultText.setTextColor(this.getResources().getColor(R.color.login_orange));
        resultText.setBackgroundResource(R.drawable.traded_success_bg);
    }

    /**
     * Appends sixteen '0' characters to the hex input, so "1A2B" becomes "1A2B0000000000000000",
     * converts it with hexToBytes and passes it to deviceController. It then polls every 200 ms.
     * It returns the new value, or null once the failure callback has fired. It blocks for up to
     * about 20 seconds, so it must stay on the worker thread.
     */
    @Override
    public String calculateMac(String mac) {
        // 生成对应的mac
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
        // n runs from 0 to 100: at most 101 sleeps of 200 ms, about 20.2 s. An interrupt skips
        // n++, so that pass repeats.
        while (n <= 100) {
            try {
                Thread.sleep(200L);
                AppLogger.info("sleep oldMac" + iMac + ",mac:" + lastMac);
                if (macFailed) {
                    break;
                }
                // iMac keeps the previous result, so only a value that differs from lastMac counts
                // as new. The same value returned twice makes the loop run to its limit.
                if ((iMac != null) && !iMac.equals(lastMac)) {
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

        // After a timeout with no new value, this returns the previous call's lastMac, or null on
        // the first call.
        return macFailed ? null : lastMac;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // 再次刷卡
        case R.id.swipe_continue:
            // swipe_continue returns to MobileRechargeScreen and resets the device. result_back
            // goes to UINavi in TOOL mode without a reset.
            startActivity(new Intent(this, MobileRechargeScreen.class));
            AppUtils.resetDevice(DeviceType.M35);
            finish();
            break;
        // 返回主页面
        case R.id.result_back:

            Intent intent = new Intent(this, UINavi.class);
            AppContext.entryMode = EntryMode.TOOL;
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
        setContentView(R.layout.sjcz_sending_layout);
        initViews();
        // Runs after initViews because showFailure uses the result views at once when a check
        // fails.
        startTrading();
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown so onFinish cannot touch the views after destroy.
        if (countDownTimer != null)
            countDownTimer.cancel();
        handler = null;
        super.onDestroy();
    }

    /** 自定义倒计时 */
    class MrTradingTimer extends CountDownTimer {

        public MrTradingTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // At 60 s with no result, the countdown shows 0 and the network timeout failure
            // appears, which also clears tradingRunning.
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
            // mode, as result_back does.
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
