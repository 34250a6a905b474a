/*
 * Shows the current customer's phone recharge records. onCreate sets up the header, binds a
 * RechargeHistoryAdapter to the list and calls loadRecords, which posts customerNo and posCati
 * with a signature from a worker thread. The parsed list is stored in records, and the handler, on
 * the main thread, hands it to the adapter on code 0 or shows a failure toast on -1. The progress
 * dialog shown before the request is closed by either message and by onPause.
 */
package com.jalsafen.zyt.ui.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.model.UserInfo;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.utils.parse.JsonParser;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.adptr.lists.RechargeHistoryAdapter;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 手机充值记录
 */
public class MRHistory extends Activity implements View.OnClickListener {

	private RechargeHistoryAdapter adapter;

	/**
	 * Written by the worker thread and read by the handler only after the worker posts code 0.
	 */
	private List<UserInfo> records;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs before the switch so the dialog closes on success and on failure alike.
			AppUtils.dismissProgress();
			switch (msg.what) {
			case 0:
				adapter.setRecharges(records);
				adapter.notifyDataSetChanged();
				// An empty result still reaches the adapter, so the list is cleared before the
				// toast says there are no records.
				if (records.isEmpty()) {
					AppUtils.showToast(MRHistory.this, getString(R.string.mr_history_empty));
				}
				break;
			case -1:
				AppUtils.showToast(MRHistory.this, getString(R.string.request_failed));
				break;
			}
		}
	};

	/**
	 * 加载充值记录
	 */
	private void loadRecords() {
		// With no network, neither the progress dialog nor the request starts, and the list keeps
		// what it was created with.
		if (!AppUtils.isNetworkAvailable(this)) {// 网络不可用
			AppUtils.showToast(this, getString(R.string.network_not_connected));
			return;
		}
		AppUtils.showProgress(this);
		new Thread() {
			public void run() {
				try {
					Map<String, String> reqMap = new HashMap<String, String>();
					reqMap.put("customerNo", AppContext.getCustomerNo());
					reqMap.put("posCati", AppContext.getPosCati());
					String result = HttpClient.postSigned(reqMap, AppContext.getSignKey(),
							"https://app.cardpay.example/customerapp/recharge/getRechargeRecord");
					records = JsonParser.parseRechargeRecords(result);
					HandlerUtil.sendEmpty(handler, 0);
				} catch (Exception e) {
					AppLogger.error("recharge records", e);
					HandlerUtil.sendEmpty(handler, -1);
				}
			}
		}.start();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.main_head_back) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mr_history_layout);
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.recharge_history);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		// The adapter is built before loadRecords has any data; case 0 of the handler gives it the
		// loaded list through setRecharges.
		adapter = new RechargeHistoryAdapter(this, records);
		((ListView) findViewById(R.id.mr_history_list)).setAdapter(adapter);
		loadRecords();
	}

	@Override
	protected void onPause() {
		AppUtils.dismissProgress();
		super.onPause();
	}
}
