// Stand-in for Flurry ads (com.flurry.android.FlurryAds): no ad network, so no inventory. It
// records initialisation, cookies, fetches and shows; an ad space has an ad only when a test
// has put it into inventory, and showing it uses it up.
package com.flurry.android;

import android.content.Context;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class FlurryAds {

	public static volatile boolean initialized;
	public static final Map<String, String> cookies = Collections.synchronizedMap(new TreeMap<String, String>());
	/** Ad spaces that have an ad ready. */
	public static final Set<String> inventory = Collections.synchronizedSet(new HashSet<String>());
	public static final List<String> fetched = Collections.synchronizedList(new ArrayList<String>());
	/** Ad spaces whose ad was shown. */
	public static final List<String> shown = Collections.synchronizedList(new ArrayList<String>());

	public static void initializeAds(Context context) {
		initialized = true;
	}

	public static void setUserCookies(Map<String, String> userCookies) {
		synchronized (cookies) {
			cookies.clear();
			cookies.putAll(userCookies);
		}
	}

	public static void fetchAd(Context context, String adSpace, ViewGroup container, FlurryAdSize size) {
		fetched.add(adSpace);
	}

	public static boolean isAdAvailable(Context context, String adSpace, FlurryAdSize size, long timeout) {
		// The timeout is ignored and the answer comes at once from inventory, whereas Flurry may
		// wait up to the timeout for an ad.
		return inventory.contains(adSpace);
	}

	public static boolean getAd(Context context, String adSpace, ViewGroup container, FlurryAdSize size, long timeout) {
		if (!inventory.remove(adSpace)) {
			return false;
		}
		shown.add(adSpace);
		return true;
	}
}
