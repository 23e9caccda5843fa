/*
 * Base type for queued events stored as database rows; the url column decides which subclass a row
 * becomes on reload. LoadEvent reads the url first, builds an AnalyticEvent when it equals
 * Config.ANALYTICS_URL and a MarketingEvent otherwise, then fills the shared columns and parses
 * jsonevent into mContent. toContentValues writes those same columns back.
 */
package jp.talveren.marketing.data;

import android.content.ContentValues;
import android.database.Cursor;

import jp.talveren.marketing.Config;
import jp.talveren.marketing.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Event {
    private static final String TAG = Event.class.getCanonicalName();

    /**
     * -1 means the event was not loaded from a row; LoadEvent replaces it with _id, and
     * toContentValues never writes it.
     */
    public int mLocalId = -1;
    public String mUrl;
    public int mTotalRetryCount;
    public long mDate;
    protected ContentData mContent = new ContentData();

    public static Event LoadEvent(Cursor c) {
        Event e;
        String url;
        try {
            url = c.getString(c.getColumnIndex("url"));
        } catch (Exception ex) {
            Logger.ex(TAG, "Could not retrieve event from cursor", ex);
            // Null is returned only when the url column cannot be read.
            return null;
        }
        if (Config.ANALYTICS_URL.equals(url)) {
            e = new AnalyticEvent(c);
        } else {
            e = new MarketingEvent(c);
        }
        e.mUrl = url;
        e.mLocalId = c.getInt(c.getColumnIndex("_id"));
        e.mDate = c.getLong(c.getColumnIndex("date"));
        e.mTotalRetryCount = c.getInt(c.getColumnIndex("retryCount"));
        try {
            String eventString = c.getString(c.getColumnIndex("jsonevent"));
            // Bad JSON leaves the content empty, but the event is still returned.
            e.mContent.putAll(new JSONObject(eventString));
        } catch (JSONException e1) {
            Logger.ex(TAG, "Failed to load event from database :", e1);
        }
        return e;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        values.put("url", mUrl);
        values.put("date", mDate);
        values.put("retryCount", mTotalRetryCount);
        values.put("jsonevent", mContent.toString());
        return values;
    }

    public JSONObject toJSONObject() {
        // Returns the live object, not a copy, so changes made by the caller alter the event's
        // content.
        return mContent.mData;
    }

    @Override
    public String toString() {
        return "EVENT :mUrl=" +mUrl +",mLocalId=" +mLocalId +",mTotalRetryCount=" +mTotalRetryCount +",mDate="+mDate+"," +mContent.toString();
    }
}
