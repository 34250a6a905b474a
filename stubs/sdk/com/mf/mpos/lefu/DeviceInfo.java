// Stand-in for the MF reader SDK device description: a simulated reader, not the vendor's code.
package com.mf.mpos.lefu;

public class DeviceInfo {
	private String name, identifier;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The reader's Bluetooth address. */
	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}
}
