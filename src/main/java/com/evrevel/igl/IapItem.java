package com.evrevel.igl;

/**
 * The payment of an SKPaymentTransaction.
 */
public class IapItem {
}
