// Stand-in for Google Play Services' advertising id client: no Play Services here, so no id is
// available until a test gives one with setInfo.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisingIdClient {

    private static volatile Info sInfo;

    public static class Info {
        private final String mId;
        private final boolean mLimitAdTracking;

        public Info(String id, boolean limitAdTracking) {
            mId = id;
            mLimitAdTracking = limitAdTracking;
        }

        public String getId() {
            return mId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return mLimitAdTracking;
        }
    }

    /** For tests: the info to give, or null for none. */
    public static void setInfo(Info info) {
        sInfo = info;
    }

    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        // Works on any thread, unlike Play Services, whose call throws IllegalStateException on
        // the main thread.
        Info info = sInfo;
        if (info == null) {
            // 1: service missing
            throw new GooglePlayServicesNotAvailableException(1);
        }
        return info;
    }
}
