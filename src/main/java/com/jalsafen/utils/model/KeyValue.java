/*
 * Key and value strings, both set by the constructor.
 */
package com.jalsafen.utils.model;

public class KeyValue {

	public String key;
	public String value;

	public KeyValue(String key, String value) {
		this.value = value;
		this.key = key;
	}

}
