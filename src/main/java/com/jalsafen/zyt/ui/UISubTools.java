/*
 * Runs the tools tab of the payment app, where each tile click in onClick shows a placeholder
 * toast, picks a bound card reader through connectBoundDevice, or opens a transaction screen once
 * a reader is ready. When no reader is connected, openMobileRecharge and openCcpbPayment start the
 * matching Bluetooth search screen for a result. onActivityResult then opens the target screen
 * when that screen returns RESULT_OK with request code 201, 202 or 203. The two network requests
 * run on background threads and report back to the main thread only through handler messages,
 * whose what codes choose the branch in handleMessage. The syncing flag is shared between those
 * threads and the handler, which clears it on every message, and the device type kept in
 * AppContext steers most branches.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.utils.model.AccountSummaryInfo;
import com.jalsafen.utils.model.ChangeFeeResult;
import com.jalsafen.utils.model.CodePair;
import com.jalsafen.utils.parse.ResponseParser;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.constant.DeviceType;
import com.jalsafen.zyt.common.model.TransFeeList;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.centerm.BtSearchCenterm;
import com.jalsafen.zyt.centerm.STSwipAndPIN;
import com.jalsafen.zyt.mf.BtSearchMF;
import com.jalsafen.zyt.mf.MFSwipAndPIN;
import com.jalsafen.zyt.qpos.QPBtSearchQpos;
import com.jalsafen.zyt.ty.BtSearchTy;
import com.jalsafen.zyt.ty.TYSwipAndPIN;
import com.jalsafen.zyt.ui.common.CCPBMain;
import com.jalsafen.zyt.ui.common.ChoseDevice;
import com.jalsafen.zyt.ui.common.ConsumeScreen;
import com.jalsafen.zyt.ui.common.IshuaFunc;
import com.jalsafen.zyt.ui.common.MobileRechargeScreen;
import com.jalsafen.zyt.ui.common.OrderScreen;
import com.jalsafen.zyt.ui.landi.BtSearchLandi;
import com.jalsafen.zyt.ui.landi.LDSwipAndPIN;
import com.jalsafen.zyt.ui.newland.BtSearchNewLand;
import com.jalsafen.zyt.ui.newland.NLSwipAndPIN;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements View.OnClickListener itself, so every tile registered in initViews lands in the one
 * onClick switch keyed by view id.
 */
public class UISubTools extends Activity implements View.OnClickListener {

	/**
	 * Busy flag for fee requests. requestChangeTransFee sets it under a lock on this activity,
	 * requestTransFeeCache only reads it before starting its thread, and handleMessage resets it
	 * to false for any message, so a request counts as finished as soon as its result or error is
	 * posted. It is volatile because worker threads write it and the main thread reads it.
	 */
	private volatile Boolean syncing = false;

	/**
	 * 处理收到的消息
	 */
	private Handler handler = new Handler() {
		// Runs on the main thread for messages that worker threads post through HandlerUtil. The
		// what code selects the branch and msg.obj carries its payload, whose type depends on the
		// code: String for -200, CodePair for 14193, ChangeFeeResult for 4097, AccountSummaryInfo
		// for 1046 and ApiException for 32.
		@Override
		public void handleMessage(Message msg) {
			// Cleared before the switch so that a success, an error or an unrecognised code all
			// end the busy state and hide the progress dialog that the request opened.
			syncing = false;
			AppUtils.dismissProgress();
			Intent intent;
			switch (msg.what) {
			// -200 comes from requestTransFeeCache. It carries the text "服务端异常" when the fee list
			// is empty, and carries no object after an unexpected exception, in which case the
			// fallback text is shown.
			case -200: {
				String err = (String) msg.obj;
				AppUtils.showToast(UISubTools.this, err == null ? "获取数据失败" : err);
				break;
			}
			case 200:
				// Success of requestTransFeeCache: the worker has already saved the fee cache, so
				// the consume screen can open; the current device type is written back through
				// setDeviceType first.
				AppContext.setDeviceType(UISubTools.this, AppContext.getDeviceType());
				startActivity(new Intent(UISubTools.this, ConsumeScreen.class));
				break;

            // Withdraw state reply. Code "00" stores codePair.name as the state, and the states
            // "0" or "2" reveal the same row that initViews shows for those values; "E0" means the
            // login expired and sends the user to UILogin. A null pair or any other code changes
            // nothing.
            case 14193:
                CodePair codePair = (CodePair) msg.obj;
                if (codePair != null){
                    if ("00".equals(codePair.code)){
                        AppContext.setWithdrawState(UISubTools.this,codePair.name);
                        if ("0".equals(AppContext.getWithdrawState()) || "2".equals(AppContext.getWithdrawState())){
                            findViewById(R.id.new_tool_layout_lin3).setVisibility(View.VISIBLE);
                        }
                    }else if ("E0".equals(codePair.code)){
                        AppUtils.showToast(UISubTools.this, "登录过期，请重新登录");
                        intent = new Intent(UISubTools.this, UILogin.class);
                        UISubTools.this.startActivity(intent);
                    }
                }
                break;
            // A failed withdraw state query is only logged, and the extra row keeps whatever
            // visibility it already had.
            case 14194:
                AppLogger.error("GET_TX_FAIL");
                break;

            // 转账费率界面
            case 4097:
                // Reply of requestChangeTransFee. "INIT" means a change is still under review;
                // otherwise auditCount decides, so a count of 2 still opens UIChangeTransFree with
                // the result under the key "feeRsult", while 3 or more only shows the daily limit
                // toast.
                ChangeFeeResult result=(ChangeFeeResult) msg.obj;

                if ("INIT".equals(result.code)) {
                    AppUtils.showToast(UISubTools.this, "正在审核中");
                }
                else{
                    if (result.auditCount > 2) {
                        AppUtils.showToast(UISubTools.this, "次数超限:每天至多两次");
                    } else {
                        Intent chanfee=new Intent(UISubTools.this,UIChangeTransFree.class);
                        chanfee.putExtra("feeRsult", result);
                        UISubTools.this.startActivity(chanfee);
                    }
                }
                break;
            case 4098:
                AppUtils.showToast(UISubTools.this, "获取数据失败");
                break;

            case 1046:
                // Passes the account summary under "mainScreenData" and the literal "UISubTools"
                // under "classname" to UIHQBProfit.
                AccountSummaryInfo account = (AccountSummaryInfo) msg.obj;
                Intent hqbProfit = new Intent(UISubTools.this, UIHQBProfit.class);
                hqbProfit.putExtra("mainScreenData", account);
                hqbProfit.putExtra("classname","UISubTools");
                UISubTools.this.startActivity(hqbProfit);
                break;

            case 32:
            {
                // Any ApiException from either worker thread ends here. Three error codes are
                // checked against the exception message: 838 with "123" opens UIHqbProtocol, 1364
                // with "E0" opens UILogin, and 33 with "E0" only shows the login-expired toast,
                // while any other message under these codes goes to HandlerUtil.showApiError. All
                // other codes go to AppUtils.handleKnownError first, and the raw message is shown
                // only when that returns false.
                ApiException apiException = (ApiException) msg.obj;
                if (apiException.getErrorCode() == 838) {
                    if ("123".equals(apiException.getMessage())){
                        startActivity(new Intent(UISubTools.this, UIHqbProtocol.class));
                    }else{
                        HandlerUtil.showApiError(UISubTools.this,apiException);
                    }
                }
                else if (apiException.getErrorCode() == 1364){
                    if ("E0".equals(apiException.getMessage())){
                        startActivity(new Intent(UISubTools.this, UILogin.class));
                    }else{
                        HandlerUtil.showApiError(UISubTools.this,apiException);
                    }
                }else if (apiException.getErrorCode() == 33){
                    if ("E0".equals(apiException.getMessage())){
                        AppUtils.showToast(UISubTools.this, "登录过期，请重新登录");
                    }else{
                        HandlerUtil.showApiError(UISubTools.this,apiException);
                    }
                }else {
                    if (!AppUtils.handleKnownError(UISubTools.this, apiException)) {
                        AppUtils.showToast(UISubTools.this,apiException.getMessage());
                    }
                }
                break;
            }
			}
		}
	};

	/**
	 * Registers this activity as the listener for every tool tile and for the header's right
	 * button. The extra row new_tool_layout_lin3 is made visible only when the stored withdraw
	 * state is "0" or "2"; for any other value, null included, this method leaves the row as the
	 * layout defines it.
	 */
	private void initViews() {
		findViewById(R.id.tool_function_consume).setOnClickListener(this);
		findViewById(R.id.tool_function_order).setOnClickListener(this);
		findViewById(R.id.tool_function_yecx).setOnClickListener(this);
		findViewById(R.id.tool_function_ishua).setOnClickListener(this);
		findViewById(R.id.tool_function_lixibao).setOnClickListener(this);
		findViewById(R.id.tool_function_super_transfer).setOnClickListener(this);
		findViewById(R.id.tool_function_game_recharge).setOnClickListener(this);
		findViewById(R.id.tool_change_trans_fee).setOnClickListener(this);
        findViewById(R.id.tool_function_xykhk).setOnClickListener(this);
        findViewById(R.id.tool_function_sjcz).setOnClickListener(this);
        findViewById(R.id.tool_function_zztx).setOnClickListener(this);

        if ("0".equals(AppContext.getWithdrawState()) || "2".equals(AppContext.getWithdrawState())){
            findViewById(R.id.new_tool_layout_lin3).setVisibility(View.VISIBLE);
        }

        ((TextView)findViewById(R.id.main_head_title)).setText(R.string.tab_title_tool);
        // the tiles and the notice button (the shared layout shows them on this page only)
        findViewById(R.id.tool_function_tiles).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_right).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_right).setOnClickListener(this);
	}

	/**
	 * Chooses a reader from the comma-separated list of bound devices held in AppContext. Empty or
	 * null and "N" both mean nothing is bound, and each only shows a toast. A single entry sets
	 * the device type and, for models with a Bluetooth search screen, opens that screen; ME11,
	 * M1210 and M188 only store the type. Two or more entries go to ChoseDevice, the one case that
	 * returns false.
	 */
	private boolean connectBoundDevice() {
		if (!TextUtils.isEmpty(AppContext.getBoundDeviceTypes())) {
			if ("N".equals(AppContext.getBoundDeviceTypes())) {
				AppUtils.showToast(this, getString(R.string.bind_no_device));
				return true;
			}

			// String.split drops trailing empty strings, so "M35," still yields one entry and
			// takes the single-device path, while "M35,C821" yields two entries and opens
			// ChoseDevice.
			String[] sourceStrArray = AppContext.getBoundDeviceTypes().split(",");
			if (sourceStrArray.length == 1) {
				AppLogger.info("only one device:" + sourceStrArray[0]);
				// M35 and LD18 both map to DeviceType.M35 and to the same Landi search screen.
				if ("M35".equals(sourceStrArray[0]) || "LD18".equals(sourceStrArray[0])) {
					AppContext.setDeviceType(this, DeviceType.M35);
					Intent intent = new Intent(this, BtSearchLandi.class);
					startActivity(intent);
				} else if ("C821".equals(sourceStrArray[0])) {
					AppContext.setDeviceType(this, DeviceType.C821);
					Intent intent = new Intent(this, BtSearchCenterm.class);
					startActivity(intent);
				} else if ("ME30".equals(sourceStrArray[0])) {
					AppContext.setDeviceType(this, DeviceType.ME30);
					Intent intent = new Intent(this, BtSearchNewLand.class);
					startActivity(intent);
				} else if ("ME11".equals(sourceStrArray[0])) {
					AppContext.setDeviceType(this, DeviceType.ME11);
				} else if ("M1210".equals(sourceStrArray[0])) {
					AppContext.setDeviceType(this, DeviceType.M1210);
					AppLogger.info("DevizeType--bbpos");
				} else if ("M188".equals(sourceStrArray[0])) {
					AppContext.setDeviceType(this, DeviceType.M188);
					AppLogger.info("DevizeType--M188");
				} else if("A19".equals(sourceStrArray[0]) || "A14".equals(sourceStrArray[0])){
					// A19 and A14 share DeviceType.Qpos, so the concrete model is stored
					// separately through setQposModel before the Qpos search screen opens.
					if("A19".equals(sourceStrArray[0])) {
					    AppContext.setQposModel(this,"A19");
					}else if ("A14".equals(sourceStrArray[0])){
					    AppContext.setQposModel(this,"A14");
                    }
                    AppContext.setDeviceType(this, DeviceType.Qpos);
					Intent intent = new Intent(this, QPBtSearchQpos.class);
					startActivity(intent);
				} else if ("TY633".equals(sourceStrArray[0])) {
					AppContext.setDeviceType(this, DeviceType.TY);
					Intent intent = new Intent(this, BtSearchTy.class);
					startActivity(intent);
				} else if ("MF60".equals(sourceStrArray[0])) {
					AppContext.setDeviceType(this, DeviceType.MF);
					Intent intent = new Intent(this, BtSearchMF.class);
					startActivity(intent);
				} else {
					// An unlisted model leaves the stored device type unchanged and still returns
					// true.
					AppUtils.showToast(this, "unknown device:" + sourceStrArray[0]);
				}
				return true;
			} else {
				Intent intent = new Intent(this, ChoseDevice.class);
				// The cast selects the CharSequence[] overload of putExtra; a String[] already is
				// a CharSequence[], so nothing is converted.
				intent.putExtra("deviceTypes", (CharSequence[]) sourceStrArray);
				startActivity(intent);
				return false;
			}
		}else{
            AppUtils.showToast(this, getString(R.string.bind_no_device));
		}
        return true;
	}

    /**
     * Opens MobileRechargeScreen once the network, the login and the reader are ready. For ME11
     * the connection flag in AppContext decides, and a missing connection stops here. For the
     * Bluetooth readers, a reader that is not ready leads to its search screen, started for a
     * result with 203 as both request code and REQUEST_CODE extra, and onActivityResult opens the
     * recharge screen when that returns RESULT_OK. Types without a branch, such as M1210, M188 or
     * NULL, do nothing here; onClick filters those out before calling.
     */
    private void openMobileRecharge(){
        if (!AppUtils.isNetworkConnected(this)) {
            AppUtils.showNetworkError(this);
        } else if (!AppContext.isLoggedIn()) {
            AppUtils.showLoginRequired(this);
        } else {
            if (AppContext.getDeviceType() == DeviceType.ME11) {
                if (!AppContext.deviceConnected) {
                    AppUtils.showToast(this, getString(R.string.connect_device_tips));
                    return;
                } else {
                    startActivity(new Intent(this, MobileRechargeScreen.class));
                }
            }
            // This chain starts with a plain if rather than else if, so the ME11 path also reaches
            // it after its own branch, but none of the types tested here can match ME11.
            if (AppContext.getDeviceType() == DeviceType.M35) {
                if (!AppUtils.isDeviceReady(DeviceType.M35)){ // 蓝牙没有连接，跳到蓝牙连接界面
                    Intent blueToothSearch = new Intent(this, BtSearchLandi.class);
                    blueToothSearch.putExtra(
                            "REQUEST_CODE",
                            203);
                    startActivityForResult(blueToothSearch,
                            203);
                }else {
                    startActivity(new Intent(UISubTools.this, MobileRechargeScreen.class));
                }
            }
            else if (AppContext.getDeviceType() == DeviceType.C821){
                if (!AppUtils.isDeviceReady(DeviceType.C821)){ // 蓝牙没有连接，跳到蓝牙连接界面
                    Intent blueToothSearch = new Intent(this, BtSearchCenterm.class);
                    blueToothSearch.putExtra(
                            "REQUEST_CODE",
                            203);
                    startActivityForResult(blueToothSearch,
                            203);
                }else {
                    startActivity(new Intent(UISubTools.this, MobileRechargeScreen.class));
                }
            }else if (AppContext.getDeviceType() == DeviceType.ME30){
                if (!AppUtils.isDeviceReady(DeviceType.ME30)){ // 蓝牙没有连接，跳到蓝牙连接界面
                    Intent blueToothSearch = new Intent(this, BtSearchNewLand.class);
                    blueToothSearch.putExtra(
                            "REQUEST_CODE",
                            203);
                    startActivityForResult(blueToothSearch,
                            203);
                }else {
                    startActivity(new Intent(UISubTools.this, MobileRechargeScreen.class));
                }
            }else if (AppContext.getDeviceType() == DeviceType.Qpos){
                if (!AppUtils.isDeviceReady(DeviceType.Qpos)){ // 蓝牙没有连接，跳到蓝牙连接界面
                    Intent blueToothSearch = new Intent(this, QPBtSearchQpos.class);
                    blueToothSearch.putExtra(
                            "REQUEST_CODE",
                            203);
                    startActivityForResult(blueToothSearch,
                            203);
                }else {
                    startActivity(new Intent(UISubTools.this, MobileRechargeScreen.class));
                }
            }else if (AppContext.getDeviceType() == DeviceType.TY){
                if (!AppUtils.isDeviceReady(DeviceType.TY)){ // 蓝牙没有连接，跳到蓝牙连接界面
                    Intent blueToothSearch = new Intent(this, BtSearchTy.class);
                    blueToothSearch.putExtra(
                            "REQUEST_CODE",
                            203);
                    startActivityForResult(blueToothSearch,
                            203);
                }else {
                    startActivity(new Intent(UISubTools.this, MobileRechargeScreen.class));
                }
            }else if (AppContext.getDeviceType() == DeviceType.MF){
                if (!AppUtils.isDeviceReady(DeviceType.MF)){ // 蓝牙没有连接，跳到蓝牙连接界面
                    Intent blueToothSearch = new Intent(this, BtSearchMF.class);
                    blueToothSearch.putExtra(
                            "REQUEST_CODE",
                            203);
                    startActivityForResult(blueToothSearch,
                            203);
                }else {
                    startActivity(new Intent(UISubTools.this, MobileRechargeScreen.class));
                }
            }
        }
    }

    /**
     * Same flow as openMobileRecharge for credit card repayment, with CCPBMain as the target and
     * 201 as the request code that onActivityResult maps back to CCPBMain.
     */
    private void openCcpbPayment(){
        if (!AppUtils.isNetworkConnected(this)) {
            AppUtils.showNetworkError(this);
        } else if (!AppContext.isLoggedIn()) {
            AppUtils.showLoginRequired(this);
        } else {
            if (AppContext.getDeviceType() == DeviceType.ME11) {
                if (!AppContext.deviceConnected) {
                    AppUtils.showToast(this, getString(R.string.connect_device_tips));
                    return;
                } else {
                    startActivity(new Intent(this, CCPBMain.class));
                }
            }
            if (AppContext.getDeviceType() == DeviceType.M35) {
                if (!AppUtils.isDeviceReady(DeviceType.M35)){ // 蓝牙没有连接，跳到蓝牙连接界面
                    Intent blueToothSearch = new Intent(this, BtSearchLandi.class);
                    blueToothSearch.putExtra(
                            "REQUEST_CODE",
                            201);
                    startActivityForResult(blueToothSearch,
                            201);
                }else {
                    startActivity(new Intent(UISubTools.this, CCPBMain.class));
                }
            }
            else if (AppContext.getDeviceType() == DeviceType.C821){
                if (!AppUtils.isDeviceReady(DeviceType.C821)){ // 蓝牙没有连接，跳到蓝牙连接界面
                    Intent blueToothSearch = new Intent(this, BtSearchCenterm.class);
                    blueToothSearch.putExtra(
                            "REQUEST_CODE",
                            201);
                    startActivityForResult(blueToothSearch,
                            201);
                }else {
                    startActivity(new Intent(UISubTools.this, CCPBMain.class));
                }
            }else if (AppContext.getDeviceType() == DeviceType.ME30){
                if (!AppUtils.isDeviceReady(DeviceType.ME30)){ // 蓝牙没有连接，跳到蓝牙连接界面
                    Intent blueToothSearch = new Intent(this, BtSearchNewLand.class);
                    blueToothSearch.putExtra(
                            "REQUEST_CODE",
                            201);
                    startActivityForResult(blueToothSearch,
                            201);
                }else {
                    startActivity(new Intent(UISubTools.this, CCPBMain.class));
                }
            }else if (AppContext.getDeviceType() == DeviceType.Qpos){
                if (!AppUtils.isDeviceReady(DeviceType.Qpos)){ // 蓝牙没有连接，跳到蓝牙连接界面
                    Intent blueToothSearch = new Intent(this, QPBtSearchQpos.class);
                    blueToothSearch.putExtra(
                            "REQUEST_CODE",
                            201);
                    startActivityForResult(blueToothSearch,
                            201);
                }else {
                    startActivity(new Intent(UISubTools.this, CCPBMain.class));
                }
            }else if (AppContext.getDeviceType() == DeviceType.TY){
                if (!AppUtils.isDeviceReady(DeviceType.TY)){ // 蓝牙没有连接，跳到蓝牙连接界面
                    Intent blueToothSearch = new Intent(this, BtSearchTy.class);
                    blueToothSearch.putExtra(
                            "REQUEST_CODE",
                            201);
                    startActivityForResult(blueToothSearch,
                            201);
                }else {
                    startActivity(new Intent(UISubTools.this, CCPBMain.class));
                }
            }else if (AppContext.getDeviceType() == DeviceType.MF){
                if (!AppUtils.isDeviceReady(DeviceType.MF)){ // 蓝牙没有连接，跳到蓝牙连接界面
                    Intent blueToothSearch = new Intent(this, BtSearchMF.class);
                    blueToothSearch.putExtra(
                            "REQUEST_CODE",
                            201);
                    startActivityForResult(blueToothSearch,
                            201);
                }else {
                    startActivity(new Intent(UISubTools.this, CCPBMain.class));
                }
            }
        }
    }

	/**
	 * 获取交易费率并缓存，成功后进入消费界面
	 */
	private void requestTransFeeCache() {
		// The progress dialog is shown before the busy check, and no thread starts while syncing
		// is true. This method only reads the flag; requestChangeTransFee sets it and the handler
		// clears it.
		if (!AppUtils.isNetworkConnected(this)) {
			AppUtils.showToast(this, getString(R.string.network_not_connected));
		} else {
			AppUtils.showProgress(this);
			if (!syncing) {
				new Thread() {
					@Override
					public void run() {
						try {
							// The operator code, the login key and the phone model identify the
							// session for the fee query.
							Map<String, String> reqParams = new HashMap<String, String>();
							reqParams.put("oc", AppContext.getOperatorCode());
							reqParams.put("lk", AppContext.getLoginKey());
							reqParams.put("pm", AppContext.getPhoneModel());
							String response = HttpClient.postForm(reqParams, null, "https://app.payment.example/mes/cflv/cft");
							AppLogger.info("requestDataAndUpdateTransFeeCache-----" + response);
							// The data part of the response is either the login-expired marker
							// "E0" or a JSON array of fees.
							String jsonArrayData = ResponseParser.parseDataString(response);
							AppLogger.info("jsonArrayData----" + jsonArrayData);
							if ("E0".equals(jsonArrayData)) {
								// No message goes to the handler in this branch, so the progress
								// dialog has to be dismissed here directly.
								AppUtils.dismissProgress();
								AppUtils.showToast(UISubTools.this, "登录过期，请重新登录");
							} else {
								TransFeeList gson = new TransFeeList();
								// A null or empty fee list counts as a server error. Only a list
								// with at least one fee is cached, together with its raw JSON,
								// before the 200 message opens the consume screen.
								gson.feeMap = TransFeeList.parseList(jsonArrayData);
								if (gson.feeMap != null && gson.feeMap.size() > 0) {
									AppContext.saveTransFeeCache(UISubTools.this, gson, jsonArrayData);
									HandlerUtil.sendEmptyMessage(handler, 200);
								} else {
									HandlerUtil.sendMessage(handler, -200, "服务端异常");
								}
							}
						} catch (ApiException e) {
							// An ApiException keeps its own code and message for the handler's
							// case 32, while any other failure becomes -200 with no text, which
							// the handler shows as "获取数据失败".
							AppLogger.error("StateInfo,failed:", e);
							HandlerUtil.sendMessage(handler, 32, e);
						} catch (Exception e) {
							AppLogger.error("final err,", e);
							HandlerUtil.sendEmptyMessage(handler, -200);
						}
					}
				}.start();
			}
		}
	}

    /**
     * Queries the state of a transfer fee change request and hands the ChangeFeeResult to the
     * handler as 4097. The network check, the progress dialog and the busy check all run on the
     * new worker thread.
     */
    private void requestChangeTransFee() {
        new Thread(){
            @Override
            public void run() {
                if (!AppUtils.isNetworkConnected(UISubTools.this)) {
                    AppUtils.showToast(UISubTools.this,getString(R.string.network_not_connected));
                } else {
                    AppUtils.showProgress(UISubTools.this);
                    boolean canSync;
                    // Test and set under the activity's lock: with two quick taps, the first
                    // thread sets the flag and the second sees it set, so at most one request runs
                    // until the handler clears syncing on the reply.
                    synchronized (UISubTools.this) {
                        canSync = !syncing;
                        syncing = true;
                    }
                    // When another request is already running, this thread ends without posting
                    // any message.
                    if (canSync) {
                        try {
                            Map<String,String> requestData =  new HashMap<String, String>();
                            requestData.put("oc", AppContext.getOperatorCode());
                            requestData.put("lk",AppContext.getLoginKey());
                            requestData.put("pm",AppContext.getPhoneModel());
                            String result = HttpClient.postForm(requestData,"" ,"https://app.payment.example/mes/cflv/amq");
                            ChangeFeeResult feeResult = ResponseParser.parseFeeResult(result);
                            HandlerUtil.sendMessage(handler,4097,feeResult);
                        } catch (ApiException e) {
                            // An ApiException goes to case 32, and any other exception goes to
                            // 4098 with its generic failure toast.
                            HandlerUtil.sendMessage(handler,32,e);
                        } catch (Exception e) {
                            HandlerUtil.sendEmptyMessage(handler,4098);
                        }
                    }
                }
            }
        }.start();
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Acts only when the started screen returned RESULT_OK, so any other result leaves the
		// user on this page. 201 opens credit card repayment and 203 opens mobile recharge,
		// matching the codes used by openCcpbPayment and openMobileRecharge. 202 opens the swipe
		// and PIN screen of the current reader with businessType 41, and Qpos or other types have
		// no branch there, so nothing opens.
		if (resultCode == RESULT_OK) {
			if (requestCode == 201) {
				startActivity(new Intent(this, CCPBMain.class));
			} else if (requestCode == 202) {
                if (AppContext.getDeviceType() == DeviceType.M35){
                    Intent refundIntent = new Intent(this, LDSwipAndPIN.class);
                    refundIntent.putExtra("businessType", 41);
                    startActivity(refundIntent);
                }else if (AppContext.getDeviceType() == DeviceType.C821){
                    Intent refundIntent = new Intent(this, STSwipAndPIN.class);
                    refundIntent.putExtra("businessType", 41);
                    startActivity(refundIntent);
                }else if (AppContext.getDeviceType() == DeviceType.ME30){
                    Intent refundIntent = new Intent(this, NLSwipAndPIN.class);
                    refundIntent.putExtra("businessType", 41);
                    startActivity(refundIntent);
                }else if (AppContext.getDeviceType() == DeviceType.TY){
                    Intent refundIntent = new Intent(this, TYSwipAndPIN.class);
                    refundIntent.putExtra("businessType", 41);
                    startActivity(refundIntent);
                }else if (AppContext.getDeviceType() == DeviceType.MF){
                    Intent refundIntent = new Intent(this, MFSwipAndPIN.class);
                    refundIntent.putExtra("businessType", 41);
                    startActivity(refundIntent);
                }
			}else if (requestCode == 203){
                startActivity(new Intent(this, MobileRechargeScreen.class));
            }
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		// Routes each tile by view id. Most transaction tiles first check for DeviceType.NULL and,
		// with no reader chosen, call connectBoundDevice instead, so the tile's own screen is not
		// opened on that tap.
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.main_head_right:
			intent = new Intent(this, UINotice.class);
            startActivity(intent);
			break;
        case R.id.tool_function_consume:
            if (AppContext.getDeviceType() == DeviceType.NULL) {
                connectBoundDevice();
            }else{
                // With a reader chosen, consumption first refreshes the fee cache, and the consume
                // screen opens later from the handler's 200 case.
                requestTransFeeCache();
            }
            break;
        case R.id.tool_function_xykhk:
            if (AppContext.getDeviceType() == DeviceType.NULL) {
                connectBoundDevice();
            }else if (AppContext.getDeviceType() == DeviceType.M1210 || AppContext.getDeviceType() == DeviceType.M188){
                AppUtils.showToast(this, "此款机具尚不支持信用卡还款");
            }else{
                AppContext.setDeviceType(this, AppContext.getDeviceType());
                openCcpbPayment();
            }
            break;
        case R.id.tool_function_sjcz:
            if (AppContext.getDeviceType() == DeviceType.NULL) {
                connectBoundDevice();
            }else if (AppContext.getDeviceType() == DeviceType.M1210 || AppContext.getDeviceType() == DeviceType.M188){
                AppUtils.showToast(this, "此款机具尚不支持话费充值");
            }else{
                AppContext.setDeviceType(this, AppContext.getDeviceType());
                openMobileRecharge();
            }
            break;
		case R.id.tool_function_yecx:
			AppUtils.showToast(this, getString(R.string.waitfor));
			break;
		case R.id.tool_function_lixibao:
			AppUtils.showToast(this, getString(R.string.waitfor));
			break;
		case R.id.tool_function_order:
			if (AppContext.getDeviceType() == DeviceType.NULL) {
				connectBoundDevice();
			} else {
				AppContext.setDeviceType(this, AppContext.getDeviceType());
				startActivity(new Intent(this, OrderScreen.class));
			}
			break;
		case R.id.tool_function_super_transfer:
			AppUtils.showToast(this, getString(R.string.waitfor));
			break;
		case R.id.tool_function_game_recharge:
			AppUtils.showToast(this, getString(R.string.waitfor));
			break;
		case R.id.tool_function_ishua:
            String aiposAgent = AppContext.getAgentCode();
            // A bound device goes through the usual reader check. Without a bound device, agent
            // code "9998" still opens IshuaFunc directly, and every other agent gets the no-device
            // toast.
            if (AppContext.isDeviceBound()) {
                if (AppContext.getDeviceType() == DeviceType.NULL) {
                    connectBoundDevice();
                } else {
                    AppContext.setDeviceType(this, AppContext.getDeviceType());
                    startActivity(new Intent(this, IshuaFunc.class));
                }
            }else if ("9998".equals(aiposAgent) && !AppContext.isDeviceBound()) {
                startActivity(new Intent(this, IshuaFunc.class));
            }else{
                AppUtils.showToast(this, getString(R.string.bind_no_device));
            }
			break;
        case R.id.tool_change_trans_fee:
            requestChangeTransFee();
            break;
        case R.id.tool_function_zztx:
            // Switches the navigation host to its tab with index 2 through static fields of
            // UINavi, then clicks the bottom bar; both fields must already be set when this tile
            // is tapped.
            UINavi.tabHost.setCurrentTab(2);
            UINavi.bottomBar.performClick();
            break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sub_main);
		initViews();

		// After the views exist, the stored device type is written back through setDeviceType with
		// this activity as the context.
		AppContext.setDeviceType(this, AppContext.getDeviceType());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// On each return to the page the reader mode is set for the current type: M1210 turns the
		// listener off and the reader on, and ME11 does the reverse. Each branch switches off the
		// other side before saving the type and switching on its own, and other types leave both
		// settings as they are.
		if (AppContext.getDeviceType() == DeviceType.M1210) {
			AppContext.setListenerEnabled(false, this);
			AppContext.setDeviceType(this, DeviceType.M1210);
			AppContext.setReaderEnabled(true, this);
		} else if (AppContext.getDeviceType() == DeviceType.ME11) {
			AppContext.setReaderEnabled(false, this);
			AppContext.setDeviceType(this, DeviceType.ME11);
			AppContext.setListenerEnabled(true, this);
		}

	}
}
