// Stand-in for the Flurry Analytics agent (com.flurry.android.FlurryAgent): no network; it keeps
// the session key and user id it is given.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

	/** The key of the running session, null when none runs. */
	public static volatile String sessionKey;
	public static volatile String userId;

	public static void onStartSession(Context context, String apiKey) {
		sessionKey = apiKey;
	}

	public static void onEndSession(Context context) {
		sessionKey = null;
	}

	public static void setUserId(String id) {
		userId = id;
	}
}
