/*
 * Shows the terminal's order list with today's count and sum and the remaining day and month
 * credit, and lets the user open a sign screen or a repeal check for an order, or start settlement
 * from the header button. Loading starts in onResume: loadOrderList checks its preconditions, then
 * fetchTodayOrderInfo runs on a worker thread, parses into orderSummary and posts message 1, and
 * the handler binds the result on the main thread through refreshSummary. A footer pull pages in
 * more orders through requestMoreOrders and message 2. Order actions and settlement branch on
 * AppContext's device type; when the reader is not connected, a Bluetooth search screen opens with
 * request code 201, 202 or 203, and onActivityResult resumes the action. Settlement reads batch
 * and trace numbers from the reader's user data before querying the server.
 */
package com.jalsafen.zyt.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.landicorp.b.a.e;
import com.lefu8.jtf.R;
import com.newland.controller.Listener.FetchUserDataListener;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.utils.phone.client.OrderSettleListTask;
import com.jalsafen.utils.model.Order;
import com.jalsafen.utils.model.OrderList;
import com.jalsafen.utils.model.OrderSettleList;
import com.jalsafen.utils.model.request.OrderSettleListRequest;
import com.jalsafen.utils.phone.response.ResponseOrderSettleListBean;
import com.jalsafen.utils.parse.JsonParser;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.adptr.lists.OrderAction;
import com.jalsafen.zyt.adptr.lists.OrderListAdapter;
import com.jalsafen.zyt.bbpos.BBPOSSign;
import com.jalsafen.zyt.bbpos.bt.BTBBPOSSign;
import com.jalsafen.zyt.bbpos.bt.BtSearchBTbbpos;
import com.jalsafen.zyt.centerm.BtSearchCenterm;
import com.jalsafen.zyt.centerm.STSign;
import com.jalsafen.zyt.mf.BtSearchMF;
import com.jalsafen.zyt.mf.MFSign;
import com.jalsafen.zyt.qpos.QPBtSearchQpos;
import com.jalsafen.zyt.qpos.QPSign;
import com.jalsafen.zyt.ty.BtSearchTy;
import com.jalsafen.zyt.ty.TYSign;
import com.jalsafen.zyt.ui.landi.BtSearchLandi;
import com.jalsafen.zyt.ui.landi.LDSign;
import com.jalsafen.zyt.ui.me11.ME11Sign;
import com.jalsafen.zyt.ui.newland.BtSearchNewLand;
import com.jalsafen.zyt.ui.newland.NLSign;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.constant.DeviceType;
import com.jalsafen.zyt.util.constant.ErrorCategory;
import com.jalsafen.zyt.widget.PullToRefreshView;
import com.whty.lfmposlib.listener.GetUserDataListener;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 订单列表
 */
public class OrderScreen extends Activity implements android.view.View.OnClickListener, PullToRefreshView.OnFooterRefreshListener,
		PullToRefreshView.OnHeaderRefreshListener {

	/**
	 * Set to true when loadOrderList starts a fetch and cleared on a failed precondition or by the
	 * handler when any message arrives, so touches or pulls during an in-flight fetch start no
	 * second one.
	 */
	private boolean loadingFlag = false;

	// 视图对象
	private PullToRefreshView refreshView;
	/**
	 * Starts with "?" placeholders from initViews and is rewritten by refreshSummary with today's
	 * count and sum highlighted.
	 */
	private TextView todayDealText;

	/**
	 * Shows the remaining day and month credit, highlighted the same way as todayDealText.
	 */
	private TextView leftDayMonthText;
	private ListView orderListView;
	/**
	 * Built over orders in initViews; while its getCount() is zero, any touch on the list triggers
	 * loadOrderList.
	 */
	private OrderListAdapter adapter;

	// 数据对象
	private List<Order> moreOrders;
	/**
	 * Replaced as a whole by each fetchTodayOrderInfo on a worker thread and read on the main
	 * thread only after message 1; it is also the object written to the cache.
	 */
	private OrderList orderSummary;
	/**
	 * Shared by the adapter, the item click and paging: it is null until refreshSummary sets it
	 * from orderSummary.orders, message 2 appends to it in place, and its last element's orderId
	 * is the cursor sent by requestMoreOrders.
	 */
	private List<Order> orders;
	// 用户当前签名或撤销的订单信息
	private OrderAction selectedOrderItem;

	/**
	 * 保存订单列表到缓存
	 */
	private void saveOrderListCache() {
		// The write runs on its own thread so it does not block the UI; the key is a fixed prefix
		// plus the terminal number, so each terminal keeps a separate cached summary.
		new Thread() {
			public void run() {
				AppLogger.info("update order list cache");
				AppUtils.saveCache(OrderScreen.this, "o-l-f"
						+ AppContext.getTerminalNo(), orderSummary);
			}
		}.start();
	}

	/**
	 * 使两个子串高亮显示.参数格式参考R.string.deal_today
	 * 
	 * @param textResId
	 *            - 资源id
	 * @param subString1
	 *            - 第一个子串
	 * @param subString2
	 *            - 第二个子串
	 */
	private SpannableStringBuilder highlightCountsInText(int textResId,
			String subString1, String subString2) {
		// 例如,今日交易：2笔/1元
		String dealTodayText = getString(textResId, subString1, subString2);
		// Each substring must occur in the formatted text; if it does not, indexOf gives -1 and
		// setSpan rejects the negative range. When both substrings are equal, for example "?" and
		// "?", the second index comes from lastIndexOf, so the first "?" and the second "?" each
		// get one span instead of the same one twice.
		int index1 = dealTodayText.indexOf(subString1);
		// 处理两个子串一样的情况
		int index2 = subString1.equals(subString2) ? dealTodayText
				.lastIndexOf(subString2) : dealTodayText.indexOf(subString2);

		SpannableStringBuilder s = new SpannableStringBuilder(dealTodayText);
		// Two span objects are needed because setting the same span instance again on a Spannable
		// only moves it, which would leave just one substring coloured.
		ForegroundColorSpan firstSpan = new ForegroundColorSpan(Color.rgb(255, 108, 0));
		// EXCLUSIVE_INCLUSIVE would extend the colour to text inserted at the span's end; the
		// builder is not edited after this, so only the initial range matters.
		s.setSpan(firstSpan, index1, index1 + subString1.length(),
				Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		ForegroundColorSpan secondSpan = new ForegroundColorSpan(Color.rgb(255, 108, 0));
		s.setSpan(secondSpan, index2, index2 + subString2.length(),
				Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		return s;
	}

	/**
	 * 如果源字符串为null，则返回'?'
	 */
	private static String nullToQuestionMark(String s) {
		// Keeps "null" out of the formatted strings, so a missing summary field shows the same "?"
		// that initViews uses as a placeholder.
		return s == null ? "?" : s;
	}

	/**
	 * 打开签名页
	 */
	private void openSignScreen(Order order) {
		// The sign activity is chosen per reader type, one class for each of the nine types
		// handled here.
		Intent intent = null;
		if (AppContext.getDeviceType() == DeviceType.M35) {
			intent = new Intent(this, LDSign.class);
		} else if (AppContext.getDeviceType() == DeviceType.ME11) {
			intent = new Intent(this, ME11Sign.class);
		} else if (AppContext.getDeviceType() == DeviceType.C821) {
			intent = new Intent(this, STSign.class);
		} else if (AppContext.getDeviceType() == DeviceType.ME30) {
			intent = new Intent(this, NLSign.class);
		} else if (AppContext.getDeviceType() == DeviceType.M1210) {
			intent = new Intent(this, BBPOSSign.class);
		} else if (AppContext.getDeviceType() == DeviceType.M188) {
			intent = new Intent(this, BTBBPOSSign.class);
		} else if (AppContext.getDeviceType() == DeviceType.Qpos) {
			intent = new Intent(this, QPSign.class);
		} else if (AppContext.getDeviceType() == DeviceType.TY) {
			intent = new Intent(this, TYSign.class);
		} else if (AppContext.getDeviceType() == DeviceType.MF) {
			intent = new Intent(this, MFSign.class);
		}

		AppLogger.info("read sign-pic data from local, key:sign_pic_"
				+ order.orderNo);
		// The local value stored under "sign_pic_" plus the order number decides signFlag: null or
		// empty sends 1, anything else sends 0.
		String picKey = AppContext.readLocal(this, "sign_pic_" + order.orderNo);
		AppLogger.info("read sign-pic data from local, value:" + picKey);
		if (TextUtils.isEmpty(picKey)) {
			intent.putExtra("signFlag", 1);
		} else {
			intent.putExtra("signFlag", 0);
		}
		Bundle bundle = new Bundle();
		// The whole Order goes to the sign screen as a Serializable under "toSignOrderInfo".
		bundle.putSerializable("toSignOrderInfo", order);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	// type 1 为撤销，2 为签名
	private void handleOrderClick(OrderAction orderAction) {
		// Connection is checked three ways. ME11 and M1210 read AppContext.deviceConnected and
		// M188 reads btBbposConnected; for these, a disconnected reader only shows a tip. The
		// other types ask AppUtils.isDeviceConnected and, when disconnected, open that reader's
		// search screen with code 201 for a repeal or 202 for a sign. Action types other than 1
		// and 2, and device types not listed, do nothing.
		if (!AppContext.isDeviceInitialized()) {
			AppUtils.showTip(this, getString(R.string.init_device_tips));
		} else {
			if (AppContext.getDeviceType() == DeviceType.ME11) {
				if (!AppContext.deviceConnected) {
					AppUtils.showTip(this, getString(R.string.connect_device_tips));
				} else {
					// 撤销或签名
					if (orderAction.type == 1) {
						openRepealCheck(orderAction.order);
					} else if (orderAction.type == 2) {
						openSignScreen(orderAction.order);
					}
				}
			} else if (AppContext.getDeviceType() == DeviceType.M35) {
				if (!AppUtils.isDeviceConnected(DeviceType.M35)) {
					// 连接断开
					if (orderAction.type == 1) {
						// The request code is sent both as an extra and as the result code;
						// onActivityResult maps 201 back to openRepealCheck, using the
						// selectedOrderItem set in onClick.
						Intent intent = new Intent(this, BtSearchLandi.class);
						intent.putExtra("REQUEST_CODE", 201);
						startActivityForResult(intent, 201);
					} else if (orderAction.type == 2) {
						Intent intent = new Intent(this, BtSearchLandi.class);
						intent.putExtra("REQUEST_CODE", 202);
						startActivityForResult(intent, 202);
					}
				} else {
					// 撤销或签名
					if (orderAction.type == 1) {
						openRepealCheck(orderAction.order);
					} else if (orderAction.type == 2) {
						openSignScreen(orderAction.order);
					}
				}
			} else if (AppContext.getDeviceType() == DeviceType.C821) {
				if (!AppUtils.isDeviceConnected(DeviceType.C821)) {
					// 连接断开
					if (orderAction.type == 1) {
						Intent intent = new Intent(this, BtSearchCenterm.class);
						intent.putExtra("REQUEST_CODE", 201);
						startActivityForResult(intent, 201);
					} else if (orderAction.type == 2) {
						Intent intent = new Intent(this, BtSearchCenterm.class);
						intent.putExtra("REQUEST_CODE", 202);
						startActivityForResult(intent, 202);
					}
				} else {
					// 撤销或签名
					if (orderAction.type == 1) {
						openRepealCheck(orderAction.order);
					} else if (orderAction.type == 2) {
						openSignScreen(orderAction.order);
					}
				}
			} else if (AppContext.getDeviceType() == DeviceType.ME30) {
				if (!AppUtils.isDeviceConnected(DeviceType.ME30)) {
					// 连接断开
					if (orderAction.type == 1) {
						Intent intent = new Intent(this, BtSearchNewLand.class);
						intent.putExtra("REQUEST_CODE", 201);
						startActivityForResult(intent, 201);
					} else if (orderAction.type == 2) {
						Intent intent = new Intent(this, BtSearchNewLand.class);
						intent.putExtra("REQUEST_CODE", 202);
						startActivityForResult(intent, 202);
					}
				} else {
					// 撤销或签名
					if (orderAction.type == 1) {
						openRepealCheck(orderAction.order);
					} else if (orderAction.type == 2) {
						openSignScreen(orderAction.order);
					}
				}
			} else if (AppContext.getDeviceType() == DeviceType.M1210) {
				if (!AppContext.deviceConnected) {
					AppUtils.showTip(this, getString(R.string.connect_device_tips));
				} else {
					// 撤销或签名
					if (orderAction.type == 1) {
						openRepealCheck(orderAction.order);
					} else if (orderAction.type == 2) {
						openSignScreen(orderAction.order);
					}
				}
			} else if (AppContext.getDeviceType() == DeviceType.M188) {
				if (!AppContext.btBbposConnected) {
					AppUtils.showTip(this, getString(R.string.connect_device_tips));
				} else {
					// 撤销或签名
					if (orderAction.type == 1) {
						openRepealCheck(orderAction.order);
					} else if (orderAction.type == 2) {
						openSignScreen(orderAction.order);
					}
				}
			} else if (AppContext.getDeviceType() == DeviceType.Qpos) {
				if (!AppUtils.isDeviceConnected(DeviceType.Qpos)) {
					// 连接断开
					if (orderAction.type == 1) {
						Intent intent = new Intent(this, QPBtSearchQpos.class);
						intent.putExtra("REQUEST_CODE", 201);
						startActivityForResult(intent, 201);
					} else if (orderAction.type == 2) {
						Intent intent = new Intent(this, QPBtSearchQpos.class);
						intent.putExtra("REQUEST_CODE", 202);
						startActivityForResult(intent, 202);
					}
				} else {
					// 撤销或签名
					if (orderAction.type == 1) {
						openRepealCheck(orderAction.order);
					} else if (orderAction.type == 2) {
						openSignScreen(orderAction.order);
					}
				}
			} else if (AppContext.getDeviceType() == DeviceType.TY) {
				if (!AppUtils.isDeviceConnected(DeviceType.TY)) {
					// 连接断开
					if (orderAction.type == 1) {
						Intent intent = new Intent(this, BtSearchTy.class);
						intent.putExtra("REQUEST_CODE", 201);
						startActivityForResult(intent, 201);
					} else if (orderAction.type == 2) {
						Intent intent = new Intent(this, BtSearchTy.class);
						intent.putExtra("REQUEST_CODE", 202);
						startActivityForResult(intent, 202);
					}
				} else {
					// 撤销或签名
					if (orderAction.type == 1) {
						openRepealCheck(orderAction.order);
					} else if (orderAction.type == 2) {
						openSignScreen(orderAction.order);
					}
				}
			}else if (AppContext.getDeviceType() == DeviceType.MF) {
				if (!AppUtils.isDeviceConnected(DeviceType.MF)) {
					// 连接断开
					if (orderAction.type == 1) {
						Intent intent = new Intent(this, BtSearchMF.class);
						intent.putExtra("REQUEST_CODE", 201);
						startActivityForResult(intent, 201);
					} else if (orderAction.type == 2) {
						Intent intent = new Intent(this, BtSearchMF.class);
						intent.putExtra("REQUEST_CODE", 202);
						startActivityForResult(intent, 202);
					}
				} else {
					// 撤销或签名
					if (orderAction.type == 1) {
						openRepealCheck(orderAction.order);
					} else if (orderAction.type == 2) {
						openSignScreen(orderAction.order);
					}
				}
			}
		}
	}

	/**
	 * 从缓存中加载订单到界面
	 */
	private void loadOrderListCache() {
		// Sets refreshOrderList before loading, so when message 1 arrives the handler saves the
		// fetched summary to the cache; refreshSummary then sets the flag back to false.
		new Thread() {
			public void run() {
				AppLogger.info("read from order list cache");
				AppContext.refreshOrderList = true;
				loadOrderList();
			}
		}.start();
	}

	/**
	 * 打开撤销页面
	 */
	private void openRepealCheck(Order order) {
		// The repeal flow reads its source transaction from static AppContext fields: batch, trace
		// number, order number and card. AppContext.amount is first set to the converted amount
		// and then overwritten with the raw order.amount on a later line, so it ends up raw while
		// tradeAmount holds the converted value.
		AppContext.amount = AppUtils.convertAmount(order.amount);
		
		AppContext.sourceBatchNo = order.batchNo;
		AppContext.sourcePosRequestId = order.traceNo; // 流水号
		AppContext.repealOrderNo = order.orderNo; // 订单号
		AppContext.cardNo = order.cardNo;

		AppContext.tradeAmount = AppUtils.convertAmount(order.amount);
		AppContext.amount = order.amount;
		// 跳转到撤销信息确认界面
		Intent intent = new Intent(this, RepealCheck.class);
		intent.putExtra("orderId", "123456");
		
		intent.putExtra("amount", order.amount);
		intent.putExtra("orderInfo", "123");
		startActivity(intent);
	}

	/**
	 * 刷新订单统计
	 */
	private void refreshSummary() {
		// Clearing the flag here means the next onResume takes the loadOrderListCache path.
		AppContext.refreshOrderList = false;

		// Nulls are replaced in the summary object itself, not only in the displayed text.
		orderSummary.todayCount = nullToQuestionMark(orderSummary.todayCount);
		orderSummary.todaySum = nullToQuestionMark(orderSummary.todaySum);

		todayDealText.setText(highlightCountsInText(R.string.deal_today,
				orderSummary.todayCount, orderSummary.todaySum));

		orderSummary.creditDayLeft = nullToQuestionMark(orderSummary.creditDayLeft);
		orderSummary.creditMonthLeft = nullToQuestionMark(orderSummary.creditMonthLeft);

		// -99999.99 表示额度无限
		if ("-99999.99".equals(orderSummary.creditDayLeft)) {
			// The match is an exact string comparison, so only the text "-99999.99" is replaced by
			// the left_day_month_none string; other values are shown as received.
			orderSummary.creditDayLeft = getString(R.string.left_day_month_none);
		} else {
			orderSummary.creditDayLeft = orderSummary.creditDayLeft;
		}
		if ("-99999.99".equals(orderSummary.creditMonthLeft)) {
			orderSummary.creditMonthLeft = getString(R.string.left_day_month_none);
		} else {
			orderSummary.creditMonthLeft = orderSummary.creditMonthLeft;
		}

		leftDayMonthText.setText(highlightCountsInText(R.string.left_day_month,
				orderSummary.creditDayLeft, orderSummary.creditMonthLeft));

		// orders becomes the same list object as orderSummary.orders, so rows appended by message
		// 2 also land in the summary.
		orders = orderSummary.orders;
		adapter.setOrders(orders);
		adapter.notifyDataSetChanged();
	}

	/**
	 * 加载订单
	 */
	private void loadOrderList() {
		// Checks run in order: network, device bound, device initialized. Each failure resets
		// loadingFlag and shows a tip. On success the flag stays set until the handler receives
		// the fetch's message.
		if (!loadingFlag) {
			loadingFlag = true;
			if (AppUtils.isNetworkAvailable(this)) {
				if (AppContext.isDeviceBound()) {
					if (AppContext.isDeviceInitialized()) {
						AppUtils.showLoading(this);
						new Thread() {
							public void run() {
								fetchTodayOrderInfo();
							}
						}.start();
					} else {
						loadingFlag = false;
						AppUtils.showTip(this, getString(R.string.init_device_tips));
					}
				} else {
					loadingFlag = false;
					AppUtils.showTip(this, getString(R.string.bind_one_device_tip));
				}
			} else {
				loadingFlag = false;
				AppUtils.showNetworkError(this);
			}
		}
	}

	/**
	 * 从服务端获取订单信息
	 */
	private void fetchTodayOrderInfo() {
		// orderId "0" asks for the first page; requestMoreOrders calls the same endpoint with the
		// last shown order's orderId instead.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("orderId", "0");
		params.put("merchantCode", AppContext.getMerchantCode());
		params.put("terminalNO", AppContext.getTerminalNo());
		try {
			// 解析数据
			orderSummary = JsonParser.parseOrderSummary((HttpClient.request(
					params,
					AppContext.getSecretKey(),
					"https://api.merchant.example/customerapp/order/getOrderTodayInfo")));
			// The result goes through the handler because refreshSummary touches views, which must
			// happen on the main thread; an ApiException becomes message -1.
			HandlerUtil.sendMessage(handler, 1);
		} catch (ApiException e) {
			HandlerUtil.sendMessage(handler, -1);
		}
	}

	/**
	 * 初始化视图
	 */
	private void initViews() {
		((TextView) findViewById(R.id.main_head_title))
				.setText(R.string.tool_order_title);
		// The back button and the right header text both use this activity as their click
		// listener; onClick's default branch handles every other view, such as the order rows'
		// action buttons.
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		TextView settleView = (TextView) findViewById(R.id.main_head_right_text);
		settleView.setVisibility(View.VISIBLE);
		settleView.setText(R.string.payment_title);
		settleView.setOnClickListener(this);
		todayDealText = (TextView) findViewById(R.id.today_deal_text01);

		leftDayMonthText = (TextView) findViewById(R.id.left);

		todayDealText.setText(highlightCountsInText(R.string.deal_today, "?",
				"?"));
		leftDayMonthText.setText(highlightCountsInText(R.string.left_day_month,
				"?", "?"));

		refreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		refreshView.setOnFooterRefreshListener(this);
		refreshView.setOnHeaderRefreshListener(this);

		orderListView = (ListView) findViewById(R.id.order_list);

		// The clicked position indexes orders directly and opens GetSignPic for that order's
		// number.
		orderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {

				// 查看签购单
				Intent intent = new Intent(OrderScreen.this, GetSignPic.class);
				intent.putExtra("orderNo", orders.get(index).orderNo);
				startActivity(intent);
			}
		});
		// orders is still null at this point; refreshSummary later gives the adapter the real list
		// through setOrders.
		adapter = new OrderListAdapter(this, orders);
		orderListView.setAdapter(adapter);
		// 如果本地没有数据则获取
		orderListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 本地无保存时才向服务器拉取最新数据
				if (adapter.getCount() == 0) {
					// This fires on every touch event while the list is empty; loadingFlag keeps
					// these calls from starting overlapping fetches.
					loadOrderList();
				}
				// Returning false leaves the touch for the ListView, so scrolling and clicks still
				// work.
				return false;
			}
		});
	}

	/**
	 * 连接刷卡器并获取其它数据
	 */
	private void connectDeviceAndFetchUser() {
		// Shows the loading indicator and then queries the reader off the main thread. The
		// indicator is dismissed in queryPayingList's finally block, or by the handler on -102.
		if (AppUtils.isNetworkAvailable(this)) {
			AppUtils.showLoading(this);
			new Thread() {
				public void run() {
					fetchDeviceUserData();
				}
			}.start();
		} else {
			AppUtils.showNetworkError(this);
		}
	}

	/**
	 * 获取刷卡器相关信息
	 */
	private void fetchDeviceUserData() {
		// Each reader SDK returns a user-data string; on success, characters 0 to 5 become batchNo
		// and 6 to 11 become traceNo. For example, "000123000456" gives batch "000123" and trace
		// "000456", so the string must be at least 12 characters long. Failures post -102 with a
		// reader-specific prefix followed by the code or message.
		if (AppContext.getDeviceType() == DeviceType.ME11) {
			AppContext.me11Controller.adFetchUserData(new FetchUserDataListener() {
				@Override
				public void result(String userData, int field) {
					// For the ME11 listener, field 0 means success; any other value is turned into
					// text through errorMessages with the NL category.
					if (field == 0) {
						AppContext.batchNo = userData.substring(0, 6);
						AppContext.traceNo = userData.substring(6, 12);
						// 查询是否存在订单，并将存在的订单返回到本地显示
						queryPayingList();
					} else {
						HandlerUtil.sendMessage(handler, -102,
								":E631" + AppContext.errorMessages.getMessage(field,ErrorCategory.NL));
					}
				}
			});
		} else if (AppContext.getDeviceType() == DeviceType.M35 || AppContext.getDeviceType() == DeviceType.Qpos) {
			// QPOS answers the Landi user-data call with the batch and trace it holds
			e.bh userDataListener = new e.bh() {

				@Override
				public void a(int errcode, String msg) {
					HandlerUtil.sendMessage(handler, -102, ":E61" + errcode);
				}

				@Override
				public void a(String userData) {
					AppContext.batchNo = userData.substring(0, 6);
					AppContext.traceNo = userData.substring(6, 12);
					// 查询是否存在订单，并将存在的订单返回到本地显示
					queryPayingList();
				}
			};
			// M35 and Qpos share one listener and differ only in the object the request is sent
			// to.
			if (AppContext.getDeviceType() == DeviceType.M35) {
				AppContext.deviceController.a(0, userDataListener, 6000);
			} else {
				AppContext.qposService.a(0, userDataListener, 6000);
			}
		} else if (AppContext.getDeviceType() == DeviceType.C821) {
			AppContext.c821Controller.c(new com.centerm.c.b_2() {

				@Override
				public void a(int errcode, String msg) {
					HandlerUtil.sendMessage(handler, -102, ":E62" + errcode);
				}

				@Override
				public void b(String retUserData) {
					AppContext.batchNo = retUserData.substring(0, 6);
					AppContext.traceNo = retUserData.substring(6, 12);
					// 查询是否存在订单，并将存在的订单返回到本地显示
					queryPayingList();
				}
			});
		} else if (AppContext.getDeviceType() == DeviceType.ME30) {
			// ME30 follows the same pattern as ME11, but with its own controller and error prefix.
			AppContext.me30Controller.fetchUserData(1, new FetchUserDataListener() {
				@Override
				public void result(String userData, int field) {
					if (field == 0) {
						AppContext.batchNo = userData.substring(0, 6);
						AppContext.traceNo = userData.substring(6, 12);
						// 查询是否存在订单，并将存在的订单返回到本地显示
						queryPayingList();
					} else {
						HandlerUtil.sendMessage(handler, -102,
								":E63" + AppContext.errorMessages.getMessage(field,ErrorCategory.NL));
					}
				}
			});
		} else if (AppContext.getDeviceType() == DeviceType.TY) {
			// TY and MF report errors through onError with a numeric code and parse the user data
			// exactly as the other readers do.
			AppContext.tyMpos.TYMposGetUserData(0, new GetUserDataListener() {

				@Override
				public void onError(int errorCode, String errorMsg) {
					HandlerUtil.sendMessage(handler, -102, ":E61" + errorCode);
				}

				@Override
				public void onGetUserDataSucc(String resultData) {
					AppContext.batchNo = resultData.substring(0, 6);
					AppContext.traceNo = resultData.substring(6, 12);
					queryPayingList();
				}
			}, 6000);
		} else if (AppContext.getDeviceType() == DeviceType.MF) {
			AppContext.mfController.MfgetUserData(0, new com.mf.mpos.lefu.GetUserDataListener() {

				@Override
				public void onError(int errorCode, String errorMsg) {
					HandlerUtil.sendMessage(handler, -102, ":E61" + errorCode);
				}

				@Override
				public void onGetUserDataSucc(String resultData) {
					AppContext.batchNo = resultData.substring(0, 6);
					AppContext.traceNo = resultData.substring(6, 12);
					queryPayingList();
				}
			}, 6000);
		} else {
			// the BBPOS readers pay over HTTP and keep no batch to settle
			HandlerUtil.sendMessage(handler, -102, getString(R.string.ishua_not_support));
		}
	}

	/**
	 * 查询待结算的订单。上送批次号
	 */
	private void queryPayingList() {
		// Runs on a worker thread and sends the batchNo just read from the reader. Tag "00" opens
		// Payment with the returned settle list. Tags "01" and "02" show the error_phone_mac tip.
		// Any other tag, or any exception, shows request_failed. The finally block always ends the
		// loading indicator started in connectDeviceAndFetchUser.
		AppLogger.info("#READ BATCH NO FOR REQUEST PAYING LIST:"
				+ AppContext.batchNo);
		new Thread() {
			@Override
			public void run() {
				OrderSettleListRequest request = new OrderSettleListRequest();

				// This request takes the merchant value from getMerchantNo, while the order
				// fetches use getMerchantCode.
				request.merchantCode = AppContext.getMerchantNo();
				request.secretKey = AppContext.getSecretKey();
				request.signKey = AppContext.getSignKey();
				request.userId = AppContext.getCustomerNo();
				request.key = AppContext.getLoginKey();
				request.setQuery(AppContext.getTerminalNo(), AppContext.batchNo);

				try {
					OrderSettleListTask task = new OrderSettleListTask();
					AppLogger.info("debug-1 order");
					ResponseOrderSettleListBean resp = task.execute(request);

					AppLogger.info("debug-1 order,responseCode"+resp.tag);
					if ("00".equals(resp.tag)) {
						// 跳转到结算列表
						OrderSettleList bean = resp.orderListBean;
						AppLogger.info("debug-1 order,OrderSettleListBean"+bean+"");
						Intent intent = new Intent(OrderScreen.this,
								Payment.class);
						intent.putExtra("orders", bean);
						startActivity(intent);
					} else if ("01".equals(resp.tag)
							|| "02".equals(resp.tag)) {
							AppUtils.showTip(OrderScreen.this,
								getString(R.string.error_phone_mac));
					} else {
						AppUtils.showTip(OrderScreen.this,
							getString(R.string.request_failed));
					}
				} catch (Exception e) {
					AppUtils.showTip(OrderScreen.this,
							getString(R.string.request_failed));
				} finally {
					AppUtils.dismissLoading();
				}
			}
		}.start();
	}

	/**
	 * 加载更多订单
	 */
	private void loadMoreOrders() {
		// Unlike loadOrderList, this checks only the network and device initialization, and it
		// leaves loadingFlag untouched.
		if (AppUtils.isNetworkAvailable(this)) {
			if (AppContext.isDeviceInitialized()) {
				AppUtils.showLoading(this);
				new Thread() {
					public void run() {
						requestMoreOrders();
					}
				}.start();
			} else {
				AppUtils.showTip(this, getString(R.string.init_device_tips));
			}
		} else {
			AppUtils.showNetworkError(this);
		}
	}

	/**
	 * 从服务端获取更多的订单信息
	 */
	private void requestMoreOrders() {
		HashMap<String, String> params = new HashMap<String, String>();
		// With no orders there is no cursor, so message 3 reports that there are no more orders
		// without making a request.
		if (orders == null || orders.isEmpty()) {
			HandlerUtil.sendMessage(handler, 3);
			return;
		}
		// Paging uses the last loaded order as the cursor. If the last row's orderId is "8812",
		// that value is sent in place of the first page's "0".
		params.put("orderId", orders.get(orders.size() - 1).orderId);
		params.put("merchantCode", AppContext.getMerchantCode());
		params.put("terminalNO", AppContext.getTerminalNo());
		try {
			// 解析数据
			moreOrders = JsonParser.parseOrderSummary(
					(HttpClient.request(
							params,
							AppContext.getSecretKey(),
							"https://api.merchant.example/customerapp/order/getOrderTodayInfo")))
					.orders;
			HandlerUtil.sendMessage(handler, 2);
		} catch (ApiException e) {
			HandlerUtil.sendMessage(handler, -1);
		}
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		loadOrderList();
		// The header's refreshing state ends after a fixed 1000 ms whether or not the fetch has
		// finished, stamped with the device's local time.
		refreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshView.setLastUpdated(String.format(
						getString(R.string.refresh_at),
						new Date().toLocaleString()));
				refreshView.onHeaderRefreshComplete();
			}
		}, 1000);
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		loadMoreOrders();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK resumes the interrupted action: 201 repeals and 202 signs the
		// selectedOrderItem recorded before the search screen opened, and 203 resumes settlement.
		// Any other result leaves the screen as it was.
		if (resultCode == Activity.RESULT_OK) {
			// 设备连接后继续撤销、签名或获取刷卡器数据
			if (requestCode == 201) {
				openRepealCheck(selectedOrderItem.order);
			} else if (requestCode == 202) {
				openSignScreen(selectedOrderItem.order);
			} else if (requestCode == 203) {
				connectDeviceAndFetchUser();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back: {
			finish();
			break;
		}
		case R.id.main_head_right_text: {
			// 没绑定设备，提示绑定设备
			if (!AppContext.isDeviceBound()) {
				AppUtils.showTip(this, getString(R.string.bind_one_device_tip));
			} else {
				// 没有初始化则提示去我的界面绑定并初始化
				if (!AppContext.isDeviceInitialized()) {
					AppUtils.showTip(this, getString(R.string.init_device_tips));
				} else {
					// Settlement uses the same three connection checks as handleOrderClick. For
					// ME11 and M1210 a disconnected reader only shows a tip, while the other types
					// open their search screen with request code 203.
					if (AppContext.getDeviceType() == DeviceType.ME11) {
						if (AppContext.deviceConnected) {
							connectDeviceAndFetchUser();
						} else {
							// 提示连接到刷卡器等参数初始化时才能获取插卡用户数据
							AppUtils.showTip(this,
									getString(R.string.connect_device_tips));
						}
					} else if (AppContext.getDeviceType() == DeviceType.M35) {
						if (!AppUtils.isDeviceConnected(DeviceType.M35)) {
							// 未连接到刷卡器跳到设备连接
							Intent intent = new Intent(this,
									BtSearchLandi.class);
							intent.putExtra("REQUEST_CODE",
									203);
							startActivityForResult(
									intent,
									203);
						} else {
							connectDeviceAndFetchUser();
						}
					} else if (AppContext.getDeviceType() == DeviceType.C821) {
						if (!AppUtils.isDeviceConnected(DeviceType.C821)) {
							// 未连接到刷卡器跳到设备连接
							Intent intent = new Intent(this,
									BtSearchCenterm.class);
							intent.putExtra("REQUEST_CODE",
									203);
							startActivityForResult(
									intent,
									203);
						} else {
							connectDeviceAndFetchUser();
						}
					} else if (AppContext.getDeviceType() == DeviceType.ME30) {
						if (!AppUtils.isDeviceConnected(DeviceType.ME30)) {
							// 未连接到刷卡器跳到设备连接
							Intent intent = new Intent(this,
									BtSearchNewLand.class);
							intent.putExtra("REQUEST_CODE",
									203);
							startActivityForResult(
									intent,
									203);
						} else {
							connectDeviceAndFetchUser();
						}
					} else if (AppContext.getDeviceType() == DeviceType.M1210) {
						// M1210 uses deviceConnected here, as handleOrderClick does
						// for the same type.
						if (AppContext.deviceConnected) {
							connectDeviceAndFetchUser();
						} else {
							// 提示连接到刷卡器等参数初始化时才能获取插卡用户数据
							AppUtils.showTip(this,
									getString(R.string.connect_device_tips));
						}
					} else if (AppContext.getDeviceType() == DeviceType.M188) {
						// M188 is checked through btBbposConnected and, when disconnected,
						// connects through BtSearchBTbbpos.
						if (!AppContext.btBbposConnected) {
							// 未连接到刷卡器跳到设备连接
							Intent intent = new Intent(this,
									BtSearchBTbbpos.class);
							intent.putExtra("REQUEST_CODE",
									203);
							startActivityForResult(
									intent,
									203);
						} else {
							connectDeviceAndFetchUser();
						}
					} else if (AppContext.getDeviceType() == DeviceType.Qpos) {
						if (!AppUtils.isDeviceConnected(DeviceType.Qpos)) {
							// 未连接到刷卡器跳到设备连接
							Intent intent = new Intent(this,QPBtSearchQpos.class);
							intent.putExtra("REQUEST_CODE",
									203);
							startActivityForResult(
									intent,
									203);
						} else {
							connectDeviceAndFetchUser();
						}
					} else if (AppContext.getDeviceType() == DeviceType.TY) {
						if (!AppUtils.isDeviceConnected(DeviceType.TY)) {
							// 未连接到刷卡器跳到设备连接
							Intent intent = new Intent(this,
									BtSearchTy.class);
							intent.putExtra("REQUEST_CODE",
									203);
							startActivityForResult(
									intent,
									203);
						} else {
							connectDeviceAndFetchUser();
						}
					} else if (AppContext.getDeviceType() == DeviceType.MF) {
						if (!AppUtils.isDeviceConnected(DeviceType.MF)) {
							// 未连接到刷卡器跳到设备连接
							Intent intent = new Intent(this,
									BtSearchMF.class);
							intent.putExtra("REQUEST_CODE",
									203);
							startActivityForResult(
									intent,
									203);
						} else {
							connectDeviceAndFetchUser();
						}
					}
				}
			}
			break;
		}
		default:
			try {
				// Any other clicked view is treated as an order action button whose tag is an
				// OrderAction. A tag of another type throws ClassCastException, which is logged
				// and ignored.
				selectedOrderItem = (OrderAction) v.getTag();
			} catch (ClassCastException e) {
				AppLogger.info("not order clicked!");
				break;
			}
			handleOrderClick(selectedOrderItem);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initViews, because initViews looks up its views with
		// findViewById.
		setContentView(R.layout.order_layout);
		initViews();
	}

	@Override
	protected void onDestroy() {
		handler = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Dismissing here keeps a loading indicator from staying up over the next screen.
		AppUtils.dismissLoading();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Both branches reach loadOrderList with refreshOrderList set to true, so a successful
		// fetch is saved to the cache either way.
		if (AppContext.refreshOrderList) {
			loadOrderList();
		} else {
			loadOrderListCache();
		}
	}

	/**
	 * Created as a field initializer, this handler is bound to the main thread's looper, so
	 * background results are handled on the UI thread. Every message dismisses loading and clears
	 * loadingFlag. The codes are: 1 summary, 2 more orders, 3 no more, -1 request failed, -102
	 * reader or settlement error text.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			AppUtils.dismissLoading();
			loadingFlag = false;
			switch (msg.what) {
			case 1: {
				if (AppContext.refreshOrderList) {
					// The cache check must come before refreshSummary, because refreshSummary
					// clears refreshOrderList.
					saveOrderListCache();
				}
				refreshSummary();
				break;
			}
			case 2: {
				// A null page appends nothing, but the list is still refreshed and the footer
				// completed. orders is never empty here, because requestMoreOrders posts message 3
				// in that case, so size() - 1 scrolls to a real last row.
				if (moreOrders != null) {
					for (Order o : moreOrders) {
						orders.add(o);
					}
				}
				adapter.notifyDataSetChanged();
				refreshView.onFooterRefreshComplete();
				orderListView.setSelection(orders.size() - 1);
				break;
			}
			case 3: {
				AppUtils.showTip(OrderScreen.this,
						getString(R.string.no_more_orders));
				refreshView.onFooterRefreshComplete();
				break;
			}
			case -1:
				AppUtils.showTip(OrderScreen.this,
						getString(R.string.request_failed));
				// -1 can come from either fetch, so it also ends the footer refresh.
				refreshView.onFooterRefreshComplete();
				break;
			case -102:
				AppUtils.showTip(OrderScreen.this,
						msg.obj == null ? "" : (String) msg.obj);
				break;
			default:
				break;
			}
		}
	};
}
