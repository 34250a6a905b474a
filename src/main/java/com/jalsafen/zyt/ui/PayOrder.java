/*
 * Shows a paged list of records fetched from a remote query endpoint, with pull-to-refresh and
 * load-more. Both gestures call loadAsync, which runs fetchPage on a worker thread and posts
 * either the page's items (what 1031) or an ApiException (what 32) to the main-thread handler,
 * with the action code in arg1. The handler merges the items into orders through applyResult,
 * passes the item count to the list, and redraws. pageNo and totalPage, kept as decimal strings,
 * carry the paging state between calls. The refreshing flag lets only one load run at a time.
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
import com.jalsafen.utils.model.ShopInfo;
import com.jalsafen.utils.model.PayOrderItem;
import com.jalsafen.utils.parse.ResponseParser;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.adptr.PayOrderListAdapter;
import com.jalsafen.zyt.widget.AutoRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PayOrder extends Activity implements View.OnClickListener,
        AutoRefreshListView.OnRefreshListener {
    private AutoRefreshListView listView;
    private PayOrderListAdapter adapter;
    private List<PayOrderItem> orders = new ArrayList<PayOrderItem>();
    /**
     * Set by loadAsync and cleared by the handler on every reply, so a new load can only start
     * after the previous one has answered.
     */
    private boolean refreshing = false;
    /**
     * The next page to request. It starts at "1", as totalPage does, so the first fetch always
     * passes the page check.
     */
    private String pageNo = "1";
    private String totalPage = "1";

    private void initView() {
        TextView headText = (TextView) findViewById(R.id.main_head_title);
        headText.setText("到账记录");

        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);

        adapter = new PayOrderListAdapter(PayOrder.this, orders,
                R.layout.payorder_list_item1);

        listView = (AutoRefreshListView) findViewById(R.id.pay_order_list);
        listView.setAutoLoadEnabled(true);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(this);
        listView.setPageSize(10);

        // Built after the list and adapter exist, because the handler captures both and redraws
        // them on every reply.
        handler = createResultHandler(listView, adapter, 10);

        if (orders.isEmpty())
            listView.setFooterVisible(false);
    }

    private Handler handler;

    @SuppressWarnings({"unchecked", "rawtypes"})
    private int applyResult(Object obj, int what) {
        List list = (List) obj;
        if (list == null)
            list = new ArrayList();
        int count = 0;
        if (!list.isEmpty()) {
            count = list.size();
            switch (what) {
                case 257:
                    orders.clear();
                    orders.addAll(list);
                    break;
                case 258:
                    orders.clear();
                    orders.addAll(list);
                    break;
                case 259:
                    orders.addAll(list);
                    break;
                default:
                    break;
            }
        }
        return count;
    }

    private Handler createResultHandler(final AutoRefreshListView refreshList,
                                        final BaseAdapter refreshAdapter, final int size) {
        Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                refreshing = false;
                ApiException apiException;
                if (msg.what == 1031) {
                    int count = applyResult(msg.obj, msg.arg1);
                    // The count from applyResult tells the list how many items this page brought,
                    // for example 0 once past the last page.
                    listView.onLoadFinished(count);
                    refreshList.setLastUpdateTime(getString(R.string.ptr_last_update_time)
                            + new Date().toLocaleString());

                } else if (msg.what == 32) {
                    // On error the list is told -1 instead of a count.
                    if (listView != null)
                        listView.onLoadFinished(-1);
                    apiException = (ApiException) msg.obj;
                    // Code 786 goes to the token-invalid handling. Other codes are tried against
                    // the shared error handling first and shown as a toast only if that does not
                    // handle them.
                    if (apiException.getCode() == 786) {
                        HandlerUtil.onTokenInvalid(PayOrder.this, apiException);
                    } else {
                        if (!AppUtils.handleCommonError(PayOrder.this, apiException))
                            AppUtils.showToast(PayOrder.this, apiException.getMessage());
                    }
                }
                // Both success and error end the pull-to-refresh state and redraw the adapter.
                refreshList.onRefreshComplete();
                refreshAdapter.notifyDataSetChanged();
            }
        };
        return handler;
    }

    private void loadAsync(final String pageNo, final Handler handler,
                           final int action) {
        // A request made while another is running is dropped, with no message posted for it.
        if (refreshing) {
            return;
        }
        refreshing = true;
        Thread thread = new Thread() {

            @Override
            public void run() {
                // Only the three list actions trigger a fetch. Any other action starts a thread
                // that does nothing, so refreshing stays set.
                if (action == 258 || action == 259 || action == 257) {
                    try {
                        List<PayOrderItem> list = fetchPage(pageNo);

                        HandlerUtil.sendMessageWithArg(handler, 1031,
                                action, list);
                    } catch (ApiException e) {
                        HandlerUtil.sendMessageWithArg(handler, 32,
                                action, e);
                    } catch (Exception e) {
                        // Unexpected failures are logged and shown through the same error path as
                        // ApiException 35.
                        AppLogger.error("final err,", e);
                        HandlerUtil.sendMessageWithArg(handler, 32,
                                action, new ApiException(35));
                    }
                }
            }
        };
        thread.start();

    }

    /**
     * Reads the pageNo field, not the parameter. A missing network surfaces as ApiException
     * 36. Any other failure inside the try surfaces as ApiException 35.
     */
    private List<PayOrderItem> fetchPage(String pageNo) throws ApiException {
        ShopInfo shopInfo = null;
        if (!AppUtils.isNetworkConnected(PayOrder.this)) {
            throw new ApiException(36);
        }
        try {
            int curPageNo = Integer.parseInt(PayOrder.this.pageNo);
            int dbPageNo = Integer.parseInt(PayOrder.this.totalPage);
            // Example: with pageNo "3" and totalPage "3", page 3 is requested, pageNo becomes "4"
            // and totalPage is taken from the reply. If the reply still says "3", the next
            // load-more skips the request and returns an empty list.
            if (curPageNo <= dbPageNo) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("oc", AppContext.getOc());
                map.put("lk", AppContext.getLicenseKey());
                map.put("pm", AppContext.getPhoneNumber());

                map.put("cp", this.pageNo);

                String result = HttpClient.post(map, AppContext.getLicenseKey(),
                        "https://app.remit.example/mes/scc/customerRemitBillQuery.action");
                shopInfo = ResponseParser.parsePayOrderPage(result);
                // The page is advanced only after a successful parse, so a failed request retries
                // the same page next time.
                this.pageNo = (curPageNo + 1) + "";
                this.totalPage = shopInfo.totalPage;
            } else {
                List<PayOrderItem> ret = new ArrayList<PayOrderItem>();
                shopInfo = new ShopInfo();
                shopInfo.items = ret;
            }
        } catch (Exception e) {
            if (e instanceof ApiException)
                throw (ApiException) e;
            AppLogger.error("fetch page err,", e);
            throw new ApiException(35);
        }
        // fill in a missing page or item list
        if (shopInfo == null)
            shopInfo = new ShopInfo();
        if (shopInfo.items == null)
            shopInfo.items = new ArrayList<PayOrderItem>();
        return shopInfo.items;

    }

    @Override
    public void onRefresh() {
        // Paging is reset before loading, so a refresh always asks for page 1.
        this.pageNo = "1";
        this.totalPage = "1";
        loadAsync(this.pageNo, handler, 258);
    }

    @Override
    public void onLoadMore() {
        // Continues from wherever pageNo was left by the last successful fetch.
        loadAsync(this.pageNo, handler, 259);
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
        setContentView(R.layout.pay_order);
        initView();
    }

    @Override
    protected void onPause() {
        // Any toast still showing is dismissed when the screen leaves the foreground.
        AppUtils.cancelToast();
        super.onPause();
    }
}
