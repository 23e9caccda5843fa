// Stand-in for the Adjust attribution SDK (com.adjust.sdk.Adjust): no network; it records the
// events and revenues it is given to track.
package com.adjust.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Adjust {

	public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	public static final List<Double> revenues = Collections.synchronizedList(new ArrayList<Double>());

	public static void trackEvent(String eventToken) {
		events.add(eventToken);
	}

	public static void trackRevenue(double amountInCents) {
		revenues.add(amountInCents);
	}
}
