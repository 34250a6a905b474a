/*
 * Runs the tool tab: a banner carousel above a local WebView home page, whose menu taps arrive
 * through HomeWebBridge as handleMenuAction codes. Each network call runs on its own Thread and
 * reports back by posting a numbered message to messageHandler, which runs on the main thread,
 * updates AppContext and starts the next screen. Card-reader flows go from choosing a bound
 * device, to a Bluetooth search screen started for a result, to an initialization screen, and then
 * to refreshing the fee cache, which opens ConsumeScreen. onActivityResult joins these steps by
 * request code. The isRequesting and isRegistering flags are checked before a request starts and
 * are cleared when a reply arrives.
 */
package com.jalsafen.zyt.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.lefu8.jtf.R;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.model.AccountInfo;
import com.jalsafen.utils.model.ChangeFeeResult;
import com.jalsafen.utils.model.CodePair;
import com.jalsafen.utils.model.CustomerState;
import com.jalsafen.utils.model.ProductGroup;
import com.jalsafen.utils.parse.ResponseParser;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.bbpos.InitializationBBPOS;
import com.jalsafen.zyt.bbpos.bt.BtSearchBTbbpos;
import com.jalsafen.zyt.bbpos.bt.InitializationBBPOS_BT;
import com.jalsafen.zyt.centerm.BtSearchCenterm;
import com.jalsafen.zyt.centerm.InitializationCenterm;
import com.jalsafen.zyt.centerm.STSwipAndPIN;
import com.jalsafen.zyt.mf.BtSearchMF;
import com.jalsafen.zyt.mf.InitializationMf;
import com.jalsafen.zyt.mf.MFSwipAndPIN;
import com.jalsafen.zyt.qpos.QPBtSearchQpos;
import com.jalsafen.zyt.qpos.QPInitializationQpos;
import com.jalsafen.zyt.ty.BtSearchTy;
import com.jalsafen.zyt.ty.InitializationTy;
import com.jalsafen.zyt.ty.TYSwipAndPIN;
import com.jalsafen.zyt.ui.common.CCPBMain;
import com.jalsafen.zyt.ui.common.ChoseDevice;
import com.jalsafen.zyt.ui.common.ConsumeScreen;
import com.jalsafen.zyt.ui.common.IshuaFunc;
import com.jalsafen.zyt.ui.common.MobileRechargeScreen;
import com.jalsafen.zyt.ui.common.OrderScreen;
import com.jalsafen.zyt.ui.common.RegisterStepOne;
import com.jalsafen.zyt.ui.landi.BtSearchLandi;
import com.jalsafen.zyt.ui.landi.InitializationLandi;
import com.jalsafen.zyt.ui.landi.LDSwipAndPIN;
import com.jalsafen.zyt.ui.me11.InitializationME11;
import com.jalsafen.zyt.ui.newland.BtSearchNewLand;
import com.jalsafen.zyt.ui.newland.InitializationNewLand;
import com.jalsafen.zyt.ui.newland.NLSwipAndPIN;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.HomeWebBridge;
import com.jalsafen.zyt.util.constant.DeviceType;
import com.jalsafen.zyt.common.model.TransFeeList;
import com.jalsafen.zyt.widget.BannerInfo;
import com.jalsafen.zyt.widget.ImageCycleView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The activity is the MenuListener of the HomeWebBridge created in initViews, so the page's menu
 * taps reach handleMenuAction with a code such as "A01" and an extra string.
 */
public class UISubMain extends Activity implements HomeWebBridge.MenuListener {
	private ImageCycleView imageCycleView;
	/**
	 * Banners shown in the carousel. initViews fills it from the copy saved in AppContext, message
	 * 8464 replaces it with the server's list, and imageClickListener reads it by position to find
	 * the link and id of a tapped banner.
	 */
	private ArrayList<BannerInfo> bannerList = new ArrayList<BannerInfo>();
	private ScrollView scrollView;
	private WebView webView;
	/**
	 * Boxed flag guarding the fee and raise-info requests. It is set before such a request and
	 * cleared at the top of every handleMessage call, whatever message arrives, so any reply
	 * re-enables the guarded requests.
	 */
	private Boolean isRequesting = false;
	/**
	 * Blocks a second register-product query while one runs. A repeated tap shows a toast instead.
	 * The worker's finally block and messages 1093 and 256 clear it.
	 */
	private boolean isRegistering = false;
	/**
	 * Raw response of the register-product query, written by the worker thread and read by message
	 * 1093, which passes it trimmed to RegisterStepOne as extra "rp".
	 */
	private String productInfo;
	private String[] defaultBannerUrls = {
			"http://img.taodiantong.cn/v55183/infoimg/2013-07/130720115322ky.jpg",
			"http://pic30.nipic.com/20130626/8174275_085522448172_2.jpg",
			"http://pic18.nipic.com/20111215/577405_080531548148_2.jpg",
			"http://pic15.nipic.com/20110722/2912365_092519919000_2.jpg",
			"http://pic.58pic.com/58pic/12/64/27/55U58PICrdX.jpg" };

	@SuppressLint("ClickableViewAccessibility")
	private void initViews() {
		TextView text = (TextView) findViewById(R.id.main_head_title);
		text.setText(getResources().getString(R.string.tab_title_tool));
		imageCycleView = (ImageCycleView) findViewById(R.id.sub_main_lb);

		scrollView = (ScrollView) findViewById(R.id.sub_main_scroll);
		// An exception from deserializing or from logging the size is caught and only logged. The
		// carousel is then filled with whatever bannerList holds at that point.
		try {
			bannerList = (ArrayList) AppUtils.deserialize(AppContext
					.getSavedBanners());
			AppLogger.info("----bao cunchenggg   ima -----"
					+ bannerList.size());
		} catch (Exception e) {
			AppLogger.info("IMAINFORS --ERR" + e);
		}
		imageCycleView.setImageResources(bannerList, imageClickListener);
		imageCycleView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// keep the outer scroll view from stealing banner touches, except on scroll events
				if (event.getAction() == android.view.MotionEvent.ACTION_SCROLL) {
					scrollView.requestDisallowInterceptTouchEvent(false);

				} else {
					scrollView.requestDisallowInterceptTouchEvent(true);

				}

				// Returning false leaves the event unconsumed, so the carousel still receives it
				// for its own swiping and clicks.
				return false;
			}
		});
		loadBanners();
		webView = (WebView) findViewById(R.id.sub_main_webview);
		// Setting this activity as the bridge's MenuListener routes the page's menu taps to
		// handleMenuAction. Without it, taps on the page start no flow.
		HomeWebBridge webViewClient = new HomeWebBridge(this);
		webViewClient.attachWebView(webView);
		webViewClient.setMenuListener(this);

		// Loads the bundled page from the app's assets. onResume loads it again each time the
		// screen returns to the front.
		webView.loadUrl("file:///android_asset/moblie-homePage.html");

	}

	/**
	 * Logs a banner click without waiting for the result. The banner id is posted together with
	 * the session and device details on a background thread, the response is ignored, and failures
	 * are only logged. Nothing is sent when the network is unavailable.
	 */
	private void recordBannerClick(final String id) {
		if (AppUtils.isNetworkAvailable(this)) {

			new Thread() {
				@Override
				public void run() {
					try {
						Map<String, String> params = new HashMap<String, String>();

						params.put("oc", AppContext.getOperatorCode());
						params.put("lk", AppContext.getLoginKey());
						params.put("pm", AppContext.getPhoneModel());
						params.put("bannerId", id);
						params.put("appId", AppContext.getBrandId());
						params.put("baseStationInfo",
								AppContext.getBaseStationInfo());

						// An empty string goes where loadBanners and fetchOrderStatus pass the
						// login key.
						HttpClient
								.post(
										params,
										"",
										"https://app.payment-gateway.example/mes/banner/insertBannerClickLog.action");

					} catch (Exception e) {
						AppLogger.error("StatisticsBinneClicTimes--err--="
								+ e);
					}

				}
			}.start();
		}

	}

	/**
	 * Fetches the banner collection on a worker thread and hands the parsed ProductGroup to
	 * messageHandler as 8464. Any failure, including a parse failure, posts 8465. handleMessage
	 * has no case for 8465, so it only dismisses progress and clears isRequesting. Without a
	 * network it returns at once, and the saved banners stay on screen.
	 */
	private void loadBanners() {
		if (!AppUtils.isNetworkAvailable(this)) {
			return;
		}

		new Thread() {
			@Override
			public void run() {
				try {

					Map<String, String> params = new HashMap<String, String>();
					params.put("loginKey", AppContext.getLoginKey());

					params.put("brandId", AppContext.getBrandId());

					params.put("systemType", "android");

					String response = HttpClient
							.post(
									params,
									AppContext.getLoginKey(),
									"https://app.payment-gateway.example/mes/banner/getBannerCollectionQueryList");
					// Parsing runs on the worker thread; only the finished ProductGroup object is
					// passed to the handler.
					ProductGroup queryList = ResponseParser
							.parseBannerList(response);
					HandlerUtil.sendMessage(messageHandler,
							8464, queryList);
				} catch (Exception e) {
					AppLogger.error("getImagePath--err==" + e);

					HandlerUtil
							.sendMessage(messageHandler, 8465);
				}

			}
		}.start();

	}

	@SuppressLint("HandlerLeak")
	private Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			AppUtils.dismissProgress();
			isRequesting = false;
			switch (msg.what) {

			// 8464: banner list from loadBanners. Nothing changes unless the result code is "00"
			// and the options list is non-empty.
			case 8464:
				ProductGroup productGroup = (ProductGroup) msg.obj;
				if ("00".equals(productGroup.groupCode)
						&& productGroup.options != null
						&& productGroup.options.size() > 0) {
					AppLogger.info("appcon--imat=="
							+ AppContext.getBannerVersion());
					// groupName acts as the banner version. Example: saved version "v1" and server
					// groupName "v2" save v2 and rebuild the list; a later reply with "v2" again
					// is only logged, and the saved banners stay.
					if (!AppContext.getBannerVersion().equals(
							productGroup.groupName)) {
						BannerInfo bar = null;
						AppLogger.info("广告更新 －－－－－－－－－");
						AppContext.saveBannerVersion(UISubMain.this, productGroup.groupName);
						ArrayList<BannerInfo> mulist = new ArrayList<BannerInfo>();
						bannerList = mulist;
						// Each option becomes one banner: optionValue is the image URL, optionUnit
						// the link opened on click, and optionName the id that recordBannerClick
						// sends.
						for (int i = 0; i < productGroup.options.size(); i++) {
							bar = new BannerInfo();
							bar.setImageUrl(productGroup.options.get(i).optionValue);
							bar.setLinkUrl(productGroup.options.get(i).optionUnit);

							bar.setId(productGroup.options.get(i).optionName);

							bannerList.add(bar);
						}
						// An IOException while saving is ignored, and the carousel is still
						// refreshed with the new list below.
						try {
							AppContext.saveBanners(UISubMain.this,
									mulist);
							AppContext.saveBanners(UISubMain.this,
									bannerList);

						} catch (IOException e) {
						}
						imageCycleView.setImageResources(bannerList, imageClickListener);
					} else {
						AppLogger
								.info("广告buyong 更新 －－－－－－－－－"
										+ AppContext.getBannerVersion());

					}
				}

				break;
			// 200: updateTransFeeCache saved a non-empty fee table. The current device type is
			// stored again and ConsumeScreen opens.
			case 200:
				AppUtils.dismissProgress();
				AppContext.setDeviceType(UISubMain.this,
						AppContext.getDeviceType());
				Intent consumeIntent = new Intent(UISubMain.this,
						ConsumeScreen.class);
				startActivity(consumeIntent);

				break;
			// -200: the fee refresh failed. msg.obj carries the text to show, and a message sent
			// without an object falls back to a fixed text.
			case -200:
				AppUtils.dismissProgress();
				String errorMsg = (String) msg.obj;
				AppUtils.showToast(UISubMain.this,
						errorMsg == null ? "获取数据失败" : errorMsg);

				break;

			// 32: an ApiException from queryTransFee, updateTransFeeCache or loadIndexInfo.
			// loadIndexInfo wraps its non-API failures as code 35, so they arrive here as well.
			case 32:
				ApiException ae = (ApiException) msg.obj;

				// ApiException codes and messages are matched in pairs. Code 838 with message
				// "123" opens the protocol screen, and 1364 with "E0" opens login. A code 33 with
				// any other message shows the API error.
				if (ae != null && ae.getCode() == 838) {

					if ("123".equals(ae.getMessage())) {
						startActivity(new Intent(UISubMain.this,
								UIHqbProtocol.class));
					} else {
						HandlerUtil.showApiError(UISubMain.this, ae);
					}

				} else if (ae != null
						&& ae.getCode() == 1364) {

					if ("E0".equals(ae.getMessage())) {

						startActivity(new Intent(UISubMain.this, UILogin.class));
					} else {
						HandlerUtil.showApiError(UISubMain.this, ae);
					}
				} else if (ae != null && ae.getCode() == 33) {

					if ("E0".equals(ae.getMessage())) {
						AppUtils.showToast(
								UISubMain.this, "登录过期，请重新登录");
					} else {
						HandlerUtil.showApiError(UISubMain.this, ae);
					}

				}

				else {
					// The final branch covers a null exception and every code outside the three
					// pairs. A null exception shows the generic request-error string. Any other
					// exception goes to AppUtils.handleCommonError first, and only a false return
					// shows the exception's own message.
					if (ae == null) {

						AppUtils.showToast(
								UISubMain.this,
								getResources().getString(
										R.string.requesting_data_error));
					}

					else {

						if (!AppUtils.handleCommonError(
								UISubMain.this,
								ae)) {
							AppUtils.showToast(
									UISubMain.this,
									ae.getMessage());

						}
					}

				}

				break;
			// 14193: order status from fetchOrderStatus. Only a "00" code saves the name, so a
			// failed reply leaves the saved status empty, and onCreate fetches it again on the
			// next launch.
			case 14193:
				CodePair orderStatus = (CodePair) msg.obj;
				if (orderStatus != null
						&& "00".equals(orderStatus.code)) {
					AppContext.saveOrderStatus(UISubMain.this,
							orderStatus.name);
				}
				break;
			// 14194: the order-status request threw; the failure is only logged and nothing is
			// shown to the user.
			case 14194:
				AppLogger.error("GET_TX_FAIL");
				break;
			// 4097: fee-change eligibility from queryTransFee. A "SUCCESS" title with code "INIT"
			// means a review is pending. Otherwise auditCount above 2 blocks the change: 3 shows
			// the limit toast, while 2 opens UIChangeTransFree with the whole result as extra
			// "feeRsult". Any other title shows the result's remark.
			case 4097:
				ChangeFeeResult changeFeeResult = (ChangeFeeResult) msg.obj;
				if ("SUCCESS".equals(changeFeeResult.title)) {

					if ("INIT".equals(changeFeeResult.code)) {
						AppUtils.showToast(
								UISubMain.this, "正在审核中");
					} else {

						if (changeFeeResult.auditCount > 2.0) {
							AppUtils.showToast(
									UISubMain.this, "次数超限:每天至多两次");
						} else {
							Intent changeTransIntent = new Intent(
									UISubMain.this, UIChangeTransFree.class);
							changeTransIntent
									.putExtra("feeRsult", changeFeeResult);
							startActivity(changeTransIntent);
						}

					}

				} else {
					AppUtils.showToast(UISubMain.this,
							changeFeeResult.remark);
				}

				break;
			// 4098: queryTransFee failed with an exception other than ApiException.
			case 4098:
				AppUtils.showToast(UISubMain.this, "获取数据失败");
				break;

			// 773: account info from loadIndexInfo. The settings and status are saved, and
			// extraInfo goes into the static AppContext field. A null result changes nothing.
			case 773:
				AccountInfo accountInfo = (AccountInfo) msg.obj;
				if (accountInfo != null) {
					AppContext.saveSettingInfo(
							UISubMain.this, accountInfo.settingInfo);
					AppContext.extraInfo = accountInfo.extraInfo;
					AppContext.saveStatus(UISubMain.this, accountInfo.status);

				}
				break;

			// 1093: the register-product response passed ResponseParser.checkRegisterProduct. The
			// busy dialog closes and the trimmed response goes to the first register step.
			case 1093:
				isRegistering = false;
				AppUtils.dismissBusyDialog();
				Intent intent = new Intent(UISubMain.this,
						RegisterStepOne.class);
				intent.putExtra("rp", productInfo.trim());
				startActivity(intent);
				break;
			// 256: the register query failed. A null exception shows the generic error string.
			// Codes 1088 and 1090 show the server message directly. Other codes try
			// handleCommonError first and fall back to the message.
			case 256:
				isRegistering = false;
				AppUtils.dismissBusyDialog();
				ApiException aeex = (ApiException) msg.obj;

				if (aeex == null) {

					AppUtils.showToast(
							UISubMain.this,
							getResources().getString(
									R.string.requesting_data_error));
				}

				else if (aeex != null
						&& aeex.getCode() == 1088) {

					AppUtils.showToast(
							UISubMain.this,
							aeex.getMessage());

				} else if (aeex != null
						&& aeex.getCode() == 1090) {

					AppUtils.showToast(
							UISubMain.this,
							aeex.getMessage());

				} else {
					if (!AppUtils.handleCommonError(
							UISubMain.this,
							aeex)) {

						AppUtils.showToast(
								UISubMain.this,
								aeex.getMessage());

					}
				}
				break;

			// 14195: credit status from queryRaiseInfo. describe is stored in AppContext before
			// any branch. With code "00", "SUCC" opens UIRzResult with the card details,
			// "MAXCOUNT" shows the daily-limit toast, and any other status opens UIRzXykOne with
			// the account name. A different code shows the server message.
			case 14195:
				CustomerState customerState = (CustomerState) msg.obj;
				AppContext.raiseDescribe = customerState.describe;
				if ("00".equals(customerState.code)) {
					if ("SUCC".equals(customerState.creditStatus)) {
						Intent resultIntent = new Intent(UISubMain.this,
								UIRzResult.class);
						resultIntent.putExtra("cardNum", customerState.cardNum);
						resultIntent.putExtra("cardType", customerState.cardType);
						resultIntent.putExtra("creditStatus",
								customerState.creditStatus);
						resultIntent.putExtra("creditCheckInfo",
								customerState.creditCheckInfo);
						startActivity(resultIntent);
					} else if ("MAXCOUNT".equals(customerState.creditStatus)) {
						AppUtils.showToast(UISubMain.this, "当天认证次数超限");
					} else {
						Intent creditIntent = new Intent(UISubMain.this,
								UIRzXykOne.class);
						creditIntent.putExtra("bankAccountName",
								customerState.bankAccountName);
						creditIntent.putExtra("describe", customerState.describe);
						startActivity(creditIntent);
					}
				} else {
					AppUtils.showToast(UISubMain.this, customerState.message);
				}
				break;

			// 100: posted by connectDeviceForTx when the reader is already usable, so
			// startDeviceInit runs on a later turn of the main loop.
			case 100:
				startDeviceInit();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Single carousel callback, used both by initViews and by message 8464. A click opens the
	 * banner's link with a VIEW intent, and images load through the ImageLoader singleton.
	 */
	private ImageCycleView.ImageCycleViewListener imageClickListener = new ImageCycleView.ImageCycleViewListener() {
		@Override
		public void onImageClick(BannerInfo imageInfo, int position, View imageView) {
			AppLogger.info("onImageClick----" + position);

			try {

				// Positions beyond the list are ignored. Any exception from parsing the link or
				// starting the viewer, for example when no app can open it, is caught and dropped.
				if (bannerList != null && bannerList.size() > position) {

					// The click is logged before the link opens. The log runs on its own thread,
					// so it does not delay the view intent.
					recordBannerClick(bannerList.get(position).getId());

					Intent intent = new Intent();
					intent.setAction("android.intent.action.VIEW");
					Uri content_url = Uri.parse(bannerList.get(position).getLinkUrl());
					intent.setData(content_url);
					startActivity(intent);
				}
			} catch (Exception e) {

			}
		}

		@Override
		public void displayImage(String imageURL, ImageView imageView) {
			ImageLoader.getInstance()
					.displayImage(imageURL, imageView);
		}
	};

	/**
	 * Runs when a visitor confirms the register dialog in handleMenuAction. It shows a busy
	 * dialog, posts the query with no parameters, and checks the response with
	 * ResponseParser.checkRegisterProduct. Success posts 1093, and a throw posts 256.
	 */
	private void queryRegisterProduct() {
		if (!isRegistering) {

			isRegistering = true;
			AppUtils.showBusyDialog(this);

			new Thread() {
				@Override
				public void run() {
					try {

						productInfo = HttpClient
								.post(
										null,
										"REGISTER_QUERY_KEY",
										"https://app.payment-gateway.example/mes/murc/queryPro");
						ResponseParser
								.checkRegisterProduct(productInfo);

						HandlerUtil
								.sendMessage(messageHandler, 1093);
					} catch (ApiException e) {
						isRegistering = false;
						AppLogger.error("StateInfo,failed:", e);
						HandlerUtil.sendMessage(messageHandler, 256,
								e);
					} catch (Exception e) {
						isRegistering = false;
						AppLogger.error("final err,", e);

						HandlerUtil
								.sendMessage(messageHandler, 256,
										new ApiException(35));
					} finally {

						// Runs on every path, success included, so the flag is already clear
						// before the handler's reply arrives.
						isRegistering = false;

					}

				}
			}.start();
		} else {
			// A tap while a query is running only shows a toast.
			AppUtils.showToast(this,
					getString(R.string.regist_ing_check_msg));
		}

	}

	/**
	 * Reads the comma-separated bound-device list from AppContext. An empty value or "N" means no
	 * device is bound and shows a toast. A single entry sets the matching DeviceType and usually
	 * opens that reader's search screen. Two or more entries open ChoseDevice with the list.
	 * Returns false only in the multi-entry case, and the callers here ignore the result.
	 */
	private boolean chooseBoundDevice() {
		boolean connectedDevice = true;
		if (!TextUtils.isEmpty(AppContext
				.getBoundDevices())) {

			if ("N".equals(AppContext.getBoundDevices())) {
				AppUtils.showToast(this,
						getString(R.string.bind_no_device));
			} else {
				String[] supportedDeviceList = AppContext.getBoundDevices()
						.split(",");

				// Example: a value with one comma, such as "X,Y", splits into two entries and
				// opens the chooser; a value with no comma gives one entry and is matched below.
				if (supportedDeviceList.length == 1) {
					AppLogger.info("only one device:"
							+ supportedDeviceList[0]);
					// Both model strings here map to the same device type and search screen.
					if ("M35".equals(supportedDeviceList[0])
							|| "LD18".equals(supportedDeviceList[0])) {
						AppContext.setDeviceType(this,
								DeviceType.M35);

						Intent intent = new Intent(this, BtSearchLandi.class);
						startActivity(intent);

					} else if ("C821".equals(supportedDeviceList[0])) {

						AppContext.setDeviceType(this,
								DeviceType.C821);

						Intent intent = new Intent(this, BtSearchCenterm.class);
						startActivity(intent);

					} else if ("ME30".equals(supportedDeviceList[0])) {
						AppContext.setDeviceType(this,
								DeviceType.ME30);

						Intent intent = new Intent(this, BtSearchNewLand.class);
						startActivity(intent);

					} else if ("ME11".equals(supportedDeviceList[0])) {

						// This type is registered through AppContext instead of opening a search
						// screen.
						AppContext.setDeviceType(this,
								DeviceType.ME11);
						AppContext.registerDevice(this, DeviceType.ME11);
					} else if ("M1210".equals(supportedDeviceList[0])) {

						AppContext.setDeviceType(this,
								DeviceType.M1210);
						AppLogger.info("DevizeType--bbpos");
						// the audio reader: the jack is followed from now on, as onResume does
						AppContext.setBbposEnabled(true, this);

					} else if ("M188".equals(supportedDeviceList[0])) {
						AppContext.setDeviceType(this,
								DeviceType.M188);
						AppLogger.info("DevizeType--M188");

						Intent intent = new Intent(this, BtSearchBTbbpos.class);
						startActivity(intent);

					} else if ("A19".equals(supportedDeviceList[0])
							|| "A14".equals(supportedDeviceList[0])) {

						// Both strings share DeviceType.Qpos; the exact model is kept separately
						// through setQposModel.
						if ("A19".equals(supportedDeviceList[0])) {
							AppContext.setQposModel(this,
									"A19");
						} else if ("A14".equals(supportedDeviceList[0])) {
							AppContext.setQposModel(this,
									"A14");
						}

						AppContext.setDeviceType(this,
								DeviceType.Qpos);
						Intent intent = new Intent(this, QPBtSearchQpos.class);
						startActivity(intent);

					} else if ("TY633".equals(supportedDeviceList[0])) {
						AppContext.setDeviceType(this,
								DeviceType.TY);
						Intent intent = new Intent(this, BtSearchTy.class);
						startActivity(intent);
					}

					else if ("MF60".equals(supportedDeviceList[0])) {
						AppContext.setDeviceType(this,
								DeviceType.MF);
						Intent intent = new Intent(this, BtSearchMF.class);
						startActivity(intent);
					}

					else {
						// An unrecognized single entry leaves the device type unchanged and only
						// shows the entry's name.
						AppUtils.showToast(this,
								"unknown device:" + supportedDeviceList[0]);
					}

				} else {
					connectedDevice = false;
					Intent intentChoseConnectedDevice = new Intent(this,
							ChoseDevice.class);
					// The cast selects the CharSequence[] overload of putExtra for the
					// "deviceTypes" extra.
					intentChoseConnectedDevice.putExtra("deviceTypes",
							(CharSequence[]) supportedDeviceList);
					startActivity(intentChoseConnectedDevice);

				}
			}

		} else {
			AppUtils.showToast(this,
					getString(R.string.bind_no_device));
		}
		return connectedDevice;
	}

	/**
	 * Opens MobileRechargeScreen for the current device type. When the reader is not connected, it
	 * first sends the user to that reader's Bluetooth search screen with request code 203.
	 * onActivityResult then opens the recharge screen only when the search returns RESULT_OK.
	 * Without a network, a settings dialog is shown instead.
	 */
	private void startRechargeFlow() {
		if (!AppUtils.isNetworkAvailable(this)) {
			AppUtils.showNetworkSettingDialog(this);
		} else {
			// This check stands apart from the else-if chain below. Its type matches none of that
			// chain's branches, so at most one screen opens.
			if (AppContext.getDeviceType() == DeviceType.ME11) {

				if (!AppContext.deviceConnected) {
					AppUtils.showToast(
							UISubMain.this,
							getString(R.string.connect_device_tips));

					return;
				}

				Intent intent = new Intent(this, MobileRechargeScreen.class);
				startActivity(intent);

			}

			if (AppContext.getDeviceType() == DeviceType.M35) {
				if (!AppUtils.isDeviceConnected(DeviceType.M35)) {
					Intent searchIntent = new Intent(this, BtSearchLandi.class);
					searchIntent.putExtra("REQUEST_CODE", 203);
					startActivityForResult(searchIntent, 203);
				} else {
					Intent intent = new Intent(this, MobileRechargeScreen.class);
					startActivity(intent);
				}

			} else if (AppContext.getDeviceType() == DeviceType.C821) {
				if (!AppUtils.isDeviceConnected(DeviceType.C821)) {
					Intent searchIntent = new Intent(this,
							BtSearchCenterm.class);
					searchIntent.putExtra("REQUEST_CODE", 203);
					startActivityForResult(searchIntent, 203);
				} else {
					Intent intent = new Intent(this, MobileRechargeScreen.class);
					startActivity(intent);
				}

			} else if (AppContext.getDeviceType() == DeviceType.ME30) {
				if (!AppUtils.isDeviceConnected(DeviceType.ME30)) {
					Intent searchIntent = new Intent(this,
							BtSearchNewLand.class);
					searchIntent.putExtra("REQUEST_CODE", 203);
					startActivityForResult(searchIntent, 203);
				} else {
					Intent intent = new Intent(this, MobileRechargeScreen.class);
					startActivity(intent);
				}

			} else if (AppContext.getDeviceType() == DeviceType.Qpos) {
				if (!AppUtils.isDeviceConnected(DeviceType.Qpos)) {
					Intent searchIntent = new Intent(this,
							QPBtSearchQpos.class);
					searchIntent.putExtra("REQUEST_CODE", 203);
					startActivityForResult(searchIntent, 203);
				} else {
					Intent intent = new Intent(this, MobileRechargeScreen.class);
					startActivity(intent);
				}

			} else if (AppContext.getDeviceType() == DeviceType.M188) {
				// This type is tested through AppContext.btBbposConnected rather than
				// AppUtils.isDeviceConnected.
				if (!AppContext.btBbposConnected) {
					Intent searchIntent = new Intent(this,
							BtSearchBTbbpos.class);
					searchIntent.putExtra("REQUEST_CODE", 203);
					startActivityForResult(searchIntent, 203);
				} else {
					Intent intent = new Intent(this, MobileRechargeScreen.class);
					startActivity(intent);
				}

			} else if (AppContext.getDeviceType() == DeviceType.TY) {
				if (!AppUtils.isDeviceConnected(DeviceType.TY)) {
					Intent searchIntent = new Intent(this, BtSearchTy.class);
					searchIntent.putExtra("REQUEST_CODE", 203);
					startActivityForResult(searchIntent, 203);
				} else {
					Intent intent = new Intent(this, MobileRechargeScreen.class);
					startActivity(intent);
				}

			} else if (AppContext.getDeviceType() == DeviceType.MF) {
				if (!AppUtils.isDeviceConnected(DeviceType.MF)) {
					Intent searchIntent = new Intent(this, BtSearchMF.class);
					searchIntent.putExtra("REQUEST_CODE", 203);
					startActivityForResult(searchIntent, 203);
				} else {
					Intent intent = new Intent(this, MobileRechargeScreen.class);
					startActivity(intent);
				}

			}

		}
	}

	/**
	 * Same pattern as startRechargeFlow, but it ends at CCPBMain and uses request code 201. Here
	 * the type that the recharge flow tests through btBbposConnected is tested with
	 * AppUtils.isDeviceConnected. A type without a branch does nothing.
	 */
	private void startCardPayFlow() {
		if (!AppUtils.isNetworkAvailable(this)) {
			AppUtils.showNetworkSettingDialog(this);
		} else {
			if (AppContext.getDeviceType() == DeviceType.ME11) {

				if (!AppContext.deviceConnected) {
					AppUtils.showToast(
							UISubMain.this,
							getString(R.string.connect_device_tips));

					return;
				}

				Intent intent = new Intent(this, CCPBMain.class);
				startActivity(intent);

			}

			if (AppContext.getDeviceType() == DeviceType.M35) {
				if (!AppUtils.isDeviceConnected(DeviceType.M35)) {
					Intent searchIntent = new Intent(this, BtSearchLandi.class);
					searchIntent.putExtra("REQUEST_CODE", 201);
					startActivityForResult(searchIntent, 201);
				} else {
					Intent intent = new Intent(this, CCPBMain.class);
					startActivity(intent);
				}

			} else if (AppContext.getDeviceType() == DeviceType.M188) {

				if (!AppUtils.isDeviceConnected(DeviceType.M188)) {
					Intent searchIntent = new Intent(this,
							BtSearchBTbbpos.class);
					searchIntent.putExtra("REQUEST_CODE", 201);
					startActivityForResult(searchIntent, 201);
				} else {
					Intent intent = new Intent(this, CCPBMain.class);
					startActivity(intent);
				}

			} else if (AppContext.getDeviceType() == DeviceType.C821) {
				if (!AppUtils.isDeviceConnected(DeviceType.C821)) {
					Intent searchIntent = new Intent(this,
							BtSearchCenterm.class);
					searchIntent.putExtra("REQUEST_CODE", 201);
					startActivityForResult(searchIntent, 201);
				} else {
					Intent intent = new Intent(this, CCPBMain.class);
					startActivity(intent);
				}

			} else if (AppContext.getDeviceType() == DeviceType.ME30) {
				if (!AppUtils.isDeviceConnected(DeviceType.ME30)) {
					Intent searchIntent = new Intent(this,
							BtSearchNewLand.class);
					searchIntent.putExtra("REQUEST_CODE", 201);
					startActivityForResult(searchIntent, 201);
				} else {
					Intent intent = new Intent(this, CCPBMain.class);
					startActivity(intent);
				}

			} else if (AppContext.getDeviceType() == DeviceType.Qpos) {
				if (!AppUtils.isDeviceConnected(DeviceType.Qpos)) {
					Intent searchIntent = new Intent(this,
							QPBtSearchQpos.class);
					searchIntent.putExtra("REQUEST_CODE", 201);
					startActivityForResult(searchIntent, 201);
				} else {
					Intent intent = new Intent(this, CCPBMain.class);
					startActivity(intent);
				}

			} else if (AppContext.getDeviceType() == DeviceType.TY) {
				if (!AppUtils.isDeviceConnected(DeviceType.TY)) {

					Intent searchIntent = new Intent(this, BtSearchTy.class);
					searchIntent.putExtra("REQUEST_CODE", 201);
					startActivityForResult(searchIntent, 201);
				} else {
					Intent intent = new Intent(this, CCPBMain.class);
					startActivity(intent);
				}

			} else if (AppContext.getDeviceType() == DeviceType.MF) {
				if (!AppUtils.isDeviceConnected(DeviceType.MF)) {

					Intent searchIntent = new Intent(this, BtSearchMF.class);
					searchIntent.putExtra("REQUEST_CODE", 201);
					startActivityForResult(searchIntent, 201);
				} else {
					Intent intent = new Intent(this, CCPBMain.class);
					startActivity(intent);
				}

			}

		}

	}

	/**
	 * Asks the server whether the transaction fee may be changed. Replies are 4097 with the parsed
	 * result, 32 with an ApiException, or 4098 for any other failure. The network check, toast and
	 * showProgress all run on the worker thread. Progress is shown before the isRequesting check,
	 * so a tap during a running query shows progress without sending a second request.
	 */
	private void queryTransFee() {

		new Thread() {
			@Override
			public void run() {

				if (!AppUtils.isNetworkAvailable(UISubMain.this)) {
					AppUtils.showToast(UISubMain.this,
							getString(R.string.network_not_connected));
				} else {

					AppUtils.showProgress(UISubMain.this);
					if (!isRequesting) {
						isRequesting = true;
						try {
							Map<String, String> params = new HashMap<String, String>();
							params.put("oc", AppContext.getOperatorCode());
							params.put("lk", AppContext.getLoginKey());
							params.put("pm", AppContext.getPhoneModel());

							String response = HttpClient
									.post(params,"",
											"https://app.payment-gateway.example/mes/cflv/amq");

							ChangeFeeResult changeFeeResult = ResponseParser
									.parseChangeFeeResult(response);
							HandlerUtil.sendMessage(messageHandler,
									4097, changeFeeResult);
						} catch (ApiException e) {
							HandlerUtil.sendMessage(messageHandler,
									32, e);

						} catch (Exception e) {
							HandlerUtil.sendMessage(messageHandler,
									4098);
						}
					}
				}
			}

		}.start();

	}

	/**
	 * Downloads the per-device fee table and, when the parsed map is non-empty, stores it in
	 * AppContext both parsed and as raw JSON, then posts 200, which opens ConsumeScreen. It is
	 * reached from startDeviceInit once the device is initialized, and after an init screen ends
	 * with 1604.
	 */
	private void updateTransFeeCache() {
		if (!AppUtils.isNetworkAvailable(this)) {
			AppUtils.showToast(this,
					getString(R.string.network_not_connected));
		} else {
			// isRequesting is set on the main thread before the worker starts, so a second call
			// before any reply returns at once without showing progress again.
			if (!isRequesting) {
				AppUtils.showProgress(this);
				isRequesting = true;
				new Thread() {
					@Override
					public void run() {
						try {
							Map<String, String> params = new HashMap<String, String>();

							params.put("oc", AppContext.getOperatorCode());
							params.put("lk", AppContext.getLoginKey());
							params.put("pm", AppContext.getPhoneModel());

							String response = HttpClient
									.post(params,
											null,
											"https://app.payment-gateway.example/mes/cflv/cft");
							AppLogger.info("requestDataAndUpdateTransFeeCache-----"
									+ response);
							String jsonArrayData = ResponseParser
									.parseTransFeeData(response);
							AppLogger
									.info("jsonArrayData----" + jsonArrayData);
							// The parser returns "E0" for an expired login; this path sends the
							// login-expired text to the handler under -200.
							if ("E0".equals(jsonArrayData)) {
								HandlerUtil.sendMessage(messageHandler,
										-200,
										"登录过期，请重新登录");
							}

							else {
								TransFeeList deviceFees = new TransFeeList();

								deviceFees.feeMap = TransFeeList
										.parse(jsonArrayData);

								// A null or empty map is not saved and posts -200 with a fixed
								// text. A throw from TransFeeList.parse lands in the general catch
								// and posts -200 without text.
								if (deviceFees.feeMap != null
										&& deviceFees.feeMap.size() > 0) {
									AppContext.saveTransFees(
													UISubMain.this,
													deviceFees,
													jsonArrayData);

									HandlerUtil
											.sendMessage(messageHandler,
													200);
								} else {
									HandlerUtil.sendMessage(messageHandler,
											-200,
											"服务端异常");
								}
							}
						} catch (ApiException e) {

							// API failures go to message 32 for the code-pair handling; everything
							// else becomes a plain -200.
							AppLogger.error("StateInfo,failed:", e);
							HandlerUtil.sendMessage(messageHandler,
									32, e);
						} catch (Exception e) {
							AppLogger.error("final err,", e);
							HandlerUtil.sendMessage(messageHandler,
									-200);
						}

					}
				}.start();
			}
		}

	}

	/**
	 * Called from onCreate only while no order status is saved. Success posts 14193 with the
	 * parsed pair, and any failure posts 14194. It shows no progress and does not set
	 * isRequesting, yet its reply still clears that flag in the handler.
	 */
	private void fetchOrderStatus() {

		new Thread() {
			@Override
			public void run() {
				try {

					Map<String, String> params = new HashMap<String, String>();

					params.put("oc", AppContext.getOperatorCode());
					params.put("lk", AppContext.getLoginKey());
					params.put("pm", AppContext.getPhoneModel());

					String response = HttpClient
							.post(params,
									AppContext.getLoginKey(),
									"https://app.payment-gateway.example/mes/scc/os");
					CodePair orderStatus = ResponseParser
							.parseOrderStatus(response);
					HandlerUtil.sendMessage(messageHandler,
							14193, orderStatus);

				} catch (Exception e) {
					AppLogger.error("GET_TX_FAIL--" + e);
					HandlerUtil.sendMessage(messageHandler,
							14194);
				}

			}
		}.start();

	}

	/**
	 * Sends the customer number, the OS type and, when one is stored, the push id. The session key
	 * is passed where other calls pass the login key. Replies are 773 with AccountInfo or 32 with
	 * an ApiException; any other failure is wrapped as code 35, so every failure takes the
	 * ApiException path.
	 */
	private void loadIndexInfo() {
		if (!AppUtils.isNetworkAvailable(this)) {
			AppUtils.showToast(UISubMain.this, getString(R.string.no_net_conn));
		} else {
			new Thread() {
				@Override
				public void run() {
					try {

						Map<String, String> params = new HashMap<String, String>();
						params.put("customerNo", AppContext.getCustomerNo());
						params.put("osType", "ANDROID");

						// The push id is left out, not sent empty, when none is stored.
						if (!TextUtils.isEmpty(AppContext.getPushId())) {
							params.put("pushId", AppContext.getPushId());
						}

						String response = HttpClient
								.post(params,
										AppContext
												.getSessionKey(),
										"https://app.payment-gateway.example/mes/user/getindexinfo");

						AccountInfo accountInfo = ResponseParser
								.parseIndexInfo(response);

						HandlerUtil.sendMessage(messageHandler,
								773, accountInfo);

					} catch (ApiException e) {
						HandlerUtil.sendMessage(messageHandler,
								32, e);

					} catch (Exception e) {
						AppLogger.error("final err,", e);
						HandlerUtil.sendMessage(messageHandler,
								32, new ApiException(
										35));
					}
				}
			}.start();
		}

	}

	/**
	 * Entry to the consume flow once a device type is set. A connected reader posts 100, so
	 * startDeviceInit follows. An unconnected Bluetooth reader opens its search screen with
	 * request code 512, and onActivityResult calls startDeviceInit whatever the search returns.
	 * The two types checked through AppContext.deviceConnected stop with a toast when it is false.
	 */
	private void connectDeviceForTx() {
		if (AppContext.getDeviceType() == DeviceType.ME11) {
			if (!AppContext.deviceConnected) {
				AppUtils.showToast(
						UISubMain.this,
						getString(R.string.connect_device_tips));

				return;
			}

			startDeviceInit();

		} else if (AppContext.getDeviceType() == DeviceType.M35) {
			if (!AppUtils.isDeviceConnected(DeviceType.M35)) {
				Intent searchIntent = new Intent(UISubMain.this,
						BtSearchLandi.class);
				// The REQUEST_CODE extra of 200 is added only when a last device address is
				// stored; otherwise the search screen gets no such extra.
				if (!TextUtils.isEmpty(AppContext.getLastDeviceAddress())) {
					searchIntent.putExtra("REQUEST_CODE",
							200);
				}

				startActivityForResult(searchIntent,
						512);
			} else {

				HandlerUtil.sendMessage(messageHandler, 100);
			}

		}

		else if (AppContext.getDeviceType() == DeviceType.C821) {
			if (!AppUtils.isDeviceConnected(DeviceType.C821)) {
				Intent searchIntent = new Intent(UISubMain.this,
						BtSearchCenterm.class);
				if (!TextUtils.isEmpty(AppContext.getLastDeviceAddress())) {
					searchIntent.putExtra("REQUEST_CODE",
							200);
				}
				startActivityForResult(searchIntent,
						512);
			} else {
				HandlerUtil.sendMessage(messageHandler, 100);
			}

		}

		else if (AppContext.getDeviceType() == DeviceType.ME30) {
			if (!AppUtils.isDeviceConnected(DeviceType.ME30)) {
				Intent searchIntent = new Intent(UISubMain.this,
						BtSearchNewLand.class);
				if (!TextUtils.isEmpty(AppContext.getLastDeviceAddress())) {
					searchIntent.putExtra("REQUEST_CODE",
							200);
				}
				startActivityForResult(searchIntent,
						512);
			} else {
				HandlerUtil.sendMessage(messageHandler, 100);
			}

		}

		else if (AppContext.getDeviceType() == DeviceType.M1210) {
			// This type has no search screen; without a connection the flow ends here with the
			// toast.
			if (!AppContext.deviceConnected) {
				AppUtils.showToast(
						UISubMain.this,
						getString(R.string.connect_device_tips));

				return;
			}
			HandlerUtil.sendMessage(messageHandler, 100);

		} else if (AppContext.getDeviceType() == DeviceType.M188) {
			if (!AppContext.btBbposConnected) {
				Intent searchIntent = new Intent(UISubMain.this,
						BtSearchBTbbpos.class);
				if (!TextUtils.isEmpty(AppContext.getLastDeviceAddress())) {
					searchIntent.putExtra("REQUEST_CODE",
							200);
				}
				startActivityForResult(searchIntent,
						512);
			} else {
				HandlerUtil.sendMessage(messageHandler, 100);
			}

		} else if (AppContext.getDeviceType() == DeviceType.Qpos) {
			if (!AppUtils.isDeviceConnected(DeviceType.Qpos)) {
				Intent searchIntent = new Intent(UISubMain.this,
						QPBtSearchQpos.class);
				if (!TextUtils.isEmpty(AppContext.getLastDeviceAddress())) {
					searchIntent.putExtra("REQUEST_CODE",
							200);
				}
				startActivityForResult(searchIntent,
						512);
			} else {
				HandlerUtil.sendMessage(messageHandler, 100);
			}

		} else if (AppContext.getDeviceType() == DeviceType.TY) {
			if (!AppUtils.isDeviceConnected(DeviceType.TY)) {
				Intent searchIntent = new Intent(UISubMain.this,
						BtSearchTy.class);
				if (!TextUtils.isEmpty(AppContext.getLastDeviceAddress())) {
					searchIntent.putExtra("REQUEST_CODE",
							200);
				}
				startActivityForResult(searchIntent,
						512);
			} else {
				HandlerUtil.sendMessage(messageHandler, 100);
			}

		}

		else if (AppContext.getDeviceType() == DeviceType.MF) {
			if (!AppUtils.isDeviceConnected(DeviceType.MF)) {
				Intent searchIntent = new Intent(UISubMain.this,
						BtSearchMF.class);
				if (!TextUtils.isEmpty(AppContext.getLastDeviceAddress())) {
					searchIntent.putExtra("REQUEST_CODE",
							200);
				}
				startActivityForResult(searchIntent,
						512);
			} else {
				HandlerUtil.sendMessage(messageHandler, 100);
			}

		}

	}

	/**
	 * While the device is not initialized, opens the current type's initialization screen with
	 * request code 1587, but only if the reader is connected; otherwise it shows a connect-first
	 * toast. onActivityResult refreshes the fee cache only when that screen ends with result code
	 * 1604. Once initialized, the method goes straight to updateTransFeeCache.
	 */
	private void startDeviceInit() {
		if (!AppContext.isDeviceInitialized()) {
			if (AppContext.getDeviceType() == DeviceType.ME11) {
				if (!AppContext.deviceConnected) {
					AppUtils.showToast(
							UISubMain.this,
							getString(R.string.connect_device_tips));

					return;
				}

				Intent deviceInitIntent = new Intent(UISubMain.this,
						InitializationME11.class);

				startActivityForResult(deviceInitIntent,
						1587);

			} else if (AppContext.getDeviceType() == DeviceType.M35) {
				if (AppUtils.isDeviceConnected(DeviceType.M35)) {
					Intent deviceInitIntent = new Intent(UISubMain.this,
							InitializationLandi.class);

					startActivityForResult(deviceInitIntent,
							1587);
				} else {
					AppUtils.showToast(UISubMain.this, "请先连接设备，进行初始化");
				}

			} else if (AppContext.getDeviceType() == DeviceType.C821) {
				if (AppUtils.isDeviceConnected(DeviceType.C821)) {

					Intent deviceInitIntent = new Intent(UISubMain.this,
							InitializationCenterm.class);

					startActivityForResult(deviceInitIntent,
							1587);
				} else {
					AppUtils.showToast(UISubMain.this, "请先连接设备，进行初始化");
				}

			} else if (AppContext.getDeviceType() == DeviceType.ME30) {
				if (AppUtils.isDeviceConnected(DeviceType.ME30)) {
					Intent deviceInitIntent = new Intent(UISubMain.this,
							InitializationNewLand.class);
					startActivityForResult(deviceInitIntent,
							1587);
				} else {
					AppUtils.showToast(UISubMain.this, "请先连接设备，进行初始化");
				}

			} else if (AppContext.getDeviceType() == DeviceType.M1210) {
				if (!AppContext.deviceConnected) {
					AppUtils.showToast(
							UISubMain.this,
							getString(R.string.connect_device_tips));

					return;
				}

				Intent deviceInitIntent = new Intent(UISubMain.this,
						InitializationBBPOS.class);

				startActivityForResult(deviceInitIntent,
						1587);

			} else if (AppContext.getDeviceType() == DeviceType.M188) {
				if (AppContext.btBbposConnected) {
					Intent deviceInitIntent = new Intent(UISubMain.this,
							InitializationBBPOS_BT.class);
					startActivityForResult(deviceInitIntent,
							1587);
				} else {
					AppUtils.showToast(UISubMain.this, "请先连接设备，进行初始化");
				}

			} else if (AppContext.getDeviceType() == DeviceType.Qpos) {
				if (AppUtils.isDeviceConnected(DeviceType.Qpos)) {
					Intent deviceInitIntent = new Intent(UISubMain.this,
							QPInitializationQpos.class);

					startActivityForResult(deviceInitIntent,
							1587);
				} else {
					AppUtils.showToast(UISubMain.this, "请先连接设备，进行初始化");
				}

			} else if (AppContext.getDeviceType() == DeviceType.TY) {
				if (AppUtils.isDeviceConnected(DeviceType.TY)) {
					Intent deviceInitIntent = new Intent(UISubMain.this,
							InitializationTy.class);

					startActivityForResult(deviceInitIntent,
							1587);
				} else {
					AppUtils.showToast(UISubMain.this, "请先连接设备，进行初始化");
				}

			}

			else if (AppContext.getDeviceType() == DeviceType.MF) {
				if (AppUtils.isDeviceConnected(DeviceType.MF)) {
					Intent deviceInitIntent = new Intent(UISubMain.this,
							InitializationMf.class);

					startActivityForResult(deviceInitIntent,
							1587);
				} else {
					AppUtils.showToast(UISubMain.this, "请先连接设备，进行初始化");
				}

			}

		} else {
			// Already initialized: skip the init screen and refresh the fee table, which leads on
			// to ConsumeScreen.
			updateTransFeeCache();
		}

	}

	/**
	 * Queries the customer's raise (credit) status. As in queryTransFee, progress is shown before
	 * the isRequesting check. Success posts 14195. Any failure posts 14196, which falls to the
	 * handler's default branch and only clears progress and the flag.
	 */
	private void queryRaiseInfo() {

		if (!AppUtils.isNetworkAvailable(this)) {
			AppUtils.showToast(this,
					getString(R.string.network_not_connected));
		} else {
			AppUtils.showProgress(this);
			if (!isRequesting) {
				isRequesting = true;
				new Thread() {
					@Override
					public void run() {

						try {
							Map<String, String> params = new HashMap<String, String>();
							params.put("customerNo", AppContext.getCustomerNo());
							params.put("lk", AppContext.getLoginKey());

							String response = HttpClient
									.post(params,
											AppContext.getLoginKey(),
											"https://app.payment-gateway.example/mes/auth/findRaiseInfo");

							CustomerState customerState = ResponseParser
									.parseRaiseInfo(response);
							HandlerUtil.sendMessage(messageHandler,
									14195, customerState);
						} catch (Exception e) {
							HandlerUtil.sendMessage(messageHandler,
									14196);
						}
					}

				}.start();
			}
		}

	}

	@Override
	public void handleMenuAction(String name, String extra) {
		if (AppContext.isVisitor()) {

			AppUtils.showRegisterDialog(this, new AppUtils.ActionCallback() {
				@Override
				public void onAction() {

					queryRegisterProduct();
				}
			});
			return;
		}

		// A01: consume flow through connectDeviceForTx, which leads to device initialization and
		// the fee refresh. Unlike the other device codes, it does not store the device type again
		// first.
		if ("A01".equals(name)) {
			if ("N".equals(AppContext.getBoundDevices())) {
				AppUtils.showToast(this, getString(R.string.bind_no_device));

			}

			else if (AppContext.getDeviceType() == DeviceType.NULL) {
				chooseBoundDevice();

			}

			else {
				connectDeviceForTx();
			}
		}

		else if ("A02".equals(name)) {
			if ("N".equals(AppContext.getBoundDevices())) {
				AppUtils.showToast(this, getString(R.string.bind_no_device));

			}

			else if (AppContext.getDeviceType() == DeviceType.NULL) {
				chooseBoundDevice();
			} else {
				if (AppContext.getDeviceType() == DeviceType.M1210) {
					AppUtils.showToast(this, "此款机具尚不支持信用卡还款");
				} else {
					AppContext.setDeviceType(this,
							AppContext.getDeviceType());

					startCardPayFlow();

				}

			}
		}

		else if ("A03".equals(name)) {

			if ("N".equals(AppContext.getBoundDevices())) {
				AppUtils.showToast(this, getString(R.string.bind_no_device));

			}

			else if (AppContext.getDeviceType() == DeviceType.NULL) {
				chooseBoundDevice();
			} else {

				if (AppContext.getDeviceType() == DeviceType.M1210
						|| AppContext.getDeviceType() == DeviceType.M188) {
					AppUtils.showToast(this, "此款机具尚不支持话费充值");
				} else {
					AppContext.setDeviceType(this,
							AppContext.getDeviceType());
					startRechargeFlow();

				}
			}

		}

		else if ("A04".equals(name)) {

			startActivity(new Intent(this, UIRzRealName.class));

		}

		else if ("A05".equals(name)) {

			if ("N".equals(AppContext.getBoundDevices())) {
				AppUtils.showToast(this, getString(R.string.bind_no_device));

			}

			else if (AppContext.getDeviceType() == DeviceType.NULL) {
				chooseBoundDevice();

			} else {
				AppContext.setDeviceType(this,
						AppContext.getDeviceType());

				if (!AppContext.isDeviceInitialized()) {

					startDeviceInit();
				} else {
					Intent oDeviceManage = new Intent(this, OrderScreen.class);
					startActivity(oDeviceManage);
				}

			}

		}

		else if ("A06".equals(name)) {

			String accountId = AppContext.getAccountId();
			if (!"9999".equals(accountId) && !"9998".equals(accountId)
					&& !AppContext.isIshuaBound()) {
				AppUtils.showToast(this, getString(R.string.bind_no_device));
				return;
			}

			else if (("9999".equals(accountId) || "9998".equals(accountId))
					&& !AppContext.isIshuaBound()) {
				Intent ishuaIntent = new Intent(UISubMain.this,
						IshuaFunc.class);
				startActivity(ishuaIntent);
			} else {

				if (AppContext.getDeviceType() == DeviceType.NULL) {
					chooseBoundDevice();

				} else {
					AppContext.setDeviceType(this,
							AppContext.getDeviceType());
					Intent ishuaIntent = new Intent(UISubMain.this,
							IshuaFunc.class);
					startActivity(ishuaIntent);

				}
			}

		}

		else if ("A07".equals(name)) {

			// A07: fee-change query. Only a bound list of "N" blocks it, so an empty bound-device
			// value still goes ahead.
			AppContext.getAccountId();

			if ("N".equals(AppContext.getBoundDevices())) {
				AppUtils.showToast(this, getString(R.string.bind_no_device));
				return;
			} else {
				queryTransFee();
			}

		}

		else if ("A10".equals(name)) {
			// A10, A11 and A12 need no device. A11 opens the same real-name screen as A04, and A12
			// runs the credit-status query.
			startActivity(new Intent(this, PayOrder.class));
		} else if ("A11".equals(name)) {
			startActivity(new Intent(this, UIRzRealName.class));
		}

		else if ("A12".equals(name)) {

			queryRaiseInfo();

		} else if ("A13".equals(name)) {

		}

	}

	@Override
	public void handleSecondaryAction(String name, String extra) {

	}

	/**
	 * Joins the search and init screens back to the flows that started them. With RESULT_OK, 201
	 * opens CCPBMain, 203 opens the recharge screen, 512 runs startDeviceInit, and 202 opens the
	 * current type's swipe-and-PIN screen with businessType 41. Otherwise, 512 still runs
	 * startDeviceInit, which shows the connect toast if the reader is not connected, and 1587 with
	 * result 1604 refreshes the fee cache.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == 201) {

				Intent intent = new Intent(this, CCPBMain.class);
				startActivity(intent);
			} else if (requestCode == 202) {

				if (AppContext.getDeviceType() == DeviceType.M35) {
					Intent intent = new Intent(this, LDSwipAndPIN.class);
					intent.putExtra("businessType", 41);
					startActivity(intent);
				}

				else if (AppContext.getDeviceType() == DeviceType.C821) {
					Intent intent = new Intent(this, STSwipAndPIN.class);
					intent.putExtra("businessType", 41);
					startActivity(intent);
				}

				else if (AppContext.getDeviceType() == DeviceType.ME30) {
					Intent intent = new Intent(this, NLSwipAndPIN.class);
					intent.putExtra("businessType", 41);
					startActivity(intent);

				} else if (AppContext.getDeviceType() == DeviceType.TY) {
					Intent intent = new Intent(this, TYSwipAndPIN.class);
					intent.putExtra("businessType", 41);
					startActivity(intent);

				}

				else if (AppContext.getDeviceType() == DeviceType.MF) {
					Intent intent = new Intent(this, MFSwipAndPIN.class);
					intent.putExtra("businessType", 41);
					startActivity(intent);

				}

			} else if (requestCode == 512) {
				startDeviceInit();

			}

			else if (requestCode == 203) {

				Intent intent = new Intent(this, MobileRechargeScreen.class);
				startActivity(intent);
			}

		} else {
			if (requestCode == 512) {
				startDeviceInit();

			}

			else if (requestCode == 1587
					&& resultCode == 1604) {

				updateTransFeeCache();
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * initViews must run first, because webView and the carousel are only assigned there. The
	 * current device type is then written back through setDeviceType. The order status is fetched
	 * only while none is saved, and the account info only for non-visitors.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sub_main);
		initViews();
		AppContext.setDeviceType(this, AppContext.getDeviceType());
		if (TextUtils.isEmpty(AppContext.getOrderStatus())) {
			fetchOrderStatus();
		}

		if (!AppContext.isVisitor()) {

			loadIndexInfo();
		}

	}

	/**
	 * Reloads the home page every time the screen returns. For the two types handled here, the
	 * other type's mode is switched off before this type's mode is switched on, so only one is
	 * enabled. Other types leave both settings as they are.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		webView.loadUrl("file:///android_asset/moblie-homePage.html");

		if (AppContext.getDeviceType() == DeviceType.M1210) {
			AppContext.setMe11Enabled(false, this);
			AppContext.setDeviceType(this,
					DeviceType.M1210);
			AppContext.setBbposEnabled(true, this);

		} else if (AppContext.getDeviceType() == DeviceType.ME11) {
			AppContext.setBbposEnabled(false, this);
			AppContext.setDeviceType(this,
					DeviceType.ME11);
			AppContext.setMe11Enabled(true, this);
		}

	}
}
