/*
 * Shows the merchant account screen: a header with shop name, phone, trade amount and trade count,
 * a swipe-to-refresh wrapper, and a menu list whose rows open other screens or dial a service
 * number. onCreate builds the views and, for non-tourists, loadIndexInfo fetches account data on a
 * worker thread and posts it to the handler, which fills the header and rebuilds the menu. A
 * tourist who pulls to refresh gets a dialog instead; confirming runs queryProducts, whose raw
 * response is kept in queryResponse and passed on to the registration screen. All background
 * results reach the UI through the single handler, and two boolean flags stop overlapping requests
 * of each kind.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.model.AccountInfo;
import com.jalsafen.utils.model.AppItem;
import com.jalsafen.utils.parse.ResponseParser;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.SessionManager;
import com.jalsafen.zyt.adptr.FuncListAdapter;
import com.jalsafen.zyt.ui.common.RegisterStepOne;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.constant.ErrorCategory;
import com.jalsafen.zyt.widget.ScrollSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UISubMerchant extends Activity implements SwipeRefreshLayout.OnRefreshListener,View.OnClickListener {

	/**
	 * Set true just before the fetch thread starts and cleared by the handler on every message, so
	 * a second loadIndexInfo call while it is true returns without sending a request.
	 */
	private boolean loadingInfo;
	
    /**
     * Written by the queryProducts worker thread before it sends message 1093; the handler reads
     * it for that message only, so it must be set before the send.
     */
    private String queryResponse;
	private TextView shopNameView;
	private TextView phoneNumView;
	private TextView moneyView;
	private TextView transCountView;
	/**
	 * Built once in initViews; the item click listener looks up rows in this list by position, not
	 * in the adapter's list.
	 */
	private List<AppItem> menuItems;
	private ScrollSwipeRefreshLayout refreshLayout;
	private FuncListAdapter menuAdapter;
	private ListView menuList;
	/**
	 * While true, queryProducts shows a toast instead of starting another request.
	 */
	private boolean checkingRegist=false;

	/**
	 * Must run after setContentView because every field here comes from findViewById; tourists get
	 * their header text here since no fetch is made for them.
	 */
	private void initViews() {

		((TextView) findViewById(R.id.main_head_title)).setText(R.string.tab_title_merchant);
		shopNameView = (TextView) findViewById(R.id.sub_merchant_new_shopname);
		phoneNumView = (TextView) findViewById(R.id.sub_merchant_new_phnum);
		if(AppContext.isTourist()){
			  shopNameView.setText(getResources().getString(R.string.tourist));
			  phoneNumView.setText(AppContext.getPhoneNumber());
		}
		moneyView = (TextView) findViewById(R.id.sub_main_money);
		transCountView = (TextView) findViewById(R.id.sub_main_trans_count);
		// Reads merchant status and service phone from AppContext as they are at creation; fresher
		// values appear only after message 773 rebuilds the adapter.
		menuItems = buildMenuItems();
		
		refreshLayout = (ScrollSwipeRefreshLayout) findViewById(R.id.sub_merchant_fre);
		refreshLayout.setColorScheme(R.color.red, R.color.red,
				R.color.red, R.color.red);
		refreshLayout.setOnRefreshListener(this);
		
		menuAdapter =new FuncListAdapter(this, menuItems, R.layout.sub_merchant_listitem);
		menuList = (ListView) this
				.findViewById(R.id.merchant_funcs_list_listvie_n);
        menuList.setAdapter(menuAdapter);
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Rows are dispatched on their type; a type with no case, such as 9 for the status
				// row, does nothing when tapped.
				AppItem func = menuItems.get(position);
				if (func != null) {
					AppLogger.info("func.title:" + func.name);
					  switch (func.type) {
					    case 16:
						 Intent itZhxx = new Intent(UISubMerchant.this, UIOwnDev.class);
						 startActivity(itZhxx);
						  break;
					    case 145:
						 Intent itZhzx = new Intent(UISubMerchant.this, UIDebitInfo.class);
						 startActivity(itZhzx);
						 break;
					    case 17:
					     Intent itAc = new Intent(UISubMerchant.this, UISafeCenter.class);
						 startActivity(itAc);
						 break;
					   case 18:
					     Intent itHc = new Intent(UISubMerchant.this, UIHelpOrder.class);
						 startActivity(itHc);
						 break;
					  case 19:
					  // With no service phone stored the tap is ignored; ACTION_CALL places the
					  // call directly, which on Android needs the CALL_PHONE permission.
					  if (!TextUtils.isEmpty(AppContext.servicePhone)) {
						Intent callInt = new Intent(Intent.ACTION_CALL,
								Uri.parse("tel:" +AppContext.servicePhone));
						startActivity(callInt);
							}
						    break;
					case 20:
						// 关于我们
						Intent itAu = new Intent(UISubMerchant.this,
								UIAboutUs.class);
						startActivity(itAu);
						break;
					   }
					 }
				}
			});
		}
	
	/**
	 * Returns seven items in a fixed order: status, settlement, device, security, help, call,
	 * about. On each item, sort holds the icon's drawable id and packageName holds the secondary
	 * text shown in the row.
	 */
	private List<AppItem> buildMenuItems(){
		List<AppItem> resItems = new ArrayList<AppItem>();
		String merStatus = AppContext.getMerchantStatus();
		String merStatusMesg = "异常";
		// The four known status codes each map to their own label; any other value, null included,
		// keeps the default label unless the user is a tourist. For example "FREEZE" gives the
		// third label, while a null status for a tourist gives the tourist label, because known
		// codes are tested first.
		if ("NORMAL".equals(merStatus)) {
			merStatusMesg ="正常";
		} else if ("FREEZE".equals(merStatus)) {
			merStatusMesg ="冻结";
		} else if ("END_IN".equals(merStatus)) {
			merStatusMesg ="止收";
		} else if ("EN_OUT".equals(merStatus)) {
			merStatusMesg ="止支";
          } else if (AppContext.isTourist()) { 
                        merStatusMesg ="游客";
    	              }
       // 账户状态
		AppItem accountUserItem= new AppItem();
		accountUserItem.type=9;
		accountUserItem.name=getString(R.string.tab_wo_account_st);
		accountUserItem.sort=R.drawable.icon_wo_user;
		accountUserItem.packageName=merStatusMesg;
		//结算信息
		AppItem jsInfo = new AppItem();
		jsInfo.type=145;
		jsInfo.name=getString(R.string.tab_wo_account_js);
		jsInfo.sort=R.drawable.icon_js_info;
		
		// 我的设备
		AppItem ownDevItem= new AppItem();
		ownDevItem.type=16;
		ownDevItem.name=getString(R.string.od_own_dev_title);
		ownDevItem.sort=R.drawable.icon_wo_device;
		
		AppItem accsecurItem= new AppItem();
		accsecurItem.type=17;
		accsecurItem.name=getString(R.string.tab_wo_safecenter);
		accsecurItem.sort=R.drawable.icon_anquanzhongxin;
		
		AppItem accHelpItem= new AppItem();
		accHelpItem.type=18;
		accHelpItem.name=getString(R.string.tab_wo_helpcenter);
		accHelpItem.sort=R.drawable.icon_bangzhuzhongxin;
		
		AppItem accCallItem= new AppItem();
		accCallItem.type=19;
		accCallItem.name=getString(R.string.tab_wo_callus);
		accCallItem.sort=R.drawable.icon_lianxiwomenpng;
		
		// A null or empty service phone is stored as "" so the row shows no number.
		if (TextUtils.isEmpty(AppContext.servicePhone)) {
			 accCallItem.packageName="";
	     } else {
	    	 accCallItem.packageName=AppContext.servicePhone;
	    }
		AppItem aboutUsItem= new AppItem();
		aboutUsItem.type=20;
		aboutUsItem.name=getString(R.string.tab_wo_aboutus);
		aboutUsItem.sort=R.drawable.icon_guanyuwomen;
		
		resItems.add(accountUserItem);
		resItems.add(jsInfo);
		resItems.add(ownDevItem);
		resItems.add(accsecurItem);
		resItems.add(accHelpItem);
		resItems.add(accCallItem);
		resItems.add(aboutUsItem);
		return resItems;
	}
	
	/**
	 * Every message first hides the loading dialog, clears loadingInfo and stops the refresh
	 * spinner, whatever its code, so both kinds of request end the spinner here.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {			
			AppUtils.hideLoading();
			loadingInfo = false;
			refreshLayout.setRefreshing(false);
			switch (msg.what) {
			     // Sent by queryProducts once checkResponse has returned; the trimmed raw response
			     // goes to RegisterStepOne under the key "rp".
			     case 1093:
			     AppUtils.hideCheckingDialog();
			     checkingRegist=false;
			     Intent smoin=new Intent(UISubMerchant.this,RegisterStepOne.class);
			     smoin.putExtra("rp", queryResponse.trim());
			     startActivity(smoin);
			     break;
			// Failures from queryProducts: a null exception gives a generic message, codes 1088
			// and 1090 show the server message as is, and any other code goes to handleCommonError
			// first and is toasted only if that returns false.
			case 257:
				AppUtils.hideCheckingDialog();
				checkingRegist=false;
				ApiException excp = (ApiException) msg.obj;
				if (excp == null) {
					AppUtils.showToast(UISubMerchant.this,
							getResources().getString(R.string.requesting_data_error));
				} 
				else {
					if (excp.getCode() == 1088) {
						AppUtils.showToast(UISubMerchant.this, excp.getMessage());
					}else if (excp.getCode() == 1090) {
						AppUtils.showToast(UISubMerchant.this, excp.getMessage());
						
					} else if (!AppUtils.handleCommonError(UISubMerchant.this, excp)) {
						AppUtils.showToast(UISubMerchant.this, excp.getMessage());
					}
				}
				break;

			// Success from loadIndexInfo. Status and service phone are saved to AppContext before
			// buildMenuItems runs, so the rebuilt menu shows the new status label and phone.
			case 773:
				AccountInfo info = (AccountInfo) msg.obj;
				if (info != null) {
					shopNameView.setText(info.shopName);
					moneyView.setText(info.tradeAmount);
					transCountView.setText(info.tradeCount);
					AppContext.setMerchantStatus(UISubMerchant.this, info.merchantStatus);
					AppContext.servicePhone = info.servicePhone;
					// The click listener still reads the menuItems list built in initViews; this
					// works only because buildMenuItems always yields the same seven types in the
					// same order.
					menuAdapter = new FuncListAdapter(UISubMerchant.this, buildMenuItems(), R.layout.sub_merchant_listitem);
					menuList.setAdapter(menuAdapter);
					// An empty phone number hides the field rather than showing blank text.
					if (TextUtils.isEmpty(info.phoneNumber)) {
						phoneNumView.setVisibility(View.GONE);
					} else {
						phoneNumView.setVisibility(View.VISIBLE);
						phoneNumView.setText(info.phoneNumber);
					}
				}
				break;
			// Failures from loadIndexInfo: code 790 clears the login, opens UILogin and finishes
			// every activity tracked by SessionManager; 784 goes to the device error helper; the
			// rest follow the same common-error path as above.
			case 32:
				ApiException excep = (ApiException) msg.obj;
				if (excep == null) {
					AppUtils.showToast(UISubMerchant.this,
							getResources().getString(R.string.requesting_data_error));
				} 
				else {
					if (excep.getCode() == 790) {
						AppUtils.showToast(UISubMerchant.this, 
									AppContext.errorMessages.resolve(excep.getMessage(), ErrorCategory.LT));
						AppContext.clearLogin(UISubMerchant.this);
						startActivity(new Intent(UISubMerchant.this, UILogin.class));
						SessionManager.getInstance().finishAll();
					}else if (excep.getCode() == 784) {
					HandlerUtil.handleDeviceError(UISubMerchant.this, excep);
				    }else if (!AppUtils.handleCommonError(UISubMerchant.this, excep)){
					AppUtils.showToast(UISubMerchant.this, excep.getMessage());
				   }
				}

				break;
			default:
				break;
			}
		}
	};
	/**
	 * Tourists skip the fetch, so their header keeps the values set in initViews.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sub_merchant_new);		
		initViews();
		if(!AppContext.isTourist()){
		    loadIndexInfo();
		}		
	}

	/**
	 * Tourists and offline users have the spinner stopped here because no message will reach the
	 * handler to stop it; the online branch leaves it running until the fetch result arrives.
	 */
	@Override
	public void onRefresh() {
		if(AppContext.isTourist()){
			refreshLayout.setRefreshing(false);
			AppUtils.showTouristDialog(UISubMerchant.this, new AppUtils.ActionCallback() {
				@Override
				public void onConfirm() {
					queryProducts();
				}
			});	
	    }
		else if (AppUtils.isNetworkAvailable(this)) {
			loadIndexInfo();
		} else {
			refreshLayout.setRefreshing(false);
			AppUtils.showToast(UISubMerchant.this,
					getString(R.string.network_not_connected));
		}
	}

	/**
	 * When a fetch is already running the call returns at once and leaves the spinner on; the
	 * running fetch's message stops it.
	 */
	private void loadIndexInfo() {
		if (!AppUtils.isNetworkAvailable(this)) {
			AppUtils.showToast(UISubMerchant.this, getString(R.string.no_net_conn));
			refreshLayout.setRefreshing(false);
		}
		else if (loadingInfo) {
			return;
		} 
		else {
			AppUtils.showLoading(this);
			loadingInfo = true;
			new Thread() {
				public void run() {
					try {
						// Sends customerNo and osType on every request, and pushId only when one
						// is stored.
						Map<String, String> pms = new HashMap<String, String>();
						pms.put("customerNo", AppContext.getCustomerNo());
						pms.put("osType", "ANDROID");
						String pushId = AppContext.getPushId();
						if (!TextUtils.isEmpty(pushId)) {
							pms.put("pushId", pushId);
						}
						String uri = "https://app.payment.example/mes/user/getindexinfo";
						String resp = HttpClient.request(pms,
								AppContext.getSessionKey(), uri);
						// A parsed result is posted as 773. An ApiException is posted as 32
						// unchanged, and any other exception is logged and wrapped in a new
						// ApiException, so the handler never receives a null object from this
						// thread.
						AccountInfo aci = ResponseParser.parseIndexInfo(resp);
						HandlerUtil.send(handler,
								773, aci);
					}
					catch (ApiException e) {
						HandlerUtil.send(handler, 32, e);
					}catch (Exception e) {
							AppLogger.error("final err,", e);
							HandlerUtil.send(handler, 32, new ApiException(35));
					    }
				}
			}.start();
		}
	}


	@Override
	public void onClick(View v) {
		
	 }
	
	 /**
	  * Only one check runs at a time; message 1093 is sent only when checkResponse returns without
	  * throwing, and every failure is reported as 257.
	  */
	 private void queryProducts(){
			if (!checkingRegist) {
				checkingRegist = true;
				AppUtils.showCheckingDialog(this);
					new Thread() {
						public void run() {
							try{
								String url="https://app.payment.example/mes/murc/queryPro";
								queryResponse=HttpClient.request(null,"YOUR_APP_KEY",url);
								ResponseParser.checkResponse(queryResponse);
								HandlerUtil.send(handler, 1093); 
							}catch (ApiException excp) {
								checkingRegist = false;
								AppLogger.error("StateInfo,failed:", excp);
								HandlerUtil.send(handler,
										257, excp);
							}catch (Exception e) {
								checkingRegist = false;
								AppLogger.error("final err,", e);
								HandlerUtil.send(
										handler,
										257,
										new ApiException(35));
								} finally {
								checkingRegist = false;
							}
						}
					}.start();
				} else {
				// A repeat request while a check is running only shows this toast.
				AppUtils.showToast(this,
						getString(R.string.regist_ing_check_msg));
			}
		}

}
