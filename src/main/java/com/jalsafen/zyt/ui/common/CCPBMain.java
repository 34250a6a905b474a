/*
 * Shows the user's bound repayment cards and the actions for each one. Each onResume refetches the
 * card list on a worker thread, and the main-thread handler then builds one row per card and
 * caches the list under an operator-specific key. Tapping a row action first copies that row's
 * card number and bank name into AppContext. The action then opens the history screen, asks to
 * delete the card (a successful delete reloads the list), or checks the card with the server
 * before opening amount entry. Worker threads reply only through handler codes: 0 for a loaded
 * list, 2 for a delete result, 4098 for a card check and 4099 for a failed check.
 */
package com.jalsafen.zyt.ui.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.utils.phone.model.BoundCard;
import com.jalsafen.utils.phone.model.ResultBean;
import com.jalsafen.utils.phone.response.ResponseCardInfoBean;
import com.jalsafen.utils.parse.ResponseParser;
import com.jalsafen.utils.parse.JsonParser;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.ui.UINavi;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.constant.DeviceType;
import com.jalsafen.zyt.util.constant.EntryMode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 信用卡管理主页面
 *
 */
public class CCPBMain extends Activity implements View.OnClickListener {

    /**
     * Refreshed in onResume, so the key uses the operator code current at that moment; the
     * bound-card list is cached under it.
     */
    private static String cacheKey = AppContext.getOperatorCode() + "bindcc";

    //页面布局相关组件
    private ImageView backIcon;
    private RelativeLayout addCardLayout;
    /**
     * showCards reassigns these for every inflated row, so afterwards they point at the views of
     * the last row built; recordLayout is also first set in onCreate.
     */
    private RelativeLayout historyLayout, deleteLayout, recordLayout;

    //请求卡列表成功后的响应集合
    private List<BoundCard> cardList;

    /**
     * Set to true only by loadBoundCards and deleteCard(String) before their thread starts, and
     * cleared by every handler message, so a second list load or delete is not started while one
     * is pending; checkBankCard never sets it, but its reply still clears it.
     */
    private boolean requesting = false;
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        // Runs on the main thread, so all view updates and activity starts happen here; every
        // message, including the -1 failure code that falls to default, first dismisses the
        // progress dialog and clears requesting.
        @Override
        public void handleMessage(Message msg) {
            AppUtils.dismissProgress();
            requesting = false;
            switch (msg.what) {

                // A resultCode of "true" means the check succeeded, and cardType then decides the
                // outcome: "Y" and "YB" both record the bank and open CCPBInputAmount, differing
                // only in isCreditCard. "D" and any other value clear the selected card and show a
                // message.
                case 4098: {//判断卡的类别(借记或贷记)
                    final ResponseCardInfoBean bean = (ResponseCardInfoBean) msg.obj;
                    if ("true".equals(bean.resultCode)) {
                        if ("Y".equals(bean.cardType)) {//借记卡
                            AppContext.isCreditCard = false;
                            AppContext.bankName = bean.bankName;
                            startActivity(new Intent(CCPBMain.this, CCPBInputAmount.class));
                        } else if ("YB".equals(bean.cardType)) {//贷记卡
                            AppContext.isCreditCard = true;
                            AppContext.bankName = bean.bankName;
                            startActivity(new Intent(CCPBMain.this, CCPBInputAmount.class));
                        } else if ("D".equals(bean.cardType)) {//请刷卡获取卡类型
                            AppContext.cardNo = "";
                            AppContext.bankName = "";
                            AppUtils.showToast(CCPBMain.this, getString(R.string.please_swip_creditcard));
                        } else {
                            AppContext.cardNo = "";
                            AppContext.bankName = "";
                            AppUtils.showToast(CCPBMain.this, getString(R.string.not_support_bank));
                        }
                    } else {
                        AppUtils.showToast(CCPBMain.this, bean.message);
                    }

                    break;
                }

                // Sent only when the check thread throws; the selection is cleared and the message
                // carries the suffix "F1", which tells it apart from the list-load error text.
                case 4099: {

                    AppContext.cardNo = "";
                    AppContext.bankName = "";
                    AppUtils.showToast(CCPBMain.this, getString(R.string.get_card_error) + "F1");
                    break;
                }

                // loadBoundCards assigns cardList before sending this code, so the field already
                // holds the fresh list here; the cache is written only on this success path.
                case 0: {
                    AppContext.refreshBindCards = false;
                    AppContext.refreshCardList = false;
                    showCards(cardList);
                    AppUtils.saveCache(CCPBMain.this, cacheKey, cardList);
                    break;
                }
                // requesting was already cleared above, so the reload started here is not skipped
                // as a duplicate of the finished delete.
                case 2: {
                    ResultBean bean = (ResultBean) msg.obj;
                    if ("true".equals(bean.result)) {//删除成功,重新获取绑卡列表
                        loadBoundCards();
                    } else {
                        AppUtils.showToast(CCPBMain.this, bean.message);
                    }
                    break;
                }
                default:
                    break;
            }
        }

    };

    /**
     * 删除绑定银行卡
     *
     * @param cardNo 卡号
     */
    private void deleteCard(final String cardNo) {

        // The progress dialog is shown before the requesting check; the card number is captured by
        // the worker thread, and the result always comes back as code 2.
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
                            reqMap.put("posCati", AppContext.getBindingPosCati());
                            reqMap.put("pan", cardNo);

                            // The three parameters are signed with the session sign key, and the
                            // returned string is parsed into a ResultBean whose result field is
                            // compared with "true" in the handler.
                            String reqUrl = HttpClient.postSigned(reqMap, AppContext.getSignKey(),
                                    "https://app.cardpay.example/customerapp/cardBind/deleteCardBind");
                            ResultBean bean = ResponseParser.parseResult(reqUrl);

                            HandlerUtil.send(handler, 2, bean);

                        } catch (Exception e) {
                            // The failure path sends code -1, which only dismisses progress and
                            // clears requesting in the handler.
                            AppUtils.showToast(CCPBMain.this, getString(R.string.get_repayhistory_failed));
                            HandlerUtil.sendEmpty(handler, -1);
                        }
                    }

                }.start();
            }
        }

    }

    /**
     * Empties the container and inflates one ccpoperate row per card; an empty list leaves the
     * container empty. Each of the three action views is tagged "cardNo,bankName", which onClick
     * later splits apart. For example, card "1234" with bank "ABC" is tagged "1234,ABC", which
     * gives str[0] "1234" and str[1] "ABC".
     */
    private void showCards(List<BoundCard> list) {

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        LinearLayout ll = (LinearLayout) findViewById(R.id.ccpoperate_ll);
        ll.removeAllViews();
        LinearLayout lRealContent;
        BoundCard card;
        for (int i = 0; i < list.size(); i++) {
            card = list.get(i);
            lRealContent = (LinearLayout) layoutInflater.inflate(R.layout.ccpoperate, null);
            historyLayout = (RelativeLayout) lRealContent.findViewById(R.id.ccphistory_rl);
            deleteLayout = (RelativeLayout) lRealContent.findViewById(R.id.deletecard_rl);
            recordLayout = (RelativeLayout) lRealContent.findViewById(R.id.ccp_record_rl);
            TextView bankName = (TextView) lRealContent.findViewById(R.id.bank_name);
            bankName.setText(card.bankName);
            TextView tw = (TextView) lRealContent.findViewById(R.id.ccp_no_tv);
            tw.setText(AppUtils.formatCardNo(card.cardNo));
            historyLayout.setTag(card.cardNo + "," + card.bankName);
            deleteLayout.setTag(card.cardNo + "," + card.bankName);
            recordLayout.setTag(card.cardNo + "," + card.bankName);
            historyLayout.setOnClickListener(this);
            deleteLayout.setOnClickListener(this);
            recordLayout.setOnClickListener(this);

            ll.addView(lRealContent);

        }

    }

    /**
     * 刷卡前判断该卡能不能刷
     */
    private void checkBankCard() {
        // Sends the card number that onClick stored in AppContext.cardNo, with businessType "0".
        // The reply comes back as code 4098 and any exception as 4099; unlike the other two
        // requests it does not check or set requesting.
        final boolean networkReachable = AppUtils.isNetworkAvailable(this);
        if (!networkReachable) {//网络不可用
            AppUtils.showToast(this, getString(R.string.network_not_connected));
        } else {
            AppUtils.showProgress(this);
            new Thread() {
                public void run() {
                    try {
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("operatorCode", AppContext.getOperatorCode());
                        map.put("businessType", "0");
                        map.put("bankCardNo", AppContext.cardNo);
                        String loginUrl = HttpClient.postSigned(map, AppContext.getSignKey(),
                                "https://app.cardpay.example/customerapp/bankCard/bankCardNoCheck");
                        final ResponseCardInfoBean bean = ResponseParser.parseCardInfo(loginUrl);
                        //发送查询结果
                        HandlerUtil.send(handler, 4098, bean);

                    } catch (Exception e) {
                        //发送获取信息异常
                        HandlerUtil.sendEmpty(handler, 4099);
                    }
                }
            }.start();
        }
    }

    /**
     * 加载绑定银行卡信息
     */
    private void loadBoundCards() {

        // Called from onResume and after a successful delete. No progress dialog is shown, and the
        // call returns without a request when requesting is already true.
        final boolean networkReachable = AppUtils.isNetworkAvailable(this);
        if (!networkReachable) {//网络不可用
            AppUtils.showToast(this, getString(R.string.network_not_connected));
        } else {
            if (!requesting) {
                requesting = true;
                new Thread() {

                    public void run() {
                        try {
                            //生成请求参数(签名)
                            Map<String, String> reqMap = new HashMap<String, String>();
                            reqMap.put("customerNo", AppContext.getCustomerNo());
                            reqMap.put("posCati", AppContext.getPosCati());

                            String reqUrl = HttpClient.postSigned(reqMap, AppContext.getSignKey(),
                                    "https://app.cardpay.example/customerapp/payback/getCardBindding");
                            // The parsed list is published through the activity field before
                            // message 0 is sent, because the handler reads cardList rather than
                            // the message.
                            List<BoundCard> cardList = JsonParser.parseBoundCards(reqUrl);

                            CCPBMain.this.cardList = cardList;
                            AppLogger.info(CCPBMain.this.cardList.size() + "");
                            HandlerUtil.sendEmpty(handler, 0);

                        } catch (Exception e) {
                            // On failure the handler gets -1, so the refresh flags stay set and
                            // the cached list is left unchanged.
                            AppUtils.showToast(CCPBMain.this, getString(R.string.get_card_error));
                            HandlerUtil.sendEmpty(handler, -1);
                        }
                    }

                }.start();
            }
        }

    }

    /**
     * Shows a confirmation dialog; OK deletes AppContext.cardNo, which onClick set from the tapped
     * row's tag just before calling this.
     */
    private void deleteCard() {
        new AlertDialog.Builder(this).setTitle(R.string.sure_delete).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                deleteCard(AppContext.cardNo);

            }
        }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        }).create().show();
    }

    @Override
    public void onClick(View view) {
        // Only the row action views carry tags; the back icon and the add-card row have none, so
        // tapping them keeps the previous selection.
        if (view.getTag() != null) {//选中的卡: 卡号,银行名
            final String[] str = ((String) view.getTag()).split(",");
            AppContext.cardNo = str[0];
            AppContext.selectedPan = str[0];
            AppContext.bankName = str[1];
        }
        switch (view.getId()) {
            case R.id.addcard_rl:
                startActivity(new Intent(this, CCPBAddOneCard.class));
                break;
            case R.id.ccphistory_rl:
                startActivity(new Intent(this, CCRHistory.class));
                break;
            // Returns to UINavi in tool entry mode and closes this screen, the same as the
            // hardware back key.
            case R.id.main_head_back:
                Intent intent = new Intent(this, UINavi.class);
                AppContext.entryMode = EntryMode.TOOL;
                startActivity(intent);
                finish();
                break;

            case R.id.deletecard_rl:
                deleteCard();
                break;
            case R.id.ccp_record_rl:
                checkBankCard();
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the header and the add-card row are wired here; the per-card rows are built later
        // by showCards once the list arrives.
        setContentView(R.layout.ccpb_consume_layout2);

        ((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.tool_xykhk_title));
        addCardLayout = (RelativeLayout) findViewById(R.id.addcard_rl);
        recordLayout = (RelativeLayout) findViewById(R.id.ccp_record_rl);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        backIcon = (ImageView) this.findViewById(R.id.main_head_back);
        backIcon.setOnClickListener(this);
        addCardLayout.setOnClickListener(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key also goes to UINavi in tool entry mode, and the event is still passed to
        // super afterwards.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            Intent intent = new Intent(this, UINavi.class);
            AppContext.entryMode = EntryMode.TOOL;
            startActivity(intent);
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        AppUtils.dismissProgress();
        // For the ME11 device type, device listening is turned off while paused and turned back on
        // in onResume.
        if (AppContext.getDeviceType() == DeviceType.ME11) {
            AppContext.setDeviceListening(false, this);
        }
        super.onPause();
    }


    @Override
    protected void onResume() {
        // The key is recomputed before loading, so the list is cached under the operator code
        // current at this resume; the list is refetched on every resume so cards added on other
        // screens appear.
        cacheKey = AppContext.getOperatorCode() + "bindcc";
        loadBoundCards();
        if (AppContext.getDeviceType() == DeviceType.ME11) {
            AppContext.setDeviceListening(true, this);
        }
        super.onResume();
    }

}
