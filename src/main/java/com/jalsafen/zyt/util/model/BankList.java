package com.jalsafen.zyt.util.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.jalsafen.utils.model.NamePair;

/**
 * Banks for a spinner: position 0 is the prompt, position n is bank n - 1 of data.
 */
public class BankList {
	public HashMap<Integer, NamePair> data;

	public List<String> getBankNames() {
		List<String> names = new ArrayList<String>();
		names.add("请选择银行");
		if (data != null) {
			for (int i = 0; i < data.size(); i++) {
				names.add(data.get(i).name);
			}
		}
		return names;
	}

	public String getBankCode(int index) {
		return data.get(index).value;
	}
}
