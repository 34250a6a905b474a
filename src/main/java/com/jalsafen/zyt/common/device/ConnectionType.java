package com.jalsafen.zyt.common.device;

/**
 * How a reader is linked to the phone.
 */
public enum ConnectionType {
	BLUETOOTH, AUDIO
}
