/*
 * Fragment that lists the current customer's profit history in pages of ten. The first load starts
 * when the view is set up with no data. A refresh asks for the newest page without a start date,
 * and load-more sends the last item's date as startDate. Each load runs on a worker thread that
 * posts a list (1041) or an ApiException (32) to the Handler from createListHandler. That Handler
 * merges the rows through updateList on the UI thread and clears the loading flag that keeps
 * requests to one at a time.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lefu8.jtf.R;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.model.ProfitItem;
import com.jalsafen.utils.parse.ResponseParser;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.AppPaths;
import com.jalsafen.zyt.adptr.ProfitHistoryAdapter;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.widget.AutoRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 历史收益列表
 */
public class UIHqbProfitList extends Fragment implements AutoRefreshListView.OnRefreshListener {
	private Activity activity;
	private Handler handler;

	private AutoRefreshListView listView;
	private ProfitHistoryAdapter adapter;

	/**
	 * Adapter's backing list; changed only in updateList on the UI thread.
	 */
	private List<ProfitItem> profits = new ArrayList<ProfitItem>();
	private boolean loading = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.hqb_fragment_history, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = getActivity();
		initViews();
	}

	private void initViews() {
		adapter = new ProfitHistoryAdapter(this, profits, R.layout.hqb_frg_history_item);
		listView = (AutoRefreshListView) getView().findViewById(R.id.huoqibao_history_listview);
		listView.setAdapter(adapter);
		listView.setLoadMoreEnabled(true);
		listView.setOnRefreshListener(this);
		listView.setPageSize(10);
		handler = createListHandler(listView, adapter, 10);

		if (profits.isEmpty()) {
			listView.triggerRefresh(false);
		}
	}

	@Override
	public void onRefresh() {
		// "-1" acts as a sentinel: requestProfits then omits startDate, so the newest page is
		// requested.
		loadInBackground("-1", handler, 258);
	}

	@Override
	public void onLoadMore() {
		// the date of the last loaded item is the start of the next page
		loadInBackground(profits.get(profits.size() - 1).date, handler, 259);
	}

	private void loadInBackground(final String id, final Handler handler, final int mode) {
		if (!loading) {
			loading = true;
			new Thread() {
				@Override
				public void run() {
					if (mode == 258 || mode == 259 || mode == 257) {
						try {
							HandlerUtil.sendMessage(handler, 1041, mode, requestProfits(id));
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

	private List<ProfitItem> requestProfits(String id) throws ApiException {
		if (!AppUtils.isNetworkAvailable(activity)) {
			throw new ApiException(36);
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("customerNo", AppContext.getCustomerNo());
		// Matches the page size given to the list view in initViews.
		params.put("length", String.valueOf(10));
		params.put("productCode", AppPaths.HQB_PRODUCT_CODE);
		if (!"-1".equals(id)) {
			params.put("startDate", id);
		}
		String result = HttpClient.post(params, AppContext.getSignKey(), "https://app.payservice.example/customerapp/fund/userprofitlist");
		return ResponseParser.parseProfitList(result).items;
	}

	private int updateList(final Object obj, final int mode) {
		List<ProfitItem> data = (List<ProfitItem>) obj;
		int length = 0;
		// An empty result leaves profits untouched and returns 0.
		if (!data.isEmpty()) {
			length = data.size();
			switch (mode) {
			case 257:
				profits.clear();
				profits.addAll(data);
				break;
			// Mode 258 clears the list and refills it, then falls into 259. Every refilled item
			// already matches itself by date, so that loop adds nothing and the net effect is a
			// replace.
			case 258:
				profits.clear();
				profits.addAll(data);
				// falls through to the de-duplicating append
			case 259:
				// Appends only items whose date is not already present; isNew is set when a match
				// exists. For example, with profits dated D1 to D3 and a page of D3 and D4, only
				// D4 is appended, yet 2 is returned.
				if (profits.size() > 0) {
					for (ProfitItem profit : data) {
						boolean isNew = false;
						for (ProfitItem l : profits) {
							if (l.date.equals(profit.date)) {
								isNew = true;
								break;
							}
						}
						if (!isNew) {
							profits.add(profit);
						}
					}
				} else {
					profits.addAll(data);
				}
				break;
			}

		}
		return length;
	}

	private Handler createListHandler(final AutoRefreshListView listView, final BaseAdapter listAdapter, final int pageCode) {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				loading = false;
				if (msg.what == 1041) {
					int c = updateList(msg.obj, msg.arg1);
					UIHqbProfitList.this.listView.onLoadFinished(c);
					listView.setRefreshTime(activity.getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
				} else if (msg.what == 32) {
					UIHqbProfitList.this.listView.onLoadFinished(-1);
					ApiException e = (ApiException) msg.obj;
					// Code 1042 goes to login; other errors go to AppUtils.handleError, and the
					// message is toasted only when that returns false.
					if (e.getCode() == 1042) {
						HandlerUtil.redirectToLogin(activity, e);
					} else {
						if (!AppUtils.handleError(activity, e)) {
							AppUtils.showToast(activity, e.getMessage());
						}
					}
				}
				listView.onRefreshComplete();
				listAdapter.notifyDataSetChanged();
			}
		};
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the field only; a thread already started keeps the Handler that was passed to
		// loadInBackground.
		handler = null;
	}
}
