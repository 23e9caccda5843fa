/*
 * Static helpers for the marketing library: hashing to hex, AES encryption with a random IV, reads
 * of device network, carrier and package details, copying JSON with keys lowercased, and
 * preference-backed values for conversion tracking and the referrer. registerConversionTracking,
 * hasRegisterConversionTracking and clearConversionTracking all work on one shared preference key
 * through PreferencesManager. saveReferrer and getReferrer do the same with a second key.
 */
package com.talveren.marketing.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

	/**
	 * TAG.
	 */
	private final static String TAG = Utils.class.getSimpleName();

	/**
	 * Preference keys are TAG followed by a suffix, so the referrer key is "Utils" + "referrer" =
	 * "Utilsreferrer".
	 */
	private final static String REGISTERTRACK = TAG+"registerConversionTracking";
	private final static String REFERRER = TAG+"referrer";
	/**
	 * Interface to specify a general callback handler.
	 */
	public  interface GeneralCallbackHandler {
		/**
		 * handleResponse.
		 * @param result Object
		 * @param message Some informational message about the status of the request.  Is null if no message.
		 */
		public void handleResponse(Object result, String message);
	}
	/*
	 * Returns the SHA-1 hash of the text as a hex string.
	 */
	public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException  {
		return SHA("SHA-1", text);
	}

	/**
	 * type is any MessageDigest algorithm name, e.g. "SHA-256". The text is hashed as UTF-8,
	 * and null text throws NullPointerException. SHA1 gives 40 lowercase hex characters.
	 */
	public static String SHA(String type, String text) throws NoSuchAlgorithmException, UnsupportedEncodingException  {
		MessageDigest md;
		md = MessageDigest.getInstance(type);
		byte[] sha1hash = null;

		byte[] textBytes = text.getBytes("UTF-8");
		md.update(textBytes, 0, textBytes.length);
		sha1hash = md.digest();
		return convertToHex(sha1hash);
	}

	private static String convertToHex(byte[] data) { 
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < data.length; i++) { 
			// Each byte becomes two lowercase hex digits, high nibble first. For 0xA3 the high
			// nibble 10 gives 'a' and the low nibble 3 gives '3', so "a3". The & 0x0F masks off
			// the sign bits that a negative byte carries after promotion to int.
			int halfbyte = (data[i] >>> 4) & 0x0F;
			int two_halfs = 0;
			do { 
				if ((0 <= halfbyte) && (halfbyte <= 9)) 
					buf.append((char) ('0' + halfbyte));
				else 
					buf.append((char) ('a' + (halfbyte - 10)));
				halfbyte = data[i] & 0x0F;
			} while(two_halfs++ < 1);
		} 
		return buf.toString();
	}

	public static String getLocalIpAddress() {
		try {
			// Returns the first non-loopback IPv4 address found, scanning interfaces and then
			// their addresses in enumeration order. It returns null when none exists or listing
			// the interfaces throws.
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();

				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
						String ipAddress=inetAddress.getHostAddress().toString();
						Logger.i("ip address", ""+ipAddress);
						return ipAddress;
					}
				}
			}
		} catch (SocketException ex) {
			Logger.i("Utils: Error getting IP Adress", ex.toString());
		}
		return null;
	}

	public static String getMacAddress(Context context) {
		WifiManager wifiMan = (WifiManager)context.getSystemService(
				Context.WIFI_SERVICE);
		WifiInfo wifiInf = wifiMan.getConnectionInfo();
		// Null when there is no connection info.
		return wifiInf == null ? null : wifiInf.getMacAddress();
	}

	public static String bundleVersion(Activity activity) {
		// Stays empty when the package lookup fails.
		String versionName="";;
		PackageInfo packageInfo;
		try {
			packageInfo = activity.getApplicationContext().getPackageManager().getPackageInfo(activity.getApplicationContext().getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.w("Error getting bundle version", e.getMessage(), e);
		}
		return versionName;
	}

	/**
	 * encryptValue.
	 * Encrypt a string value using the key
	 * @param value String to encrypt
	 * @param key String key to be used to encrypt the string with; if empty the value is returned unchanged
	 * @return String Returns encrypted string and null if there is an exception
	 */
	public static String encryptValue(final String value, final String key) {
		String encryptedValue;

		if (value == null) {
			encryptedValue = null;
		}else if(!TextUtils.isEmpty(key)){
			// value.getBytes() uses the platform default charset. The key bytes become the AES key
			// directly, so a key that is not 16, 24 or 32 bytes makes cipher init throw, and the
			// method returns null.
			encryptedValue = encryptValue(value.getBytes(), key.getBytes());
		}else{
			encryptedValue = value;
		}

		return encryptedValue;
	}

	/**
	 * encryptValue.
	 * Encrypt a value using the key
	 * @param bytes bytes to encrypt
	 * @param key byte[] 16 byte key string to be used to encrypt the string with
	 * @return String Returns encrypted string and null if there is an exception
	 */
	public static String encryptValue(final byte[] bytes, final byte[] key) {
		String encryptedValue = null;

		if (bytes != null) {
			try {
				Cipher encryptionCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				// A fresh random 16-byte IV is drawn on each call, so equal inputs encrypt
				// differently. It is placed before the ciphertext so that the first 16 decoded
				// bytes are the IV.
				byte[] ivBytes = new byte[16];
				Random random = new SecureRandom();

				random.nextBytes(ivBytes);
				IvParameterSpec ivspec = new IvParameterSpec(ivBytes);
				Key skey = new SecretKeySpec(key, "AES");

				encryptionCipher.init(Cipher.ENCRYPT_MODE, skey, ivspec);
				byte[] encryptedText = encryptionCipher.doFinal(bytes);

				byte[] toEncode = new byte[encryptedText.length+ivBytes.length];

				System.arraycopy(ivBytes, 0, toEncode, 0, ivBytes.length);
				System.arraycopy(encryptedText, 0, toEncode, ivBytes.length, encryptedText.length);
				// Example: a 5-byte input pads to 16 cipher bytes, plus the 16-byte IV makes 32
				// bytes, which encode to 44 Base64 characters with no line breaks.
				encryptedValue = Base64.encodeToString(toEncode, Base64.NO_WRAP);
			} catch (Exception e) {
				Log.w("Error Encrypting value", e.getMessage(), e);
			}
		}

		return encryptedValue;
	}


	public static String getCarrier(Context context) {
		String carrier;
		carrier = "";
		TelephonyManager telephonyManager = ((TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE));
		// Non-CDMA phones report the network operator name. CDMA phones, or a missing telephony
		// service, fall back to the device brand.
		if(telephonyManager != null && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA){
			carrier = telephonyManager.getNetworkOperatorName();
		}else{
			carrier =  Build.BRAND;
		}
		return carrier;
	}

	public static JSONObject getJSONWithLowerCaseKeys(JSONObject response) throws JSONException{
		JSONObject updatedResponse = new JSONObject();
		Iterator<String> iterator = response.keys();
		String key;
		while(iterator.hasNext()){
			key = iterator.next();
			// Only top-level keys are lowercased, and values are put as they are. Keys that differ
			// only in case collide, and the one iterated last wins.
			updatedResponse.put(key.toLowerCase(),response.get(key));
		}
		return updatedResponse;
	}

	public static void registerConversionTracking(Context context) {
        Logger.i(TAG,"!!!!!!!!!!!!!!!!!!!Registering conversion tracking: "+REGISTERTRACK);
		// Stores false under the key. hasRegisterConversionTracking defaults to true when the key
		// is absent, so it returns false only after this call, until clearConversionTracking
		// removes the key.
		PreferencesManager.setPreference(REGISTERTRACK, false, context);
	}

	public static boolean hasRegisterConversionTracking(Context context) {
		
		SharedPreferences sharedPref = PreferencesManager.getSharedPreferences(context);
        Boolean hasRegisterConversionTracking = sharedPref.getBoolean(REGISTERTRACK, true);
        Logger.i(TAG,REGISTERTRACK+ " has already registered conversion tracking?????????? -->" + hasRegisterConversionTracking);
		return hasRegisterConversionTracking;
	}

	public static void clearConversionTracking(Context context) {
		SharedPreferences.Editor prefEd = PreferencesManager.getSharedPreferencesEditor(context);
		prefEd.remove(REGISTERTRACK);
		prefEd.commit();
		
	}
	public static void saveReferrer(Context context,String referrer) {
		// A null referrer is ignored, leaving any saved value. getReferrer returns an empty string
		// when nothing has been saved.
		if(referrer != null){
			Logger.i(TAG,"!!!!!!!!Saving" +REFERRER+" = "+ referrer);
			PreferencesManager.setPreference(REFERRER, referrer, context);
		}
		
	}
	
	public static String getReferrer(Context context) {
		String referrer = "";
		SharedPreferences sharedPref = PreferencesManager.getSharedPreferences(context);
		referrer = sharedPref.getString(REFERRER, referrer);
        Logger.i(TAG,REFERRER+"  -->" + referrer);
		return referrer;
	}

	public static void saveStr(Context context, String key,String value) {
		// A null value is skipped, so an earlier value under the same key stays.
		if(null!=value){
			Logger.i(TAG,"!!!!!!!!Saving Key = "+key +",value = "+ value);
			PreferencesManager.setPreference(key, value, context);
		}
	}	
}
