/*
 * Version code, version name and download URL, all kept as strings.
 */
package com.jalsafen.utils.model;

public class VersionInfo {

	public String versionCode;
	public String versionName;
	public String downloadUrl;

}
