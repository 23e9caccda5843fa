/*
 * Carries no data; constructing it has no effect.
 */
package com.evrevel.igl;

public class SKProductsRequest {

	public SKProductsRequest() {

	}
}
