/*
 * Runs a bank card balance inquiry on a screen and shows the result. It checks the network and the
 * ME30 reader, starts a 60-second countdown, then builds and sends an ISO 8583 balance request on
 * a worker thread. The activity is also the MAC provider: packing calls getMac, which asks the
 * reader for a MAC and polls for the callback. Worker-thread results reach the UI through the
 * handler as numeric codes, with balance and responseCode written first. For IC cards the handler
 * then ends the PBOC flow on the reader, and tradingInProgress blocks the back key until a result
 * arrives.
 */
package com.jalsafen.zyt.ui.newland;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.newland.controller.Listener.EndPBOCListener;
import com.newland.controller.Listener.GetMACListener;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.model.request.TransRequest;
import com.jalsafen.utils.phone.response.ResponseTransBean;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.common.MacException;
import com.jalsafen.utils.iso8583.common.TransactionType;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.iso8583.MacProvider;
import com.jalsafen.utils.iso8583.ResponseParser;
import com.jalsafen.utils.iso8583.MessagePacker;
import com.jalsafen.utils.phone.client.BalanceSearchTask;
import com.jalsafen.utils.phone.error.CommException;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.constant.ErrorCategory;
import com.jalsafen.zyt.util.constant.DeviceType;
import com.jalsafen.zyt.util.constant.EntryMode;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.ui.UINavi;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Passed as the MacProvider to MessagePacker.pack and ResponseParser.parse, so those calls can
 * reach getMac on the worker thread.
 */
public class NLBalanceQuery extends Activity implements OnClickListener,MacProvider {
    
    private RelativeLayout ingLayout;
    private RelativeLayout resultLayout;
    private TextView countdownText;
    private TextView resultText;
    private Button backButton;
    private BalanceTimer timer;
    private String balance;
    private String responseCode;
    /**
     * Volatile because the reader callback writes mac on its own thread while getMac polls it on
     * the worker thread.
     */
    private volatile String mac = null, lastMac = null;
    /**
     * Set by the reader callback on a nonzero error code, so polling in getMac stops early instead
     * of waiting for the full loop.
     */
    private volatile boolean macFailed = false;
    /**
     * Cleared by every handler message, by timer expiry and by a failed precheck; while true,
     * onKeyDown refuses the back key.
     */
    private boolean tradingInProgress = true;
    /**
     * Created during construction, so messages run on the main thread. Codes: 0 success, -1
     * failure text in obj, -2 CommException, -6 and -7 MacException by type, -101 endPBOC failure.
     */
    private Handler handler = new Handler() {

        public void handleMessage(Message message) {
            tradingInProgress = false;
            switch (message.what) {
            
            case 0:
                onQuerySucceeded();
                break;
                
            case -1:
                // A null obj becomes an empty string, so the failure text is still formatted with
                // an argument.
                onQueryFailed(message.obj == null ? "" : (String) message.obj);
                break;
                
            case -2:
                onQueryFailed(getString(R.string.balance_out));
                break;
                
            case -6:
                onQueryFailed(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                break;
                
            case -7:
                onQueryFailed(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                break;

            case -101:
                String detail = message.obj==null?"":(String)message.obj;
                // Code -101 goes straight to showFailure, skipping onQueryFailed, so a failing
                // endPBOC does not start another endPBOC call.
                showFailure(detail);
                break;
                
            default:
                break;
            }
        }
    };
    
    /**
     * Ends the IC card PBOC flow on a background thread, and the listener ignores the reader's
     * result code. Only an exception from the call is reported, as -101.
     */
    private void runEndPboc(boolean isOnlineProcessResultSuccess) {
        new Thread() {
            public void run() {
                try {        
                    AppLogger.info("balance query, responseCode:" + responseCode);
                    AppContext.me30Controller
                    .endPBOC(new EndPBOCListener() {
                        public void result(int arg0) {
                        }
                    });
                } catch (Exception e) {
                    // Posted from the background thread, so the UI change happens in the handler
                    // on the main thread.
                    HandlerUtil.sendMessage(handler, -101, getString(R.string.error_call_dev, ":D31"));
                    AppLogger.error("onlineDataProcess error:", e);
                }
            }
        }.start();
    }
    
    /**
     * 取最后12位（单位为分），并转换成人民币格式
     */
    private String formatBalance(String b) {
        // Example: "...000000012345" keeps "000000012345", which is 12345 fen, 123.45 yuan, shown
        // as "￥123.45". A string shorter than 12 characters makes substring throw;
        // sendBalanceQuery catches that as a generic error.
        int len = b.length();
        String amountDigits = b.substring(len - 12, len);
        AppLogger.info("balance1=" + amountDigits);
        double fen = Double.parseDouble(amountDigits);
        double yuan = fen / 100;
        // String.format uses the default locale, so the decimal separator follows the device
        // settings.
        return "￥" + String.format("%.2f", yuan);
    }
    
    /**
     * Must run after every setContentView, because each layout inflation creates new views and the
     * old references would point at detached ones.
     */
    private void initViews() {
        ingLayout = (RelativeLayout)findViewById(R.id.balance_ing_layout);
        resultLayout = (RelativeLayout)findViewById(R.id.balance_result_layout);
        countdownText = (TextView)findViewById(R.id.second_change);
        resultText = (TextView)findViewById(R.id.transaction_result);
        backButton = (Button)findViewById(R.id.result_back);
        backButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent setIntent = new Intent(NLBalanceQuery.this, UINavi.class);
                AppContext.entryMode = EntryMode.TOOL;
                startActivity(setIntent);
                finish();
            }
        });
    }
    
    private void startQuery() {
        // A failed precheck shows the failure at once with no timer and no thread, so timer stays
        // null; that is why onDestroy checks it.
        if (!AppUtils.isNetworkConnected((Context) this)) {
            tradingInProgress = false;
            showFailure(getString(R.string.network_not_connected));
            return;
        }
        if (!AppUtils.isDeviceConnected(DeviceType.ME30)) {
            tradingInProgress = false;
            showFailure(getString(R.string.device_out));
            return;
        }
        // 60000 ms in 1000 ms ticks. On expiry the timeout failure is shown whether or not the
        // worker thread has finished.
        timer = new BalanceTimer(60000, 1000);
        timer.start();
        tradingInProgress = true;
        new Thread() {
            public void run() {
                try {
                    sendBalanceQuery();
                } catch (Exception e) {
                    // sendBalanceQuery catches Exception inside its own try. Only failures while
                    // building the request, before that try, end up here as "D28".
                    HandlerUtil.sendMessage(handler, -1, 
                            getString(R.string.error_call_dev, ":D28"));
                }
            }
        }.start();
        
    }
    
    /**
     * Timer is non-null here, because codes 0, -1, -2, -6 and -7 come only from the worker that
     * startQuery starts after creating the timer.
     */
    private void onQueryFailed(String errorCode) {
        tradingInProgress = false;
        timer.cancel();
        // Only IC cards open a PBOC session on the reader, so only they need endPBOC, after both
        // success and failure.
        if ("IC_CARD".equals(AppContext.cardType)) {
            runEndPboc(false);
        } 
        showFailure(errorCode);
    }
    
    private void onQuerySucceeded() {
        tradingInProgress = false;
        timer.cancel();
        if ("IC_CARD".equals(AppContext.cardType)) {
            runEndPboc(true);
        } 
        showResult();
    }
    
    /**
     * Reinflates the in-progress layout and rebinds views, then swaps the visible section to the
     * result area with the balance_failed text.
     */
    private void showFailure(String errorMsg) {
        setContentView(R.layout.balance_query);
        initViews();
        ingLayout.setVisibility(View.INVISIBLE);
        resultLayout.setVisibility(View.VISIBLE);
        String a = getResources().getString(R.string.balance_failed,errorMsg);
        resultText.setText(a);
        resultText.setTextColor(getResources().getColor(R.color.black));
    }
    
    /**
     * Switches to a separate result layout. Both back controls there are routed to onClick.
     */
    private void showResult() {
        setContentView(R.layout.balance_query_result);
        TextView title = (TextView)findViewById(R.id.main_head_title);
        title.setText(getString(R.string.yecx_result_title));
        TextView textBalance = (TextView)findViewById(R.id.balance);
        textBalance.setText(balance);
        // The timestamp is the phone's local time when the result is shown, not a time taken from
        // the host response.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        TextView queryTime = (TextView)findViewById(R.id.balance_time);
        queryTime.setText(sdf.format(new Date()));
        
        TextView cardNoView = (TextView)findViewById(R.id.balance_cardno);
        cardNoView.setText(AppContext.cardNo);

        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        findViewById(R.id.balance_return).setOnClickListener(this);
    }

    /**
     * Called during packing with the data to authenticate. It resets state, asks the reader, then
     * polls every 200 ms for up to 101 counted rounds, about 20 seconds. If no MAC arrives,
     * IllegalStateException goes to the caller.
     */
    @Override
    public String getMac(String shuffle) {
        // Cleared first so that a MAC left from an earlier call cannot be returned for this data.
        mac = null;
        lastMac = null;
        macFailed = false;
        AppContext.me30Controller
        .getMAC(
                shuffle,
                new GetMACListener() {
                    // The parameter named mac hides the field, hence the qualified
                    // NLBalanceQuery.this.mac assignment.
                    public void result(String mac, int errCode) {
                        if(errCode == 0x00) {
                            NLBalanceQuery.this.mac = mac;
                            AppLogger.info("get mac:"+mac);
                        } else {
                            AppLogger.info("计算mac失败:" + AppContext.errorMessages.getDeviceErrorMessage(errCode, ErrorCategory.NL));
                            macFailed = true;
                        }
                    }
                });
        
        // Poll until the device callback delivers a new MAC
        int counter = 0;
        while (counter <= 100) {
            try {
                // An interrupt skips the counter increment, so interrupted rounds extend the total
                // wait beyond 101 polls.
                Thread.sleep(200);
                AppLogger.info("sleep oldMac" + mac + ",mac:" + lastMac);
                if (macFailed) {
                    break;
                }
                if (mac != null) {
                    lastMac = mac;
                    break;
                }
                counter++;
            } catch (InterruptedException e) {
                // retry without counting this round
            }
        }
        
        AppLogger.info("generate mac: " + lastMac);
        if (lastMac == null) {
            throw new IllegalStateException("mac not generated");
        }
        return lastMac;
    }
    
    /**
     * Runs on the worker thread and blocks through MAC generation and the network call. A pinBlock
     * of all F's is treated as no PIN: entry mode 022 or 052 with no PIN fields, else 021 or 051
     * with PIN and security control. Only IC cards get PAN, expiry, sequence number and chip data.
     */
    public void sendBalanceQuery() {
        
        UnionPayBean bean = new UnionPayBean();
        if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                bean.setPosEntryModeCode("022");
            } else {
                bean.setPosEntryModeCode("021");
                bean.setPin(AppContext.pinBlock);
                bean.setSecurityControlInfo("2000000000000000");
            }
        } else if ("IC_CARD".equals(AppContext.cardType)) {
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                bean.setPosEntryModeCode("052");
            } else {
                bean.setPosEntryModeCode("051");
                bean.setPosPinCaptureCode("12");
                bean.setPin(AppContext.pinBlock);
                bean.setSecurityControlInfo("2000000000000000");
            }
            
            bean.setPan(AppContext.pan);
            bean.setDateExpiration(AppContext.expiryDate);
            bean.setCardSequenceNumber(AppContext.cardSequenceNumber);
            bean.setICSystemRelated(AppContext.field55);
            bean.setNetMngInfoCode("000");
            bean.setTerminalAbility("5");
            bean.setCardConditionCode("0");
        }
        
        bean.setProcessCode("310000");
        
        bean.setSystemsTraceAuditNumber(AppContext.traceNo);
        
        bean.setPosConditionCode("00");

        //二磁道
        bean.setTrack2(AppContext.track2);

        bean.setCardAcceptorTerminalId(AppContext.getTerminalId());

        bean.setCardAcceptorId(AppContext.getMerchantId());

        bean.setCurrencyCode("156");

        bean.setMsgTypeCode("01");

        bean.setBatchNo(AppContext.batchNo);

        bean.setOperator("01 ");
        
        Iso8583Message iso8583Message = new Iso8583Message();
        iso8583Message.setBean(bean);
        iso8583Message.setTransactionType(TransactionType.BALANCE);
        try {
            // Packing invokes getMac on this thread, so this line can block for about 20 seconds
            // waiting for the reader.
            byte[] msg = MessagePacker.pack(iso8583Message, this);
        
            TransRequest req = new TransRequest();
            req.orderNo = AppContext.getOrderNo();
            req.merchantNo = AppContext.getMerchantNo();
            req.terminalNo = AppContext.getTerminalNo();
            req.userKey = AppContext.getUserKey();
            req.key = AppContext.getLoginKey();
            req.setData(msg);

            BalanceSearchTask search = new BalanceSearchTask();
            // tag 00 means a host reply is present; 01 and 02 map to the phone MAC error, 10 to
            // timeout.
            ResponseTransBean response = search.search(req);
            
            // Any state other than 00, 01, 02 or 10 is reported as error_other_code.
            if ("00".equals(response.tag)) {
                
                // The parser also receives this activity as its MacProvider.
                UnionPayBean oRes = ResponseParser.parse(response.isoMessage, this);
                responseCode = oRes.getResponseCode();
                
                if ("00".equals(responseCode)) {
                    // balance is set before the message is posted, so showResult on the main
                    // thread reads the formatted value.
                    balance = formatBalance(oRes.getAdditionalAmount());
                    HandlerUtil.sendEmptyMessage(handler, 0);
                } else {
                    // A non-00 host response code is turned into text from the balance error table
                    // and shown as a -1 failure.
                    String errorMsg = AppContext.errorMessages.getErrorMessage(responseCode, ErrorCategory.BALANCE);
                    HandlerUtil.sendMessage(handler, -1, errorMsg);
                }
                
            } else if ("01".equals(response.tag)
                    || "02".equals(response.tag)) { 
                HandlerUtil.sendMessage(handler, -1, 
                        getString(R.string.error_phone_mac));
            } else if ("10".equals(response.tag)) {
                HandlerUtil.sendMessage(handler, -1,
                        getString(R.string.error_trade_time_out));
            } else {
                HandlerUtil.sendMessage(handler, -1,
                        getString(R.string.error_other_code));
            }
        } catch (CommException e) {
            AppLogger.error("Trading failed-2", e);
            HandlerUtil.sendEmptyMessage(handler, -2);
        } catch (MacException e) {
            AppLogger.error("Trading failed-2", e);
            // MacException type 1 maps to the phone-side MAC message (-6); every other type maps
            // to the 8583 MAC message (-7).
            if (1 == e.type) {
                HandlerUtil.sendEmptyMessage(handler, -6);
            } else {
                HandlerUtil.sendEmptyMessage(handler, -7);
            }
        } catch (Exception e) {
            AppLogger.error("Trading failed-2", e);
            HandlerUtil.sendMessage(handler, -1, getString(R.string.error_other_code));
        }
    }

    @Override
    public void onClick(View v) {
        Intent setIntent;
        switch (v.getId()) {
        case R.id.balance_return:
        case R.id.main_head_back:
            setIntent = new Intent(this, UINavi.class);
            AppContext.entryMode = EntryMode.TOOL;
            startActivity(setIntent);
            finish();
            break;
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.balance_query);
        initViews();
        startQuery();
    }
    
    @Override
    protected void onDestroy() {
        // Dropped so the activity's handler field no longer refers to the anonymous handler after
        // destruction. The timer is cancelled so onFinish cannot touch views afterwards.
        handler = null;
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed and ignored. Back is refused with a toast while trading;
        // otherwise it goes to UINavi in TOOL mode, the same as the on-screen back buttons.
        boolean handled = true;
        switch (keyCode) {
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        case KeyEvent.KEYCODE_VOLUME_UP:
            break;
        
        case KeyEvent.KEYCODE_BACK:
            if (tradingInProgress) {
                AppUtils.showMessage(this, getString(R.string.trading));
                break;
            } else {
                Intent intent = new Intent(this, UINavi.class);
                AppContext.entryMode = EntryMode.TOOL;
                startActivity(intent);
                this.finish();
            }
            break;
            
        default:
            handled = super.onKeyDown(keyCode, event);
            break;
        }
        return handled;
    }
    
    /**
     * Inner class, so onTick and onFinish update this activity's views and tradingInProgress
     * directly on the main thread.
     */
    class BalanceTimer extends CountDownTimer {
        
        public BalanceTimer(long m, long i) {
            super(m, i);
        }
    
        /**
         * Shows the timeout failure and clears tradingInProgress.
         */
        public void onFinish() {
            // Expiry does not stop the worker thread or end PBOC. A result posted later still
            // reaches the handler and replaces this screen.
            tradingInProgress = false;
            // countdownText belongs to the in-progress layout that is current while counting.
            // showFailure inflates that layout again right after.
            countdownText.setText("0");
            if (timer != null) {
                timer.cancel();
            }
            showFailure(getString(R.string.error_operator_timeout,
                    getString(R.string.error_net)));
        }
        
        public void onTick(long ms) {
            // Integer division truncates the seconds; for example 59400 ms shows 59.
            long sec = ms/1000;
            countdownText.setText(new StringBuilder(String.valueOf(sec)).toString());
        }
    }
}
