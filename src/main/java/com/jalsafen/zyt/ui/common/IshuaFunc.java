/*
 * Offers a four-entry reader menu of binding, initialization, balance query and key test, and maps
 * the current device type from AppContext to the screen each action opens. Each row carries a code
 * that onItemClick reads from the row's view holder; binding is open to everyone, the other
 * entries need a bound device. The static searchScreen and swipeScreen lookups are also used by
 * the card screens in this package to connect a reader and start a swipe. A null lookup means the
 * current reader has no such screen, and openScreen then shows a not-supported toast.
 */
package com.jalsafen.zyt.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.adptr.lists.MenuListAdapter;
import com.jalsafen.zyt.bbpos.InitializationBBPOS;
import com.jalsafen.zyt.bbpos.bt.InitializationBBPOS_BT;
import com.jalsafen.zyt.centerm.BtSearchCenterm;
import com.jalsafen.zyt.centerm.InitializationCenterm;
import com.jalsafen.zyt.centerm.KeyTestCenterm;
import com.jalsafen.zyt.centerm.STSwipAndPIN;
import com.jalsafen.zyt.core.model.MenuItem;
import com.jalsafen.zyt.mf.BtSearchMF;
import com.jalsafen.zyt.mf.InitializationMf;
import com.jalsafen.zyt.mf.MFSwipAndPIN;
import com.jalsafen.zyt.qpos.QPBtSearchQpos;
import com.jalsafen.zyt.qpos.QPInitializationQpos;
import com.jalsafen.zyt.qpos.QPKeyTestQpos;
import com.jalsafen.zyt.qpos.QPSwipAndPIN;
import com.jalsafen.zyt.ty.BtSearchTy;
import com.jalsafen.zyt.ty.InitializationTy;
import com.jalsafen.zyt.ty.TYSwipAndPIN;
import com.jalsafen.zyt.ui.landi.BtSearchLandi;
import com.jalsafen.zyt.ui.landi.InitializationLandi;
import com.jalsafen.zyt.ui.landi.KeyTestLandi;
import com.jalsafen.zyt.ui.landi.LDSwipAndPIN;
import com.jalsafen.zyt.ui.me11.InitializationME11;
import com.jalsafen.zyt.ui.me11.KeyTestME11;
import com.jalsafen.zyt.ui.me11.ME11SwipAndPIN;
import com.jalsafen.zyt.ui.newland.BtSearchNewLand;
import com.jalsafen.zyt.ui.newland.InitializationNewLand;
import com.jalsafen.zyt.ui.newland.KeyTestNewLand;
import com.jalsafen.zyt.ui.newland.NLSwipAndPIN;
import com.jalsafen.zyt.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 刷卡器功能: binds a reader, initializes the current one, queries a card balance and downloads
 * the IC card parameters, each on the screens of the current reader type.
 */
public class IshuaFunc extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Builds a menu row with a system play icon; code is the value onItemClick dispatches on.
	 */
	private MenuItem menuItem(int titleResId, int code) {
		MenuItem item = new MenuItem();
		item.title = getString(titleResId);
		item.iconResId = android.R.drawable.ic_media_play;
		item.code = code;
		return item;
	}

	/** 当前刷卡器的蓝牙搜索界面, null for the audio readers */
	static Class<?> searchScreen() {
		// ME11, M1210 and M188 fall to the default and get null, so callers skip the connect step
		// for them and swipe directly.
		switch (AppContext.getDeviceType()) {
		case M35:
			return BtSearchLandi.class;
		case C821:
			return BtSearchCenterm.class;
		case ME30:
			return BtSearchNewLand.class;
		case Qpos:
			return QPBtSearchQpos.class;
		case TY:
			return BtSearchTy.class;
		case MF:
			return BtSearchMF.class;
		default:
			return null;
		}
	}

	private Class<?> initScreen() {
		// Each of the nine device types ChoseDevice can set has an initialization screen here;
		// only other types give null.
		switch (AppContext.getDeviceType()) {
		case M35:
			return InitializationLandi.class;
		case C821:
			return InitializationCenterm.class;
		case ME30:
			return InitializationNewLand.class;
		case ME11:
			return InitializationME11.class;
		case M1210:
			return InitializationBBPOS.class;
		case M188:
			return InitializationBBPOS_BT.class;
		case Qpos:
			return QPInitializationQpos.class;
		case TY:
			return InitializationTy.class;
		case MF:
			return InitializationMf.class;
		default:
			return null;
		}
	}

	/** 当前刷卡器的刷卡界面, null for the readers without one */
	static Class<?> swipeScreen() {
		// M1210 and M188 get null; CCPBInputAmount then shows the not-supported toast, while
		// CCPBAddOneCard opens nothing.
		switch (AppContext.getDeviceType()) {
		case M35:
			return LDSwipAndPIN.class;
		case C821:
			return STSwipAndPIN.class;
		case ME30:
			return NLSwipAndPIN.class;
		case ME11:
			return ME11SwipAndPIN.class;
		case Qpos:
			return QPSwipAndPIN.class;
		case TY:
			return TYSwipAndPIN.class;
		case MF:
			return MFSwipAndPIN.class;
		default:
			return null;
		}
	}

	private Class<?> keyTestScreen() {
		// Key test exists only for M35, C821, ME30, ME11, Qpos and TY; TY uses the KeyTestLandi
		// class from its own package.
		switch (AppContext.getDeviceType()) {
		case M35:
			return KeyTestLandi.class;
		case C821:
			return KeyTestCenterm.class;
		case ME30:
			return KeyTestNewLand.class;
		case ME11:
			return KeyTestME11.class;
		case Qpos:
			return QPKeyTestQpos.class;
		case TY:
			return com.jalsafen.zyt.ty.KeyTestLandi.class;
		default:
			return null;
		}
	}

	/** 余额查询: a Bluetooth reader that is not connected is connected first (request 202). */
	private void queryBalance() {
		Class<?> search = searchScreen();
		// Same connect-then-swipe order as the card screens: when a search screen is opened, the
		// swipe screen follows from onActivityResult once it returns RESULT_OK.
		if (search != null && !AppUtils.isDeviceConnected(AppContext.getDeviceType())) {
			Intent intent = new Intent(this, search);
			intent.putExtra("REQUEST_CODE", 202);
			startActivityForResult(intent, 202);
		} else {
			// 41 is the business type passed to the swipe screen for the balance query.
			openScreen(swipeScreen(), 41);
		}
	}

	private void openScreen(Class<?> screen, int businessType) {
		if (screen == null) {
			AppUtils.showToast(this, getString(R.string.ishua_not_support));
			return;
		}
		Intent intent = new Intent(this, screen);
		// 0 means no business type, so initialization and key test start without the extra.
		if (businessType != 0) {
			intent.putExtra("businessType", businessType);
		}
		startActivity(intent);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The code comes from the view holder tag that MenuListAdapter sets on the row, not from
		// the position.
		int code = ((MenuListAdapter.ViewHolder) view.getTag()).code;
		if (code == 1) {
			startActivity(new Intent(this, BindDevice.class));
		} else if (!AppContext.isDeviceBound()) {
			AppUtils.showToast(this, getString(R.string.bind_one_device_tip));
		} else if (code == 2) {
			openScreen(initScreen(), 0);
		} else if (code == 3) {
			queryBalance();
		} else if (code == 4) {
			openScreen(keyTestScreen(), 0);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed connection opens nothing.
		if (requestCode == 202 && resultCode == RESULT_OK) {
			openScreen(swipeScreen(), 41);
		}
		super.onActivityResult(requestCode, resultCode, data);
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
		setContentView(R.layout.ishua_func_layout);
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.tool_function_ishua);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		// Codes 1 to 4 must match the branches in onItemClick; a row with any other code does
		// nothing once a device is bound.
		List<MenuItem> items = new ArrayList<MenuItem>();
		items.add(menuItem(R.string.bind_device_title, 1));
		items.add(menuItem(R.string.ishua_init_device, 2));
		items.add(menuItem(R.string.yecx_title, 3));
		items.add(menuItem(R.string.ishua_key_test, 4));
		MenuListAdapter adapter = new MenuListAdapter(this);
		adapter.setMenuItems(items);
		ListView listView = (ListView) findViewById(R.id.ishua_func_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}
}
