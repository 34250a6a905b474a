/*
 * Name and value strings; the constructor takes the name first, then the value.
 */
package com.jalsafen.utils.model;

public class NamePair {
	public String value;
	public String name;
	
	public NamePair(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
