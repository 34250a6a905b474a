/*
 * Lists the reader models passed in "deviceTypes" and maps the tapped name to a device type stored
 * through AppContext. With "needInitDev" false the screen only reports the choice: the name, or
 * "NULL" when it is left by the back button or key, goes back in "chooseDev" under result code
 * 807631. With "needInitDev" true or absent, the Bluetooth search screen for the chosen model is
 * opened when it has one, and this screen closes either way.
 */
package com.jalsafen.zyt.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.bbpos.bt.BtSearchBTbbpos;
import com.jalsafen.zyt.centerm.BtSearchCenterm;
import com.jalsafen.zyt.mf.BtSearchMF;
import com.jalsafen.zyt.qpos.QPBtSearchQpos;
import com.jalsafen.zyt.ty.BtSearchTy;
import com.jalsafen.zyt.ui.landi.BtSearchLandi;
import com.jalsafen.zyt.ui.newland.BtSearchNewLand;
import com.jalsafen.zyt.util.constant.DeviceType;

/**
 * 选择刷卡器. Lists the reader models in "deviceTypes" and makes the chosen one the current
 * device. With "needInitDev" false (BindDevice) the name goes back in "chooseDev" with result
 * 807631 ("NULL" when none is chosen); otherwise a Bluetooth reader's search screen is opened.
 */
public class ChoseDevice extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private CharSequence[] deviceTypes;

	private boolean needInitDev;

	/**
	 * Sets the current device type for a model name; returns the search screen of a Bluetooth
	 * reader, or null for the audio readers.
	 */
	private Class<?> selectDevice(String name) {
		Class<?> searchScreen = null;
		// A name matching no branch changes no setting and returns null.
		if ("M35".equals(name) || "LD18".equals(name)) {
			AppContext.setDeviceType(this, DeviceType.M35);
			searchScreen = BtSearchLandi.class;
		} else if ("C821".equals(name)) {
			AppContext.setDeviceType(this, DeviceType.C821);
			searchScreen = BtSearchCenterm.class;
		} else if ("ME30".equals(name)) {
			AppContext.setDeviceType(this, DeviceType.ME30);
			searchScreen = BtSearchNewLand.class;
		} else if ("ME11".equals(name)) {
			AppContext.setDeviceType(this, DeviceType.ME11);
		} else if ("M1210".equals(name)) {
			AppContext.setDeviceType(this, DeviceType.M1210);
		} else if ("M188".equals(name)) {
			AppContext.setDeviceType(this, DeviceType.M188);
			searchScreen = BtSearchBTbbpos.class;
		} else if ("A19".equals(name) || "A14".equals(name)) {
			// A19 and A14 share the Qpos device type; the model is stored separately.
			AppContext.setQposModel(this, name);
			AppContext.setDeviceType(this, DeviceType.Qpos);
			searchScreen = QPBtSearchQpos.class;
		} else if ("TY633".equals(name)) {
			AppContext.setDeviceType(this, DeviceType.TY);
			searchScreen = BtSearchTy.class;
		} else if ("MF60".equals(name)) {
			AppContext.setDeviceType(this, DeviceType.MF);
			searchScreen = BtSearchMF.class;
		}
		return searchScreen;
	}

	private void returnChoice(String name) {
		Intent data = new Intent();
		data.putExtra("chooseDev", name);
		setResult(807631, data);
		finish();
	}

	/** 未选择设备时返回 */
	private void leave() {
		if (!needInitDev) {
			// Callers waiting for a result get "NULL" rather than no data when nothing was chosen.
			returnChoice("NULL");
		} else {
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String name = deviceTypes[position].toString();
		Class<?> searchScreen = selectDevice(name);
		// selectDevice runs in both modes, so the device type is stored even when only the name is
		// returned.
		if (!needInitDev) {
			returnChoice(name);
		} else {
			if (searchScreen != null) {
				startActivity(new Intent(this, searchScreen));
			}
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.main_head_back) {
			leave();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chose_device_layout);
		deviceTypes = getIntent().getCharSequenceArrayExtra("deviceTypes");
		// A missing extra counts as true, so a caller must pass false to get the choice back as a
		// result.
		needInitDev = getIntent().getBooleanExtra("needInitDev", true);

		((TextView) findViewById(R.id.main_head_title)).setText(R.string.chose_divice_title);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		ListView listView = (ListView) findViewById(R.id.chose_device_list);
		// "deviceTypes" must be present, since both the adapter and onItemClick use the array
		// directly.
		listView.setAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1, deviceTypes));
		listView.setOnItemClickListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through leave() so the caller gets the "NULL" result just as with the header
		// button.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			leave();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
