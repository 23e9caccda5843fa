/*
 * Chooses, once, the mode flag used when opening the shared preferences file, and caches it.
 */
package jp.talveren.core.sharedpreferences;

import android.content.Context;
import android.os.Build;

public class SharedPreferencesConfig {
	
	static final public String SHARED_PREFS_FILE = "jp.talveren.core.sharedpreferences";
	
	static public final String UUID_SHARED_PREFERENCES_KEY = "udidOld";
	
	/**
	 * -1 means not yet chosen; getSharedPrefsMode computes the mode on the first call and returns
	 * the cached value afterwards.
	 */
	private static int sharedPrefsMode = -1;
	
	/**
	 * Used as the mode on API level 11 and above.
	 */
	private static final int MODE_MULTI_PROCESS = 0x0004;
	
	private SharedPreferencesConfig() {
		
	}
	
	static public int getSharedPrefsMode() {
		
		if(-1 == sharedPrefsMode) {
			if(android.os.Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT) {// 3.0 (11)
				sharedPrefsMode = MODE_MULTI_PROCESS;
			}
			else {
				sharedPrefsMode = Context.MODE_PRIVATE;
			}
		}
		
		return sharedPrefsMode;
	}
}
