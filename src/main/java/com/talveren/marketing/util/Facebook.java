/*
 * Reads an attribution id from a content provider at a fixed URI by querying one column and taking
 * its value from the first row.
 */
package com.talveren.marketing.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class Facebook
{
    private static final String ATTRIBUTION_ID_COLUMN_NAME = "aid";
    private static final String UriFbAttributionProvider = "content://com.facebook.katana.provider.AttributionIdProvider";
    private static final Uri ATTRIBUTION_ID_CONTENT_URI =   Uri.parse(UriFbAttributionProvider);

    public static String getAttributionId(Context context)
    {
        Cursor cursor = null;
        ContentResolver contentResolver = context.getContentResolver();
        // Returned only when the query or column read throws. A null cursor or an empty result
        // returns null instead.
        String facebookMobileCookie = "unsupported";

        try
        {
            String[] projection = {ATTRIBUTION_ID_COLUMN_NAME};
            
            cursor = contentResolver.query(
                ATTRIBUTION_ID_CONTENT_URI, 
                projection, 
                null, 
                null, 
                null);

            if (cursor == null || !cursor.moveToFirst())
            {
                return null;
            }
            facebookMobileCookie =
                cursor.getString(
                cursor.getColumnIndex(ATTRIBUTION_ID_COLUMN_NAME));
        }
        catch (Exception e)
        {
            Log.i("FB", "Failed to retreive Facebook Mobile Cookie with exception: " + e.getMessage() + " Type = " + e.getClass().getSimpleName());
        }
        finally
        {
            // The cursor is closed on every path, including the early return inside try, since
            // finally runs before that return completes.
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return facebookMobileCookie;
    }
}
