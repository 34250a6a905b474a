/*
 * Reply bean for the merchant's products: code and message carry the reply status, and data wraps
 * the list of product items, each kept as text.
 */
package com.jalsafen.utils.model;

import java.util.List;

/** The merchant's products */
public class ProductsResult {
	public String code;
	public String message;
	public ProductsWrapper data;

	public static class ProductsWrapper {
		public List<ProductItem> items;
	}

	public static class ProductItem {
		public String customerNo;
		public String customerProductStatus;
		public String maxLimit;
		public String outTime;
		public String minLimit;
		public String productName;
		public String productNo;
		public String debitTime;
	}
}
