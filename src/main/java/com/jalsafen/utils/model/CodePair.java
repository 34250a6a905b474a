/*
 * Plain pair of a code string and a name string.
 */
package com.jalsafen.utils.model;

public class CodePair {

	public String code;
	public String name;

}
