/*
 * Keeps one process-wide core that holds the API keys, the device-level common info and the
 * current session info, and turns each event into a JSON message stored through the database
 * proxy. initializeCore must run first: building the instance loads common info from shared
 * preferences or gathers it from the device, then starts the request thread. generateSessionInfo
 * creates the session map and start timestamp that analyticsEvent uses for the session id and time
 * delta, and clearSessionInfo drops the map so isSessionAvailable turns false. Common info and the
 * event sequence counter live in the same preferences file, so both survive app restarts.
 */
package com.talveren.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.talveren.analytics.db.GreeAnalyticsDBProxy;
import com.talveren.analytics.util.Utils;
import com.talveren.marketing.util.DeviceIDFactory;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class GreeAnalyticsCore {

	/**
	 * Set only by initializeCore, when still null, or by setInstance; getInstance returns null
	 * before either runs.
	 */
	private static GreeAnalyticsCore instance;
	/**
	 * Static so setURL can change it before any instance exists.
	 */
	private static String serverUrl = "https://us-analytics-api.gree-apps.net/v1";

	/**
	 * Static and shared by every message; filled either from preferences by loadCommonInfo or from
	 * the device by generateCommonInfo.
	 */
	private static HashMap<String, Object> commonInfo;
	private HashMap<String, Object> sessionInfo;
	/**
	 * Milliseconds at the last session start; clearSessionInfo does not reset it, so deltas keep
	 * using the last value.
	 */
	private static long currentSessionTimestamp;
	private String encriptionKey;
	private String apiKey;
	private String gameSecret;
	private String gameKey;
	private String test;
	
	/**
	 * Stored in common info; loadCommonInfo discards saved data whose sdk value differs, so
	 * changing this string forces the device data to be gathered again.
	 */
	private static final String SDK_NAME_AND_VERSION = "GreeAnalytics-v1.2";
	private static final String SDK_IDENTIFIER = "Android"; 
	public static final String PLAYER_ID = "player_id";
	private static final String SESSION = "session_id";
	
	private static final String GAME_IDENTIFIER = "game";
	private static final String PLATFORM = "os";
	private static final String GAME_VERSION = "game_version";
	private static final String MACWLAN = "mac"; 
	private static final String VERSION  = "os_version";
	private static final String SCREEN_RESOLUTION = "resolution";
	private static final String ANDROID_ID = "androidid";
	private static final String UDID = "udid";
	private static final String IMEI = "imei";
	private static final String CARRIER = "carrier";
	private static final String SDK = "sdk";
	private static final String DEVICE = "device"; 
	private static final String TIMESTAMP = "datetime_stamp";
	private static final String GEO = "orig_country";
	private static final String TIMEZONE = "timezone";
	private static final String EVENT = "_type";
	private static final String DATA = "_data";
	private static final String DELTA = "_time_delta";
	private static final String SEQ = "_seq";


	// Initialize the core once
	public static void initializeCore(Context context,String encriptionKey, String apiKey,String gameKey,  String gameSecret,String test) throws JSONException {
		// A later call with different keys is ignored and the first keys stay in use.
		if ( instance == null){
			instance = new GreeAnalyticsCore(context,encriptionKey, apiKey,gameKey,gameSecret,test);
		}
	}

	//Constructor stores the keys, initializes the device id and creates the
	//data that will be the same for every message
	private GreeAnalyticsCore(Context context,String encriptionKey, String apiKey,String gameKey, String gameSecret, String test) throws JSONException {
		this.encriptionKey = encriptionKey;
		this.apiKey = apiKey;
		this.gameSecret = gameSecret;
		this.gameKey = gameKey;
		this.test=test;
		// Must come before generateCommonInfo, which reads the udid and androidid from
		// DeviceIDFactory.
		DeviceIDFactory.initialize(context);
		generateCommonInfo(context);
		GreeAnalyticsRequestThread.initInstance( context );
	}

	//Init ( or recover) the common data for all the queries
	private void generateCommonInfo( Context context ) throws JSONException {
		// loadCommonInfo also resets commonInfo to an empty map when it fails. Freshly gathered
		// data is written to preferences only when addToCommonInfo later calls saveCommonInfo.
		if ( ! loadCommonInfo(context) ) {
			
			String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID );
			// Falls back to "0" so the encoding below always gets a string.
			if ( androidId == null ) {
				androidId = "0";
			}
			
			String macwlan;
			WifiManager wimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	        if ( wimanager != null  && wimanager.getConnectionInfo() != null ) {
	            macwlan = wimanager.getConnectionInfo().getMacAddress(); 
	        } else {
	        	macwlan = "0";
	        }
	        
	        
	        String imei;
	        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	        if ( tm != null ) {
	            imei = tm.getDeviceId(); 
	        } else {
	        	imei = "0" ;
	        }
	       
	        
	        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	        Display display = wm.getDefaultDisplay();

			// Replaces the empty map that loadCommonInfo left behind.
			commonInfo = new HashMap<String,Object>();
			try {
				// Each encoded value has its own try, so a failure drops only that key and the
				// others are still filled.
				commonInfo.put(GAME_IDENTIFIER, ( context.getPackageName() != null) ? URLEncoder.encode(context.getPackageName(),"UTF8") : null );
			} catch (Exception e) {
				e.printStackTrace();
			}
			commonInfo.put(SDK,SDK_NAME_AND_VERSION);
			try {
				commonInfo.put(TIMEZONE,(java.util.TimeZone.getDefault().getDisplayName() != null) ? URLEncoder.encode(java.util.TimeZone.getDefault().getDisplayName(),"UTF8") : null );
			} catch (Exception e) {
				e.printStackTrace();
			}
			commonInfo.put(UDID,DeviceIDFactory.getDeviceUuid().toString());
			commonInfo.put(ANDROID_ID, DeviceIDFactory.getDeviceIdSecure(context));
			commonInfo.put(MACWLAN, macwlan);
			try {
				// The default player id is the Android ID; setPlayerId overwrites this key through
				// addToCommonInfo.
				commonInfo.put(PLAYER_ID,URLEncoder.encode( androidId, "UTF8"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			commonInfo.put(IMEI, imei);
			commonInfo.put(VERSION, android.os.Build.VERSION.RELEASE );
			try {
				commonInfo.put(CARRIER,(Utils.getCarrier(context) != null ) ? URLEncoder.encode(Utils.getCarrier(context), "UTF8") : null );
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				String  m = android.os.Build.MANUFACTURER+" "+android.os.Build.MODEL  ;
				commonInfo.put(DEVICE, (m != null ) ? URLEncoder.encode(m, "UTF8") : null );
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Width and height joined by "x", for example "720x1280".
			commonInfo.put(SCREEN_RESOLUTION, display.getWidth() + "x" +display.getHeight() );
			commonInfo.put(PLATFORM, SDK_IDENTIFIER );
		}
	}

	//Init the session data
	protected  void generateSessionInfo( Context context, String session ) throws JSONException {
		Date timestamp = Calendar.getInstance().getTime();
		// A null or empty id gets a random UUID, so every session has an id.
		if (TextUtils.isEmpty(session)) {
			session = UUID.randomUUID().toString();
		}
		
		sessionInfo = new HashMap<String,Object>();
		sessionInfo.put(SESSION,session );
		// The same millisecond value keys the stored session and is the base for each event delta.
		currentSessionTimestamp =  timestamp.getTime();
		sessionInfo.put(TIMESTAMP,currentSessionTimestamp);

		try {
			sessionInfo.put(GEO,(Utils.getGeoLocation(context) != null ) ? URLEncoder.encode(Utils.getGeoLocation(context),"UTF8") : null );
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		sessionInfo.put(GAME_VERSION, Utils.bundleVersion(context));
		// Persisted at once so stored events can be matched to their session by id.
		GreeAnalyticsDBProxy.addSession(currentSessionTimestamp, session, new JSONObject(sessionInfo));
	}

	public void clearSessionInfo() {
		this.sessionInfo = null;
	}
	
	
	//Build the event message and store it in the database
	protected void analyticsEvent(Context context, String type, String json) throws JSONException {
		JSONObject message = new JSONObject();
		message.put(EVENT,type);
		// Only non-blank data is parsed; malformed JSON throws JSONException to the caller and no
		// event is stored.
		if ( json != null && ! TextUtils.isEmpty(json.trim()) ) {			
			JSONObject tmp_json=new JSONObject(json);
			JSONObject enc_json =new JSONObject();
			for (Iterator iter = tmp_json.keys(); iter.hasNext();) {
				String key = iter.next().toString();
				try {
					// Every value is turned into a string and URL-encoded, so
					// {"score":10,"name":"a b"} becomes {"score":"10","name":"a+b"}.
					enc_json.put(key, ( tmp_json.get(key) != null ) ? URLEncoder.encode(tmp_json.get(key).toString(),"UTF8") : null );
				} catch (Exception e) {
					e.printStackTrace();
				}
			}         
			message.put(DATA, enc_json);
		}
		Date timestamp = Calendar.getInstance().getTime();
		// Time since the session started, for example a start at 1000 ms and an event at 4500 ms
		// gives 3500.
		message.put(DELTA,timestamp.getTime()-currentSessionTimestamp);
		// The sequence is kept in preferences, so it keeps rising across sessions and restarts.
		message.put(SEQ, getNewSequence(context));
		// The session id is null when no session exists; the public analyticsEvent checks
		// isSessionAvailable before calling here.
		GreeAnalyticsDBProxy.addEvent(timestamp.getTime(),getCurrentSessionId(),message);			
	}


	protected static HashMap<String,Object> getCommonInfo() {
		return commonInfo;
	}

	protected HashMap<String,Object> getSessionInfo() {
		return sessionInfo;
	}


	public String getCurrentSessionId() {
		// A session is available exactly when sessionInfo is non-null; generateSessionInfo always
		// puts the id key.
		return ( (sessionInfo != null) ? sessionInfo.get(SESSION).toString() : null);
	}

	public boolean isSessionAvailable() {
		return getCurrentSessionId() != null;
	}
	
	

	public static GreeAnalyticsCore getInstance() {
		return instance;
	}


	public void addToCommonInfo(Context context, Map<String, Object> hash ) {
		// Existing keys are overwritten, then the whole map is saved so the change persists.
		commonInfo.putAll(hash);
		saveCommonInfo(context);
	}


	public void addToSessionInfo(Map<String, Object> hash) throws JSONException, GreeAnalyticsException {
		// Throws before touching the map, so nothing is changed or stored without a session.
		if (sessionInfo == null ) {
			throw new GreeAnalyticsException("Session not started.");
		}
		sessionInfo.putAll(hash);	
		String sessionId = sessionInfo.get(SESSION).toString();
		// Rewrites the stored session row keyed by its id with the merged map.
		GreeAnalyticsDBProxy.updateSession(sessionId,new JSONObject(sessionInfo));
	}


	public static void setURL(String url) {
		serverUrl = url;
	}

	public static String getServerUrl() {
		return serverUrl;
	}

	//Store the commondata into the preferences store
	private void saveCommonInfo(Context context) {
		// Same preferences file that holds the sequence counter.
		SharedPreferences.Editor edit = context.getSharedPreferences("GreeAnalyticsPreferences",Context.MODE_PRIVATE).edit();
		JSONObject json = new JSONObject(commonInfo);
		edit.putString("GreeAnalyticsCommonData",json.toString());
		// commit writes synchronously, so the data is on disk when this returns.
		edit.commit();
	}


	//Increment the sequence number in the preferences store and return it
	//return 0 if there is no context
	protected long getNewSequence(Context context) {
		// Without a context the result is 0 and the stored counter does not move; with one, the
		// first call ever returns 1.
		Long sequence=0L;
		if ( context != null ) {
			SharedPreferences prefs = context.getSharedPreferences("GreeAnalyticsPreferences",Context.MODE_PRIVATE);
			sequence = prefs.getLong("sequence", 0);
			sequence++;
			SharedPreferences.Editor edit = prefs.edit();
			edit.putLong("sequence", sequence);
			edit.commit();
		}
		
		return sequence;
	}
	
	//Load the commondata from the prefernces store. If a previous commondata is not stored or this one 
	//was for another sdk version returns false
	private boolean loadCommonInfo(Context context) {
		boolean result = false;
		JSONObject json;
		String jsonString = context.getSharedPreferences("GreeAnalyticsPreferences",Context.MODE_PRIVATE).getString("GreeAnalyticsCommonData",null);
		if ( jsonString!= null ) { 
			try {
				json = new JSONObject(jsonString);
				// A stored object without the sdk key makes get throw JSONException, which is
				// caught below and treated as no data.
				if (json.get(SDK).equals(SDK_NAME_AND_VERSION)) {
					commonInfo = new HashMap<String,Object>();
					for (Iterator iter = json.keys(); iter.hasNext();) {
						String key = iter.next().toString();
						commonInfo.put(key, json.get(key) );
					}
					Log.i(this.getClass().getName(),"Common info loaded:"+json.toString());
					result = true;
				}
			} catch (JSONException e) {
				// Unreadable stored data leaves an empty map and returns false, so the caller
				// gathers everything again.
				commonInfo = new HashMap<String,Object>();
			}
		} else {
			commonInfo = new HashMap<String,Object>();
		}
		return result;
	}


	public void setSendEnabled(boolean sendMode) {
		GreeAnalyticsRequestThread.getInstance().setSendEnabled(sendMode);
	}


	public String getEncriptionKey() {
		return encriptionKey;
	}

	public String getApiKey() {
		return apiKey;
	}

	public String getGameSecret() {
		return gameSecret;
	}

	public String getGameKey() {
		return gameKey;
	}

	public String getTest() {
		return test;
	}

	
	//Set the core instance
	protected static void setInstance(GreeAnalyticsCore newIntance) {
		// Replaces the instance unconditionally, unlike initializeCore, which never overwrites
		// one.
		instance = newIntance;
	}


}
