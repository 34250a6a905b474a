// Stand-in for an obfuscated JSON mapper: hands the work to Gson.
package com.b.a;

import com.google.gson.Gson;

public class e {

	private final Gson gson = new Gson();

	/** The JSON text as an object of the class. */
	public Object a(String json, Class<?> cls) {
		return gson.fromJson(json, cls);
	}
}
