package com.jalsafen.zyt.common.model;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.jalsafen.utils.model.FeeAgentMcc;

/**
 * The fee types a merchant may pay with, keyed 0..n-1 in the order the host lists them.
 * Each entry of the host's array: {transFeeName, transFeeType, isDefault}.
 */
public class TransFeeList {
	public HashMap<Integer, FeeAgentMcc> feeMap;

	public static HashMap<Integer, FeeAgentMcc> parse(String json) {
		HashMap<Integer, FeeAgentMcc> map = new HashMap<Integer, FeeAgentMcc>();
		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				FeeAgentMcc fee = new FeeAgentMcc();
				fee.transFeeName = obj.optString("transFeeName");
				fee.transFeeType = obj.optString("transFeeType");
				fee.isDefault = obj.optBoolean("isDefault");
				map.put(i, fee);
			}
		} catch (JSONException e) {
			return null;
		}
		return map;
	}

	public static HashMap<Integer, FeeAgentMcc> parseList(String json) {
		return parse(json);
	}

	public String[] getFeeNames() {
		String[] names = new String[feeMap.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = feeMap.get(i).transFeeName;
		}
		return names;
	}
}
