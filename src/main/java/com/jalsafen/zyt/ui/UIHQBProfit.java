/*
 * Shows the account summary and hosts UIHqbProfitList under it. The summary comes from the
 * mainScreenData extra when present. Otherwise loadSummary posts the customer number and product
 * code on a worker thread and sends handler either the parsed result (1046) or an ApiException
 * (32). Errors go to AppUtils.handleError first and are shown as text only when it returns false.
 * The header's right text opens UIHqbProduct.
 */
package com.jalsafen.zyt.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.model.AccountSummaryInfo;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.utils.parse.ResponseParser;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.AppPaths;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 活期宝收益: the account summary ("mainScreenData" from UISubTools, or loaded when the account
 * was just opened in UIHqbProtocol, "calssname") above the profit history (UIHqbProfitList).
 */
public class UIHQBProfit extends FragmentActivity implements View.OnClickListener {

	/**
	 * dismissProgress runs for every message, so the dialog opened in loadSummary closes on
	 * success and on failure.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			AppUtils.dismissProgress();
			switch (msg.what) {
			case 1046:
				showSummary((AccountSummaryInfo) msg.obj);
				break;
			case 32:
				ApiException e = (ApiException) msg.obj;
				if (!AppUtils.handleError(UIHQBProfit.this, e)) {
					AppUtils.showMessage(UIHQBProfit.this, e.getMessage());
				}
				break;
			}
		}
	};

	private void loadSummary() {
		AppUtils.showProgress(this);
		new Thread() {
			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("customerNo", AppContext.getCustomerNo());
					params.put("productCode", AppPaths.HQB_PRODUCT_CODE);
					String result = HttpClient.post(params, AppContext.getSignKey(),
							"https://app.payservice.example/customerapp/fund/accountsummary");
					// Parsing happens on the worker thread, and only the parsed model crosses to
					// the UI.
					HandlerUtil.sendMessage(handler, 1046, ResponseParser.parseAccountSummary(result));
				} catch (ApiException e) {
					HandlerUtil.sendMessage(handler, 32, e);
				} catch (Exception e) {
					AppLogger.error("final err,", e);
					// Non-API failures are wrapped as ApiException(35), so the handler has a
					// single error path.
					HandlerUtil.sendMessage(handler, 32, new ApiException(35));
				}
			}
		}.start();
	}

	/**
	 * Used for both the extra and the loaded result, so both paths fill the same four views.
	 */
	private void showSummary(AccountSummaryInfo summary) {
		((TextView) findViewById(R.id.hqb_total_amount)).setText(summary.totalAmount);
		((TextView) findViewById(R.id.hqb_yesterday_interest)).setText(summary.yestodayInterest);
		((TextView) findViewById(R.id.hqb_total_interest)).setText(summary.totalInterest);
		((TextView) findViewById(R.id.hqb_ten_thousand)).setText(summary.tenThousandToday);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.main_head_right_text:
			startActivity(new Intent(this, UIHqbProduct.class));
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hqb_profit_layout);
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.tool_function_lixibao);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		TextView productView = (TextView) findViewById(R.id.main_head_right_text);
		productView.setVisibility(View.VISIBLE);
		productView.setText(R.string.hqb_product_introduction);
		productView.setOnClickListener(this);

		AccountSummaryInfo summary = (AccountSummaryInfo) getIntent().getSerializableExtra("mainScreenData");
		if (summary != null) {
			showSummary(summary);
		} else {
			// Just opened in UIHqbProtocol ("calssname"): the summary is loaded here.
			loadSummary();
		}
		// Added only on first creation; after a recreation the fragment manager restores it, and
		// adding it again would stack a second list.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.hqb_profit_list, new UIHqbProfitList()).commit();
		}
	}

	@Override
	protected void onPause() {
		// Dismissed on pause so the dialog does not outlive the visible screen; a late result
		// calls dismiss again.
		AppUtils.dismissProgress();
		super.onPause();
	}
}
