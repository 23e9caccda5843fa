/*
 * Uploads stored analytics events to the server on one background daemon thread, kept as a static
 * singleton. Producers call wakeUp after storing an event. run then waits for a burst of calls to
 * settle, reads the stored events, packs the first pending session's events into a signed JSON
 * body, posts it, deletes what the server accepted and repeats until nothing is left or a send
 * fails. Between rounds the thread blocks on objMutex. It waits with no timeout until wakeUp,
 * setNetworkAvailable, setSendEnabled or forceStop notifies it, or for the retry interval after a
 * server failure. generateJson must run before sendRequest, because getEvents fills eventsIds with
 * the ids that sendRequest deletes on success.
 */
package com.talveren.analytics;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.talveren.analytics.db.GreeAnalyticsDBProvider;
import com.talveren.analytics.db.GreeAnalyticsDBProxy;
import com.talveren.analytics.util.GreeAnalyticsHttpManager;
import com.talveren.analytics.util.Utils;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GreeAnalyticsRequestThread extends Thread {
	
	/**
	 * Number of failed requests tolerated; once serverErrors goes above it, run stops sending
	 * until resetRetries clears the count.
	 */
	private static int maximumRetries = 3;
	/**
	 * Back-off in milliseconds after a failed send; 600000 is ten minutes, as setInterval and
	 * getInterval convert it.
	 */
	private static long interval = 600000;
	/**
	 * Ids packed by the last generateJson call; sendRequest deletes exactly these rows after an
	 * accepted upload.
	 */
	private ArrayList<Integer> eventsIds;
	/**
	 * Set by wakeUp under objMutex and cleared by run before it reads the database, so a call that
	 * arrives during a send is still seen afterwards.
	 */
	private boolean newEvents = false;
	private Context context;
	private Boolean running = false;
	private static GreeAnalyticsRequestThread instance;
	/**
	 * Static monitor for every wait and notify, shared by any instance, including one installed
	 * through setInstance.
	 */
	private static final Object objMutex = new Object();
	/**
	 * Counts non-200 responses and failed HTTP calls; an HTTP 200 resets it even when the body
	 * reports errors.
	 */
	private int serverErrors = 0;
	private boolean sendEnabled = true; 
	private boolean networkAvailable = true;
	/**
	 * Guards the notify in wakeUp; waitFor sets it after each wait, and a timed wait with
	 * canBeAwake false would leave wakeUp unable to notify.
	 */
	private boolean canBeWakedUp = true;
	
	private static final int STATE_OK = 0;
	private static final int STATE_CONNECTION_FAILED = 1;
	private static final int STATE_SERVER_FAILED = 2;
	
	protected GreeAnalyticsRequestThread(Context contx) {
		super();
		// Daemon, so this thread alone does not keep the process alive.
		setDaemon(true);
		setActivity(contx);
		
		// The database provider must exist before run first queries events; initInstance leaves an
		// existing provider in place.
		GreeAnalyticsDBProvider.initInstance(contx);
	}
	
	/**
	 * A live thread is reused and only gets the new Context; a thread that has ended, for example
	 * after three fatal errors, is replaced by a new one that is started at once.
	 */
	protected static void initInstance(Context contx){
		if(GreeAnalyticsRequestThread.instance != null && GreeAnalyticsRequestThread.instance.isAlive()){
			instance.setActivity(contx);
		}else{
			GreeAnalyticsRequestThread.instance = new GreeAnalyticsRequestThread(contx);
			GreeAnalyticsRequestThread.instance.start();
		}	
	}
	
	private void setActivity(Context contx){
		this.context = contx;
	}
	
	public void resetRetries() {
		this.serverErrors = 0;
	}

	public static GreeAnalyticsRequestThread getInstance(){
		return GreeAnalyticsRequestThread.instance;
	}
	
	/**
	 * running is cleared before the notify, so the woken loop exits at its while check instead of
	 * starting another round; newEvents is cleared so a pending wakeUp does not start a send.
	 */
	public void forceStop() {
		this.running = false;
		synchronized(objMutex){
			this.newEvents = false;
			objMutex.notify();
		}
	}
	
	/**
	 * The flag is set even when the notify is suppressed, so the next waitFor(0, true) or the
	 * debounce loop in run still sees it.
	 */
	public void wakeUp() {
		synchronized(objMutex){
			this.newEvents = true;
			if(canBeWakedUp){
				objMutex.notify();
			}
		}
	}
	
	public void run() {
		this.running = true;
	    Cursor cursor = null;
		int fatalErrors = 0;

		while(this.running){
	        try{
	        	// A false flag is tested again against the system on every pass; a true one is
	        	// trusted until setNetworkAvailable clears it.
	        	if(!this.networkAvailable){
	        		this.networkAvailable = isNetworkAvailable();
	        	}
				// Dont try to send events if send is disabled or the network is not available or the server does not behave well.
	        	if (!this.sendEnabled || !this.networkAvailable || this.serverErrors > GreeAnalyticsRequestThread.maximumRetries){
					if(!this.networkAvailable){
						Log.d("GreeAnalyticsRequest", "No available connection.");
					}
			        	
					// Blocks with no timeout until a notify; while serverErrors is above the
					// limit, every notify brings the thread back here until resetRetries is
					// called.
					waitFor(0, false);
				}
				else
				{
					// Each wakeUp during the 250 ms sleep adds another sleep, so a burst of events
					// goes out in one read; three events 100 ms apart end the loop about 250 ms
					// after the last one.
					while(this.newEvents){
						// We reset the newEvents value before reading the events from DB so we break the sleeping cycle.
						this.newEvents = false;
						sleep(250);
					}
					
					cursor = getStoredEvents();
					
					int eventsToBeSent = cursor.getCount();
					Log.d("GreeAnalyticsRequest", "Network available. Events to be sent:" + eventsToBeSent);
					
					int state = STATE_OK;
					// The table is queried again each round because one request carries only one
					// session's events; rows from sessions A and B take two rounds. The loop ends
					// on the first failed state or on forceStop.
					while(this.running && eventsToBeSent > 0 && state == STATE_OK)
					{
						JSONObject json = generateJson(cursor);
						// Closed before the network call and reopened after it, so the new count
						// reflects the rows sendRequest deleted.
						cursor.close();
						
						state = sendRequest(json, GreeAnalyticsCore.getInstance().getEncriptionKey());
						cursor = getStoredEvents();
						eventsToBeSent = cursor.getCount();
					}
					cursor.close();							
					// If setNetworkAvailable(false) ran during the round, no wait happens here;
					// the next pass takes the blocked branch instead.
					if(this.networkAvailable){
						// After a server failure the thread waits up to interval, ending early on
						// wakeUp; after a clean round it waits with no timeout, or not at all if a
						// wakeUp already arrived.
						waitFor(state == STATE_SERVER_FAILED?GreeAnalyticsRequestThread.interval:0, true);
					}
				} 
			}catch(Exception e){
				Log.e(this.getClass().getName(), "Error running thread: " + e.getMessage(), e);
				if(cursor != null && !cursor.isClosed()){
					cursor.close();
				}        	
				// fatalErrors is never reset, so three exceptions over the thread's whole life
				// stop it, not only three in a row.
				fatalErrors++;
				if(fatalErrors >= 3){
					// If the thread gets and exception 3 times it will be stoped and no more retries will be done.
					Log.e(this.getClass().getName(), "Error running thread with 3 fatal error. RequestThread stoped!!!");
					this.forceStop();
				}
			}
		}
	}

	protected Cursor getStoredEvents() {
		return GreeAnalyticsDBProxy.getEvents(); 	
	}

	protected boolean isNetworkAvailable() {
		return Utils.isNetworkAvailable(this.context);
	}

	public void setNetworkAvailable(boolean networkAvailable) {
		this.networkAvailable = networkAvailable;
		this.wakeUp();
	}

	/**
	 * Posts the JSON as one form field named data in UTF-8; an exception from the HTTP call leaves
	 * response null, which is handled like a non-200 status.
	 */
	protected int sendRequest(JSONObject json, String encriptionKey) throws JSONException, UnsupportedEncodingException {
		HttpResponse response = null;
		boolean noErrors;
		HttpPost request = new HttpPost(getAnalyticsUrl());

		// Sending post data
		Log.d("GreeAnalyticsRequest", "Sending request to:" + getAnalyticsUrl() + " with body: data=" + json);
		List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
        nvps.add(new BasicNameValuePair("data", json.toString()));
        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps, HTTP.UTF_8);			     
		request.setEntity(entity);
		try {	        	
			response = GreeAnalyticsHttpManager.execute(request);		
		} catch (Exception e) {
			Log.d(this.getClass().getName(), "Error executing request: " + e.getMessage(), e);
		}

		int state;
		if(response != null && response.getStatusLine() != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK && response.getEntity() != null){
			Log.d("GreeAnalyticsRequest", "Request succeeded with response 200");
			// Clearing here means a 200 whose body reports errors returns STATE_SERVER_FAILED
			// without moving toward maximumRetries.
			this.resetRetries();	
			noErrors = noServerError(response.getEntity());
			if(noErrors){

				// There can be more than one session in the database but we care only about the oldest session since it is the one that triggered the requesting sending process.
				// And since we send all the events from only one session we must delete the sent events, the session of these events and all the uneeded sessions.
				GreeAnalyticsDBProxy.deleteEvents(this.eventsIds);

				
				// This section deletes the sesions that are no needed anymore.
				GreeAnalyticsDBProxy.cleanOrphanSessions(GreeAnalyticsCore.getInstance().getCurrentSessionId());
				state = STATE_OK; 
			}else{
				state = STATE_SERVER_FAILED; 
			}
			
		}else{
			Log.w("GreeAnalyticsRequest", "Request failed. Retries: " + this.serverErrors);
			// Incremented after logging, so the log shows the count before this failure; with
			// maximumRetries 3, the fourth failure makes it 4 and blocks sending.
			this.serverErrors++;
			state = STATE_SERVER_FAILED;
		}	

		return state;
	}

	/**
	 * Returns true only when the body is a JSON object whose errors value parses as an integer no
	 * greater than zero, such as {"errors":0}. A missing errors key, a non-numeric value or an
	 * unparsable body throws inside the try and counts as an error.
	 */
	private boolean noServerError(HttpEntity httpEntity){
		String response = null;
		boolean noErrors = false;		
		try {
			response = EntityUtils.toString(httpEntity);
			JSONObject jsonResponse = new JSONObject(response);
			Object errors = jsonResponse.get("errors");			
			if(errors != null && Integer.parseInt(errors.toString()) > 0) {
				StringBuffer errorMsg = new StringBuffer("There were errors processing sent data:");
				if(jsonResponse.get("error_details") != null){
					JSONArray msgs = jsonResponse.getJSONArray("error_details");
					for(int i=0;i<msgs.length();i++){	
						errorMsg.append("\n");
						errorMsg.append(msgs.get(i).toString());
					}
				}else{
					errorMsg.append(response);
				}
				Log.w("GreeAnalyticsRequest", errorMsg.toString());								
			}else{
				noErrors = true;
			}
			
		} catch (Exception e) {
			Log.w("GreeAnalyticsRequest", "Unable to parse response: " + response, e);
		}
		return noErrors;
	}

	/**
	 * A waitInterval of 0 or less waits with no timeout, until notify; with canBeAwake it does not
	 * wait while a wakeUp is pending.
	 */
	protected void waitFor(long waitInterval, boolean canBeAwake) throws InterruptedException {
		synchronized(objMutex){
			if(waitInterval <= 0){
				// A wakeUp since the last query of the send loop leaves newEvents set; those
				// events are read at once instead of waiting for a notify that already came.
				if(!canBeAwake || !this.newEvents){
					objMutex.wait();
				}
				this.canBeWakedUp = true;
			}else{
				objMutex.wait(waitInterval);
				this.canBeWakedUp = canBeAwake;
			}
		}
	}

	/**
	 * Returns {"payload": string, "token": hash}. The payload is the serialized object of keys,
	 * log data, nonce and timestamp; the token hashes that serialization with the game secret. As
	 * a side effect, getEvents replaces eventsIds, and the cursor must hold at least one row.
	 */
	protected JSONObject generateJson(Cursor eventsCursor) throws JSONException, NoSuchAlgorithmException, UnsupportedEncodingException {
		GreeAnalyticsCore core = GreeAnalyticsCore.getInstance();
		JSONObject JSON = new JSONObject();
		JSON.put("api_key", core.getApiKey());
		JSON.put("game_public_key", core.getGameKey());
		JSON.put("test", core.getTest());
		JSON.put("log_data", generateLogDataJson(eventsCursor));
		JSON.put("nonce", generateNonce());
		JSON.put("time_stamp", generateTimeStamp());
		
		JSONObject root = new JSONObject();
		root.put("payload", JSON.toString());
		root.put("token", generateToken(JSON, GreeAnalyticsCore.getInstance().getGameSecret()));
		return root;
	}

	private String generateTimeStamp() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		return sdf.format(new Date());
		
	}

	private String generateToken(JSONObject json, String gameSecret) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		// The hash input is the serialized payload with the secret appended directly, with no
		// separator.
		String hash = json.toString()+gameSecret;
		return Utils.SHA("SHA-256", hash);
	}

	private String generateNonce() {
		return Utils.generateNonce(64);
	}

	/**
	 * Starts from the common info, then copies every key of the stored session JSON over it, so a
	 * session key replaces a common key of the same name; the events array is added last.
	 */
	protected JSONObject generateLogDataJson(Cursor eventsCursor) throws JSONException {		
		JSONArray events = new JSONArray();
		String sessionId = getEvents(eventsCursor, events);
		
		JSONObject logData = new JSONObject(getCommonInfo());
		
		JSONObject sessionJson = getSessionInfo(sessionId);
		
		Iterator it = sessionJson.keys();
		while(it.hasNext()){
			String key = it.next().toString();				
			logData.put(key, sessionJson.get(key));
		}
		
		logData.put("events", events);
		
		return 	logData;
	}
	

	/**
	 * A session row for sessionId must exist. With none, moveToFirst fails and getString throws,
	 * which run counts as a fatal error. The finally block closes the cursor even when reading
	 * fails.
	 */
	protected JSONObject getSessionInfo(String sessionId) throws JSONException {
		Cursor s = GreeAnalyticsDBProxy.getSession(sessionId);
		int jsonIndex = s.getColumnIndex("session");
		// There should always be only 1 session in this cursor.
		String jsonInfo;
		try {
			s.moveToFirst();
			jsonInfo = s.getString(jsonIndex);
		} finally {
			s.close();
		}
		return new JSONObject(jsonInfo);
	}

	protected HashMap<String, Object> getCommonInfo() {
		return GreeAnalyticsCore.getCommonInfo();
	}

	/**
	 * The first row, in the priority-then-id order of getEvents, picks the session, and only rows
	 * of that session are added and their ids recorded. Rows (1,A),(2,B),(3,A) give events 1 and 3
	 * and leave 2 for the next round. An empty cursor makes the first getString throw.
	 */
	protected String getEvents(Cursor cursor, JSONArray events) throws JSONException {
		this.eventsIds = new ArrayList<Integer>();
		
		int idIndex = cursor.getColumnIndex("_id");
		int sessionIdIndex = cursor.getColumnIndex("session_id");
		int jsonIndex = cursor.getColumnIndex("jsonevent");
		
		cursor.moveToFirst();
		String firstSessionId = cursor.getString(sessionIdIndex);
		for(int i=0; i<cursor.getCount(); i++){
			cursor.moveToPosition(i);
			int id = cursor.getInt(idIndex);
			String sessionId = cursor.getString(sessionIdIndex);
			String json = cursor.getString(jsonIndex);
			
			if(firstSessionId.equals(sessionId)){				
				events.put(new JSONObject(json));
				this.eventsIds.add(id);
			}
		}
		
		return firstSessionId;
	}
	
	/**
	 * Takes minutes and stores milliseconds, so 10 becomes 600000.
	 */
	public static void setInterval(int interval) {
		GreeAnalyticsRequestThread.interval = interval*60*1000;
	}

	public static void setMaximumRetries(int maximumRetries) {
		GreeAnalyticsRequestThread.maximumRetries = maximumRetries;
	}
	
	public static int getInterval() {
		// The long division truncates before rounding, so 90000 ms reads back as 1 minute.
		return Math.round(GreeAnalyticsRequestThread.interval / 60000);
	}

	public static int getMaximumRetries() {
		return GreeAnalyticsRequestThread.maximumRetries;
	}

	public static String getAnalyticsUrl() {
		return GreeAnalyticsCore.getServerUrl();
	}
	
	public void setSendEnabled(boolean sendEnabled){
		this.sendEnabled = sendEnabled;
		this.wakeUp(); // Could had called and event while the Send was disabled so we must check for pending events.
	}
	
	/**
	 * Replaces the singleton without starting it; resetInstance clears it, so the next
	 * initInstance builds and starts a new thread.
	 */
	public static void setInstance(GreeAnalyticsRequestThread testInstance) {
		GreeAnalyticsRequestThread.instance = testInstance;
	}
	
	public static void resetInstance(){
		GreeAnalyticsRequestThread.instance = null;
	}
	
}
