/*
 * Static helpers for the marketing code. SHA and generateNonce forward unchanged to
 * com.talveren.analytics.util.Utils, and getFileSizeinMb turns a byte length into megabytes.
 * isInternetConnected first asks the system connectivity service; if a network looks connected, it
 * confirms reachability with a blocking GET through GreeAnalyticsHttpManager.
 */
package jp.talveren.marketing.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.talveren.analytics.util.GreeAnalyticsHttpManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import jp.talveren.marketing.Config;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class Utils {

	private static final String TAG = Utils.class.getCanonicalName();

	public static String SHA(String type, String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		return com.talveren.analytics.util.Utils.SHA(type, text);
	}

	public static String generateNonce(int length) {
		return com.talveren.analytics.util.Utils.generateNonce(length);
	}

	/**
	 * Size of the file in megabytes; 0 for a missing file.
	 */
	public static float getFileSizeinMb(File file) {
		// Float division, so 1,572,864 bytes gives 1.5 rather than a truncated 1.
		return file.length() / (1024f * 1024f);
	}

	/**
	 * Blocking: false without a connected network, else true only when Config.CHECK_CONNECTION_URL
	 * answers 200 with JSON status "ok".
	 */
	public static boolean isInternetConnected(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr != null ? connMgr.getActiveNetworkInfo() : null;
		// When the connectivity service comes back null, this local check is skipped and the HTTP
		// probe alone decides.
		if (connMgr != null && (networkInfo == null || !networkInfo.isConnected())) {
			return false;
		}
		try {
			HttpResponse response = GreeAnalyticsHttpManager.execute(new HttpGet(Config.CHECK_CONNECTION_URL));
			// Both conditions must hold. A 200 whose body is not JSON throws in the JSONObject
			// constructor and ends in the catch as false.
			return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK
					&& "ok".equalsIgnoreCase(new JSONObject(EntityUtils.toString(response.getEntity())).optString("status"));
		} catch (Exception e) {
			Logger.w(TAG, "Connection check failed: " + e);
			return false;
		}
	}
}
