/*
 * Runs a two-step password recovery. The user requests an SMS code for a phone number and then
 * submits, and the server's result code decides between success and error toasts. Network calls
 * run on plain threads and report back through timerHandler, which also drives the one-second
 * countdown on the code button and makes every UI change. The phone and code returned by the code
 * request are kept in fields, and submit goes ahead only when the typed phone and code match them.
 * The flags btnState, countDowning and submitState block repeated code requests and repeated
 * submits while one is running.
 */
package com.jalsafen.zyt.ui;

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
import android.widget.EditText;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.utils.parse.ResponseParser;
import com.jalsafen.utils.phone.response.ResponseCardBean;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.common.model.UserInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UIFindPwd extends Activity implements View.OnClickListener {
    private EditText phoneEditText;
    private EditText smsCodeEditText;
    private Button getCodeButton;
    /**
     * While true, each countdown tick schedules the next one; stopCountdown clears it so the next
     * tick restores the button instead.
     */
    private boolean countDowning = false;
    /**
     * True from startCountdown until the countdown ends or is stopped; onClick and startCountdown
     * refuse a new code request while it is set.
     */
    private boolean btnState = false;
    /**
     * Set before a submit thread starts and cleared in its finally block, so a second tap in the
     * meantime only shows a toast.
     */
    private boolean submitState = false;
    /**
     * The code the server sent back for phone. Both stay null until a code request succeeds, and
     * until then validateInput rejects every submit.
     */
    private String verificationCode;
    private String phone;
    /**
     * Maps the server's resultCode, resultMsg and result into the bean's cardType, cardNo and
     * cardName. If a key is missing or the text is not JSON, the exception is printed and the bean
     * is returned with only the fields set before the failure.
     */
    private ResponseCardBean parseResponse(String response) {
        // 创建ResponseCard对象
        ResponseCardBean responseCard = new ResponseCardBean();
        try {
            // 转换为JSON对象
            JSONObject jsonObject = new JSONObject(response);
            // 解析JSON响应
            responseCard.cardType = jsonObject.getString("resultCode");
            responseCard.cardNo = jsonObject.getString("resultMsg");
           responseCard.cardName=jsonObject.getString("result");
            
        } catch (JSONException e) {
            // 解析异常处理
            e.printStackTrace();
        }
    
        // 返回ResponseCard对象
        return responseCard;
    }

    /**
     * Runs on the main thread and receives both the countdown ticks and the results posted by the
     * worker threads.
     */
    @SuppressLint("HandlerLeak")
    private Handler timerHandler = new Handler() {

        @SuppressLint("NewApi")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // countdown tick of the sms code button
                case 50:
                    // Example: startCountdown posts 60. Each tick shows the remaining seconds,
                    // disables the button and posts the value minus one a second later. After 60,
                    // 59 and so on down to 0, the tick at 0 re-enables the button with its normal
                    // label.
                    if (countDowning) {
                        btnState = true;
                        getCodeButton.setText(getString(R.string.fu_veri_minute, msg.arg1));
                        getCodeButton.setEnabled(false);
                        getCodeButton.setBackground(getResources().getDrawable(R.drawable.red_btn_disable));
                        if (msg.arg1 <= 0) {
                            btnState = false;
                            getCodeButton.setText(R.string.regist_sms_code_s);
                            getCodeButton.setEnabled(true);
                            getCodeButton.setBackground(getResources().getDrawable(R.drawable.regist_red_btn));
                        } else {
                            Message msg1 = new Message();
                            msg1.arg1 = msg.arg1 - 1;
                            msg1.what = 50;
                            timerHandler.sendMessageDelayed(msg1, 1000);
                        }
                    } else {
                        // After stopCountdown, the next tick lands here: pending ticks are removed
                        // and the button is restored at once.
                        try {
                            timerHandler.removeMessages(50);
                        } catch (Exception e) {
                            // ignore
                        }
                        btnState = false;
                        getCodeButton.setText(R.string.regist_sms_code_s);
                        getCodeButton.setEnabled(true);
                        getCodeButton.setBackground(getResources().getDrawable(R.drawable.regist_red_btn));
                    }
                    break;
                // verification code received
                case 1081:
                    // Sent by sendVerifyCode as the phone that was used and the code parsed from
                    // the reply; validateInput later compares the typed values against both.
                    String[] vcodeResult = (String[]) msg.obj;
                    phone = vcodeResult[0];
                    verificationCode = vcodeResult[1];
                    AppUtils.showToast(UIFindPwd.this, getString(R.string.fu_veri_code_succ_tip));
                    break;
                // Error results from submit for result codes 01, 02 and 99. Each one also stops
                // the countdown so the code button can be used again.
                case 51:
                	 AppUtils.hideLoading();
                     stopCountdown();
                    AppUtils.showToast(UIFindPwd.this, getString(R.string.fd_01_error));
                    break;
                case 52:
                	 AppUtils.hideLoading();
                     stopCountdown();
                    AppUtils.showToast(UIFindPwd.this, getString(R.string.fd_02_error));
                    break;
                case 153:
                	 AppUtils.hideLoading();
                     stopCountdown();
                    AppUtils.showToast(UIFindPwd.this, getString(R.string.fd_99_error));
                    break;
                // 32 comes from a failed code request and 256 from any exception during submit;
                // both show the generic error text.
                case 32:
                case 256:
                    AppUtils.hideLoading();
                    stopCountdown();
                    AppUtils.showToast(UIFindPwd.this, getString(R.string.fd_99_error));
                    break;
                // On success the screen moves to UILogin and closes itself.
                case 1089:
                	//找回密码成功之后跳转到登录页面
                    AppUtils.hideLoading();
                    AppUtils.showToast(UIFindPwd.this, getString(R.string.fd_success));
                   
                    Intent intent = new Intent(UIFindPwd.this, UILogin.class);
    				startActivity(intent);
                    
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Starts the countdown at 60 seconds. Removing queued ticks first keeps only one countdown
     * chain alive, and nothing happens while btnState is set.
     */
    private void startCountdown() {
        if (!btnState) {
            btnState = true;
            countDowning = true;
            Message msg = new Message();
            msg.what = 50;
            msg.arg1 = 60;
            timerHandler.removeMessages(50);
            timerHandler.sendMessage(msg);
        }
    }

    /**
     * Leaves the button as it is; the running tick chain sees countDowning false on its next run
     * and resets it.
     */
    private void stopCountdown() {
        btnState = false;
        countDowning = false;
    }

    /**
     * Prefills the phone field from the shared user info and finishes the screen when there is
     * none.
     */
    private void loadSavedPhone() {
        if (AppContext.userInfo == null) {
            finish();
        } else {
            phoneEditText.setText(AppContext.userInfo.phoneNumber);
        }
    }

    /**
     * The phone is read on the main thread before the thread starts. Failures reach the handler as
     * message 32, with unexpected errors wrapped as ApiException(35).
     */
    private void sendVerifyCode() {
        final String phoneNo = phoneEditText.getText().toString();
        new Thread() {
            public void run() {
                try {
                    Map<String, String> data = new HashMap<String, String>();
                    data.put("pn", phoneNo);
                    String host = "https://app.pay.example/mes/murc/svc";
                   
                    String resp = HttpClient.post(data, "YOUR_AUTH_KEY", host);
                    String code = ResponseParser.parseVerifyCode(resp);
                    HandlerUtil.sendMessage(timerHandler, 1081, new String[]{phoneNo, code});
                } catch (ApiException e) {
                    AppLogger.error("VerifyCode,failed:", e);
                    HandlerUtil.sendMessage(timerHandler, 32, e);
                } catch (Exception e) {
                    AppLogger.error("final err,", e);
                    HandlerUtil.sendMessage(timerHandler, 32, new ApiException(35));
                }
            }
        }.start();
    }

    /**
     * Only the phone is sent; the SMS code is checked locally by validateInput and is not posted.
     */
    private void submit() {
        if (!validateInput()) {
            return;
        }
        if (!submitState) {
            submitState = true;
            AppUtils.showLoading(this);
            new Thread() {
                public void run() {
                    try {
                        Map<String, String> data = new HashMap<String, String>();
                        data.put("pn", phone);
                        
                        String resp = HttpClient.post(data, AppContext.getAppKey(), "https://app.pay.example/mes/murc/findPWD");
                       //服务器编码
                        ResponseCardBean str = parseResponse(resp);
                   
                        // Result codes 00, 01, 02 and 99 map to messages 1089, 51, 52 and 153; any
                        // other code posts nothing.
                        if (str.cardType.trim().equals("00")) {
                            HandlerUtil.sendMessage(timerHandler, 1089);
                        } else if (str.cardType.trim().equals("01")) {
                            HandlerUtil.sendMessage(timerHandler, 51);
                    
                        }else if(str.cardType.trim().equals("02")){
                        	  HandlerUtil.sendMessage(timerHandler, 52);
                        }else if(str.cardType.trim().equals("99")){
                        	  HandlerUtil.sendMessage(timerHandler, 153);
                        }
                        
                    }  catch (Exception e) {
                        // Any exception from the request, the parsing or the comparisons becomes
                        // message 256.
                        HandlerUtil.sendMessage(timerHandler, 256);
                    } finally {
                        // Runs after success or failure, so a new submit is allowed once the
                        // thread finishes.
                        submitState = false;
                    }
                }
            }.start();
        } else {
            AppUtils.showToast(this, getString(R.string.find_ing_msg));
        }
    }

    /**
     * Checked whether the user has input phone number or sms code.
     * 
     * @return Return true if the user has input phone number and sms code.
     */
    private boolean validateInput() {
        // Checks run in order and stop at the first failure, which shows one toast. The phone must
        // still equal the one the code was sent to, so changing the number after requesting a code
        // forces a new request.
        boolean res = false;
        if (TextUtils.isEmpty(phoneEditText.getText().toString())) {
            AppUtils.showToast(this, getString(R.string.fd_phone_hint));
        } else if (!AppUtils.isValidPhone(phoneEditText.getText().toString())) {
            AppUtils.showToast(this, getString(R.string.fu_new_phone_err_tips));
        } else if (!TextUtils.equals(phoneEditText.getText().toString(), phone)) {
            AppUtils.showToast(this, getString(R.string.regist_phone_num_rules1));
        } else if (TextUtils.isEmpty(smsCodeEditText.getText().toString())) {
            AppUtils.showToast(this, getString(R.string.regist_sms_code_hint));
        } else if (!TextUtils.equals(verificationCode, smsCodeEditText.getText().toString())) {
            AppUtils.showToast(this, getString(R.string.regist_sms_code_not_match));
        } else {
            res = true;
        }
        return res;
    }

    /**
     * Setup title, buttons, edit texts, text views and set event listeners.
     */
    private void initViews() {
        ((TextView) findViewById(R.id.main_head_title)).setText(R.string.login_register_txt);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        findViewById(R.id.regist_step03).setOnClickListener(this);
        phoneEditText = (EditText) findViewById(R.id.phone_num);
        getCodeButton = (Button) findViewById(R.id.get_sms_code);
        getCodeButton.setOnClickListener(this);
        smsCodeEditText = (EditText) findViewById(R.id.sms_code);
       
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.get_sms_code:
                // Runs the same empty and format checks as validateInput before a code is
                // requested. A request during a running countdown is ignored without a toast.
                if (TextUtils.isEmpty(phoneEditText.getText().toString())) {
                    AppUtils.showToast(this, getString(R.string.fd_phone_hint));
                } else if (!AppUtils.isValidPhone(phoneEditText.getText().toString())) {
                    AppUtils.showToast(this, getString(R.string.fu_new_phone_err_tips));
                } else if (!btnState) {
                    startCountdown();
                    sendVerifyCode();
                }
                break;
            case R.id.regist_step03:
                // The network is checked here for submit only; the code request path does not
                // check it.
                if (AppUtils.checkNetwork(this)) {
                    submit();
                } else {
                    AppUtils.showNetworkError(this);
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
        setContentView(R.layout.find_pwd);
        // Makes sure userInfo is not null before loadSavedPhone reads it.
        if (AppContext.userInfo == null) {
            AppContext.userInfo = new UserInfo();
        }
        initViews();
        loadSavedPhone();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key is consumed and does nothing; the header back button is the way
        // out.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Hides any loading dialog so it is not left showing when the screen goes to the
        // background.
        AppUtils.hideLoading();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops pending countdown ticks and queued results, so the handler stops touching this
        // activity's views.
        timerHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
