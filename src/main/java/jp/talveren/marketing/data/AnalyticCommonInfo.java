/*
 * Keeps a persisted set of device and app fields that is merged into analytics payloads. The
 * constructor loads the stored set and generates it from device queries only when loading reports
 * failure. It then refreshes the three identifier fields on every construction, according to
 * config.useAndroidID. addToCommonInfo merges any map and updateCommonInfo merges only whitelisted
 * keys, and both save afterwards. clearInfo deletes the stored set and rebuilds it from scratch.
 */
package jp.talveren.marketing.data;

import android.content.Context;

import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import jp.talveren.marketing.Config;
import jp.talveren.marketing.data.sharedpreferences.SharedPreferenceContentData;
import jp.talveren.marketing.data.sources.Device;
import jp.talveren.marketing.utils.Logger;

import org.json.JSONObject;

public class AnalyticCommonInfo {
    private static final String TAG = AnalyticCommonInfo.class.getCanonicalName();
    private static final String GREE_ANALYTICS_COMMON_DATA = "GreeAnalyticsCommonData";
    /**
     * updateCommonInfo accepts only these keys and silently drops entries under any other key.
     */
    public static final String[] filteredEvents = { "player_id", "google_advertiser_id" };
    private SharedPreferenceContentData mCommonInfo;

    public AnalyticCommonInfo(Context c, Config config) {
        init(c, config, false);
    }

    private void init(Context c, Config config, boolean forceReset) {
        // A new store is created on every init, so after clearInfo any fields held only in memory
        // are dropped rather than carried over.
        mCommonInfo = new SharedPreferenceContentData(GREE_ANALYTICS_COMMON_DATA,
                "v2.1-79");
        // forceReset skips the load entirely, so fields are regenerated whatever the store still
        // holds.
        if (forceReset || !mCommonInfo.load(c)) {
            generateCommonInfo(c);
        }
        // The identifier fields are rewritten on each construction but not saved here, so they
        // reach storage only when a later save runs. A null androidid becomes "", while a null
        // imei or mac becomes "0". When the option is off, all three keys are kept but blanked.
        if (config.useAndroidID) {
            mCommonInfo.put("androidid", Device.getDeviceIdSecure(c), "");
            mCommonInfo.put("imei", Device.getDeviceIdTelephony(c), "0");
            mCommonInfo.put("mac", Device.getMacAddress(c), "0");
        } else {
            mCommonInfo.put("androidid", "");
            mCommonInfo.put("imei", "");
            mCommonInfo.put("mac", "");
        }
    }

    private void generateCommonInfo(Context c) {
        Device.initialize(c);
        mCommonInfo.put("udid", Device.getDeviceUuid().toString());
        mCommonInfo.put("player_id", "");
        mCommonInfo.put("device", Device.getDeviceModel());
        mCommonInfo.put("resolution", Device.getResolution(c));
        mCommonInfo.put("carrier", Device.getCarrier(c));
        mCommonInfo.put("game", Device.getGameName(c));
        mCommonInfo.put("game_version", Device.bundleVersion(c));
        mCommonInfo.put("os_version", Device.getReleaseVersion());
        mCommonInfo.put("orig_country", Locale.getDefault().getCountry());
        // This is captured once at generation, so a reloaded set keeps its original timestamp.
        mCommonInfo.put("datetime_stamp", Calendar.getInstance().getTimeInMillis());
        mCommonInfo.put("timezone", TimeZone.getDefault().getDisplayName());
        mCommonInfo.put("os", "android");
        mCommonInfo.put("sdk", "v2.1-79");
    }

    public void addToCommonInfo(Context c, Map<String, Object> param) {
        mCommonInfo.putAll(param);
        mCommonInfo.save(c);
    }

    /**
     * Each entry is checked against filteredEvents. For example, {player_id: "p1", level: 3}
     * stores only player_id and saves once. A map with no whitelisted key writes nothing to
     * storage.
     */
    public void updateCommonInfo(Context c, Map<String, Object> param) {
        boolean saveCommonInfo = false;
        for (Map.Entry<String, Object> entry : param.entrySet()) {
            for (String k : filteredEvents) {
                if (k.equals(entry.getKey())) {
                    Logger.v(TAG, "Adding to commonInfo : " + entry.getKey() + "=" + entry.getValue());
                    mCommonInfo.put(entry.getKey(), entry.getValue());
                    saveCommonInfo = true;
                }
            }
        }
        if (saveCommonInfo) {
            mCommonInfo.save(c);
        }
    }

    public void addCommonInfoToJson(JSONObject json) {
        mCommonInfo.addToJsonObject(json);
    }

    /**
     * The delete runs before init, so the regenerated fields are written over an empty store by
     * the final save.
     */
    public void clearInfo(Context c, Config config) {
        mCommonInfo.delete(c);
        init(c, config, true);
        mCommonInfo.save(c);
    }
}
