/*
 * Shows the merchant's account summary: name, balance, today's transaction amount and count, and
 * the last payment text. loadAccountInfo posts customer number, OS type and an optional push id
 * with the login key on a worker thread. It parses the reply into an AccountInfo and hands it, or
 * an ApiException, to a main-thread Handler through HandlerUtil. The handler clears the loading
 * flag, the progress dialog and the swipe spinner before showing the data or routing the error.
 * Loading runs on every onResume and each pull-to-refresh, and the loading flag drops requests
 * made while one is running.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.utils.model.AccountInfo;
import com.jalsafen.utils.parse.ResponseParser;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;

import java.util.HashMap;
import java.util.Map;

public class UIMyAccount extends Activity implements SwipeRefreshLayout.OnRefreshListener {


    private SwipeRefreshLayout refreshLayout;


    private TextView merchantName;

    private TextView balanceText;

    private TextView todayAmountText;

    private TextView todayCountText;

    private TextView lastPayText;

    /**
     * True while a request is running; set in loadAccountInfo and cleared only in the handler.
     */
    private boolean loading = false;

    private void initViews() {


        TextView title = (TextView) findViewById(R.id.main_head_title);
        title.setText(R.string.tab_title_main);

        balanceText = (TextView) findViewById(R.id.account_balance);

        this.lastPayText = (TextView) findViewById(R.id.last_pay_content_01);
        todayAmountText = (TextView) findViewById(R.id.trans_amount_33);
        todayCountText = (TextView) findViewById(R.id.trans_num_34);
        merchantName = (TextView) findViewById(R.id.merchant_name_84);


        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_ly_001);


        refreshLayout.setOnRefreshListener(this);

        // Spinner colors alternate between the gray background and white.
        refreshLayout.setColorScheme(R.color.gray_bg, R.color.white, R.color.gray_bg, R.color.white);


    }

    /**
     * Runs on the main thread with the parsed summary. A non-empty merchant name from the server
     * is saved to AppContext; an empty one is replaced by the stored name and customer number, so
     * a reply without a name still shows the last known merchant.
     */
    private void updateAccount(AccountInfo info) {


        // fall back to the locally stored merchant when the server sends none
        if (!TextUtils.isEmpty(info.merchantName)) {
            AppContext.setMerchantName(UIMyAccount.this, info.merchantName);
        } else {
            info.merchantName = AppContext.getMerchantName();
            info.customerNo = AppContext.getCustomerNo();
        }

        merchantName.setText(info.merchantName);
        // Balance, amount and count are each formatted through a string resource that takes the
        // value as its format argument.
        balanceText.setText(getString(R.string.sm_text02, info.balance));
        todayAmountText.setText(getString(R.string.sm_trans_today_amount_number,
                info.todayAmount));
        todayCountText.setText(getString(R.string.sm_trans_today_sum_number,
                info.todayCount));
        this.lastPayText.setText(info.lastPayText);

    }


    /**
     * what 773 carries an AccountInfo and what 32 an ApiException; these are the only two codes
     * handled.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {


            loading = false;
            AppUtils.dismissProgress();
            refreshLayout.setRefreshing(false);

            switch (msg.what) {
                case 773:

                    updateAccount((AccountInfo) msg.obj);
                    break;


                case 32:
                    ApiException final_err = (ApiException) msg.obj;

                    // Codes 774 and 838 both go to HandlerUtil.handleSessionError; any other code
                    // goes to AppUtils.handleError first, and the exception message is shown as a
                    // toast only when that returns false.
                    if (final_err.getCode() == 774) {

                        HandlerUtil.handleSessionError(UIMyAccount.this, final_err);

                    } else if (final_err.getCode() == 838) {

                        HandlerUtil.handleSessionError(UIMyAccount.this, final_err);
                    } else {
                        if (!AppUtils.handleError(UIMyAccount.this, final_err)) {
                            AppUtils.showToast(UIMyAccount.this, final_err.getMessage());
                        }
                    }
                    break;
            }
        }

        ;
    };

    private void loadAccountInfo() {


        // Without network no handler message will come, so the spinner is stopped here.
        if (!AppUtils.isNetworkAvailable(UIMyAccount.this)) {
            AppUtils.showToast(UIMyAccount.this,
                    getString(R.string.no_net_conn));
            refreshLayout.setRefreshing(false);
            return;
        }
        // A second request while loading returns early; the spinner started by the swipe stays
        // until the running request's message clears it.
        if (loading)
            return;
        AppUtils.showProgress(this);
        loading = true;

        new Thread() {
            public void run() {


                try {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("customerNo", AppContext.getCustomerNo());
                    params.put("osType", "ANDROID");

                    // pushId is sent only when one is stored.
                    if (!TextUtils.isEmpty(AppContext.getPushId())) {
                        params.put("pushId", AppContext.getPushId());
                    }

                    // The login key goes with the request, and the reply is parsed directly into
                    // an AccountInfo.
                    AccountInfo info = ResponseParser.parseCustomerSummary(HttpClient.post(params, AppContext.getLoginKey(), "https://app.payservice.example/customerapp/user/getindexinfo"));

                    HandlerUtil.sendMessage(handler, 773, info);

                } catch (ApiException e) {

                    HandlerUtil.sendMessage(handler, 32, e);
                } catch (Exception e) {
                    AppLogger.error("final err,", e);

                    // Non-API failures are wrapped in a new ApiException with code 35, so the
                    // handler deals with a single error type.
                    HandlerUtil.sendMessage(handler, 32, new ApiException(35));


                }


            }
        }.start();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.my_account);
        initViews();
    }

    @Override
    protected void onPause() {
        // The progress dialog is hidden when leaving; a running request continues and its message
        // still reaches the handler.
        AppUtils.dismissProgress();
        super.onPause();
    }

    @Override
    public void onRefresh() {
        loadAccountInfo();
    }

    /**
     * Reloads on every return to the screen, including the first showing after onCreate, which
     * relies on initViews having already run.
     */
    @Override
    protected void onResume() {


        loadAccountInfo();

        super.onResume();
    }
}
