// Stand-in for an obfuscated image loader: hands the work to Universal Image Loader, whose downloads go through the jtf.server setting as HttpClient's do.
package com.f.a.b;

import android.content.Context;
import android.widget.ImageView;

import com.jalsafen.utils.net.http.HttpClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;

public class d_2 {

	private static final d_2 INSTANCE = new d_2();

	public static d_2 a() {
		return INSTANCE;
	}

	/** Loads the image at url off the main thread and shows it in the view. */
	public void a(String url, ImageView view) {
		ImageLoader loader = ImageLoader.getInstance();
		if (!loader.isInited()) {
			Context context = view.getContext().getApplicationContext();
			loader.init(new ImageLoaderConfiguration.Builder(context).imageDownloader(new BaseImageDownloader(context) {
				@Override
				protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
					return super.createConnection(HttpClient.serverUrl(url), extra);
				}
			}).build());
		}
		loader.displayImage(url, view);
	}
}
