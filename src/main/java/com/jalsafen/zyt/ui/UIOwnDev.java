/*
 * Shows the merchant's card-reader list: it posts the customer number on a worker thread and hands
 * the parsed result or error to a main-thread Handler. The loading flag lets only one request run
 * at a time from onCreate or pull-to-refresh. An empty result shows a tips view instead of the
 * list.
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
import com.jalsafen.utils.model.Batch;
import com.jalsafen.utils.model.BatchList;
import com.jalsafen.utils.parse.ResponseParser;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.adptr.DeviceListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * 机具管理
 */
public class UIOwnDev extends Activity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

	private SwipeRefreshLayout refreshLayout;
	private ListView listView;
	private TextView emptyTips;
	private DeviceListAdapter adapter;

	/**
	 * The adapter holds this same list, so it is updated in place.
	 */
	private List<Batch> devices = new ArrayList<Batch>();
	
	private boolean loading = false;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs for every message code, so progress and the refresh spinner always stop.
			loading = false;
			AppUtils.dismissProgress();
			refreshLayout.setRefreshing(false);
			switch (msg.what) {
			case 32:
				ApiException ae = (ApiException) msg.obj;
				// Code 817 triggers session-lost handling; other errors are shown only if
				// AppUtils.handleError returns false.
				if (ae.getCode() == 817) {
					HandlerUtil.handleSessionLost(UIOwnDev.this, ae);
				} else if (!AppUtils.handleError(UIOwnDev.this, ae)) {
					AppUtils.showMessage(UIOwnDev.this, ae.getMessage());
				}
				break;
				
			case 816:
				BatchList result = (BatchList)msg.obj;
				// On an empty result the list view is hidden and devices is not cleared.
				if (result.batches.isEmpty()) {
					emptyTips.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				} else {
					emptyTips.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					// Replaces the list contents instead of appending, so repeated refreshes never
					// duplicate rows.
					devices.clear();
					devices.addAll(result.batches);
					adapter.notifyDataSetChanged();
				}
				break;
				
			default:
				break;
			}
		}
	};
	
	private void loadDevices() {
		if (!AppUtils.isNetworkAvailable(this)) {
			AppUtils.showMessage(this, getString(R.string.no_net_conn));
			refreshLayout.setRefreshing(false);
		} else if (!loading) {
			AppUtils.showProgress(this);
			loading = true;
			new Thread() {
				public void run() {
					try {
						Map<String, String> ps = new HashMap<String, String>();
						// The customer number is the only parameter, sent along with the session
						// token.
						ps.put("customerNo", AppContext.getCustomerNo());

						String resp = HttpClient.post(ps, AppContext.getToken(),
								"https://app.merchant.example/customerapp/pos/getshopposinfo");
						BatchList result = ResponseParser.parseShopPosInfo(resp);
						HandlerUtil.send(handler, 816, result);
						
					} catch (ApiException e) {
						HandlerUtil.send(handler, 32, e);
					} catch (Exception e) {
						AppLogger.error("final err,", e);
						// Other exceptions become ApiException code 35, so the handler's error
						// path casts them safely.
						HandlerUtil.send(handler, 32, new ApiException(35));
					}
				}
			}.start();
		}
	}

	private void initViews() {
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.od_own_dev_title);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		emptyTips = (TextView) findViewById(R.id.own_dev_void_tips);

		// swipe refresh
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_ly_005);
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setColorScheme(R.color.gray_bg, R.color.white, R.color.gray_bg, R.color.white);

		adapter = new DeviceListAdapter(this, devices, R.layout.own_dev_listitem);
		listView = (ListView) findViewById(R.id.own_dev_list_listview);
		listView.setAdapter(adapter);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.own_dev_main);
		initViews();
		loadDevices();
	}

	@Override
	public void onRefresh() {
		// Ignores a refresh while a load is in progress; the running load's handler message will
		// stop the spinner.
		if (loading) {
			return;
		} else {
			loadDevices();
		}
	}
}
