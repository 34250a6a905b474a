/*
 * Shows a T+0 self-service withdrawal screen with the remaining daily amount, the balance, an
 * amount field and links to record and statistics screens. Each network call runs on its own
 * thread and posts a result code through HandlerUtil to handler, which updates the views on the
 * main thread. A withdrawal takes two calls in order: requestWithdraw sends the typed amount, a
 * reply state of "0" opens a ConfirmDialog with the details, and its confirm button calls
 * confirmWithdraw, whose reply is judged in case 9. The requesting flag keeps those calls to one
 * at a time, and registering does the same for the visitor registration query.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.model.LoginInfo;
import com.jalsafen.utils.model.MainResult;
import com.jalsafen.utils.model.SendResult;
import com.jalsafen.utils.parse.ResponseParser;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.ui.common.RegisterStepOne;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

public class UISubSearch extends Activity implements
		SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
	private SwipeRefreshLayout refreshLayout;
	private EditText amountEdit;
	private TextView availableCashView;
	private Dialog dialog;
	/**
	 * Set by compareAndSet in fetchMainInfo, openT0, requestWithdraw and confirmWithdraw before
	 * their request; a thread that finds it already set skips its call.
	 */
	private final AtomicBoolean requesting = new AtomicBoolean();
	private String lastInput = "";
	/**
	 * Holds the last withdraw info from fetchMainInfo. Cases 4, 9 and 32 set it to null, after
	 * which a withdraw click fails the dayRemainingSum read and asks for a pull-to-refresh.
	 */
	private MainResult mainResult = new MainResult();
	/**
	 * Written by requestWithdraw and confirmWithdraw on their threads, and read on the main thread
	 * by cases 5 and 9 and by the type 3 dialog.
	 */
	private SendResult sendResult;
	private ProgressBar progressBar;
	/**
	 * The last amount text that passed AmountWatcher's pattern; the watcher restores it on bad
	 * input, and confirmWithdraw sends it as ta.
	 */
	private String withdrawAmount = "";
	/**
	 * Raw reply of the registration query, passed trimmed as the rp extra to RegisterStepOne in
	 * case 1093.
	 */
	private String queryResult;
	/**
	 * Guards checkRegister against a second query while one is running; cleared by the worker's
	 * finally and again by cases 1093 and 256.
	 */
	private boolean registering = false;
	/**
	 * Runs on the main thread. Every message but a progress tick hides the loading view and
	 * clears requesting, so this is where the one-request-at-a-time lock set by the worker threads
	 * is released.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(final android.os.Message msg) {
			if (msg.what != 99) {
				AppUtils.dismissLoading();
				requesting.set(false);
			}
			switch (msg.what) {
			case 16://提现交易失败
				AppUtils.showToast(UISubSearch.this, "提现失败");
				break;
			// openT0's reply arrives as a LoginInfo whose username holds the state and whose
			// password holds the message: "0" closes the open-service dialog and reports that T+0
			// takes effect the next day, and any other value shows the message.
			case 7://开通T+0
				LoginInfo lasterror = (LoginInfo) msg.obj;
				String state = lasterror.username;
				if ("0".equals(state)) {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
	                    }
					AppUtils.showToast(UISubSearch.this,
							"您已开通T+0自助提现，次日生效");
				} else {
						AppUtils.showToast(UISubSearch.this,lasterror.password);
				}
				break;
			case 8://提现信息提交失败
				AppUtils.showToast(UISubSearch.this, "上送数据失败");
				break;
			case 6://上送数据失败
				AppUtils.showToast(UISubSearch.this, "上送数据失败");
				break;
			// requestWithdraw got a parsed reply; showWithdrawStatus reads sendResult.state to
			// pick a dialog or a toast.
			case 5:
				showWithdrawStatus();
				break;
			// A non-API failure while loading; the flag makes onResume retry the load when the
			// user comes back.
			case 4:
				AppContext.mainInfoLoadFailed = true;
				mainResult = null;
				refreshLayout.setRefreshing(false);
				AppUtils.showToast(UISubSearch.this, "获取数据失败");
				break;
			// Success from fetchMainInfo; clearing mainInfoLoadFailed stops onResume from
			// reloading.
			case 3:
				AppContext.mainInfoLoadFailed = false;
				refreshLayout.setRefreshing(false);
				showMainInfo(mainResult);
				break;
			// checkRegister got a reply; queryResult was set on the worker thread before this
			// message was posted.
			case 1093: {// 跳转到注册第一步
				AppUtils.hideLoading();
				registering = false;
				Intent intent = new Intent(UISubSearch.this,
						RegisterStepOne.class);
				intent.putExtra("rp", queryResult.trim());
				startActivity(intent);
			}
				break;
			// checkRegister failed. Codes 1088 and 1090 show the server message directly; other
			// codes go to AppUtils.handleApiError first, and the message is shown only when that
			// returns false.
			case 256: {// 进件错误
				AppUtils.hideLoading();
				registering = false;
				ApiException be = (ApiException) msg.obj;
				if (be == null) {
					AppUtils.showToast(
							UISubSearch.this,
							getResources().getString(R.string.requesting_data_error));
				} else if (be.getCode() == 1088) {
					AppUtils.showToast(UISubSearch.this, be.getMessage());
				} else if (be.getCode() == 1090) {
					AppUtils.showToast(UISubSearch.this, be.getMessage());
				} else {
					if (!AppUtils.handleApiError(UISubSearch.this, be)) {
						AppUtils.showToast(UISubSearch.this, be.getMessage());
					}
				}
			}
				break;
			// Any call that threw ApiException lands here. Only code 33 shows a toast: message
			// "E0" gives the login-expired text, an empty message gets the E000 suffix, and any
			// other message is shown as is.
			case 32:
				refreshLayout.setRefreshing(false);
				ApiException e = (ApiException) msg.obj;
				if (e == null) {
					AppUtils.showToast(
							UISubSearch.this,
							getResources().getString(R.string.requesting_data_error));
					break;
				} else if (e != null) {

					if (e.getCode() == 33) {
						if ("E0".equals(e.getMessage())) {
							AppUtils.showToast(UISubSearch.this,"登录过期，请重新登录");
						} else if (TextUtils.isEmpty(e.getMessage())) {
							AppUtils.showToast(UISubSearch.this,
									e.getMessage() + "E000");
						} else{
							AppUtils.showToast(UISubSearch.this,e.getMessage());
						}
					}
				} else {
					AppUtils.showToast(UISubSearch.this, "信息异常");
				}
				mainResult = null;
				break;
			// Reply of confirmWithdraw. Here state "0" means the money was sent, so the screen
			// reloads through onRefresh; the other known states close the dialog and show their
			// reason, and "999" shows the server's own message.
			case 9://判断提现状态
				mainResult = null;
				String state_1 = sendResult.state;
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				if ("0".equals(state_1)) {//交易成功
					AppUtils.showToast(UISubSearch.this, "提现成功");
					onRefresh();
				} else if ("2".equals(state_1)) {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
						}
					AppUtils.showToast(UISubSearch.this, "没有开通");
				} else if ("3".equals(state_1)) {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					AppUtils.showToast(UISubSearch.this, "正在开通中");
				} else if ("4".equals(state_1)) {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					AppUtils.showToast(UISubSearch.this, "请在每天的有效时间内提现");
				} else if ("5".equals(state_1)) {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					AppUtils.showToast(UISubSearch.this,
							"单笔提现金额在1000-50000之间");
				} else if ("6".equals(state_1)) {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					AppUtils.showToast(UISubSearch.this, "提现金额大于可提现金额");
				} else if ("7".equals(state_1)) {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					AppUtils.showToast(UISubSearch.this, "累计金额超过当日最大限额 ");
				}  else if ("999".equals(state_1)){
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					AppUtils.showToast(UISubSearch.this, sendResult.message);
				}else{
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					AppUtils.showToast(UISubSearch.this, "提现失败");
				}
				break;
			// Progress tick. startProgress starts at 3, and each tick schedules the next one a
			// second later with 3 more, so the bar runs 3, 6, ... 99 and hides at 102, about 33
			// seconds after the start.
			case 99:// 更新进度条
				progressBar.setProgress(msg.arg1);
				if (msg.arg1 >= 100) {
					findViewById(R.id.sub_search_1_progress_lin).setVisibility(
							View.GONE);
				} else {
					Message msgn = new Message();
					msgn.arg1 = msg.arg1 +3;
					msg.arg2 = 0;
					msgn.what = 99;
					handler.sendMessageDelayed(msgn, 1000);
				}
				break;
			}
		}
	};

	/**
	 * Centered dialog whose layout depends on type: 1 offers to open T+0 withdrawal, 2 says
	 * opening is under way, and 3 lists the pending withdrawal from sendResult for confirmation.
	 * Its buttons are wired to the activity's onClick, which dismisses it through the dialog
	 * field.
	 */
	class ConfirmDialog extends AlertDialog {
		private int type;

		protected ConfirmDialog(Context context, int theme, int paramType) {
			super(context);
			this.type = paramType;
			Window window = getWindow();
			WindowManager.LayoutParams paramsx = window.getAttributes();
			paramsx.gravity = Gravity.CENTER;
			window.setAttributes(paramsx);
		}

		@Override
		protected void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			if (1 == type) {

				this.setContentView(R.layout.mydialog_zztx1);
				// 设置内容
				setContentView(R.layout.mydialog_zztx1);
				findViewById(R.id.mydialog_zztx1_sm).setOnClickListener(
						UISubSearch.this);
				((TextView)findViewById(R.id.mydialog_zztx1_sm)).setText(UISubSearch.this.getString(R.string.zztx_sm));
				findViewById(R.id.mydialog_zzyx1_ok).setOnClickListener(
						UISubSearch.this);
				findViewById(R.id.mydialog_zzyx1_cancle).setOnClickListener(
						UISubSearch.this);
			} else if (2 == type) {
				this.setContentView(R.layout.mydialog_zztx2);
				findViewById(R.id.mydialog_zztx2_about).setOnClickListener(
						UISubSearch.this);
				findViewById(R.id.mydialog_zztx2_btn).setOnClickListener(
						UISubSearch.this);
			} else if (3 == type) {
				this.setContentView(R.layout.mydialog_zztx3);
				DecimalFormat df = new DecimalFormat("######0.00");
				StringBuffer ffsm = new StringBuffer();
				// The amount is wrapped in a red font tag and rendered by Html.fromHtml; with
				// cashWithdrawal 1500 the text shows 1500.00元 in red.
				ffsm.append("您将通过T+0提现").append("<font color='#ff0000'>")
						.append(df.format(sendResult.cashWithdrawal) + "元")
						.append("</font>").append("到您的结算卡：");
				findViewById(R.id.mydialog_zztx3_btn).setOnClickListener(
						UISubSearch.this);
				findViewById(R.id.mydialog_zztx3_btn_cancle)
						.setOnClickListener(UISubSearch.this);
				((TextView)findViewById(R.id.mydialog_zztx3_money)).setText(Html.fromHtml(ffsm.toString()));
				// Any exception here, such as a null cardNum, stops filling at that field and
				// leaves the remaining views as the layout defines them.
				try {
					// maskString receives the card number with offsets 3 and length minus 4; for a
					// 16-digit number these are 3 and 12.
					String cardNums = AppUtils.maskString(sendResult.cardNum,
							3, sendResult.cardNum.length() - 4);
					((TextView)findViewById(R.id.mydialog_zztx3_cardnum)).setText(cardNums);
					((TextView)findViewById(R.id.mydialog_zztx3_username)).setText(sendResult.name);
					((TextView)findViewById(R.id.mydialog_zztx3_time)).setText(sendResult.paymentDate + "小时");
					((TextView)findViewById(R.id.mydialog_zztx3_sxf)).setText(df.format(sendResult.transFee) + "元");
					((TextView)findViewById(R.id.mydialog_zztx3_syje)).setText(df.format(sendResult.dayRemainingSum) + "元");
					((TextView)findViewById(R.id.mydialog_zztx3_dzje)).setText(df.format(sendResult.balance) + "元");
				} catch (Exception e) {
				}
			}
		}

	}

	/**
	 * Binds the header, the record and help links, the refresh colors and the amount field. It
	 * then shows the withdraw block from AppContext.getWithdrawState(): "0" shows it, "2" shows it
	 * with the field and button replaced by an opening-in-progress note, and other values hide it.
	 */
	private void initView() {
		((TextView) findViewById(R.id.main_head_title))
				.setText(R.string.tab_titile_trans);
		// 交易记录
		findViewById(R.id.sub_serch_1_history).setOnClickListener(this);
		// 提现说明
		findViewById(R.id.sub_serch_1_txsm).setOnClickListener(this);
		// 交易记录
		findViewById(R.id.sub_serch_1_orderlist).setOnClickListener(this);
		// 交易统计
		findViewById(R.id.sub_serch_1_tj).setOnClickListener(this);
		// 显示更新进度条
		if (AppContext.showUpdateProgress) {
			findViewById(R.id.sub_search_1_progress_lin).setVisibility(
					View.VISIBLE);
		}

		progressBar = (ProgressBar) findViewById(R.id.update_progressbar);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.sub_search_fre);
        //设置监听器，这里直接传当前activity，因为当前activity实现了OnRefreshListener重写了onRefresh方法
        refreshLayout.setOnRefreshListener(this);
        //设置刷新时动画的颜色，可以设置4个
        refreshLayout.setColorScheme(R.color.red, R.color.red,
                R.color.blue_light, R.color.red_text);
        amountEdit = (EditText) findViewById(R.id.zztx_edi);
	    availableCashView = (TextView)  findViewById(R.id.zztx_syje);
		
		// The hint gets a 14dp AbsoluteSizeSpan, so it is drawn at that size instead of the
		// field's own text size.
		SpannableString amountHint = new SpannableString("请收入提现金额");
		   AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);
		   amountHint.setSpan(ass, 0, amountHint.length(),  
		            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		   amountEdit.setHint(new SpannedString(amountHint));
		   amountEdit.addTextChangedListener(new AmountWatcher(amountEdit));
		if ("0".equals(AppContext.getWithdrawState())) {
			findViewById(R.id.sub_search_1_lin12).setVisibility(View.VISIBLE);
		} else if ("2".equals(AppContext.getWithdrawState())) {
			findViewById(R.id.sub_search_1_lin12).setVisibility(View.VISIBLE);
			amountEdit.setVisibility(View.GONE);
			findViewById(R.id.zztx_tx).setVisibility(View.GONE);
			findViewById(R.id.sub_search_hide).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.sub_search_hide)).setText("自助提现正在开通中，次日生效");
		} else {
			findViewById(R.id.sub_search_1_lin12).setVisibility(View.GONE);
		}
		findViewById(R.id.zztx_tx).setOnClickListener(
				UISubSearch.this);
	}

   /**
    * Fills the screen from a loaded MainResult. It clears the amount field and shows
    * dayRemainingSum and availableCash with two decimals (1234.5 becomes 1234.50). Then remark "0"
    * enables the field and button, "2" hides them, and other values toast. Any exception, such as
    * a null mainResult, stops the update and is only logged.
    */
   private void showMainInfo(MainResult mainResult){
	   try {
    	   DecimalFormat df = new DecimalFormat("######0.00");
    	   amountEdit.setText("");
           availableCashView.setText(String.valueOf(df.format(mainResult.dayRemainingSum)));//日剩余提现金额日限额
          //余额
           TextView drkt = (TextView) findViewById(R.id.zztx_drkt);
           drkt.setText( "¥ " + df.format(mainResult.availableCash));
           if ("0".equals(mainResult.remark)) {
   			amountEdit.setVisibility(View.VISIBLE);
   			findViewById(R.id.zztx_tx).setVisibility(View.VISIBLE);
   			findViewById(R.id.sub_search_hide).setVisibility(View.GONE);
   			} else if ("1".equals(mainResult.remark)) {
   				AppUtils.showToast(this, "无效商户");
   			} else if ("2".equals(mainResult.remark)) {
   				amountEdit.setVisibility(View.GONE);
   				findViewById(R.id.zztx_tx).setVisibility(View.GONE);
   				findViewById(R.id.sub_search_hide).setVisibility(View.VISIBLE);
   				  } else {
   					AppUtils.showToast(this, "获取信息失败");
   				  }
	   } catch (Exception e) {
		   AppLogger.error("setTXMainInfo-err-" + e);
		   }
   }
	
	// 查询进件信息后跳转注册
	private void checkRegister() {
        // The flag is set on the main thread before the worker starts, so a second tap before the
        // query finishes gets the in-progress toast.
        if (!registering) {
            registering = true;
            AppUtils.showProgress(UISubSearch.this);
            new Thread() {
                public void run() {

                    try {
                        queryResult = HttpClient.request(null, "QUERY_KEY_PLACEHOLDER",
                                "https://app.pay.example/mes/murc/queryPro");
                        // The parsed result is not kept; only a throw from the parser changes the
                        // path, sending 256 instead of 1093.
                        ResponseParser.parsePhoneList(queryResult);

                        // 跳转到进件信息
                        HandlerUtil.sendMessage(handler, 1093);

                    } catch (ApiException e) {
                        registering = false;
                        AppLogger.error("StateInfo,failed:", e);
                        HandlerUtil.sendMessage(handler, 256, e);
                         return;
                    } catch (Exception e) {
                        registering = false;
                        AppLogger.error("final err,", e);
                        // Wrapping non-API failures keeps the exception in case 256 non-null, so
                        // it goes through the code checks.
                        HandlerUtil.sendMessage(handler, 256, new ApiException(35));
                    } finally {
                        registering = false;
                    }
                }
            }.start();
        } else {
            AppUtils.showToast(UISubSearch.this,
                    getString(R.string.regist_ing_check_msg));
        }
    }
      // 获取主界面信息
	private void fetchMainInfo() {
		// Runs the load off the main thread and posts 3 with mainResult filled, 32 for an
		// ApiException, or 4 for any other failure. Without a network connection it returns before
		// the request, so requesting is not set on that path.
		new Thread() {
			@Override
			public void run() {
				if (!AppUtils.isNetworkAvailable(UISubSearch.this)) {
					AppUtils.showToast(UISubSearch.this,
							getString(R.string.network_not_connected));
					return;
				}
				AppUtils.showLoading(UISubSearch.this);
				if (requesting.compareAndSet(false, true)) {
					try {
						Map<String, String> paramMap = new HashMap<String, String>();
						// The same three AppContext values under oc, lk and pm are sent by each of
						// the four requests in this class.
						paramMap.put("oc", AppContext.getOperatorCode());
						paramMap.put("lk", AppContext.getLoginKey());
						paramMap.put("pm", AppContext.getPhoneId());
						String content = HttpClient.request(paramMap, "",
								"https://app.pay.example/mes/scc/wdv");
						mainResult = ResponseParser.parseWithdrawInfo(content);
						HandlerUtil.sendMessage(handler, 3);
					} catch (ApiException e) {
						HandlerUtil.sendMessage(handler, 32, e);
					} catch (Exception e) {
						HandlerUtil.sendMessage(handler, 4);
					} 
				}
			}
		}.start();
	}

	// 开通T+0自助提现
	private void openT0() {
		// Sends the open request to the same wdv address as fetchMainInfo, but parses the reply as
		// LoginInfo and posts it with code 7; ApiException goes to 32 and any other failure to 6.
		new Thread() {
			@Override
			public void run() {
				if (!AppUtils.isNetworkAvailable(UISubSearch.this)) {
					AppUtils.showToast(UISubSearch.this,
							getString(R.string.network_not_connected));
					return;
				}
				if (requesting.compareAndSet(false, true)) {
					AppUtils.showLoading(UISubSearch.this);
					try {
						Map<String, String> paramMap = new HashMap<String, String>();
						paramMap.put("oc", AppContext.getOperatorCode());
						paramMap.put("lk", AppContext.getLoginKey());
						paramMap.put("pm", AppContext.getPhoneId());
						String content = HttpClient.request(paramMap, "",
								"https://app.pay.example/mes/scc/wdv");
						LoginInfo state = ResponseParser
								.parseLoginInfo(content);
						HandlerUtil.sendMessage(handler, 7, state);
					} catch (ApiException e) {
						HandlerUtil.sendMessage(handler, 32, e);
					} catch (Exception e) {
						HandlerUtil.sendMessage(handler, 6);
					} 
				} else {
					AppUtils.showToast(UISubSearch.this,
							"正在处理上一次请求");
				}
			}
		}.start();
	}
	//提现信息提交
	private void requestWithdraw() {
		// First step of a withdrawal: sends the field's current text as ta to wdc, stores the
		// parsed SendResult and posts 5. It has no network check of its own; its only caller, the
		// zztx_tx click, checks before calling.
		new Thread() {
			@Override
			public void run() {
				if (requesting.compareAndSet(false, true)) {
					AppUtils.showLoading(UISubSearch.this);
					try {
						Map<String, String> paramMap = new HashMap<String, String>();
						paramMap.put("oc", AppContext.getOperatorCode());
						paramMap.put("lk", AppContext.getLoginKey());
						paramMap.put("pm", AppContext.getPhoneId());
						paramMap.put("ta", amountEdit.getText().toString());
						String content = HttpClient.request(paramMap, "",
								"https://app.pay.example/mes/scc/wdc");
						sendResult = ResponseParser.parseTransferInfo(content);
						HandlerUtil.sendMessage(handler, 5);
					} catch (ApiException e) {
						HandlerUtil.sendMessage(handler, 32, e);
					} catch (Exception e) {
						HandlerUtil.sendMessage(handler, 6);
					}
				} else {
					AppUtils.showToast(UISubSearch.this,
							"正在处理上一次请求");
				}
			}
		}.start();
	}
	
	/**
	 * Second step, run from the confirm button of the type 3 dialog: sends withdrawAmount as ta to
	 * wde, then posts 9 on a parsed reply or 16 on a non-API failure.
	 */
	private void confirmWithdraw() {
		new Thread() {
			@Override
			public void run() {
				if (requesting.compareAndSet(false, true)) {
					AppUtils.showLoading(UISubSearch.this);
					try {
						Map<String, String> paramMap = new HashMap<String, String>();
						paramMap.put("oc", AppContext.getOperatorCode());
						paramMap.put("lk", AppContext.getLoginKey());
						paramMap.put("pm", AppContext.getPhoneId());
						paramMap.put("ta", withdrawAmount);
						String content = HttpClient.request(paramMap, "",
								"https://app.pay.example/mes/scc/wde");
						sendResult = ResponseParser.parseTransferInfo(content);
						HandlerUtil.sendMessage(handler, 9);
					} catch (ApiException e) {
						HandlerUtil.sendMessage(handler, 32, e);
					} catch (Exception e) {
						HandlerUtil.sendMessage(handler, 16);
					} 
				} else {
					AppUtils.showToast(UISubSearch.this,
							"正在处理上一次请求");
				}
			}
		}.start();
	}
	// 根据提现申请结果处理
	private void showWithdrawStatus() {
		// Judges the wdc reply. State "0" opens the type 3 dialog so the user confirms the listed
		// amount, "2" opens the type 1 offer to open T+0, and "3" opens the type 2 notice. States
		// "1" and "4" to "8" and unknown values close any open dialog and toast their reason; an
		// empty state toasts a server error.
		String state = sendResult.state;
		if (TextUtils.isEmpty(state)) {
			AppUtils.showToast(UISubSearch.this, "服务端异常");
		} else if ("0".equals(state)) {
			dialog = new ConfirmDialog(UISubSearch.this,
					R.style.MyDialogs, 3);
			// Outside taps do not close these dialogs; their buttons dismiss them through onClick.
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		} else if ("1".equals(state)) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			AppUtils.showToast(UISubSearch.this,  "无效商户");
		} else if ("2".equals(state)) {
			dialog = new ConfirmDialog(UISubSearch.this,
					R.style.MyDialogs, 1);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		} else if ("3".equals(state)) {
			dialog = new ConfirmDialog(this,
					R.style.MyDialogs, 2);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		} else if ("4".equals(state)) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			AppUtils.showToast(UISubSearch.this, "请在每天的有效时间内提现");
		} else if ("5".equals(state)) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			AppUtils.showToast(UISubSearch.this, "单笔提现金额在1000-50000之间");
		} else if ("6".equals(state)) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			AppUtils.showToast(UISubSearch.this, "提现金额大于可提现金额");
		} else if ("7".equals(state)) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			AppUtils.showToast(UISubSearch.this, "累计金额超过当日最大限额 ");
		} else  if ("8".equals(state)){
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			AppUtils.showToast(UISubSearch.this, "T+0自助提现功能尚未开通，请联系代理商");
		}   else{
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			AppUtils.showToast(UISubSearch.this, "提现失败");
		}
	}

	// 开始更新进度条
	private void startProgress() {
		Message msg = new Message();
		msg.what = 99;
		msg.arg1 = 3;
		// Removing pending ticks first keeps a single chain of delayed 99 messages when this is
		// called again.
		handler.removeMessages(99);
		handler.sendMessage(msg);
	}
	
	/**
	 * Handles the screen's links and every ConfirmDialog button, since each dialog registers the
	 * activity as its listener.
	 */
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.sub_serch_1_history://自助提现
          // When AppContext.isVisitor() is true, each record entry point goes through the login check and
          // the registration query instead of opening its screen.
          if (AppContext.isVisitor()) {
        	  ensureLogin();
		      } else {
			startActivity(new Intent(this, SelfHelpOrder.class));
		   }
			break;
		case R.id.sub_serch_1_txsm://提现说明
			intent = new Intent(UISubSearch.this, UIWebShow.class);
			intent.putExtra("type", "zztx_konws");
			startActivity(intent);
			break;
		case R.id.zztx_tx://提现操作
			if (!AppUtils.isNetworkAvailable(UISubSearch.this)) {
				AppUtils.showToast(UISubSearch.this,
						getString(R.string.network_not_connected));
				return;
			}
			// Validation order: empty field, then unparsable amount or missing mainResult, then
			// below the 1000 minimum, then above dayRemainingSum. For example, 800 fails the
			// minimum, and 1500 with 1200 left fails the last check.
			if (TextUtils.isEmpty(amountEdit.getText())) {
				AppUtils.showToast(UISubSearch.this, "请输入提现金额");
				return;
			}
			double amount;
			double dayRemainingSum;
			try {
				amount = Double
				.valueOf(amountEdit.getText().toString());
				// Reading dayRemainingSum here throws when mainResult is null after a failed load,
				// and the catch turns that into the refresh prompt.
				dayRemainingSum = mainResult.dayRemainingSum;
				} catch (Exception e) {
					AppUtils.showToast(UISubSearch.this, "数据异常，请下拉刷新");
					return;
					}
			if (1000 > Double
					.valueOf(amountEdit.getText().toString())) {
				AppUtils.showToast(UISubSearch.this,
						"单笔提现金额在1000-50000之间");
				return;
			}
			if (amount > dayRemainingSum) {
				AppUtils.showToast(UISubSearch.this, "提现金额不能大于当日剩余提现金额");
				return;
			}
			// Saved for confirmWithdraw, which sends this value rather than reading the field
			// again.
			withdrawAmount = amountEdit.getText().toString();
			requestWithdraw();
			break;
		case R.id.mydialog_zztx1_sm://提现说明
			Intent intentsm = new Intent(UISubSearch.this, UIWebShow.class);
			intentsm.putExtra("type", "zztx_konws");
			startActivity(intentsm);
			break;
		case R.id.mydialog_zzyx1_ok://开通自助提现
			openT0();
			break;
		case R.id.mydialog_zzyx1_cancle://取消开通
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			break;
		case R.id.mydialog_zztx2_about://帮助
			Intent intentguanyu = new Intent(UISubSearch.this, UIWebShow.class);
			intentguanyu.putExtra("type", "zztx_konws");
			startActivity(intentguanyu);
			break;
		case R.id.mydialog_zztx2_btn://知道了
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			break;
		case R.id.mydialog_zztx3_btn://提现至结算卡 确认
			confirmWithdraw();
			break;
		case R.id.mydialog_zztx3_btn_cancle://提现至结算卡 取消
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			break;
		case R.id.sub_serch_1_orderlist://交易记录
			if (AppContext.isVisitor()) {
				ensureLogin();
			} else {
						startActivity(new Intent(this,
								UITransOrders.class));
			}
			break;
		case R.id.sub_serch_1_tj://交易统计
			if (AppContext.isVisitor()) {
				ensureLogin();
			} else {
				startActivity(new Intent(this, UITransSum.class));
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sub_search_1);
		// initView must run first because onRefresh uses refreshLayout and the views that the load
		// fills.
		initView();
		onRefresh();
	}

	@Override
	protected void onDestroy() {
		// Drops pending messages, including the self-rescheduling progress ticks, so queued ticks
		// and results are not delivered after destruction.
		handler.removeCallbacksAndMessages(null);
		handler = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onRefresh() {
		// Data is loaded only when AppContext.getWithdrawState() is "0". Otherwise the spinner stops at once.
		// initView uses the same value to show or hide the withdraw block.
		if ("0".equals(AppContext.getWithdrawState())) {
			fetchMainInfo();
		} else {
			refreshLayout.setRefreshing(false);
		}
	}

	@Override
	protected void onResume() {
		// showUpdateProgress is cleared before starting, so each setting of the flag plays the progress bar only
		// once.
		if (AppContext.showUpdateProgress) {
			AppContext.showUpdateProgress = false;
			startProgress();
		}
		// mainInfoLoadFailed is set when a load fails and cleared on success, so returning to this screen retries
		// only after a failed load.
		if (AppContext.mainInfoLoadFailed) {
			onRefresh();
		}
		super.onResume();
	}

	/**
	 * checkRegister runs only when AppUtils.checkLogin calls back through execute.
	 */
	private void ensureLogin() {
		AppUtils.checkLogin(this, new AppUtils.ActionCallback() {
			@Override
			public void execute() {
				checkRegister();
			}
		});
	}
	
	/**
	 * Keeps the amount field in money format while typing by reverting any change that breaks the
	 * pattern.
	 */
	private class AmountWatcher implements TextWatcher {
		
		/**
		 * Accepts digits, optionally followed by a point and up to two decimals: "12", "12." and
		 * "12.34" pass, while "12.345", ".5" and "1a" do not.
		 */
		private Pattern amountPattern = Pattern.compile("^[0-9]+([.]{1}|[.]{1}[0-9]{1,2})?$");

		private EditText editText;
		
		public AmountWatcher(EditText editText) {
			this.editText = editText;
		}
		
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (TextUtils.isEmpty(s)) {
				return;
			}
			// Setting the text below calls this watcher again. The restored value either passed
			// the pattern before or is empty, so the second call makes no further change. For
			// example, typing 12.345 after 12.34 puts back 12.34 with the cursor at the end.
			if (amountPattern.matcher(s.toString()).find()) {
				withdrawAmount = s.toString();
			} else if ("0.00".equals(s.toString())) {
				editText.setText("0.0");
				editText.setSelection(3);
			} else {
				editText.setText(withdrawAmount);
				editText.setSelection(withdrawAmount.length());
			}
			return;
		}
		

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		public void afterTextChanged(Editable s) {

		}

	}
}
