package com.jalsafen.zyt.util.constant;

/**
 * Card-reader models the app can bind; NULL = none bound.
 */
public enum DeviceType {
	M35, ME30, C821, TY, MF, ME11, Qpos, M1210, M188, NULL
}
