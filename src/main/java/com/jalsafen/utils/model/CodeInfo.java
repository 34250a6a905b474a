/*
 * Plain pair of a code string and its description.
 */
package com.jalsafen.utils.model;

public class CodeInfo {
	public String code;
	public String desc;
}
