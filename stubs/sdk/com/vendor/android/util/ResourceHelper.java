// Stand-in for a vendor helper library: resource ids looked up by name.
package com.vendor.android.util;

import android.content.Context;

public class ResourceHelper {

	public static int getDrawableId(Context context, String name) {
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	public static int getStringId(Context context, String name) {
		return context.getResources().getIdentifier(name, "string", context.getPackageName());
	}
}
