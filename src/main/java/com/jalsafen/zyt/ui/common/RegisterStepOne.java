/*
 * onCreate parses the "rp" extra into KeyValue promoters and shows one text row per promoter,
 * built from the register_one_promoter string. Each row gets the name (value) first and the phone
 * (key) second. onItemClick takes the row's position as an index into the same list and places a
 * call to that key. If parsing fails, a toast appears and the list stays empty, so no rows are
 * shown.
 */
package com.jalsafen.zyt.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.model.KeyValue;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.utils.parse.ResponseParser;
import com.jalsafen.zyt.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 商户进件: a visitor becomes a merchant through a promoter. The promoters of /mes/murc/queryPro
 * come in the "rp" extra ({pn, po} each: phone and name); tapping one calls that phone.
 */
public class RegisterStepOne extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Starts as an empty list so the loop in onCreate still works when parsing throws. Row
	 * positions equal indexes here.
	 */
	private List<KeyValue> promoters = new ArrayList<KeyValue>();

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// ACTION_CALL places the call directly rather than opening the dialer, which on Android
		// needs the CALL_PHONE permission.
		Intent callInt = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + promoters.get(position).key));
		startActivity(callInt);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.main_head_back) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_step_one);
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.register_one_title);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		try {
			promoters = ResponseParser.parsePhoneList(getIntent().getStringExtra("rp"));
		} catch (ApiException e) {
			AppLogger.error("promoters", e);
			// The exception's own message is shown, and the screen stays open with an empty list.
			AppUtils.showToast(this, e.getMessage());
		}
		List<String> rows = new ArrayList<String>();
		for (KeyValue promoter : promoters) {
			rows.add(getString(R.string.register_one_promoter, promoter.value, promoter.key));
		}
		ListView listView = (ListView) findViewById(R.id.register_one_list);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
		listView.setOnItemClickListener(this);
	}
}
