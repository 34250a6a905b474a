package com.jalsafen.zyt.util.constant;

/**
 * The main tab a flow was started from.
 */
public enum EntryMode {
	TOOL, MERCHANT
}
