package com.jalsafen.zyt.bbpos.bt;

import android.content.Intent;

import com.bbpos.M1210Controller;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.bbpos.InitializationBBPOS;
import com.jalsafen.zyt.util.constant.DeviceType;

/**
 * Initializes the M188 Bluetooth reader as InitializationBBPOS does the M1210; a reader that is not
 * connected is first connected through BtSearchBTbbpos.
 */
public class InitializationBBPOS_BT extends InitializationBBPOS {

	@Override
	protected M1210Controller controller() {
		return AppContext.m188Controller;
	}

	@Override
	protected DeviceType deviceType() {
		return DeviceType.M188;
	}

	@Override
	protected boolean isDeviceConnected() {
		return AppContext.btBbposConnected;
	}

	@Override
	protected void startInit() {
		if (isDeviceConnected()) {
			super.startInit();
		} else {
			Intent intent = new Intent(this, BtSearchBTbbpos.class);
			intent.putExtra("REQUEST_CODE", 904830);
			startActivityForResult(intent, 904830);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The search returns 904831 with the reader's "sn" once it is connected.
		if (requestCode == 904830) {
			if (resultCode == 904831 && data != null) {
				super.startInit();
			} else {
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
