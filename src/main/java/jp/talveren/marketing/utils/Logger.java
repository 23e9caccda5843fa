/*
 * Static wrappers that pass the tag and message straight to android.util.Log at the matching
 * level.
 */
package jp.talveren.marketing.utils;

import android.util.Log;

/**
 * Logging of GreeAnalyticMarketing. Verbose, info and warning lines only while DEBUG is set (from
 * Config.isDebug); errors always.
 */
public class Logger {

	/**
	 * Public and mutable, and read on every v, i and w call, so a change applies to the calls that
	 * come after it.
	 */
	public static boolean DEBUG = false;

	public static void v(String tag, String msg) {
		if (DEBUG) {
			Log.v(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (DEBUG) {
			Log.i(tag, msg);
		}
	}

	public static void w(String tag, String msg) {
		if (DEBUG) {
			Log.w(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void ex(String tag, String msg, Throwable t) {
		Log.e(tag, msg, t);
	}
}
