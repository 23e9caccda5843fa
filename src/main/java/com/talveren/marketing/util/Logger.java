package com.talveren.marketing.util;

import android.util.Log;

import com.talveren.marketing.Constants;

/**
 * Info logging of the marketing library, on while Constants.DEBUG is set.
 */
public class Logger {

	public static void i(String tag, String msg) {
		if (Constants.DEBUG) {
			Log.i(tag, msg);
		}
	}
}
