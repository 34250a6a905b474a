/*
 * Shows the notice list: it fetches bulletins on a worker thread and hands the result or error to
 * a main-thread Handler, which updates the list. The loading flag lets only one fetch run at a
 * time, whether it comes from onCreate or from pull-to-refresh. Tapping a row opens UIWebShow for
 * that notice.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.model.BankCard;
import com.jalsafen.utils.model.BulletinPage;
import com.jalsafen.utils.parse.ResponseParser;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.adptr.NoticeListAdapter;

import java.util.ArrayList;
import java.util.List;

/*
 * 公告列表
 */
public class UINotice extends Activity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

	private SwipeRefreshLayout refreshLayout;
	private ListView listView;
	private NoticeListAdapter adapter;

	/**
	 * This list is shared with the adapter, so it is changed in place and then
	 * notifyDataSetChanged is called.
	 */
	private List<BankCard> notices = new ArrayList<BankCard>();
	
	/**
	 * Set before the thread starts and cleared on every handler message, so both success and error
	 * end the loading state.
	 */
	private boolean loading = false;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// These resets run before the switch, so progress and the refresh spinner stop for
			// every message code.
			loading = false;
			AppUtils.dismissProgress();
			refreshLayout.setRefreshing(false);
			switch (msg.what) {
			case 32:
				ApiException ae = (ApiException) msg.obj;
				// Code 776 goes to session-lost handling. Other errors go to AppUtils.handleError
				// first, and the raw message is shown only if it returns false.
				if (ae.getCode() == 776) {
					HandlerUtil.handleSessionLost(UINotice.this, ae);
				} else if (!AppUtils.handleError(UINotice.this, ae)) {
					AppUtils.showMessage(UINotice.this, ae.getMessage());
				}
				break;
				
			case 775:
				BulletinPage result = (BulletinPage)msg.obj;
				// Clears the list and adds all fetched bulletins, so an empty result leaves the
				// list empty.
				notices.clear();
				notices.addAll(result.bulletins);
				adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	};
	
	private void loadNotices() {
		// With no network, no request is made and only the spinner is stopped.
		if (!AppUtils.isNetworkAvailable(this)) {
			AppUtils.showMessage(this, getString(R.string.no_net_conn));
			refreshLayout.setRefreshing(false);
		} else if (!loading) {
			AppUtils.showProgress(this);
			loading = true;
			new Thread() {
				public void run() {
					try {

						// No request parameters are sent, only the session token.
						String resp = HttpClient.post(null, AppContext.getToken(),
								"https://app.merchant.example/customerapp/notice/getbulletinlist");
						BulletinPage result = ResponseParser.parseBulletinList(resp);
						HandlerUtil.send(handler, 775, result);

					} catch (ApiException e) {
						HandlerUtil.send(handler, 32, e);
					} catch (Exception e) {
						AppLogger.error("final err,", e);
						// Any other exception is logged and sent as ApiException code 35, so the
						// handler only ever receives ApiException on the error path.
						HandlerUtil.send(handler, 32, new ApiException(35));
					}
				}
			}.start();
		}
	}

	private void initViews() {
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.mg_notice_title);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_ly_003);
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setColorScheme(R.color.gray_bg, R.color.white, R.color.gray_bg, R.color.white);

		// The adapter is given the notices list, which the handler later fills.
		adapter = new NoticeListAdapter(this, notices, R.layout.notice_listitem);
		listView = (ListView) findViewById(R.id.notice_list_listview);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The item's cardNo field is logged and passed as the notice_id extra.
				BankCard item = notices.get(position);
				if (item != null) {
					AppLogger.info("notice id:" + item.cardNo);
					Intent intent = new Intent(UINotice.this, UIWebShow.class);
					intent.putExtra("type", "notice_detail");
					intent.putExtra("notice_id", item.cardNo);
					startActivity(intent);
				}
			}
		});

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
		setContentView(R.layout.notice_main);
		initViews();
		loadNotices();
	}

	@Override
	public void onRefresh() {
		// Returns early while a fetch is running; that fetch's handler message will stop the
		// spinner.
		if (loading) {
			return;
		} else {
			loadNotices();
		}
	}
}
