/*
 * Shows the settlement bills as a paged list that can be refreshed or extended with load-more.
 * Each gesture calls requestPage, which fetches one page of ten on a worker thread and posts the
 * list or an ApiException to the handler built in initList. That handler runs on the main thread,
 * merges the page into the shared bills list through applyResult, reports the row count to the
 * list view and redraws the adapter. The loading flag stops a new request from starting until the
 * handler has answered the last one.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.model.SettleBill;
import com.jalsafen.utils.parse.ResponseParser;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.adptr.PayRecordAdapter;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.widget.AutoRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 款项(结算账单)
 */
public class UIPayment extends Activity implements View.OnClickListener, AutoRefreshListView.OnRefreshListener {
	/**
	 * Shared with PayRecordAdapter; only applyResult changes it, and each change is followed by
	 * notifyDataSetChanged.
	 */
	private List<SettleBill> bills = new ArrayList<SettleBill>();
	private PayRecordAdapter paymentAdapter;
	private AutoRefreshListView listView;
	private int pageIndex = 0;
	/**
	 * Server total taken from load-more pages and sent back with every request; it stays 0 until a
	 * load-more returns rows.
	 */
	private int totalResult = 0;
	private boolean loading = false;
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sub_pay);
		initHeader();
		initList();
	}

	/**
	 * Returns the page size for completeLoad; an empty page leaves bills untouched and returns 0.
	 * Types 257 and 258 replace the list, and 259 appends only unseen ids, e.g. listed {1,2} plus
	 * page {2,3} adds just 3 but returns 2.
	 */
	private int applyResult(Object result, int queryType) {
		List<SettleBill> res = (List<SettleBill>) result;
		int count = 0;
		if (!res.isEmpty()) {
			count = res.size(); // 长度
			switch (queryType) {
			case 257:
				bills.clear();
				bills.addAll(res);
				break;
			case 258: // 刷新
				bills.clear();
				bills.addAll(res);
				break;
			case 259: // 加载更多
				if (bills.size() > 0) {
					for (SettleBill bill : res) {
						// Each bill overwrites totalResult, so the last bill's totalCount is kept.
						totalResult = Integer.parseInt(bill.totalCount);
						boolean hasContain = false;
						for (SettleBill listed : bills) {
							if (listed.id.equals(bill.id)) {
								hasContain = true;
								break;
							}
						}
						if (!hasContain) {
							bills.add(bill);
						}
					}
				} else {
					bills.addAll(res);
				}
				break;
			}
		}
		return count;
	}

	/**
	 * The Handler binds to the calling thread's looper; built from initList, it handles replies on
	 * the main thread where views may be touched.
	 */
	private Handler createHandler(
			final AutoRefreshListView list, final BaseAdapter adapter,
			final int limit) {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				loading = false;
				if (msg.what == 787) {
					int length = applyResult(msg.obj, msg.arg1);
					listView.completeLoad(length);
					list.setUpdateTime(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
				} else if (msg.what == 32) {
					// -1 marks a failure, distinct from 0 for an empty page.
					listView.completeLoad(-1);
					ApiException exception = (ApiException) msg.obj;
					if (exception.getCode() == 788) {
						HandlerUtil.handleNotFound(UIPayment.this,exception);
					} else if (!AppUtils.handleException(UIPayment.this,exception)) {
						AppUtils.showToast(UIPayment.this,exception.getMessage());
					}
				}
				// Runs for success and failure alike, so the refresh indicator always stops.
				list.completeRefresh();
				adapter.notifyDataSetChanged();
			}
		};
	}

	/**
	 * Runs on the worker thread: throws ApiException(36) when offline, otherwise posts customerNo,
	 * pageSize 10, the page index and totalResult with the user key.
	 */
	private List<SettleBill> fetchBills(int startIndex) throws ApiException {
		if (!AppUtils.isNetworkConnected(this)){
			throw new ApiException(36);
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("customerNo", AppContext.getCustomerNo());
		params.put("pageSize", String.valueOf(10)); // 分页尺寸
		params.put("pageIndex", String.valueOf(startIndex)); // pageIndex
		params.put("totalResult", String.valueOf(totalResult));  // totalResult
		return ResponseParser.parseSettleBillList(HttpClient.post(params, AppContext.getUserKey(), "https://app.payment.example/customerapp/settle/getsettlebilllist")).shops;
	}

	/**
	 * Replies reach target as what 787 with the list or 32 with an ApiException, arg1 carrying
	 * queryType for applyResult; other exceptions become ApiException(35).
	 */
	private void requestPage(final int startIndex, final int limit, final Handler target, final int queryType) {
		if (!loading) {
			loading = true;
			new Thread() {
				@Override
				public void run() {
					if (queryType == 258
							|| queryType == 259
							|| queryType == 257) {
						try {
							List<SettleBill> extraList = fetchBills(startIndex);
							HandlerUtil.sendMessageWithArg(target, 787, queryType, extraList);
						} catch (ApiException e) {
							HandlerUtil.sendMessageWithArg(target, 32, queryType, e);
						} catch (Exception ex) {
							AppLogger.error("final err,", ex);
							HandlerUtil.sendMessageWithArg(target, 32, queryType, new ApiException(35));
						}
					}
				}
			}.start();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		}
	}

	private void initHeader() {
		((TextView) findViewById(R.id.main_head_title))
				.setText(R.string.tab_title_pay);
		((ImageView) findViewById(R.id.main_head_back))
				.setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.main_head_back))
				.setOnClickListener(UIPayment.this);
	}

	private void initList() {
		paymentAdapter = new PayRecordAdapter(this, bills, R.layout.sub_pay_listitem);
		listView = (AutoRefreshListView) findViewById(R.id.sub_pay_list_listview);
		listView.setLoadMoreEnabled(true);
		listView.setAdapter(paymentAdapter);
		listView.setOnRefreshListener(this);
		listView.setPageSize(10);

		handler = createHandler(listView, paymentAdapter, 10);
		// Nothing has loaded yet, so the footer starts hidden.
		if (bills.isEmpty()) {
			listView.setFooterVisible(false);
		}
	}

	@Override
	public void onRefresh() {
		pageIndex = 0;
		requestPage(pageIndex, 0, handler, 258);
	}

	@Override
	public void onLoadMore() {
		pageIndex ++;
		requestPage(pageIndex, totalResult, handler, 259);
	}

}
