/*
 * Shows a paged help-center list. A pull or automatic refresh reloads from page 1, scrolling to
 * the end loads the next page, and tapping a row opens UIHelpCenterMessangeShow with that entry's
 * signNo. Each load runs on a background thread started by loadInBackground, which posts the
 * parsed list or an ApiException to the Handler from createListHandler. That Handler merges the
 * rows into orders through updateList on the UI thread. The loading flag keeps requests to one at
 * a time, and the page field is shared by the refresh, load-more and request code.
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
import com.jalsafen.utils.model.SignGroup;
import com.jalsafen.utils.model.SignInfo;
import com.jalsafen.utils.parse.ResponseParser;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.adptr.HelpCenterAdapter;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.widget.AutoRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UIHelpOrder extends Activity implements View.OnClickListener, AutoRefreshListView.OnRefreshListener {
	private AutoRefreshListView orderList;
	private Handler loadHandler;

	private HelpCenterAdapter adapter;
	/**
	 * Backing list shared with HelpCenterAdapter; it is only changed in updateList on the UI
	 * thread, followed by notifyDataSetChanged.
	 */
	private List<SignInfo> orders = new ArrayList<SignInfo>();
	private boolean loading = false;
	/**
	 * Next page to request; reset to 1 on refresh and advanced after each successfully parsed
	 * response in requestPage.
	 */
	private int page = 1;
	/**
	 * Message 8193 opens SelfHelpOrderDetail when the SignGroup's groupNo is "00", and otherwise
	 * toasts its groupName; 8194 shows a request-failed toast. Every message also clears loading
	 * and dismisses the progress dialog.
	 */
	private Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			loading = false;
			AppUtils.dismissProgress();
			switch (msg.what) {
			case 8193:
				SignGroup group = (SignGroup) msg.obj;
				if ("00".equals(group.groupNo)) {
					Intent intent = new Intent(UIHelpOrder.this, SelfHelpOrderDetail.class);
					startActivity(intent);
				} else {
					AppUtils.showToast(UIHelpOrder.this, group.groupName);
				}
				break;
			case 8194:
				AppUtils.showToast(UIHelpOrder.this, "请求失败");
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zztx_order);

		initViews();
	}

	@Override
	protected void onPause() {
		AppUtils.dismissProgress();
		super.onPause();
	}

	/**
	 * 初始化界面
	 */
	private void initViews() {
		((TextView) findViewById(R.id.main_head_title)).setText("帮助中心");
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		adapter = new HelpCenterAdapter(this, orders, R.layout.help_center_list_item);
		orderList = (AutoRefreshListView) findViewById(R.id.zztx_order_list);
		orderList.setLoadMoreEnabled(true);
		orderList.setAdapter(adapter);
		orderList.setOnRefreshListener(this);
		orderList.setPageSize(10);
		// The Handler is created here on the UI thread, so its handleMessage runs there even
		// though loads post from a worker thread.
		loadHandler = createListHandler(orderList, adapter, 10);
		orderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				AppLogger.info("onItemClick--" + position);
				try {
					Intent intent = new Intent(UIHelpOrder.this, UIHelpCenterMessangeShow.class);
					// The click position is one ahead of the orders index; an index outside orders
					// throws, and the catch turns that into a data-error toast.
					intent.putExtra("msg", orders.get(position - 1).signNo);

					startActivity(intent);
				} catch (Exception e) {
					AppUtils.showToast(UIHelpOrder.this, "数据异常");
				}
			}
		});

		// Starts the first load automatically when there is nothing to show yet.
		if (orders.isEmpty()) {
			orderList.triggerRefresh(false);
		}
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
	public void onRefresh() {
		// Refresh always restarts at page 1, and updateList then replaces orders rather than
		// appending to it.
		page = 1;
		loadInBackground(String.valueOf(page), loadHandler, 258);
	}

	@Override
	public void onLoadMore() {
		loadInBackground(String.valueOf(page), loadHandler, 259);
	}

	private Handler createListHandler(final AutoRefreshListView listView, final BaseAdapter listAdapter, final int pageCode) {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				loading = false;
				// Message 1031 carries a list, and the row count from updateList goes to
				// onLoadFinished. Message 32 carries an ApiException: -1 is reported, code 786
				// goes to redirectToLogin, other codes go to AppUtils.handleError, and the message
				// is toasted only when that returns false.
				if (msg.what == 1031) {
					int c = updateList(msg.obj, msg.arg1);
					orderList.onLoadFinished(c);
					listView.setRefreshTime(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
				} else if (msg.what == 32) {
					if (orderList != null) {
						orderList.onLoadFinished(-1);
					}
					ApiException e = (ApiException) msg.obj;
					if (e.getCode() == 786) {
						HandlerUtil.redirectToLogin(UIHelpOrder.this, e);
					} else {
						if (!AppUtils.handleError(UIHelpOrder.this, e)) {
							AppUtils.showToast(UIHelpOrder.this, e.getMessage());
						}
					}
				}
				// Both outcomes end the refresh animation and redraw the list.
				listView.onRefreshComplete();
				listAdapter.notifyDataSetChanged();
			}
		};
	}

	private List<SignInfo> requestPage(String pageNo) throws ApiException {
		if (!AppUtils.isNetworkAvailable(this)) {
			throw new ApiException(36);
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("oc", AppContext.getOc());
		params.put("lk", AppContext.getLk());
		params.put("pm", AppContext.getPm());
		// currentPage comes from the page field. After a refresh sends page 1 and one load-more
		// sends page 2, page is 3.
		params.put("currentPage", String.valueOf(page));
		String result = HttpClient.post(params, AppContext.getLk(), "https://app.payservice.example/mes/help/getHelpList");
		SignGroup signGroup = ResponseParser.parseHelpCenterResult(result);
		// Reached only if the post and the parse did not throw, so a failed request leaves page
		// unchanged and the next load asks for the same page.
		page++;
		return signGroup.signs;
	}

	private int updateList(Object obj, int mode) {
		List<SignInfo> data = (List<SignInfo>) obj;
		// A null list counts as empty: orders is left as it is and 0 is returned.
		if (data == null) {
			data = new ArrayList<SignInfo>();
		}
		int length = 0;
		if (!data.isEmpty()) {
			length = data.size();
			switch (mode) {
			// Modes 257 and 258 replace the whole list; 259 appends the new rows after the
			// existing ones.
			case 257:
				orders.clear();
				orders.addAll(data);

				break;
			case 258:
				orders.clear();
				orders.addAll(data);
				break;
			case 259:
				// append to the bottom of the list
				if (orders.size() > 0) {
					for (SignInfo sign : data) {
						orders.add(sign);
					}
				} else {
					orders.addAll(data);
				}
				break;
			default:
				break;
			}
		}
		return length;
	}

	private void loadInBackground(final String pageNo, final Handler handler, final int mode) {
		// A call while a request is in flight is dropped; loading is reset only by the list
		// handler.
		if (!loading) {
			loading = true;
			new Thread() {
				@Override
				public void run() {

					if (mode == 258 || mode == 259 || mode == 257) {
						try {

							// The mode travels as arg1, so the handler knows whether to replace or
							// append.
							HandlerUtil.sendMessage(handler, 1031, mode, requestPage(pageNo));
						} catch (ApiException e) {
							HandlerUtil.sendMessage(handler, 32, mode, e);
						} catch (Exception e) {
							AppLogger.error("final err,", e);
							HandlerUtil.sendMessage(handler, 32, mode, new ApiException(35));
						}
					}
				}
			}.start();
		}
	}
}
