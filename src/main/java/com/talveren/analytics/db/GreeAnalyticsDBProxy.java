/*
 * Wraps the provider with calls tied to the event and session tables: storing events and sessions,
 * reading them in the order the uploader relies on, and deleting what has been sent. Every call
 * goes through GreeAnalyticsDBProvider.getInstance(), so a provider must be initialized first.
 * addEvent also needs the request thread singleton to exist, since it wakes that thread after each
 * insert.
 */
package com.talveren.analytics.db;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;

import com.talveren.analytics.GreeAnalyticsRequestThread;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GreeAnalyticsDBProxy {
	public static void initDatabase(Activity activity) {
		GreeAnalyticsDBProvider.initInstance(activity);
	}

	public static void addEvent(long time, String sessionId, JSONObject jEvent) throws JSONException {
		ContentValues initialValues = new ContentValues();
		initialValues.put("date", String.valueOf(time));
		initialValues.put("session_id", sessionId);
		// Every event gets priority 50, so under priority DESC, _id ASC the rows come out in _id
		// order.
		initialValues.put("priority", 50);
		initialValues.put("jsonevent", jEvent.toString());
		GreeAnalyticsDBProvider.getInstance().insert(initialValues, "event");
		// Called only after insert returns, so the uploader's next read already sees this row.
		GreeAnalyticsRequestThread.getInstance().wakeUp();
	}

	public static void addSession(long time, String sessionId, JSONObject jSession) throws JSONException {
		ContentValues initialValues = new ContentValues();
		initialValues.put("date", String.valueOf(time));
		initialValues.put("session_id", sessionId);
		initialValues.put("session", jSession.toString());
		GreeAnalyticsDBProvider.getInstance().insert(initialValues, "session");
	}

	public static void updateSession(String sessionId, JSONObject jSession) throws JSONException {
		ContentValues values = new ContentValues();
		values.put("session", jSession.toString());

		String where = "session_id=?";
		String[] whereArgs = { sessionId };
		// Updates every session row with this session_id; nothing is inserted when no row matches.
		GreeAnalyticsDBProvider.getInstance().update(null, values, where, whereArgs, "session");
	}

	public static Cursor getEvents() {
		String id = null;
		String[] whereArgs = null;
		String where = null;

		// This order decides which session the uploader sends first: the session of the top row.
		String sort = "priority DESC, _id ASC";
		return GreeAnalyticsDBProvider.getInstance().query(id, GreeAnalyticsDBConstants.Event.EVENT_PROJECTION, where, whereArgs, sort, "event");
	}

	public static Cursor getSessions() {
		String id = null;
		String[] whereArgs = null;
		String where = null;

		String sort = "date ASC";
		return GreeAnalyticsDBProvider.getInstance().query(id, GreeAnalyticsDBConstants.Session.SESSION_PROJECTION, where, whereArgs, sort, "session");
	}

	public static Cursor getSession(String sessionId) {
		String id = null;
		String[] whereArgs = { sessionId };
		String where = "session_id=?";

		String sort = "date ASC";
		return GreeAnalyticsDBProvider.getInstance().query(id, GreeAnalyticsDBConstants.Session.SESSION_PROJECTION, where, whereArgs, sort, "session");
	}

	public static Cursor getEventSessionIds() {
		String id = null;
		String[] whereArgs = null;
		String where = null;

		String sort = "priority DESC, _id ASC";
		// Same order as getEvents, with one session_id per event row and duplicates kept.
		return GreeAnalyticsDBProvider.getInstance().query(id, new String[]{"session_id"}, where, whereArgs, sort, "event");
	}
	
	public static void deleteEvents(ArrayList<Integer> eventsIds) {
		// One placeholder per id: ids [4,7] give "_ID IN(?,?)" with args {"4","7"}; SQLite column
		// names ignore case, so _ID matches _id. An empty list makes setLength(-1) throw, so at
		// least one id is required.
		String[] whereArgs = new String[eventsIds.size()];

		StringBuffer params = new StringBuffer();
		
		for (int i = 0; i < eventsIds.size(); i++) {
			params.append("?,");
			whereArgs[i] = String.valueOf(eventsIds.get(i));
		}
		params.setLength(params.length() - 1);

		String where = "_ID IN(" + params.toString() + ")";

		String id = null;
		GreeAnalyticsDBProvider.getInstance().delete(id, where, whereArgs, "event");
	}
	
	public static void deleteEvent(int eventId){
		GreeAnalyticsDBProvider.getInstance().delete(String.valueOf(eventId), null, null, "event");
	}
	
	/**
	 * Deletes every session row whose id is neither used by a remaining event nor the current
	 * session; events in A, A and B with current C bind {A, A, B, C} into NOT IN(?,?,?,?), so a
	 * stored session D is removed.
	 */
	public static void cleanOrphanSessions(String currentSessionId) {
		Cursor events = getEventSessionIds();

		// The extra last slot is kept for the current session id.
		String[] whereArgs = new String[events.getCount()+1];
		for(int i=0;i<whereArgs.length-1;i++){
			events.moveToPosition(i);
			whereArgs[i] = events.getString(0);
		}
		events.close();

		StringBuffer params = new StringBuffer();
		 
		 for(int i=0;i<whereArgs.length-1;i++){
			 params.append("?,");
		 }
		 params.append("?");
		 // After a session ends the current id is null; bound as SQL NULL it would make NOT IN match no row.
		 whereArgs[whereArgs.length-1]= String.valueOf(currentSessionId);

   		String where = "session_id NOT IN(" + params + ")";
    
		String id = null;
		GreeAnalyticsDBProvider.getInstance().delete(id, where, whereArgs, "session");
	}
	
}
