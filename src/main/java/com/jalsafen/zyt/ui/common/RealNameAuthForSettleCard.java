/*
 * Shows a form for verifying a new settlement card and sends it to the host. onCreate builds the
 * views, fills the holder name from the intent, and starts a background thread that loads the bank
 * list. The submit button validates the input on the UI thread, then posts the form from a second
 * thread. Both threads report back only through the handler: message 1095 fills the bank spinner,
 * 1089 ends the screen with the verified result, and 32 carries an ApiException to show. The
 * requesting flag, cardNumber, bankCode and bankList are shared between the UI thread and these
 * worker threads.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.parse.ResponseParser;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.model.BankList;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Settlement card verification form, as RealNameAuthForCreditCard for the credit card: the user
 * picks a bank and enters the new settlement card, whose holder name comes in "bankaccountname".
 * A verified card returns result code 1639.
 */
public class RealNameAuthForSettleCard extends Activity implements View.OnClickListener {
    private EditText bankCardNumberEdit;
    private Spinner bankSelect;
    /**
     * Set by validate on the UI thread just before the submit thread starts, which then reads it;
     * bankCode follows the same rule.
     */
    private String cardNumber;
    private String bankCode;
    private EditText bankAccountNameEdit;

    /**
     * The loader thread fills its data before posting 1095, so the adapter built in that case sees
     * the full list.
     */
    private BankList bankList = new BankList();
    /**
     * True from the start of a submit until the handler gets 32 or 1089, so a second tap while a
     * request is running only shows a toast.
     */
    private boolean requesting = false;


    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every message closes the progress dialog first, whether it came from the bank list
            // load or from a submit.
            AppUtils.dismissProgress();
            switch (msg.what) {
                // Both worker threads post failures here, so a failed bank list load also resets
                // requesting, which does no harm.
                case 32:
                    requesting = false;
                    ApiException ex = (ApiException) msg.obj;
                    // A false return means the shared handler did not deal with this code, so the
                    // exception's message is shown instead; for new ApiException(35) or (36) that
                    // message is null.
                    if (!AppUtils.handleApiException(RealNameAuthForSettleCard.this, ex)) {
                        AppUtils.showToast(RealNameAuthForSettleCard.this, ex.getMessage());
                    }
                    break;
                // Posted after a 200 response passed verifyResponse. Result code 1639 tells the
                // caller the settlement card is verified.
                case 1089:
                    requesting = false;
                    AppUtils.showToast(RealNameAuthForSettleCard.this, getString(R.string.settle_card_done_success));

                    Intent intent = getIntent();
                    setResult(1639, intent);
                    finish();
                    break;
                // Only the loader posts this; until it arrives the spinner has no adapter, so
                // validate sees no selection and rejects the submit.
                case 1095:
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(RealNameAuthForSettleCard.this,
                            android.R.layout.simple_spinner_item, bankList.getBankNames());
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    bankSelect.setAdapter(adapter);
                    break;
            }
        }
    };

    /**
     * Must run before fillExtras and loadBankList, which use the fields assigned here.
     */
    private void initViews() {
        ((TextView) findViewById(R.id.main_head_title)).setText(R.string.settle_card_verify_title);

        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);

        ((Button) findViewById(R.id.regist_step01)).setText(getResources().getString(
                R.string.submit_verify_info));

        ((Button) findViewById(R.id.regist_step01)).setOnClickListener(this);

        bankAccountNameEdit = (EditText) findViewById(R.id.bank_account_name);
        // The shared credit_card_verify layout also holds phone and ID fields that this form does
        // not send, so they are hidden.
        findViewById(R.id.phone_no).setVisibility(View.GONE);
        findViewById(R.id.ID_card).setVisibility(View.GONE);

        bankSelect = (Spinner) findViewById(R.id.bank_select);
        bankCardNumberEdit = (EditText) findViewById(R.id.bank_card_num);
        // Returning true consumes the long press, so the field's own long-press action does not
        // run on the card number.
        bankCardNumberEdit.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
    }

    /**
     * A missing name yields null, which the field shows as empty.
     */
    private void fillExtras() {
        bankAccountNameEdit.setText(getIntent().getStringExtra("bankaccountname"));
    }

    private void loadBankList() {
        // With no network the screen closes at once, since the form cannot work without the bank
        // list.
        if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showToast(RealNameAuthForSettleCard.this, getString(R.string.no_net_conn));
            finish();
        } else {
            AppUtils.showProgress(this);
            new Thread() {
                @Override
                public void run() {
                    try {
                        // Any reply that ResponseParser rejects with an ApiException reaches the
                        // handler unchanged; any other exception becomes code 35.
                        String result = HttpClient.post(null, "YOUR_LOGIN_KEY",
                                "https://api.payment.example/mes/rb/rbl");
                        bankList.data = ResponseParser.parseBankList(result);
                        HandlerUtil.sendMessage(handler, 1095);
                    } catch (ApiException e) {
                        AppLogger.error("StateInfo,failed:", e);
                        HandlerUtil.sendMessage(handler, 32, e);
                    } catch (Exception e) {
                        AppLogger.error("final err,", e);
                        HandlerUtil.sendMessage(handler, 32, new ApiException(35));
                    }
                }
            }.start();
        }
    }

    private void submit() {
        // Validation runs first, so a rejected input never sets requesting or shows progress.
        boolean isInputCorrect = validate();
        if (!isInputCorrect) {
            return;
        }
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
                        fields.add(req.new FormField("bankCardNo", cardNumber));
                        fields.add(req.new FormField("bankCode", bankCode));

                        req.setFormFields(fields);
                        // 查询参数
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("loginKey", "YOUR_LOGIN_KEY");
                        req.setQueryParams(params);
                        // The form fields go in the body and loginKey in the query; only status
                        // 200 goes on to verifyResponse.
                        HttpClient.HttpResponse response = req.execute();

                        if (HttpURLConnection.HTTP_OK == response.statusCode) {
                            AppLogger.info("beginRaiseLimit, return :" + response.body);
                            // If verifyResponse throws, the catch below reports it through 32 and
                            // 1089 is never posted.
                            ResponseParser.verifyResponse(response.body);
                            HandlerUtil.sendMessage(handler, 1089);
                        } else if (HttpURLConnection.HTTP_GATEWAY_TIMEOUT == response.statusCode) {
                            // A 504 is reported as code 36; every other non-200 status is reported
                            // as code 35.
                            HandlerUtil.sendMessage(handler, 32, new ApiException(36));
                        } else {
                            HandlerUtil.sendMessage(handler, 32, new ApiException(35));
                        }
                    } catch (ApiException e) {
                        AppLogger.error("regist, failed:", e);
                        HandlerUtil.sendMessage(handler, 32, e);
                    } catch (Exception e) {
                        AppLogger.error("final err,", e);
                        HandlerUtil.sendMessage(handler, 32, new ApiException(35));
                    }
                }
            }.start();
        } else {
            // 正在处理请求...
            AppUtils.showToast(RealNameAuthForSettleCard.this, getString(R.string.submit_ing_msg));
        }
    }

    private boolean validate() {
        // Position 0, or no selection at all, counts as no bank chosen. Position n maps to bank
        // code index n − 1, so position 3 reads getBankCode(2).
        if (bankSelect.getSelectedItemPosition() <= 0) {
            AppUtils.showToast(RealNameAuthForSettleCard.this, getString(R.string.regist_bank_owner_tips));
            return false;
        } else {
            bankCode = bankList.getBankCode(bankSelect.getSelectedItemPosition() - 1);
        }

        cardNumber = bankCardNumberEdit.getText().toString();
        // The checks run in order, and the first one that fails shows its own hint and stops the
        // submit.
        if (TextUtils.isEmpty(cardNumber)) {
            AppUtils.showToast(RealNameAuthForSettleCard.this, getString(R.string.regist_bank_card_hint));
            return false;
        } else if (!AppUtils.isValidBankCard(cardNumber)) {
            AppUtils.showToast(RealNameAuthForSettleCard.this, getString(R.string.regist_bank_card_rules));
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.regist_step01:
                // Network state is checked again on each tap, because it may have changed since
                // the bank list loaded.
                if (!AppUtils.isNetworkAvailable(this)) {
                    AppUtils.showNoNetwork(this);
                } else {
                    submit();
                }
                break;
            case R.id.main_head_back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.credit_card_verify);
        // This order matters: initViews assigns the fields that fillExtras and the 1095 handler
        // case use.
        initViews();
        fillExtras();
        loadBankList();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed. The header back button finishes without setting a result, so
        // the caller receives no 1639.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
