package com.talveren.analytics;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Static entry point over GreeAnalyticsCore. Calls that go through GreeAnalyticsCore.getInstance()
 * need initialize to have run first, since the instance is null until then.
 */
public class GreeAnalytics {
	
	/**
	 * Set the deployment target for the initialize method
	 */
	public static enum DeployTarget {
		development, production
	};

	/**
	 * Initialize the core with the given keys
	 * 
	 * @param context
	 *            Android context
	 * @param encryptionKey
	 *            Encription key
	 * @param apiKey
	 *            API key
	 * @param gameKey
	 *            Game key
	 * @param deployTarget
	 *            Set the deployment target ( DeployTarget.development |
	 *            DeployTarget.production )
	 * @param serverURL
	 *            Set a substitute server URL
	 * @throws GreeAnalyticsException
	 */
	public static void initialize(Context context, String encryptionKey, String apiKey, String gameKey, String gameSecret, String test, String deployTarget, String serverURL)
			throws GreeAnalyticsException {
		try {
			// The URL is only changed when a target or a substitute URL is given; with both empty,
			// the URL set earlier stays. This step runs even when the core already exists, so a
			// second initialize can change the URL while its keys are ignored.
			if (!TextUtils.isEmpty(deployTarget) || !TextUtils.isEmpty(serverURL)) {
				setServerUrl(deployTarget, serverURL);
			}
			GreeAnalyticsCore.initializeCore(context, encryptionKey, apiKey, gameKey, gameSecret, test);
		} catch (JSONException e) {
			throw new GreeAnalyticsException("Json error", e);
		}
	}

	/**
	 * Start a session of the Analytics services
	 * 
	 * @param context
	 *            Android context
	 * @throws GreeAnalyticsException
	 */
	public static void startAnalyticsSession(Context context) throws GreeAnalyticsException {
		startAnalyticsSession(context, null);
	}

	/**
	 * Start a session of the Analytics services
	 * 
	 * @param context
	 *            Android context
	 * @param session
	 *            Session ID. Null for generate a random one
	 * @throws GreeAnalyticsException
	 */
	public static void startAnalyticsSession(Context context, String session) throws GreeAnalyticsException {
		GreeAnalyticsRequestThread.getInstance().resetRetries();
		try {
			// The session must exist before "_start" is sent, because analyticsEvent throws when
			// no session is available.
			GreeAnalyticsCore.getInstance().generateSessionInfo(context, session);
		} catch (JSONException e) {
			throw new GreeAnalyticsException("Error generating session info", e);
		}
		analyticsEvent(context, "_start");
	}

	/**
	 * Set a custom server URL to send the Analytics messages
	 * 
	 * @param deployTarget
	 *            Set the deployment target ( DeployTarget.development |
	 *            DeployTarget.production )
	 * @param serverURL
	 *            Set a substitute server URL
	 */
	public static void setServerUrl(String deployTarget, String serverURL) {
		String baseURL = "https://us-analytics-api.gree-apps.net/v1";
		try {
			// A non-empty serverURL always wins over deployTarget.
			if (!TextUtils.isEmpty(serverURL)) {
				baseURL = serverURL;
			} else {
				// valueOf throws for a null or unknown name. The catch below then keeps the
				// production URL.
				switch (DeployTarget.valueOf(deployTarget)) {
				case production:
					baseURL = "https://us-analytics-api.gree-apps.net/v1";
					break;

				case development:
					baseURL = "http://us-analytics-api.gree-apps.net/v1";
					break;
				}
			}
		} catch (Exception e) {
			// Unknown or missing deploy target: keep the production URL
		}
		GreeAnalyticsCore.setURL(baseURL);
	}

	/**
	 * End a session
	 * 
	 * @param context
	 *            Android context
	 * @throws GreeAnalyticsException
	 */
	public static void endAnalyticsSession(Context context) throws GreeAnalyticsException {
		// "_end" has to be sent before the session is cleared, otherwise analyticsEvent would
		// throw.
		analyticsEvent(context, "_end");
		GreeAnalyticsCore.getInstance().clearSessionInfo();
	}

	
	/**
	 * Restart the session
	 * 
	 * @param context
	 *            Android context
	 * @throws GreeAnalyticsException
	 */
	public static void reStartAnalyticsSession(Context context) throws GreeAnalyticsException {
		reStartAnalyticsSession(context, null);
	}
	
	/**
	 * Restart the session
	 * 
	 * @param context
	 *            Android context
	 * @param session
	 *            Session ID, null for generate new
	 * @throws GreeAnalyticsException
	 */
	public static void reStartAnalyticsSession(Context context, String session) throws GreeAnalyticsException {
		// This throws if no session is active, because the "_end" event needs one. In that case
		// the new session is not started.
		endAnalyticsSession(context);
		startAnalyticsSession(context,session);		
	}

	/**
	 * Send an event to the Analytics service
	 * 
	 * @param context
	 *            Android context
	 * @param type
	 *            Event type
	 * @throws GreeAnalyticsException
	 */
	public static void analyticsEvent(Context context, String type) throws GreeAnalyticsException {
		analyticsEvent(context, type, null);
	}

	/**
	 * Send an event to the Analytics service
	 * 
	 * @param context
	 *            Android context
	 * @param type
	 *            Event type
	 * @param data
	 *            Additional data on JSON format
	 * @throws GreeAnalyticsException
	 */
	public static void analyticsEvent(Context context, String type, String data) throws GreeAnalyticsException {
		GreeAnalyticsCore core = GreeAnalyticsCore.getInstance();
		// A null core means initialize has not run. That case is reported the same way as a
		// missing session.
		if (core != null && core.isSessionAvailable()) {
			try {
				core.analyticsEvent(context, type, data);
			} catch (JSONException e) {
				throw new GreeAnalyticsException("Error parsing json.", e);
			}
		} else {
			throw new GreeAnalyticsException("Session not started.");
		}
	}

	/**
	 * Add additional data to the common information
	 * 
	 * @param context
	 *            Android context
	 * @param hashMap
	 *            Data on hash format
	 */
	public static void addToCommonInfo(Context context, Map<String, Object> hashMap) {
		GreeAnalyticsCore.getInstance().addToCommonInfo(context, hashMap);
	}

	/**
	 * Add additional data to the session information
	 * 
	 * @param hashMap
	 *            Data on hash format
	 * @throws GreeAnalyticsException
	 */
	public static void addToSessionInfo(Map<String, Object> hashMap) throws GreeAnalyticsException {
		try {
			GreeAnalyticsCore.getInstance().addToSessionInfo(hashMap);
		} catch (JSONException e) {
			throw new GreeAnalyticsException("Error parsing json.", e);
		}
	}

	/**
	 * Set the interval between retries of unsuccessful messages
	 * 
	 * @param interval
	 *            Minutes
	 */
	public static void setRetryInterval(int interval) {
		GreeAnalyticsRequestThread.setInterval(interval);
	}

	/**
	 * Set the max. number of retries for each event by unsuccessful messages
	 * 
	 * @param maximum
	 *            Number of maximum retries
	 */
	public static void setMaximumRetries(int maximum) {
		GreeAnalyticsRequestThread.setMaximumRetries(maximum);
	}

	/**
	 * Set the send messages enabled / disabled mode
	 * 
	 * @param sendMode
	 *            Enabled / disabled
	 */
	public static void setSendEnabled(boolean sendMode) {
		GreeAnalyticsCore.getInstance().setSendEnabled(sendMode);
	}

	/**
	 * Set the player id
	 */
	public static void setPlayerId( Context context,String id ) {
		Map<String, Object> hashMap = new HashMap<String, Object>();
		// Replaces the player id that generateCommonInfo derives from the Android ID. The value is
		// stored as given, without URL encoding, and saved to preferences with the rest of the
		// common info.
		hashMap.put(GreeAnalyticsCore.PLAYER_ID, id);
		GreeAnalyticsCore.getInstance().addToCommonInfo(context, hashMap);
		
	}
	
}
