/*
 * Lets the WebView's page call native menu handling. attachWebView enables JavaScript and
 * registers this object as homeBridge, and each menuAction call is posted to the main looper
 * before it reaches the listener set by setMenuListener.
 */
package com.jalsafen.zyt.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * JavaScript bridge of the home menu page: the page calls
 * window.homeBridge.menuAction(name, extra) and the listener gets it on the main thread.
 */
public class HomeWebBridge {

	public interface MenuListener {
		void handleMenuAction(String name, String extra);

		void handleSecondaryAction(String name, String extra);
	}

	private final Handler handler;
	private MenuListener menuListener;

	public HomeWebBridge(Context context) {
		// The Handler uses the context's main looper, so listener calls run on the UI thread
		// whichever thread JavaScript calls from.
		handler = new Handler(context.getMainLooper());
	}

	@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
	public void attachWebView(WebView webView) {
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(this, "homeBridge");
	}

	public void setMenuListener(MenuListener listener) {
		menuListener = listener;
	}

	@JavascriptInterface
	public void menuAction(final String name, final String extra) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The listener is read when the post runs, not when the page called; if it is null
				// then, the action is dropped.
				if (menuListener != null) {
					menuListener.handleMenuAction(name, extra);
				}
			}
		});
	}
}
