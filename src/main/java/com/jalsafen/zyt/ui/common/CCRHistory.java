/*
 * Shows the repayment records of the card selected in AppContext.cardNo and lets the user start a
 * repayment for that card. onResume takes a snapshot of the card number and loads records from the
 * network, the per-card cache, or both. The handler's message 0 then binds historyList to a new
 * adapter and rewrites the cache. The repay button checks the card type through GetCardInfoTask on
 * a worker thread and opens amount entry only for debit or credit cards. historyList and
 * requesting are shared between the worker threads and the handler.
 */
package com.jalsafen.zyt.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.utils.phone.client.GetCardInfoTask;
import com.jalsafen.utils.phone.error.CommException;
import com.jalsafen.utils.model.Account;
import com.jalsafen.utils.model.request.CardInfoRequest;
import com.jalsafen.utils.phone.response.ResponseCardInfoBean;
import com.jalsafen.utils.parse.JsonParser;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.adptr.lists.RecordListAdapter;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.AppUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CCRHistory extends Activity {
    /**
     * Reset in onResume; the card number is appended for each entry, so operator "OP1" and card
     * "1234" use the key "OP1ccpbhistory1234".
     */
    protected static String historyCacheKey = AppContext.getOperatorCode() + "ccpbhistory";
    private ImageView backButton;
    private TextView titleView;
    private Button repayButton;
    private ListView listView;
    private RecordListAdapter adapter;
    private List<Account> historyList;
    /**
     * Taken from AppContext.cardNo in onResume; the handler compares each reply's card number with
     * it, so records of another card are never shown.
     */
    private String currentCardNo;
    /**
     * Set before a loadHistory thread starts and cleared by every handler message, so overlapping
     * history loads are skipped.
     */
    private boolean requesting = false;

    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Every message, including failure code 1, which falls to default, clears requesting
            // and dismisses the progress dialog.
            requesting = false;
            AppUtils.dismissProgress();
            switch (msg.what) {
                case 0: {
                    // Network replies carry the card number they loaded in msg.obj; cache replies
                    // from onResume carry null and pass straight through.
                    if (msg.obj != null && !msg.obj.equals(currentCardNo)) {
                        // Records of a card that is no longer shown; load the current card.
                        loadHistory(currentCardNo);
                        break;
                    }
                    // The global history-updated flag is cleared only when the records shown
                    // belong to the card that was updated.
                    if (AppContext.historyUpdatedCardNo.equals(currentCardNo)) {
                        AppContext.historyUpdated = false;
                    }
                    // A new adapter is built for every reply, and the same list is cached under
                    // the key for this card.
                    adapter = new RecordListAdapter(CCRHistory.this, historyList, currentCardNo);
                    listView.setAdapter(adapter);
                    AppUtils.saveCache(CCRHistory.this, historyCacheKey + currentCardNo, historyList);

                    break;
                }
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ccp_record_layout);
        titleView = (TextView) findViewById(R.id.main_head_title);
        repayButton = (Button) findViewById(R.id.repay_bt);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        backButton = (ImageView) findViewById(R.id.main_head_back);
        TextView tv = (TextView) findViewById(R.id.bankname_tv);

        tv.setText(AppContext.bankName);
        titleView.setText(getString(R.string.repay_record));
        repayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                checkCard();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        listView = (ListView) findViewById(R.id.ccp_record_lv);
    }

    /**
     * 查询卡信息, 可用时进入还款金额页面
     */
    private void checkCard() {
        // GetCardInfoTask runs synchronously on the worker thread. A resultCode of "00" means
        // success, and cardType then follows the same "Y", "YB" and "D" mapping as in CCPBMain,
        // whose check instead uses "true". Codes "30", "31" and all others clear the selected card
        // and show their own messages.
        final boolean networkReachable = AppUtils.isNetworkAvailable(this);
        if (networkReachable) {
            AppUtils.showProgress(this);
            new Thread() {
                @Override
                public void run() {
                    //构建参数
                    final CardInfoRequest request = new CardInfoRequest();
                    request.clientId = AppContext.getClientId();
                    request.signKey = AppContext.getSignKey();
                    request.clientToken = AppContext.getClientToken();
                    request.operatorCode = AppContext.getOperatorCode();
                    request.key = AppContext.getLoginKey();
                    request.setCardInfo(AppContext.cardNo, 0);//设置卡号

                    GetCardInfoTask task = new GetCardInfoTask();
                    try {
                        final ResponseCardInfoBean cardInfo = task.execute(request);
                        AppLogger.info(cardInfo.toString());
                        if ("00".equals(cardInfo.resultCode)) {//请求成功
                            if ("Y".equals(cardInfo.cardType)) {//借记卡

                                AppContext.isCreditCard = false;//借记卡标识
                                AppContext.bankName = cardInfo.bankName;
                                startActivity(new Intent(CCRHistory.this, CCPBInputAmount.class));

                            } else if ("YB".equals(cardInfo.cardType)) {//贷记卡

                                AppContext.isCreditCard = true;//贷记卡标识
                                AppContext.bankName = cardInfo.bankName;
                                startActivity(new Intent(CCRHistory.this, CCPBInputAmount.class));

                            } else if ("D".equals(cardInfo.cardType)) {//贷记卡, 请刷卡

                                AppContext.cardNo = "";
                                AppContext.bankName = "";
                                AppUtils.showToast(CCRHistory.this, getString(R.string.please_swip_creditcard));
                            } else {//不支持的卡
                                AppContext.cardNo = "";
                                AppContext.bankName = "";
                                AppUtils.showToast(CCRHistory.this, getString(R.string.not_support_bank));
                            }
                        } else if ("30".equals(cardInfo.resultCode)) {//规则不匹配

                            AppContext.cardNo = "";
                            AppContext.bankName = "";
                            AppUtils.showToast(CCRHistory.this, getString(R.string.regist_bank_card_rules));

                        } else if ("31".equals(cardInfo.resultCode)) {

                            AppContext.cardNo = "";
                            AppContext.bankName = "";
                            AppUtils.showToast(CCRHistory.this, getString(R.string.error_final_server));

                        } else {
                            AppContext.cardNo = "";
                            AppContext.bankName = "";
                            AppUtils.showToast(CCRHistory.this, getString(R.string.get_card_error));
                        }

                    } catch (CommException e1) {
                        // Communication errors get the shared error display; any other exception
                        // shows the card error text with the suffix "E1".
                        AppContext.cardNo = "";
                        AppContext.bankName = "";
                        AppUtils.showCommError(CCRHistory.this);
                    } catch (Exception e) {
                        AppContext.cardNo = "";
                        AppContext.bankName = "";
                        AppUtils.showToast(CCRHistory.this, getString(R.string.get_card_error) + "E1");
                    } finally {
                        // Runs on every path, so the progress dialog shown before the thread
                        // started is always dismissed.
                        AppUtils.dismissProgress();
                    }
                }
            }.start();


        } else {
            AppUtils.showToast(this, getString(R.string.network_not_connected));
        }
    }

    /**
     * 加载历史交易记录
     *
     * @param cardNo 卡号
     */
    private void loadHistory(final String cardNo) {

        // The progress dialog is shown even when a load is already pending and this call starts
        // nothing; the reply always uses code 0 with the requested card number as msg.obj.
        final boolean networkReachable = AppUtils.isNetworkAvailable(this);
        if (!networkReachable) {//网络不可用
            AppUtils.showToast(this, getString(R.string.network_not_connected));
        } else {
            AppUtils.showProgress(this);
            if (!requesting) {
                requesting = true;
                new Thread() {

                    public void run() {
                        try {
                            //生成请求参数(签名)
                            Map<String, String> reqMap = new HashMap<String, String>();
                            reqMap.put("customerNo", AppContext.getCustomerNo());
                            reqMap.put("posCati", AppContext.getPosCati());
                            reqMap.put("pan", cardNo);
                            String reqUrl = HttpClient.postSigned(reqMap, AppContext.getSignKey(),
                                    "https://app.cardpay.example/customerapp/payback/getPayBackRecord");
                            // Assigned on the worker thread before the message is sent, because
                            // the handler reads historyList from the field.
                            historyList = JsonParser.parsePayBackRecords(reqUrl);

                            //发送消息
                            handler.obtainMessage(0, cardNo).sendToTarget();

                        } catch (Exception e) {
                            AppUtils.showToast(CCRHistory.this, getString(R.string.get_repayhistory_failed));
                            // Code 1 has no case in the handler, so it only clears requesting and
                            // the progress dialog.
                            HandlerUtil.sendEmpty(handler, 1);
                        }
                    }

                }.start();
            }
        }
    }

    @Override
    protected void onPause() {
        AppUtils.dismissProgress();
        super.onPause();
    }

    @Override
    protected void onResume() {
        currentCardNo = AppContext.cardNo;
        historyCacheKey = AppContext.getOperatorCode() + "ccpbhistory";
        // This first call sets requesting, so the later loadHistory calls in this method return
        // without a new request while it is pending, unless this call did not start one.
        loadHistory(currentCardNo);

        AppLogger.info("==" + AppContext.historyUpdatedCardNo.equals(currentCardNo));
        // When the history of the card shown was updated, only the network is used. Otherwise a
        // cached list is shown through message 0 as soon as it is handled, and the network reply
        // from the call above replaces it when it arrives.
        if (AppContext.historyUpdated) {
            if (AppContext.historyUpdatedCardNo.equals(currentCardNo)) {
                loadHistory(currentCardNo);
            } else {
                // readCache returns null when nothing is stored for this operator and card, and
                // that case falls back to the network.
                historyList = (List<Account>) AppUtils.readCache(this, historyCacheKey + currentCardNo);
                if (historyList != null) {
                    AppLogger.info("update payback history size:" + historyList.size());
                    handler.sendEmptyMessage(0);
                } else {
                    loadHistory(currentCardNo);
                }
            }
        } else {

            historyList = (List<Account>) AppUtils.readCache(this, historyCacheKey + currentCardNo);
            if (historyList != null) {
                AppLogger.info("update payback history size:" + historyList.size());
                handler.sendEmptyMessage(0);
            } else {
                loadHistory(currentCardNo);
            }
        }
        super.onResume();
    }

}
