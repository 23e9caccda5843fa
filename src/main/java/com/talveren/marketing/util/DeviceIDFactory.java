package com.talveren.marketing.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

/**
 * UUID Factory for getting a unique identifier for each device.
 */
public class DeviceIDFactory {
    
    /**
     * PREFS_DEVICE_ID.
     */
    public static final String PREFS_DEVICE_ID = "GREE_ANALYTICS_DEVICE_ID";
    
    /**
     * PREFS_NAME.
     */
    public static final String PREFS_NAME = "GREE_ANALYTICS_PREFERENCES";
    
    /**
     * uuid.
     */
    protected static UUID uuid;
    
    /**
     * Protected constructor. 
     */
    protected DeviceIDFactory() {
       //DO nothing
    }
    
    /**
     * Initializes.
     * @param context a Context object.
     */
    public static void initialize(Context context) {
        // Double-checked locking on the class; once uuid is set, the outer check skips the lock.
        if(uuid == null) {
            synchronized(DeviceIDFactory.class) {
                if(uuid == null) {
                    final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                    final String id = prefs.getString(PREFS_DEVICE_ID, null);

                    // A stored id takes precedence over recomputation, so the value from the first
                    // run persists. UUID.fromString throws IllegalArgumentException if the stored
                    // string is malformed.
                    if (id != null) {
                        // Use the ids previously computed and stored in the prefs file
                        uuid = UUID.fromString(id);

                    } else {

                        final String androidId = DeviceIDFactory.getDeviceIdSecure(context);
                        // Use the Android ID unless it's broken, in which case fallback on deviceId,
                        // unless it's not available, then fallback on a random number which we store
                        // to a prefs file
                        try {
                            // The Android ID is used unless it is null or equals this fixed value.
                            // Next the telephony id is tried, and a random UUID is the last
                            // resort. Name-based UUIDs give the same result for the same input.
                            if (!("9774d56d682e549c".equals(androidId)) && (androidId!=null)) {
                               uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                            } else {
                               final String deviceTelephony = DeviceIDFactory.getDeviceIdTelephony(context);
                               uuid = deviceTelephony!=null?UUID.nameUUIDFromBytes(deviceTelephony.getBytes("utf8")):UUID.randomUUID();
                                  
                            }              
                        } catch (UnsupportedEncodingException e) {
                            throw new RuntimeException(e);
                        }

                        // Write the value out to the prefs file
                        final SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
                        editor.putString(PREFS_DEVICE_ID, uuid.toString());
                        editor.commit();

                    }
                }
            }
        }

    }
    
    /**
     * @return device's UUID.
     */
    public static UUID getDeviceUuid() {
        return uuid;
    }
    
    /**
     * Gets device's id that's secure.
     * @param context a Context object.
     * @return secure id.
     */
    public static String getDeviceIdSecure(Context context) {
        return Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }
    
    /**
     * Gets device's id that's insecure.
     * @param context a Context object.
     * @return device's id.
     */
    public static String getDeviceIdTelephony(Context context){
    	return getDeviceIdTelephony((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
    }
    
    
    /**
     * Gets device's id for telephony service, it will get the device id and URLEncode
     * @param telephony telephony
     * @return String returns IMEI number.
     */
    public static String getDeviceIdTelephony(TelephonyManager telephony){
      // The id is URL-encoded, so initialize hashes the encoded form. On an encoding error the raw
      // id is returned, and a null id stays null.
      String deviceId = telephony.getDeviceId();
      try {
    	  if (null!=deviceId){
    		  deviceId=URLEncoder.encode(deviceId, "UTF8");
    	  }
      } catch (Exception e) {
          Log.e(DeviceIDFactory.class.getName(),"Url encoding exception:"+e.getMessage());
      }
      return deviceId;
    }
    
    /**
     * Gets the release version of the device.
     * @return release version.
     */
    public static String getReleaseVersion() {
        return Build.VERSION.RELEASE;
    }
}
