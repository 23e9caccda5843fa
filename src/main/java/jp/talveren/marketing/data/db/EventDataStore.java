package jp.talveren.marketing.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import jp.talveren.marketing.data.Event;

/**
 * DataStore over the analytics table of DBProvider.
 */
public class EventDataStore implements DataStore {

    private static final String TABLE = "analytics";

    public EventDataStore(Context context) {
        DBProvider.initInstance(context);
    }

    @Override
    public void putData(Event event) {
        DBProvider.getInstance().insert(event.toContentValues(), TABLE);
    }

    @Override
    public int getCount() {
        return DBProvider.getInstance().getCount();
    }

    @Override
    public void removeAll() {
        DBProvider.getInstance().deleteAll(TABLE);
    }

    @Override
    public List<Event> getData() {
        List<Event> events = new ArrayList<Event>();
        Cursor c = DBProvider.getInstance().query(null, null, null, null, "_id ASC", TABLE);
        while (c.moveToNext()) {
            Event e = Event.LoadEvent(c);
            if (e != null) {
                events.add(e);
            }
        }
        c.close();
        return events;
    }

    @Override
    public void remove(Event event) {
        DBProvider.getInstance().delete(String.valueOf(event.mLocalId), null, null, TABLE);
    }

    @Override
    public void updateRetryCount(Event event) {
        ContentValues values = new ContentValues();
        values.put("retryCount", event.mTotalRetryCount);
        DBProvider.getInstance().update(String.valueOf(event.mLocalId), values, null, null, TABLE);
    }
}
