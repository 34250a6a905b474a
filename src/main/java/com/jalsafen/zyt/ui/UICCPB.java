/*
 * Shows a paged list of repayment records in a pull-to-refresh list. A pull or a load-more scroll
 * calls loadData, which runs fetchPayBackList on a worker thread. The worker posts either the
 * parsed RecordDetail list (what 787) or an ApiException (what 32) to the handler built in
 * createHandler, with the request code in arg1. On the main thread that handler merges the page
 * into items through applyResult, reports the count to the list view and refreshes the adapter.
 * The loading flag is set before the thread starts and cleared in the handler, so only one request
 * runs at a time.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.model.RecordDetail;
import com.jalsafen.utils.parse.ResponseParser;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.adptr.CardPayListAdapter;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.widget.AutoRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
  *  还款记录查询
  *
  */

public class UICCPB extends Activity implements View.OnClickListener, AutoRefreshListView.OnRefreshListener {

	/**
	 * Passed to the adapter in initListView and changed only on the main thread, through
	 * applyResult.
	 */
	private List<RecordDetail> items = new ArrayList<RecordDetail>();
	private CardPayListAdapter adapter;
	private AutoRefreshListView listView;
	private Handler handler;
	/**
	 * True from the start of a request until the handler receives its reply; loadData ignores
	 * calls made while it is true.
	 */
	private boolean loading = false;

	/**
	 * Merges a fetched page into items by request code and returns the page size, or 0 for an
	 * empty page, which leaves items untouched. Codes 257 and 258 replace the list. Code 259
	 * appends only records whose title is not already held, so a page of 10 with 3 repeats adds 7
	 * but still returns 10.
	 */
	private int applyResult(Object responseObj, int requestCode) {
		List<RecordDetail> cList = (List<RecordDetail>) responseObj;

		int length = 0;
		if (!cList.isEmpty()) {
			length = cList.size();
			switch (requestCode) {
			case 257:
				items.clear();
				items.addAll(cList);
				break;

			case 258: // refresh
				items.clear();
				items.addAll(cList);
				break;

			case 259: // load more
				// Title serves as the record key here and as the paging id in onLoadMore.
				if (items.size() > 0) {
					for (RecordDetail item : cList) {
						boolean isContained = false;
						for (RecordDetail temp : items) {
							if (temp.title.equals(item.title)) {
								isContained = true;
								break;
							}
						}
						if (!isContained) {
							items.add(item);
						}
					}
				} else {
					items = cList;
				}

				break;

			}
		}

		return length;
	}

	/**
	 * Builds the handler that finishes every request on the main thread, whatever its outcome.
	 */
	private Handler createHandler(final AutoRefreshListView listView,
			final BaseAdapter adapter, final int pageSize) {
		return new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// Cleared for success and failure alike, so the next loadData call is accepted.
				loading = false;

				if (msg.what == 787) { // request succeeded
					int length = applyResult(msg.obj, msg.arg1);
					// A count of 0 means an empty page; -1 is reported on failure below.
					UICCPB.this.listView.setResultCount(length);

					String text = getString(R.string.ptr_last_update_time)
							+ new Date().toLocaleString();
					listView.setRefreshTimeText(text);

				} else if (msg.what == 32) { // request failed
					UICCPB.this.listView.setResultCount(-1);

					ApiException e = (ApiException) msg.obj;
					// Code 788 goes to the shared exception handler. Any other code is first
					// offered to handleRequestError, and its message is shown only when that
					// returns false.
					if (e.getCode() == 788) {
						HandlerUtil.handleApiException(UICCPB.this, e);
					} else {
						String errorMsg = e.getMessage();
						boolean handled = AppUtils.handleRequestError(
								UICCPB.this, e);
						if (!handled) {
							AppUtils.showMessage(UICCPB.this, errorMsg);
						}
					}
				}

				// Runs for every message, so the refresh indicator stops whether the request
				// succeeded or failed.
				listView.completeRefresh();
				adapter.notifyDataSetChanged();
			}
		};
	}

	
	
	/**
	 * Runs on the worker thread and asks for up to 10 records for the current customer. maxId "-1"
	 * means the first page, so no id is sent; any other value is sent as id.
	 */
	private List<RecordDetail> fetchPayBackList(String maxId) throws ApiException {
		if (!AppUtils.isNetworkAvailable(this)) {
			// Checked before the request is built, so an offline device fails at once with an
			// ApiException that loadData forwards to the handler.
			throw new ApiException(36);
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("customerNo", AppContext.getCustomerNo());
		params.put("length", String.valueOf(10));
		if(!"-1".equals(maxId)){
			params.put("id", maxId);
		}
		String url = "https://app.payservice.example/customerapp/payback/paybacklist";
		String jsonData = HttpClient.post(params,AppContext.getToken(), url);
		return ResponseParser.parsePaybackList(jsonData).items;
	}

	
	/**
	 * Starts a background fetch unless one is already running. requestCode travels back in arg1
	 * and selects the merge mode in applyResult.
	 */
	private void loadData(final String maxId, final Handler handler,final int requestCode) {
		if (!loading) {
			loading = true;

			new Thread() {
				public void run() {
					
					if(requestCode == 258 ||requestCode == 259 ||requestCode == 257){
						
						try {
							List<RecordDetail> cList = fetchPayBackList(maxId);
							HandlerUtil.sendMessage(handler, 787, requestCode,cList);

						} catch (ApiException e) {
							HandlerUtil.sendMessage(handler,
									32, requestCode, e);

						} catch (Exception e) {
							// Any non-ApiException failure is logged and wrapped in an
							// ApiException with code 35, so the handler only has to deal with one
							// error type.
							AppLogger.error("final err,", e);
							HandlerUtil.sendMessage(handler,
									32, requestCode,
									new ApiException(35));
						}
					}
				}
			}.start();
		}

	}

	private void initTitleBar() {
		TextView title = (TextView) findViewById(R.id.main_head_title);
		title.setText(R.string.search_func_title_04);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

	}

	private void initListView() {

		adapter = new CardPayListAdapter(this, items, R.layout.ccpb_listitem);

		listView = (AutoRefreshListView) findViewById(R.id.ccpb_list_listview);
		listView.setRefreshEnabled(true);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(this);
		// Matches the length of 10 requested in fetchPayBackList.
		listView.setPageSize(10);

		handler = createHandler(listView, adapter,
				10);

		// Load-more stays off while the list is empty, because onLoadMore reads the last item.
		if (items.isEmpty()) {
			listView.setLoadMoreEnabled(false);
		}

	}

	@Override
	public void onRefresh() {
		// "-1" makes fetchPayBackList request the first page without an id.
		String maxId = "-1";
		loadData(maxId, handler, 258);
	}

	@Override
	public void onLoadMore() {
		// Requires a non-empty list; the last record's title is sent as the paging id.
		String maxId = items.get(items.size() - 1).title;
		loadData(maxId, handler, 259);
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
		setContentView(R.layout.ccpb_main);

		initTitleBar();
		initListView();
	}

}
