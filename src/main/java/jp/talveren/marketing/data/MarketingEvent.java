package jp.talveren.marketing.data;

import android.content.Context;
import android.database.Cursor;

import java.util.Calendar;

import jp.talveren.marketing.Config;

/**
 * An event for Config.MARKETING_URL; MarketingRequest adds the marketing common info when it is sent.
 */
public class MarketingEvent extends Event {

    public MarketingEvent(Context context) {
        mUrl = Config.MARKETING_URL;
        mDate = Calendar.getInstance().getTimeInMillis();
    }

    /**
     * LoadEvent fills in the url, id, date, retry count and content.
     */
    public MarketingEvent(Cursor c) {
    }
}
