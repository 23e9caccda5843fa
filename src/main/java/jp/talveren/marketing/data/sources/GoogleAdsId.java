package jp.talveren.marketing.data.sources;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import jp.talveren.marketing.utils.Logger;

public class GoogleAdsId {

    private static final String TAG = GoogleAdsId.class.getCanonicalName();

    /**
     * Blocking. The advertising id, or null when Play Services cannot give one.
     */
    public String getAdvertisingId(Context c) {
        try {
            return AdvertisingIdClient.getAdvertisingIdInfo(c).getId();
        } catch (Exception e) {
            Logger.w(TAG, "No advertising id: " + e);
            return null;
        }
    }
}
