/*
 * Static helpers turn JSON response strings into model objects, each call building a fresh result
 * with no shared state. All but parseCardInfo and parsePendingSettlement read the payload only
 * when the top-level "success" field is the string "true". Those two return null on a
 * JSONException, while the others print the trace and return whatever was built so far. Every
 * per-item field is read with getString, so one missing key ends parsing at that item.
 */
package com.jalsafen.utils.parse;

import com.jalsafen.utils.model.Account;
import com.jalsafen.utils.model.Order;
import com.jalsafen.utils.model.OrderList;
import com.jalsafen.utils.model.OrderSettleList;
import com.jalsafen.utils.model.UserInfo;
import com.jalsafen.utils.phone.model.BoundCard;
import com.jalsafen.utils.phone.response.ResponseLefuTongLoginBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonParser {

	/**
	 * All ten keys are required: getString throws on any missing one, and the catch then returns
	 * null rather than a half-filled bean.
	 */
	public static ResponseLefuTongLoginBean parseCardInfo(String jsonStr) {
		ResponseLefuTongLoginBean loginBean = new ResponseLefuTongLoginBean();
		JSONObject json;
		try {
			json = new JSONObject(jsonStr);
			loginBean.customerNo = json.getString("cn");
			loginBean.operatorCode = json.getString("oc");
			loginBean.loginKey = json.getString("ilk");
			loginBean.lefuTongLoginKey = json.getString("llk");
			loginBean.macKey = json.getString("mk");
			loginBean.bindFlag = json.getString("bf");
			loginBean.mcc = json.getString("mc");
			loginBean.deviceTypes = json.getString("ptl");

			loginBean.userType = json.getString("ot");
			loginBean.accountName = json.getString("an");

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return loginBean;
	}

	/**
	 * Each element of "result" becomes a UserInfo whose fields carry record values: chargeStatus
	 * in email, phoneNo in userName, createTime in address and rechargeAmount in phone.
	 */
	public static List<UserInfo> parseRechargeRecords(String jsonStr) {
		List<UserInfo> rechargeRecords = new ArrayList<UserInfo>();
		JSONObject json;
		try {
			json = new JSONObject(jsonStr);
			JSONArray jArray = null;
			String success = json.optString("success");
			if ("true".equals(success)) {
				// getJSONArray throws when success is "true" but "result" is absent, so that case
				// ends in the catch with an empty list.
				jArray = json.getJSONArray("result");
			}
			if (jArray != null) {
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject object = (JSONObject) jArray.opt(i);
					UserInfo rechargeRecord = new UserInfo();
					rechargeRecord.email = object.getString("chargeStatus");
					rechargeRecord.userName = object.getString("phoneNo");
					rechargeRecord.address = object.getString("createTime");
					rechargeRecord.phone = object.getString("rechargeAmount");
					rechargeRecords.add(rechargeRecord);
				}
			}
		} catch (JSONException e) {
			// Records added before a failing element stay in the returned list, since the catch
			// does not clear it.
			e.printStackTrace();
		}
		return rechargeRecords;
	}

	public static OrderList parseOrderSummary(String jsonStr) {
		OrderList list = new OrderList();
		List<Order> orders = new ArrayList<Order>();
		JSONObject json;
		try {
			json = new JSONObject(jsonStr);
			String issuccess = json.optString("success");
			// status is set from "success" before branching (optString gives "" when absent), so
			// it survives a later JSONException inside the result block.
			list.status = issuccess;
			if ("true".equals(issuccess)) {
				// json now points at the nested result object, and the summary fields and
				// orderList below are read from it, not from the top level.
				json = json.optJSONObject("result");
				list.todayCount = json.getString("todayCount");
				list.todaySum = json.getString("todaySum");
				list.creditDayLeft = json.getString("creditDayLeft");
				list.creditMonthLeft = json.getString("creditMonthLeft");
				JSONArray ordersJson = json.getJSONArray("orderList");
				for (int i = 0; i < ordersJson.length(); i++) {
					JSONObject object = (JSONObject) ordersJson.opt(i);
					Order order = new Order();
					order.cardNo = object.getString("cardNo");
					order.orderId = object.getString("orderId");
					order.amount = object.getString("amount");
					order.orderNo = object.getString("orderNo");
					order.orderTime = object.getString("orderTime");
					order.orderStatus = object.getString("orderStatus");
					order.batchNo = object.getString("batchNo");
					order.traceNo = object.getString("traceNo");
					order.realCardNo = object.getString("realCardNo");
					order.signStatus = object.getString("signStatus");
					orders.add(order);
				}
				// orders is attached only after the loop finishes, so a failing order leaves
				// list.orders unassigned while the counts read above remain set.
				list.orders = orders;
			} else {
				// On any status other than "true", only the reason text is kept ("" if absent) and
				// the order fields stay unassigned.
				list.message = json.optString("reason");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Reads the counts and orderList straight from the top-level object with no success check; any
	 * missing key, even in a single order, discards everything and returns null. Only five order
	 * fields are filled here.
	 */
	public static OrderSettleList parsePendingSettlement(String jsonStr) {
		OrderSettleList list = new OrderSettleList();
		List<Order> orders = new ArrayList<Order>();
		JSONObject json;
		try {
			json = new JSONObject(jsonStr);

			list.waitSettleCount = json.getString("waitSettleCount");
			list.waitSettleSum = json.getString("watiSettleSum");
			JSONArray ordersJson = json.getJSONArray("orderList");

			for (int i = 0; i < ordersJson.length(); i++) {
				JSONObject object = (JSONObject) ordersJson.opt(i);
				Order order = new Order();
				order.cardNo = object.getString("cardNo");
				order.amount = object.getString("amount");
				order.orderNo = object.getString("orderNo");
				order.orderTime = object.getString("orderTime");
				order.orderStatus = object.getString("orderStatus");
				orders.add(order);
			}
			list.orderList = orders;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return list;
	}

	/**
	 * Uses optJSONArray, so a "true" response without a "result" array yields an empty list
	 * instead of an exception.
	 */
	public static List<BoundCard> parseBoundCards(String jsonStr) {
		List<BoundCard> bankCards = new ArrayList<BoundCard>();
		JSONObject json;
		try {
			json = new JSONObject(jsonStr);
			JSONArray jArray = null;
			String success = json.optString("success");
			if ("true".equals(success)) {
				jArray = json.optJSONArray("result");
			}
			if (jArray != null) {
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject object = (JSONObject) jArray.opt(i);
					BoundCard bankCard = new BoundCard();
					bankCard.bankName = object.getString("bankName");
					bankCard.cardNo = object.getString("cardNo");
					bankCards.add(bankCard);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bankCards;
	}

	/**
	 * Follows parseBoundCards, mapping into Account fields: createTime to accountNo, payBackAmount
	 * to accountName and status to bankName.
	 */
	public static List<Account> parsePayBackRecords(String jsonStr) {
		List<Account> payBackRecords = new ArrayList<Account>();
		JSONObject json;
		try {
			json = new JSONObject(jsonStr);
			JSONArray jArray = null;
			String success = json.optString("success");
			if ("true".equals(success)) {
				jArray = json.optJSONArray("result");
			}
			if (jArray != null) {
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject object = (JSONObject) jArray.opt(i);
					Account payBackRecord = new Account();
					payBackRecord.accountNo = object.getString("createTime");
					payBackRecord.accountName = object.getString("payBackAmount");
					payBackRecord.bankName = object.getString("status");
					payBackRecords.add(payBackRecord);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return payBackRecords;
	}
}
