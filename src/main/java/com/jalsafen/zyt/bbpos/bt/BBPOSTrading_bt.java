/*
 * Runs the payment step for a card read on a Bluetooth BBPOS reader. onCreate takes the card, PIN
 * and chip data from the launching Intent, and buildRequestData turns them into a JSON body in
 * requestData. startTransaction then posts that body from a worker thread while a 60-second
 * TimeoutCounter counts down on screen. The worker reports back through resultHandler, which
 * cancels the timer and then opens BTBBPOSSign with the reference number and chip data, reopens
 * InitializationBBPOS_BT, or calls showError. showError switches the shared views to the failure
 * layout, whose continue button leads back to ConsumeScreen.
 */
package com.jalsafen.zyt.bbpos.bt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.model.PayResult;
import com.jalsafen.utils.parse.ResponseParser;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.ui.common.ConsumeScreen;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.constant.DeviceType;
import com.jalsafen.zyt.util.constant.ErrorCategory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BBPOS 蓝牙交易：提交交易请求并显示结果
 */
public class BBPOSTrading_bt extends Activity implements View.OnClickListener {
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
     * Created for each transaction in startTransaction and cancelled by resultHandler,
     * TimeoutCounter.onFinish and onDestroy; it is null until a request starts, which is why each
     * use checks for null first.
     */
    private TimeoutCounter timer;
    private String retrievalReferenceNumber, transSource;
    private String field55;
    /**
     * Written by startTransaction and showError to track whether a request is in flight.
     */
    private boolean transacting = true;
    /**
     * Stays null when buildRequestData hits a JSON error, in which case the "da" entry put into
     * the request map is null.
     */
    private String requestData = null;
    /**
     * Replaced in onCreate by the "ICFlag" extra, which may be null; it is forwarded to
     * BTBBPOSSign as "card_type" and decides the request branch in buildRequestData.
     */
    private String cardType = "";

    /**
     * Runs on the main thread. what 100 carries a PayResult, 32 an ApiException and -100 no result.
     * Any other code is ignored.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Cancelling first stops the countdown from later calling showError over the result
            // handled here.
            if (timer != null) {
                timer.cancel();
            }
            switch (msg.what) {
                // Reached from both worker threads when an exception other than ApiException
                // escapes; whatever object the message carries (":T46" or nothing) is not read.
                case -100:
                    AppUtils.showToast(BBPOSTrading_bt.this, "交易失败E00");
                    showError("交易失败E00");
                    break;
                // an HTTP failure ends the wait with its message
                case 32:
                    showError(((ApiException) msg.obj).getMessage());
                    break;
                case 100:// 后台交易结果
                    PayResult pr = (PayResult) msg.obj;
                    String errMsg = "";
                    // Only status "00" together with code "00" counts as a successful trade;
                    // status "00" with another code is mapped to a local message, and any other
                    // status shows the server's own status and message.
                    if ("00".equals(pr.status)) {
                        if ("00".equals(pr.code)) {
                            //交易成功
                            AppContext.tradeSucceeded = true;
                            retrievalReferenceNumber = pr.retrievalReferenceNumber;
                            AppLogger.info("retrievalReferenceNumber---=" + retrievalReferenceNumber);
                            transSource = pr.transSource;
                            AppLogger.info("BBPOS-TRANS_SUCC-------");
                            Intent intent = new Intent(BBPOSTrading_bt.this, BTBBPOSSign.class);
                            intent.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
                            // uniqueSrc is the transaction source followed by the reference
                            // number; BTBBPOSSign converts it with HexUtil.stringToBytes and
                            // combines its first and second four bytes into the code shown on the
                            // signature pad.
                            intent.putExtra("uniqueSrc", transSource + retrievalReferenceNumber);
                            intent.putExtra("field55ForSign", field55);
                            intent.putExtra("card_type", cardType);
                            startActivity(intent);
                            // Finishing removes this screen so Back from the signature screen does
                            // not return to a completed payment.
                            finish();
                        } else {
                            if (!TextUtils.isEmpty(pr.exCode)) {
                                // Exception code "08" skips the error display and reopens
                                // InitializationBBPOS_BT; the return keeps showError from running
                                // after finish.
                                if ("08".equals(pr.exCode)) {
                                    Intent intent = new Intent(BBPOSTrading_bt.this, InitializationBBPOS_BT.class);
                                    startActivity(intent);
                                    finish();
                                    return;
                                } else {
                                    AppLogger.info("result.exCode---" + pr.exCode);
                                    // The exception-code table is tried first; when it has no
                                    // text, the response code is looked up in the TRANS category,
                                    // and if both are empty showError substitutes its default
                                    // text.
                                    errMsg = AppContext.errorMessages.get(pr.exCode);
                                    if (TextUtils.isEmpty(errMsg)) {
                                        errMsg = AppContext.errorMessages.getMessage(pr.code, ErrorCategory.TRANS);
                                    }
                                }
                            } else {
                                errMsg = AppContext.errorMessages.getMessage(pr.code, ErrorCategory.TRANS);
                            }
                            showError(msg.obj == null ? "" : errMsg);
                        }
                    } else {
                        // For example, status "99" with message "busy" is shown as "99:busy".
                        showError(pr.status + ":" + pr.message);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 开始交易
     */
    private void startTransaction() {
        // The network is checked before the reader, so a missing connection is reported first; in
        // either failure case no timer starts and no request is sent.
        if (AppUtils.isNetworkAvailable(this)) {
            if (AppContext.btBbposConnected) {
                //发送请求
                timer = new TimeoutCounter(60000, 1000); // 倒计时60秒
                timer.start();
                transacting = true;
                new Thread() {
                    @Override
                    public void run() {// 调取后台交易接口
                        try {
                            // sendRequest starts its own thread and returns at once, so errors
                            // from the HTTP call itself are reported from inside sendRequest
                            // rather than by this catch.
                            sendRequest();
                        } catch (Exception e) {
                            HandlerUtil.sendMessage(resultHandler, -100, ":T46");
                        }
                    }
                }.start();
            } else {
                transacting = false;
                showError(getString(R.string.device_out));
            }
        } else {
            transacting = false;
            showError(getString(R.string.network_not_connected));
        }
    }

    /**
     * 显示错误信息
     *
     * @param message
     */
    private void showError(String message) {
        // An empty or null message falls back to a fixed text so the reason line is never blank.
        if (TextUtils.isEmpty(message)) {
            message = "交易失败 server err";
        }

        // Marks the trade as finished in the shared AppContext state, then swaps the countdown for
        // the failure image, the reason and the continue button.
        AppContext.tradeFinished = true;
        transacting = false;
        contentLayout.setBackgroundResource(R.drawable.check_blank_bg);
        countDownView.setVisibility(View.GONE);
        secondView.setVisibility(View.GONE);
        secondLabelView.setVisibility(View.GONE);
        continueButton.setVisibility(View.VISIBLE);
        resultImage.setVisibility(View.VISIBLE);
        titleView.setText(getString(R.string.transaction_error));
        continueButton.setText(R.string.btn_continue_swipe);
        failLabel.setVisibility(View.VISIBLE);
        failReason.setVisibility(View.VISIBLE);
        resultImage.setImageResource(R.drawable.wrong);
        failReason.setText(message);
    }

    /**
     * 组装交易请求数据
     *
     * @param cardType 卡类型
     * @param PINnew   PIN密码
     * @param tlvData  ic域
     */
    private void buildRequestData(String cardType, String PINnew, String tlvData) {

        // Both branches send posCati, shopNo, pin, ICFlag, TLV, loc, uuid and mcc; only the
        // non-"Y" branch adds amount, track2 and random and sends an empty TLV. Any cardType other
        // than "Y", including null, takes that second branch.
        JSONObject jso1 = new JSONObject();
        //IC卡
        if ("Y".equals(cardType)) {
            try {
                jso1.put("posCati", AppContext.getPosCati());
                jso1.put("shopNo", AppContext.getShopNo());
                // A missing PIN block is sent as an empty string rather than left out.
                if (TextUtils.isEmpty(PINnew)) {
                    PINnew = "";
                }
                jso1.put("pin", PINnew);
                jso1.put("ICFlag", cardType);
                jso1.put("TLV", tlvData);
                // An empty location is still sent as "" so the key is present in both branches.
                if (TextUtils.isEmpty(AppContext.getLocation())) {
                    jso1.put("loc", "");
                } else {
                    jso1.put("loc", AppContext.getLocation());
                }
                jso1.put("uuid", AppContext.getUuid());
                jso1.put("mcc", AppContext.mcc);
                // requestData is set only after every put succeeds; a JSONException leaves it at
                // its previous value, which is null on first use.
                requestData = jso1.toString();
                AppLogger.info("");
            } catch (JSONException e) {
                AppLogger.error("creatDATA--IC-" + e);
            }
        } else {
            //MR
            try {
                if (TextUtils.isEmpty(PINnew)) {
                    PINnew = "";
                }
                jso1.put("posCati", AppContext.getPosCati());
                jso1.put("shopNo", AppContext.getShopNo());
                jso1.put("pin", PINnew);
                jso1.put("ICFlag", cardType);
                jso1.put("amount", AppContext.amount);
                jso1.put("track2", AppContext.track2);
                jso1.put("uuid", AppContext.getUuid());
                jso1.put("TLV", "");
                if (TextUtils.isEmpty(AppContext.getLocation())) {
                    jso1.put("loc", "");
                } else {
                    jso1.put("loc", AppContext.getLocation());
                }
                jso1.put("mcc", AppContext.mcc);
                jso1.put("random", AppContext.random);

                requestData = jso1.toString();
            } catch (Exception e) {
                AppLogger.error("creatDATA-MR--" + e);
            }
        }
    }

    private void bindViews() {
        contentLayout = (RelativeLayout) findViewById(R.id.content);
        titleView = (TextView) findViewById(R.id.title);
        resultImage = (ImageView) findViewById(R.id.transaction_result);
        countDownView = (TextView) findViewById(R.id.count_down);
        secondView = (TextView) findViewById(R.id.second);
        secondLabelView = (TextView) findViewById(R.id.secondLabel);
        // The continue button is wired here but stays hidden until showError makes it visible.
        continueButton = (Button) findViewById(R.id.swipe_continue);
        failLabel = (TextView) findViewById(R.id.fail_label);
        failReason = (TextView) findViewById(R.id.fail_reason);
        continueButton.setOnClickListener(this);
    }

    /**
     * 提交交易请求
     */
    private void sendRequest() {
        new Thread() {
            @Override
            public void run() {
                try {
                    // oc, pm and lk come from the logged-in session; da is the JSON from
                    // buildRequestData, which onCreate runs before this thread reads requestData.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("oc", AppContext.getOperatorCode());
                    params.put("pm", AppContext.getPosMode());
                    params.put("lk", AppContext.getLoginKey());
                    params.put("da", requestData);
                    // This is a blocking call, which is why it runs off the main thread; the login
                    // key is passed again as the second argument.
                    String result = HttpClient.post(params, AppContext.getLoginKey(),
                            "https://app.pay-service.example/mes/bb/tr");
                    // The parsed result goes to resultHandler as what 100; an ApiException goes as
                    // 32 with the exception, and any other exception as -100 with no object.
                    PayResult payResult = ResponseParser.parsePayResult(result);
                    HandlerUtil.sendMessage(resultHandler, 100, payResult);
                } catch (ApiException e) {
                    HandlerUtil.sendMessage(resultHandler, 32,e);
                } catch (Exception e) {
                    AppLogger.error("final err,", e);
                    HandlerUtil.sendMessage(resultHandler, -100);
                }
            }
        }.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Leaves this screen for a new card read and records the event; the button is only
            // visible after a failure.
            case R.id.swipe_continue:// 再次刷卡
                startActivity(new Intent(BBPOSTrading_bt.this, ConsumeScreen.class));
                AppUtils.trackEvent(DeviceType.M188);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must be set before bindViews, because bindViews looks up its views in it.
        setContentView(R.layout.transaction_layout);
        bindViews();
        //接收刷卡，输密数据
        Intent intent = getIntent();
        // The "pinData" extra is passed on as the TLV argument and "pinblock" as the PIN; either
        // may be null.
        String tlvData = intent.getStringExtra("pinData");
        String pinblock = intent.getStringExtra("pinblock");
        cardType = intent.getStringExtra("ICFlag");
        // Kept only to forward to BTBBPOSSign for the signature upload.
        field55 = intent.getStringExtra("field55ForSign");
        AppLogger.info("FLOSG---" + cardType);
        //组装BBPOS请求数据
        buildRequestData(cardType, pinblock, tlvData);
        //数据准备完成，开始交易
        startTransaction();
    }

    @Override
    protected void onDestroy() {
        // Stops further ticks and onFinish from touching the views after the activity is gone.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    /**
     * 倒计时60秒
     */
    class TimeoutCounter extends CountDownTimer {
        public TimeoutCounter(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Shows 0 and reports a timeout through showError, with the network error text filled
            // into the timeout format string.
            secondView.setText("0");
            if (timer != null) {
                timer.cancel();
            }
            showError(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the remainder; for example, 59400 ms left shows as 59.
            long i = millisUntilFinished / 1000;
            secondView.setText(i + "");
        }
    }
}
