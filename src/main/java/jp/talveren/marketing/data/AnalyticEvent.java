/*
 * Represents one analytics event, built either live from a session and a parameter map or reloaded
 * from a database cursor. Live construction copies the map, lifts "_type" to the top level and
 * nests the rest under "_data", together with a time delta and a per-install sequence number. It
 * also snapshots the session's fields. toContentValues adds the session id and that snapshot to
 * the base columns, so the cursor constructor can restore them.
 */
package jp.talveren.marketing.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import jp.talveren.marketing.Config;
import jp.talveren.marketing.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticEvent extends Event {
    private static final String TAG = AnalyticEvent.class.getCanonicalName();

    public String mSessionId;
    public ContentData mSessionInfo;

    public AnalyticEvent(Context context, SessionInfo session, Map<String, Object> param) {
        mUrl = Config.ANALYTICS_URL;
        mSessionId = session.mSessionId;
        long now = Calendar.getInstance().getTimeInMillis();

        // The event date is the session start, not now; the offset goes in _time_delta. For
        // example, a start of 1000 and now of 4500 gives 3500.
        mDate = session.mStartTime;
        // removing _type and put it at highest level
        param = new HashMap<String, Object>(param);
        String eventType = (String) param.remove("_type");

        ContentData data = new ContentData();
        data.putAll(param);
        mSessionInfo = new ContentData();
        mSessionInfo.putAll(session.getSessionInfo());
        // create json object

        mContent.put("_type", eventType, "");
        mContent.put("_data", data.mData);
        mContent.put("_time_delta", now - session.mStartTime);
        // Each call increments and commits the stored counter, so every event constructed uses up
        // one number.
        mContent.put("_seq", session.getSequenceNumber(context));
        Logger.v(TAG, "Creating event :" + this.toString());
    }

    /**
     * Only the session fields are restored here; Event.LoadEvent fills url, id, date, retries and
     * content after this returns. A malformed session_info column leaves an empty snapshot.
     */
    public AnalyticEvent(Cursor c) {

        mSessionId = c.getString(c.getColumnIndex("session_id"));
        mSessionInfo = new ContentData();
        try {
            mSessionInfo.putAll(new JSONObject(c.getString(c.getColumnIndex("session_info"))));
        } catch (JSONException e) {
            Logger.ex(TAG, "Retriving session info", e);
        }
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("session_id", mSessionId);
        values.put("session_info", mSessionInfo.toString());
        return values;
    }

    @Override
    public String toString() {
        return super.toString() + ",mSessionId=" + mSessionId + ", sessionData="
                + mSessionInfo.toString();
    }
}
