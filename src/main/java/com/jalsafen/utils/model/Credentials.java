/*
 * Username and password pair; the sole constructor takes both.
 */
package com.jalsafen.utils.model;

public class Credentials {
	public String username;
	public String password;

	public Credentials(String username, String password) {
		this.username = username;
		this.password = password;
	}
}
