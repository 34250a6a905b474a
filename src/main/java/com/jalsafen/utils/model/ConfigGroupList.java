/*
 * Wraps a list of ConfigEntry records in the field named groups.
 */
package com.jalsafen.utils.model;

import java.util.List;

public class ConfigGroupList {
	public List<ConfigEntry> groups;
}
