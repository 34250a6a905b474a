package com.jalsafen.zyt.common.device;

import com.jalsafen.zyt.util.constant.DeviceType;

/**
 * A reader found by a search or bound to the account.
 */
public class BtDevice {
	public DeviceType type;
	public ConnectionType connectionType;
	public String name;
	public String address;

	public BtDevice(DeviceType type, ConnectionType connectionType) {
		this.type = type;
		this.connectionType = connectionType;
	}
}
