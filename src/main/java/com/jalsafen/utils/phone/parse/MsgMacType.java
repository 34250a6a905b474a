package com.jalsafen.utils.phone.parse;

/** Which key MACs a phone message: the session's login key, or one derived before login */
public enum MsgMacType {
	MSG_MAC_TYPE_LOGIN, MSG_MAC_TYPE_UNLOGIN
}
