// Stand-in for the Landi Bluetooth search SDK's listener and link-type holder: not the vendor's code.
package com.landicorp.robert.comm.api;

public final class d {

	private d() {
	}

	public enum b_2 {
		BLUETOOTH
	}

	/** Search callbacks: one call per device found, then a() when the search ends. */
	public interface c {
		void a();

		void a(DeviceInfo info);
	}
}
