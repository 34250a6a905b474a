/*
 * Collects username and password, sends the login request on a worker thread and turns the result
 * into a message for a main-thread Handler. attemptLogin runs validateInput, a network check and
 * the loggingIn guard before the worker starts. The worker stores the reply in loginResponse and
 * posts what 0, -1, -2 or -3. On 0 the handler calls onLoginSuccess, which copies the reply into
 * AppContext, starts a background fetch of transaction error messages and moves to UINavi.
 * onCreate forwards to UINavi when AppContext already reports a logged-in user.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dornenex.push.manager.PushManager;
import com.lefu8.jtf.R;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.utils.phone.client.LefuTongLoginTask;
import com.jalsafen.utils.phone.error.CommException;
import com.jalsafen.utils.model.request.LoginRequest;
import com.jalsafen.utils.phone.response.ResponseLefuTongLoginBean;
import com.jalsafen.utils.parse.ResponseParser;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.SessionManager;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.ui.common.RegisterStepThree;

import java.util.HashMap;
import java.util.Map;

/**
 * Login screen. It validates input, runs LefuTongLoginTask off the main thread and, on success, stores the
 * session in AppContext and opens UINavi.
 */
public class UILogin extends Activity implements View.OnClickListener {

    private EditText usernameEdit, passwordEdit;
    private TextView registerText, titleText;
    /**
     * Set by validateInput and then read by the worker thread and the success handler, so they
     * must be filled before the thread starts.
     */
    private String username, password;
    /**
     * Written by the login worker before it posts message 0; onLoginSuccess reads it on the main
     * thread after that message arrives.
     */
    private ResponseLefuTongLoginBean loginResponse;
    /**
     * Blocks a second login while one is in flight; set in attemptLogin and cleared both in the
     * worker's finally block and in the handler.
     */
    private boolean loggingIn = false;


    private void initViews() {
        usernameEdit = (EditText) findViewById(R.id.login_username_et_001);
        // Prefills the last saved username and places the cursor at its end.
        usernameEdit.setText(AppContext.getUsername());
        usernameEdit.setSelection(AppContext.getUsername().length());
        passwordEdit = (EditText) findViewById(R.id.login_pwd_et_001);
        findViewById(R.id.login_btn_001).setOnClickListener(this);
        findViewById(R.id.find_pwd_001).setOnClickListener(this);
        titleText = (TextView) findViewById(R.id.main_head_title);
        titleText.setText(getResources().getString(R.string.login_text));
        registerText = (TextView) findViewById(R.id.main_head_right_text);
        registerText.setVisibility(View.VISIBLE);
        registerText.setText(getResources().getString(R.string.regist_btn));
        registerText.setOnClickListener(this);
    }


    /**
     * Every message first hides the progress dialog and clears loggingIn, then maps what: 0
     * success, -1 user rejected, -2 server error, -3 exception during the request.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            AppUtils.dismissProgress();
            loggingIn = false;
            switch (msg.what) {
                case 0:
                    AppUtils.showToast(UILogin.this, getString(R.string.login_success));
                    // Stored before onLoginSuccess, which reads it back through
                    // AppContext.getUsername for the push registration.
                    AppContext.setUsername(UILogin.this, username);


                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hides the keyboard using the focused view's window token before the screen
                    // closes.
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);


                    UILogin.this.onLoginSuccess();
                    break;
                case -1:
                    AppUtils.showToast(UILogin.this, getString(R.string.login_failed_user_no_exist));
                    break;
                case -2:
                    AppUtils.showToast(UILogin.this, getString(R.string.error_final_server));
                    break;
                case -3:
                    AppUtils.showConnectionError(UILogin.this);

                    break;
            }
        }

        ;
    };

    /**
     * Must run only after message 0, since it reads fields of loginResponse that the worker set.
     */
    private void onLoginSuccess() {


        PushManager.initialize(UILogin.this);

        PushManager.saveUsername(AppContext.getUsername());

        if (AppContext.reloginRequired) {
            AppContext.reloginRequired = false;
        }
        AppContext.setCustomerNo(UILogin.this, loginResponse.customerNo);
        AppContext.setAccountName(UILogin.this, loginResponse.accountName);
        AppContext.setLoginKey(UILogin.this, loginResponse.loginKey);
        AppContext.setMacKey(UILogin.this, loginResponse.macKey);

        // Visitor status is matched case-insensitively, and a null or empty userType counts as a
        // normal user; setUserType is called only on the visitor branch.
        if (!TextUtils.isEmpty(loginResponse.userType) && loginResponse.userType.equalsIgnoreCase("VISITOR")) {
            AppContext.setVisitor(this, true);
            AppContext.setUserType(this, "VISITOR");
        } else {
            AppContext.setVisitor(this, false);
        }

        AppContext.setLoggedIn(UILogin.this, true);

        // a different operator logged in: reset the stored operator state
        if (!AppContext.getOperatorCode().equals(loginResponse.operatorCode)) {
            // Compared with the stored operator code: stored "A" and reply "B" resets the
            // activation and parameter flags, stores "B" and clears operator data, while equal
            // codes keep all of it.
            AppContext.setDeviceActivated(UILogin.this, false);
            AppContext.setParamsDownloaded(UILogin.this, false);
            AppContext.setOperatorCode(UILogin.this, loginResponse.operatorCode);
            AppContext.clearOperatorData(this);
        }
        // mcc and bindFlag overwrite stored values only when present; bindFlag "Y" means bound and
        // any other non-empty value means unbound.
        if (!TextUtils.isEmpty(loginResponse.mcc)) {
            AppContext.setMcc(UILogin.this, loginResponse.mcc);
        }

        if (!TextUtils.isEmpty(loginResponse.bindFlag)) {
            AppContext.setBound(UILogin.this, "Y".equals(loginResponse.bindFlag));
        }
        AppLogger.info("responseLoginBean.deviceTypes:" + loginResponse.deviceTypes);
        AppContext.setDeviceTypes(UILogin.this, loginResponse.deviceTypes);

        // These flags tell other screens to reload home and account data after the new login.
        AppContext.homeNeedsRefresh = true;

        AppContext.setSessionExpired(UILogin.this, false);


        AppContext.accountNeedsRefresh = true;
        // Runs on its own thread and does not hold up the move to UINavi.
        fetchTransCode();


        startActivity(new Intent(UILogin.this, UINavi.class));
        // Finishing removes the login screen, so back from UINavi does not return here.
        finish();
    }

    /**
     * Order matters: validation first so username and password are set, then the network check,
     * then the in-flight guard; each failure returns before the progress dialog appears.
     */
    private void attemptLogin() {


        if (!validateInput())
            return;

        if (!AppUtils.isNetworkAvailable(UILogin.this)) {
            AppUtils.showToast(UILogin.this, getString(R.string.no_net_conn));
            return;
        }


        if (loggingIn) {
            return;
        }

        loggingIn = true;
        AppUtils.showProgress(this);

        new Thread() {
            public void run() {

                LoginRequest request = new LoginRequest();
                // The phone id from AppContext is sent as the push token.
                request.pushToken = AppContext.getPhoneId();
                request.setCredentials(username, password);

                LefuTongLoginTask task = new LefuTongLoginTask();

                try {


                    loginResponse = task.execute(request);

                    AppLogger.info("login " + loginResponse.tag);
                    // "00" success, "01"/"02" user rejected, anything else a server error
                    if ("00".equals(loginResponse.tag)) {

                        handler.sendEmptyMessage(0);
                    } else if ("01".equals(loginResponse.tag)) {

                        handler.sendEmptyMessage(-1);
                    } else if ("02".equals(loginResponse.tag)) {

                        handler.sendEmptyMessage(-1);

                    } else if ("99".equals(loginResponse.tag)) {
                        // Both "99" and any unrecognized tag map to -2.
                        handler.sendEmptyMessage(-2);

                    } else {
                        handler.sendEmptyMessage(-2);
                    }

                } catch (CommException ce) {
                    AppLogger.error("login error:", ce);
                    // CommException and any other exception are both reported as -3, the
                    // connection-error path.
                    handler.sendEmptyMessage(-3);
                } catch (Exception e) {
                    AppLogger.error("login error:", e);
                    handler.sendEmptyMessage(-3);
                } finally {
                    loggingIn = false;
                }


            }
        }.start();

    }

    /**
     * Reads both fields into the shared username and password. Whitespace-only values count as
     * empty, but the untrimmed text is what gets checked and sent. The username format is checked
     * before the password is read, so an invalid username stops here.
     */
    private boolean validateInput() {

        username = usernameEdit.getText().toString();

        if (TextUtils.isEmpty(username.trim())) {
            AppUtils.showToast(UILogin.this, getString(R.string.login_usname_hint));
            return false;
        }


        if (!AppUtils.isValidUsername(username)) {
            AppUtils.showToast(UILogin.this, getString(R.string.login_usname_invalid_hint));
            return false;
        }
        password = passwordEdit.getText().toString();

        if (TextUtils.isEmpty(password.trim())) {
            AppUtils.showToast(UILogin.this, getString(R.string.login_pwd_hint));
            return false;
        }

        return true;
    }

    /**
     * Posts operator code, login key and phone id, then stores the raw reply, the parsed messages
     * and the fetch time in AppContext. Any failure is only logged, and the steps after the
     * failing one are skipped.
     */
    private void fetchTransCode() {

        new Thread() {
            @Override
            public void run() {


                try {
                    Map<String, String> params = new HashMap<String, String>();
                    // Reads the operator code and login key just stored by onLoginSuccess, so it
                    // must be called after those setters.
                    params.put("oc", AppContext.getOperatorCode());
                    params.put("lk", AppContext.getLoginKey());
                    params.put("pm", AppContext.getPhoneId());

                    String response = HttpClient.post(params, "", "https://app.payservice.example/mes/emc/c");

                    AppLogger.info("creatTransCode---" + response);
                    AppContext.setTransErrorMessageData(UILogin.this, response);

                    AppContext.transErrorMessages = ResponseParser.parseErrorMessages(response);

                    AppContext.setTransErrorMessageTime(UILogin.this, System.currentTimeMillis());
                } catch (Exception e) {
                    AppLogger.info("get trans errmsg err ---" + e);
                }
            }
        }.start();


    }

    @Override
    public void onClick(View v) {
        // Login button, forgot-password link and the header register text are told apart by id;
        // other ids are ignored.
        switch (v.getId()) {
            case R.id.login_btn_001:
                attemptLogin();
                break;
            case R.id.find_pwd_001:
                startActivity(new Intent(this, UIFindPwd.class));
                break;
            case R.id.main_head_right_text:
                // The header's right text opens registration at RegisterStepThree.
                Intent intent = new Intent(this, RegisterStepThree.class);
                startActivity(intent);
                break;
            default:
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        SessionManager.getInstance().addActivity(this);
        // finish takes effect only after onCreate returns, so initViews below still runs on this
        // path.
        if (AppContext.isLoggedIn()) {
            startActivity(new Intent(this, UINavi.class));
            finish();
        }
        initViews();
    }

}
