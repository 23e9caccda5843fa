/*
 * Keeps persisted device, locale and attribution fields for marketing requests, stored under a
 * preferences name separate from the analytics set. The constructor loads the stored set and
 * generates it from device queries only when loading reports failure. On every construction it
 * then refreshes, in memory, the Facebook attribution id, the Google advertising id and the three
 * identifier fields. addToCommonInfo merges and saves any map, while updateCommonInfo saves only
 * whitelisted keys. Unlike the analytics set, it has no method to clear or regenerate the stored
 * data.
 */
package jp.talveren.marketing.data;

import android.content.Context;

import com.talveren.marketing.util.Facebook;

import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import jp.talveren.marketing.Config;
import jp.talveren.marketing.data.sharedpreferences.SharedPreferenceContentData;
import jp.talveren.marketing.data.sources.Device;
import jp.talveren.marketing.data.sources.GoogleAdsId;
import jp.talveren.marketing.utils.Logger;

import org.json.JSONObject;

public class MarketingCommonInfo {
    private static final String TAG = MarketingCommonInfo.class.getCanonicalName();
    /**
     * updateCommonInfo copies only these keys and silently drops entries under any other key.
     */
    public static final String[] filteredEvents = { "player_id", "referrer",
            "gree_device_id",
            "google_advertiser_id", "is_app_first_run"
    };
    private static final String MARKETING_DATA = "GreeAnalyticsMarketingData";
    /**
     * Because the field is final, one store lives for the object's whole lifetime.
     */
    private final SharedPreferenceContentData mCommonInfo = new SharedPreferenceContentData(
            MARKETING_DATA, MARKETING_DATA);

    public MarketingCommonInfo(Context c, Config config) {
        if (!mCommonInfo.load(c)) {
            generateCommonInfo(c);
        }
        // An id that is absent is stored as JSONObject.NULL, so the key still appears in JSON
        // output with a null value instead of being omitted.
        String fb_attribution_id = new Facebook().getAttributionId(c);
        if (fb_attribution_id != null) {
            mCommonInfo.put("fb_attribution_id", fb_attribution_id);
        } else {
            mCommonInfo.put("fb_attribution_id", JSONObject.NULL);
        }

        String googleAdvertiserId = new GoogleAdsId().getAdvertisingId(c);
        if (googleAdvertiserId != null) {
            mCommonInfo.put("google_advertiser_id", googleAdvertiserId);
        } else {
            mCommonInfo.put("google_advertiser_id", JSONObject.NULL);
        }
        // Uses the same default scheme as the analytics set: a null androidid becomes "", a null
        // imei or mac becomes "0", and turning the option off blanks all three. None of these
        // refreshed values is saved here.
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
        // Placeholders are set to JSONObject.NULL, so these keys exist in output until
        // updateCommonInfo fills them through the whitelist.
        mCommonInfo.put("player_id", JSONObject.NULL);
        // The local IP is captured only at generation, so a reloaded set keeps the old address.
        mCommonInfo.put("ip", Device.getLocalIpAddress(), JSONObject.NULL);
        mCommonInfo.put("oem", Device.getManufacturer());
        mCommonInfo.put("referrer", JSONObject.NULL);
        mCommonInfo.put("device_type", Device.getDeviceModel());
        mCommonInfo.put("serial", Device.getSerial());
        mCommonInfo.put("carrier", Device.getCarrier(c));
        mCommonInfo.put("packagename", c.getPackageName());
        mCommonInfo.put("gree_device_id", JSONObject.NULL);
        mCommonInfo.put("platformversion", Device.getPlatformVersion());
        // os_version is prefixed with "android" here, unlike the analytics set, which stores the
        // bare release string.
        mCommonInfo.put("os_version", "android" + Device.getReleaseVersion());
        mCommonInfo.put("orig_country", Locale.getDefault().getCountry());
        mCommonInfo.put("language", Locale.getDefault().getLanguage());
        mCommonInfo.put("timezone", TimeZone.getDefault().getDisplayName());
        mCommonInfo.put("sdk_os", "android");
        mCommonInfo.put("resolution", Device.getResolution(c));
        mCommonInfo.put("client_version", "v2.1-79");
    }

    public void addToCommonInfo(Context c, Map<String, Object> param) {
        mCommonInfo.putAll(param);
        mCommonInfo.save(c);
    }

    /**
     * For example, {referrer: "r", foo: 1} stores only referrer and saves once. An empty map, or
     * one with no whitelisted key, causes no save.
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

}
