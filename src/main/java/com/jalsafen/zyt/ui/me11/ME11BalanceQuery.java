/*
 * Runs a card balance inquiry and shows either the formatted balance or a failure message.
 * onCreate shows the progress layout and calls startQuery, which checks the network and the card
 * reader connection, starts a 60-second countdown and runs sendBalanceQuery on a worker thread.
 * That thread builds the request from card data in AppContext, packs it with this activity as MAC
 * source, sends it and parses the reply, then reports only a numeric code through handler. The
 * handler runs on the main thread, clears tradingInProgress, stops the countdown and switches to
 * the result or failure screen.
 */
package com.jalsafen.zyt.ui.me11;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import com.newland.controller.Listener.GetMACListener;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.iso8583.MacProvider;
import com.jalsafen.utils.iso8583.MessagePacker;
import com.jalsafen.utils.iso8583.ResponseParser;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.common.MacException;
import com.jalsafen.utils.iso8583.common.TransactionType;
import com.jalsafen.utils.phone.client.BalanceSearchTask;
import com.jalsafen.utils.phone.error.CommException;
import com.jalsafen.utils.model.request.TransRequest;
import com.jalsafen.utils.phone.response.ResponseTransBean;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.ui.UINavi;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.constant.EntryMode;
import com.jalsafen.zyt.util.constant.ErrorCategory;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ME11BalanceQuery extends Activity implements OnClickListener, MacProvider {

    private RelativeLayout balanceRelativeIngLayout;

    private RelativeLayout resultLayout;

    private TextView countdownText;

    private TextView resultText;

    private Button backButton;

    /**
     * Created only in startQuery after the network and reader checks pass; showErrorAndStop and
     * showResult cancel it without a null check, so they must only run after a query was started.
     */
    private BalanceCountdown timer;

    private String responseCode;

    /**
     * Set on the worker thread just before code 0 is posted, and read by showResultPage once the
     * handler processes that message.
     */
    private String balanceAmount; //余额结果


    /**
     * 计算得到的mac
     */
    private volatile String mac = null;
    /**
     * Set by the reader's MAC callback when it reports a nonzero code; volatile like mac so the
     * polling loop in generateMac sees the write and stops waiting early.
     */
    private volatile boolean macFailed = false;

    /**
     * 上一次的mac
     */
    private String lastMac = null;

    /**
     * Starts true so the back key is refused from creation on; cleared by the handler, by the
     * failure paths in startQuery and by the countdown finishing.
     */
    private boolean tradingInProgress = true;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Any message clears the flag first, even codes that reach the default branch and show
            // nothing. Code 0 means balanceAmount is ready; -1 and -101 carry display text in obj,
            // null shown as an empty reason; -2 is a communication failure; -6 and -7 come from
            // MacException.
            tradingInProgress = false;// 运行完成
            switch (msg.what) {
                case 0: // 查询成功
                    showResult();
                    break;
                case -1: // 失败
                    showErrorAndStop(msg.obj == null ? "" : (String) msg.obj);
                    break;
                 case -2: // 通讯失败
                    showErrorAndStop(getString(R.string.balance_out));
                    break;
                case -6:// 返回数据MAC校验错误
                    showErrorAndStop(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                    break;
                case -7:// 发送数据MAC生成错误
                    showErrorAndStop(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                    break;
                case -101:
                    showErrorAndStop(msg.obj == null ? "" : (String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    // 取末尾12位（单位：分）并格式化为元
    private String formatBalance(String additionalAmount) {
        // Takes the last 12 characters as an amount in fen and divides by 100: a value ending in
        // "000000012345" gives 12345 / 100, shown as "￥123.45". A null or shorter value throws
        // here, which the generic catch in sendBalanceQuery reports as the other-code error.
        String balance1 = additionalAmount.substring(additionalAmount.length() - 12, additionalAmount.length());
        AppLogger.info("balance1=" + balance1);
        return "￥" + String.format("%.2f", Double.parseDouble(balance1) / 100);
    }

    /**
     * 初始化界面
     */
    private void initViews() {
        // Lookups are repeated after every setContentView, since showFailedPage inflates the
        // layout again and old references would point at detached views.
        balanceRelativeIngLayout = (RelativeLayout) findViewById(R.id.balance_ing_layout);
        resultLayout = (RelativeLayout) findViewById(R.id.balance_result_layout);
        countdownText = (TextView) findViewById(R.id.second_change);
        resultText = (TextView) findViewById(R.id.transaction_result);
        backButton = (Button) findViewById(R.id.result_back);
        // Leaving the result page returns to UINavi in TOOL entry mode and finishes this activity
        // so it is not left on the back stack.
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ME11BalanceQuery.this, UINavi.class);
                AppContext.entryMode = EntryMode.TOOL;
                ME11BalanceQuery.this.startActivity(intent);
                ME11BalanceQuery.this.finish();
            }
        });
    }

    /**
     * 开始查询
     */
    private void startQuery() {
        // The network is checked before the reader connection; if either check fails the failure
        // page is shown at once and no timer or worker thread is started.
        if (AppUtils.isNetworkAvailable(this)) {
            // 判断设备是否已连接
            if (AppContext.deviceConnected) {
                timer = new BalanceCountdown(60000, 1000);
                timer.start();

                tradingInProgress = true;
                new Thread() {
                    public void run() {
                        try {
                            sendBalanceQuery();
                        } catch (Exception e) {
                            // sendBalanceQuery catches its own exceptions, so this only reports
                            // something escaping those handlers, with the T28 tag in the
                            // device-call error text.
                            HandlerUtil.sendMessage(handler, -1,
                                    getString(R.string.error_call_dev, ":T28"));
                        }
                    }
                }.start();
            } else {
                tradingInProgress = false;
                showFailedPage(getString(R.string.device_out));
            }
        } else {
            tradingInProgress = false;
            showFailedPage(getString(R.string.network_not_connected));
        }
    }

    /**
     * 展示错误页面
     *
     * @param message 错误文案
     */
    private void showErrorAndStop(String message) {
        tradingInProgress = false;
        timer.cancel();
        showFailedPage(message);
    }

    /**
     * 展示查询结果
     */
    private void showResult() {
        tradingInProgress = false;
        timer.cancel();
        showResultPage();
    }

    private void showFailedPage(String msg) {
		// Inflates balance_query again and re-runs initViews, so this works whichever layout is
		// current; the result text is the message wrapped in the balance_failed string.
		setContentView(R.layout.balance_query);
		initViews();

		balanceRelativeIngLayout.setVisibility(View.INVISIBLE);
		resultLayout.setVisibility(View.VISIBLE);
		String info = getResources().getString(R.string.balance_failed, msg);

		resultText.setText(info);
		resultText.setTextColor(getResources().getColor(R.color.black));

	}

    private void showResultPage() {
        // Switches to a separate result layout, so the fields set by initViews no longer refer to
        // visible views from here on.
        setContentView(R.layout.balance_query_result);
        TextView title = (TextView) findViewById(R.id.main_head_title);
        title.setText(getString(R.string.yecx_result_title));

        TextView balanceAmountTextView = (TextView) findViewById(R.id.balance);
        balanceAmountTextView.setText(balanceAmount);

        // The time shown is the phone's clock when the result is displayed, not a time taken from
        // the reply.
        SimpleDateFormat oldDateFmtOrder = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        TextView balanceTimeTextView = (TextView) findViewById(R.id.balance_time);
        Date date = new Date();
        String currentDate = oldDateFmtOrder.format(date);
        balanceTimeTextView.setText(currentDate);

        TextView balanceCardNoTextView = (TextView) findViewById(R.id.balance_cardno);
        balanceCardNoTextView.setText(AppContext.cardNo);

        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);

        findViewById(R.id.balance_return).setOnClickListener(this);
    }

    @Override
    public String generateMac(String organization) {
		// Clears the failure flag from a previous call before asking the reader, so only this
		// request's outcome can end the wait early.
		macFailed = false;
		AppContext.me11Controller.adGetMAC(organization, new GetMACListener() {

			@Override
			public void result(String mac, int code) {
				if (code == 0) {
					ME11BalanceQuery.this.mac = mac;
					AppLogger.info("get mac:" + ME11BalanceQuery.this.mac);
				} else {
					AppLogger.info("计算mac失败:" + AppContext.errorMessages.getMessage(code, ErrorCategory.NL));
					macFailed = true;
				}
			}
		});
		String result = null;
		int i = 0;
		// Polls every 200 ms; i grows only on polls with no new value, so after 101 empty polls,
		// about 20 seconds, null is returned. An interrupted sleep does not count as a poll.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				AppLogger.info("sleep oldMac" + mac + ",mac:" + lastMac);
				if (macFailed) {
					break;
				}
				// A MAC equal to lastMac is the previous request's value still held in the field,
				// so it counts as not yet arrived; only a differing value is accepted and
				// remembered.
				if (this.mac == null || this.mac.equals(lastMac)) {
					i++;
				} else {
					lastMac = this.mac;
					result = this.mac;
					break;
				}
			} catch (InterruptedException e) {
			}
		}
		AppLogger.info("generate mac: " + result);

		// If no new MAC arrives in time, this returns null.
		return result;
	}

    public void sendBalanceQuery() {

        // Entry mode depends on card type and on whether pinBlock equals the sixteen-F value: that
        // value gives 022 or 052 with no PIN fields, anything else gives 021 or 051 plus PIN block
        // and security control info. Other card types get no entry mode.
        UnionPayBean unionPayBean = new UnionPayBean();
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

            // Only chip cards add PAN, expiry, card sequence number and field55 chip data, plus
            // fixed network, terminal ability and card condition codes.
            unionPayBean.setPan(AppContext.pan);
            unionPayBean.setDateExpiration(AppContext.expiryDate);
            unionPayBean.setCardSequenceNumber(AppContext.cardSequenceNumber);
            unionPayBean.setICSystemRelated(AppContext.field55);
            unionPayBean.setNetMngInfoCode("000");
            unionPayBean.setTerminalAbility("5");
            unionPayBean.setCardConditionCode("0");
        }

        unionPayBean.setProcessCode("310000");
        unionPayBean.setSystemsTraceAuditNumber(AppContext.traceNo);
        unionPayBean.setPosConditionCode("00");
        unionPayBean.setTrack2(AppContext.track2);
        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalId());
        unionPayBean.setCardAcceptorId(AppContext.getMerchantId());
        unionPayBean.setCurrencyCode("156");
        unionPayBean.setMsgTypeCode("01");
        unionPayBean.setBatchNo(AppContext.batchNo);
        unionPayBean.setOperator("01 ");


        Iso8583Message iso8583Message = new Iso8583Message();
        iso8583Message.setBean(unionPayBean);
        iso8583Message.setType(TransactionType.BALANCE);

        try {
            // pack and ResponseParser.parse both receive this activity as MacProvider; a
            // MacException from either is mapped to -6 or -7 below.
            byte[] sendData = MessagePacker.pack(iso8583Message, this);

            TransRequest transRequest = new TransRequest();
            transRequest.account = AppContext.getAccount();
            transRequest.terminalSn = AppContext.getTerminalSn();
            transRequest.appVersion = AppContext.getAppVersion();
            transRequest.sessionKey = AppContext.getSessionKey();
            transRequest.key = AppContext.getLoginKey();
            transRequest.setData(sendData);


            BalanceSearchTask balanceSearchTask = new BalanceSearchTask();
            // execute returns the reply directly, so this worker thread waits for the round trip
            // while the countdown keeps running on the main thread.
            ResponseTransBean responseTransBean = balanceSearchTask.execute(transRequest);

            // Tag "00" means an ISO reply came back to parse; its response code then decides
            // between showing the balance and a message looked up in the BALANCE error category.
            if ("00".equals(responseTransBean.tag)) {
                UnionPayBean parseUnionPayBean = ResponseParser
                        .parse(responseTransBean.isoMessage, ME11BalanceQuery.this);

                responseCode = parseUnionPayBean.getResponseCode();

                if ("00".equals(responseCode)) {
                    balanceAmount = formatBalance(parseUnionPayBean.getAdditionalAmount());
                    HandlerUtil.sendMessage(handler, 0);
                } else {
                    String errorMessage = AppContext.errorMessages.getMessage(responseCode, ErrorCategory.BALANCE);
                    HandlerUtil.sendMessage(handler, -1, errorMessage);
                }
            } else if ("01".equals(responseTransBean.tag)
                    || "02".equals(responseTransBean.tag)) {
                // Tags 01 and 02 are both shown as the phone MAC error, tag 10 as a timeout, and
                // any other tag as the generic other-code error.
                HandlerUtil.sendMessage(handler, -1,
                        getString(R.string.error_phone_mac));
            } else if ("10".equals(responseTransBean.tag)) {
                HandlerUtil.sendMessage(handler, -1,
                        getString(R.string.error_trade_time_out));
            } else {
                HandlerUtil.sendMessage(handler, -1,
                        getString(R.string.error_other_code));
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

	@Override
	public void onClick(View v) {
		// Both controls act like the back button from initViews: return to UINavi in TOOL mode and
		// finish.
		switch (v.getId()) {
		case R.id.balance_return: {
			Intent intent = new Intent(ME11BalanceQuery.this, UINavi.class);
			AppContext.entryMode = EntryMode.TOOL;
			startActivity(intent);
			finish();
			break;
		}
		case R.id.main_head_back:
			Intent intent = new Intent(ME11BalanceQuery.this, UINavi.class);
			AppContext.entryMode = EntryMode.TOOL;
			startActivity(intent);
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
        // Cancelling the timer keeps onFinish from calling showFailedPage on a destroyed activity;
        // the handler reference is dropped as well.
        handler = null;
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed and do nothing on this screen.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

            return true;
        }

	    if (KeyEvent.KEYCODE_BACK == keyCode) {
	        // Back is refused with a toast until tradingInProgress is cleared, so the user cannot
	        // leave while the worker thread waits on the reply.
	        if (tradingInProgress) {
	            AppUtils.showToast(ME11BalanceQuery.this, getString(R.string.trading));
	        } else {
	            Intent intent = new Intent(ME11BalanceQuery.this, UINavi.class);
	            AppContext.entryMode = EntryMode.TOOL;
	            startActivity(intent);
	            finish();
	        }
	    } else {
	        return super.onKeyDown(keyCode, event);
	    }
	    return true;
    }

    class BalanceCountdown extends CountDownTimer {

        public BalanceCountdown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // On timeout the flag is cleared and the failure page shown, but the worker thread is
            // not stopped, so a later handler message can still replace this page.
            countdownText.setText("0");
            tradingInProgress = false;
            if (timer != null) {
                timer.cancel();
            }
            showFailedPage(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Whole seconds left, truncated by integer division; 42,700 ms left shows "42".
            long countdownVal = millisUntilFinished / 1000;
            countdownText.setText(countdownVal + "");
        }
    }

}
