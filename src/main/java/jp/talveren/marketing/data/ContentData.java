/*
 * Wraps a JSONObject as a mutable key-value store that substitutes defaults for nulls. Every put
 * path goes through the three-argument put, which rejects null or empty keys and stores the given
 * default in place of a null value. putAll copies in from a map or a JSONObject, and
 * addToJsonObject copies entries out into another object, overwriting keys of the same name.
 */
package jp.talveren.marketing.data;

import java.util.Iterator;
import java.util.Map;

import jp.talveren.marketing.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentData {
    private static final String TAG = ContentData.class.getCanonicalName();

    /**
     * This field is public and mutable; other classes read it directly and some replace it
     * outright.
     */
    public JSONObject mData = new JSONObject();

    public void putAll(JSONObject jsonObject) {
        Logger.i(
                TAG,
                "Loading :"
                        + jsonObject.toString());
        Iterator<?> it = jsonObject.keys();

        while (it.hasNext()) {
            try {
                String key = it.next().toString();
                Object value = jsonObject.get(key);
                put(key, value, JSONObject.NULL);
                Logger.i(TAG, "Adding :" + key + "=" + value);
            } catch (JSONException e) {
                Logger.ex(TAG, "JSONException ",e);
            }
        }
    }

    public boolean put(String key, Object value) {
        return put(key, value, JSONObject.NULL);
    }

    /**
     * Returns false only for a null or empty key. It still returns true when JSONObject.put
     * throws, for example on a non-finite double, in which case nothing is stored. For example,
     * put("k", null, "0") stores "0".
     */
    public boolean put(String key, Object value, Object defaultIfnull) {
        if (key == null || key.length() == 0) {
            return false;
        }
        try {
            if (value != null) {
                mData.put(key, value);
            } else {
                mData.put(key, defaultIfnull);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    public ContentData putAll(Map<String, Object> param) {
        for (Map.Entry<String, Object> entry : param.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
        return this;
    }

    /**
     * A null dest is returned unchanged. A failure on one key is logged and skipped, so the
     * remaining keys are still copied.
     */
    public JSONObject addToJsonObject(JSONObject dest) {
        if (dest != null) {
            Iterator<?> it = mData.keys();
            while (it.hasNext()) {
                try {
                    String key = it.next().toString();
                    Object value = mData.get(key);
                    dest.put(key, value);
                    Logger.i(TAG, "Adding :" + key + "=" + value);
                } catch (JSONException e) {
                    Logger.ex(TAG, "JSONException ",e);
                }
            }
        }
        return dest;
    }

    @Override
    public String toString() {
        return mData.toString();
    }
}
