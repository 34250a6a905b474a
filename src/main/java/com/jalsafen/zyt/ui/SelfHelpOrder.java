/*
 * Shows a paged, pull-to-refresh list of withdrawal records and opens a record's detail screen
 * when a row is tapped. Refresh and load-more run fetchOrderPage on a background thread; the
 * result or an ApiException is posted to listHandler, which merges it into orders through
 * applyListData and updates the list view on the main thread. A row tap calls requestOrderStatus,
 * whose background result goes to statusHandler and, on success, starts SelfHelpOrderDetail with
 * the parsed OrderDetail. Both request paths share the loading flag, so only one request of either
 * kind runs at a time. The pageIndex and pageCount strings carry the paging position between
 * calls.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.utils.model.ConfigGroup;
import com.jalsafen.utils.model.ConfigItem;
import com.jalsafen.utils.model.OrderDetail;
import com.jalsafen.utils.parse.ResponseParser;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.adptr.SelfHelpOrderAdapter;
import com.jalsafen.zyt.widget.AutoRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelfHelpOrder extends Activity implements View.OnClickListener, AutoRefreshListView.OnRefreshListener {
	/**
	 * Same list instance the adapter renders, so it is changed only on the main thread and then
	 * followed by notifyDataSetChanged.
	 */
	private List<ConfigItem> orders = new ArrayList<ConfigItem>();
	private SelfHelpOrderAdapter adapter;
	private Handler listHandler;
	private AutoRefreshListView listView;
	private boolean loading = false;
	/**
	 * Next page number to request, kept as a string and parsed in fetchOrderPage.
	 */
	private String pageIndex = "1";
	/**
	 * Last page number, taken from the server's groupType after each fetch.
	 */
	private String pageCount = "1";

	/**
	 * Returns the size of the incoming batch, not of orders; a null or empty batch returns 0 and
	 * leaves orders untouched, even on a refresh.
	 */
	private int applyListData(final Object source, final int req) {
		List<ConfigItem> list = (List<ConfigItem>) source;
		if (list == null)
			list = new ArrayList<ConfigItem>();
		int size = 0;
		if (!list.isEmpty()) {
			size = list.size();
			switch (req) {
			case 257:
				orders.clear();
				orders.addAll(list);
				break;
			case 258:
				orders.clear();
				orders.addAll(list);
				break;
			// Example: orders holds A,B and the batch is B,C; only C is appended and the method
			// returns 2.
			case 259:
				if (orders.size() > 0) {
					// append only the items whose id is not listed yet
					for (final ConfigItem l : list) {
						boolean flag = false;
						for (final ConfigItem item : orders) {
							if (item.itemName.equals(l.itemName)) {
								flag = true;
								break;
							}
						}
						if (!flag) {
							orders.add(l);
						}
					}
				} else {
					orders.addAll(list);
				}
				break;
			}
		}
		return size;
	}

	/**
	 * The req argument is not read; the request code arrives in message.arg1 instead.
	 */
	private Handler createListHandler(final AutoRefreshListView listView, final BaseAdapter listAdapter, final int req) {
		return new Handler() {
			@Override
			public void handleMessage(Message message) {
				// Cleared before anything else so a new request can start even if the code below
				// throws.
				loading = false;
				if (message.what == 1031) {
					final int size = applyListData(message.obj, message.arg1);
					// On a failure message, -1 is passed here instead of a batch size.
					SelfHelpOrder.this.listView.onLoadComplete(size);
					listView.setLastUpdateTime(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
				} else if (message.what == 32) {
					if (SelfHelpOrder.this.listView != null)
						SelfHelpOrder.this.listView.onLoadComplete(-1);
					final ApiException e = (ApiException) message.obj;
					// Code 786 sends the user to HandlerUtil.relogin; for any other code, the
					// toast appears only when AppUtils.handleException does not handle the error.
					if (e.getCode() == 786) {
						HandlerUtil.relogin(SelfHelpOrder.this, e);
					} else {
						if (!AppUtils.handleException(SelfHelpOrder.this, e))
							AppUtils.showToast(SelfHelpOrder.this, e.getMessage());
					}
				}
				// Runs for both message kinds, so the refresh indicator stops after a failure too.
				listView.onRefreshComplete();
				listAdapter.notifyDataSetChanged();
			}
		};
	}

	/**
	 * Never returns null. Example: after a refresh (1/1), page 1 is posted; if groupType is "3",
	 * pageIndex becomes "2" and pageCount "3". Pages 2 and 3 load next, and at pageIndex "4" an
	 * empty list comes back with no request.
	 */
	private List<ConfigItem> fetchOrderPage(String orderId) throws ApiException {
		// The network check happens before any paging state changes, so a failed check leaves
		// pageIndex as it was.
		if (!AppUtils.isNetworkAvailable(this)) {
			throw new ApiException(36);
		}
		ConfigGroup group = null;
		try {
			int index = Integer.parseInt(pageIndex);
			int countSize = Integer.parseInt(pageCount);
			if (index <= countSize) {
				Map<String, String> params = new HashMap<String, String>();
				params.put("oc", AppContext.getMerchantCode());
				params.put("lk", AppContext.getLoginKey());
				params.put("pm", AppContext.getPlatformId());
				params.put("cp", pageIndex);
				final String result = HttpClient.post(params, AppContext.getLoginKey(),
						"https://app.payservice.example/mes/scc/getWithdrawPageList.action");
				group = ResponseParser.parseOrderPage(result);
				// Advanced only after a successful parse, so a failed request retries the same
				// page.
				pageIndex = (index + 1) + "";
				pageCount = group.groupType;
			} else {
				// past the last page: nothing more to load
				List<ConfigItem> items = new ArrayList<ConfigItem>();
				group = new ConfigGroup();
				group.items = items;
			}
		} catch (ApiException e) {
			throw e;
		} catch (NumberFormatException e) {
		} catch (Exception e) {
			// Any other failure is logged and turned into ApiException(35), so callers only need
			// to catch ApiException.
			AppLogger.error("final err,", e);
			throw new ApiException(35);
		}

		if (group == null) {
			group = new ConfigGroup();
		}

		if (group.items == null)
			group.items = new ArrayList<ConfigItem>();
		return group.items;
	}

	/**
	 * Ignored while loading is set. Otherwise the fetch runs on a new thread and the outcome is
	 * posted to handler, with what=1031 and the list on success or what=32 and an ApiException on
	 * failure, and req carried in arg1.
	 */
	private void requestData(final String orderId, final Handler handler, final int req) {
		if (!loading) {
			loading = true;
			new Thread() {
				@Override
				public void run() {
					if (req == 258) {
						try {
							final List<ConfigItem> list = fetchOrderPage(orderId);
							HandlerUtil.sendMessage(handler, 1031, 258, list);
						} catch (ApiException e) {
							HandlerUtil.sendMessage(handler, 32, req, e);
						} catch (Exception e) {
							AppLogger.error("final err,", e);
							final ApiException ne = new ApiException(35);
							HandlerUtil.sendMessage(handler, 32, req, ne);
						}
					} else if (req == 257) {
						try {
							final List<ConfigItem> list = fetchOrderPage(orderId);
							HandlerUtil.sendMessage(handler, 1031, 257, list);
						} catch (ApiException e) {
							HandlerUtil.sendMessage(handler, 32, req, e);
						} catch (Exception e) {
							AppLogger.error("final err,", e);
							final ApiException ne = new ApiException(35);
							HandlerUtil.sendMessage(handler, 32, req, ne);
						}
					} else if (req == 259) {
						try {
							final List<ConfigItem> list = fetchOrderPage(orderId);
							HandlerUtil.sendMessage(handler, 1031, 259, list);
						} catch (ApiException e) {
							HandlerUtil.sendMessage(handler, 32, req, e);
						} catch (Exception e) {
							AppLogger.error("final err,", e);
							final ApiException ne = new ApiException(35);
							HandlerUtil.sendMessage(handler, 32, req, ne);
						}
					}
				}
			}.start();
		}
	}

	/**
	 * Created as a field, so it binds to the main thread's looper and its handleMessage runs on
	 * the UI thread.
	 */
	private Handler statusHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			loading = false;
			AppUtils.dismissProgress();
			switch (message.what) {
			case 8193:
				final OrderDetail orderDetail = (OrderDetail) message.obj;
				// Only resultCode "00" opens the detail screen; any other code shows the server's
				// resultMsg.
				if ("00".equals(orderDetail.resultCode)) {
					Intent intent = new Intent(SelfHelpOrder.this, SelfHelpOrderDetail.class);
					// SelfHelpOrderDetail reads this "bean" extra in its onCreate.
					intent.putExtra("bean", orderDetail);
					startActivity(intent);
				} else {
					AppUtils.showToast(SelfHelpOrder.this, orderDetail.resultMsg);
				}
				break;
			case 8194:
				AppUtils.showToast(SelfHelpOrder.this, "请求失败");
			}
		}
	};

	/**
	 * The progress dialog shown here is dismissed by statusHandler or by onPause.
	 */
	private void requestOrderStatus(final String orderId) {
		if (!AppUtils.isNetworkAvailable(this)) {
			AppUtils.showToast(this, getString(R.string.no_net_conn));
		} else {
			// Uses the same flag as the list requests, so a tap during a list load is refused with
			// a toast.
			if (!loading) {
				loading = true;
				AppUtils.showProgress(this);
				new Thread() {
					@Override
					public void run() {
						try {
							Map<String, String> params = new HashMap<String, String>();
							params.put("oc", AppContext.getMerchantCode());
							params.put("lk", AppContext.getLoginKey());
							params.put("pm", AppContext.getPlatformId());
							params.put("id", orderId);
							final String result = HttpClient.post(params, "",
									"https://app.payservice.example/mes/scc/getWithdrawStatusInfo");
							final OrderDetail orderDetail = ResponseParser.parseOrderDetail(result);
							HandlerUtil.sendMessage(statusHandler, 8193, orderDetail);
						} catch (Exception e) {
							HandlerUtil.sendMessage(statusHandler, 8194);
						}
					}
				}.start();
			} else {
				AppUtils.showToast(this, "正在进行上一次请求");
			}
		}
	}

	private void initView() {
		((TextView) findViewById(R.id.main_head_title)).setText("提现历史");
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		// The adapter wraps orders directly, so list changes show up after notifyDataSetChanged
		// without a new adapter.
		adapter = new SelfHelpOrderAdapter(this, orders, R.layout.self_help_order_item);
		listView = (AutoRefreshListView) findViewById(R.id.zztx_order_list);
		listView.setCanRefresh(true);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(this);
		listView.setPageSize(10);
		listHandler = createListHandler(listView, adapter, 10);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				AppLogger.info("onItemClick--" + pos);
				// the list has a header row, hence pos - 1
				requestOrderStatus(orders.get(pos - 1).itemName);
			}
		});

		// orders is still empty at this point in onCreate, so load-more starts disabled.
		if (orders.isEmpty())
			listView.setCanLoadMore(false);
	}

	@Override
	public void onRefresh() {
		// Resetting both to "1" makes fetchOrderPage's index <= count check pass and request page
		// 1 again.
		pageIndex = "1";
		pageCount = "1";
		requestData(pageIndex, listHandler, 258);
	}

	@Override
	public void onLoadMore() {
		// Uses pageIndex as left by the previous fetch; applyListData drops rows whose itemName is
		// already listed.
		requestData(pageIndex, listHandler, 259);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zztx_order);
		initView();
	}

	@Override
	protected void onPause() {
		// Dismisses a status progress dialog that is still showing when the screen leaves the
		// foreground.
		AppUtils.dismissProgress();
		super.onPause();
	}
}
