/*
 * Runs the credit-card verification step: shows the account name and three description lines from
 * the launching intent, prepares a card reader, reads a card on a reader-specific swipe-and-PIN
 * screen and passes the card number to UIRzInputPhone as "pan". A button tap goes to selectDevice
 * when no reader type is set, else to connectDevice, which either opens a search screen for
 * request 768 or posts handler message 1; both can lead to startSwipAndPin. That screen answers
 * under request 0x1001, and onActivityResult turns a non-empty "pan" into handler message 2.
 * Reader type, saved address and connection flags are shared through AppContext.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.SessionManager;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.constant.DeviceType;
import com.jalsafen.zyt.bbpos.BBPOSSwipAndPIN;
import com.jalsafen.zyt.bbpos.bt.BTbbposSwipAndPIN;
import com.jalsafen.zyt.bbpos.bt.BtSearchBTbbpos;
import com.jalsafen.zyt.centerm.BtSearchCenterm;
import com.jalsafen.zyt.centerm.STSwipAndPIN;
import com.jalsafen.zyt.mf.BtSearchMF;
import com.jalsafen.zyt.mf.MFSwipAndPIN;
import com.jalsafen.zyt.qpos.QPBtSearchQpos;
import com.jalsafen.zyt.qpos.QPSwipAndPIN;
import com.jalsafen.zyt.ty.BtSearchTy;
import com.jalsafen.zyt.ty.TYSwipAndPIN;
import com.jalsafen.zyt.ui.common.ChoseDevice;
import com.jalsafen.zyt.ui.landi.BtSearchLandi;
import com.jalsafen.zyt.ui.landi.LDSwipAndPIN;
import com.jalsafen.zyt.ui.me11.ME11SwipAndPIN;
import com.jalsafen.zyt.ui.newland.BtSearchNewLand;
import com.jalsafen.zyt.ui.newland.NLSwipAndPIN;

public class UIRzXykOne extends Activity implements View.OnClickListener {

	/**
	 * Follow-up steps go through this handler so they run on the main thread that created it.
	 * Message 1 starts the swipe screen, message 2 carries the card number in obj and opens the
	 * phone-number screen, and other values are ignored.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				startSwipAndPin();
				break;
			case 2:
				String creditCardNum = (String) msg.obj;
				Intent intent = new Intent(UIRzXykOne.this, UIRzInputPhone.class);
				intent.putExtra("pan", creditCardNum);
				startActivity(intent);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Fills the header and the three description lines. If "describe" is missing or empty, a toast
	 * is shown and the screen closes at once.
	 */
	private void initViews() {
		TextView mainTitle = (TextView) findViewById(R.id.main_head_title);
		mainTitle.setText("信用卡认证");
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		
		findViewById(R.id.rz_xykrz_one_btn).setOnClickListener(this);
		findViewById(R.id.rz_xykrz_one_banks).setOnClickListener(this);
		
		Intent intent = getIntent();
		String name = intent.getStringExtra("bankAccountName");
		TextView tv = (TextView) findViewById(R.id.rz_xykrz_one_username);
		tv.setText(name);
		
		String desc = intent.getStringExtra("describe");
		if (!TextUtils.isEmpty(desc)) {
			// The bar is escaped because split takes a regular expression; "a|b|c" gives three
			// parts, one for each TextView below.
			String[] tvdescs = desc.split("\\|");
			
			TextView tv1 = (TextView) findViewById(R.id.rz_xykrz_one_textview1);
			tv1.setText(tvdescs[0]);
			
			TextView tv2 = (TextView) findViewById(R.id.rz_xykrz_one_textview2);
			tv2.setText(tvdescs[1]);
			
			TextView tv3 = (TextView) findViewById(R.id.rz_xykrz_one_textview3);
			tv3.setText(tvdescs[2]);
		} else {
			AppUtils.showToast(UIRzXykOne.this, "提额描述异常");
			finish();
			return;
		}
	}

	/**
	 * Chooses a reader type from the comma-separated list of bound types in AppContext. "N" or an
	 * empty list gives a toast, and one entry sets the type and, for most models, opens its search
	 * screen. Two or more entries open ChoseDevice with the list, and that is the only case that
	 * returns false.
	 */
	private boolean selectDevice() {
		
		boolean flag = true;
		
		if (!TextUtils.isEmpty(AppContext.getBindDeviceTypes())) {
			
			if ("N".equals(AppContext.getBindDeviceTypes())) {
				AppUtils.showToast(this, getString(R.string.bind_no_device));
			} else {
				String[] devices = AppContext.getBindDeviceTypes().split(",");
							
				// A value such as "M35" takes this branch, while "M35,ME30" has two entries and
				// goes to the chooser.
				if (devices.length == 1) {
					AppLogger.info("only one device:"+ devices[0]);
					if ("M35".equals(devices[0])) {
						AppContext.setDeviceType(this, DeviceType.M35);
						Intent intent = new Intent(this, BtSearchLandi.class);
						startActivity(intent);
					} else if ("C821".equals(devices[0])) {
						AppContext.setDeviceType(this, DeviceType.C821);
						Intent intent = new Intent(this, BtSearchCenterm.class);
						startActivity(intent);
					} else if ("ME30".equals(devices[0])) {
						AppContext.setDeviceType(this, DeviceType.ME30);
						Intent intent = new Intent(this, BtSearchNewLand.class);
						startActivity(intent);
					} else if ("ME11".equals(devices[0])) {
						AppContext.setDeviceType(this, DeviceType.ME11);
					} else if ("M1210".equals(devices[0])) {
						AppContext.setDeviceType(this, DeviceType.M1210);
						AppLogger.info("DevizeType--bbpos");
					} else if ("M188".equals(devices[0])) {
						AppContext.setDeviceType(this, DeviceType.M188);
						AppLogger.info("DevizeType--M188");
						Intent intent = new Intent(this, BtSearchBTbbpos.class);
						startActivity(intent);
					} else if ("A19".equals(devices[0]) || "A14".equals(devices[0])) {
						if ("A19".equals(devices[0])) {
							AppContext.setDeviceModel(this, "A19");
						} else if ("A14".equals(devices[0])) {
							AppContext.setDeviceModel(this, "A14");
						}
						AppContext.setDeviceType(this, DeviceType.Qpos);
						Intent intent = new Intent(this, QPBtSearchQpos.class);
						startActivity(intent);
					} else if ("TY633".equals(devices[0])) {
						AppContext.setDeviceType(this, DeviceType.TY);
						Intent intent = new Intent(this, BtSearchTy.class);
						startActivityForResult(intent, 768);
					} else if("MF60".equals(devices[0])){
						AppContext.setDeviceType(this, DeviceType.MF);
						Intent intent = new Intent(this, BtSearchMF.class);
						startActivity(intent);
					}else {
						AppUtils.showToast(this, "unknown device:"+ devices[0]);
					}
				} else {
					// The whole array is handed to the chooser as a CharSequence array extra.
					Intent intent = new Intent(this, ChoseDevice.class);
					intent.putExtra("deviceTypes", (CharSequence[])devices);
					startActivity(intent);
					flag = false;
				}
			}
		} else {
			AppUtils.showToast(this, getString(R.string.bind_no_device));
		}
		
		return flag;
	}
	
	/**
	 * Checks the link for the current reader type, then either opens that type's search screen for
	 * request 768 or posts handler message 1. Two types only check AppContext.deviceConnected and
	 * show a toast when it is false, and one of them calls startSwipAndPin directly instead of
	 * going through the handler. A type with no branch does nothing.
	 */
	private void connectDevice() {
		if (AppContext.getDeviceType() == DeviceType.ME11) {
			if (!AppContext.deviceConnected) {
				AppUtils.showToast(this, getString(R.string.connect_device_tips));
			} else {
				startSwipAndPin();
			}
		} else if (AppContext.getDeviceType() == DeviceType.M35) {
			if (!AppUtils.isConnected(DeviceType.M35)) {
				Intent intent = new Intent(this, BtSearchLandi.class);
				// When a reader address is already saved, the search screen gets REQUEST_CODE 200;
				// with none, it is opened without that extra.
				if (!TextUtils.isEmpty(AppContext.getDeviceAddress())) {
					intent.putExtra("REQUEST_CODE", 200);
				}
				startActivityForResult(intent, 768);
			} else {
				HandlerUtil.sendMessage(messageHandler, 1);
			}
		} else if (AppContext.getDeviceType() == DeviceType.C821) {
			if (!AppUtils.isConnected(DeviceType.C821)) {
				Intent intent = new Intent(this, BtSearchCenterm.class);
				if (!TextUtils.isEmpty(AppContext.getDeviceAddress())) {
					intent.putExtra("REQUEST_CODE", 200);
				}
				startActivityForResult(intent, 768);
			} else {
				HandlerUtil.sendMessage(messageHandler, 1);
			}
		} else if (AppContext.getDeviceType() == DeviceType.ME30) {
			if (!AppUtils.isConnected(DeviceType.ME30)) {
				Intent intent = new Intent(this, BtSearchNewLand.class);
				if (!TextUtils.isEmpty(AppContext.getDeviceAddress())) {
					intent.putExtra("REQUEST_CODE", 200);
				}
				startActivityForResult(intent, 768);
			} else {
				HandlerUtil.sendMessage(messageHandler, 1);
			}
		} else if (AppContext.getDeviceType() == DeviceType.M1210) {
			if (!AppContext.deviceConnected) {
				AppUtils.showToast(this, getString(R.string.connect_device_tips));
			} else {
				HandlerUtil.sendMessage(messageHandler, 1);
			}
		} else if (AppContext.getDeviceType() == DeviceType.M188) {
			// This type reads its own flag, AppContext.btBbposConnected, rather than
			// AppUtils.isConnected.
			if (!AppContext.btBbposConnected) {
				Intent intent = new Intent(this, BtSearchBTbbpos.class);
				if (!TextUtils.isEmpty(AppContext.getDeviceAddress())) {
					intent.putExtra("REQUEST_CODE", 200);
				}
				startActivityForResult(intent, 768);
			} else {
				HandlerUtil.sendMessage(messageHandler, 1);
			}
		} else if (AppContext.getDeviceType() == DeviceType.Qpos) {
			if (!AppUtils.isConnected(DeviceType.Qpos)) {
				Intent intent = new Intent(this, QPBtSearchQpos.class);
				if (!TextUtils.isEmpty(AppContext.getDeviceAddress())) {
					intent.putExtra("REQUEST_CODE", 200);
				}
				startActivityForResult(intent, 768);
			} else {
				HandlerUtil.sendMessage(messageHandler, 1);
			}
		} else if (AppContext.getDeviceType() == DeviceType.TY) {
			if (!AppUtils.isConnected(DeviceType.TY)) {
				Intent intent = new Intent(this, BtSearchTy.class);
				if (!TextUtils.isEmpty(AppContext.getDeviceAddress())) {
					intent.putExtra("REQUEST_CODE", 200);
				}
				startActivityForResult(intent, 768);
			} else {
				HandlerUtil.sendMessage(messageHandler, 1);
			}
		} else if (AppContext.getDeviceType() == DeviceType.MF) {
			if (!AppUtils.isConnected(DeviceType.MF)) {
				 Intent intent = new Intent(this, BtSearchMF.class);
				if (!TextUtils.isEmpty(AppContext.getDeviceAddress())) {
					intent.putExtra("REQUEST_CODE", 200);
				}
				startActivityForResult(intent, 768);
			} else {
				HandlerUtil.sendMessage(messageHandler, 1);
			}
		}
	}
	
	/**
	 * Stores the current type again through setDeviceType, using this activity as context, before
	 * launching. The launch happens only if a reader address is saved, so with an empty address
	 * nothing opens. Each branch opens the type's swipe-and-PIN screen with businessType 71 under
	 * request 0x1001, which onActivityResult reads.
	 */
	private void startSwipAndPin() {
		AppContext.setDeviceType(this, AppContext.getDeviceType());
		if (!TextUtils.isEmpty(AppContext.getDeviceAddress())) {
			if (AppContext.getDeviceType() == DeviceType.ME11) {
				Intent intent = new Intent(this, ME11SwipAndPIN.class);
				intent.putExtra("businessType", 71);
				startActivityForResult(intent, 0x1001);
			} else if (AppContext.getDeviceType() == DeviceType.M35) {
				Intent intent = new Intent(this, LDSwipAndPIN.class);
				intent.putExtra("businessType", 71);
				startActivityForResult(intent, 0x1001);
			} else if (AppContext.getDeviceType() == DeviceType.C821) {
				Intent intent = new Intent(this, STSwipAndPIN.class);
				intent.putExtra("businessType", 71);
				startActivityForResult(intent, 0x1001);
			} else if (AppContext.getDeviceType() == DeviceType.ME30) {
				Intent intent = new Intent(this, NLSwipAndPIN.class);
				intent.putExtra("businessType", 71);
				startActivityForResult(intent, 0x1001);
			} else if (AppContext.getDeviceType() == DeviceType.M1210) {
				Intent intent = new Intent(this, BBPOSSwipAndPIN.class);
				intent.putExtra("businessType", 71);
				startActivityForResult(intent, 0x1001);
			} else if (AppContext.getDeviceType() == DeviceType.M188) {
				Intent intent = new Intent(this, BTbbposSwipAndPIN.class);
				intent.putExtra("businessType", 71);
				startActivityForResult(intent, 0x1001);
			} else if (AppContext.getDeviceType() == DeviceType.Qpos) {
				Intent intent = new Intent(this, QPSwipAndPIN.class);
				intent.putExtra("businessType", 71);
				startActivityForResult(intent, 0x1001);
			} else if (AppContext.getDeviceType() == DeviceType.TY) {
				Intent intent = new Intent(this, TYSwipAndPIN.class);
				intent.putExtra("businessType", 71);
				startActivityForResult(intent, 0x1001);
			} else if (AppContext.getDeviceType() == DeviceType.MF) {
				Intent intent = new Intent(this, MFSwipAndPIN.class);
				intent.putExtra("businessType", 71);
				startActivityForResult(intent, 0x1001);
			} 
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (768 == requestCode && resultCode == Activity.RESULT_OK) {
			startSwipAndPin();
		} else if (0x1001 == requestCode) {
			AppLogger.error("date=========" + data);
			if (data != null) {
				String cardNo = data.getStringExtra("pan");
				if (!TextUtils.isEmpty(cardNo)) {
					HandlerUtil.sendMessage(messageHandler, 2, cardNo);
				} else {
					finish();
				}
			}
		}  
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			this.finish();
			break;
		case R.id.rz_xykrz_one_banks:
			// 支持银行列表
			Intent intent = new Intent(this, UIRzBanks.class);
			startActivity(intent);
			break;
		case R.id.rz_xykrz_one_btn:
			// DeviceType.NULL marks that no reader type has been chosen yet, so the bound list is
			// consulted first.
			if (AppContext.getDeviceType() == DeviceType.NULL) {
				selectDevice();
			} else {
				connectDevice();
			}	
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers with SessionManager before the layout is set, because initViews may finish the
		// activity straight away.
		SessionManager.getInstance().addActivity(this);
		setContentView(R.layout.rz_xykrz_one);
		initViews();
	}
	
}
