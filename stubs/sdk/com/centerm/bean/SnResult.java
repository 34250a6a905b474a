// Stand-in for the Centerm C821 reader SDK device information: a simulated reader, not the vendor's code.
package com.centerm.bean;

public class SnResult {
	private final String sn, model, isInit;

	public SnResult(String sn, String model, boolean initialized) {
		this.sn = sn;
		this.model = model;
		this.isInit = initialized ? "1" : "0";
	}

	public String getSn() {
		return sn;
	}

	public String getMposModel() {
		return model;
	}

	public String getIsInit() {
		return isInit;
	}

	public String getHardwareVer() {
		return "1.0";
	}

	public String getSoftwareVer() {
		return "1.0";
	}

	public String getVendorId() {
		return "Centerm";
	}

	public String getModulesStatus() {
		return "BT,MSR,ICC,PINPAD";
	}

	/** Key serial number: the serial's last ten characters. */
	public byte[] getKsn() {
		return sn.substring(sn.length() - 10).getBytes();
	}

	public byte[] getProductId() {
		return model.getBytes();
	}
}
