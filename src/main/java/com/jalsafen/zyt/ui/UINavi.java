/*
 * Hosts the app's four-tab main screen (home, messages, transactions and merchant), swapping tabs
 * with slide animations and handling the back key. onCreate sets the layout, registers the
 * activity with SessionManager, wires the bottom buttons, builds the tab intents and specs, and
 * starts background services on daily or first-run conditions. onClick clears every tab's
 * highlight, highlights the chosen tab and picks slide direction by comparing view IDs.
 * dispatchKeyEvent turns a back press into app exit, first closing whichever card-reader
 * controller is active and connected. onPause and onResume keep the static isForeground flag and
 * ME11 listening in step with visibility.
 */
package com.jalsafen.zyt.ui;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.landicorp.b.a.e;
import com.lefu8.jtf.R;
import com.newland.controller.Listener.CloseDeviceListener;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.SessionManager;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.constant.DeviceType;
import com.jalsafen.zyt.util.constant.EntryMode;
import com.jalsafen.zyt.util.constant.ErrorCategory;
import com.jalsafen.zyt.service.AppServiceUpdate2;
import com.jalsafen.zyt.service.DevStatcSrvc;
import com.jalsafen.zyt.service.GongGaoService;
import com.jalsafen.zyt.service.ME11StatisticService;
import com.jalsafen.zyt.service.XMPPRegistService;
import com.jalsafen.zyt.ui.common.IshuaFunc;
import com.jalsafen.zyt.ui.me11.ME11Knows;

public class UINavi extends TabActivity implements View.OnClickListener {
	/**
	 * Public and static so other classes can reach the host; it stays null until setupTabs assigns
	 * it from getTabHost.
	 */
	public static TabHost tabHost;// 定义TabHost
	// LinearLayout
	public static LinearLayout bottomBar;
	/**
	 * These tag strings link each TabSpec built in setupTabs to the tab chosen by
	 * setCurrentTabByTag in onClick; both places read the same fields.
	 */
	public static String mainTabTag = "main";// 首页
	public static String transTabTag = "look";// 交易
	public static String messageTabTag = "do";// 消息
	public static String merchantTabTag = "wo";// 我的

	// 保存两种颜色，一种选中，一种未选中
	static final int selectedColor = Color.parseColor("#871E1B");
	static final int normalColor = Color.parseColor("#808080");

	/**
	 * True only between onResume and onPause of this activity; static, so any class can read it.
	 */
	public static boolean isForeground = false;// 是否在前台

	// 每个tab对应的图标
	private ImageView mainIcon, messageIcon, transIcon, merchantIcon;
	private TextView mainText, messageText, transText, merchantText;// tab对应的文字

	private Animation leftInAnim, leftOutAnim, rightInAnim, rightOutAnim;// 动画资源
	// 当前TAB的ID
	private int currentTabId = R.id.main_open;
	// 每个TAB所对应的Activity
	private Intent mainIntent, messageIntent, transIntent, merchantIntent;

	/**
	 * Created only in onCreate, when no device is bound and the bind prompt is not disabled; the
	 * dialog's own click handler dismisses it through this field.
	 */
	private BindDevDialog bindDevDialog;

	/**
	 * Reacts only to message code 14195; when the message object is the string "200" it clears the
	 * saved start flag, and any other status or code is ignored.
	 */
	private Handler messageHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 14195:

				String status = (String) msg.obj;
				if ("200".equals(status)) {
					AppContext.saveStartFlag(UINavi.this, false);
				}
				break;
			}
		};
	};

	/**
	 * 创建TabSpec对象
	 * 
	 * @param tag
	 * @param labelID
	 * @param iconId
	 * @param contentIntent
	 * @return
	 */

	private TabHost.TabSpec createTabSpec(String tag, int labelID, int iconId, Intent contentIntent) {
		// The label text comes from a string resource, the icon from a drawable, and the tab
		// content is the activity started by the given intent.
		return tabHost.newTabSpec(tag).setIndicator(getString(labelID), getResources().getDrawable(iconId)).setContent(contentIntent);
	}

	/**
	 * 加载动画
	 */
	private void loadAnimations() {
		// All four animations are loaded once here; onClick plays an out animation on the view
		// being left and the matching in animation on the new one.
		leftInAnim = AnimationUtils.loadAnimation(this, R.anim.left_in);
		leftOutAnim = AnimationUtils.loadAnimation(this, R.anim.left_out);
		rightInAnim = AnimationUtils.loadAnimation(this, R.anim.right_in);
		rightOutAnim = AnimationUtils.loadAnimation(this, R.anim.right_out);
	}

	/**
	 * 添加TAB到TabHost
	 */
	private void setupTabs() {
		// createIntents must run before this, otherwise every spec would be built with a null
		// intent.
		tabHost = getTabHost();
		// 添加首页TAB
		tabHost.addTab(createTabSpec(mainTabTag, R.string.tab_title_tool, R.drawable.sub_main, mainIntent));

		// 添加消息页面
		tabHost.addTab(createTabSpec(messageTabTag, R.string.tab_title_message, R.drawable.sub_message, messageIntent));
		// 添加交易查询TABS
		tabHost.addTab(createTabSpec(transTabTag, R.string.tab_titile_trans, R.drawable.sub_trans, transIntent));
		// 我的
		tabHost.addTab(createTabSpec(merchantTabTag, R.string.tab_title_merchant, R.drawable.wo, merchantIntent));
	}

	/**
	 * 创建每个TAB的Intent
	 */
	private void createIntents() {
		// 创建每个TAB对应的Intent，准备添加到TabHost中
		mainIntent = new Intent(this, UISubMain.class);
		// The messages tab shows UIWebShow, not a dedicated message activity.
		messageIntent = new Intent(this, UIWebShow.class);
		transIntent = new Intent(this, UISubSearch.class);
		merchantIntent = new Intent(this, UISubMerchant.class);
	}

	/*
	 * 当前页面按下返回键，断开设备连接并退出程序
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		// 断开所有设备的连接
		boolean isback = false;
		// 返回键按下

		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

			// M35
			if (AppContext.getDeviceType() == DeviceType.M35 && AppContext.deviceController != null && AppUtils.isDeviceConnected(DeviceType.M35)) {
				// The progress dialog stays up until the close callback runs; st is captured so
				// the callback can log how long the close took.
				AppUtils.showProgress(this);
				final long st = System.currentTimeMillis();
				AppContext.deviceController.a(new e.u() {
					@Override
					public void a() {
						// m35 close device success
						AppLogger.info("close the M35 bluetooth ....use time" + (System.currentTimeMillis() - st));
						AppUtils.releaseDevice(DeviceType.M35);
						AppUtils.dismissProgress();
						SessionManager.getInstance().exitApp();
					}
				});
				// Returning true consumes the back press, so exit happens only inside the callback
				// and not through default back handling.
				isback = true;
			} else if (AppContext.getDeviceType() == DeviceType.C821 && AppContext.c821Controller != null && AppUtils.isDeviceConnected(DeviceType.C821)) {
				AppLogger.info("controller.stop....");
				// No callback is passed here, so exitApp runs right after this call returns.
				AppContext.c821Controller.a();
				AppLogger.info("controller.stop88888");
				SessionManager.getInstance().exitApp();
				isback = true;
			}else if (AppContext.getDeviceType() == DeviceType.ME30 && AppContext.me30Controller != null && AppUtils.isDeviceConnected(DeviceType.ME30)) {
				AppUtils.showProgress(this);
				final long st = System.currentTimeMillis();
				// The app exits only when retCode is 0; on any other code the mapped error is
				// logged and the app stays open.
				AppContext.me30Controller.closeDevice(new CloseDeviceListener() {

					@Override
					public void result(int retCode) {
						if (retCode == 0) {
							AppLogger.info("close the ME30 bluetooth ....use time" + (System.currentTimeMillis() - st));
							AppUtils.dismissProgress();
							SessionManager.getInstance().exitApp();
						} else {
							AppLogger.info("close the ME30 bluetooth failed eventId:" + AppContext.errorMessages.map(retCode, ErrorCategory.NL));
						}
					}

				});
				isback = true;
			}else if (AppContext.getDeviceType() == DeviceType.ME11 && AppContext.me11Controller != null && AppContext.deviceConnected) {
				AppUtils.showProgress(this);
				final long st = System.currentTimeMillis();
				// Same pattern as the ME30 branch: exit on retCode 0, log the mapped error
				// otherwise.
				AppContext.me11Controller.adCloseDevice(new CloseDeviceListener() {

							@Override
							public void result(int retCode) {
								if (retCode == 0) {
									AppLogger.info("close the ME11 ....use time" + (System.currentTimeMillis() - st));
									AppUtils.dismissProgress();
									SessionManager.getInstance().exitApp();
								} else {
									AppLogger.info("close the ME11 failed eventId:" + AppContext.errorMessages.map(retCode, ErrorCategory.NL));
								}
							}

						});
				isback = true;
			}
			// 指客
			else if (AppContext.getDeviceType() == DeviceType.Qpos && AppContext.qposService != null && AppUtils.isDeviceConnected(DeviceType.Qpos)) {
				long st = System.currentTimeMillis();
				// No callback is involved, so the app exits straight after this call.
				AppContext.qposService.l();
				SessionManager.getInstance().exitApp();
				isback = true;
			}
			// 天喻
			else if (AppContext.getDeviceType() == DeviceType.TY && AppContext.tyMpos != null && AppUtils.isDeviceConnected(DeviceType.TY)) {
				// Both listener methods are empty, and exitApp is called right after this call
				// without waiting for either one.
				AppContext.tyMpos.TYMposCloseDevice(new com.whty.lfmposlib.listener.CloseDeviceListener() {
					@Override
					public void closeSucc() {

					}

					@Override
					public void onError(int nErrCode, String desc) {

					}

				});
				SessionManager.getInstance().exitApp();
				isback = true;
			} else if (AppContext.getDeviceType() == DeviceType.MF && AppContext.mfController != null && AppUtils.isDeviceConnected(DeviceType.MF)) {
				AppUtils.showProgress(this);
				final long st = System.currentTimeMillis();
				// Exit happens only in closeSucc; onError is empty, so a failed close leaves the
				// app open.
				AppContext.mfController.MfcloseDevice(new com.mf.mpos.lefu.CloseDeviceListener() {
					@Override
					public void closeSucc() {
						AppLogger.info("close the MF bluetooth ....use time" + (System.currentTimeMillis() - st));
						AppUtils.dismissProgress();
						SessionManager.getInstance().exitApp();
					}

					@Override
					public void onError(int nErrCode, String desc) {

					}
				});
				isback = true;
			} else {
				// No supported device is connected, so the app exits without closing any device.
				SessionManager.getInstance().exitApp();
				isback = true;
			}
		}else{
			// Key-up events and all keys other than back go to the default dispatch.
			isback = super.dispatchKeyEvent(event);
		}
		return isback;
	}

	/**
	 * 点击底部TAB 切换页面
	 */
	@Override
	public void onClick(View v) {
		// 判断点击的是否是当前已选择的TAB
		if (currentTabId != v.getId()) {
			// 清空所有ICON和Text的状态
			mainIcon.setImageResource(R.drawable.sub_main);
			messageIcon.setImageResource(R.drawable.sub_message);
			transIcon.setImageResource(R.drawable.sub_trans);
			merchantIcon.setImageResource(R.drawable.wo);
			mainText.setTextColor(normalColor);
			messageText.setTextColor(normalColor);
			transText.setTextColor(normalColor);
			merchantText.setTextColor(normalColor);
			// 根据点击TAB的ID进行判断，切换至相应的页面
			boolean isLeftOut = false;
			// Direction comes from comparing resource IDs numerically: if main_open's ID is
			// smaller than main_wo's, going from home to Me slides left, and the reverse slides
			// right.
			if (currentTabId < v.getId()) {
				isLeftOut = true;
			}
			// 添加动画，判断向左或向右移动
			if (isLeftOut) {
				// The out animation must start before the tab switch, while getCurrentView still
				// returns the old tab's view.
				tabHost.getCurrentView().startAnimation(leftOutAnim);
			} else {
				tabHost.getCurrentView().startAnimation(rightOutAnim);
			}

			// The bottom button IDs do not match their tabs by name: main_touzi opens the message
			// tab and main_chognzhi opens the transaction tab.
			switch (v.getId()) {
			// 点击显示主页
			case R.id.main_open:
				tabHost.setCurrentTabByTag(mainTabTag);
				mainIcon.setImageResource(R.drawable.sub_main_slected);
				mainText.setTextColor(selectedColor);
				break;
			case R.id.main_touzi:
				tabHost.setCurrentTabByTag(messageTabTag);
				messageIcon.setImageResource(R.drawable.sub_message_slected);
				messageText.setTextColor(selectedColor);
				break;
			case R.id.main_chognzhi:
				tabHost.setCurrentTabByTag(transTabTag);
				transIcon.setImageResource(R.drawable.sub_trans_selected);
				transText.setTextColor(selectedColor);
				break;
			case R.id.main_wo:
				tabHost.setCurrentTabByTag(merchantTabTag);
				merchantIcon.setImageResource(R.drawable.wo_selected);
				merchantText.setTextColor(selectedColor);
				break;
			}
			// 添加动画，判断向左或向右移动
			if (isLeftOut) {
				// After setCurrentTabByTag, getCurrentView returns the newly shown tab, so the in
				// animation plays on it.
				tabHost.getCurrentView().startAnimation(leftInAnim);
			} else {
				tabHost.getCurrentView().startAnimation(rightInAnim);
			}
			// 标记当前选择的是哪个TAB
			currentTabId = v.getId();

		}
	}

	/**
	 * Order matters: views must exist before listeners are set, and intents before tabs; the tab
	 * setup must also finish before the entry-mode click, which calls tabHost.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_bottom);
		// Registers this activity with the same SessionManager singleton whose exitApp the back
		// key handler calls.
		SessionManager.getInstance().addActivity(this);

		mainIcon = (ImageView) findViewById(R.id.open_ima);
		messageIcon = (ImageView) findViewById(R.id.touzi_ima);
		transIcon = (ImageView) findViewById(R.id.chongzhi_ima);
		merchantIcon = (ImageView) findViewById(R.id.wo_ima);
		mainText = (TextView) findViewById(R.id.open_textview);
		messageText = (TextView) findViewById(R.id.touzi_textview);
		transText = (TextView) findViewById(R.id.chongzhi_textview);
		merchantText = (TextView) findViewById(R.id.wo_textview);

		// 配置底部TAB点击事件
		findViewById(R.id.main_open).setOnClickListener(this);
		findViewById(R.id.main_touzi).setOnClickListener(this);
		// The transaction tab's button is also kept in the static bottomBar field, so other
		// classes can reach it.
		bottomBar = ((LinearLayout) findViewById(R.id.main_chognzhi));
		bottomBar.setOnClickListener(this);
		findViewById(R.id.main_wo).setOnClickListener(this);

		// 加载动画
		loadAnimations();

		// 创建每个TAB的Intent并添加TAB
		createIntents();
		setupTabs();

		// 开启服务
		startService(new Intent(this, GongGaoService.class));
		// 检查更新、上报ME11统计: 距上次一天以上 (失败或强制更新时记为0, 下次启动再做)
		if (System.currentTimeMillis() - AppContext.getUpdateCheckTime() > 24 * 60 * 60 * 1000L) {
			// The threshold is 24*60*60*1000 = 86,400,000 ms; a check made 25 hours ago gives
			// 90,000,000, which is larger, so the update service starts.
			startService(new Intent(this, AppServiceUpdate2.class));
		}
		if (System.currentTimeMillis() - AppContext.getStatisticTime() > 24 * 60 * 60 * 1000L) {
			// The statistics upload uses its own saved time with the same one-day threshold.
			startService(new Intent(this, ME11StatisticService.class));
		}

		// 尚未添加时才添加TAB
		if (tabHost.getTabWidget().getTabCount() == 0) {
			// Adds the tabs again only if the tab widget reports zero tabs.
			setupTabs();
		}

		// the tab that the flow which started this screen came from (home unless it names the Me tab)
		if (AppContext.entryMode == EntryMode.MERCHANT) {
			// Calling onClick with the Me tab's view applies the same highlight, animation and
			// currentTabId update as a real tap.
			onClick(findViewById(R.id.main_wo));
		}
		// Cleared after use so the entry mode affects only this launch.
		AppContext.entryMode = null;

        // 启动 就开始注册设备
        AppContext.registerDevice(this, AppContext.getDeviceType());


        /**
         * 启动的时候判断 是否是ME11 且是第一次进
         */
        if(!TextUtils.isEmpty(AppContext.getDeviceNames()) && AppContext.getDeviceNames().contains("ME11") && AppContext.isFirstME11Entry()){

            //去显示 ME11功能特点
            startActivity(new Intent(this,ME11Knows.class));
        }

        //绑定设备
        if(!AppContext.isDeviceBound() && !AppContext.isBindPromptDisabled()){
            bindDevDialog = new BindDevDialog(this, R.style.MyDialogs);
            // The dialog's layout and button are set up in its own onCreate, which runs when show
            // is called.
            bindDevDialog.show();
        }

        // 已绑定多台设备但未选择机具时，提示先到设置处选择设备

        try{
            // Splits the comma-separated device names, so "A,B" gives 2. Any exception, such as
            // from a null name list, is caught and no prompt is shown.
            int devLen = AppContext.getDeviceNames().split(",").length;
            if(AppContext.isDeviceBound() && devLen>1 && AppContext.getDeviceType() == DeviceType.NULL){
                AppUtils.showMessage(this,
                        "请先前往设置选择机具，再进行消费");
            }
        }catch (Exception e){

        }


		// 上传手机属性
		if (!AppContext.isPhoneInfoUploaded()) {
			// Both delayed jobs go to a Handler on the main thread: the phone-info service starts
			// after 10 s and XMPP registration after 5 s.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					startService(new Intent(UINavi.this, DevStatcSrvc.class));
				}
			}, 10000);
		} else {
			AppLogger.info("##phone info already uploaded!");
		}

		// 注册XMPP
		if (!AppContext.isXmppRegistered()) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					startService(new Intent(UINavi.this, XMPPRegistService.class));
				}
			}, 5000);
		} else {
			AppLogger.info("##XMPP already registed!");
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// ME11 listening is switched off whenever this screen leaves the foreground.
		isForeground = false;
		if (AppContext.getDeviceType() == DeviceType.ME11) {
			AppContext.setMe11Listening(false, UINavi.this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		isForeground = true;
		// Listening is turned back on only if AppContext.skipMe11Resume is false and the device
		// type is ME11.
		if (!AppContext.skipMe11Resume) {
			if (AppContext.getDeviceType() == DeviceType.ME11) {
				AppContext.setMe11Listening(true, UINavi.this);
			}
		}
	}


    // 绑定设备 dialog
    class BindDevDialog extends Dialog implements View.OnClickListener {

        /**
         * Shown from onCreate with the R.style.MyDialogs theme; the constructor only passes the
         * theme on.
         */
        public BindDevDialog(Context context, int theme) {
            super(context, theme);

        }

        /**
         * Only the bind_ok button is handled: it opens IshuaFunc, then closes this dialog through
         * the outer bindDevDialog field.
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.bind_ok:
                    startActivity(new Intent(UINavi.this, IshuaFunc.class));
                    bindDevDialog.dismiss();
                    break;
            }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.bind_dev_alert);
            // findViewById here searches the dialog's own layout, not the activity's.
            findViewById(R.id.bind_ok).setOnClickListener(this);
        }
    }

}
