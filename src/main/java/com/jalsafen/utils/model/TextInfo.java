/*
 * Plain pair of text and hint strings.
 */
package com.jalsafen.utils.model;

@SuppressWarnings("serial")
public class TextInfo {

	public String text;
	public String hint;

}
