// Stand-in for the Newland ME30/ME11 SDK's device information: not the vendor's code.
package com.newland.controller.common;

public class POSDetailInfo {

	private final String sn;
	private final String model;

	public POSDetailInfo(String sn, String model) {
		this.sn = sn;
		this.model = model;
	}

	public String getCSN() {
		return sn;
	}

	public String getSN() {
		return sn;
	}

	public String getCustomSN() {
		return sn;
	}

	public String getKSN() {
		return sn;
	}

	public String getUdid() {
		return model + "-" + sn;
	}

	public String getVID() {
		return model;
	}

	public String getAppVer() {
		return "1.0";
	}

	public String getBootVersion() {
		return "1.0";
	}

	public String getFirmwareVer() {
		return "1.0";
	}
}
