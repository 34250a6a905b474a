/*
 * Plain message record with a title and content.
 */
package com.jalsafen.utils.model;

public class Message2 {
	public String title;
	public String content;
}
