/*
 * Shows a searchable, paged FAQ list. The list view's load-more callback picks a request code,
 * loadQuestions fetches one page on a worker thread, and the handler merges the result into the
 * shared questions list on the main thread. The questions list is both the adapter's data and the
 * source of the paging cursor, because each next page is requested with the last item's bankCode.
 * The loading flag is set before a fetch starts and cleared only in the handler, so at most one
 * request is in flight. Both back paths set the entry mode to merchant and return to UINavi.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.utils.model.Bank;
import com.jalsafen.utils.parse.ResponseParser;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.constant.EntryMode;
import com.jalsafen.zyt.adptr.FaqListAdapter;
import com.jalsafen.zyt.widget.AutoRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * FAQ问题界面
 */
public class UIDroider extends Activity implements AutoRefreshListView.ListViewListener, View.OnClickListener {

    /**
     * Read on the worker thread by fetchQuestions for every request, so the search word is
     * whatever the field holds when the page is fetched, not when search was tapped.
     */
    private EditText keywordEditText;
    /**
     * Shared with the adapter built in initList, so it is changed only on the main thread, in the
     * handler and in search.
     */
    private List<Bank> questions = new ArrayList<Bank>();
    private FaqListAdapter adapter;
    private AutoRefreshListView listView;
    private Handler handler;
    /**
     * True from the start of loadQuestions until the handler processes the reply; while it is
     * true, further load requests are dropped.
     */
    private boolean loading = false;

    /**
     * Merges a fetched page into questions and returns the page size, which the handler passes to
     * finishRefresh. An empty page leaves questions unchanged and returns 0. Codes 257 and 258
     * replace the list and 259 appends. The result is the incoming size, not the number of items
     * added.
     */
    private int updateList(Object obj, int refreshType) {
        List<Bank> list = (List<Bank>) obj;
        int size = 0;
        if (!list.isEmpty()) {
            size = list.size();
            switch (refreshType) {
                case 257:
                    questions.clear();
                    questions.addAll(list);
                    break;
                case 258:
                    questions.clear();
                    questions.addAll(list);
                    break;
                case 259:
                    // append only items that are not in the list yet
                    if (questions.size() > 0) {
                        // Example: questions holds codes A and B and the page holds B and C; B is
                        // matched and skipped, C is appended, and the method still returns 2. Each
                        // incoming item is compared with every held item.
                        for (Bank Item : list) {
                            boolean isFind = false;
                            for (Bank bank : questions) {
                                if (bank.bankCode.equals(Item.bankCode)) {
                                    isFind = true;
                                    break;
                                }
                            }
                            if (!isFind) {
                                questions.add(Item);
                            }
                        }
                    } else {
                        questions.addAll(list);
                    }
                    break;
                default:

                    break;
            }
        }
        return size;
    }

    /**
     * Builds the main-thread receiver for loadQuestions' results; the list argument is the same
     * view as the listView field.
     */
    private Handler createHandler(final AutoRefreshListView list, final BaseAdapter adapter, int pagesize) {
        return new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // Hides the spinner shown by search and clears loading first, so the next
                // load-more is accepted even when the reply is an error.
                AppUtils.hideLoading();
                loading = false;
                // 832: question list loaded, 32: request failed
                if (msg.what == 832) {
                    int sz = updateList(msg.obj, msg.arg1);
                    // The count from updateList, 0 for an empty page, goes to finishRefresh;
                    // failures pass -1 instead.
                    listView.finishRefresh(sz);
                    list.setLastUpdateTime(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
                } else if (msg.what == 32) {
                    listView.finishRefresh(-1);//刷新失败
                    // The worker thread wraps every failure as an ApiException, with unexpected
                    // errors arriving as code 35, so this cast holds for each message with what
                    // 32.
                    ApiException ex = (ApiException) msg.obj;
                    if (ex.getErrorCode() == 833) {
                        HandlerUtil.handleSpecialError(UIDroider.this, ex);

                    } else {
                        // handleApiError returns false when it did not handle the error itself;
                        // only then is the exception message shown as a toast.
                        if (!AppUtils.handleApiError(UIDroider.this, ex)) {
                            AppUtils.showToast(UIDroider.this, ex.getMessage());
                        }
                    }

                }
                // Runs for both success and failure, so the load-more footer is released in every
                // case.
                list.completeLoad();

            }
        };
    }

    /**
     * Runs on the worker thread. A qId of "-1" means the first page, so no qId is sent and the
     * server gets only the word and a length of 10, matching the page size set in initList.
     */
    private List<Bank> fetchQuestions(String qId) throws ApiException {
        if (!AppUtils.checkNetwork(this)) {
            // Being offline is reported as ApiException(36), which the caller forwards to the
            // handler like any server error.
            throw new ApiException(36);
        }

        String host = "https://app.pay.example/customerapp/user/getquestion";

        Map<String, String> param = new HashMap<String, String>();
        param.put("word", keywordEditText.getText().toString().trim());
        param.put("length", String.valueOf(10));
        if (!"-1".equals(qId)) {
            param.put("qId", qId);
        }

        String json = HttpClient.post(param, AppContext.getAppKey(), host);
        return ResponseParser.parseQuestionList(json).banks;
    }

    /**
     * Starts one fetch for the given cursor; the first argument is passed to fetchQuestions as the
     * qId, not as a search word. Results and errors come back only through the handler.
     */
    private void loadQuestions(final String keyword, final Handler handler, final int requestCode) {
        if (loading) {
            return;
        }
        loading = true;
        new Thread() {
            public void run() {
                if ((requestCode == 258)
                        || (requestCode == 259)
                        || (requestCode == 257)) {
                    try {
                        List<Bank> items = fetchQuestions(keyword);
                        HandlerUtil.sendMessage(handler, 832, requestCode, items);
                    } catch (ApiException e) {
                        HandlerUtil.sendMessage(handler, 32, requestCode, e);
                    } catch (Exception e) {
                        // Anything that is not an ApiException is logged and turned into
                        // ApiException(35), so the handler's cast stays valid.
                        AppLogger.error("final err,", e);
                        HandlerUtil.sendMessage(handler, 32, requestCode, new ApiException(35));
                    }
                }

            }
        }.start();

    }

    /**
     * Initialize all views.
     */
    private void initViews() {
        ((TextView) findViewById(R.id.main_head_title)).setText(R.string.sc_online_service);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        findViewById(R.id.send_key_001).setOnClickListener(this);
        keywordEditText = (EditText) findViewById(R.id.key_words_et);
    }

    /**
     * Initialize list.
     */
    private void initList() {
        // The adapter reads the same questions list that updateList edits.
        adapter = new FaqListAdapter(this, questions, R.layout.droider_listitem);
        listView = (AutoRefreshListView) findViewById(R.id.droider_listview);
        // Only load-more is enabled and onRefresh is empty, so every fetch goes through
        // onLoadMore.
        listView.setPullRefreshEnabled(false);
        listView.setLoadMoreEnabled(true);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(this);
        int pageSize = 10;
        listView.setPageSize(pageSize);
        handler = createHandler(listView, adapter, pageSize);
        if (questions.isEmpty()) {
            listView.setRefreshing(true);
        }
    }

    /**
     * Query question according the keyword.
     */
    private void search() {
        String keyword = keywordEditText.getText().toString().trim();
        // An empty or whitespace-only keyword shows a hint and leaves the list untouched.
        if ("".equals(keyword)) {
            AppUtils.showToast(this, getString(R.string.os_btn_input_hint));
        } else {
            AppUtils.showLoading(this);
            // Clearing the list makes the next onLoadMore take the 258 branch, which requests the
            // first page for the new keyword instead of continuing after the old last item.
            questions.clear();
            adapter.notifyDataSetChanged();
            listView.setRefreshing(true);
        }
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {
        // An empty list requests the first page with no cursor (258). Otherwise the last item's
        // bankCode is the cursor and the page is appended with de-duplication (259).
        if (questions.isEmpty()) {
            loadQuestions("-1", handler, 258);
        } else {
            Bank bank = questions.get(questions.size() - 1);
            loadQuestions(bank.bankCode, handler, 259);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.send_key_001:
                search();
                break;
            case R.id.main_head_back:
                // The header back button leaves through UINavi in merchant mode; onKeyDown repeats
                // the same steps for the hardware back key.
                AppContext.entryMode = EntryMode.MERCHANT;
                Intent intent = new Intent(this, UINavi.class);
                startActivity(intent);
                finish();
                break;
            default:

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.droider_ui);
        initViews();
        initList();

    }

    /**
     * Consumes the back key, so the default finish is replaced by the navigation to UINavi.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AppContext.entryMode = EntryMode.MERCHANT;
            Intent intent = new Intent(this, UINavi.class);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
