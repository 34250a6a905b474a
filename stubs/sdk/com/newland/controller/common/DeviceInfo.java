// Stand-in for the Newland ME30 SDK's Bluetooth device record: not the vendor's code.
package com.newland.controller.common;

public class DeviceInfo {

	public String bluetoothName;
	public String address;

	public DeviceInfo(String bluetoothName, String address) {
		this.bluetoothName = bluetoothName;
		this.address = address;
	}
}
