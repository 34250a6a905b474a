// Stand-in for the firmware resource holder shipped with the Landi SDK: names the raw firmware image.
package com.firmware.res.raw;

/** Field names are raw resource names of the app (res/raw); the values are not used. */
public final class RawResources {

	public static final int d010lefum35x01_071_20140725 = 0;
}
