/*
 * Wraps a product list that stays null until assigned.
 */
package com.evrevel.igl;

import java.util.List;

public class SKProductsResponse {
	public List<SKProduct> products;

	public SKProductsResponse() {
	}
}
