/*
 * Holds a product identifier and price text, starting empty and "$0.00".
 */
package com.evrevel.igl;

public class SKProduct {
	public String productIdentifier;
	public String price;

	public SKProduct() {
		productIdentifier = "";
		price = "$0.00";
	}
}
