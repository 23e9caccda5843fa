/*
 * Static bridge between an Android activity and native code, offering device, memory, locale,
 * clipboard, dialog and store helpers through class-level methods and state. init must run first:
 * it stores the activity and context, sends the APK and private directory paths to native code,
 * loads or creates a persisted UUID and MAC address in SharedPreferences, caches system services,
 * and reads the app name and version through iglActivity.m_activity. Most later calls read those
 * cached statics, call the static iglActivity.m_activity, or forward to s_iglActivity. Many of
 * them post work with runOnUiThread, so they return before it runs. Dialog results and save
 * requests cross back to native code through the native methods.
 */
package com.evrevel.igl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Environment;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.evrevel.dawn.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import jp.talveren.core.uuid.UuidGenerator;

public class iglHelper {

	/**
	 * Callbacks for showing a dialog, directly or on the UI thread, and for running work on the GL
	 * thread; DialogButtons takes a mask built from the DIALOG_BUTTON_ flags below.
	 */
	public static interface iglHelperListener {
		public void showDialog(String pTitle, String pMessage, int DialogButtons);
		public void showDialogOnUiThread(String pTitle, String pMessage, int DialogButtons);
		public void runOnGLThread(final Runnable pRunnable);
	}


	/**
	 * Thresholds read by isLowPerformanceDevice, where reaching or falling below any single one
	 * marks the device as low performance; 512 * 1024 * 1024 is worked out in int as 536,870,912,
	 * which is below Integer.MAX_VALUE, so it does not overflow before it is widened to long.
	 */
	public static final long				LOW_PERFORMANCE_MAX_MEMORY								= 512 * 1024 * 1024; //512MB
	public static final int					LOW_PERFORMANCE_API_LEVEL								= 15;
	public static final int					LOW_PERFORMANCE_CPU_CORES								= 1;

	private static final String				TAG														= "iglHelper";

	/**
	 * Single-bit button flags that combine with OR; for example OK (2) | CANCEL (4) gives 6 and
	 * YES (8) | NO (16) | CANCEL (4) gives 28. ERROR is -1, which has every bit set, so it matches
	 * any mask and has to be tested by equality.
	 */
	public static final int DIALOG_BUTTON_ERROR 		   				= -1;
	public static final int DIALOG_BUTTON_NONE			   				= 0;
	public static final int DIALOG_BUTTON_OK			   				= 1 << 1;
	public static final int DIALOG_BUTTON_CANCEL		   				= 1 << 2;
	public static final int DIALOG_BUTTON_OK_CANCEL		   				= DIALOG_BUTTON_CANCEL | DIALOG_BUTTON_OK;
	public static final int DIALOG_BUTTON_YES			   				= 1 << 3;
	public static final int DIALOG_BUTTON_NO			   				= 1 << 4;
	public static final int DIALOG_BUTTON_YES_NO		   				= DIALOG_BUTTON_YES | DIALOG_BUTTON_NO;
	public static final int DIALOG_BUTTON_RETRY			   				= 1 << 5;
	public static final int DIALOG_BUTTON_RETRY_CANCEL	   				= DIALOG_BUTTON_RETRY | DIALOG_BUTTON_CANCEL;
	public static final int DIALOG_BUTTON_YES_NO_CANCEL    				= DIALOG_BUTTON_YES | DIALOG_BUTTON_NO | DIALOG_BUTTON_CANCEL;
	public static final int DIALOG_BUTTON_ABORT 		   				= 1 << 6;
	public static final int DIALOG_BUTTON_IGNORE		   				= 1 << 7;
	public static final int DIALOG_BUTTON_ABORT_IGNORE     				= DIALOG_BUTTON_ABORT | DIALOG_BUTTON_IGNORE;
	public static final int DIALOG_BUTTON_ABORT_RETRY_IGNORE 			= DIALOG_BUTTON_ABORT | DIALOG_BUTTON_RETRY | DIALOG_BUTTON_IGNORE;

	/**
	 * Return codes of getIsInternetConnection.
	 */
	public static final int INTERNET_NO_CONNECTION = 0;
	public static final int INTERNET_WIFI = 1;
	public static final int INTERNET_MOBILE = 2;

	/**
	 * Clipboard methods compare SDK_INT against API_10, so API 11 and above use the content
	 * clipboard API.
	 */
	public static final int API_14	= 14;
	public static final int API_10	= 10;

	/**
	 * Stored as the older text ClipboardManager type; on API 11+ the same object is cast to
	 * android.content.ClipboardManager, which extends it.
	 */
	private static ClipboardManager s_ClipboardManager = null;

	/**
	 * Filled once by init through the _get helpers; they keep 0 and null if iglActivity.m_activity
	 * was null at that moment.
	 */
	private static int		androidVersionCode;
	private static String	androidVersionName;

	/**
	 * Loaded from or written to the UUID_PREFS_NAME file, so the same value comes back on every
	 * launch until the app's data is cleared.
	 */
	private static String s_UUID = null;

	public static final String UUID_PREFS_NAME = "knights_UUID";
	public static final String UUID_PREF_KEY = "UUID_key";

	/**
	 * Stored in the same preferences file as the UUID, so the Wi-Fi lookup in init runs only while
	 * no value is stored under this key.
	 */
	public static final String MAC_PREF_KEY = "MAC_key";

	private static AssetManager s_AssetManager = null;
	private static ConnectivityManager s_ConnectivityManager = null;
	private static ActivityManager s_ActivityManager = null;
	private static String s_BinaryMd5Hash;
	private static boolean s_AccelerometerEnabled = false;

	/**
	 * Set only by init; every method that calls through it throws NullPointerException if init has
	 * not run.
	 */
	private static iglActivity s_iglActivity = null;
	private static Context s_ApplicationContext;
	private static String s_PackageName;
	private static String s_MacAddr = null;
	public static String AppName = "";


	/**
	 * Chosen by getIugoAnalyticsEndpoint according to the activity's build type.
	 */
	private static String IUGO_ANALYTICS_ENDPOINT_DEBUG = "v0ext_debug.php";
	private static String IUGO_ANALYTICS_ENDPOINT_RELEASE = "v0ext.php";

	/**
	 * The app name and version helpers at the end read iglActivity.m_activity rather than the
	 * activity parameter, so that static field needs to be set before this runs for those values
	 * to be filled.
	 */
	public static void init(Context pContext, iglActivity activity) {
		ApplicationInfo applicationInfo = pContext.getApplicationInfo();
		s_iglActivity = activity;
		s_ApplicationContext = pContext;
		s_PackageName = applicationInfo.packageName;
		nativeSetApkPath(applicationInfo.sourceDir);

		nativeSetInternalAssetPath(pContext.getDir("assets",Context.MODE_PRIVATE).getAbsolutePath());
		nativeSetInternalDocPath(pContext.getFilesDir().getAbsolutePath());
		nativeSetInternalLibPath(pContext.getDir("lib",Context.MODE_PRIVATE).getAbsolutePath());
		nativeSetInternalCachePath(pContext.getDir("cache",Context.MODE_PRIVATE).getAbsolutePath());
		s_AssetManager = pContext.getAssets();

		//The first time a user opens up the app, we will use SharedPreferences to generate a UUID.
		SharedPreferences pref = pContext.getSharedPreferences(UUID_PREFS_NAME, Context.MODE_PRIVATE);
		// A null result means no ID has been stored yet, which on a fresh install is the first
		// launch.
		s_UUID = pref.getString(UUID_PREF_KEY, null);

		if (s_UUID == null) {
			s_UUID = UUID.randomUUID().toString();

			SharedPreferences.Editor e;
			e = pref.edit();
			e.putString(UUID_PREF_KEY, s_UUID);
			// commit writes synchronously, so the new ID is on disk before init goes on and hands
			// it out.
			e.commit();
		}

		s_ClipboardManager = (android.text.ClipboardManager) s_ApplicationContext.getSystemService(Context.CLIPBOARD_SERVICE);

		s_ActivityManager = (ActivityManager)s_ApplicationContext.getSystemService(pContext.ACTIVITY_SERVICE);

		s_ConnectivityManager = (ConnectivityManager)s_ApplicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Editor.putString with a null value removes the key, so if the lookup below yields no
		// address, the next init tries again.
		s_MacAddr = pref.getString(MAC_PREF_KEY, null);
		if(s_MacAddr == null) {
			WifiManager wifiMan = (WifiManager)s_ApplicationContext.getSystemService( Context.WIFI_SERVICE );
			WifiInfo wifiInf = wifiMan.getConnectionInfo();
			boolean wifiTurnedOnToGetMac = false;
			// Wi-Fi is switched on only when no address was found and Wi-Fi was off; if Wi-Fi is
			// already on but gives no address, no second attempt is made.
			if(wifiInf == null || wifiInf.getMacAddress() == null || wifiInf.getMacAddress().isEmpty()) {
				if(!wifiMan.isWifiEnabled()) {
					wifiMan.setWifiEnabled(true);
					wifiTurnedOnToGetMac = true;
					wifiInf = wifiMan.getConnectionInfo (); // Attempt to get it again
				}
			}
			s_MacAddr = wifiInf == null ? null : wifiInf.getMacAddress();
			SharedPreferences.Editor e;
			e = pref.edit();
			e.putString(MAC_PREF_KEY, s_MacAddr);
			e.commit();
			// Restores the off state only when this method turned Wi-Fi on, so a user's enabled
			// Wi-Fi stays on.
			if(wifiTurnedOnToGetMac) {
				wifiMan.setWifiEnabled(false);
			}
		}

		// Each helper stores its result in a static field that the matching public getter returns
		// later.
		_getAppName();
		_getAndroidVersionCode();
		_getAndroidVersionName();
	}

	static String deviceId = null; // not used for now.


	/**
	 * Returns the package name cached by init, so it works even when iglActivity.m_activity is
	 * null, unlike getKnightsPackageName.
	 */
	public static String getiglPackageName() {
		return s_PackageName;
	}
	
	/**
	 * Reads the live activity on every call and returns a fixed message string in place of a
	 * package name when the activity is null.
	 */
	public static String getKnightsPackageName() {
		String packageName = "Activity null: cannot get package name";
		Activity m_activity = iglActivity.m_activity;
		if (m_activity != null) {
			packageName = m_activity.getPackageName();
		}
		return packageName;
	}	

	public static String getAppName() {
		return AppName;
	}

	/**
	 * Leaves AppName at its previous value, initially "", when the activity is null.
	 */
	private static String _getAppName() {
		Activity m_activity = iglActivity.m_activity;

		if (m_activity != null) {
			AppName = m_activity.getString(R.string.app_name);
		}

		return AppName;
	}

	/**
	 * On a null activity or NameNotFoundException the field keeps its earlier value, 0 on first
	 * use.
	 */
	private static int _getAndroidVersionCode() {
		Activity m_activity = iglActivity.m_activity;
		if (m_activity != null) {
			try {
				androidVersionCode = m_activity.getPackageManager().getPackageInfo(m_activity.getPackageName(), 0).versionCode;

			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		return androidVersionCode;
	}

	public static int getAndroidVersionCode() {
		return androidVersionCode;
	}

	private static String _getAndroidVersionName() {
		Activity m_activity = iglActivity.m_activity;
		if (m_activity != null) {
			try {
				androidVersionName = m_activity.getPackageManager().getPackageInfo(m_activity.getPackageName(), 0).versionName;

			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		return androidVersionName;
	}

	public static String getAndroidVersionName() {
		return androidVersionName;
	}

	/**
	 * Skips leading zeros and combines the first two significant digits of a version code up to
	 * seven digits long; for example 2310045 yields 2 and 3, giving 23, and 150 yields 1 and 5,
	 * giving 15. A single-digit code such as 7 gives 70 because the second slot stays 0, and codes
	 * above 9,999,999 put a value above 9 in the first slot.
	 */
	public static int getAPIFromAndroidVersionCode() {
		// Builds a two-digit value from the leading digits of the version code
		int [] powersOf10 = {1000000,100000,10000,1000,100,10,1};
		int [] apilevel = {0,0,0};
		int digit = 0;
		int x = iglHelper.androidVersionCode;

		for (int i=0; i<7; i++) {
			apilevel[digit] = x/powersOf10[i];
			x -= apilevel[digit]*powersOf10[i];

			// While only zeros have been seen, digit stays at 0, so leading zeros are overwritten
			// rather than counted.
			if(digit != 0 || apilevel[digit] != 0) {
				digit++;
			}

			// Stops after three slots are filled, since only the first two are used.
			if(digit > 2) break;
		}

		int apiFromVersionCode = apilevel[0]*10 + apilevel[1];
		return apiFromVersionCode;
	}


	/**
	 * startActivity throws ActivityNotFoundException when no installed app handles the market:
	 * scheme, and a null iglActivity.m_activity throws NullPointerException.
	 */
	public static void showRate() {
		String AppPKGName = iglActivity.m_activity.getPackageName();
		String str="market://details?id="+AppPKGName;
		iglActivity.m_activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(str)));
	}

	public static void showStorePageForPackageName(String packageName) {
		String str="market://details?id="+packageName;
		iglActivity.m_activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(str)));
	}

	/**
	 * Returns false when the activity is null, not just when telephony is absent.
	 */
	public static boolean isSMSCompatible() {
		boolean ret = false;
		
		Activity m_activity = iglActivity.m_activity;
		if (m_activity != null) {		
			ret = m_activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
		}
		
		return ret;
	}

	/**
	 * Each of these memory queries takes a new MemoryInfo snapshot from the ActivityManager cached
	 * by init.
	 */
	public static boolean isLowMemory() {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		s_ActivityManager.getMemoryInfo(mi);

		return mi.lowMemory;
	}

	public static long getLowMemoryThreshold() {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		s_ActivityManager.getMemoryInfo(mi);

		return mi.threshold;
	}

	public static long getAvailableMemory() {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		s_ActivityManager.getMemoryInfo(mi);

		return mi.availMem;
	}

	/**
	 * Return the total amount of RAM. DOES NOT account for system usage!
	 * @return RAM in bytes
	 */
	@SuppressLint("NewApi")
	public static long getTotalMemory() {
		long totalMemory = 0;
		// calling totalMem is supported from version JELLY_BEAN on.
		if( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN ) {
			
			// Before Jelly Bean, totalMem is not available, so the first line of /proc/meminfo, of
			// the form "MemTotal: N kB", is parsed instead.
			String path = "/proc/meminfo";
			try {
				FileReader localFileReader = new FileReader(path);
				BufferedReader localBufferedReader = new BufferedReader(localFileReader, 8192);
				String lineInFile = localBufferedReader.readLine();
				String[] arrayOfString = lineInFile.split("\\s+");

				for (String num : arrayOfString) {
					Log.i(lineInFile, num + "\t");
				}

				// Token 1 is the kilobyte count, and multiplying by 1024L turns it into bytes in
				// long arithmetic; for example 491520 kB becomes 503,316,480 bytes. On an
				// IOException the method returns 0.
				totalMemory = Integer.valueOf(arrayOfString[1]).intValue() * 1024L;
				localBufferedReader.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}else {
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			s_ActivityManager.getMemoryInfo(mi);

			totalMemory = mi.totalMem; 
		}
		return totalMemory;
	}

	public static long getFileSize(String filename) {

		File file = new File(filename);

		// File.length returns 0 for a path that does not exist, so a missing file and an empty
		// file give the same result.
		long length = file.length();

		return length;
	}

	public static int getNumCpuCores() {
		return Runtime.getRuntime().availableProcessors();
	}



	/**
	 * A GLES20 call, so it needs a thread with a current GL context.
	 */
	public static String getGpuName() {
		return GLES20.glGetString(GLES20.GL_RENDERER);
	}

	public static String getDataDirectory() {
		return Environment.getDataDirectory().getPath();
	}

	public static String getMacAddress() {
		return s_MacAddr;
	}

	/**
	 * Uppercases only the first character and returns null or empty input as ""; for example
	 * "nexus" becomes "Nexus" and "Nexus" is returned unchanged.
	 */
	public static String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	// Returns a string that indicates what instruction set the android system is using
	// Because its okay for device CPUs to not be running the instruction set of the application.
	public static String getDeviceInstructionSet() {

		// Joins both ABIs so that a match in either counts, and v7a is tested first; for example
		// "x86, armeabi-v7a" yields "v7a", and anything matching neither falls back to "arm".
		String abi = Build.CPU_ABI + ", " + Build.CPU_ABI2;
		
		if (abi.contains("v7a")) {
			abi = "v7a";
		} else if (abi.contains("x86")) {
			abi = "x86";
		} else {  //arm instruction set is the most common.
			abi = "arm";
		}

		return abi;
	}

	public static String getDeviceName() {
		return capitalize(android.os.Build.DEVICE);
	}

	public static String getDeviceHardware() {
		return capitalize(android.os.Build.HARDWARE);
	}

	public static String getDeviceManufacturer() {
		return capitalize(android.os.Build.MANUFACTURER);
	}

	public static String getDeviceModel() {
		return capitalize(android.os.Build.MODEL);
	}
	
	/**
	 * For example "Galaxy nexus" becomes "Galaxynexus"; only spaces are removed.
	 */
	public static String getDeviceModelNoSpaces() {
		return getDeviceModel().replace(" ", "");
	}

	public static String getDeviceProduct() {
		return capitalize(android.os.Build.PRODUCT);
	}

	/**
	 * Returns the lowercase hex MD5 of one file read in 1024-byte chunks, null when opening or
	 * reading throws, and "" when the MD5 algorithm is unavailable.
	 */
	public static final String getMd5OfFile(String pPath) {
		String returnVal = "";
		MessageDigest digest;
		try {
			digest = java.security.MessageDigest.getInstance("MD5");

			InputStream input = null;
			try {
				input = new FileInputStream(pPath);
				byte[] buffer = new byte[1024];
				int len = 0;
				while (len != -1) {
					len = input.read(buffer);
					if (len > 0)
						digest.update(buffer, 0, len);
				}
				byte[] md5Bytes = digest.digest();

				// This bit of code converts an array of bytes into a
				// hex string
				StringBuffer hexString = new StringBuffer();
				for (int i = 0; i < md5Bytes.length; i++) {
					String tmpStr = Integer
							.toHexString(0xFF & md5Bytes[i]);
					// Integer.toHexString drops leading zeros, so byte 0x0A gives "a" and is
					// padded to "0a", which keeps the result at 32 characters.
					while (tmpStr.length() < 2)
						tmpStr = "0" + tmpStr;
					hexString.append(tmpStr);
				}
				returnVal = hexString.toString();

			} catch (Exception e) {
				return null;
			} finally {
				try {
					input.close();
				} catch (Exception e) {
				}
			}

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return returnVal != null ? returnVal : "";
	}

	/**
	 * Feeds all files, in array order, into one digest, so the result is the MD5 of their
	 * concatenation and changes if the order changes. A null or empty array gives "", and a
	 * failure on any file gives null.
	 */
	public static final String getMd5OfFileList(String[] pPath) {
		String returnVal = "";
		MessageDigest digest;
		try {
			digest = java.security.MessageDigest.getInstance("MD5");

			if( pPath != null && pPath.length != 0 ) {
				InputStream input = null;
				try {

					for (String path : pPath) {

						input = new FileInputStream(path);
						byte[] buffer = new byte[1024];
						int len = 0;
						while (len != -1) {
							len = input.read(buffer);
							if (len > 0)
								digest.update(buffer, 0, len);
						}
						// Closes each stream before opening the next one; the finally block closes
						// only the last one opened.
						try {
							input.close();
						} catch (Exception e) {}

					}

					byte[] md5Bytes = digest.digest();

					// This bit of code converts an array of bytes into a
					// hex string
					StringBuffer hexString = new StringBuffer();
					for (int i = 0; i < md5Bytes.length; i++) {
						String tmpStr = Integer.toHexString(0xFF & md5Bytes[i]);
						while (tmpStr.length() < 2)
							tmpStr = "0" + tmpStr;
						hexString.append(tmpStr);
					}
					returnVal = hexString.toString();

				} catch (Exception e) { 
					return null; 	
				} finally {
					try {
						input.close();
					} catch (Exception e) {}
				}
			}

		} catch (NoSuchAlgorithmException e) { 
			e.printStackTrace(); 
		}
		return returnVal != null ? returnVal : "";
	}


	//Determine if the device will not be able to handle heavy graphics params
	public static boolean isLowPerformanceDevice() {
		boolean lowPerf = false;

		int apiLevel = getAPILevel();
		int cores = getNumCpuCores();
		long totalMemory = getTotalMemory();

		if (apiLevel <= LOW_PERFORMANCE_API_LEVEL) {
			//android ver min 4.0.3 Ice Cream Sandwich
			lowPerf = true;
		}

		if (cores <= LOW_PERFORMANCE_CPU_CORES) {
			lowPerf = true;
		}

		if (totalMemory <= LOW_PERFORMANCE_MAX_MEMORY) {  // 512 mb of Ram
			lowPerf = true;
		}

		String glRenderer = getGpuName();
		String[] lowPerfGPUs = {
				"Adreno 200",
				"PowerVR SGX 540",
		};

		for (String gpuString : lowPerfGPUs) {
			if (glRenderer.equalsIgnoreCase(gpuString)) {
				lowPerf = true;
				break;
			}
		}

		String modelName = getDeviceModel();
		String[] lowPerfModelNames = {
				"XT910", 
				"XT912", 
				"GT-P7510",
				"SGH-I727",
				"Nexus S",
		};

		for (String modelString : lowPerfModelNames) {
			if (modelName.equalsIgnoreCase(modelString)) {
				lowPerf = true;
				break;
			}
		}

		String s = (lowPerf == true) ? "Low" : "Normal";
		Log.d(TAG, "Performance Mode: " + s);

		return lowPerf;
	}

	/**
	 * These four forward to the activity stored by init on the calling thread.
	 */
	public static void showLoadingSpinnerDialog() {
		s_iglActivity.showLoadingSpinnerDialog();
	}

	public static void dismissLoadingSpinnerDialog() {
		s_iglActivity.dismissLoadingSpinnerDialog();
	}

	public static boolean isAlertDialogShowing() {
		return s_iglActivity.isAlertDialogShowing();
	}

	public static int getAssetType() {
		return s_iglActivity.getAssetType();
	}
	



	private static native void nativeDialogCallback(int pDialogResult);
	private static native void nativeSetEditTextDialogResult(final byte[] bytes);


	/**
	 * Each of the dialog helpers below looks up localized strings and goes through showDialog,
	 * which asks the activity to display the dialog on the UI thread.
	 */
	public static void showCannotGoBackDialog() {
		String pTitle = s_iglActivity.getString(R.string.cannot_go_back_title);
		String pMessage = s_iglActivity.getString(R.string.cannot_go_back_message);

		showDialog(pTitle, pMessage, DIALOG_BUTTON_OK);
	}

	public static void showCannotBackFromUpdateDialog() 
	{
		String pTitle = s_iglActivity.getString(R.string.cannot_stop_update_title);
		String pMessage = s_iglActivity.getString(R.string.cannot_stop_update_message);
		
		showDialog(pTitle, pMessage, DIALOG_BUTTON_OK);
	}

	public static void showMustChooseAfterPvpDialog() {
		String pTitle = s_iglActivity.getString(R.string.choose_option_title);
		String pMessage = s_iglActivity.getString(R.string.choose_option_message_pvp);

		showDialog(pTitle, pMessage, iglHelper.DIALOG_BUTTON_OK);
	}

	public static void showPlayStoreUpdateDialog() {
		String pTitle = s_iglActivity.getString(R.string.update_play_store_title);
		String pMessage = s_iglActivity.getString(R.string.update_play_store_message);

		showDialog(pTitle, pMessage, iglHelper.DIALOG_BUTTON_OK);
	}

	public static void showSmsErrorDialog() {
		String pTitle = s_iglActivity.getString(R.string.sms_failed_title);
		String pMessage = s_iglActivity.getString(R.string.sms_failed_message);

		showDialog(pTitle, pMessage, iglHelper.DIALOG_BUTTON_OK);
	}

	/**
	 * Uses fixed English text rather than string resources and passes the ABORT button flag.
	 */
	public static void showCannotLoadPak() {
		String pTitle = "Corrupted PAK file";
		String pMessage = "The pak file is corrupted and will be removed and re-downloaded.";

		showDialog(pTitle, pMessage, iglHelper.DIALOG_BUTTON_ABORT);
	}

	/**
	 * Strings are read on the calling thread and the dialog is built on the UI thread.
	 * nativeSaveGame runs before the dialog is shown, even when it is skipped because the activity
	 * is finishing. The dialog cannot be cancelled, so its only button, which kills the process,
	 * is the only way out.
	 */
	public static void showOutOfSpaceDialog() 
	{
		final String pTitle = s_iglActivity.getString(R.string.out_of_space_title);
		final String pMessage = s_iglActivity.getString(R.string.out_of_space_message);
		
		iglActivity.m_activity.runOnUiThread(new Runnable() {
			public void run() {
				final AlertDialog.Builder builder = new AlertDialog.Builder(iglActivity.m_activity);
				builder.setTitle(pTitle).setMessage(pMessage).setCancelable(false);

				builder.setPositiveButton(R.string.button_exit, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						terminateProcess();
					}
				});

		        iglHelper.nativeSaveGame();

				final AlertDialog m_AlertDialog = builder.create();

				if (!iglActivity.m_activity.isFinishing()) {
					m_AlertDialog.show();
				}
			}

		});
	}

	/**
	 * Same flow as showOutOfSpaceDialog, but with text supplied by the caller.
	 */
	public static void showCustomOutOfSpaceDialog(final String title, final String message)
	{
		iglActivity.m_activity.runOnUiThread(new Runnable() {
			public void run() {
				final AlertDialog.Builder builder = new AlertDialog.Builder(iglActivity.m_activity);
				builder.setTitle(title).setMessage(message).setCancelable(false);

				builder.setPositiveButton(R.string.button_exit, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						terminateProcess();
					}
				});

				iglHelper.nativeSaveGame();

				final AlertDialog m_AlertDialog = builder.create();

				if (!iglActivity.m_activity.isFinishing()) {
					m_AlertDialog.show(); 
				}
			}

		});
	}

	/**
	 * Hashes the installed APK at sourceDir and passes the result to native code; it is "" if MD5
	 * is unavailable and null if the file could not be read.
	 */
	public static void setBinaryMd5String() {
		ApplicationInfo applicationInfo = s_ApplicationContext.getApplicationInfo();
		s_BinaryMd5Hash = getMd5OfFile(applicationInfo.sourceDir);
		nativeSetBinaryMd5Hash(s_BinaryMd5Hash);
	}

	static native void nativeSaveGame();

	static native void nativeSetBinaryMd5Hash(String pMd5Hash);

	static native void nativeSetApkPath(String pApkPath);

	static native void nativeSetInternalAssetPath(String pAssetPath);

	static native void nativeSetInternalDocPath(String pDocPath);

	static native void nativeSetInternalLibPath(String pLibPath);

	static native void nativeSetInternalCachePath(String pCachePath);

	public static void checkForOldVersion() {
		s_iglActivity.checkIfOldVersionOfGame();
	}

	public static String getSystemVersion() {
		return Build.VERSION.RELEASE;
	}

	public static int getAPILevel() {
		return Build.VERSION.SDK_INT;
	}

	public static String getShortTimeZone() {
		// false requests the standard-time name even during daylight saving time, and
		// Locale.ENGLISH keeps the name in English whatever the device language.
		String systemTimeZone = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT, Locale.ENGLISH);
		return systemTimeZone;
	}

	public static String getLongTimeZone() {
		String systemTimeZone = TimeZone.getDefault().getDisplayName(false, TimeZone.LONG, Locale.ENGLISH);
		return systemTimeZone;
	}

	/**
	 * Produces for example "Asia/Tokyo (JST) offset 32400".
	 */
	public static String getTimeZoneDetails() {
		String id = TimeZone.getDefault().getID();
		String s =  " (" + getShortTimeZone() + ") "; 
		String s1 = "offset " + getTimeZoneOffset();
		return id + s + s1;
	}

	public static int getTimeZoneOffset() {
		// getRawOffset is in milliseconds and ignores daylight saving time; dividing by 1000 gives
		// seconds, so UTC+5:30 yields 19800.
		int systemTimeZoneOffset = TimeZone.getDefault().getRawOffset() / 1000;
		return systemTimeZoneOffset;
	}

	public static String getLocale() {
		// Language and country joined by an underscore, for example "en_US".
		return Locale.getDefault().toString();
	}
	
	
	public static String getCountryCode() {
		return Locale.getDefault().getCountry();
	}
	
	public static String getLanguageCode() {
		return Locale.getDefault().getLanguage();
	}
	
	public static String createUUID() {
		// Returns a new random ID on every call, unlike getUUID, which returns the one persisted
		// by init.
		String uuid = UUID.randomUUID().toString();
		return uuid;
	}
	
	public static String getUUID() {		
		return s_UUID;
	}
	
	public static String getUDID() {
		return getAndroidAdvertisingID();
	}

	/**
	 * getAdvertisingIdInfo blocks on a Play services connection and throws IllegalStateException
	 * on the main thread, which this method does not catch. The three listed failures leave the
	 * result as "".
	 */
	public static String getAndroidAdvertisingID() {
		String id = "";
		try {
			AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(s_ApplicationContext);
			id = adInfo.getId();
			adInfo.isLimitAdTrackingEnabled();
		} catch (IOException e) {
		} catch (GooglePlayServicesNotAvailableException e) {
		} catch (GooglePlayServicesRepairableException e) {
		}
		return id;
	}
	
	public static String getFunzioUuid() {
		return UuidGenerator.getUuid(s_ApplicationContext);
	}

	/**
	 * Build types 0 and 2 map to the debug endpoint and 1 maps to release.
	 */
	public static String getIugoAnalyticsEndpoint()
	{
		int buildType = iglActivity.m_activity.getBuildType();
		
		switch(buildType)
		{
			case 0 :
			case 2 :
				return IUGO_ANALYTICS_ENDPOINT_DEBUG;
		
			case 1 :
				return IUGO_ANALYTICS_ENDPOINT_RELEASE;
		}
		
		// any other build type uses the release endpoint
		return IUGO_ANALYTICS_ENDPOINT_RELEASE;
	}

	public static AssetManager getAssetManager() {
		return s_AssetManager;
	}

	/*
	 * returns an int based on Connection Manager::getNetworkInfo()
	 * that lets you know if and how the device is/was connected to internet.
	 * 	INTERNET_NO_CONNECTION = 0,
	 * 	INTERNET_WIFI, 
	 * 	INTERNET_MOBILE, 
	 */
	public static int getIsInternetConnection() {
		// Returns no connection before init has cached the service.
		if (s_ConnectivityManager == null) return INTERNET_NO_CONNECTION;

		//Wifi
		if (s_ConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && 
				(s_ConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTING ||
				s_ConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED)) {
			return INTERNET_WIFI;
		}

		//Mobile
		if (s_ConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && 
				(s_ConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED ||
				s_ConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTING)) {
			return INTERNET_MOBILE;
		}

		//No Connection
		return INTERNET_NO_CONNECTION;
	}


	/**
	 * Kills this process at once, so no activity lifecycle callbacks or pending UI work run
	 * afterwards.
	 */
	public static void terminateProcess() {
		android.os.Process.killProcess(android.os.Process.myPid());
	}


	public static void crashGame() {
		String nullString = null;
		// Calling concat on a null reference throws NullPointerException, which ends the app if
		// nothing catches it.
		Log.d(TAG, nullString.concat(nullString));
	}


	/**
	 * Moves the task to the back and then finishes the activity on the UI thread; the call returns
	 * before either happens.
	 */
	public static void moveTaskToBackground() {
		iglActivity.m_activity.runOnUiThread(new Runnable() {
			public void run() {
				iglActivity.m_activity.moveTaskToBack(true);
				iglActivity.m_activity.finish();
			}
		});
	}

	

	/**
	 * The single route for the dialog helpers above; the buttons argument is a DIALOG_BUTTON_
	 * mask.
	 */
	private static void showDialog(String pTitle, String pMessage, int DialogButtons) {
		s_iglActivity.showDialogOnUiThread(pTitle, pMessage, DialogButtons);
	}
	



	/**
	 * Passes the pressed button's flag back to native code.
	 */
	public static void sendDialogResults(int DialogResults) {
		nativeDialogCallback(DialogResults);
		return;
	}

	private static String getAbsolutePathOnExternalStorage(final ApplicationInfo pApplicationInfo, final String pPath) {
		// For example, package "com.example" and path "a.pak" give the external storage root
		// followed by "/Android/data/com.example/files/a.pak".
		return Environment.getExternalStorageDirectory() + "/Android/data/" + pApplicationInfo.packageName + "/files/" + pPath;
	}

	public static String regexReplaceMatchesWithString(String pRegex, String pString, String pReplaceStr) {

		// The (?i) prefix makes the match case-insensitive, so pattern "cat" turns "Cat cat" into
		// "dog dog" with replacement "dog". An invalid pattern throws PatternSyntaxException,
		// which is caught, and the input is returned unchanged. A "$" in the replacement is read
		// as a group reference.
		String mPattern = "(?i)" + pRegex;
		String modifiedString = pString;

		try {
			modifiedString = pString.replaceAll(mPattern,  pReplaceStr);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return modifiedString;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public static boolean clipboardHasText() {
		boolean bhasText;
		if( android.os.Build.VERSION.SDK_INT > API_10 ) {
			bhasText = ((android.content.ClipboardManager)s_ClipboardManager).hasPrimaryClip();
		} else {
			bhasText = s_ClipboardManager.hasText();
		} 
		return bhasText;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public static String clipboardGetText() {
		String s;
		if( android.os.Build.VERSION.SDK_INT > API_10 ) {
			ClipData clip = ((android.content.ClipboardManager)s_ClipboardManager).getPrimaryClip();
			// An empty clipboard has no primary clip.
			if (clip == null) {
				return "";
			}
			// Only the first item of the clip is read; coerceToText turns URI or intent items into
			// text.
			ClipData.Item item = clip.getItemAt(0);
			s = item.coerceToText(s_ApplicationContext).toString();
		} else {
			s = s_ClipboardManager.getText().toString();
		}

		return s;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public static void clipboardSetText(final String text) {
		// The write is posted to the UI thread, so a clipboardGetText call made right after this
		// returns may still see the old contents.
		iglActivity.m_activity.runOnUiThread(new Runnable() {
			public void run() {
				if( android.os.Build.VERSION.SDK_INT > API_10 ) {
					ClipData.Item item = new ClipData.Item(text);

					ClipDescription description = new ClipDescription("plain text", new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN});
					ClipData cd = new ClipData(description, item);
					((android.content.ClipboardManager)s_ClipboardManager).setPrimaryClip(cd);
				} else {
					s_ClipboardManager.setText(text);
				}
			}
		});
	}

	/**
	 * The argument is looked up as a package name, and NameNotFoundException is the only way to
	 * get false.
	 */
	public static boolean appInstalledOrNot(String uri)
	{
		PackageManager pm = iglActivity.m_activity.getPackageManager();
		boolean app_installed = false;
		try
		{
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			app_installed = false;
		}
		return app_installed;
	}

	public static float getDensity()
	{
		DisplayMetrics dm = new DisplayMetrics();
		iglActivity.m_activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

		// scaledDensity is the display density multiplied by the user's font scale, so a density
		// of 2.0 with a font scale of 1.15 gives 2.3.
		return dm.scaledDensity;
	}

	/**
	 * Returns true only when the source decodes and Bitmap.compress reports success; empty paths
	 * are logged and return false. PNG is lossless, so the quality value of 100 has no effect on
	 * the output.
	 */
	public static boolean saveImageAsPng(String srcImagePath, String pngImagePath)
	{
		boolean success = false;

		if(srcImagePath.length() > 0 && pngImagePath.length() > 0)
		{

			Bitmap bmp = BitmapFactory.decodeFile(srcImagePath);
			if(bmp != null)
			{
				FileOutputStream outStream = null;
				try {
					outStream = new FileOutputStream(pngImagePath, false); // If a file with the same name exists, overwrite it.

					success = bmp.compress(Bitmap.CompressFormat.PNG, 100, outStream);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if(outStream != null) {
						try {
							outStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			else
			{
				Log.d(TAG, "Could not decode image file at " + srcImagePath);
			}
		}
		else
		{
			if(srcImagePath.length() <= 0)
			{
				Log.d(TAG, "Source image path is NULL!");
			}

			if(pngImagePath.length() <= 0)
			{
				Log.d(TAG, "PNG image path is NULL!");
			}
		}

		return success;

	}
	
	/**
	 * Null returns false; other input must match the platform's EMAIL_ADDRESS pattern in full.
	 */
	public final static boolean isEmailValid(String target) {
		if (target == null) {
			return false;
		} else {
			return Patterns.EMAIL_ADDRESS.matcher(target).matches();
		}
	}
	
	/**
	 * Unlike getAndroidAdvertisingID, this also catches the IllegalStateException thrown on the
	 * main thread and prints every failure, returning "" in each case.
	 */
	public static String getAdvertisingId() {
		String advertisingId = "";
		try
		{
			AdvertisingIdClient.Info advertisingInfo = AdvertisingIdClient.getAdvertisingIdInfo(s_ApplicationContext);
			advertisingId = advertisingInfo.getId();
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
		}
		catch (GooglePlayServicesRepairableException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (GooglePlayServicesNotAvailableException e)
		{
			e.printStackTrace();
		}
		
		return advertisingId;
	}
	
	
	public static final void hideSplashScreen() {
		iglGLSurfaceView.hideSplashScreen();
	}
	
	public static boolean doesSupportShareShareIntent()
	{
		// HONEYCOMB_MR2 is API 13, so this is true from API 14 on.
		return Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2;
	}
	
	public static void sendShareIntent(final String subj, final String text)
	{
		iglActivity.m_activity.runOnUiThread(new Runnable() {
			public void run() {
				s_iglActivity.sendShareIntent(subj, text);
			}
		});
	}

	/**
	 * The Play Games helpers that change state post their work to the UI thread and return at
	 * once, while isPlayerSignedInGoogle, beginGoogleSignOut and isGooglePlayServicesAvailable
	 * call the activity on the calling thread.
	 */
	public static void beginGoogleSignIn() {
		iglActivity.m_activity.runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						s_iglActivity.BeginGoogleSignIn();
					}
				}
				);
	}

	public static void unlockGooglePlayAchievement(final String achievementId) {
		iglActivity.m_activity.runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						s_iglActivity.unlockGooglePlayAchievement(achievementId);
					}
				}
				);
	}
	
	public static void incrementGooglePlayAchievement(final String achievementId, final int increment) {
		iglActivity.m_activity.runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						s_iglActivity.incrementGooglePlayAchievement(achievementId, increment);
					}
				}
				);
	}
	
	public static void updateProgressGooglePlayAchievement(final String achievementId, final int current) {
		iglActivity.m_activity.runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						s_iglActivity.updateProgressGooglePlayAchievement(achievementId, current);
					}
				}
				);
	}

	
	public static boolean isPlayerSignedInGoogle() {
		return s_iglActivity.isPlayerSignedInGoogle();
	}
	
	public static void showGoogleAchievements() {
		iglActivity.m_activity.runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						s_iglActivity.showGoogleAchievements();
					}
				}
				);
	}

	public static void beginGoogleSignOut() {
		s_iglActivity.beginGoogleSignOut();
	}

	public static boolean isGooglePlayServicesAvailable() {
		return s_iglActivity.isGooglePlayServicesAvailable();
	}

	public static void syncGPGSAchievements(final String[] ids) {
		iglActivity.m_activity.runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						s_iglActivity.syncGPGSAchievements(ids);
					}
				}
				);
	}

	public static void syncGPGSIncrementalAchievements(final String[] ids, final int[] values) {
		iglActivity.m_activity.runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						s_iglActivity.syncGPGSIncrementalAchievements(ids, values);
					}
				}
				);
	}

	/**
	 * Both tracking helpers pass their argument to the activity on the UI thread, so the call
	 * returns before tracking happens.
	 */
	public static void adjustSdkTrackEvent(final String event) {
		iglActivity.m_activity.runOnUiThread(new Runnable() {
			public void run() {
				s_iglActivity.adjustSdkTrackEvent(event);
			}
		});
	}

	public static void adjustSdkTrackRevenue(final float revenue) {
		iglActivity.m_activity.runOnUiThread(new Runnable() {
			public void run() {
				s_iglActivity.adjustSdkTrackRevenue(revenue);
			}
		});
	}

	/**
	 * Native entry points that Java code calls to fetch the player ID and to dismiss a popup or
	 * show the no-offer popup.
	 */
	public static native String nativeGetPlayerId();
	static native void nativeDismissPopup();
	static native void nativeShowNoOfferPopup();
}
