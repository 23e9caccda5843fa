package jp.talveren.marketing.data.sources;

import android.content.Context;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.talveren.marketing.util.DeviceIDFactory;
import com.talveren.marketing.util.Utils;

/**
 * Device values for the common infos: the ids of DeviceIDFactory, carrier, mac and ip from the
 * marketing Utils, the rest as MarketingController and GreeAnalyticsCore read them.
 */
public class Device extends DeviceIDFactory {

    public static String getCarrier(Context c) {
        return Utils.getCarrier(c);
    }

    public static String getMacAddress(Context c) {
        return Utils.getMacAddress(c);
    }

    public static String getLocalIpAddress() {
        return Utils.getLocalIpAddress();
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getSerial() {
        return Build.SERIAL;
    }

    public static String getPlatformVersion() {
        return Build.VERSION.SDK_INT + "";
    }

    public static String getGameName(Context c) {
        return c.getPackageName();
    }

    public static String bundleVersion(Context c) {
        return com.talveren.analytics.util.Utils.bundleVersion(c);
    }

    public static String getResolution(Context c) {
        Display display = ((WindowManager) c.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        return display.getWidth() + "x" + display.getHeight();
    }
}
