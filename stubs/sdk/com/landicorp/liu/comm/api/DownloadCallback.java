// Stand-in for the Landi firmware download SDK's callback: not the vendor's code.
package com.landicorp.liu.comm.api;

public interface DownloadCallback {

	void onDownloadComplete();

	void onDownloadError(int errorCode);

	void onDownloadProgress(int progress, int total);
}
