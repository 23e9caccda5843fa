/*
 * Checks the core utilities on a Robolectric device whose external storage can be switched on and
 * off. It covers UuidGenerator's id kept in both shared preferences and a key file, Md5Generator's
 * salted hashing, FileCache's choice between external storage and the cache dir, IoUtil's
 * first-line reads and guarded writes, and SharedPreferencesConfig's mode by SDK level. mount sets
 * the storage state these classes check before touching external files, and the uuid files are
 * deleted after each test.
 */
package jp.talveren.core;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.talveren.core.io.FileCache;
import jp.talveren.core.io.IoUtil;
import jp.talveren.core.md5.Md5Generator;
import jp.talveren.core.sharedpreferences.SharedPreferencesConfig;
import jp.talveren.core.uuid.UuidGenerator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The path is read from UuidGenerator's private static field so the test uses the very same
     * file.
     */
    private final File key = new File((String) ReflectionHelpers.getStaticField(UuidGenerator.class, "UUID_KEY_FILE_FULL_PATH"));
    /**
     * The older uuid file next to the key file's directory; its contents feed the newly generated
     * id.
     */
    private final File old = new File(key.getParent(), "crimecity/uuid");

    @After
    public void tearDown() {
        key.delete();
        old.delete();
    }

    private static void mount(boolean on) {
        ShadowEnvironment.setExternalStorageState(on ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
    }

    private static InputStream in(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream i = in) {
            return new String(i.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String read(File f) throws IOException {
        return f.exists() ? read(new FileInputStream(f)) : null;
    }

    private static void write(File f, String s) throws IOException {
        f.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(f)) {
            w.write(s);
        }
    }

    // new uuid (md5 of ANDROID_ID + old app's uuid) saved to both; prefs win; key file copied; setUuid; offline -> ANDROID_ID
    @Test
    public void uuidGenerator() throws Exception {
        mount(true);
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "aid");
        key.delete();
        write(old, "old");
        SharedPreferences p = ctx.getSharedPreferences(SharedPreferencesConfig.SHARED_PREFS_FILE, 0);
        assertFalse(UuidGenerator.isUuidGenerated(ctx));
        String u = UuidGenerator.getUuid(ctx);
        // A generator with no salt gives the expected id, the md5 of ANDROID_ID and the older id
        // together.
        assertEquals(new Md5Generator(new char[0], new char[0], "") {}.generateMd5("aid", "old"), u);
        assertEquals(u, p.getString("udidOld", null));
        assertEquals(u, read(key));
        // A value stored in preferences wins over the file and is written back to the key file.
        p.edit().putString("udidOld", "pref").commit();
        assertEquals("pref", UuidGenerator.getUuid(ctx));
        assertEquals("pref", read(key));
        p.edit().clear().commit();
        // With preferences cleared, an existing key file still counts as generated and is copied
        // into preferences on the next read.
        write(key, "disk");
        assertTrue(UuidGenerator.isUuidGenerated(ctx));
        assertFalse(p.contains("udidOld"));
        assertEquals("disk", UuidGenerator.getUuid(ctx));
        assertEquals("disk", p.getString("udidOld", null));
        UuidGenerator.setUuid(ctx, "set");
        assertEquals("set", read(key));
        assertEquals("set", p.getString("udidOld", null));
        p.edit().clear().commit();
        // Without external storage the id falls back to ANDROID_ID itself, which is still saved in
        // preferences.
        mount(false);
        assertEquals("aid", UuidGenerator.getUuid(ctx));
        assertEquals("aid", p.getString("udidOld", null));
    }

    // salt "p"+odd[i]+even[i] = "pacbd" (md5 of "xpacbd"); md5("27") keeps its leading zero; array pieces joined
    @Test
    public void md5Generator() {
        Md5Generator g = new Md5Generator(new char[] {'c', 'd'}, new char[] {'a', 'b'}, "p") {};
        assertEquals("d4be87a90c3e481d5a56b1d5f118d599", g.generateMd5("x"));
        // The pieces are joined before hashing, and a leading zero in the hex output is kept, so
        // the result stays 32 characters.
        assertEquals("02e74f10e0327ad868d138f2b4fdd6f0", g.generateMd5("2", "7"));
        assertEquals("ed0c22cc110ede12327851863c078138", g.generateMd5("h\u00e9llo w\u00f6rld", "")); // all UTF-8 bytes
        // The array form joins its elements, so {"a","bc"} hashes the same as "abc".
        assertEquals(g.generateMd5("abc"), g.generateMd5(new String[] {"a", "bc"}));
    }

    // external when mounted, else cache dir; lookups, delete in both, copies, zip, .nomedia
    @Test
    public void fileCache() throws Exception {
        mount(true);
        File ext = Environment.getExternalStorageDirectory(), cache = ctx.getCacheDir();
        // Saving returns a stream over the saved file at base dir + dir + file and puts a .nomedia
        // file in that folder.
        assertEquals("hi", read(FileCache.saveFileToCache(ctx, "/c", "/d/a.txt", in("hi"))));
        assertTrue(new File(ext, "c/d/.nomedia").exists());
        FileCache.saveBitmapToCache(ctx, "/c", "/d/b.png", Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
        assertTrue(new File(ext, "c/d/b.png").length() > 0);
        // getFile creates the parent directories but not the file itself.
        assertEquals(new File(ext, "c/e/f"), FileCache.getFile(ctx, "/c", "/e/f"));
        assertTrue(new File(ext, "c/e").isDirectory());
        assertTrue(FileCache.isFileStoredInCache(ctx, "/c", "/d/a.txt"));
        assertEquals("hi", read(FileCache.getExternalCachedFile("/c", "/d/a.txt")));
        mount(false);
        // While unmounted, saves go to the cache dir and lookups see only the cache dir; reading
        // the external copy throws IOException.
        FileCache.saveFileToCache(ctx, "/c", "/d/i.txt", in("in")).close();
        assertEquals("in", read(FileCache.getInternalCachedFile(ctx, "/c", "/d/i.txt")));
        assertTrue(FileCache.isFileStoredInCache(ctx, "/c", "/d/i.txt"));
        assertFalse(FileCache.isFileStoredInCache(ctx, "/c", "/d/a.txt"));
        assertThrows(IOException.class, () -> FileCache.getExternalCachedFile("/c", "/d/a.txt"));
        mount(true);
        // Deleting removes the path in both places, whole directories included.
        FileCache.deleteFileFromCache(ctx, "/c", "/d");
        assertFalse(new File(ext, "c/d").exists());
        assertFalse(new File(cache, "c/d").exists());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileCache.copyFile(in("abc"), out);
        assertEquals("abc", out.toString());
        File src = new File(cache, "src"), dst = new File(cache, "dst");
        write(src, "chan");
        FileCache.copyFile(new FileInputStream(src), new FileOutputStream(dst));
        assertEquals("chan", read(dst));
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            z.putNextEntry(new ZipEntry("one"));
            z.write('1');
            z.putNextEntry(new ZipEntry("two"));
            z.write('2');
        }
        out.reset();
        // copyFromZip writes only the first entry.
        FileCache.copyFromZip(new ByteArrayInputStream(zip.toByteArray()), out);
        assertEquals("1", out.toString());
    }

    // first line; null when empty, missing or unmounted; a failed save leaves nothing
    @Test
    public void ioUtil() throws Exception {
        mount(true);
        String f = new File(Environment.getExternalStorageDirectory(), "io/u.txt").getPath();
        // The whole text is saved, but readFile returns only its first line.
        assertTrue(IoUtil.saveToExternalStorage(f, "one\ntwo"));
        assertEquals("one", IoUtil.readFile(f));
        // A path under a regular file cannot be written, so the call returns false and creates
        // nothing.
        assertFalse(IoUtil.saveToExternalStorage(f + "/x", "x"));
        assertFalse(new File(f + "/x").exists());
        assertNull(IoUtil.readFile(f + "y"));
        mount(false);
        assertNull(IoUtil.readFile(f));
        // While unmounted, reads return null and writes return false.
        assertFalse(IoUtil.saveToExternalStorage(f, ""));
        mount(true);
        assertTrue(IoUtil.saveToExternalStorage(f, ""));
        // An empty file reads as null, not as "".
        assertNull(IoUtil.readFile(f));
    }

    // multi-process mode from Honeycomb (11) on, private before
    @Test
    public void sharedPrefsMode() {
        int sdk = Build.VERSION.SDK_INT;
        try {
            // Setting -1 clears the cached mode so the next call recomputes it from SDK_INT; the
            // runner's own SDK level is 11 or higher.
            ReflectionHelpers.setStaticField(SharedPreferencesConfig.class, "sharedPrefsMode", -1);
            assertEquals(Context.MODE_MULTI_PROCESS, SharedPreferencesConfig.getSharedPrefsMode());
            ReflectionHelpers.setStaticField(SharedPreferencesConfig.class, "sharedPrefsMode", -1);
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 10);
            assertEquals(Context.MODE_PRIVATE, SharedPreferencesConfig.getSharedPrefsMode());
        } finally {
            // Restores SDK_INT and clears the cached mode so other tests see the real values.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
            ReflectionHelpers.setStaticField(SharedPreferencesConfig.class, "sharedPrefsMode", -1);
        }
    }
}
