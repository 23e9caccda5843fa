/*
 * Stores the content of this object as one JSON string under a single key in a named private
 * preferences file, and reads it back. `save` writes the current content, `load` hands the stored
 * entries to `putAll`, and `delete` removes the key.
 */
package jp.talveren.marketing.data.sharedpreferences;

import android.content.Context;
import android.content.SharedPreferences;

import jp.talveren.marketing.data.ContentData;
import jp.talveren.marketing.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Content data which is stored in the shared preferences.
 */
public class SharedPreferenceContentData extends ContentData {
    
    
    private static final String TAG = SharedPreferenceContentData.class.getCanonicalName();
    private final String mFileName;
    private final String mName;

    /**
     * @param fileName file name for Shared Preference
     * @param name name with which we are going to store the data
     */
    public SharedPreferenceContentData(String fileName, String name) {
        this.mFileName = fileName; 
        this.mName = name; 
    }
    
    public void save(Context context) {
        SharedPreferences.Editor editor = new AsyncSharedPreferences(context, mFileName, Context.MODE_PRIVATE).edit();
        String json = super.toString();
        Logger.i(TAG, "Saving info :" + json);
        editor.putString(mName, json);
        // The boolean result of commit is ignored, so a failed write is not reported.
        editor.commit();
    }

    public boolean load(Context context) {
        boolean result = false;
        SharedPreferences pref = new AsyncSharedPreferences(context, mFileName, Context.MODE_PRIVATE);
        // Returns false when nothing is stored under the key or the text is not valid JSON;
        // otherwise the parsed object goes to `putAll`.
        String json = pref.getString(mName, null);
        if (json != null) {
            try {
                Logger.i(TAG, "Retrieved info :" + json);
                putAll(new JSONObject(json));
                result = true;
            } catch (JSONException e) {
                //Do nothing. result is false.
            }
        }
        return result;
    }

    public void delete(Context context) {
        SharedPreferences.Editor editor = 
                new AsyncSharedPreferences(context, mFileName, Context.MODE_PRIVATE).edit();
        // The current content is built only for the log line; removal affects the stored copy, not
        // this object.
        String json = super.toString();
        Logger.i(TAG, "deleting info :" + json);
        editor.remove(mName);
        editor.commit();
    }
}
