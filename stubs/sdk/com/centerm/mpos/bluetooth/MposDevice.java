// Stand-in for the Centerm C821 reader SDK search result: a simulated reader, not the vendor's code.
package com.centerm.mpos.bluetooth;

public class MposDevice {
	private final String name, address;

	public MposDevice(String name, String address) {
		this.name = name;
		this.address = address;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}
}
