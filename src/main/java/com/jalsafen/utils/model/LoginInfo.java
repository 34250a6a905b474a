/*
 * Username and password strings, set by direct field assignment.
 */
package com.jalsafen.utils.model;

public class LoginInfo {

	public String username;
	public String password;

}
