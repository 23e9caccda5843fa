package com.talveren.marketing.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.talveren.marketing.Constants;

/**
 * The marketing library's preferences file, Constants.Preferences.PREFS_NAME.
 */
public class PreferencesManager {

	public static SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences(Constants.Preferences.PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static SharedPreferences.Editor getSharedPreferencesEditor(Context context) {
		return getSharedPreferences(context).edit();
	}

	public static void setPreference(String key, boolean value, Context context) {
		getSharedPreferencesEditor(context).putBoolean(key, value).commit();
	}

	public static void setPreference(String key, String value, Context context) {
		getSharedPreferencesEditor(context).putString(key, value).commit();
	}
}
