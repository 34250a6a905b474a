/*
 * Holds the host and port strings that Gson fills from the server-address JSON.
 */
package com.dornenex.push.model;

public class ServerInfo {
	private String port;
	private String host;
	public String getPort() {
		return port;
	}
	public String getHost() {
		return host;
	}
	
	
}
