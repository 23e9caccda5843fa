package com.talveren.marketing.controller;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.talveren.marketing.Constants;
import com.talveren.marketing.exception.GreeMarketingApiException;
import com.talveren.marketing.http.HttpRequestHandlerES;
import com.talveren.marketing.util.DeviceIDFactory;
import com.talveren.marketing.util.Facebook;
import com.talveren.marketing.util.Logger;
import com.talveren.marketing.util.PreferencesManager;
import com.talveren.marketing.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * The MarketingController provides the class that implements the communication with server.
 * 
 */

public class MarketingController {

	private String serial;
	private String ip;
	private String mac;
	private String androidid;
	private String imei;
	private String os;
	private String carrier;
	private String platformversion;
	private String device;
	private String oem;
	private String udid;
	private String clientVersion;
	private String packageName;
	private long timestamp;
	private String gamepublickey;
	private String gamesecretkey;
	private String timezone ;
	private static Context mContext ;
	private String releaseversion;
	private  String language ;
	private String country;
	private String playeridpayload;
	private String deviceidpayload;
	private static boolean isAppFirstRun = true;
    private String responseEntity;
	private static boolean isFirstRun ;
	private static String playerID ;
	private static String deviceID ;
	private static String mReferrer ;
	/**
	 * Names the preferences file that holds the ad network ids,
	 * "MarketingControlleradNetworkStore".
	 */
	private static String sharedprefName = MarketingController.class.getSimpleName() + "adNetworkStore";

	private String facebookMobileCookie = "";
	

	private List<NameValuePair> list ;

    /**
     * There is one shared instance, so keys, context and payload fields are shared across every
     * tracking call.
     */
    private static MarketingController marketingInstance ;
 	private static final String TAG = MarketingController.class.getSimpleName();
	public static final String readCacheAppFirstRun = MarketingController.class.getSimpleName()+"ReadCacheAPPFirstRun";
	public static final String appFirstRun =  MarketingController.class.getSimpleName()+"appFirstRun";
	protected static final int HTTP_GET = 0;
	protected static final int HTTP_POST = 1;
	protected static int WAIT_TIMER = 5;
	private static String mServerUrl = "https://us-marketing-api.example/index.php/leviathan/marketing";

	protected boolean serviceToggle=false;

	/** The default constructor of MarketingController */
	private MarketingController() {

	}

	/** Set whether the run is first time for the app or not*/
	public static void setIsAppFirstRun(boolean isAppFirstRun) {
		MarketingController.isAppFirstRun = isAppFirstRun; 
	}

	/** Set wait timer to wait before sending conversion tracking*/
	public static void setWaitTmer(int secs){
		WAIT_TIMER = secs;
	}
	/** Retrieve the wait timer*/
	public static int getWaitTmer(){
		return WAIT_TIMER ;
	}
	/** Retrieve the isAppFirstRun parameter */
	public static boolean getIsAppFirstRun() {
		return MarketingController.isAppFirstRun;   
	}
	
	/** Set playerId, used for conversion tracking*/
	public static void setPlayerId(Context ctx,String pId){
		playerID = pId;
	}
	
	/** Set deviceId, used for conversion tracking*/
	public static void setDeviceId(Context ctx,String dId){
		deviceID = dId;
	}
	
	/** Set referrer, used for conversion tracking*/
	public static void setReferrer(Context ctx, String referrer){
		mReferrer = referrer;
	}

	/** Sets the deployment target that determines the marketing URL */
	public void setServerUrl(String environment, String url) {
		// A non-empty url always wins. Otherwise the environment name picks the URL, and
		// production is the fallback.
		String serverUrl = null;
		if (TextUtils.isEmpty(url)) {
			try {
				// An unknown or null environment makes valueOf throw. The catch below turns that
				// into the production URL.
				DeployTarget deployTarget = DeployTarget.valueOf(environment);
				
				switch (deployTarget) {
					case production:
						serverUrl = "https://us-marketing-api.example/index.php/leviathan/marketing";
						break;
					case development:
						// The development target uses plain http.
						serverUrl = "http://us-marketing-api.example/index.php/leviathan/marketing";
						break;
					default:
						break;
				}
			} catch (Exception e) {
				serverUrl = "https://us-marketing-api.example/index.php/leviathan/marketing";
			}
		} else {
			serverUrl = url;
		}
		// The field is static, so this changes the URL for every instance.
		mServerUrl = serverUrl;
	}

	/** conversionTrackAllNetworks is the entry point to do conversion tracking .
	 * @param ctx is the application context.
	 * @param gamepublicKey is the game's public key.
	 * @param gameSecretKey is the game's secret key.
	 * <p>
	 * @throws GreeMarketingApiException when HTTP request fails.</p> 
	 */


	public static void conversionTrackAllNetworks(Context ctx ,String gamepublicKey , String gameSecretKey) throws GreeMarketingApiException{
		
		/* Start a scheduled executor with a repeated wait timer */
		
		MarketingController marketingInstance = getMarketingInstance();
		// When conversion tracking is registered, the handler runs once, WAIT_TIMER (default 5) seconds later;
		// otherwise it runs at once. Either way this call blocks the caller for up to 60 seconds
		// while the executor finishes.
		if(Utils.hasRegisterConversionTracking(ctx)){
			ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
			MarketingHandle mktHdler = new MarketingHandle(marketingInstance ,ctx ,  gamepublicKey , gameSecretKey);
			// With the default policy of ScheduledThreadPoolExecutor, shutdown() below cancels
			// this periodic task before its first run, so it never fires.
			executor.scheduleWithFixedDelay(mktHdler, 5, 5, TimeUnit.SECONDS);
				long delta ;
				long before = System.currentTimeMillis();
				Log.i(TAG,"delayed Scheduler begin-----Current time======= = "+before);
				// Unlike the periodic task, this one-shot delayed task still runs after
				// shutdown(), so it is the only run on this path.
				executor.schedule( mktHdler, WAIT_TIMER  , TimeUnit.SECONDS);
				delta = System.currentTimeMillis() - before;
				Log.i(TAG,"delayed Scheduler end-----Delta time======= = "+(delta));   
				executor.shutdown();
				try {
					executor.awaitTermination(60, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					// The interrupt is logged and not rethrown, and the interrupt flag stays
					// cleared.
					Log.e(TAG,"Schedule Interrupted"+e.getMessage());
				}
		}else {
			ExecutorService executor = Executors.newScheduledThreadPool(1);
			MarketingHandle mktHdler = new MarketingHandle(marketingInstance ,ctx ,  gamepublicKey , gameSecretKey);
			executor.execute(mktHdler);
			Log.i(TAG," no time delay Scheduler  "+ "  Curent time"+System.currentTimeMillis());  
			executor.shutdown();
			try {
				executor.awaitTermination(60, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Log.e(TAG,"Schedule Interrupted"+e.getMessage());
			}
		}
	}

	public static void conversionTrackAllNetworks(Context ctx ,String gamepublicKey , String gameSecretKey , List<NameValuePair> nameValueArray) throws GreeMarketingApiException{

		/* Start a scheduled executor with a repeated wait timer */

		MarketingController marketingInstance = getMarketingInstance();
		marketingInstance.setNameValuePair(nameValueArray);
		// Same scheduling as the overload above: one send WAIT_TIMER seconds later when registered,
		// otherwise one immediate send, blocking for up to 60 seconds.
		if(Utils.hasRegisterConversionTracking(ctx)){
			ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
			MarketingHandle mktHdler = new MarketingHandle(marketingInstance ,ctx ,  gamepublicKey , gameSecretKey);
			executor.scheduleWithFixedDelay(mktHdler, 5, 5, TimeUnit.SECONDS);
				long delta ;
				long before = System.currentTimeMillis();
				Log.i(TAG,"delayed Scheduler begin-----Current time======= = "+before);
				executor.schedule( mktHdler, WAIT_TIMER  , TimeUnit.SECONDS);
				delta = System.currentTimeMillis() - before;
				Log.i(TAG,"delayed Scheduler end-----Delta time======= = "+(delta));   
				executor.shutdown();
				try {
					executor.awaitTermination(60, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Log.e(TAG,"Schedule Interrupted"+e.getMessage());
				}
		}else {
			ExecutorService executor = Executors.newScheduledThreadPool(1);
			MarketingHandle mktHdler = new MarketingHandle(marketingInstance ,ctx ,  gamepublicKey , gameSecretKey);
			executor.execute(mktHdler);
			Log.i(TAG," no time delay Scheduler  "+ "  Curent time"+System.currentTimeMillis());  
			executor.shutdown();
			try {
				executor.awaitTermination(60, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Log.e(TAG,"Schedule Interrupted"+e.getMessage());
			}
		}
	}
	/* Sets extra parameters that are added to the request payload */
	public void setNameValuePair ( List<NameValuePair> nameValueArray) {
		list = nameValueArray;
	}

	/** Set the secret key: 
	 * @param gameSecretKey is the secret passed to this SDK such that
	 * every KVP is hashed along with secret key value.<br></br>
	 */
	public void setSecretKey(String gameSecretKey){
		this.gamesecretkey = gameSecretKey ;
	}

	/** Set the public key: 
	 * @param gamePublicKey is the public key sent with the payload.<br></br>
	 */
	public void setPublicKey(String gamePublicKey){
		this.gamepublickey = gamePublicKey ;
	}

	public void setEntityResponse(String  entity){
		responseEntity = entity ;
	}

	public String getEntityResponse(){
		return responseEntity;
	}

	/**
	 * Environment variable of the base context.
	 * <p> Context is a place holder for the application environment. 
	 * Global information about an application environment can be acquired 
	 * using the Context class.
	 * 
	 * @param ctx Context instantiated by the application.
	 */
	private void setBaseContext(Context ctx){
		mContext = ctx ;
	}

	/**
	 * Accessor for the application context
	 * @return Context
	 * @see Context
	 */
	public Context getBaseContext(){
		return MarketingController.mContext;
	}

	/**
	 * Synchronized so that concurrent first calls cannot create two instances.
	 */
	public static synchronized  MarketingController getMarketingInstance(){
		if(marketingInstance == null){
			marketingInstance = new MarketingController();
		}
		return marketingInstance;
	}

	/**
	 * Retrieves ad network keys for each ad network.
	 * <p>Note : The keys received from the server are kept in the shared preferences,
	 * so that they can be read without sending another request.
	 * 
	 * @param ctx Android context
	 * @return Map key, Pair(key,value)  
	 * 
	 */

	public static Map<String, Map<String, String>> getAllKeysFromAdNetworks(Context ctx){
		SharedPreferences sharedpref = ctx.getSharedPreferences(sharedprefName,
				Context.MODE_PRIVATE);
		Map<String, ?> allKeys = sharedpref.getAll();  
		Map<String ,Map<String,String>> allkeymap = new HashMap<String,Map<String, String>>();
		for(Map.Entry<String,?> entry : allKeys.entrySet()) {

			// Each stored value is parsed back with the "key,value#" format written by
			// persistAdNetworkMap.
			allkeymap.put(entry.getKey(),getTokenizedkeyId(entry.getValue().toString()));
		}
		return allkeymap;  
	}

	/**
	 * Retrieves the (key,value) pairs stored for a specific ad network.
	 * <p>Note : The keys received from the server are kept in the shared preferences,
	 * so that they can be read without sending another request.
	 * 
	 * @param ctx Android context
	 * @param adnetworkname ad network name
	 * @return Map 
	 * 
	 */
	public static Map<String, String> getsKeysForAdNetwork(Context ctx ,String adnetworkname){
		SharedPreferences sharedpref = ctx.getSharedPreferences(sharedprefName,
				Context.MODE_PRIVATE);
		String allkeyvalueStr =  sharedpref.getString(adnetworkname,"");
		return getTokenizedkeyId(allkeyvalueStr);
	}

	/**
	 * Parses "k1,v1#k2,v2#" into a map, so {"k1":"v1","k2":"v2"}. Parts past the second comma
	 * are ignored.
	 */
	private static Map<String,String> getTokenizedkeyId(String val){
		String[]keyVal ;
		String key=null , value = null;
		Map<String,String>retrieveKeys = new  HashMap<String,String>();
		// String.split drops trailing empty strings, so the final "#" adds no entry. A stored
		// empty string yields an empty map.
		String[] keyValStr = val.split("#");
		for(String split: keyValStr){
			keyVal = split.split(",");
			int i=0;
			for(String tmp : keyVal ){
				if(i==0)
					key = tmp;
				if(i==1)
					value = tmp;
				i++;
			}
			// A segment is added only once both a key and a value have been seen.
			if(key !=null && value !=null){
				retrieveKeys.put(key, value); 
			}
		} 
		return retrieveKeys;
	}

	/* Logs the client SDK keys from the server response */  
	private static void converstionTrackForClientSideSDK(JSONObject jsobj) throws JSONException{
		
		Log.i("converstionTrackForClientSideSDK"," ids.getJSONObject(Marketing.CLIENT_SDK_KEYS = "+jsobj.optJSONObject(Constants.Marketing.CLIENT_SDK_KEYS));
		if  (jsobj.has(Constants.Marketing.CLIENT_SDK_KEYS)) {
		}
	}
	/**
	 * 
	 * @param ctx  Calling content from Application class
	 * @return JSONObject of all context and Telephyn related info
	 * @throws JSONException
	 */

	private  JSONObject getDeviceInfo(Context ctx) throws JSONException{
		DeviceIDFactory.initialize(ctx);
		if (DeviceIDFactory.getDeviceIdSecure(ctx) != null) {
			// Each missing identifier is sent as "0" so that its field is still present in the
			// payload.
			androidid = DeviceIDFactory.getDeviceIdSecure(ctx);
		} else {
			androidid = "0";
		}

		if (DeviceIDFactory.getDeviceIdTelephony(ctx) != null) {
			imei = DeviceIDFactory.getDeviceIdTelephony(ctx);
		} else {
			imei = "0";
		}

		if (Utils.getMacAddress(ctx) != null) {
			mac = Utils.getMacAddress(ctx);
		} else {
			mac = "0";
		}

		ip = Utils.getLocalIpAddress();
		if (ip == null) {
			ip = "0";
		}

		// Reads the Facebook attribution id; falls back to "unsupported" when none is available
		try {
			// On an exception the field keeps the value it had before, and finally turns only null
			// into "unsupported".
			facebookMobileCookie = Facebook.getAttributionId(ctx);
		} catch (Exception fbException) {
			android.util.Log.i(TAG, "Failed to retreive Facebook Mobile Cookie with exception: " + fbException.getMessage());
		} finally {
			if (facebookMobileCookie == null) {
				facebookMobileCookie = "unsupported";
			}
		}

		udid = DeviceIDFactory.getDeviceUuid().toString();
		packageName = ctx.getPackageName();
		language = Locale.getDefault().getLanguage();
		oem = Build.MANUFACTURER;
		device = Build.MODEL;
		serial = getSerial();

		carrier = Utils.getCarrier(ctx);
		platformversion = Build.VERSION.SDK_INT+"";
		country =  Locale.getDefault().getCountry();
		releaseversion = DeviceIDFactory.getReleaseVersion();
		
		os = "android"+releaseversion;
		
		// String concatenation turns an unset id into "null", so the null checks below never skip
		// these two fields.
		playeridpayload = "" + playerID;
		
		deviceidpayload = "" + deviceID;
		
		timestamp = Calendar.getInstance().getTimeInMillis();

		timezone =  TimeZone.getDefault().getDisplayName();
		
		isFirstRun = Utils.hasRegisterConversionTracking(ctx);

		Log.i("======isFirstRun=====", " "+isFirstRun);
		JSONObject payload = new JSONObject();
		payload.put("game_public_key",gamepublickey );
		payload.put("datetime_stamp",timestamp );
		payload.put("client_version", "1.4.1");
		payload.put(	"sdk_version", Constants.SDK_NAME_AND_VERSION);
		// The same flag is sent twice: as the string "1"/"0" and as a boolean.
		payload.put("is_first_run", isFirstRun?"1":"0");
		payload.put("is_sdk_first_run", isFirstRun);

		final SharedPreferences prefs = PreferencesManager.getSharedPreferences(ctx);
		// Once readCacheAppFirstRun is set, the stored appFirstRun value overrides the in-memory
		// isAppFirstRun.
		if(prefs.getBoolean(readCacheAppFirstRun, false)){
			payload.put("is_app_first_run", prefs.getBoolean(appFirstRun, false));

		}else{
			payload.put("is_app_first_run", isAppFirstRun);

		}

		try{
			if(playeridpayload != null)
				payload.put("player_id",URLEncoder.encode(playeridpayload,"UTF8"));
			if(deviceidpayload != null)
				payload.put("gree_device_id",URLEncoder.encode(deviceidpayload,"UTF8"));
			if(androidid != null)
				payload.put("androidid",URLEncoder.encode(androidid,"UTF8"));
			if(imei != null)
				payload.put("imei" ,URLEncoder.encode(imei,"UTF8") );
			if(ip != null)
				payload.put("ip", URLEncoder.encode(ip,"UTF8"));
			if(mac != null)
				payload.put("mac", URLEncoder.encode(mac,"UTF8"));
			if(udid != null)
				payload.put("udid",  URLEncoder.encode(udid,"UTF8"));
			if(packageName != null)
				payload.put("packagename" ,URLEncoder.encode(packageName,"UTF8"));
			if(language != null)
				payload.put("language",URLEncoder.encode(language,"UTF8"));
			if(oem !=null)
				payload.put("oem", URLEncoder.encode(oem,"UTF8"));
			if(device !=null)
				payload.put("device_type", URLEncoder.encode(device,"UTF8"));
			if(serial !=null)
				payload.put("serial", URLEncoder.encode(serial,"UTF8"));
			if(os !=null)
				payload.put("os_version", URLEncoder.encode(os,"UTF8"));
			if(carrier !=null)
				payload.put("carrier", URLEncoder.encode(carrier,"UTF8"));
			if(platformversion !=null)
				payload.put("platformversion", URLEncoder.encode(platformversion,"UTF8"));
			if(country !=null)
				payload.put("orig_country", URLEncoder.encode(country,"UTF8"));
			if(timezone !=null)
				payload.put("timezone", URLEncoder.encode(timezone,"UTF8"));
			if(androidid !=null)
				payload.put("openudid", URLEncoder.encode(androidid,"UTF8"));
			if(facebookMobileCookie !=null) {
				payload.put("fb_attribution_id", URLEncoder.encode(facebookMobileCookie,"UTF8"));
			}
			
			payload.put("sdk_os", "android");
		} catch(Exception e){
			Log.e(DeviceIDFactory.class.getName(),"Url encoding exception:"+e.getMessage() );
		}

		// This replaces any value given to setReferrer with the one read through Utils.
		mReferrer = Utils.getReferrer(ctx);

		if(mReferrer!=null){
			try {
				payload.put("referrer", URLEncoder.encode(mReferrer,"UTF8"));
			} catch (UnsupportedEncodingException e) {
				Log.e(DeviceIDFactory.class.getName(),"Url encoding exception:"+e.getMessage() );
			}
		} 
		
		// Extra pairs go in last, so an extra pair with the same name overwrites a built-in field.
		if(list!=null){
			for(NameValuePair e: list){
				if(e.getName() != null && e.getValue() != null ){
					payload.put(e.getName(), e.getValue());
				}
			}
		} 

		// The token is the SHA-256 of the payload followed by the secret key
		StringBuilder tokenPayload = new StringBuilder(payload.toString());
		// The secret key is appended to the payload, so the token changes whenever the payload or
		// the key changes.
		tokenPayload.append(gamesecretkey);
		String token = "";
		JSONObject jsonObj  =new JSONObject();
		try {
			token = Utils.SHA("SHA-256",tokenPayload.toString());
			jsonObj.put("token", token);
			// The payload is stored as a string, not as a nested object, so the receiver gets the
			// same characters that were hashed.
			jsonObj.put("payload", payload.toString());

		} catch (NoSuchAlgorithmException e) {
			Log.w("Error Encrypting value",
					e.getMessage(), e);
		} catch (UnsupportedEncodingException e) {
			Log.w("Error Encrypting value",
					e.getMessage(), e);
		}

		// If hashing fails, the object carries neither "token" nor "payload".
		return jsonObj;
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private String getSerial() {
		// Build.SERIAL exists only from Gingerbread on, so older devices send an empty serial.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			return "";
		}
		return Build.SERIAL;
	}
	/**
	 * <p>
	 * This marketing controller allows for all returns from the server to be captured and processed.
	 *
	 */
	public void onConversionSuccess() throws GreeMarketingApiException {

		try {
			// Reads the response stored on the shared instance through setEntityResponse.
			JSONObject ids = new  JSONObject( getMarketingInstance().getEntityResponse());

			Log.i("@@@@onConversionSuccess","JSONObject\t = "+ids );

			// mContext must already be set by a tracking run, because persisting here goes through
			// the base context.
			SharedPreferences sharedPref = PreferencesManager.getSharedPreferences(mContext);
			// Write to shared preference only if it's a first conversion track
			if(Utils.hasRegisterConversionTracking(mContext)){
				// Ids are persisted only on a registered run, and only when this is the app's
				// first run or the cached first-run flag is set.
				if(isAppFirstRun){
					Log.i(TAG,"isfirstrun = "+Utils.hasRegisterConversionTracking(mContext)+"\t"+"isAppFirstRun = "+isAppFirstRun);
					parseAdNetowrkJSON(ids);
					converstionTrackForClientSideSDK(Utils.getJSONWithLowerCaseKeys(ids));  
				} else if(sharedPref.getBoolean(readCacheAppFirstRun, false)){ 
					Log.i(TAG,"isfirstrun = "+isFirstRun+"\t"+"isAppFirstRun value ignored");
					/* Parse & persist Adnetwork Ids from server response	*/
					parseAdNetowrkJSON(ids);
					converstionTrackForClientSideSDK(Utils.getJSONWithLowerCaseKeys(ids));
				} 
			}
		} catch (JSONException e) {
			Log.e("Error parsing response",
					e.getMessage(), e);
		}
		getMarketingInstance().clear();
	}

	private void clear(){
	}
	/*
	 * Json parse of adnetwork json part received from server. The ad network ids
	 * found two levels deep are collected per network and persisted.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes", "unused" })
	private static  Map<String,Map> parseAdNetowrkJSON(JSONObject res) throws GreeMarketingApiException{
		// Walks exactly three levels: top-level objects, then network objects inside them, then
		// id/value pairs. Only objects at the first two levels are followed.
		JSONObject jObj =res;
		String jsonStr ;
		String jsonStrInner1st ;
		String jsonStrInner2nd;
		String concoctedKeyValue="";
		Iterator<?> it =  jObj.keys();
		Map<String ,Map> adNetowrkMap = new  HashMap<String ,Map>();
		while (it.hasNext()) { 
			// If two top-level objects hold the same network name, the one iterated later replaces
			// the earlier.
			jsonStr = (String) it.next();
			try {
				if (jObj.get(jsonStr) instanceof JSONObject) {
					JSONObject jsonLevel1st = (JSONObject) jObj.get(jsonStr);
					Iterator<?> itInner1st =  jsonLevel1st.keys();
					while (itInner1st.hasNext()) {
						jsonStrInner1st = (String) itInner1st.next();
						if(jsonLevel1st.get(jsonStrInner1st) instanceof JSONObject){
							JSONObject jsonInner2nd = (JSONObject) jsonLevel1st.get(jsonStrInner1st);
							Iterator<?> itInner2nd =  jsonInner2nd.keys();
							concoctedKeyValue="";
							Map<String ,String> map2nd = new  HashMap<String ,String>();
							while(itInner2nd.hasNext()){
								jsonStrInner2nd = (String) itInner2nd.next();
								// Third-level values are cast to String, so a non-string value
								// there ends in a ClassCastException rather than a
								// GreeMarketingApiException.
								map2nd.put(jsonStrInner2nd, (String) jsonInner2nd.get(jsonStrInner2nd));
								concoctedKeyValue +=jsonStrInner2nd+""+(String) jsonInner2nd.get(jsonStrInner2nd)  ;
							}
							adNetowrkMap.put(jsonStrInner1st,map2nd);
						} 
					} 
				} 
			}
			catch (JSONException e) {
				throw new GreeMarketingApiException(e);
			} 
		}

		// Example: {"a":{"netX":{"id":"7"}}} stores "id,7#" under "netX".
		persistAdNetworkMap(adNetowrkMap);
		return adNetowrkMap;
	}
	/*Persist the ad network key,value pair into shared key store, 
	 *later to be used by other conversion tracking calls made
	 *by client */
	private static void persistAdNetworkMap(Map<String , Map> adNetworkMap){
		// Needs setBaseContext to have run first. onWaitTimeExpire does that before any response
		// is handled.
		Context context = MarketingController.getMarketingInstance().getBaseContext();
		SharedPreferences sharedpref = context.getSharedPreferences(sharedprefName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedpref.edit();
		Iterator<?> it = adNetworkMap.entrySet().iterator();
		String id_values = "";
		while(it.hasNext()){
			Map.Entry<String, Map> entry =  (Map.Entry<String, Map>)it.next();
			Map<String,String> curr = entry.getValue();
			Iterator<?> nested = curr.entrySet().iterator();
			id_values = "";
			while(nested.hasNext()){
				@SuppressWarnings("unchecked")
				Map.Entry<String, String> entryNested =  (Map.Entry<String, String>) nested.next();
				// Writes "key,value#" per pair, which getTokenizedkeyId reads back.
				id_values +=entryNested.getKey()+","+entryNested.getValue()+"#";
			}
			// Only networks in this response are overwritten. Entries for other networks stay in
			// the file.
			editor.putString(entry.getKey(), id_values);
		}

		// commit() writes synchronously, so the ids can be read as soon as this returns.
		editor.commit();
	}
	
	/*Persist the ad network key,value pair into shared key store, 
	 *later to be used by other conversion tracking calls made
	 *by client */
	private void persistMap(Map<String , String> adNetworkMap){
		// Stores each pair as is, with no "key,value#" encoding, in the same file as the ad
		// network ids.
		Context context = MarketingController.getMarketingInstance().getBaseContext();
		SharedPreferences sharedpref = context.getSharedPreferences(sharedprefName,
				Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = sharedpref.edit();
		
		Iterator<?> it = adNetworkMap.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<String, String> entry =  (Map.Entry<String, String>) it.next();
			editor.putString(entry.getKey(), entry.getValue());
		}

		editor.commit();
	}
	
	/*Runnable that sends the conversion tracking request to marketing*/
	private static class MarketingHandle implements Runnable{

		MarketingController mMarketingRef; 
		Context mContext;
		String gamepublicKey;
		String gameSecretKey;
		Long creationTime;

		public MarketingHandle(MarketingController ref,Context ctx ,  String gamepublicKey ,String gameSecretKey) {
			this.mMarketingRef = ref;
			this.mContext =ctx;
			this.gamepublicKey = gamepublicKey;
			this.gameSecretKey = gameSecretKey;
			this.creationTime = System.currentTimeMillis();
		} 

		private void onWaitTimeExpire() throws GreeMarketingApiException {
			long delta = (System.currentTimeMillis() - this.creationTime); 
			Log.i(TAG, "onWaitTimeExpire()" + "    "
					+"Delta = "+ (delta)+" ms");

			// getDeviceInfo reads the keys from these shared fields, so they are set first.
			mMarketingRef.setPublicKey(gamepublicKey);
			mMarketingRef.setSecretKey(gameSecretKey);
			// The context is set on the shared instance, so later response handling and persisting
			// can reach it.
			mMarketingRef.setBaseContext(mContext);

			JSONObject json =null;
			try {
				json = mMarketingRef.getDeviceInfo(mContext);
			} catch (JSONException e) {
				Log.w(TAG, e.getMessage());
				Log.w(TAG, "Device info will be null");
				throw new GreeMarketingApiException(e);
			}

			List<NameValuePair> list = new ArrayList<NameValuePair>();
			Logger.i(TAG,json.toString());

			// The signed JSON is sent as the single form field "data".
			list.add(new BasicNameValuePair("data", json.toString()));

			HttpRequestHandlerES httprequest;
			try {
				httprequest = new HttpRequestHandlerES(new UrlEncodedFormEntity(list)); 
				httprequest.start();
			} catch (UnsupportedEncodingException e) {
				Log.w(TAG, e.getMessage());
				Log.w(TAG, "error in encoding Http request");
				throw new GreeMarketingApiException(e);
			}	
		}

		@Override
		public void run() {
			try{
				// Ids and referrer are saved before sending, so they are stored even when the
				// request fails.
				commitToStore();
				onWaitTimeExpire();	
			}catch(GreeMarketingApiException e){
				Log.e(TAG, e.getMessage());
				Log.e(TAG, "error in encoding Http request");
			}
		}

		private void commitToStore(){
			Utils.saveStr(mContext,"playerd_id",playerID);
			Utils.saveStr(mContext,"gree_device_id",deviceID);
			Utils.saveReferrer(mContext,mReferrer);
		}
	}

	public static enum DeployTarget {
		development,
		production;
		
		private DeployTarget() {
		}	
	} 
	
	public String createUri(){
		return mServerUrl;
	}
}
