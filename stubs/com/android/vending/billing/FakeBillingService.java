/*
 * Stands in for the Play Store's in-app billing service (API version 3) behind
 * IInAppBillingService. It answers unpaid: no products and no purchases unless a test's own call
 * gives them (addProduct, addPurchase), and a buy never completes as paid (USER_CANCELED, or
 * ITEM_ALREADY_OWNED for a product the user holds). Each call is recorded in calls.
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class FakeBillingService extends IInAppBillingService.Stub
{
	private static final Map<String, String> products = new ConcurrentHashMap<String, String>();
	private static final List<Map<String, Object>> purchases = new CopyOnWriteArrayList<Map<String, Object>>();
	private static final AtomicInteger orders = new AtomicInteger();
	private static volatile int failCode;

	/** Each call as "method argument...", in order. */
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	/** Offers a product: getSkuDetails lists it. */
	public static void addProduct(String sku, String title, String description, String price)
	{
		Map<String, Object> d = new HashMap<String, Object>();
		d.put("productId", sku);
		d.put("type", "inapp");
		d.put("price", price);
		d.put("title", title);
		d.put("description", description);
		products.put(sku, new JSONObject(d).toString());
	}

	/** Gives the user a purchase of sku (purchaseState 0 purchased, 1 cancelled, 2 refunded); returns its token. */
	public static String addPurchase(String sku, int purchaseState, String developerPayload)
	{
		int n = orders.incrementAndGet();
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("orderId", "order." + n);
		p.put("productId", sku);
		p.put("purchaseTime", System.currentTimeMillis());
		p.put("purchaseState", purchaseState);
		p.put("purchaseToken", "token." + n);
		p.put("developerPayload", developerPayload);
		purchases.add(p);
		return "token." + n;
	}

	/** Every later call answers this response code; 0 gives the normal answers again. */
	public static void failWith(int responseCode)
	{
		failCode = responseCode;
	}

	/** Back to no products, no purchases, normal answers and an empty record. */
	public static void reset()
	{
		products.clear();
		purchases.clear();
		calls.clear();
		failCode = 0;
	}

	private static Bundle answer(int responseCode)
	{
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", responseCode);
		return b;
	}

	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		calls.add("isBillingSupported " + apiVersion + " " + type);
		if (failCode != 0)
			return failCode;
		return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
	}

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		ArrayList<String> ids = skusBundle.getStringArrayList("ITEM_ID_LIST");
		calls.add("getSkuDetails " + ids);
		if (failCode != 0)
			return answer(failCode);
		// The service takes at most 20 skus per query.
		if (ids == null || ids.size() > 20)
			return answer(5);
		ArrayList<String> details = new ArrayList<String>();
		for (String id : ids)
			if (products.containsKey(id))
				details.add(products.get(id));
		Bundle b = answer(0);
		b.putStringArrayList("DETAILS_LIST", details);
		return b;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		calls.add("getBuyIntent " + sku + " " + developerPayload);
		if (failCode != 0)
			return answer(failCode);
		// Any stored purchase of the sku blocks the buy, even one with purchaseState 1 or 2. The
		// Play service blocks only items the user still owns.
		for (Map<String, Object> p : purchases)
			if (p.get("productId").equals(sku))
				return answer(7);
		// No payment can be made here: a known product's buy ends as cancelled by the user.
		return answer(products.containsKey(sku) ? 1 : 4);
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		calls.add("getPurchases " + continuationToken);
		if (failCode != 0)
			return answer(failCode);
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		// Every stored purchase is listed whatever its purchaseState and whatever type was asked
		// for. The Play service returns only owned items of the requested type.
		for (Map<String, Object> p : purchases)
		{
			Map<String, Object> d = new HashMap<String, Object>(p);
			d.put("packageName", packageName);
			skus.add((String) p.get("productId"));
			data.add(new JSONObject(d).toString());
		}
		// All in one page (no continuation token); no signing key here, so no signature list.
		Bundle b = answer(0);
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		return b;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		calls.add("consumePurchase " + purchaseToken);
		if (failCode != 0)
			return failCode;
		for (Map<String, Object> p : purchases)
			if (p.get("purchaseToken").equals(purchaseToken))
			{
				purchases.remove(p);
				return 0;
			}
		return 8;
	}
}
