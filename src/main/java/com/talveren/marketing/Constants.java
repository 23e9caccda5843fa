/*
 * Holds shared string constants for the marketing library: two endpoint base URLs, an SDK version
 * string, and request, JSON and property key names grouped into nested classes. Some key values
 * are built with toLowerCase(), so those values are the all-lowercase form of the camel-case
 * literal written in the code.
 */
package com.talveren.marketing;

/**
 * Constants used in the library
 */
public class Constants {
    /**
     * Not final, so it can be reassigned at runtime, and it starts out true.
     */
    public static boolean DEBUG = true;
    /**
     * The two endpoints differ only in scheme: production uses HTTPS and development plain HTTP.
     */
    public static final String PRODUCTION_URL = "https://marketing-api.example/index.php/leviathan/marketing";
    public static final String DEVELOPMENT_URL = "http://marketing-api.example/index.php/leviathan/marketing";
    public static final String SDK_NAME_AND_VERSION = "1.4.1";


    public static class Attributes {
        public static final String TOKEN = "token";
        public static final String IDS = "ids";
    }

    public static class JsonKeys {
        public static final String LOCATION = "location";
    }

    public static class Marketing {
        public static final String GREE_DEVICE_ID = "gree_device_id";
        public static final String DEVICE_TYPE = "device_type";
        public static final String OS_VERSION = "os_version";
        public static final String PLATFORM_VERSION = "platformversion";
        public static final String CARRIER = "carrier";
        public static final String OEM = "oem";
        public static final String ORIG_COUNTRY = "orig_country";
        public static final String PLAYER_ID = "playerd_id";
        public static final String PACKAGE_NAME = "package_name";
        public static final String UDID = "udid";
        public static final String OPENUDID = "openudid";
        public static final String ANDROID_ID = "androidid";
        public static final String MAC_ADDRESS = "mac";
        public static final String IMEI = "imei";
        public static final String SERIAL_NO = "serial";
        public static final String IP_ADDRESS = "ip";
        public static final String TIME_ZONE = "timezone";
        public static final String LANGUAGE = "language";
        /**
         * Because a method call initialises these keys, they are not compile-time constants, so
         * they cannot be switch case labels and are computed when the class loads.
         */
        public static final String CLIENT_SDK_KEYS = "clientSdkKeys".toLowerCase();
        public static final String SERVICE_TOGGLE = "serviceToggle".toLowerCase();
    }

    public static class MarketingProperties {
        /**
         * Each value is its literal lowercased, so lookups must use the lowercase key spelling.
         */
        public static final String TAPJOY_SECRET = "tapJoySecret".toLowerCase();
        public static final String TAPJOY_APP_ID = "tapJoyAppId".toLowerCase();
        public static final String CHARTBOOST_APP_ID = "chartboostAppId".toLowerCase();
        public static final String CHARTBOOST_APP_SIGNATURE = "chartboostAppSignature".toLowerCase();
    }

    public static class Preferences {
        /**
         * Fixed name for the library's preferences store.
         */
        public static final String PREFS_NAME = "GREE_PREFERENCES";
    }

}
