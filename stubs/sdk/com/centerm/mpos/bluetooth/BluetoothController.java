// Stand-in for the Centerm C821 reader SDK Bluetooth listeners: a simulated reader, not the vendor's code.
package com.centerm.mpos.bluetooth;

public class BluetoothController {

	public interface BluetoothSearchListener {
		void onSearchDevice(MposDevice device);

		void onStopSearch();
	}

	/** State 3 connected; 0 and 4 not connected. */
	public interface BluetoothStateListener {
		void onStateChange(int state);
	}
}
