/*
 * Collects a credit card's bank and number and submits them for real-name verification. onCreate
 * builds the views, copies the account name, phone number and ID card passed in by RealNameAuth
 * into the form, and then loads the bank list on a new thread; the handler fills the spinner when
 * the list arrives. The submit button runs validate, which picks the bank code and checks the card
 * number, and then submit posts the customer number, card number and bank code on another thread.
 * A verified reply returns result 1638 to the caller, which marks the credit status SUCC.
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

public class RealNameAuthForCreditCard extends Activity implements View.OnClickListener {
    private EditText bankCardNumberEdit;
    private Spinner bankSelect;
    /**
     * cardNumber and bankCode are written by validate on the main thread and read by the submit
     * thread, so each request sends the values from the validation just before it.
     */
    private String cardNumber;
    private String bankCode;
    /**
     * Filled from the caller's extras. Their contents are not read back or sent by submit.
     */
    private EditText bankAccountNameEdit, phoneNoEdit, idCardEdit;

    /**
     * Its data is replaced by loadBankList's thread. validate treats spinner position 0 as no
     * choice and maps position n to bank n-1.
     */
    private BankList bankList = new BankList();
    private boolean requesting = false;

    /**
     * These stay empty strings when the activity was started without extras.
     */
    private String bankAccountName = "";
    private String phoneNo = "";
    private String idCard = "";

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            AppUtils.dismissProgress();
            switch (msg.what) {
                case 1090:
                case 32:
                    requesting = false;
                    // Codes 1090 and 32 always carry an ApiException here. Its message is shown
                    // unless handleApiException deals with it.
                    ApiException ex = (ApiException) msg.obj;
                    if (!AppUtils.handleApiException(RealNameAuthForCreditCard.this, ex)) {
                        AppUtils.showToast(RealNameAuthForCreditCard.this, ex.getMessage());
                    }
                    break;
                case 1089:
                    requesting = false;
                    AppUtils.dismissProgress();
                    AppUtils.showToast(RealNameAuthForCreditCard.this, getString(R.string.credit_card_verify_success));

                    // Returns the launching intent with result 1638, which RealNameAuth reads as a
                    // verified credit card, and then closes this screen.
                    Intent intent = getIntent();
                    setResult(1638, intent);
                    finish();
                    break;
                case 1095:
                    // Code 1095 arrives once the bank list has been parsed. The spinner is rebuilt
                    // from the bank names.
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(RealNameAuthForCreditCard.this,
                            android.R.layout.simple_spinner_item, bankList.getBankNames());
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    bankSelect.setAdapter(adapter);
                    break;
            }
        }

        ;
    };

    private void initViews() {
        ((TextView) findViewById(R.id.main_head_title)).setText(R.string.real_name_auth_for_credit_card_title);

        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);

        ((Button) findViewById(R.id.regist_step01)).setText(getResources().getString(
                R.string.submit_verify_info));

        ((Button) findViewById(R.id.regist_step01)).setOnClickListener(this);

        bankAccountNameEdit = (EditText) findViewById(R.id.bank_account_name);
        phoneNoEdit = (EditText) findViewById(R.id.phone_no);
        idCardEdit = (EditText) findViewById(R.id.ID_card);

        bankSelect = (Spinner) findViewById(R.id.bank_select);
        bankCardNumberEdit = (EditText) findViewById(R.id.bank_card_num);
        // Consuming long clicks on the card-number field stops the text-selection and paste menu
        // from opening.
        bankCardNumberEdit.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
    }

    /**
     * Copies the three extras into fields and edit texts. RealNameAuth sends them only when all
     * three are known, so when none are passed the fields keep their empty defaults.
     */
    private void fillExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            bankAccountName = extras.getString("bankaccountname");
            phoneNo = extras.getString("phoneNo");
            idCard = extras.getString("IDCard");
            bankAccountNameEdit.setText(bankAccountName);
            phoneNoEdit.setText(phoneNo);
            idCardEdit.setText(idCard);
        }
    }

    private void initData() {
    }

    /**
     * Without a network, the screen shows a toast and closes at once. Otherwise the bank list is
     * posted with the login key, the parsed result goes into bankList, and 1095 fills the spinner;
     * any failure posts 32. The requesting flag does not guard this call.
     */
    private void loadBankList() {
        if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showToast(RealNameAuthForCreditCard.this, getString(R.string.no_net_conn));
            finish();
        } else {
            AppUtils.showProgress(this);
            new Thread() {
                @Override
                public void run() {
                    try {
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

    /**
     * validate runs first on the main thread and sets bankCode and cardNumber. A failed check
     * returns before the requesting flag is touched.
     */
    private void submit() {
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
                        HttpClient req = new HttpClient("https://api.payment.example/mes/auth/creditAuth", "android");
                        // 提交参数
                        List<HttpClient.FormField> fields = new ArrayList<HttpClient.FormField>();
                        fields.add(req.new FormField("customerNo", AppContext.getCustomerNo()));
                        fields.add(req.new FormField("bankCardNo", cardNumber));
                        fields.add(req.new FormField("bankCode", bankCode));

                        AppLogger.info("unionbanckCode -->   bankCode  ---> "
                                + bankCode);

                        req.setFormFields(fields);
                        // 查询参数
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("loginKey", "YOUR_LOGIN_KEY");
                        req.setQueryParams(params);
                        HttpClient.HttpResponse response = req.execute();

                        // Success requires a 200 reply that verifyResponse accepts. A gateway
                        // timeout posts error 36 and any other status posts error 35, both through
                        // 1090.
                        if (HttpURLConnection.HTTP_OK == response.statusCode) {
                            AppLogger.info("beginRaiseLimit, return :" + response.body);
                            ResponseParser.verifyResponse(response.body);
                            HandlerUtil.sendMessage(handler, 1089);
                        } else if (HttpURLConnection.HTTP_GATEWAY_TIMEOUT == response.statusCode) {
                            HandlerUtil.sendMessage(handler, 1090, new ApiException(36));
                        } else {
                            HandlerUtil.sendMessage(handler, 1090, new ApiException(35));
                        }
                    } catch (ApiException e) {
                        AppLogger.error("regist, failed:", e);
                        HandlerUtil.sendMessage(handler, 32, e);
                    } catch (Exception e) {
                        AppLogger.error("final err,", e);
                        HandlerUtil.sendMessage(handler, 32, new ApiException(35));
                    } finally {
                        // Cleared on every exit from run. The error branches of the handler clear
                        // it as well.
                        requesting = false;
                    }
                }
            }.start();
        } else {
            // 正在处理请求...
            AppUtils.showToast(RealNameAuthForCreditCard.this, getString(R.string.submit_ing_msg));
        }
    }

    /**
     * Checks the bank choice before the card number, so only the first problem is reported. For
     * example, spinner position 3 selects bank index 2. The number is rejected when it is empty or
     * when isValidBankCard returns false.
     */
    private boolean validate() {
        if (bankSelect.getSelectedItemPosition() <= 0) {
            AppUtils.showToast(RealNameAuthForCreditCard.this, getString(R.string.regist_bank_owner_tips));
            return false;
        } else {
            bankCode = bankList.getBankCode(bankSelect.getSelectedItemPosition() - 1);
        }

        cardNumber = bankCardNumberEdit.getText().toString();
        if (TextUtils.isEmpty(cardNumber)) {
            AppUtils.showToast(RealNameAuthForCreditCard.this, getString(R.string.regist_bank_card_hint));
            return false;
        } else if (!AppUtils.isValidBankCard(bankCardNumberEdit.getText().toString())) {
            AppUtils.showToast(RealNameAuthForCreditCard.this, getString(R.string.regist_bank_card_rules));
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.regist_step01:
                // A missing network is reported before validate runs, so no input checks happen
                // while offline.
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
        // initViews must run before fillExtras, which writes into the edit texts. loadBankList
        // runs last and may close the activity when offline.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.credit_card_verify);
        initViews();
        fillExtras();
        initData();
        loadBankList();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed. The header back button closes the screen without setting a
        // result, so RealNameAuth changes neither status.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
