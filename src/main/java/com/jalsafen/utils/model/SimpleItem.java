/*
 * Serializable pair of key and value strings.
 */
package com.jalsafen.utils.model;

import java.io.Serializable;

public class SimpleItem implements Serializable {

	public String key;
	public String value;

}
