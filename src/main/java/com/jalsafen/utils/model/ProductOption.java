/*
 * One option with a value, a name and a unit string.
 */
package com.jalsafen.utils.model;

public class ProductOption {

	public String optionValue;
	public String optionName;
	public String optionUnit;
	
}
