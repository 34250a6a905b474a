/*
 * Loads the merchant's trade list for the stored customer number on a background thread and shows
 * it in a list through TradeSummaryAdapter. The request runs once from onCreate behind a progress
 * dialog, and the main-thread handler dismisses the dialog, then fills the list or reports the
 * error. onPause also dismisses the dialog, so leaving during a request does not leave it on
 * screen.
 */
package com.jalsafen.zyt.ui;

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
import com.jalsafen.utils.model.RecordList;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.utils.parse.ResponseParser;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.adptr.TradeSummaryAdapter;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 交易统计: the merchant's trade totals (amount and count per period).
 */
public class UITransSum extends Activity implements View.OnClickListener {

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Dismissing before the switch closes the dialog for both the success and the error
			// message.
			AppUtils.dismissProgress();
			switch (msg.what) {
			case 807:
				RecordList list = (RecordList) msg.obj;
				((ListView) findViewById(R.id.trans_sum_list)).setAdapter(
						new TradeSummaryAdapter(UITransSum.this, list.records, R.layout.trans_sum_listitem));
				break;
			case 32:
				ApiException e = (ApiException) msg.obj;
				// handleError gets the first chance at the error; only when it returns false is
				// the server message shown in a dialog.
				if (!AppUtils.handleError(UITransSum.this, e)) {
					AppUtils.showMessage(UITransSum.this, e.getMessage());
				}
				break;
			}
		}
	};

	private void loadSummary() {
		// Without a network the request is skipped before any progress dialog is shown, so nothing
		// is left to dismiss.
		if (!AppUtils.isNetworkAvailable(this)) {
			AppUtils.showToast(this, getString(R.string.network_not_connected));
			return;
		}
		AppUtils.showProgress(this);
		new Thread() {
			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("customerNo", AppContext.getCustomerNo());
					String json = HttpClient.post(params, AppContext.getLoginKey(),
							"https://app.service.example/customerapp/order/gettradelist");
					HandlerUtil.sendMessage(handler, 807, ResponseParser.parseTradeList(json));
				} catch (ApiException e) {
					HandlerUtil.sendMessage(handler, 32, e);
				} catch (Exception e) {
					AppLogger.error("final err,", e);
					HandlerUtil.sendMessage(handler, 32, new ApiException(35));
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
		setContentView(R.layout.trans_sum_layout);
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.sub_serch_1_tj);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		loadSummary();
	}

	@Override
	protected void onPause() {
		// Closes a dialog still open from a pending request when the screen leaves the foreground.
		AppUtils.dismissProgress();
		super.onPause();
	}
}
