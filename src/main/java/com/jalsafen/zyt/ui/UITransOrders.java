/*
 * Shows a paged list of the customer's orders in an AutoRefreshListView and opens UITransDetail
 * for a tapped row. Pull-to-refresh and load-more both call requestOrders, which fetches up to 10
 * orders on a worker thread and posts the list or an ApiException to one shared main-thread
 * handler, tagged with the request type in arg1. The handler merges the result into the orders
 * list given to the adapter, reports the count to the list view and notifies the adapter. The
 * loading flag keeps a second fetch from starting while one runs.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.model.OrderInfo;
import com.jalsafen.utils.parse.ResponseParser;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.adptr.TransOrderAdapter;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.widget.AutoRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UITransOrders extends Activity implements View.OnClickListener, AutoRefreshListView.OnRefreshListener {

    private AutoRefreshListView listView;

    private List<OrderInfo> orders = new ArrayList<OrderInfo>();

    private TransOrderAdapter adapter;

    /**
     * Set when a fetch starts and cleared by the next handler message; while it is set, further
     * refresh or load-more calls are dropped.
     */
    private boolean loading = false;

    private Handler handler;

    /**
     * Merges a fetched list by request type and returns the fetched count; an empty list returns 0
     * and leaves the current orders untouched. Types 257 and 258 replace the list, while 259
     * appends only orders whose orderId is not already present, e.g. current [A, B] with fetched
     * [B, C] gives [A, B, C] and returns 2.
     */
    private int updateOrders(Object data, int requestType) {
        List<OrderInfo> orders = (List<OrderInfo>) data;
        int size = 0;
        if (!orders.isEmpty()) {
            size = orders.size();
            switch (requestType) {
                case 257:
                    this.orders.clear();
                    this.orders.addAll(orders);
                    break;
                case 258:
                    this.orders.clear();
                    this.orders.addAll(orders);
                    break;
                case 259:
                    if (this.orders.size() > 0) {
                        // 只追加尚未在列表中的订单
                        for (OrderInfo oi : orders) {
                            boolean isHave = false;
                            for (OrderInfo one : this.orders) {
                                if (one.orderId.equals(oi.orderId)) {
                                    isHave = true;
                                    break;
                                }
                            }
                            if (!isHave) {
                                this.orders.add(oi);
                            }
                        }
                    } else {
                        // With nothing loaded yet, the whole fetched list is appended.
                        this.orders.addAll(orders);
                    }
                    break;
                default:
                    break;
            }
        }
        return size;
    }

    /**
     * Builds the list's result handler, where lv and adapter are the list view and adapter from
     * initList. Every message clears loading, ends the refresh indicator and notifies the adapter.
     * A success reports the fetched count and stamps the update time; an error reports -1, with
     * code 786 going to HandlerUtil and other codes through AppUtils.handleError, falling back to
     * a toast.
     */
    private Handler createHandler(final AutoRefreshListView lv, final BaseAdapter adapter,
            final int requestType) {
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                loading = false;
                if (msg.what == 785) {
                    // arg1 holds the request type set by requestOrders, which selects how
                    // updateOrders merges.
                    int size = updateOrders(msg.obj, msg.arg1);
                    listView.onLoadComplete(size);
                    lv.setUpdateTime(getString(R.string.ptr_last_update_time)
                            + new Date().toLocaleString());
                } else if (msg.what == 32) {
                    listView.onLoadComplete(-1);
                    ApiException ae = (ApiException) msg.obj;
                    if (ae.getCode() == 786) {
						HandlerUtil.processException(UITransOrders.this, ae);
                    } else {
						if (!AppUtils.handleError(UITransOrders.this, ae)) {
							AppUtils.showToast(UITransOrders.this, ae.getMessage());
                        }
                    }
                }
                lv.onRefreshComplete();
                adapter.notifyDataSetChanged();
            }
        };
    }

    /**
     * Requests up to 10 orders for the logged-in customer; "-1" sends no orderId, and any other
     * value is sent as orderId. Without a network it throws ApiException(36) and never calls the
     * server.
     */
    private List<OrderInfo> fetchOrders(String externalId) throws ApiException {
        // 请求服务器数据
        if (AppUtils.isNetworkAvailable(this)) {
            Map<String, String> params = new HashMap<String, String>();
            final String customerNo = AppContext.getCustomerNo();
			params.put("customerNo", customerNo);
            params.put("length", String.valueOf(10));
            if (!"-1".equals(externalId)) {
                params.put("orderId", externalId);
            }
            String json = HttpClient.post(params,
                    AppContext.getLoginKey(), "https://app.service.example/customerapp//order/getorderlist");
            return ResponseParser.parseOrderList(json).orders;
        } else {
			throw new ApiException(36);
        }
    }

    /**
     * Ignored while loading is set. Types 257, 258 and 259 fetch, and any exception other than
     * ApiException is turned into ApiException(35) so the handler still gets a result.
     */
    private void requestOrders(final String orderNo, final Handler handler, final int requestType) {
        if (!loading) {
            loading = true;
            new Thread() {
                public void run() {
                    if (requestType == 258 ||
                            requestType == 259 ||
                            requestType == 257) {
                        try {
							HandlerUtil
									.sendMessageWithArg(handler,
											785,
											requestType,
											fetchOrders(orderNo));
                        } catch (ApiException ae) {
                            HandlerUtil.sendMessageWithArg(handler, 32,
                                    requestType, ae);
                        } catch (Exception e) {
                        	AppLogger.error("final err,", e);
                            HandlerUtil
									.sendMessageWithArg(handler, 32,
											requestType,
											new ApiException(35));
                        }
                    }
                };
            }.start();
        }
    }

    private void initHeader() {
        ((TextView) findViewById(R.id.main_head_title)).setText(R.string.tab1_title_trans_list);
        // 设置返回按钮(始终显示)
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
    }

    private void initList() {
        // 数据
        adapter = new TransOrderAdapter(this, orders,
                R.layout.trans_order_new_item);

        // 列表
        listView = (AutoRefreshListView) findViewById(R.id.trans_order_list_listview);
        // The page size 10 matches the length requested in fetchOrders.
        listView.setLoadMoreEnabled(true);
        listView.setAdapter(adapter);

        // 点击事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OrderInfo order = (OrderInfo) parent.getItemAtPosition(position);
                // The detail screen loads its order from this externalId extra.
                startActivity(new Intent(UITransOrders.this, UITransDetail.class).putExtra("externalId", order.externalId));
            }
        });

        listView.setOnRefreshListener(this);

        listView.setPageSize(10);
        // One handler serves both refresh and load-more; each message's request type comes from
        // arg1, not from the value passed here.
        handler = createHandler(listView, adapter, 10);

        // The footer stays hidden while nothing has been loaded yet.
        if (orders.isEmpty()) {
            listView.setFooterVisible(false);
        }
    }

    @Override
    public void onRefresh() {
        // "-1" asks for the first page without an orderId, and type 258 replaces the current list.
        requestOrders("-1", handler, 258);
    }

    @Override
    public void onLoadMore() {
        // Continues from the orderId of the last loaded order, so at least one order must be
        // present; type 259 appends without duplicates.
        requestOrders(orders.get(orders.size() - 1).orderId,
                handler, 259);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trans_orders);
        initHeader();
        initList();
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent event) {
        // Only back finishes the activity before default handling.
        if (keycode == KeyEvent.KEYCODE_BACK) {
            this.finish();
        }
        return super.onKeyDown(keycode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                finish();
                break;
        }
    }

}
