/*
 * Serializable user record: name, phone, email and address strings.
 */
package com.jalsafen.utils.model;

import java.io.Serializable;

public class UserInfo implements Serializable {
	public String userName;
	public String phone;
	public String email;
	public String address;
}
