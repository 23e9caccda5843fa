/*
 * Tests the static iglHelper device utilities and ImageItem under Robolectric, using a
 * DawnActivity that is built and idled before every test. Each test sets Android state through
 * Robolectric shadows or through files in the activity's files directory, then asserts what the
 * helpers return. The shadows cover the clipboard, ActivityManager memory info,
 * ConnectivityManager, Build fields, Settings.Secure and external storage. The iglHelper calls
 * take no context, yet they see the state planted through this activity, so start() must build it
 * before any call.
 */
package com.evrevel.igl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.evrevel.dawn.DawnActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceHelpersTest {
    /**
     * The activity under test, rebuilt for every test. Its files directory, system services and
     * application info are where each test plants the state the helpers read.
     */
    private DawnActivity a;

    @Before
    public void start() {
        a = Robolectric.buildActivity(DawnActivity.class).setup().get();
        // Drains the tasks queued on the main looper during setup, so they do not run in the
        // middle of a test's assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes the text as UTF-8 into the activity's files directory, replacing any earlier file of
     * that name, and returns the file so a test can pass its path to a helper.
     */
    private File write(String name, String text) throws Exception {
        File f = new File(a.getFilesDir(), name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    // the clipboard gives back the text set; an empty one gives "".
    @Test
    public void clipboard() {
        // Nothing has been copied yet, so the clipboard reports no text and the getter returns the
        // empty string, not null.
        assertFalse(iglHelper.clipboardHasText());
        assertEquals("", iglHelper.clipboardGetText());
        iglHelper.clipboardSetText("copy me");
        // The looper is drained before reading back, so the test does not assume the set call
        // takes effect synchronously.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(iglHelper.clipboardHasText());
        assertEquals("copy me", iglHelper.clipboardGetText());
    }

    // file hashes and sizes, memory, performance class (GPU name from the run), instruction set.
    @Test
    public void filesMemoryAndPerformance() throws Exception {
        // Each file holds three bytes, so getFileSize below reports 3 for the file holding "abc".
        String abc = write("a", "abc").getPath(), def = write("b", "def").getPath();
        assertEquals("900150983cd24fb0d6963f7d28e17f72", iglHelper.getMd5OfFile(abc));
        // The list variant returns one digest for the whole array, not one per file.
        assertEquals("e80b5017098950fc58aad83c8c14978e", iglHelper.getMd5OfFileList(new String[] {abc, def}));
        // A missing path yields null rather than an exception, and a single missing file in a list
        // makes the whole list result null.
        assertNull(iglHelper.getMd5OfFile(abc + ".missing"));
        assertNull(iglHelper.getMd5OfFileList(new String[] {abc, def + ".missing"}));
        assertEquals(3, iglHelper.getFileSize(abc));

        // The memory figures are planted in the ActivityManager shadow: 4L << 30 is 4 GiB total,
        // 3L << 30 is 3 GiB available and 1L << 28 is a 256 MiB threshold. The three getters must
        // return them unchanged.
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        mi.totalMem = 4L << 30;
        mi.availMem = 3L << 30;
        mi.threshold = 1L << 28;
        mi.lowMemory = true;
        shadowOf((ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
        assertEquals(Arrays.asList(4L << 30, 3L << 30, 1L << 28), Arrays.asList(iglHelper.getTotalMemory(),
                iglHelper.getAvailableMemory(), iglHelper.getLowMemoryThreshold()));
        assertTrue(iglHelper.isLowMemory());

        // With this renderer, getAssetType gives 1 on a multi-core runtime and 0 on a single core.
        // The expected value is therefore computed from availableProcessors rather than fixed.
        ShadowGpu.renderer = "Adreno 640";
        assertEquals(Runtime.getRuntime().availableProcessors() > 1 ? 1 : 0, a.getAssetType());
        // The lower-case "adreno 200" renderer gives 0 whatever the core count.
        ShadowGpu.renderer = "adreno 200";
        assertEquals(0, a.getAssetType());
        // The renderer is set back to the one that passed, so the low-performance result comes
        // from the memory change alone. 512L << 20 is 512 MiB, set on the same MemoryInfo object
        // after it was handed to the shadow.
        ShadowGpu.renderer = "Adreno 640";
        mi.totalMem = 512L << 20;
        assertTrue(iglHelper.isLowPerformanceDevice());

        // A CPU_ABI2 of armeabi-v7a wins over a CPU_ABI of x86 and is reported as "v7a". With
        // CPU_ABI2 empty, the primary "x86" is reported, and arm64-v8a is reported as plain "arm".
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86");
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI2", "armeabi-v7a");
        assertEquals("v7a", iglHelper.getDeviceInstructionSet());
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI2", "");
        assertEquals("x86", iglHelper.getDeviceInstructionSet());
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "arm64-v8a");
        assertEquals("arm", iglHelper.getDeviceInstructionSet());
    }

    // text helpers, time zone and locale.
    @Test
    public void textTimeZoneAndLocale() {
        // capitalize upper-cases only the first character and leaves the rest, so "ABc" stays as
        // it is. Both "" and null come back as the empty string; a null would have printed as
        // "null" here.
        assertEquals("Abc|ABc||", iglHelper.capitalize("abc") + "|" + iglHelper.capitalize("ABc") + "|" + iglHelper.capitalize("") + "|" + iglHelper.capitalize(null));
        // Matching ignores case: "AaB" and "ab" both match a+b, which turns "xAaByab" into "x-y-".
        assertEquals("x-y-", iglHelper.regexReplaceMatchesWithString("a+b", "xAaByab", "-"));
        // An invalid pattern such as "(" leaves the input untouched instead of throwing.
        assertEquals("a(b", iglHelper.regexReplaceMatchesWithString("(", "a(b", "-"));
        // An address needs a domain after the @, and null counts as invalid rather than throwing.
        assertTrue(iglHelper.isEmailValid("me@example.com"));
        assertFalse(iglHelper.isEmailValid("me@"));
        assertFalse(iglHelper.isEmailValid(null));
        // TimeZone and Locale defaults are JVM-wide, so they are saved here and restored in
        // finally; otherwise they would leak into later tests.
        TimeZone zone = TimeZone.getDefault();
        Locale locale = Locale.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
            Locale.setDefault(new Locale("fr", "CA"));
            // The details string is the zone id, the short name in parentheses, then the offset in
            // seconds. Kolkata is +5:30, so 5.5 × 3600 = 19800.
            assertEquals("Asia/Kolkata (IST) offset 19800", iglHelper.getTimeZoneDetails());
            assertEquals("India Standard Time", iglHelper.getLongTimeZone());
            // Locale fr_CA prints as "fr_CA", and the language and country getters split it into
            // "fr" and "CA".
            assertEquals("fr_CA fr CA", iglHelper.getLocale() + " " + iglHelper.getLanguageCode() + " " + iglHelper.getCountryCode());
        } finally {
            TimeZone.setDefault(zone);
            Locale.setDefault(locale);
        }
    }

    /**
     * Builds a shadow NetworkInfo whose detailed and coarse states are both connected or both
     * disconnected. The subtype 0 and the isAvailable flag true are fixed.
     */
    private static NetworkInfo net(int type, boolean up) {
        return ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    // connection type, analytics endpoint by build type, the stored UUIDs.
    @Test
    public void networkBuildTypeAndIds() {
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE));
        // With both networks up, Wi-Fi is reported. Dropping Wi-Fi falls back to mobile, and
        // dropping both reports no connection.
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, net(ConnectivityManager.TYPE_WIFI, true));
        cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, net(ConnectivityManager.TYPE_MOBILE, true));
        assertEquals(iglHelper.INTERNET_WIFI, iglHelper.getIsInternetConnection());
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, net(ConnectivityManager.TYPE_WIFI, false));
        assertEquals(iglHelper.INTERNET_MOBILE, iglHelper.getIsInternetConnection());
        cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, net(ConnectivityManager.TYPE_MOBILE, false));
        assertEquals(iglHelper.INTERNET_NO_CONNECTION, iglHelper.getIsInternetConnection());

        ApplicationInfo info = a.getApplicationInfo();
        // Clearing FLAG_DEBUGGABLE on the live ApplicationInfo selects the release endpoint, and
        // setting it selects the debug one. The flag is therefore read on each call.
        info.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        assertEquals("v0ext.php", iglHelper.getIugoAnalyticsEndpoint());
        info.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertEquals("v0ext_debug.php", iglHelper.getIugoAnalyticsEndpoint());

        // The UUID is canonical, since fromString followed by toString gives it back unchanged,
        // and it is stored in the named preferences under UUID_PREF_KEY.
        String uuid = iglHelper.getUUID();
        assertEquals(uuid, UUID.fromString(uuid).toString());
        assertEquals(uuid, a.getSharedPreferences(iglHelper.UUID_PREFS_NAME, 0).getString(iglHelper.UUID_PREF_KEY, null));
        // A second activity is built to show that the stored UUID is reused and not regenerated.
        Robolectric.buildActivity(DawnActivity.class).setup();
        assertEquals(uuid, iglHelper.getUUID());
        // An ANDROID_ID is planted and external storage is marked mounted before the other id is
        // requested. That id must be 32 lower-case hex digits and the same on two calls.
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String funzio = iglHelper.getFunzioUuid();
        assertTrue(funzio, funzio.matches("[0-9a-f]{32}"));
        assertEquals(funzio, iglHelper.getFunzioUuid());
    }

    // a decodable image becomes a PNG; empty paths and undecodable files give false.
    @Test
    public void saveImageAsPng() throws Exception {
        // The source gets a .jpg name and real JPEG bytes from a 4×3 bitmap. The helper must
        // decode it and re-encode it as PNG.
        File src = new File(a.getFilesDir(), "s.jpg"), png = new File(a.getFilesDir(), "s.png");
        try (FileOutputStream out = new FileOutputStream(src)) {
            Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        assertTrue(iglHelper.saveImageAsPng(src.getPath(), png.getPath()));
        // The first four bytes must be the start of the PNG signature: 0x89 followed by "PNG".
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(Files.readAllBytes(png.toPath()), 4));
        assertEquals(4, BitmapFactory.decodeFile(png.getPath()).getWidth());
        // Robolectric's BitmapFactory shadow decodes arbitrary bytes by default; turning that off
        // makes the text file undecodable.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File bad = write("bad.jpg", "not an image"), out = new File(a.getFilesDir(), "bad.png");
        assertFalse(iglHelper.saveImageAsPng(bad.getPath(), out.getPath()));
        // A failed decode leaves no output file behind.
        assertFalse(out.exists());
        // An empty source or destination path is rejected with false.
        assertFalse(iglHelper.saveImageAsPng("", out.getPath()));
        assertFalse(iglHelper.saveImageAsPng(src.getPath(), ""));
    }

    // the filename comes from the url; done() marks done and calls back unless cancelled; no bitmap reads as null.
    @Test
    public void imageItemDone() {
        List<ImageItem> called = new ArrayList<>();
        // The listener is called::add, so each callback appends the item to the list. The filename
        // is what follows the last slash of the url.
        ImageItem item = new ImageItem(null, null, called::add, "http://127.0.0.1/img/b.png");
        assertEquals("b.png", item._filename);
        // A value without a slash keeps the whole string as the filename.
        assertEquals("c.png", new ImageItem(null, null, null, "c.png")._filename);
        item.done();
        assertEquals(ImageItem.State.STATE_DONE, item.getState());
        assertEquals(Arrays.asList(item), called);
        ImageItem cancelled = new ImageItem(null, null, called::add, "x/d.png");
        // Once an item is cancelled, done() leaves it in STATE_NONE and skips the callback, so the
        // list still holds one item.
        cancelled.setCancel(true);
        cancelled.done();
        assertEquals(ImageItem.State.STATE_NONE, cancelled.getState());
        assertEquals(1, called.size());
        // The no-argument constructor starts with no bitmap. clearBmp drops the reference, and a
        // later setBitmap still takes effect.
        ImageItem empty = new ImageItem();
        assertNull(empty.getBitmap());
        Bitmap bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        empty.setBitmap(bmp);
        assertSame(bmp, empty.getBitmap());
        empty.clearBmp();
        assertNull(empty.getBitmap());
        empty.setBitmap(bmp);
        assertSame(bmp, empty.getBitmap());
    }
}
