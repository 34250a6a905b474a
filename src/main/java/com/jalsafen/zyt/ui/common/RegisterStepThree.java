/*
 * Runs the last registration screen, where the user enters a phone number, requests an SMS code,
 * types that code and a password, and submits. Button taps start background threads for the two
 * HTTP calls, and each thread reports back by posting a message to the handler, which updates
 * fields and views on the main thread. The phone number and code returned by the code request are
 * kept in phoneVerify and vCode. checkContent compares the inputs against them, then copies the
 * phone and encrypted password into AppContext.userInfo for the registration request. A
 * self-reposting handler message drives the 60-second resend countdown, controlled by
 * isSendCodeRun and isSendCodeRun2.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.parse.ResponseParser;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.ui.UINavi;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.common.model.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RegisterStepThree extends Activity implements View.OnClickListener {

    /**
     * 返回按钮
     */
    private ImageView backImg;

    /**
     * 注册按钮
     */
    private Button registBtn;

    /**
     * 手机号码
     */
    private EditText phoneNumberEdit;

    /**
     * 密码
     */
    private EditText passwordEdit;

    /**
     * 发送验证码按钮
     */
    private Button sendCodeBtn;

    /**
     * 验证码
     */
    private EditText codeEdit;

    /**
     * 获取到的验证码
     */
    private String vCode;

    /**
     * 发送验证码计时是否正在执行
     */
    private boolean isSendCodeRun = false;

    /**
     * 记录发送验证码倒计时是否正在显示
     */
    private boolean isSendCodeRun2 = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.regist_layout_three);
        // A fresh UserInfo is installed before refreshData, so its null check passes here. The
        // registration request later reads the phone and password fields, which checkContent
        // fills.
        AppContext.userInfo = new UserInfo();
        initView();
        refreshData();
    }

    /**
     * Starts the resend countdown only once: a second call while isSendCodeRun2 is true returns
     * without queuing another chain. Both flags are set before the first message so that the
     * handler's isSendCodeRun check keeps the chain ticking.
     */
    private void startCheckSmsSendTimer() {
        if (isSendCodeRun2)
        {
            return;
        }
        isSendCodeRun2 = true;
        isSendCodeRun = true;
        // The first tick carries the full WAIT_TIME_SECOND in arg1 and is sent without delay, so
        // the button shows 60 at once. Any leftover countdown message is removed first so that
        // only one chain runs.
        Message msg = new Message();
        msg.what = WHAT_SMS_COUNT_DOWN;
        msg.arg1 = WAIT_TIME_SECOND;
        handler.removeMessages(WHAT_SMS_COUNT_DOWN);
        handler.sendMessage(msg);
    }

    /**
     * 是否密码符合正常
     *
     * @return
     */
    private boolean checkPwd(String password) {
        // The result is true only when both the length check and the letter/digit check pass, and
        // each failing rule shows its own toast.
        boolean result = false;
        boolean lengthOk = true;
        // For a short password the strength check returns the length error, so the second
        // comparison below fails and the else branch copies lengthOk, which is false. For example,
        // "abc" yields one length toast and false.
        if (checkPasswordStrong(password) == PASSWORD_LENGTH_CHECK_ERR) {
            AppUtils.showToast(RegisterStepThree.this,
                    getString(R.string.input_8_16));
            lengthOk = false;
        }
        if (checkPasswordStrong(password) == LETTER_NUM_ERR) {
            AppUtils.showToast(RegisterStepThree.this,
                    getString(R.string.input_num_letter));
        } else {
            result = lengthOk;
        }
        return result;
    }

    /**
     * 密码符合要求
     */
    private static final int PASSWORD_OK = 100;
    /**
     * 长度错误(小于8位或超过16位时)
     */
    private static final int PASSWORD_LENGTH_CHECK_ERR = 0;
    /**
     * 字母 、数字 错误
     */
    private static final int LETTER_NUM_ERR = -100;

    /**
     * 校验密码强度： 密码长度为8到16位，且必须同时包含字母和数字
     * @param passwordStr 密码字符串
     * @return
     */
    private int checkPasswordStrong(String passwordStr) {
        // Returns one of the three codes above. Length is tested first, so "ab1" gives
        // PASSWORD_LENGTH_CHECK_ERR without any character checks.
        int len = passwordStr.length();
        if (passwordStr.length() < 8 || passwordStr.length() > 16) {
            return PASSWORD_LENGTH_CHECK_ERR;
        }
        boolean bhasUpcases = false;
        boolean bhasLowcases = false;
        boolean bhasNumber = false;
        // Scans for ASCII digits, uppercase letters and lowercase letters. Any other character,
        // such as a symbol, is neither counted nor rejected.
        for (int i = 0; i < len; i++) {
            char ch = passwordStr.charAt(i);
            if ((ch >= 0x30 && ch <= 0x39)) {
                bhasNumber = true;
            } else if (ch >= 0x41 && ch <= 0x5a) {
                bhasUpcases = true;
            } else if (ch >= 0x61 && ch <= 0x7a) {
                bhasLowcases = true;
            }
        }
        // Either letter case plus at least one digit is enough: "abc12345" gives PASSWORD_OK,
        // while "abcdefgh" gives LETTER_NUM_ERR.
        if ((bhasUpcases || bhasLowcases) && bhasNumber) {
            return PASSWORD_OK;
        }
        return LETTER_NUM_ERR;
    }

    /**
     * 设置计时器相关属性参数
     */
    private void isRegCount() {
        // Clearing isSendCodeRun makes the next countdown tick take the handler's else branch,
        // which drops the remaining ticks and restores the send button. Clearing isSendCodeRun2
        // lets a new code request start a new countdown.
        isSendCodeRun2 = false;
        isSendCodeRun = false;
    }

    /**
     * 初始化视图
     */
    private void initView() {
        TextView titleTxt = (TextView) this.findViewById(R.id.main_head_title); // 标题View
        titleTxt.setText(R.string.login_register_txt);// 登录页面 文本 注册
        // The header back image is made visible and handled in onClick, because onKeyDown swallows
        // the hardware back key.
        this.findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        backImg = (ImageView) this.findViewById(R.id.main_head_back);
        backImg.setOnClickListener(this);
        registBtn = (Button) this.findViewById(R.id.simple_regist);
        registBtn.setOnClickListener(this);
        phoneNumberEdit = (EditText) this.findViewById(R.id.phone_num);
        passwordEdit = (EditText) this.findViewById(R.id.your_pwd);
        sendCodeBtn = (Button) this.findViewById(R.id.get_sms_code);
        sendCodeBtn.setOnClickListener(this);
        codeEdit = (EditText) this.findViewById(R.id.sms_code);
    }

    /**
     * 界面跳转，刷新数据
     */
    private void refreshData() {
        // Leaves the screen at once if no user info is held.
        if (AppContext.userInfo == null) {
            finish();
            return;
        }
        phoneNumberEdit.setText(AppContext.userInfo.phoneNumber);
    }

    /**
     * 请求失败的Handler
     */
    private final static int WHAT_REQUEST_FAILED = 32;
    /**
     * 获取验证码 Handler
     */
    private final static int WHAT_GET_VCODE_SUCCESS = 1081;
    /**
     * 注册成功的Handler
     */
    private final static int WHAT_REGISTER_SUCCESS = 1089;
    /**
     * 注册请求返回异常状态码的Handler
     */
    private final static int WHAT_REGISTER_NETWORK_TIMEOUT = 1090;
    /**
     * 发送验证码后计时器提示的Handler
     */
    private final static int WHAT_SMS_COUNT_DOWN = 50;
    /**
     * 注册成功后跳转的Handler
     */
    private final static int WHAT_START_LOGIN = 51;
    /**
     * 验证码等待默认时间： 一分钟
     */
    private final static int WAIT_TIME_SECOND = 60;
    /**
     * 此次是否已向后台发送了一次注册的请求
     */
    private boolean isRegist = false;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        @SuppressLint("NewApi")
        public void handleMessage(Message msg) {
            // All UI updates from the worker threads arrive here on the main thread. For failures
            // msg.obj carries an ApiException, and for a received code it carries a two-element
            // String array.
            switch (msg.what) {
                // Timeout and failure share one path. The progress dialog is closed, specific
                // error codes are handled, and then the general network handling runs.
                case WHAT_REGISTER_NETWORK_TIMEOUT:
                case WHAT_REQUEST_FAILED:
                    AppUtils.dismissProgressDialog();
                    ApiException apiExu = (ApiException) msg.obj;
                    // Error code 1088 empties vCode, so checkContent rejects any typed code until
                    // a new one is received.
                    if (apiExu.getErrorCode() == 1088) { // 验证码错误
                        // 则清空session中的验证码值
                        vCode = "";
                        AppUtils.showToast(RegisterStepThree.this,
                                apiExu.getMessage());
                    }
                    // Error code 1090 stops the countdown through isRegCount, so the user can
                    // request a new code right away.
                    if (apiExu.getErrorCode() == 1090) { // 注册失败
                        // 还原注册相关属性参数
                        isRegCount();
                        AppUtils.showToast(RegisterStepThree.this,
                                apiExu.getMessage());
                    }
                    // 判断是否为网络超时异常
                    if (!AppUtils.handleNetworkException(
                            RegisterStepThree.this, apiExu)) {
                        AppUtils.showToast(RegisterStepThree.this,
                                apiExu.getMessage());
                    }
                    break;
                case WHAT_GET_VCODE_SUCCESS:
                    String[] vcodeResult = (String[]) msg.obj;
                    // phoneVerify stores the number the code was requested for, so checkContent's
                    // comparison catches a later edit of the phone field.
                    phoneVerify = vcodeResult[0];
                    vCode = vcodeResult[1];
                    AppLogger.debug("验证码已获取");
                    AppUtils.showToast(
                            RegisterStepThree.this,
                            getString(R.string.fu_veri_code_succ_tip));
                    break;
                case WHAT_REGISTER_SUCCESS:
                    AppUtils.dismissProgressDialog();
                    // Disabling the button and clearing AppContext.userInfo stop a second submit
                    // from running. The phone, the registered flag and user type "VISITOR" are
                    // saved for later screens.
                    registBtn.setEnabled(false);
                    AppContext.userInfo = null;
                    AppContext.saveLoginPhone(RegisterStepThree.this, phoneNumberEdit
                            .getText().toString());
                    AppContext
                            .setRegistered(RegisterStepThree.this,
                                    true);
                    AppContext.saveUserType(RegisterStepThree.this,
                            "VISITOR");
                    AppUtils.showToast(RegisterStepThree.this,
                            getString(R.string.regist_result_1));
                    // The one-second delay lets the toast show before WHAT_START_LOGIN opens
                    // UINavi and closes this screen.
                    handler.sendEmptyMessageDelayed(WHAT_START_LOGIN,
                            1000);
                    break;
                case WHAT_START_LOGIN:
                    Intent intent = new Intent(RegisterStepThree.this,
                            UINavi.class);
                    startActivity(intent);
                    finish();
                    break;
                case WHAT_SMS_COUNT_DOWN:
                    // Each tick shows msg.arg1 seconds, greys out the button, and queues the next
                    // tick with arg1 one lower after 1000 ms. Starting from 60 this runs 61 ticks,
                    // and the tick at 0 restores the button and ends the chain.
                    if (isSendCodeRun) {
                        isSendCodeRun2 = true;
                        sendCodeBtn.setText(getString(R.string.fu_veri_minute,
                                msg.arg1));
                        sendCodeBtn.setEnabled(false);
                        sendCodeBtn.setBackground(getResources().getDrawable(
                                R.drawable.red_btn_disable));
                        // At 0 the normal label replaces the countdown text set just above, and
                        // the break skips queuing a further tick.
                        if (msg.arg1 <= 0) {
                            isSendCodeRun2 = false;
                            sendCodeBtn.setText(R.string.regist_sms_code_s);
                            sendCodeBtn.setEnabled(true);
                            sendCodeBtn.setBackground(getResources()
                                    .getDrawable(R.drawable.regist_red_btn));
                            break;
                        }
                        Message msg2 = new Message();
                        msg2.arg1 = msg.arg1 - 1;
                        msg2.what = WHAT_SMS_COUNT_DOWN;
                        handler.sendMessageDelayed(msg2, 1000);
                    } else {
                        // Reached when isRegCount has cleared isSendCodeRun. Pending ticks are
                        // dropped and the button is reset at once.
                        try {
                            handler.removeMessages(WHAT_SMS_COUNT_DOWN);
                        } catch (Exception e) {
                        }
                        isSendCodeRun2 = false;
                        sendCodeBtn.setText(R.string.regist_sms_code_s);
                        sendCodeBtn.setEnabled(true);
                        sendCodeBtn.setBackground(getResources().getDrawable(
                                R.drawable.regist_red_btn));
                    }
                    break;
                default:
                    break;
            }
        }
    };
    private String phoneVerify;

    /**
     * 获取验证码
     */
    private void sendVerifyCode() {
        // The phone text is read on the main thread before the worker starts. The worker then uses
        // the captured value and never touches the view.
        final String phone = phoneNumberEdit.getText().toString();
        new Thread() {
            @Override
            public void run() {
                try {
                    Map<String, String> vcodeMap = new HashMap<String, String>();
                    vcodeMap.put("pn", phone);
                    String response = HttpClient
                            .post(vcodeMap,
                                    "YOUR_LOGIN_KEY",
                                    "https://app.payservice.example/mes/murc/svc");
                    // A successful parse posts the phone together with the code. An ApiException
                    // is forwarded as it is, and any other exception is replaced by
                    // ApiException(35); both go out as WHAT_REQUEST_FAILED.
                    String v_code = ResponseParser.parseVerifyCode(response);
                    HandlerUtil.sendMessage(handler,
                            WHAT_GET_VCODE_SUCCESS, new String[]{phone, v_code});
                } catch (ApiException e) {
                    AppLogger.error("VerifyCode,failed:", e);
                    HandlerUtil
                            .sendMessage(handler,
                                    WHAT_REQUEST_FAILED,
                                    e);
                } catch (Exception e) {
                    AppLogger.error("final err,", e);
                    HandlerUtil.sendMessage(handler,
                            WHAT_REQUEST_FAILED,
                            new ApiException(35));
                }
            }
        }.start();
    }

    /**
     * 提交注册信息
     */
    private void submitRegistInfo() {
        // Validation runs first and also fills AppContext.userInfo, which the worker thread below
        // reads.
        if (!checkContent()) {
            return;
        }
        // isRegist blocks a second submission while a request is running. Taps in the meantime
        // only show the in-progress toast.
        if (!isRegist) {
            isRegist = true;
            AppUtils.showProgressDialog(RegisterStepThree.this);
            new Thread() {
                @Override
                public void run() {
                    try {
                        HttpClient client = new HttpClient(
                                "https://app.payservice.example/mes/murc/regist", "android");
                        List<HttpClient.FormField> postParams = new ArrayList<HttpClient.FormField>();
                        postParams.add(client.new FormField(
                                "pn",
                                AppContext.userInfo.phoneNumber));
                        postParams.add(client.new FormField(
                                "lp",
                                AppContext.userInfo.loginPassword));
                        postParams.add(client.new FormField(
                                "pi", AppContext
                                .getPhoneId()));
                        client.setFormFields(postParams);
                        Map<String, String> headers = new HashMap<String, String>();
                        headers.put("loginKey",
                                "YOUR_LOGIN_KEY");
                        client.setHeaders(headers);
                        HttpClient.HttpResponse response = client.execute();
                        // Only status 200 leads to parsing. The success message is sent after
                        // verifyResponse returns, so if it throws, control goes to the catch
                        // blocks instead.
                        if (200 == response.statusCode) {
                            AppLogger.debug("beginRaiseLimit, return :"
                                    + response.body);
                            // 对结果的处理
                            ResponseParser.verifyResponse(response.body);
                            HandlerUtil
                                    .sendEmptyMessage(handler,
                                            WHAT_REGISTER_SUCCESS);
                        } else if (504 == response.statusCode) {
                            HandlerUtil
                                    .sendMessage(handler,
                                            WHAT_REGISTER_NETWORK_TIMEOUT,
                                            new ApiException(36));
                        } else {
                            HandlerUtil
                                    .sendMessage(handler,
                                            WHAT_REGISTER_NETWORK_TIMEOUT,
                                            new ApiException(35));
                        }
                    } catch (ApiException e) {
                        AppLogger.error("regist, failed:", e);
                        HandlerUtil.sendMessage(handler,
                                WHAT_REQUEST_FAILED, e);
                    } catch (Exception e) {
                        AppLogger.error("final err,", e);
                        HandlerUtil
                                .sendMessage(handler,
                                        WHAT_REQUEST_FAILED,
                                        new ApiException(35));
                    } finally {
                        // The flag is cleared whatever the outcome, so the user can submit again
                        // after a failure.
                        isRegist = false;
                    }
                }
            }.start();
        } else {
            AppUtils.showToast(RegisterStepThree.this,
                    getString(R.string.regist_ing_msg));
        }
    }

    /**
     * 判断输入是否合法
     */
    private boolean checkContent() {
        // The checks run in a fixed order and stop at the first failure, showing one toast. The
        // order is: phone present, phone format, phone equal to the one the code was sent to, code
        // present, code equal to vCode, then password.
        boolean result = false;
        if (!TextUtils.isEmpty(phoneNumberEdit.getText().toString())) {
            if (!AppUtils.isMobileNumber(phoneNumberEdit.getText()
                    .toString())) {
                AppUtils.showToast(RegisterStepThree.this,
                        getString(R.string.fu_new_phone_err_tips));
            } else {
                if (!TextUtils.equals(phoneNumberEdit
                        .getText()
                        .toString(), phoneVerify)) {
                    AppUtils.showToast(RegisterStepThree.this,
                            getString(R.string.regist_phone_num_rules1));
                } else {
                    if (TextUtils.isEmpty(codeEdit.getText().toString())) {
                        AppUtils.showToast(RegisterStepThree.this,
                                getString(R.string.regist_sms_code_hint));
                    } else {
                        // Before any code is received vCode is null, so a non-empty entry never
                        // matches.
                        if (!TextUtils.equals(vCode, codeEdit.getText().toString())) {
                            AppUtils.showToast(RegisterStepThree.this,
                                    getString(R.string.regist_sms_code_not_match));
                        } else {
                            // An empty password shows this toast but still goes on to checkPwd,
                            // which fails on length and shows its own toast.
                            if (TextUtils.isEmpty(passwordEdit.getText()
                                    .toString())) {
                                AppUtils.showToast(RegisterStepThree.this,
                                        getString(R.string.regist_pwd_hint));
                            }
                            if (!checkPwd(passwordEdit.getText().toString())) {
                                result = false;
                            } else {
                                // The stored phone comes from phoneVerify, which equals the field
                                // text at this point. The password is kept encrypted both in
                                // userInfo and in the saved settings.
                                AppContext.userInfo.phoneNumber = phoneVerify;
                                AppContext.userInfo.loginPassword = AppUtils
                                        .encryptPassword(passwordEdit.getText()
                                                .toString());
                                AppContext.saveLoginPassword(RegisterStepThree.this,
                                        AppUtils.encryptPassword(passwordEdit.getText().toString()));
                                result = true;
                            }
                        }
                    }
                }
            }
        } else {
            AppUtils.showToast(RegisterStepThree.this,
                    getString(R.string.fd_phone_hint));
        }
        return result;
    }

    @Override
    public void onClick(View id) {
        switch (id.getId()) {
            case R.id.main_head_back:
                finish();
                break;
            case R.id.get_sms_code:
                // A code request needs a well-formed number, and taps are ignored while
                // isSendCodeRun2 is true. The countdown starts before the request is sent, so it
                // keeps running even when the request fails.
                if (!TextUtils.isEmpty(phoneNumberEdit.getText().toString())) {
                    if (!AppUtils.isMobileNumber(phoneNumberEdit.getText()
                            .toString())) {
                        AppUtils.showToast(RegisterStepThree.this,
                                getString(R.string.fu_new_phone_err_tips));
                    } else {
                        if (!isSendCodeRun2) {
                            startCheckSmsSendTimer();
                            sendVerifyCode();
                        }
                    }
                } else {
                    AppUtils.showToast(RegisterStepThree.this, getString(R.string.fd_phone_hint));
                }
                break;
            case R.id.simple_regist:
                // 检测网络
                if (AppUtils.isNetworkAvailable(RegisterStepThree.this)) {
                    submitRegistInfo();
                } else {
                    AppUtils.showNoNetworkTip(RegisterStepThree.this);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 屏蔽返回键
        if (KeyEvent.KEYCODE_BACK == keyCode) {

            // Returning true consumes the back key, so the user leaves this screen only through
            // the header back button or after registering.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Closes any progress dialog so that it does not outlive the visible screen.
        AppUtils.dismissProgressDialog();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops pending countdown ticks and the delayed WHAT_START_LOGIN, so none of them run
        // after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
