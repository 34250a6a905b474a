/*
 * Named, coded group of ProductOption entries; the list starts null.
 */
package com.jalsafen.utils.model;

import java.util.List;

public class ProductGroup {

	public String groupName;
	public String groupCode;
	
	public List<ProductOption> options;
	
}
