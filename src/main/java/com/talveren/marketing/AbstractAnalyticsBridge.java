package com.talveren.marketing;

import android.content.Context;

import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses must supply runConversionTrack and may override init to read their settings from
 * properties.
 */
public abstract class AbstractAnalyticsBridge {

    public AbstractAnalyticsBridge() {}

    /**
     * Starts false, and nothing in this class sets it.
     */
    protected boolean serviceToggle = false;

    private static final String DATE_SUFFIX = "_DATE";
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

    protected void init(Context ctx, JSONObject properties) throws JSONException {
        // default method is left to be overwritten and implemented if needed by children classes
    }

    protected abstract void runConversionTrack(Context ctx);

}
