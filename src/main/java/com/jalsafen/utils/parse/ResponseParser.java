/*
 * Turns JSON reply text from the server into model objects, one static method per reply type, with
 * no fields and so no state carried from one call to the next. Most methods first pass the text to
 * checkErrorResponse, which turns an errCode object into an ApiException, and then read fields
 * with getString (required) or optString (defaults to ""). Many also require resultCode "00"
 * before reading the nested result object. A failure leaves a method in one of three ways,
 * depending on the method: an ApiException holding a code string such as "E000" or "E00", a partly
 * filled object returned after logging, or a null or false result. Several short methods only
 * delegate to another parser that reads the same reply layout.
 */
package com.jalsafen.utils.parse;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.text.TextUtils;

import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.model.AccountInfo;
import com.jalsafen.utils.model.AccountSummaryInfo;
import com.jalsafen.utils.model.ApiResult;
import com.jalsafen.utils.model.AuthInfo;
import com.jalsafen.utils.model.Bank;
import com.jalsafen.utils.model.BankBranch;
import com.jalsafen.utils.model.BankCard;
import com.jalsafen.utils.model.BankList;
import com.jalsafen.utils.model.BalanceInfo;
import com.jalsafen.utils.model.Batch;
import com.jalsafen.utils.model.BatchList;
import com.jalsafen.utils.model.BulletinPage;
import com.jalsafen.utils.model.ChangeFeeResult;
import com.jalsafen.utils.model.CodeInfo;
import com.jalsafen.utils.model.CodePair;
import com.jalsafen.utils.model.ConfigEntry;
import com.jalsafen.utils.model.ConfigGroup;
import com.jalsafen.utils.model.ConfigGroupList;
import com.jalsafen.utils.model.ConfigItem;
import com.jalsafen.utils.model.Credentials;
import com.jalsafen.utils.model.CustomerState;
import com.jalsafen.utils.model.FeeAgentMcc;
import com.jalsafen.utils.model.ImageHolder;
import com.jalsafen.utils.model.ItemGroupList;
import com.jalsafen.utils.model.ItemList;
import com.jalsafen.utils.model.KeyLabel;
import com.jalsafen.utils.model.KeyValue;
import com.jalsafen.utils.model.LoginInfo;
import com.jalsafen.utils.model.MainResult;
import com.jalsafen.utils.model.Message2;
import com.jalsafen.utils.model.NamePair;
import com.jalsafen.utils.model.NoticeItem;
import com.jalsafen.utils.model.OrderDetail;
import com.jalsafen.utils.model.OrderDetail2;
import com.jalsafen.utils.model.OrderInfo;
import com.jalsafen.utils.api.model.OrderList;
import com.jalsafen.utils.model.PayOrderItem;
import com.jalsafen.utils.model.PayResult;
import com.jalsafen.utils.model.PosInitResult;
import com.jalsafen.utils.model.ProductGroup;
import com.jalsafen.utils.model.ProductInfo;
import com.jalsafen.utils.model.ProductOption;
import com.jalsafen.utils.model.ProductsResult;
import com.jalsafen.utils.model.ProfitItem;
import com.jalsafen.utils.model.RecordDetail;
import com.jalsafen.utils.model.RecordList;
import com.jalsafen.utils.model.ResultItem;
import com.jalsafen.utils.model.ResultMessage;
import com.jalsafen.utils.model.ReturnResult;
import com.jalsafen.utils.model.SendResult;
import com.jalsafen.utils.model.SettleBill;
import com.jalsafen.utils.model.ShopInfo;
import com.jalsafen.utils.model.ShopList;
import com.jalsafen.utils.model.SignGroup;
import com.jalsafen.utils.model.SignInfo;
import com.jalsafen.utils.model.SimpleResult;
import com.jalsafen.utils.model.StatusResult;
import com.jalsafen.utils.model.Terminal;
import com.jalsafen.utils.model.TextInfo;
import com.jalsafen.utils.model.Token;
import com.jalsafen.utils.model.TransDetail;
import com.jalsafen.utils.model.TransDetailGroup;
import com.jalsafen.utils.model.TransDetailList;
import com.jalsafen.utils.model.VersionInfo;
import com.jalsafen.utils.model.request.ConfigInfo;
import com.jalsafen.utils.model.request.TerminalInfo;
import com.jalsafen.utils.phone.model.ResultBean;
import com.jalsafen.utils.phone.response.ResponseCardInfoBean;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.utils.net.common.DataUtils;
import com.jalsafen.utils.net.common.ErrorInfo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser {
	
	/**
	 * Reads a version check reply: flag becomes code and updateUrl becomes message, and both are
	 * required. An errCode reply throws with the server's errCode, while a missing key or
	 * unparsable text throws with "E000".
	 */
	public static StatusResult parseVersionInfo(String response) throws ApiException {
		StatusResult statusResult = new StatusResult();
		ErrorInfo errorInfo = checkErrorResponse(response);
		if (errorInfo != null) {
			throw new ApiException(803, errorInfo.errCode);
		}
		try {
			JSONObject responseObj = new JSONObject(response);
			int statusCode = responseObj.getInt("flag");
			String statusMessage = responseObj.getString("updateUrl");
			statusResult.code = statusCode;
			statusResult.message = statusMessage;

		} catch (JSONException jsone) {
			AppLogger.error("json parse err,", jsone);
			throw new ApiException(33, "E000");
		}
		return statusResult;
	}

	/**
	 * Reads a {result, reason} reply. result is required, but reason falls back to "" when absent,
	 * so after a normal return reason is never left unset.
	 */
	public static ApiResult parseExecResult(String response) throws ApiException {
		ApiResult simpleResult = new ApiResult();
		ErrorInfo errorInfo = checkErrorResponse(response);
		if (errorInfo != null) {
			throw new ApiException(835, errorInfo.errCode);
		}
		try {
			JSONObject responseObj = new JSONObject(response);
			String tmpResult = responseObj.getString("result");
			simpleResult.result = tmpResult;
			if (responseObj.has("reason")) {
				String tmpReason = responseObj.getString("reason");
				simpleResult.reason = tmpReason;
			} else {
				simpleResult.reason = "";
			}
		} catch (JSONException jsone) {
			AppLogger.error("json parse err,", jsone);
			throw new ApiException(33, "E000");
		}
		return simpleResult;
	}
	
	/**
	 * Builds a list from the incomeList array, putting each key into a slot whose name differs
	 * from it: title takes orderCode, content createTime, date amount, status allowCancel and
	 * remark orderStatus. Every key is required in every element, so one incomplete element fails
	 * the whole list with "E000".
	 */
	public static TransDetailList parseIncomeList(String response) throws ApiException {
		TransDetailList incomeList = new TransDetailList();
		ArrayList<NoticeItem> details = new ArrayList<NoticeItem>();
		ErrorInfo errorInfo = checkErrorResponse(response);
		if (errorInfo != null) {
			throw new ApiException(1032, errorInfo.errCode);
		}
		try {
			JSONObject responseObj = new JSONObject(response);
			JSONArray detailArray = responseObj.getJSONArray("incomeList");
			for (int i = 0; i < detailArray.length(); i++) {
				JSONObject detailObj = (JSONObject) detailArray.opt(i);
				NoticeItem tmp = new NoticeItem();
				tmp.title = detailObj.getString("orderCode");
				tmp.content = detailObj.getString("createTime");
				tmp.date = detailObj.getString("amount");
				tmp.status = detailObj.getString("allowCancel");
				tmp.remark = detailObj.getString("orderStatus");
				details.add(tmp);
			}
			incomeList.details = details;
		} catch (JSONException jsone) {
			AppLogger.error("json parse err,", jsone);
			throw new ApiException(33, "E000");
		}
		return incomeList;
	}

	/**
	 * Reads result and, only when it equals "ERROR", the required reason. For any other result
	 * value, reason is not assigned here and keeps whatever SimpleResult starts with.
	 */
	public static SimpleResult parseSimpleResult(String response) throws ApiException {
		SimpleResult simpleResult = new SimpleResult();
		ErrorInfo errorInfo = checkErrorResponse(response);
		if (errorInfo != null) {
			throw new ApiException(1030, errorInfo.errCode);
		}
		try {
			JSONObject responseObj = new JSONObject(response);
			String tmpResult = responseObj.getString("result");
			simpleResult.result = tmpResult;
			if ("ERROR".equals(simpleResult.result)) {
				String tmpReason = responseObj.getString("reason");
				simpleResult.reason = tmpReason;
			}
		} catch (JSONException jsone) {
			AppLogger.error("json err,", jsone);
			throw new ApiException(33, "E000");
		}
		return simpleResult;
	}
	
	/**
	 * Builds TransDetail entries from sellList with this key mapping: amount to amount, createTime
	 * to cardNo, orderCode to transNo and orderStatus to transTime. All four keys are required in
	 * each element.
	 */
	public static TransDetailGroup parseSellList(String response) throws ApiException {
		TransDetailGroup transDetailGroup = new TransDetailGroup();
		ArrayList<TransDetail> details = new ArrayList<TransDetail>();
		ErrorInfo errorInfo = checkErrorResponse(response);
		if (errorInfo != null) {
			throw new ApiException(1040, errorInfo.errCode);
		}
		try {
			JSONObject responseObj = new JSONObject(response);
			JSONArray detailArray = responseObj.getJSONArray("sellList");
			for (int i = 0; i < detailArray.length(); i++) {
				JSONObject detailObj = (JSONObject) detailArray.opt(i);
				TransDetail tmp = new TransDetail();
				tmp.amount = detailObj.getString("amount");
				tmp.cardNo = detailObj.getString("createTime");
				tmp.transNo = detailObj.getString("orderCode");
				tmp.transTime = detailObj.getString("orderStatus");	
				details.add(tmp);
			}
			transDetailGroup.details = details;
		} catch (JSONException jsone) {
			AppLogger.error("json err,", jsone);
			throw new ApiException(33, "E000");
		}
		return transDetailGroup;
	}

	/**
	 * Collects the incomeAmount and incomeDate pairs of the userprofitlist array into ProfitItem
	 * entries, keeping the server's order.
	 */
	public static ItemGroupList parseProfitList(String response) throws ApiException {
		ItemGroupList profitList = new ItemGroupList();
		ArrayList<ProfitItem> items = new ArrayList<ProfitItem>();
		ErrorInfo errorInfo = checkErrorResponse(response);
		if (errorInfo != null) {
			throw new ApiException(1042, errorInfo.errCode);
		}
		try {
			JSONObject responseObj = new JSONObject(response);
			JSONArray itemArray = responseObj.getJSONArray("userprofitlist");
			for (int i = 0; i < itemArray.length(); i++) {
				JSONObject detailObj = (JSONObject) itemArray.opt(i);
				ProfitItem tmp = new ProfitItem();
				tmp.amount = detailObj.getString("incomeAmount");
				tmp.date = detailObj.getString("incomeDate");
				items.add(tmp);
			}
			profitList.items = items;
		} catch (JSONException jsone) {
			AppLogger.error("json err,", jsone);
			throw new ApiException(33, "E000");
		}
		return profitList;
	}

	/**
	 * Reads the same {result, reason} shape as parseSimpleResult and stores it as the code and
	 * desc of a CodeInfo. It shares error number 1042 with parseProfitList and the two methods
	 * below.
	 */
	public static CodeInfo parseResultStatus(String response) throws ApiException {
		CodeInfo resultStatus = new CodeInfo();
		ErrorInfo errorInfo = checkErrorResponse(response);
		if (errorInfo != null) {
			throw new ApiException(1042, errorInfo.errCode);
		}
		try {
			JSONObject responseObj = new JSONObject(response);
			String tmpResult = responseObj.getString("result");
			resultStatus.code = tmpResult;
			if ("ERROR".equals(resultStatus.code)) {
				String tmpReason = responseObj.getString("reason");
				resultStatus.desc = tmpReason;
			}
		} catch (JSONException jsone) {
			AppLogger.error("json err,", jsone);
			throw new ApiException(33, "E000");
		}
		return resultStatus;
	}
	
	/**
	 * result goes to versionCode and autoStatus to downloadUrl. Both are required even when result
	 * is "ERROR", and only then is reason read into versionName. For example
	 * {"result":"OK","autoStatus":"1"} gives versionCode "OK", downloadUrl "1" and no versionName.
	 */
	public static VersionInfo parseResultAutoStatus(String response) throws ApiException {
		VersionInfo resultStatus = new VersionInfo();
		ErrorInfo errorInfo = checkErrorResponse(response);
		if (errorInfo != null) {
			throw new ApiException(1042, errorInfo.errCode);
		}
		try {
			JSONObject responseObj = new JSONObject(response);
			
			resultStatus.versionCode = responseObj.getString("result");
			resultStatus.downloadUrl = responseObj.getString("autoStatus");
			if ("ERROR".equals(resultStatus.versionCode)) {
				resultStatus.versionName = responseObj.getString("reason");
			}
		} catch (JSONException jsone) {
			AppLogger.error("json err,", jsone);
			throw new ApiException(33, "E000");
		}
		return resultStatus;
	}

	/**
	 * title holds result and content holds reason, and reason is read only when result is exactly
	 * "ERROR".
	 */
	public static Message2 parseResultReason(String response) throws ApiException {
		Message2 resultStatus = new Message2();
		ErrorInfo errorInfo = checkErrorResponse(response);
		if (errorInfo != null) {
			throw new ApiException(1042, errorInfo.errCode);
		}
		try {
			JSONObject responseObj = new JSONObject(response);
			String tmpResult = responseObj.getString("result");
			resultStatus.title = tmpResult;
			if (resultStatus.title.equals("ERROR")) {
				String tmpReason = responseObj.getString("reason");
				resultStatus.content = tmpReason;
			}
		} catch (JSONException jsone) {
			AppLogger.error("json err,", jsone);
			throw new ApiException(33, "E000");
		}
		return resultStatus;
	}
	

	/**
	 * Unlike most methods here, the catch takes any Exception, so any failure while reading the
	 * two required keys ends as "E000".
	 */
	public static BalanceInfo parseBalanceInfo(String response) throws ApiException {
		BalanceInfo info = new BalanceInfo();
		ErrorInfo errorInfo = checkErrorResponse(response);
		if (errorInfo != null) {
			throw new ApiException(1074, errorInfo.errCode);
		}
		try {
			JSONObject responseObj = new JSONObject(response);
			String tmpResult = responseObj.getString("availableTransitBalance");
			info.availableTransitBalance = tmpResult;
			String tmpTime = responseObj.getString("earningsTime");
			info.earningsTime = tmpTime;
		} catch (Exception jsone) {
			AppLogger.error("json err,", jsone);
			throw new ApiException(33, "E000");
		}
		return info;
	}
	
	/**
	 * accountTime is stored in productName and investAmount in productCode; both keys are
	 * required.
	 */
	public static ProductInfo parseInvestInfo(String response) throws ApiException {
		ProductInfo investInfo = new ProductInfo();
		ErrorInfo errorInfo = checkErrorResponse(response);
		if (errorInfo != null) {
			throw new ApiException(1076, errorInfo.errCode);
		}
		try {
			JSONObject responseObj = new JSONObject(response);
			String tmpResult = responseObj.getString("accountTime");
			investInfo.productName = tmpResult;
			String tmpTime = responseObj.getString("investAmount");
			investInfo.productCode = tmpTime;
		} catch (Exception jsone) {
			AppLogger.error("json err,", jsone);
			throw new ApiException(33, "E000");
		}
		return investInfo;
	}

	/**
	 * Every key is read with optString, so a reply that lacks them gives empty strings rather than
	 * an error. posCati and shopNo are filled only when resultCode is "00" and a result object is
	 * present; otherwise they stay unset.
	 */
	public static PosInitResult parsePosPayResult(String response) throws ApiException {
		PosInitResult posTmpResult = new PosInitResult();
		ErrorInfo errorInfo = checkErrorResponse(response);
		if (errorInfo != null) {
			throw new ApiException(1360, errorInfo.errCode);
		}
		try {
			JSONObject responseObj = new JSONObject(response);
			posTmpResult.status = responseObj.optString("resultCode");
			posTmpResult.message = responseObj.optString("resultMsg");
			if ("00".equals(posTmpResult.status)) {
				JSONObject result = responseObj.optJSONObject("result");
				if (result != null) {
					posTmpResult.posCati = result.optString("posCati");
					posTmpResult.shopNo = result.optString("shopNo");
				}
			}
		} catch (Exception jsone) {
			AppLogger.error("json err,", jsone);
			throw new ApiException(33, "E000");
		}
		return posTmpResult;
	}
	
	/**
	 * status and message come from resultCode and resultMsg. Once status is "00", the result
	 * object is required and supplies externalId as retrievalReferenceNumber, responseCode as
	 * code, TLV as tlv, settleData as transSource, and exCode. For any other status those five
	 * fields stay unset, and the caller has only status and message.
	 */
	public static PayResult parsePayResult(String response) throws ApiException {
		PayResult tmpResult = new PayResult();
		ErrorInfo errorInfo = checkErrorResponse(response);
		if (errorInfo != null) {
			throw new ApiException(1360, errorInfo.errCode);
		}
		try {
			JSONObject responseObj = new JSONObject(response);
			tmpResult.status = responseObj.optString("resultCode");
			tmpResult.message = responseObj.optString("resultMsg");
			if ("00".equals(tmpResult.status)) {
				JSONObject result = responseObj.getJSONObject("result");
				tmpResult.retrievalReferenceNumber = result.optString("externalId");
				tmpResult.code = result.optString("responseCode");
				tmpResult.tlv = result.optString("TLV");
				tmpResult.transSource = result.optString("settleData");
				tmpResult.exCode = result.optString("exCode");
			}
		} catch (Exception jsone) {
			AppLogger.error("json err,", jsone);
			throw new ApiException(33, "E000");
		}
		return tmpResult;
	}
	
	/**
	 * Builds a lookup from exceptionCode to klbReqMsg out of the result array. It skips
	 * checkErrorResponse and goes by resultCode alone.
	 */
	public static HashMap<String, String> parseErrorMessages(String response) throws ApiException {
		HashMap<String, String> errorMessageMap = new HashMap<String, String>();
		String message2 = "";
		try {
			JSONObject responseObj = new JSONObject(response);
			String returnCode = responseObj.optString("resultCode");
			message2 = returnCode;
			AppLogger.info("returncode"+returnCode);
			// This ApiException is thrown inside the try, so the catch below rethrows a fresh one.
			// The new one still carries returnCode, because message2 already holds it.
			if(!"00".equals(returnCode)){
				throw new ApiException(33, returnCode);
			}
			JSONArray array = responseObj.getJSONArray("result");
			for (int k = 0; k < array.length(); k++) {
				JSONObject detailObj = (JSONObject) array.opt(k);
				String msgCode = detailObj.optString("exceptionCode");
				String context = detailObj.optString("klbReqMsg");
				// An entry with an empty code or message is logged with its index and skipped. A
				// repeated code replaces the earlier message, since HashMap.put keeps the last
				// value.
				if(TextUtils.isEmpty(msgCode)||TextUtils.isEmpty(context)){
					AppLogger.info("trans errmsg one is null--" + k);
				}else{
					errorMessageMap.put(msgCode, context);
				}
			}
		} catch (Exception ex) {
			// message2 is still "" when the text failed to parse as JSON, so such failures surface
			// with an empty code string.
			AppLogger.error("parseTransErrMsg err--" + ex);
			throw new ApiException(33, message2);
		}
		return errorMessageMap;
	}
	
	/**
	 * Parses a fee change reply. The error flag records whether the failure was a resultCode other
	 * than "00", so the catch can pass that code on; any other exception reports "E00".
	 */
	public static ChangeFeeResult parseFeeResult(String response) throws ApiException {
		ChangeFeeResult tmpResult = new ChangeFeeResult();
		String resultCode = "";
		boolean error = false;
		try {
			JSONObject responseObj = new JSONObject(response);
			String returnCode = responseObj.optString("resultCode");
			resultCode = returnCode;
			if(!"00".equals(returnCode)){
				error = true;
				throw new ApiException(33, returnCode);
			}
			JSONObject result = responseObj.getJSONObject("result");
			String feeRule = result.optString("feeRule");
			tmpResult.title = result.optString("handlerResult");
			tmpResult.remark = result.optString("handlerMeg");
			// The audit details, the fee rule and the MCC list are read only when handlerResult is
			// "SUCCESS"; for any other value only title and remark are filled. Any exception in
			// this block, such as one from an absent agentMccBeans array, ends as "E00".
			if("SUCCESS".equals(tmpResult.title)){
				JSONObject auditjb = result.optJSONObject("feeAuditBean");
				tmpResult.code = auditjb.optString("auditStatus");
				tmpResult.auditMessage = auditjb.optString("auditMeg");
				tmpResult.auditCount = auditjb.optDouble("auditCount");
				AppLogger.info("feeResult.auditCount---"+tmpResult.auditCount);
				// feeModel is true only for the exact string "SINGLE". Any other value gives
				// false, including an absent feeRule, which reads as "".
				if("SINGLE".equals(feeRule)){
					tmpResult.feeModel = true;
				}else{
					tmpResult.feeModel = false;
				}
				
				JSONArray array = result.getJSONArray("agentMccBeans");
				for (int k = 0; k < array.length(); k++) {
					JSONObject detailObj = (JSONObject) array.opt(k);
					FeeAgentMcc mcc = new FeeAgentMcc();
					mcc.title = detailObj.optString("feeName");
					mcc.content = detailObj.optString("mcc");
					
					// custSupportFee is likewise true only for "Y"; "y", "N" and an absent key all
					// give false.
					if("Y".equals(detailObj.optString("isCustSuportFee"))){
						mcc.custSupportFee = true;
					}else{
						mcc.custSupportFee = false;
					}
					tmpResult.resultList.add(mcc);
				}
			}
		} catch (Exception ex) {
			AppLogger.error("parseTransErrMsg err--" + ex);
			if(error){
				throw new ApiException(33, resultCode);
			}else{
				throw new ApiException(33, "E00");
			}
			
		}
		return tmpResult;
	}

	/**
	 * Reads the same reply layout as parseFeeResult, so it delegates.
	 */
	public static ChangeFeeResult parseChangeFeeResult(String response) throws ApiException {
		return parseFeeResult(response);
	}
	
	/**
	 * Reduces a handler reply to one string. For resultCode "00" it returns "00" when handlerCode
	 * is "0" and handlerMeg otherwise. For "E0" it returns "E0", and for any other code it returns
	 * the code joined to resultMsg, so "05" with "timeout" gives "05timeout". Any exception
	 * becomes ApiException "E00".
	 */
	public static String parseHandlerMessage(String response) throws ApiException {
		String message = "";
		try {
			JSONObject responseObj = new JSONObject(response);
			String returnCode = responseObj.optString("resultCode");
			String resultMsg = responseObj.optString("resultMsg");
			message = returnCode;
			if("00".equals(returnCode)){
				JSONObject result = responseObj.getJSONObject("result");
				String handlerCode = result.optString("handlerCode");
				message = result.optString("handlerMeg");
				if("0".equals(handlerCode)){
					message = "00";
				}
			}else if(!"E0".equals(returnCode)){
				message = returnCode + resultMsg;
			}
		} catch (Exception ex) {
			throw new ApiException(33, "E00");
			
		}
		return message;
	}
	
	/**
	 * Reads withdrawal account data from result.withdrawAccountInfoBean. optInt gives 0 and
	 * optDouble gives NaN for absent amounts, so missing numbers are not errors.
	 */
	public static MainResult parseWithdrawInfo(String response) throws ApiException {
		MainResult tmpResult = new MainResult();
		String message2 = "";
		try {
			JSONObject responseObj = new JSONObject(response);
			String returnCode = responseObj.optString("resultCode");
			message2 = returnCode;
			if(!"00".equals(returnCode)){
				throw new ApiException(33, returnCode);
			}
			JSONObject result = responseObj.optJSONObject("result");
			tmpResult.remark = result.optString("handlerCode");
			JSONObject bonjb = result.optJSONObject("withdrawAccountInfoBean");
			tmpResult.accountAmount = bonjb.optInt("balance");
			tmpResult.availableCash = bonjb.optInt("withDrawBalance");
			tmpResult.dayRemainingSum = bonjb.optInt("remainBalance");
			tmpResult.shopName = bonjb.optString("customerName");
			tmpResult.balance = bonjb.optDouble("todayTranSumAmount");
		} catch (Exception ex) {
			AppLogger.error("parseTransErrMsg err--" + ex);
			// Only the "E0" code reaches the caller as it is. Any other non-"00" code thrown
			// above, and any parse failure, is reported as "E00"; for example, resultCode "01"
			// reaches the caller as "E00".
			if("E0".equals(message2)){
				throw new ApiException(33, message2);
			}else{
				throw new ApiException(33, "E00");
			}
			
		}
		return tmpResult;
	}

	/**
	 * On "00" the handlerCode and handlerMeg strings are stored in the username and password slots
	 * of a LoginInfo. A non-"00" code is thrown inside the try, so the catch decides the final
	 * code: "E0" is kept and every other case becomes "E00".
	 */
	public static LoginInfo parseHandlerResult(String response) throws ApiException {
		LoginInfo loginInfo = new LoginInfo();
		String message = "";
		try {
			JSONObject responseObj = new JSONObject(response);
			String returnCode = responseObj.optString("resultCode");
			message = returnCode;
			if("00".equals(returnCode)){
				JSONObject result = responseObj.optJSONObject("result");
				String handlerCode = result.optString("handlerCode");
				String handlerMeg = result.optString("handlerMeg");
				loginInfo.username = handlerCode;
				loginInfo.password = handlerMeg;
			}else{
				throw new ApiException(33, message);
			}
		} catch (Exception ex) {
			if("E0".equals(message)){
				throw new ApiException(33, message);
			}else{
				throw new ApiException(33, "E00");
			}
		}
		return loginInfo;
	}

	/**
	 * Delegates to parseHandlerResult, which reads the same reply layout.
	 */
	public static LoginInfo parseLoginInfo(String response) throws ApiException {
		return parseHandlerResult(response);
	}

	/**
	 * Copies the transfer quote from result, reading amounts with optDouble, so an absent amount
	 * reads as NaN. The non-"00" ApiException is thrown inside the try, so the catch replaces it
	 * and callers see "E00" whatever the server code was.
	 */
	public static SendResult parseTransferInfo(String response) throws ApiException {
		SendResult address = new SendResult();
		
		try {
			JSONObject responseObj = new JSONObject(response);
			String returnCode = responseObj.optString("resultCode");
			if(!"00".equals(returnCode)){
				throw new ApiException(33, returnCode);
			}
			JSONObject result = responseObj.optJSONObject("result");
			address.cardNum = result.optString("bankAccountNo");
			address.cashWithdrawal = result.optDouble("transAmount");
			address.dayRemainingSum = result.optDouble("daywdrAmount");
			address.name = result.optString("bankAccountName");
			address.paymentDate = result.optString("hours");
			address.transFee = result.optDouble("transFee");
			address.state = result.optString("handlerCode");
			address.balance = result.optDouble("factAmount");
			address.message = result.optString("handlerMeg");
		} catch (Exception ex) {
			AppLogger.error("parseTransErrMsg err--" + ex);
			throw new ApiException(33, "E00");
		}
		return address;
	}
	
	/**
	 * code always takes resultCode, even when it is not "00", and name takes result.flag. This
	 * method reports failure with error number 32 rather than the 33 used by the other methods in
	 * this class.
	 */
	public static CodePair parseResultFlag(String response) throws ApiException {
		CodePair codePair = new CodePair();
		try {
			JSONObject responseObj = new JSONObject(response);
			String returnCode = responseObj.optString("resultCode");
			codePair.code = returnCode;
			JSONObject result = responseObj.optJSONObject("result");
			String flag = result.optString("flag");
			codePair.name = flag;
		} catch (Exception ex) {
			throw new ApiException(32, "E00");
		}
		return codePair;
	}

	/**
	 * Reads the same layout as parseResultFlag.
	 */
	public static CodePair parseOrderStatus(String response) throws ApiException {
		return parseResultFlag(response);
	}
	
	/**
	 * Reads one page of orders without throwing: on any exception the object is returned with
	 * whatever was filled before it. groupName holds resultCode. On "00", groupRemark, groupType
	 * and groupStatus hold showCount, totalPage and totalResult, and items holds the rows;
	 * otherwise groupCode holds resultMsg.
	 */
	public static ConfigGroup parseOrderPage(String response) {
		ConfigGroup tmpResult = new ConfigGroup();
		ArrayList<ConfigItem> items = new ArrayList<ConfigItem>();
		try {
			JSONObject responseObj = new JSONObject(response);
			String returnCode = responseObj.optString("resultCode");
			tmpResult.groupName = returnCode;
			if("00".equals(returnCode)){
				JSONObject result = responseObj.optJSONObject("result");
				tmpResult.groupRemark = result.optString("showCount");
				tmpResult.groupType = result.optString("totalPage");
				tmpResult.groupStatus = result.optString("totalResult");
				JSONArray array = result.getJSONArray("object");
				for(int i = 0;i < array.length(); i++){
					JSONObject item = (JSONObject) array.opt(i);
					ConfigItem tmp = new ConfigItem();
					// Each row maps id to itemName, amount to itemCode, status to itemRemark and
					// transDate to itemValue.
					tmp.itemName = item.optString("id");
					tmp.itemCode = item.optString("amount");
					tmp.itemRemark = item.optString("status");
					tmp.itemValue = item.optString("transDate");
					items.add(tmp);
				}
				// items is assigned only after the loop completes, so if a row fails, the returned
				// object holds no partial list.
				tmpResult.items = items;
			}else{
				tmpResult.groupCode = responseObj.optString("resultMsg");
			}
		} catch (Exception ex) {
			AppLogger.error("paraseSelfHelpOrderResult--err="+ ex);
		}
		return tmpResult;
	}
	
	/**
	 * Never throws: a parse failure is logged and the partly filled detail is returned. The outer
	 * resultCode decides whether result is read at all. The result object carries its own
	 * resultCode and resultMsg, which are kept apart in detailResultCode and detailResultMsg.
	 */
	public static OrderDetail parseOrderDetail(String response) {
		OrderDetail tmpResult = new OrderDetail();
		try {
			JSONObject responseObj = new JSONObject(response);
			tmpResult.resultCode = responseObj.optString("resultCode");
			if("00".equals(tmpResult.resultCode)){
				JSONObject result = responseObj.optJSONObject("result");
				tmpResult.amount = result.optString("amount");
				tmpResult.completeDate = result.optString("completeDate");
				tmpResult.payStatus = result.optString("payStatus");
				tmpResult.minute = result.optString("minute");
				tmpResult.payDate = result.optString("payDate");
				tmpResult.arrivalAmount = result.optString("receiveAmount");
				tmpResult.detailResultCode = result.optString("resultCode");
				tmpResult.detailResultMsg = result.optString("resultMsg");
				tmpResult.status = result.optString("status");
				tmpResult.transDate = result.optString("transDate");
				tmpResult.fee = result.optString("transFee");
				tmpResult.creditDate = result.optString("creditDate");
				tmpResult.riskDate = result.optString("riskDate");
				// isCredit and isRisk are kept as the server's raw strings in accounted and
				// riskTriggered, not converted to booleans.
				tmpResult.accounted = result.optString("isCredit");
				tmpResult.riskTriggered = result.optString("isRisk");
				tmpResult.launchRemark = result.optString("launchRemark");
				tmpResult.expectedPayTime = result.optString("expectedPayTime");
				tmpResult.confirmRemark = result.optString("confirmRemark");
				tmpResult.payRemark = result.optString("payRemark");
				tmpResult.refundRemark = result.optString("refundRemark");
				tmpResult.failReason = result.optString("failReason");
				tmpResult.failRemark = result.optString("failRemark");
			}else{
				// resultMsg is read only on failure; on success it is not set here.
				tmpResult.resultMsg = responseObj.optString("resultMsg");
			}
		} catch (Exception ex) {
			AppLogger.error("paraseSelfHelpOrderDetailedBean--ERR=="+ ex);
		}
		return tmpResult;
	}
	
	/**
	 * groupCode holds resultCode. On "00", groupName takes bathNo, and the options come from an
	 * array also named result, nested inside the outer result object. Each option maps imgPath to
	 * optionValue, url to optionUnit and id to optionName.
	 */
	public static ProductGroup parseImagePathResult(String response) {
		ProductGroup tmpResult = new ProductGroup();
		List<ProductOption> options = new ArrayList<ProductOption>();
		try {
			JSONObject responseObj = new JSONObject(response);
			String resultCode = responseObj.optString("resultCode");
			tmpResult.groupCode = resultCode;
			if("00".equals(resultCode)){
				JSONObject result = responseObj.optJSONObject("result");
				String bathNo = result.optString("bathNo");
				tmpResult.groupName = bathNo;
				JSONArray array = result.optJSONArray("result");
				for(int i = 0;i < array.length(); i++){
					JSONObject item = (JSONObject) array.opt(i);
					ProductOption opt = new ProductOption();
					opt.optionValue = item.optString("imgPath");
					opt.optionUnit = item.optString("url");
					opt.optionName = item.optString("id");
					options.add(opt);
				}
				tmpResult.options = options;
			}
		} catch (Exception ex) {
			AppLogger.error("parseImagePathResult--err" + ex);
		}
		return tmpResult;
	}

	/**
	 * Banner replies share the image path layout.
	 */
	public static ProductGroup parseBannerList(String response) {
		return parseImagePathResult(response);
	}
	
	/**
	 * groupNo takes resultCode, read with getString, so a reply without it fails at once and an
	 * empty SignGroup is returned after logging. On "00", groupDate holds currentPage and each
	 * entry maps answer, createTime, filePath and description to signNo, signName, signDate and
	 * signStatus. Otherwise groupName holds resultMsg.
	 */
	public static SignGroup parseHelpCenterResult(String response) {
		SignGroup signGroup = new SignGroup();
		List<SignInfo> signInfos = new ArrayList<SignInfo>();
		try {
			JSONObject responseObj = new JSONObject(response);
			String resultCode = responseObj.getString("resultCode");
			signGroup.groupNo = resultCode;
			if("00".equals(resultCode)){
				JSONObject result = responseObj.getJSONObject("result");
				String currentPage = result.optString("currentPage");
				signGroup.groupDate = currentPage;
				JSONArray array = result.optJSONArray("object");
				for(int i = 0;i < array.length(); i++){
					SignInfo signinfo = new SignInfo();
					JSONObject item = (JSONObject) array.opt(i);
					signinfo.signNo = item.optString("answer");
					signinfo.signName = item.optString("createTime");
					signinfo.signDate = item.optString("filePath");
					signinfo.signStatus = item.optString("description");
					signInfos.add(signinfo);
				}
				signGroup.signs = signInfos;
			}else{
				signGroup.groupName = responseObj.optString("resultMsg");
			}
		} catch (Exception ex) {
			AppLogger.error("paraseHelpCenterResult----err==" + ex);
		}
		return signGroup;
	}
	
	/**
	 * Same paging layout as parseOrderPage: shopNo is resultCode, address is showCount, totalPage is
	 * totalPage, status is totalResult. shopName holds resultMsg on failure.
	 */
	public static ShopInfo parseRemitPage(String response) {
		ShopInfo tmpResult = new ShopInfo();
		ArrayList<PayOrderItem> items = new ArrayList<PayOrderItem>();
		try {
			JSONObject responseObj = new JSONObject(response);
			String returnCode = responseObj.optString("resultCode");
			tmpResult.shopNo = returnCode;
			if("00".equals(returnCode)){
				JSONObject result = responseObj.optJSONObject("result");
				tmpResult.address = result.optString("showCount");
				tmpResult.totalPage = result.optString("totalPage");
				tmpResult.status = result.optString("totalResult");
				JSONArray array = result.getJSONArray("object");
				for(int i = 0;i < array.length(); i++){
					JSONObject item = (JSONObject) array.opt(i);
					PayOrderItem tmp = new PayOrderItem();
					// Each row maps bankAccountNo to cardNum, failReason to reason, lastUpdateDate
					// to time, remitAmount to amount and remitBillStatus to state.
					tmp.cardNum = item.optString("bankAccountNo");
					tmp.reason = item.optString("failReason");
					tmp.time = item.optString("lastUpdateDate");
					tmp.amount = item.optString("remitAmount");
					tmp.state = item.optString("remitBillStatus");
					items.add(tmp);
				}
				tmpResult.items = items;
			}else{
				tmpResult.shopName = responseObj.optString("resultMsg");
			}
		} catch (Exception ex) {
			AppLogger.error("paraseSelfHelpOrderResult--err="+ ex);
		}
		return tmpResult;
	}

	/**
	 * Pay order pages share the remit page layout.
	 */
	public static ShopInfo parsePayOrderPage(String response) {
		return parseRemitPage(response);
	}
	
	/**
	 * code and message are set from resultCode and resultMsg first, so they are present even when
	 * reading result fails later. The remaining fields come from the result object only on "00",
	 * with bankCard stored as cardNum and context as describe.
	 */
	public static CustomerState parseCustomerState(String response) {
		CustomerState event  = new CustomerState();
		try {
			JSONObject responseObj = new JSONObject(response);
			String resultCode = responseObj.optString("resultCode");
			String resultMsg = responseObj.optString("resultMsg");
			event.code = resultCode;
			event.message = resultMsg;
			if("00".equals(resultCode)){
				JSONObject result = responseObj.getJSONObject("result");
				event.bankAccountName = result.optString("bankAccountName");
				event.cardNum = result.optString("bankCard");
				event.cardType = result.optString("cardType");
				event.bankCode = result.optString("bankCode");
				event.creditCheckInfo = result.optString("creditCheckInfo");
				event.creditStatus = result.optString("creditStatus");
				event.describe = result.optString("context");
			}
		} catch (Exception ex) {
			AppLogger.error("paraseRzCustermerStateVo---err==" + ex);
		}
		return event;
	}

	/**
	 * Reads the same layout as parseCustomerState.
	 */
	public static CustomerState parseRaiseInfo(String response) {
		return parseCustomerState(response);
	}
	
	/**
	 * Reads one string from result under the key the caller passes as dataKey, storing resultCode,
	 * resultMsg and that value in key, value and extra. An absent dataKey gives "" in extra; a
	 * failure is logged and the partly filled object returned.
	 */
	public static ConfigInfo parseCurrencyResult(String response, String dataKey) {
		ConfigInfo result = new ConfigInfo();
		try {
			JSONObject responseObj = new JSONObject(response);
			String resultCode = responseObj.optString("resultCode");
			String resultMsg = responseObj.optString("resultMsg");
			result.key = resultCode;
			result.value = resultMsg;
			if("00".equals(resultCode)){
				JSONObject data = responseObj.getJSONObject("result");
				String imagePath = data.optString(dataKey);
				result.extra = imagePath;
			}
		} catch (Exception ex) {
			AppLogger.error("CurrencyResult---err==" + ex);
		}
		return result;
	}
	
	/**
	 * Reads a sign picture body from the stream; a null stream throws "E000" at once.
	 */
	public static ImageHolder parseSignImage(InputStream is) throws ApiException {
		ImageHolder imageHolder = new ImageHolder();
		if (is == null) {
			throw new ApiException(33, "E000");
		}
		try {
			byte[] data = DataUtils.readBytes(is);
			AppLogger.info("imagedata size:" + (data != null ? data.length : 0));
			// Bodies shorter than 50 bytes are taken as a text reply rather than an image: the
			// text goes into url and bitmap stays null. A 20 byte body is treated as text, and a
			// 5000 byte body goes to the decoder. new String(data) uses the platform default
			// charset.
			if (data.length < 50) {
				String returnMessage = new String(data);
				imageHolder.url = returnMessage;
				imageHolder.bitmap = null;
				
			} else {
				Bitmap mapData = null;
				mapData = null;
				Options options = new Options();
				// decodeByteArray returns null for bytes it cannot decode, yet url is still set to
				// "succ". Callers therefore check bitmap, not url, for a usable image.
				mapData = BitmapFactory.decodeByteArray(data, 0, data.length, options);
				imageHolder.bitmap = mapData;
				imageHolder.url = "succ";
			}
		} catch (Exception ex) {
			AppLogger.error("sign pic parse failed:", ex);
			throw new ApiException(33, "E000");
		}
		return imageHolder;
	}

	/**
	 * For a reply read one byte per char (ISO-8859-1), so that picture bytes come through.
	 */
	public static ImageHolder parseSignPic(String response) throws ApiException {
		return parseSignImage(new ByteArrayInputStream(response.getBytes(Charset.forName("ISO-8859-1"))));
	}

	/**
	 * Maps each bank to a NamePair of bankName and bankCode, keyed by its position in the result
	 * array starting at 0. Both the errCode check and a non-"00" code throw 1096, the first with
	 * errCode and the second with resultMsg.
	 */
	public static HashMap<Integer, NamePair> parseBankList(String response) throws ApiException {
		HashMap<Integer, NamePair> result = new HashMap<Integer, NamePair>();
		try {
			ErrorInfo errorInfo = checkErrorResponse(response);
			if (errorInfo != null) {
				throw new ApiException(1096, errorInfo.errCode);
			}
			JSONObject responseObj = new JSONObject(response);
			String resultCode = responseObj.getString("resultCode");
			if (!"00".equals(resultCode)) {
				String message = responseObj.getString("resultMsg");
				throw new ApiException(1096, message);
			}
			JSONArray tmpArray = responseObj.getJSONArray("result");
			for (int i = 0; i < tmpArray.length(); i++) {
				JSONObject singleObj = (JSONObject) tmpArray.opt(i);
				NamePair singleAddr = new NamePair(singleObj.getString("bankName"), singleObj.getString("bankCode"));
				result.put(i, singleAddr);
			}
		} catch (ApiException apie) {
			throw apie;
		} catch (Exception jsone) {
			AppLogger.error("json parse err,", jsone);
			throw new ApiException(33, "E000");
		}
		return result;
	}
	
	/**
	 * Returns resultMsg on "00" and throws 1088 with resultMsg otherwise. When the reply holds
	 * errCode, the JSON is not read and the method returns null without throwing.
	 */
	public static String parseResultMessage(String response) throws ApiException {
		String result = null;
		ErrorInfo errorInfo = checkErrorResponse(response);
		if (errorInfo == null) {
			try {
				JSONObject loginObj = new JSONObject(response);
				String resultCode = loginObj.getString("resultCode");
				if (!"00".equals(resultCode)) {
					String message = loginObj.getString("resultMsg");
					throw new ApiException(1088, message);
				}
				result = loginObj.getString("resultMsg");
			} catch (JSONException jsone) {
				AppLogger.error("json parse err,", jsone);
				throw new ApiException(33, "E000");
			}
		}
		return result;
	}

	/**
	 * Besides returning the filled AuthInfo on success, returns null in two cases. One is a reply
	 * holding errCode; the other is a missing key in result, since that JSONException is only
	 * logged. A non-"00" resultCode throws 1088 with resultMsg, and all eight fields of result are
	 * required.
	 */
	public static AuthInfo parseIdentityInfo(String response) throws ApiException {
		AuthInfo result = null;
		ErrorInfo errorInfo = checkErrorResponse(response);
		if (errorInfo == null) {
			try {
				JSONObject loginObj = new JSONObject(response);
				String resultCode = loginObj.getString("resultCode");
				if (!"00".equals(resultCode)) {
					String message = loginObj.getString("resultMsg");
					throw new ApiException(1088, message);
				}
				AuthInfo info = new AuthInfo();
				JSONObject resultObj = loginObj.getJSONObject("result");
				info.idCardNo = resultObj.getString("IDCard");
				info.name = resultObj.getString("bankAccountName");
				info.bankCode = resultObj.getString("bankCode");
				info.authStatus = resultObj.getString("checkStatus");
				info.creditStatus = resultObj.getString("creditStatus");
				info.bankCardNo = resultObj.getString("debitCardNo");
				info.deditStatus = resultObj.getString("debitStatus");
				info.phoneNo = resultObj.getString("phoneNo");
				result = info;
			} catch (JSONException jsone) {
				AppLogger.error("json parse err,", jsone);
			}
		}
		return result;
	}

	/**
	 * Reads the same layout as parseIdentityInfo.
	 */
	public static AuthInfo parseAuthInfo(String response) throws ApiException {
		return parseIdentityInfo(response);
	}

	/**
	 * resultCode goes to terminalCode, resultMsg to merchantNo, and result, read as text, to sn.
	 * The keys are read in that order, so a missing one leaves it and all later fields unset.
	 */
	public static Terminal parseVerifyAuthResult(String response) {
		Terminal result = new Terminal();
		try {
			JSONObject resultObj = new JSONObject(response);
			result.terminalCode = resultObj.getString("resultCode");
			result.merchantNo = resultObj.getString("resultMsg");
			result.sn = resultObj.getString("result");
		} catch (JSONException jsone) {
			jsone.printStackTrace();
			AppLogger.error("verify auth json parse err,", jsone);
		}
		return result;
	}

	/**
	 * Reads the same layout as parseVerifyAuthResult.
	 */
	public static Terminal parseDeditAuth(String response) {
		return parseVerifyAuthResult(response);
	}

	/**
	 * Keeps only resultCode, as terminalCode, and resultMsg, as sn; both default to "".
	 */
	public static TerminalInfo parseCurrencyBase(String response) {
		TerminalInfo result = new TerminalInfo();
		try {
			JSONObject resultObj = new JSONObject(response);
			String resultCode = resultObj.optString("resultCode");
			String resultMsg = resultObj.optString("resultMsg");
			result.terminalCode = resultCode;
			result.sn = resultMsg;
		} catch (Exception ex) {
			AppLogger.error("CurrencyResult---err==" + ex);
		}
		return result;
	}

	/**
	 * Reads the same layout as parseCurrencyBase.
	 */
	public static TerminalInfo parseCreditPass(String response) {
		return parseCurrencyBase(response);
	}

	/**
	 * For "00" the data wrapper is always attached, but items is set only when result.products is
	 * present. optString returns an array's JSON text, so an empty array "[]" still counts as
	 * present and yields an empty list. For any other code, code and message come from resultCode
	 * and resultMsg and data stays unset.
	 */
	public static ProductsResult parseProductsResult(String response) throws ApiException {
		try {
			ErrorInfo errorInfo = checkErrorResponse(response);
			if (errorInfo != null) {
				throw new ApiException(33, errorInfo.errCode);
			}
			ProductsResult result = new ProductsResult();
			JSONObject resultObj = new JSONObject(response);
			String resultCode = resultObj.getString("resultCode");
			if("00".equals(resultCode)) {
				ProductsResult.ProductsWrapper wrapper = new ProductsResult.ProductsWrapper();
				JSONObject arrObj = resultObj.getJSONObject("result");
				if (!TextUtils.isEmpty(arrObj.optString("products").toString())) {
					JSONArray unitArray = arrObj.getJSONArray("products");
					List<ProductsResult.ProductItem> items = new ArrayList<ProductsResult.ProductItem>();
					for(int i = 0; i < unitArray.length(); i++) {
						ProductsResult.ProductItem item = new ProductsResult.ProductItem();
						JSONObject jsonObject = unitArray.getJSONObject(i);
						item.customerNo = jsonObject.getString("customerNo");
						item.customerProductStatus = jsonObject.getString("customerProductStatus");
						// limitAmount is stored as maxLimit, limitTime as outTime, lowestSettle as
						// minLimit and settleTime as debitTime. All eight keys are required in
						// each product.
						item.maxLimit = jsonObject.getString("limitAmount");
						item.outTime = jsonObject.getString("limitTime");
						item.minLimit = jsonObject.getString("lowestSettle");
						item.productName = jsonObject.getString("productName");
						item.productNo = jsonObject.getString("productNo");
						item.debitTime = jsonObject.getString("settleTime");
						items.add(item);
					}
					result.code = resultCode;
					result.data = wrapper;
					wrapper.items = items;
				}
				else {
					result.code = resultCode;
					result.data = wrapper;
				}
			}
			else {
				resultCode = resultObj.getString("resultCode");
				String message = resultObj.getString("resultMsg");
				result.code = resultCode;
				result.message = message;
			}
			return result;
		} catch (Exception jsone) {
			AppLogger.error("json parse err,", jsone);
			throw new ApiException(33, "E000");
		}
	}

	/**
	 * success goes to key and reason to label, both read with optString, so absent keys give "". A
	 * parse failure is logged and the empty KeyLabel returned.
	 */
	public static KeyLabel parseTYResult(String response){
		KeyLabel result = new KeyLabel();
		try {
			JSONObject responseObj = new JSONObject(response);
			String resultCode = responseObj.optString("success");
			String reason = responseObj.optString("reason");
			result.key = resultCode;
			result.label = reason;
		} catch (Exception ex) {
			AppLogger.error("paraTYResult\uff0d\uff0d\uff0derr==" + ex);
		}
		return result;
	}
	
	/**
	 * Reads a card lookup reply. success is stored as resultCode, and only the string "true" leads
	 * to splitting busData; for any other value, reason goes to message.
	 */
	public static ResponseCardInfoBean parseCardInfoResult(String response){
		ResponseCardInfoBean result = new ResponseCardInfoBean();
		try {
			JSONObject responseObj = new JSONObject(response);
			String success = responseObj.optString("success");
			result.resultCode = success;
			if("true".equals(success)){
				String bankData = responseObj.optString("busData");
				// busData is split on a literal "|": field 0 goes to cardType, field 1 to bankNo,
				// field 2 to bankName. For example, "a|b|c" gives bankNo "b" and bankName "c".
				String[] datas = bankData.split("\\|");
				result.cardType = datas[0];
				// With fewer than three fields the index throws. The catch logs it and returns the
				// object with resultCode "true" and only the earlier fields set.
				result.bankName = datas[2];
				result.bankNo = datas[1];
			}else{
				String reason = responseObj.optString("reason");
				result.message = reason;
			}
		} catch (Exception ex) {
			AppLogger.error("paraseResponseCardInfoBean---err==" + ex);
		}
		return result;
	}

	public static ResponseCardInfoBean parseCardInfo(String response) {
		return parseCardInfoResult(response);
	}

	/**
	 * {success, reason} as parseTYResult reads it: result is success ("true" when done), message is
	 * reason.
	 */
	public static ResultBean parseResult(String response){
		KeyLabel label = parseTYResult(response);
		ResultBean result = new ResultBean();
		result.result = label.key;
		result.message = label.label;
		return result;
	}
    
	/**
	 * Returns the server's error info when the response object carries an errCode.
	 * Throws when the response is neither a JSON object nor a JSON array.
	 */
	private static ErrorInfo checkErrorResponse(String response) throws ApiException {
		ErrorInfo errorInfo = null;
		try {
			JSONObject errorObj = new JSONObject(response);
			// When errCode is present, errMsg must be too. Without it, getString raises the
			// JSONException below, and since the text is an object and not an array, the method
			// throws "E000".
			if (errorObj.has("errCode")) {
				String tmpCode = errorObj.getString("errCode");
				String tmpMsg = errorObj.getString("errMsg");
				errorInfo = new ErrorInfo(tmpCode, tmpMsg);
			}
		} catch (JSONException jsone) {
			AppLogger.error("json err,", jsone);
			// A JSON array is accepted and gives null, so a caller that expects an object fails
			// later, in its own new JSONObject call.
			try {
				new JSONArray(response);
			} catch (JSONException jsone2) {
				AppLogger.error("json err,", jsone);
				throw new ApiException(33, "E000");
			}
		}
		return errorInfo;
	}
	
	/**
	 * On "00" returns the result array serialized back to JSON text; for any other code it returns
	 * the resultCode itself. Callers can tell the two apart by shape, such as "[{...}]" against
	 * "01". Every failure is reported as "E00".
	 */
	public static String parseDataString(String response) throws ApiException {
		String result = "";
		try {
			ErrorInfo errorInfo = checkErrorResponse(response);
			if (errorInfo != null) {
				throw new ApiException(33, errorInfo.errCode);
			}
			JSONObject responseObj = new JSONObject(response);
			String resultCode = responseObj.getString("resultCode");
			if("00".equals(resultCode)){
				JSONArray array = responseObj.getJSONArray("result");
				result = array.toString();
			}else{
				result = resultCode;
			}
			
		} catch (Exception jsone) {
			AppLogger.error("json parse err,", jsone);
			throw new ApiException(33, "E00");
		}
		return result;
	}

	/**
	 * Reads the same layout as parseDataString.
	 */
	public static String parseTransFeeData(String response) throws ApiException {
		return parseDataString(response);
	}
	
	/**
	 * Builds KeyValue pairs from the pn and po of each result element, in array order.
	 * ApiExceptions with 1094, from errCode or a non-"00" code, pass through unchanged, while
	 * other failures become "E000".
	 */
	public static List<KeyValue> parsePhoneList(String response) throws ApiException {
		List<KeyValue> result = new ArrayList<KeyValue>();
		try {
			ErrorInfo errorInfo = checkErrorResponse(response);
			if (errorInfo != null) {
				throw new ApiException(1094, errorInfo.errCode);
			}
			JSONObject responseObj = new JSONObject(response);
			String resultCode = responseObj.getString("resultCode");
			if (!"00".equals(resultCode)) {
				String message = responseObj.getString("resultMsg");
				throw new ApiException(1094, message);
			}
			JSONArray array = responseObj.getJSONArray("result");
			for (int i = 0; i < array.length(); i++) {
				JSONObject itemObj = (JSONObject) array.opt(i);
				KeyValue phoneList = new KeyValue(itemObj.getString("pn"), itemObj.getString("po"));
				result.add(phoneList);
			}
		} catch (ApiException apie) {
			throw apie;
		} catch (Exception jsone) {
			AppLogger.error("json parse err,", jsone);
			throw new ApiException(33, "E000");
		}
		return result;
		
	}
	
	/**
	 * True only when the reply has no errCode and resultCode is "00". Every exception, including
	 * one from checkErrorResponse, is swallowed and gives false. A JSON array reply also gives
	 * false, because it cannot be read as an object.
	 */
	public static boolean isSuccess(String response) {
		boolean result = false;
		try {
			ErrorInfo errorInfo = checkErrorResponse(response);
			if (errorInfo == null) {
				JSONObject responseObj = new JSONObject(response);
				String resultCode = responseObj.getString("resultCode");
				if ("00".equals(resultCode)) {
					result = true;
				}
			}
		} catch (Exception jsone) {
			AppLogger.error("json parse err,", jsone);
		}
		return result;
	}
	
	/**
	 * Applies the same test as isSuccess.
	 */
	public static boolean isSuccessful(String response) {
		boolean result = false;
		try {
			ErrorInfo errorInfo = checkErrorResponse(response);
			if (errorInfo == null) {
				JSONObject responseObj = new JSONObject(response);
				String resultCode = responseObj.getString("resultCode");
				if ("00".equals(resultCode)) {
					result = true;
				}
			}
		} catch (Exception jsone) {
			AppLogger.error("json parse err,", jsone);
		}
		return result;
	}

	/**
	 * Throws 1092 both for an errCode reply and for a non-"00" code, and returns nothing on
	 * success. Unlike most parsers here, the errCode case carries errMsg rather than errCode.
	 */
	public static void verifyPosResult(String response) throws ApiException {
		ErrorInfo errorInfo = checkErrorResponse(response);
		if (errorInfo != null) {
			throw new ApiException(1092, errorInfo.errMsg);
		}
		try {
			JSONObject responseObj = new JSONObject(response);
			String resultCode = responseObj.getString("resultCode");
			if (!"00".equals(resultCode)) {
				String message = responseObj.getString("resultMsg");
				throw new ApiException(1092, message);
			}
		} catch (JSONException jsone) {
			AppLogger.error("json parse err,", jsone);
			throw new ApiException(33, "E000");
		}
	}
	
	/**
	 * Makes the same checks as verifyPosResult but throws with error number 1088.
	 */
	public static void verifyResponse(String response) throws ApiException {
		ErrorInfo errorInfo = checkErrorResponse(response);
		if (errorInfo != null) {
			throw new ApiException(1088, errorInfo.errMsg);
		}
		try {
			JSONObject responseObj = new JSONObject(response);
			String resultCode = responseObj.getString("resultCode");
			if (!"00".equals(resultCode)) {
				String message = responseObj.getString("resultMsg");
				throw new ApiException(1088, message);
			}
		} catch (JSONException jsone) {
			AppLogger.error("json parse err,", jsone);
			throw new ApiException(33, "E000");
		}
	}

	/**
	 * Only confirms success, through verifyResponse.
	 */
	public static void checkResponse(String response) throws ApiException {
		verifyResponse(response);
	}

	/**
	 * Only confirms success, through verifyResponse.
	 */
	public static void checkRegisterProduct(String response) throws ApiException {
		verifyResponse(response);
	}
	
	/**
	 * Returns result.verifyCode after the same errCode and resultCode checks as verifyResponse; a
	 * reply without it throws "E000".
	 */
	public static String parseVerifyCode(String response) throws ApiException {
		String verifyCode;
		ErrorInfo errorInfo = checkErrorResponse(response);
		if (errorInfo != null) {
			throw new ApiException(1088, errorInfo.errMsg);
		}
		try {
			JSONObject responseObj = new JSONObject(response);
			String resultCode = responseObj.getString("resultCode");
			if (!"00".equals(resultCode)) {
				String message = responseObj.getString("resultMsg");
				throw new ApiException(1088, message);
			}
			JSONObject resultObj = responseObj.getJSONObject("result");
			verifyCode = resultObj.getString("verifyCode");
		} catch (JSONException jsone) {
			AppLogger.error("json parse err,", jsone);
			throw new ApiException(33, "E000");
		}
		return verifyCode;
	}
	
	/**
	 * Keys are positions in the result array starting at 0, so server order is kept by index. Each
	 * Credentials is built from code, then name. Errors use 1078 with errMsg or resultMsg.
	 */
	public static HashMap<Integer, Credentials> parseDictMap(String response) throws ApiException {
		HashMap<Integer, Credentials> result = new HashMap<Integer, Credentials>();
		ErrorInfo errorInfo = checkErrorResponse(response);
		if (errorInfo != null) {
			throw new ApiException(1078, errorInfo.errMsg);
		}
		try {
			JSONObject responseObj = new JSONObject(response);
			String resultCode = responseObj.getString("resultCode");
			if (!"00".equals(resultCode)) {
				String message = responseObj.getString("resultMsg");
				throw new ApiException(1078, message);
			}
			JSONArray tmpArray = responseObj.getJSONArray("result");
			for (int i = 0; i < tmpArray.length(); i++) {
				JSONObject singleObj = (JSONObject) tmpArray.opt(i);
				Credentials singleAddr = new Credentials(singleObj.getString("code"), singleObj.getString("name"));
				result.put(i, singleAddr);
			}
		} catch (JSONException jsone) {
			AppLogger.error("json parse err,", jsone);
			throw new ApiException(33, "E000");
		}
		return result;
	}

	/**
	 * Keyed by branch name, so two branches with the same name leave only the later one; names
	 * ["A","B","A"] yield two entries. Each BankBranch takes code, name and clearingBankCode.
	 */
	public static HashMap<String, BankBranch> parseBankBranchMap(String response) throws ApiException {
		HashMap<String, BankBranch> result = new HashMap<String, BankBranch>();
		ErrorInfo errorInfo = checkErrorResponse(response);
		if (errorInfo != null) {
			throw new ApiException(1080, errorInfo.errMsg);
		}
		try {
			JSONObject responseObj = new JSONObject(response);
			String resultCode = responseObj.getString("resultCode");
			if (!"00".equals(resultCode)) {
				String message = responseObj.getString("resultMsg");
				throw new ApiException(1080, message);
			}
			JSONArray tmpArray = responseObj.getJSONArray("result");
			for (int i = 0; i < tmpArray.length(); i++) {
				JSONObject singleObj = (JSONObject) tmpArray.opt(i);
				BankBranch singleAddr = new BankBranch(singleObj.getString("code"), singleObj.getString("name"), singleObj.getString("clearingBankCode"));
				result.put(singleObj.getString("name"), singleAddr);
			}
		} catch (JSONException jsone) {
			AppLogger.error("json parse err,", jsone);
			throw new ApiException(33, "E000");
		}
		return result;
	}
	
	/**
	 * reason is read only when result is "ERROR" and is set to null otherwise. An errCode reply
	 * throws 848 carrying errMsg.
	 */
	public static ResultMessage parseErrorResult(String response) throws ApiException {
		ResultMessage result = new ResultMessage();
		ErrorInfo errorInfo = checkErrorResponse(response);
		if (errorInfo != null) {
			throw new ApiException(848, errorInfo.errMsg);
		}
		try {
			JSONObject responseObj = new JSONObject(response);
			String tmpResult = responseObj.getString("result");
			result.result = tmpResult;
			if ("ERROR".equals(result.result)) {
				result.reason = responseObj.getString("reason");
			} else {
				result.reason = null;
			}
		} catch (JSONException jsone) {
			AppLogger.error("json parse err,", jsone);
			throw new ApiException(33, "E000");
		}
		return result;
	}
	
	/**
	 * text holds result, and hint holds reason only when result is "ERROR"; otherwise hint is
	 * null.
	 */
	public static TextInfo parseSimpleStatus(String response) throws ApiException {
		TextInfo m = new TextInfo();
		ErrorInfo errorInfo = checkErrorResponse(response);
		if (errorInfo != null) {
			throw new ApiException(840, errorInfo.errCode);
		}
		try {
			JSONObject responseObj = new JSONObject(response);
			String tmpResult = responseObj.getString("result");
			m.text = tmpResult;
			if ("ERROR".equals(m.text)) {
				m.hint = responseObj.getString("reason");
			} else {
				m.hint = null;
			}
		} catch (JSONException jsone) {
			AppLogger.error("json parse err,", jsone);
			throw new ApiException(33, "E000");
		}
		return m;
	}
	
	/**
	 * All ten keys are required top-level strings, so a single absent key fails the whole summary
	 * with "E000".
	 */
	public static AccountSummaryInfo parseAccountSummary(String response) throws ApiException {
		AccountSummaryInfo state = new AccountSummaryInfo();
		ErrorInfo errorInfo = checkErrorResponse(response);
		if (errorInfo != null) {
			throw new ApiException(838, errorInfo.errCode);
		}
		try {
			JSONObject responseObj = new JSONObject(response);
			state.totalAmount = responseObj.getString("totalAmount");
			state.totalInterest = responseObj.getString("totalInterest");
			state.yestodayInterest = responseObj.getString("yestodayInterest");
			state.tenThousandToday = responseObj.getString("tenThousandToday");
			state.incomeThisWeek = responseObj.getString("incomeThisWeek");
			state.incomeThisMonth = responseObj.getString("incomeThisMonth");
			state.availableTransitBalance = responseObj.getString("availableTransitBalance");
			state.investAmount = responseObj.getString("investAmount");
			state.earningsTime = responseObj.getString("earningsTime");
			state.autoStatus = responseObj.getString("autoStatus");
		} catch (JSONException jsone) {
			AppLogger.error("json parse err,", jsone);
			throw new ApiException(33, "E000");
		}
		return state;
	}

	/**
	 * Stores the required top-level msg string in Token.value.
	 */
	public static Token parseMsgResult(String response) throws ApiException {
		Token m = new Token();
		ErrorInfo errorInfo = checkErrorResponse(response);
		if (errorInfo != null) {
			throw new ApiException(825, errorInfo.errCode);
		}
		try {
			JSONObject responseObj = new JSONObject(response);
			String msgResult = responseObj.getString("msg");
			m.value = msgResult;
		} catch (JSONException jsone) {
			AppLogger.error("json parse err,", jsone);
			throw new ApiException(33, "E000");
		}
		return m;
	}

	/**
	 * Stores returnKey in status and returnMsg in data; both are required.
	 */
	public static ReturnResult parseReturnResult(String response) throws ApiException {
		ReturnResult m = new ReturnResult();
		ErrorInfo errorInfo = checkErrorResponse(response);
		if (errorInfo != null) {
			throw new ApiException(823, errorInfo.errCode);
		}
		try {
			JSONObject responseObj = new JSONObject(response);
			m.status = responseObj.getString("returnKey");
			m.data = responseObj.getString("returnMsg");
		} catch (JSONException jsone) {
			AppLogger.error("json parse err,", jsone);
			throw new ApiException(33, "E000");
		}
		return m;
	}

	/**
	 * posId goes to batchNo, posSn to batchAmount behind an "S/N:" prefix, and type to batchCount.
	 * For example posSn "123" gives "S/N:123". bindPhoneNo is optional and gives "" when absent.
	 */
	public static BatchList parsePosList(String response) throws ApiException {
		BatchList m = new BatchList();
		ArrayList<Batch> posLists = new ArrayList<Batch>();
		ErrorInfo errorInfo = checkErrorResponse(response);
		if (errorInfo != null) {
			throw new ApiException(817, errorInfo.errCode);
		}
		try {
			JSONObject responseObj = new JSONObject(response);
			JSONArray batchLists = responseObj.getJSONArray("posList");
			for (int i = 0; i < batchLists.length(); i++) {
				JSONObject instLists = (JSONObject) batchLists.opt(i);
				Batch tmp = new Batch();
				tmp.batchNo = instLists.getString("posId");
				tmp.batchAmount = "S/N:" + instLists.getString("posSn");
				tmp.batchCount = instLists.getString("type");
				if(instLists.has("bindPhoneNo")){
					tmp.batchTime = instLists.getString("bindPhoneNo");
				}else{
					tmp.batchTime = "";
				}
				posLists.add(tmp);
			}
			m.batches = posLists;
		} catch (JSONException jsone) {
			AppLogger.error("json parse err,", jsone);
			throw new ApiException(33, "E000");
		}
		return m;
	}

	/**
	 * Reads the same layout as parsePosList.
	 */
	public static BatchList parseShopPosInfo(String response) throws ApiException {
		return parsePosList(response);
	}

	/**
	 * Builds the settlement accounts, sorts them by priority and then numbers them.
	 */
	public static ConfigGroupList parseSettleAccounts(String response) throws ApiException {
		ConfigGroupList m = new ConfigGroupList();
		ArrayList<ConfigEntry> posLists = new ArrayList<ConfigEntry>();
		ErrorInfo errorInfo = checkErrorResponse(response);
		if (errorInfo != null) {
			throw new ApiException(805, errorInfo.errCode);
		}
		try {
			JSONObject responseObj = new JSONObject(response);
			JSONArray batchLists = responseObj.getJSONArray("settleAccountList");
			for (int i = 0; i < batchLists.length(); i++) {
				JSONObject instLists = (JSONObject) batchLists.opt(i);
				ConfigEntry tmp = new ConfigEntry();
				tmp.entryCode = instLists.getString("bankAccountNo");
				tmp.entryValue = instLists.getString("openBankName");
				tmp.entryType = instLists.getString("priority");
				// startSettleAmount is optional; without it entryRemark stays unset.
				if(instLists.has("startSettleAmount")){
					tmp.entryRemark = instLists.getString("startSettleAmount");
				}
				posLists.add(tmp);
			}
			// order the accounts by their priority string
			Collections.sort(posLists, new Comparator<Object>() {
	            public int compare(Object arg0, Object arg1) {
	            	ConfigEntry first=(ConfigEntry)arg0;
	            	ConfigEntry second=(ConfigEntry)arg1;
	               // compareTo compares text, not numbers, so "10" sorts before "2". Equal
	               // priorities keep their array order, because Collections.sort is stable.
	               return first.entryType.compareTo(second.entryType);
	            }
	        });
			// entryName is assigned after sorting, so it holds each account's 1-based rank in
			// priority order, not its position in the reply.
			for(int i = 0; i < posLists.size(); i++){
				posLists.get(i).entryName = String.valueOf(i+1);
			}
			m.groups = posLists;
		} catch (JSONException jsone) {
			AppLogger.error("json parse err,", jsone);
			throw new ApiException(33, "E000");
		}
		return m;
	}

	/**
	 * Maps customerNo to title, transAmount through DataUtils.formatAmount to content, transNum to
	 * date, orderTime to status and customerName to remark. All five keys are required.
	 */
	public static RecordList parseTradeList(String response) throws ApiException {
		RecordList m = new RecordList();
		ArrayList<ResultItem> posLists = new ArrayList<ResultItem>();
		ErrorInfo errorInfo = checkErrorResponse(response);
		if (errorInfo != null) {
			throw new ApiException(807, errorInfo.errCode);
		}
		try {
			JSONObject responseObj = new JSONObject(response);
			JSONArray batchLists = responseObj.getJSONArray("tradeList");
			for (int i = 0; i < batchLists.length(); i++) {
				JSONObject instLists = (JSONObject) batchLists.opt(i);
				ResultItem tmp = new ResultItem();
				tmp.title = instLists.getString("customerNo");
				tmp.content = DataUtils.formatAmount(instLists.getString("transAmount"));
				tmp.date = instLists.getString("transNum");
				tmp.status = instLists.getString("orderTime");
				tmp.remark = instLists.getString("customerName");
				posLists.add(tmp);
			}
			m.records = posLists;
		} catch (JSONException jsone) {
			AppLogger.error("json parse err,", jsone);
			throw new ApiException(33, "E000");
		}
		return m;
	}

	/**
	 * Maps bulletinId to cardNo, title to bankName, effTime to cardType and extTime to expiryDate.
	 * holderName gets the bulletin's 1-based position in the list.
	 */
	public static BulletinPage parseBulletinPage(String response) throws ApiException {
		BulletinPage m = new BulletinPage();
		ArrayList<BankCard> bulletins = new ArrayList<BankCard>();
		ErrorInfo errorInfo = checkErrorResponse(response);
		if (errorInfo != null) {
			throw new ApiException(776, errorInfo.errCode);
		}
		try {
			JSONObject responseObj = new JSONObject(response);
			JSONArray bulletinLists = responseObj.getJSONArray("bulletinList");
			for (int i = 0; i < bulletinLists.length(); i++) {
				JSONObject item = (JSONObject) bulletinLists.opt(i);
				BankCard tmp = new BankCard();
				tmp.cardNo = item.getString("bulletinId");
				tmp.bankName = item.getString("title");
				tmp.cardType = item.getString("effTime");
				tmp.expiryDate = item.getString("extTime");
				tmp.holderName = String.valueOf(i+1);
				bulletins.add(tmp);
			}
			m.bulletins = bulletins;
		} catch (JSONException jsone) {
			AppLogger.error("json parse err,", jsone);
			throw new ApiException(33, "E000");
		}
		return m;
	}

	/**
	 * Reads the same layout as parseBulletinPage.
	 */
	public static BulletinPage parseBulletinList(String response) throws ApiException {
		return parseBulletinPage(response);
	}
	
	/**
	 * settleAmount, settleFee and remitAmount pass through DataUtils.formatAmount. totalResult is
	 * read from each element rather than from the page, and failMessage is optional, filling
	 * errorMessage only when present.
	 */
	public static ShopList parseSettleList(String response) throws ApiException {
		ShopList list = new ShopList();
		ArrayList<SettleBill> shops = new ArrayList<SettleBill>();
		ErrorInfo errorInfo = checkErrorResponse(response);
		if (errorInfo != null) {
			throw new ApiException(788, errorInfo.errCode);
		}
		try {
			JSONObject responseObj = new JSONObject(response);
			JSONArray shopLists = responseObj.getJSONArray("settleList");
			for (int i = 0; i < shopLists.length(); i++) {
				JSONObject shopObj = (JSONObject) shopLists.opt(i);
				SettleBill shop = new SettleBill();
				shop.id = shopObj.getString("settleId");
				shop.payTime = shopObj.getString("settleDate");
				shop.settleAmount = DataUtils.formatAmount(shopObj.getString("settleAmount"));
				shop.fee = DataUtils.formatAmount(shopObj.getString("settleFee"));
				shop.status = shopObj.getString("settleStatus");
				shop.payAmount = DataUtils.formatAmount(shopObj.getString("remitAmount"));
				shop.totalCount = shopObj.getString("totalResult");
				if(shopObj.has("failMessage")) {
					shop.errorMessage = shopObj.getString("failMessage");
				}
				shops.add(shop);
			}
			list.shops = shops;
		} catch (JSONException jsone) {
			AppLogger.error("json parse err,", jsone);
			throw new ApiException(33, "E000");
		}
		return list;
	}

	/**
	 * Reads the same layout as parseSettleList.
	 */
	public static ShopList parseSettleBillList(String response) throws ApiException {
		return parseSettleList(response);
	}
	
	/**
	 * Maps id to title, creditCardNo to date, paybackAmount through formatAmount to content,
	 * createTime to status and status to remark. It shares error number 788 with parseSettleList.
	 */
	public static ItemList parsePaybackList(String response) throws ApiException {
		ItemList shopList = new ItemList();
		ArrayList<RecordDetail> plucs = new ArrayList<RecordDetail>();
		ErrorInfo errorInfo = checkErrorResponse(response);
		if (errorInfo != null) {
			throw new ApiException(788, errorInfo.errCode);
		}
		try {
			JSONObject responseObj = new JSONObject(response);
			JSONArray shopLists = responseObj.getJSONArray("paybackList");
			for (int i = 0; i < shopLists.length(); i++) {
				JSONObject shopObj = (JSONObject) shopLists.opt(i);
				RecordDetail shop = new RecordDetail();
				shop.title = shopObj.getString("id");
				shop.date = shopObj.getString("creditCardNo");
				shop.content = DataUtils.formatAmount(shopObj.getString("paybackAmount"));
				shop.status = shopObj.getString("createTime");
				shop.remark = shopObj.getString("status");
				plucs.add(shop);
			}
			shopList.items = plucs;
		} catch (JSONException jsone) {
			AppLogger.error("json parse err,", jsone);
			throw new ApiException(33, "E000");
		}
		return shopList;
	}
	
	
	/**
	 * All eight keys are required in each order. haveSignPic is read with getBoolean, so it must
	 * be a boolean or a "true"/"false" string; any other value fails the list with "E000".
	 */
	public static OrderList parseOrderList(String response) throws ApiException {
		OrderList list = new OrderList();
		ArrayList<OrderInfo> orders = new ArrayList<OrderInfo>();
		ErrorInfo errorInfo = checkErrorResponse(response);
		if (errorInfo != null) {
			throw new ApiException(786, errorInfo.errCode);
		}
		try {
			JSONObject responseObj = new JSONObject(response);
			JSONArray orderList = responseObj.getJSONArray("orderList");
			for (int i = 0; i < orderList.length(); i++) {
				JSONObject orderOjb = (JSONObject) orderList.opt(i);
				OrderInfo order = new OrderInfo();
				order.orderId = orderOjb.getString("orderId");
				order.externalId = orderOjb.getString("externalId");
				order.amount = orderOjb.getString("amount");
				order.pan = orderOjb.getString("pan");
				order.createTime = orderOjb.getString("createTime");
				order.status = orderOjb.getString("status");
				order.customerNo = orderOjb.getString("customerNo");
				order.hasReceipt = orderOjb.getBoolean("haveSignPic");
				orders.add(order);
			}
			list.orders = orders;
		} catch (JSONException jsone) {
			AppLogger.error("json parse err,", jsone);
			throw new ApiException(33, "E000");
		}
		return list;
	}
	
	/**
	 * Maps each questionList entry into a Bank: qId to bankCode, question to bankName and answer
	 * to bankAbbr.
	 */
	public static BankList parseQuestionList(String response) throws ApiException {
		BankList bankArray = new BankList();
		ArrayList<Bank> banks = new ArrayList<Bank>();
		ErrorInfo errorInfo = checkErrorResponse(response);
		if (errorInfo != null) {
			throw new ApiException(833, errorInfo.errCode);
		}
		try {
			JSONObject responseObj = new JSONObject(response);
			JSONArray bankList = responseObj.getJSONArray("questionList");
			for (int i = 0; i < bankList.length(); i++) {
				JSONObject bankOjb = (JSONObject) bankList.opt(i);
				Bank bank = new Bank();
				bank.bankCode = bankOjb.getString("qId");
				bank.bankName = bankOjb.getString("question");
				bank.bankAbbr = bankOjb.getString("answer");
				
				banks.add(bank);
			}
			bankArray.banks = banks;
		} catch (JSONException jsone) {
			AppLogger.error("json parse err,", jsone);
			throw new ApiException(33, "E000");
		}
		return bankArray;
	}
	
	/**
	 * Reads a flat object with nineteen required keys. Here haveSignPic is kept as a string in
	 * signPicStatus, unlike the boolean read in parseOrderList. authorizationCode is optional and
	 * gives "".
	 */
	public static OrderDetail2 parseTransactionDetail(String response) throws ApiException {
		OrderDetail2 orderDetail = new OrderDetail2();
		ErrorInfo errorInfo = checkErrorResponse(response);
		if (errorInfo != null) {
			throw new ApiException(801, errorInfo.errCode);
		}
		try {
			JSONObject responseObj = new JSONObject(response);
			orderDetail.amount = responseObj.getString("amount");
			orderDetail.cardNo = responseObj.getString("pan");
			orderDetail.time = responseObj.getString("createTime");
			orderDetail.status = responseObj.getString("status");
			orderDetail.merchantNo = responseObj.getString("customerNo");
			orderDetail.type = responseObj.getString("transType");
			orderDetail.cardBank = responseObj.getString("issuer");
			orderDetail.terminalNo = responseObj.getString("posCati");
			orderDetail.batchNo = responseObj.getString("posBatch");
			orderDetail.cardType = responseObj.getString("cardType");
			orderDetail.referNo = responseObj.getString("externalId");
			orderDetail.customerOrderCode = responseObj.getString("customerOrderCode");
			orderDetail.sysTraceNo = responseObj.getString("posRequestId");
			orderDetail.accounted = responseObj.getString("creditStatus");
			orderDetail.signPicStatus = responseObj.getString("haveSignPic");
			orderDetail.uploadSignPicType = responseObj.getString("uploadSignPicType");
			orderDetail.fee = responseObj.getString("customerFee");
			orderDetail.failCode = responseObj.getString("responseCode");
			orderDetail.failMsg = responseObj.getString("responseMessage");
			if(responseObj.has("authorizationCode")){
				orderDetail.authorizeNo = responseObj.getString("authorizationCode");
			}else{
				orderDetail.authorizeNo = "";
			}
		} catch (JSONException jsone) {
			AppLogger.error("json parse err,", jsone);
			throw new ApiException(33, "E000");
		}
		return orderDetail;
	}
	
	/**
	 * Reads seven required top-level keys and three optional ones that default to "". Each
	 * orderList element supplies only orderAmount, createTime and status, and the other OrderInfo
	 * fields stay unset.
	 */
	public static AccountInfo parseCustomerSummary(String response) throws ApiException {
		AccountInfo state = new AccountInfo();
		ArrayList<OrderInfo> orders = new ArrayList<OrderInfo>();
		ErrorInfo errorInfo = checkErrorResponse(response);
		if (errorInfo != null) {
			throw new ApiException(774, errorInfo.errCode);
		}
		try {
			JSONObject responseObj = new JSONObject(response);
			state.merchantName = responseObj.getString("customerShortName");
			state.customerNo = responseObj.getString("customerNo");
			state.balance = responseObj.getString("unsettledAmount");
			state.todayAmount = responseObj.getString("transAmount");
			state.todayCount = responseObj.getString("transNum");
			state.lastPayText = responseObj.getString("settleInfo");
			state.settleDate = responseObj.getString("settleDate");
			state.accountStatus = responseObj.optString("accountStatus");
			state.servicePhone = responseObj.optString("servicePhone");
			state.phoneNo = responseObj.optString("phoneNo");
			JSONArray orderList = responseObj.getJSONArray("orderList");
			for (int i = 0; i < orderList.length(); i++) {
				JSONObject orderOjb = (JSONObject) orderList.opt(i);
				OrderInfo order = new OrderInfo();
				order.amount = orderOjb.getString("orderAmount");
				order.createTime = orderOjb.getString("createTime");
				order.status = orderOjb.getString("status");
				orders.add(order);
			}
			state.orders = orders;
		} catch (JSONException jsone) {
			AppLogger.error("json parse err,", jsone);
			throw new ApiException(33, "E000");
		}
		return state;
	}

	/**
	 * Flat object; every field is optional and defaults to "".
	 */
	public static AccountInfo parseIndexInfo(String response) throws ApiException {
		AccountInfo info = new AccountInfo();
		ErrorInfo errorInfo = checkErrorResponse(response);
		if (errorInfo != null) {
			throw new ApiException(790, errorInfo.errCode);
		}
		try {
			JSONObject responseObj = new JSONObject(response);
			info.shopName = responseObj.optString("shopName");
			info.tradeAmount = responseObj.optString("tradeAmount");
			info.tradeCount = responseObj.optString("tradeCount");
			info.merchantStatus = responseObj.optString("merchantStatus");
			info.phoneNumber = responseObj.optString("phoneNumber");
			info.settingInfo = responseObj.optString("settingInfo");
			info.extraInfo = responseObj.optString("extraInfo");
			info.status = responseObj.optString("status");
			info.servicePhone = responseObj.optString("servicePhone");
		} catch (JSONException jsone) {
			AppLogger.error("json parse err,", jsone);
			throw new ApiException(33, "E000");
		}
		return info;
	}
	
	/**
	 * Returns true or throws; it never returns false. A msg other than "SUCCESS" throws "E001", an
	 * absent msg or unparsable text throws "E002", and an errCode reply throws 792.
	 */
	public static boolean parseSuccessMessage(String response) throws ApiException {
		ErrorInfo errorInfo = checkErrorResponse(response);
		if (errorInfo != null) {
			throw new ApiException(792, errorInfo.errCode);
		}
		try {
			JSONObject responseObj = new JSONObject(response);
			String msgResult = (String) responseObj.get("msg");
			if (!"SUCCESS".equals(msgResult)) {
				throw new ApiException(33, "E001");
			}
		} catch (JSONException jsone) {
			AppLogger.error("json parse err,", jsone);
			throw new ApiException(33, "E002");
		}
		return true;
	}

}
