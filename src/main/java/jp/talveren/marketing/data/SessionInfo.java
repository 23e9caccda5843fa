/*
 * Tracks an app session whose id, start time and close time are kept in a private preferences
 * file, along with a persisted map of session-scoped fields. open reuses the stored session only
 * when an id and a close time exist and the gap since closing is below
 * config.sessionTimeOutMillis; otherwise it starts a new one. The static close only stamps the
 * close time, which the next open uses to measure that gap. getSequenceNumber keeps a counter in
 * the same preferences file.
 */
package jp.talveren.marketing.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import jp.talveren.marketing.Config;
import jp.talveren.marketing.data.sharedpreferences.AsyncSharedPreferences;
import jp.talveren.marketing.data.sharedpreferences.SharedPreferenceContentData;
import jp.talveren.marketing.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionInfo {

    private static final String TAG = SessionInfo.class.getCanonicalName();
    private static final String GREE_ANALYTICS_SEQUENCE = "sequence";
    private static final String GREE_ANALYTICS_SESSION = "GreeAnalyticsSession";

    private final Config mConfig;
    /**
     * This field is public and is read directly by AnalyticEvent when building events.
     */
    public String mSessionId;

    /**
     * Held in milliseconds; a reused session keeps its original start.
     */
    public long mStartTime;
    private final SharedPreferenceContentData mSessionInfo;

    public SessionInfo(Context c, Config config) {
        mConfig = config;
        mSessionInfo = new SharedPreferenceContentData(GREE_ANALYTICS_SESSION, GREE_ANALYTICS_SESSION);
    }

    /**
     * Opens a new session, or reuses the existing one if it hasn't expired.
     *
     * @param c
     */
    public void open(Context c) {
        long now = Calendar.getInstance().getTimeInMillis();
        AsyncSharedPreferences prefs = new AsyncSharedPreferences(c, GREE_ANALYTICS_SESSION,
                Context.MODE_PRIVATE);
        String sessionId = prefs.getString("sessionId", null);
        long sessionStartTime = prefs.getLong("sessionStartTime", -1);
        long sessionCloseTime = prefs.getLong("sessionCloseTime", -1);
        // For example, with a close at 10000, an open at 40000 and a 30000 timeout, the gap of
        // 30000 is at least the timeout, so a new session starts. A stored id with no close time
        // also starts a new session, because saveSession removes the close time and close() was
        // never called.
        if (sessionId == null || sessionCloseTime == -1 || sessionHasExpired(now, sessionCloseTime)) {
            mSessionId = UUID.randomUUID().toString();
            this.mStartTime = now;
            // Session fields are wiped before the save, so a new session begins with an empty
            // field map.
            mSessionInfo.delete(c);
            saveSession(c);
            Logger.v(TAG, "New session " + mSessionId);
        } else {
            // A reused session reloads its fields; the load result is ignored.
            mSessionInfo.load(c);
            this.mSessionId = sessionId;
            this.mStartTime = sessionStartTime;
            Logger.v(TAG, "Reopening session " + mSessionId);
        }
    }

    /**
     * This method is static and synchronized on the class, so it needs no instance. It only writes
     * the close time.
     */
    public static synchronized void close(Context context) {
        Logger.v(TAG, "Closing session");
        Date time = Calendar.getInstance().getTime();
        AsyncSharedPreferences prefs = new AsyncSharedPreferences(context, GREE_ANALYTICS_SESSION,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong("sessionCloseTime", time.getTime());
        edit.commit();
    }

    /**
     * @param stopTime
     *            Time the session was stopped.
     * @return True if session timeout was reached, false if not (or if session
     *         hasn't been closed yet).
     */
    private boolean sessionHasExpired(long now, long stopTime) {
        // A stopTime that is not positive is treated as never closed; open has already handled -1
        // before this check.
        if (stopTime > 0) {
            Logger.v(TAG, "sessionHasExpired?" + (now - stopTime) + ">="
                    + "?" + mConfig.sessionTimeOutMillis);
            return (now - stopTime) >= mConfig.sessionTimeOutMillis;
        }
        return false;
    }

    private void saveSession(Context context) {
        AsyncSharedPreferences prefs = new AsyncSharedPreferences(context, GREE_ANALYTICS_SESSION,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("sessionId", mSessionId);
        edit.putLong("sessionStartTime", mStartTime);
        // Removing the close time marks the session as live; open treats its absence as a reason
        // to start a new session.
        edit.remove("sessionCloseTime");
        edit.commit();
        mSessionInfo.save(context);
    }

    /**
     * Reads, increments and commits the counter, so the first call returns 1. A null context
     * returns 0 without touching storage.
     */
    public long getSequenceNumber(Context context) {
        Long next = 0L;
        if (context != null) {
            AsyncSharedPreferences prefs = new AsyncSharedPreferences(context,
                    GREE_ANALYTICS_SESSION, Context.MODE_PRIVATE);
            next = prefs.getLong(GREE_ANALYTICS_SEQUENCE, 0);
            next++;
            SharedPreferences.Editor e = prefs.edit();
            e.putLong(GREE_ANALYTICS_SEQUENCE, next);
            e.commit();
        }
        return next;
    }

    public void addToSessionInfo(Context context, Map<String, Object> param) {
        mSessionInfo.putAll(param);
        saveSession(context);
    }

    public void clearInfo(Context context) {
        // Memory is cleared as well as storage, so getSessionInfo returns an empty object until
        // new fields are added.
        mSessionInfo.mData = new JSONObject();
        mSessionInfo.delete(context);
    }

    public JSONObject getSessionInfo() {
        JSONObject sessionInfo = null;
        try {
            // Copies the data through a string round trip, so callers cannot modify the stored
            // map. Null is returned only if parsing fails.
            sessionInfo = new JSONObject(mSessionInfo.mData.toString());
        } catch (JSONException e) {
            // ignored; null is returned
        }
        return sessionInfo;
    }
}
