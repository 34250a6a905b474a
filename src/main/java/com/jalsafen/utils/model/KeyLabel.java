/*
 * Plain pair of a key string and a label string.
 */
package com.jalsafen.utils.model;

public class KeyLabel {

	public String key;
	public String label;
}
