/*
 * Stands in for Google Play's in-app billing service interface (AIDL, API version 3), with only
 * the calls iglIAPManager makes. There is no Play Store here: Stub.asInterface gives the binder's
 * own service, or for any other binder (Robolectric's default bind hands null) the unpaid
 * stand-in FakeBillingService.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface
{
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService
	{
		static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub()
		{
			attachInterface(this, DESCRIPTOR);
		}

		public static IInAppBillingService asInterface(IBinder obj)
		{
			IInterface iin = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
			// Any binder without this local interface gets a new FakeBillingService, where the
			// real Stub would wrap it in a proxy that forwards calls across processes. Its state
			// is static, so every such instance shares it.
			return iin instanceof IInAppBillingService ? (IInAppBillingService) iin : new FakeBillingService();
		}

		public IBinder asBinder()
		{
			return this;
		}
	}
}
