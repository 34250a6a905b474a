package com.jalsafen.zyt.common.model;

/**
 * What the user typed while registering, kept for the next screens.
 */
public class UserInfo {
	public String phoneNumber;
	public String loginPassword;
}
