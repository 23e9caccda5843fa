/*
 * Carries one purchase transaction: the payment item, a state from the constants 0 to 3, receipt
 * and identifier text, and an error code where -1 marks a cancelled payment. A new one starts as
 * purchasing, with code 0 and empty strings.
 */
package com.evrevel.igl;

public class SKPaymentTransaction {
	public IapItem payment;
	public int transactionState;
	public String transactionReceipt;
	public String transactionIdentifier;
	public int error_code;

	public final static int SKPaymentTransactionStatePurchasing = 0;
	public final static int SKPaymentTransactionStatePurchased = 1;
	public final static int SKPaymentTransactionStateFailed = 2;
	public final static int SKPaymentTransactionStateRestored = 3;

	public final static int SKErrorPaymentCancelled = -1;

	public SKPaymentTransaction() {
		transactionState = SKPaymentTransactionStatePurchasing;
		error_code = 0;
		transactionReceipt = "";
		transactionIdentifier = "";
	}
}
