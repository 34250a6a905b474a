/*
 * Shows whether the settlement card and the credit card have passed real-name verification, as two
 * buttons, and decides what a tap on each does. Each resume or new intent calls fetchAuthInfo,
 * which runs the status request on a new thread, parses the JSON reply into the shared authInfo
 * field and posts a message code to the handler; the handler then redraws both buttons through
 * refreshButtons on the main thread. A tap on the settlement button either sends a one-step debit
 * verification through sendDeditAuth or opens a form activity, and a tap on the credit button
 * opens RealNameAuthForCreditCard. Both forms report back through onActivityResult with request
 * code 280, and the result code there decides which button turns to success.
 */
package com.jalsafen.zyt.ui.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.model.AuthInfo;
import com.jalsafen.utils.parse.ResponseParser;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RealNameAuth extends Activity implements View.OnClickListener {
    private Button settleCardButton;
    private Button creditButton;
    /**
     * Last known status of both cards. It is written by the worker threads in fetchAuthInfo and
     * sendDeditAuth and by onActivityResult, and it is read on the main thread by the handler,
     * refreshButtons and onClick. It stays null until a fetch returns or a form result arrives.
     */
    private AuthInfo authInfo;
    /**
     * Set only by sendDeditAuth after an HTTP 200 reply. The 289 branch of the handler reads its
     * resultCode to choose the new debit status.
     */
    private AuthResponse authResponse;
    /**
     * Set before a worker thread starts and cleared in that thread's finally block and in the
     * handler. While it is true, fetchAuthInfo and sendDeditAuth only show the in-progress toast.
     */
    private boolean requesting = false;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            AppUtils.dismissProgress();
            switch (msg.what) {
                case 1090:
                case 32:
                    AppUtils.dismissProgress();
                    requesting = false;
                    // For 1090 and 32 the message carries an ApiException. Codes 1088 and 35 show
                    // its message at once. After that the exception goes to handleApiException,
                    // and if that returns false the message is also shown as a toast.
                    ApiException ex = (ApiException) msg.obj;
                    if (ex != null) {
                        if (ex.getCode() == 1088) {
                            AppUtils.showToast(RealNameAuth.this, ex.getMessage());
                        }

                        if (ex.getCode() == 35) {
                            AppUtils.showToast(RealNameAuth.this, ex.getMessage());
                        }

                        if (!AppUtils.handleApiException(RealNameAuth.this, ex)) {
                            AppUtils.showToast(RealNameAuth.this, ex.getMessage());
                        }
                    }
                    break;
                case 281:
                case 293:
                    // Codes 281 and 293 come from fetchAuthInfo for non-200 replies and gateway
                    // timeouts. Both replace authInfo with a new object marked ERROR on both
                    // sides, so refreshButtons shows the data-error text and onClick answers taps
                    // with the same error toast.
                    authInfo = new AuthInfo();
                    authInfo.debitStatus = "ERROR";
                    authInfo.creditStatus = "ERROR";
                    refreshButtons();
                    break;
                case 289:
                    AppUtils.dismissProgress();
                    requesting = false;
                    // Code 289 comes from sendDeditAuth when an ApiException is thrown, so
                    // authResponse holds the last parsed debit reply, if any. Result code 02 sets
                    // VALDTING and 03 sets FAIL. Code 05 sets MAXCOUNT, and 99 leaves the status
                    // as it was. Any other code, or no response at all, counts as FAIL.
                    if (authResponse != null) {
                        if (authResponse.resultCode.trim().equals("02")) {
                            authInfo.debitStatus = "VALDTING";
                            AppUtils.showToast(RealNameAuth.this, getResources().getString(R.string.credit_done_valdting));
                        } else if (authResponse.resultCode.trim().equals("03")) {
                            authInfo.debitStatus = "FAIL";
                            AppUtils.showToast(RealNameAuth.this, getResources().getString(R.string.settle_card_done_fail));
                        } else if (authResponse.resultCode.trim().equals("05")) {
                            authInfo.debitStatus = "MAXCOUNT";
                            AppUtils.showToast(RealNameAuth.this, getResources().getString(R.string.settle_card_done_limit_content));
                        } else if (authResponse.resultCode.trim().equals("99")) {
                            // 99：不更新状态
                        } else {
                            authInfo.debitStatus = "FAIL";
                            AppUtils.showToast(RealNameAuth.this, getResources().getString(R.string.settle_card_done_fail));
                        }
                    } else {
                        authInfo.debitStatus = "FAIL";
                        AppUtils.showToast(RealNameAuth.this, getResources().getString(R.string.settle_card_done_fail));
                    }
                    refreshButtons();
                    break;
                case 290:
                    // Code 290 follows a verified debit reply. sendDeditAuth has already set
                    // debitStatus to SUCC, so the refresh switches the settlement button to the
                    // disabled background.
                    requesting = false;
                    AppUtils.showToast(RealNameAuth.this, getResources().getString(R.string.settle_card_done_success));
                    refreshButtons();
                    break;
                case 291:
                    // Code 291 follows a successful status fetch. authInfo was replaced on the
                    // worker thread before the message was posted, so the refresh shows the new
                    // values.
                    requesting = false;
                    AppUtils.dismissProgress();
                    refreshButtons();
                    break;
            }
        }

        ;
    };

    /**
     * Reads resultMsg and resultCode from the top level, then both statuses, the phone number, the
     * ID card and the account name from the nested result object. A JSONException stops filling at
     * the first missing key, and the partly filled object is still returned. For example, a body
     * without result leaves both statuses null, so refreshButtons changes nothing and onClick
     * shows the data-error toast.
     */
    private AuthInfo parseAuthInfo(String str) {
        AuthInfo authInfo = new AuthInfo();
        try {
            JSONObject job = new JSONObject(str);
            authInfo.resultMsg = job.getString("resultMsg");
            authInfo.resultCode = job.getString("resultCode");

            JSONObject job2 = job.getJSONObject("result");
            authInfo.debitStatus = job2.getString("debitStatus");
            authInfo.creditStatus = job2.getString("creditStatus");
            authInfo.phoneNo = job2.getString("phoneNo");
            authInfo.idCard = job2.getString("IDCard");
            authInfo.bankAccountName = job2.getString("bankAccountName");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return authInfo;
    }

    /**
     * Connects the header back button and both status buttons to onClick. Button text and
     * backgrounds are left to refreshButtons.
     */
    private void initViews() {
        ((TextView) findViewById(R.id.main_head_title)).setText(R.string.real_name_auth_title);

        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);

        settleCardButton = (Button) findViewById(R.id.settle_card);
        creditButton = (Button) findViewById(R.id.credit);

        settleCardButton.setOnClickListener(this);
        creditButton.setOnClickListener(this);
    }

    /**
     * Holds the top-level fields of the debit verification reply. The result field is read as a
     * plain string, not as an object.
     */
    class AuthResponse {
        public String resultMsg;
        public String resultCode;
        public String result;

        public AuthResponse() {
        }
    }

    /**
     * Fills the fields in order and returns what it has when a JSONException is thrown. A reply
     * without result therefore still carries its resultCode into the 289 branch.
     */
    private AuthResponse parseAuthResponse(String str) {
        AuthResponse authResponse = new AuthResponse();
        try {
            JSONObject job = new JSONObject(str);
            authResponse.resultMsg = job.getString("resultMsg");
            authResponse.resultCode = job.getString("resultCode");
            authResponse.result = job.getString("result");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return authResponse;
    }

    /**
     * 根据认证状态更新两个按钮的背景和文本
     */
    @SuppressLint("NewApi")
    private void refreshButtons() {
        // Nothing changes unless both statuses are non-empty, so a single missing status leaves
        // both buttons as they were. Only SUCC uses the disabled background, and every other known
        // status uses the normal one. An unrecognised status leaves that button untouched.
        // MAXCOUNT shows the same text as UNVALDT.
        if (authInfo != null) {
            if (!TextUtils.isEmpty(authInfo.debitStatus) && !TextUtils.isEmpty(authInfo.creditStatus)) {

                // Statuses are trimmed before comparison, so surrounding whitespace from the
                // server still matches.
                if (authInfo.debitStatus.trim().equals("SUCC")) {
                    settleCardButton
                            .setBackground(getResources().getDrawable(R.drawable.real_name_btn_disable));
                    settleCardButton.setText(getResources().getString(R.string.settle_card_done_success));
                } else if (authInfo.debitStatus.trim().equals("UNVALDT")) {
                    settleCardButton
                            .setBackground(getResources().getDrawable(R.drawable.real_name_btn_normal));
                    settleCardButton.setText(getResources().getString(R.string.settle_card_done_unvaldt_new));
                } else if (authInfo.debitStatus.trim().equals("FAIL")) {
                    settleCardButton
                            .setBackground(getResources().getDrawable(R.drawable.real_name_btn_normal));
                    settleCardButton.setText(getResources().getString(R.string.settle_card_done_fail));
                } else if (authInfo.debitStatus.trim().equals("NOSUPPORT")) {
                    settleCardButton
                            .setBackground(getResources().getDrawable(R.drawable.real_name_btn_normal));
                    settleCardButton.setText(getResources().getString(R.string.settle_card_done_nosupport));
                } else if (authInfo.debitStatus.trim().equals("MAXCOUNT")) {
                    settleCardButton
                            .setBackground(getResources().getDrawable(R.drawable.real_name_btn_normal));
                    settleCardButton.setText(getResources().getString(R.string.settle_card_done_unvaldt_new));
                } else if (authInfo.debitStatus.trim().equals("VALDTING")) {
                    settleCardButton
                            .setBackground(getResources().getDrawable(R.drawable.real_name_btn_normal));
                    settleCardButton.setText(getResources().getString(R.string.credit_done_valdting));
                } else if (authInfo.debitStatus.trim().equals("ERROR")) {
                    settleCardButton
                            .setBackground(getResources().getDrawable(R.drawable.real_name_btn_normal));
                    settleCardButton.setText(getResources().getString(R.string.requesting_data_error));
                }

                // The credit button follows the same mapping, using its own strings.
                if (authInfo.creditStatus.trim().equals("SUCC")) {
                    creditButton.setBackground(getResources().getDrawable(R.drawable.real_name_btn_disable));
                    creditButton.setText(getResources().getString(R.string.credit_done_success));
                } else if (authInfo.creditStatus.trim().equals("UNVALDT")) {
                    creditButton
                            .setBackground(getResources().getDrawable(R.drawable.real_name_btn_normal));
                    creditButton.setText(getResources().getString(R.string.credit_done_unvaldt_new));
                } else if (authInfo.creditStatus.trim().equals("FAIL")) {
                    creditButton
                            .setBackground(getResources().getDrawable(R.drawable.real_name_btn_normal));
                    creditButton.setText(getResources().getString(R.string.credit_done_fail));
                } else if (authInfo.creditStatus.trim().equals("NOSUPPORT")) {
                    creditButton
                            .setBackground(getResources().getDrawable(R.drawable.real_name_btn_normal));
                    creditButton.setText(getResources().getString(R.string.credit_done_nosupport));
                } else if (authInfo.creditStatus.trim().equals("MAXCOUNT")) {
                    creditButton
                            .setBackground(getResources().getDrawable(R.drawable.real_name_btn_normal));
                    creditButton.setText(getResources().getString(R.string.credit_done_unvaldt_new));
                } else if (authInfo.creditStatus.trim().equals("VALDTING")) {
                    creditButton
                            .setBackground(getResources().getDrawable(R.drawable.real_name_btn_normal));
                    creditButton.setText(getResources().getString(R.string.credit_done_valdting));
                } else if (authInfo.creditStatus.trim().equals("ERROR")) {
                    creditButton
                            .setBackground(getResources().getDrawable(R.drawable.real_name_btn_normal));
                    creditButton.setText(getResources().getString(R.string.requesting_data_error));
                }
            }
        }
    }

    /**
     * Loads the current status of both cards on a new thread. The customer number is sent as a
     * form field and the login key as a query parameter. On HTTP 200, authInfo is replaced before
     * verifyResponse runs, so a reply that verifyResponse rejects by throwing still leaves its
     * parsed statuses in place while the handler shows the 32 error.
     */
    private void fetchAuthInfo() {
        // onResume and onNewIntent both call this. A call made while a request is running only
        // shows the in-progress toast.
        if (!requesting) {
            requesting = true;
            AppUtils.showLoading(this);
            new Thread() {
                @Override
                public void run() {
                    try {
                        HttpClient req = new HttpClient("https://api.payment.example/mes/auth/findAuthInfo", "android");
                        // 提交参数
                        List<HttpClient.FormField> fields = new ArrayList<HttpClient.FormField>();
                        fields.add(req.new FormField("customerNo", AppContext.getCustomerNo()));
                        req.setFormFields(fields);
                        // 查询参数
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("loginKey", "YOUR_LOGIN_KEY");
                        req.setQueryParams(params);
                        HttpClient.HttpResponse response = req.execute();

                        if (HttpURLConnection.HTTP_OK == response.statusCode) {
                            AppLogger.info("beginRaiseLimit, return :" + response.body);
                            authInfo = parseAuthInfo(response.body);
                            ResponseParser.verifyResponse(response.body);
                            HandlerUtil.sendMessage(handler, 291);
                        } else if (HttpURLConnection.HTTP_GATEWAY_TIMEOUT == response.statusCode) {
                            // A gateway timeout posts 293 with error 36, and the handler marks
                            // both statuses ERROR.
                            HandlerUtil.sendMessage(handler, 293, new ApiException(36));
                            requesting = false;
                        } else {
                            requesting = false;
                            HandlerUtil.sendMessage(handler, 281, new ApiException(281));
                        }
                    } catch (ApiException e) {
                        requesting = false;
                        AppLogger.error("regist, failed:", e);
                        // Request and verification errors go to the shared 32 branch. Unexpected
                        // exceptions are wrapped as error 35 first.
                        HandlerUtil.sendMessage(handler, 32, e);
                    } catch (Exception e) {
                        requesting = false;
                        AppLogger.error("final err,", e);
                        HandlerUtil
                                .sendMessage(handler, 32, new ApiException(35));
                    } finally {
                        // Cleared on every exit from run, whichever branch ran.
                        requesting = false;
                    }
                }
            }.start();
        } else {
            // 正在处理请求...
            AppUtils.showToast(RealNameAuth.this, getString(R.string.regist_ing_check_msg));
        }
    }

    /**
     * Asks the server to verify the settlement card in one step. On HTTP 200 the reply is stored
     * in authResponse, and once verifyResponse returns without throwing, debitStatus becomes SUCC
     * and 290 is posted. An ApiException from the request or from verification posts 289, whose
     * branch maps the reply code to a new status. A gateway timeout or any other HTTP status posts
     * 1090 with error 36 or 35.
     */
    private void sendDeditAuth() {
        // Reached from onClick only when debitStatus is UNVALDT, so authInfo had a value when the
        // tap was handled.
        if (!requesting) {
            requesting = true;
            AppUtils.showProgress(this);
            new Thread() {
                @Override
                public void run() {
                    try {
                        HttpClient req = new HttpClient("https://api.payment.example/mes/auth/deditAuth", "android");
                        // 提交参数
                        List<HttpClient.FormField> fields = new ArrayList<HttpClient.FormField>();
                        fields.add(req.new FormField("customerNo", AppContext.getCustomerNo()));
                        req.setFormFields(fields);
                        // 查询参数
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("loginKey", "YOUR_LOGIN_KEY");
                        req.setQueryParams(params);
                        HttpClient.HttpResponse response = req.execute();

                        if (HttpURLConnection.HTTP_OK == response.statusCode) {
                            AppLogger.info("beginRaiseLimit, return :" + response.body);
                            authResponse = parseAuthResponse(response.body);
                            ResponseParser.verifyResponse(response.body);
                            authInfo.debitStatus = "SUCC";
                            HandlerUtil.sendMessage(handler, 290);
                        } else if (HttpURLConnection.HTTP_GATEWAY_TIMEOUT == response.statusCode) {
                            requesting = false;
                            HandlerUtil.sendMessage(handler, 1090, new ApiException(36));
                        } else {
                            requesting = false;
                            HandlerUtil.sendMessage(handler, 1090, new ApiException(35));
                        }
                    } catch (ApiException e) {
                        AppLogger.error("regist, failed:", e);
                        HandlerUtil.sendMessage(handler, 289, e);
                    } catch (Exception e) {
                        AppLogger.error("final err,", e);
                        HandlerUtil
                                .sendMessage(handler, 32, new ApiException(35));
                    } finally {
                        requesting = false;
                    }
                }
            }.start();
        } else {
            // 正在处理请求...
            AppUtils.showToast(RealNameAuth.this, getString(R.string.regist_ing_check_msg));
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both form activities return with request code 280. Result 1639 marks the settlement card
        // verified and 1638 the credit card. Each sets its status to SUCC and switches its button
        // directly rather than through refreshButtons. An empty AuthInfo is created first when no
        // fetch has finished, so the other status stays null. onResume runs after this and fetches
        // the status again.
        if (requestCode == 280) {
            if (authInfo == null) {
                authInfo = new AuthInfo();
            }
            if (resultCode == 1639) {
                authInfo.debitStatus = "SUCC";
                settleCardButton.setBackground(getResources().getDrawable(R.drawable.real_name_btn_disable));
                settleCardButton.setText(getResources().getString(R.string.settle_card_done_success));
            } else if (resultCode == 1638) {
                authInfo.creditStatus = "SUCC";
                creditButton.setBackground(getResources().getDrawable(R.drawable.real_name_btn_disable));
                creditButton.setText(getResources().getString(R.string.credit_done_success));
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // Decides what a tap does from the current status of the tapped card.
        switch (v.getId()) {
            case R.id.settle_card:

                // With no status yet, the data-error toast is shown. UNVALDT triggers
                // sendDeditAuth. SUCC, ERROR, VALDTING and MAXCOUNT only show a toast. Any other
                // status, such as FAIL or NOSUPPORT, opens the settlement form.
                if (authInfo == null || authInfo.debitStatus == null) {
                    AppUtils.showToast(RealNameAuth.this, getResources().getString(
                            R.string.requesting_data_error));
                } else if (authInfo.debitStatus.trim().equals("UNVALDT")) {
                    sendDeditAuth();
                } else if (authInfo.debitStatus.trim().equals("SUCC")) {
                    AppUtils.showToast(RealNameAuth.this, getResources()
                            .getString(R.string.settle_card_done_success));
                } else if (authInfo.debitStatus.trim().equals("ERROR")) {
                    AppUtils.showToast(RealNameAuth.this, getResources().getString(
                            R.string.requesting_data_error));
                } else if (authInfo.debitStatus.trim().equals("VALDTING")) {
                    AppUtils.showToast(RealNameAuth.this, getResources().getString(
                            R.string.submit_ing_real_name_msg));
                } else if (authInfo.debitStatus.trim().equals("MAXCOUNT")) {
                    AppUtils.showToast(RealNameAuth.this, getResources().getString(R.string.settle_card_done_limit_content));
                } else {
                    Intent intent = new Intent(RealNameAuth.this, RealNameAuthForSettleCard.class);
                    // The form receives the account name only when one is known.
                    if (authInfo != null && !TextUtils.isEmpty(authInfo.bankAccountName)) {
                        intent.putExtra("bankaccountname", authInfo.bankAccountName);
                    }
                    startActivityForResult(intent, 280);
                }
                break;
            case R.id.credit:
                // The credit button has no UNVALDT branch, so UNVALDT, FAIL and NOSUPPORT all open
                // the credit-card form.
                if (authInfo == null || authInfo.creditStatus == null) {
                    AppUtils.showToast(RealNameAuth.this, getResources().getString(
                            R.string.requesting_data_error));
                } else if (authInfo.creditStatus.trim().equals("VALDTING")) {
                    AppUtils.showToast(RealNameAuth.this, getResources().getString(
                            R.string.submit_ing_real_name_msg));
                } else if (authInfo.creditStatus.trim().equals("SUCC")) {
                    AppUtils.showToast(RealNameAuth.this, getResources().getString(
                            R.string.credit_card_verify_success));
                } else if (authInfo.creditStatus.trim().equals("ERROR")) {
                    AppUtils.showToast(RealNameAuth.this, getResources().getString(
                            R.string.requesting_data_error));
                } else if (authInfo.creditStatus.trim().equals("MAXCOUNT")) {
                    AppUtils.showToast(RealNameAuth.this, getResources().getString(R.string.credit_done_limit_content));
                } else {
                    Intent intent = new Intent(RealNameAuth.this, RealNameAuthForCreditCard.class);
                    // The three extras are passed only as a set, and only when all three are
                    // non-empty. Otherwise the form starts with blank identity fields.
                    if (authInfo != null && !TextUtils.isEmpty(authInfo.bankAccountName)
                            && !TextUtils.isEmpty(authInfo.phoneNo) && !TextUtils.isEmpty(authInfo.idCard)) {
                        intent.putExtra("bankaccountname", authInfo.bankAccountName);
                        intent.putExtra("phoneNo", authInfo.phoneNo);
                        intent.putExtra("IDCard", authInfo.idCard);
                    }
                    startActivityForResult(intent, 280);
                }
                break;
            case R.id.main_head_back:
                finish();
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the views only. The first status fetch comes from onResume, which always follows
        // onCreate.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.increase_settle_amount);
        initViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key, so this screen can be left only through the header back button.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Requests a fresh status when the running activity receives a new intent.
        fetchAuthInfo();
    }

    @Override
    protected void onPause() {
        // Closes any progress dialog so it does not stay on screen while the activity is paused.
        AppUtils.dismissProgress();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        fetchAuthInfo();
    }

}
