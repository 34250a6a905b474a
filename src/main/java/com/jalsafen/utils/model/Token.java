/*
 * Holds a single string value, null until assigned.
 */
package com.jalsafen.utils.model;

public class Token {

	public String value;

}
