// Stand-in for the Centerm C821 reader SDK callback: a simulated reader, not the vendor's code.
package com.centerm.callback;

import com.centerm.bean.SnResult;

/** Results of the C821 device commands; a caller overrides the ones it waits for. */
public abstract class DeviceCallback {
	public void onBatchAndSerialRead(String batchAndSerial) {
	}

	public void onBatchAndSerialSaved() {
	}

	public void onBatchNo(String batchNo) {
	}

	/** AIDs updated. */
	public void onComplete() {
	}

	public void onDeviceInfo(SnResult info) {
	}

	/** Public keys updated. */
	public void onDone() {
	}

	public void onError(int errCode, String msg) {
	}

	public void onMacCalculated(byte[] mac) {
	}

	public void onMasterKeyLoaded() {
	}

	public void onPbocEnd() {
	}

	public void onProgress(int progress, boolean complete) {
	}

	public void onSecondIssuanceResult(byte[] result) {
	}

	public void onWorkKeyLoaded() {
	}
}
