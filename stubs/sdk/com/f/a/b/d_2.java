// Stand-in for an obfuscated image loader: loads nothing from the net, so each view keeps its placeholder.
package com.f.a.b;

import android.widget.ImageView;

public class d_2 {

	private static final d_2 INSTANCE = new d_2();

	public static d_2 a() {
		return INSTANCE;
	}

	/** Offline: the image at url is not fetched and the view keeps what it shows. */
	public void a(String url, ImageView view) {
	}
}
