/*
 * Shows the merchant's settlement accounts in a pull-to-refresh list. loadSettleCards posts the
 * customer number and session token on a background thread and parses the reply. It hands either
 * the result or an ApiException to handler with message what 804 or 32. handler runs on the UI
 * thread, clears the loading flag and spinners, and then either refills settleCards or reports the
 * error. Both onCreate and each swipe go through loadSettleCards.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.model.ConfigEntry;
import com.jalsafen.utils.model.ConfigGroupList;
import com.jalsafen.utils.parse.ResponseParser;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.adptr.SettleCardAdapter;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UISettleCard extends Activity implements SwipeRefreshLayout.OnRefreshListener,View.OnClickListener{

	private SwipeRefreshLayout refreshLayout;
	private ListView listView;
	private SettleCardAdapter adapter;
	/**
	 * This instance is passed to the adapter in initViews; handler clears and refills it in place
	 * instead of reassigning it, then notifies the adapter.
	 */
	private List<ConfigEntry> settleCards=new ArrayList<ConfigEntry>();
	
	/**
	 * Set on the UI thread before the worker starts and cleared only in handler, so a swipe during
	 * a load starts no second request; that swipe's spinner stops when the running load's reply
	 * arrives.
	 */
	private boolean loading=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.settle_card_main);
		initViews();
		loadSettleCards();
	}

	private void initViews() {
		((TextView)findViewById(R.id.main_head_title)).setText(R.string.sd_settle_title);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_ly_004);
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setColorScheme(R.color.gray_bg, R.color.white, R.color.gray_bg,R.color.white);
		adapter=new SettleCardAdapter(this, settleCards,R.layout.settle_card_listitem);
		listView=(ListView)findViewById(R.id.settle_card_list_listview);
		listView.setAdapter(adapter);
	}

	

	private void loadSettleCards() {
		// Without a network the spinner is stopped at once and loading is left as it was.
		if(!AppUtils.isNetworkAvailable(this)){
			AppUtils.showToast(this,getString(R.string.no_net_conn));
			refreshLayout.setRefreshing(false);
		}
		else{
			if(!loading){
				AppUtils.showProgress(this);
				loading=true;
				new Thread(){
					public void run() {
						try{
							Map<String,String> params=new HashMap<String,String>();
							params.put("customerNo", AppContext.getCustomerNo());
							String jsonStr = HttpClient.post(params, AppContext.getToken(),"https://app.merchant.example/customerapp/settle/getsettleaccountinfolist");
							ConfigGroupList ret = ResponseParser.parseSettleAccounts(jsonStr);
							HandlerUtil.sendMessage(handler, 804, ret);
						}
						catch(ApiException ex){
							// ApiExceptions pass through unchanged and any other exception is
							// wrapped as ApiException(35), so case 32 in handler always receives
							// an ApiException.
							HandlerUtil.sendMessage(handler, 32, ex);
						}catch(Exception ex){
							AppLogger.logError("final err,", ex);
							HandlerUtil.sendMessage(handler, 32, 
									new ApiException(35));
						}
					}
				}.start();
			}
		}
	}

	/**
	 * Every reply, success or error, first resets loading, the progress dialog and the refresh
	 * spinner before the switch.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			loading=false;
			AppUtils.dismissProgress();
			refreshLayout.setRefreshing(false);
			switch (msg.what) {
			case 804:
				ConfigGroupList ret = (ConfigGroupList) msg.obj;
				settleCards.clear();
				settleCards.addAll(ret.groups);
				adapter.notifyDataSetChanged();
				
				break;
			case 32:
				ApiException ex = (ApiException) msg.obj;
				// Code 805 goes to a dialog; any other code is first offered to
				// AppUtils.handleError, and a toast with the message appears only when that
				// returns false.
				if (ex.getCode()==805) {
					HandlerUtil.showErrorDialog(UISettleCard.this, ex);
				}
				else if(!AppUtils.handleError(UISettleCard.this, ex))
					AppUtils.showToast(UISettleCard.this, ex.getMessage());
				break;
			}
		}
	};

	@Override
	public void onRefresh() {
		loadSettleCards();
		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.main_head_back:
			finish();
			break;
		default:
			break;
		}
	}

}
