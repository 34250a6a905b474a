package com.jalsafen.zyt.bbpos.bt;

import com.bbpos.M1210Controller;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.bbpos.BBPOSSwipAndPIN;
import com.jalsafen.zyt.util.constant.DeviceType;

/**
 * 刷卡并输入密码(M188 Bluetooth reader): the M1210 screen on the M188 reader, handing over to
 * BBPOSTrading_bt.
 */
public class BTbbposSwipAndPIN extends BBPOSSwipAndPIN {

	@Override
	protected M1210Controller controller() {
		return AppContext.m188Controller;
	}

	@Override
	protected DeviceType deviceType() {
		return DeviceType.M188;
	}

	@Override
	protected Class<?> tradeScreen() {
		return BBPOSTrading_bt.class;
	}
}
