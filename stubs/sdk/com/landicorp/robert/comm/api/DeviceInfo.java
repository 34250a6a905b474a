// Stand-in for the Landi Bluetooth search SDK's device record: not the vendor's code.
package com.landicorp.robert.comm.api;

public class DeviceInfo {

	private String name;
	private String mac;
	private d.b_2 type;

	public String a() {
		return name;
	}

	public void a(String name) {
		this.name = name;
	}

	public String b() {
		return mac;
	}

	public void b(String mac) {
		this.mac = mac;
	}

	public void a(d.b_2 type) {
		this.type = type;
	}
}
