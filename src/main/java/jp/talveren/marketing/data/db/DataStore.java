package jp.talveren.marketing.data.db;

import java.util.List;

import jp.talveren.marketing.data.Event;

/**
 * Events stored until the sync sends them.
 */
public interface DataStore {

    void putData(Event event);

    int getCount();

    void removeAll();

    /** Stored events, oldest first. */
    List<Event> getData();

    void remove(Event event);

    /** Stores the event's mTotalRetryCount. */
    void updateRetryCount(Event event);
}
