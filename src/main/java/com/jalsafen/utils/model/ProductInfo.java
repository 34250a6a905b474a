/*
 * Plain pair of a product code and a product name.
 */
package com.jalsafen.utils.model;

public class ProductInfo {

	public String productCode;
	public String productName;
	
}
