package jp.talveren.core.uuid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import java.util.UUID;

import jp.talveren.core.io.IoUtil;
import jp.talveren.core.md5.Md5Generator;
import jp.talveren.core.sharedpreferences.SharedPreferencesConfig;

/**
 * <p>
 * A class that provides the UUID unique to the handset this code is
 * executed on. We store the UUID in the following places:
 * </p>
 * <dl>
 * <dt><tt>funzio/uuid</tt> key file</dt>
 * <dd>
 * A file on the external storage, read back when the shared preferences
 * hold no UUID.
 * </dd> 
 * <dt><tt>SharedPreferences</tt></dt> 
 * <dd>
 * The UUID is also stored in the shared preferences, which take precedence
 * over the key file.
 * </dd>
 * </dl>  
 */
public class UuidGenerator {
    
    /** For logging and debugging */
    private static final String LOG_TAG = UuidGenerator.class.getSimpleName();

    /** File holding the UUID of the previous versions of the App. */
    private static final String UUID_FILE_OLD_FULL_PATH
            = Environment.getExternalStorageDirectory() + "/funzio/crimecity/uuid";

    /** Key file the UUID is stored in on the external storage. */
    private static final String UUID_KEY_FILE_FULL_PATH
            = Environment.getExternalStorageDirectory() + "/funzio/uuid";

    /**
     * <p>Tries a few times to save the UUID to the shared preferences passed in,
     * logging an error if every attempt fails.</p>
     * 
     * @param uuid
     * @param sharedPreferences
     */
    private static void attemptSavingToSharedPreferences(final String uuid,
            final SharedPreferences sharedPreferences) {

        // Up to 5 commits with a 10 ms sleep after each failure, so a full failure blocks the
        // caller for at least 50 ms.
        final int RETRY_COUNT = 5, THREAD_SLEEP_MS = 10;
        
        boolean successful = false;

        for (int i = 0; RETRY_COUNT > i; i++) {
            
            successful = saveToSharedPreferences(uuid, sharedPreferences);
            if (successful) {
                break;
            }
            // An interrupt is swallowed and the retries carry on.
            try {
                Thread.sleep(THREAD_SLEEP_MS);
            } catch (InterruptedException e) {
                
            }
        }
        
        if (!successful) {
            Log.e(LOG_TAG, "Failed to save the UUID to shared preferences.");
        }
    }
    
    /**
     * Gets the UUID. The UUID lookup scheme is as follows:
     *
     * 1. If there is a UUID in the shared preferences, use it and write it
     * to the key file if the key file differs.
     *
     * 2. If the UUID is not in the shared preferences, check the key file
     * in the external storage directory and use the one in there.
     *
     * 3. If the UUID is in neither the shared preferences nor the
     * key file, create a new UUID and save it in both places.
     *  
     * @param context
     * @return the UUID which is unique per handset.
     */
    public static String getUuid(final Context context) {
        
        /* Opens the shared preferences holding the UUID */
        final SharedPreferences sharedPreferences
            = context.getSharedPreferences(
                SharedPreferencesConfig.SHARED_PREFS_FILE,
                SharedPreferencesConfig.getSharedPrefsMode());
        
        /* Read the UUID from the shared preferences into memory. If it doesn't
         * exist, then it will be set to null.
         */
        final String uuidInSharedPreferences = readFromSharedPreferences(sharedPreferences);
        
        /* Read the UUID from disk into memory. If it doesn't exist, set it to null. */
        final String uuidOnDisk = readFromExternalStorage();
            
        // Every branch below overwrites this, so the empty string is never returned.
        String uuid = "";
        
        if (null != uuidInSharedPreferences) {
            
            // The shared preferences win; the key file is rewritten to match them whenever it is
            // missing or differs.
            if (null == uuidOnDisk || !uuidOnDisk.equals(uuidInSharedPreferences)) {
                
                // The result is ignored, so a failed disk write does not change the UUID returned.
                saveToExternalStorage(uuidInSharedPreferences);
            }
            
            uuid = uuidInSharedPreferences;
        }
        else if (null != uuidOnDisk) {
            /*
             * If the UUID is not in the shared preferences, but it is on disk,
             * then save the UUID in the shared preferences.
             */
            attemptSavingToSharedPreferences(uuidOnDisk, sharedPreferences);
            
            // The disk value is returned even if every shared-preferences save fails.
            uuid = uuidOnDisk;
        }
        else {
            /*
             * If the UUID is in neither the shared preferences nor on disk,
             * then create a new UUID and save it in both places.
             */
            final String ANDROID_ID = Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Without external storage this is the ANDROID_ID itself, unhashed.
            uuid = makeRandomUuid(ANDROID_ID);
            
            // Written to the key file first, then to the shared preferences; either save may fail
            // without affecting the return value.
            saveToExternalStorage(uuid);
            
            attemptSavingToSharedPreferences(uuid, sharedPreferences);
        }
        
        return uuid;
    }
    
    /**
     * Determines whether or not a UUID is already generated, not necessarily
     * whether or not a UUID will be generated.
     * 
     * @param context
     * @return true if it is generated, otherwise false.
     */
    public static boolean isUuidGenerated(final Context context) {
        
        // Only reads both stores and never creates or writes a UUID.
        final SharedPreferences sharedPreferences
            = context.getSharedPreferences(
                SharedPreferencesConfig.SHARED_PREFS_FILE,
                SharedPreferencesConfig.getSharedPrefsMode());
        
        final String uuidInSharedPreferences = readFromSharedPreferences(sharedPreferences);
        
        final String uuidOnDisk = readFromExternalStorage();
        
        // True if either store holds a value, even when the two disagree.
        return null != uuidInSharedPreferences || null != uuidOnDisk;
    }
    
    /**
     * <p>Makes a random UUID based on what is passed in. If the external storage is available, then
     * creates the random UUID as follows:</p>
     * 
     * <ol><li>Let ANDROID_ID be the secure setting ANDROID_ID passed in.</li>
     * <li>If the old App's UUID file exists on the external storage, read its contents,
     * else generate a new random UUID.</li>
     * <li>Return the MD5 hash of ANDROID_ID salted with that value.
     * </li>
     * </ol>
     * <p>Otherwise, returns the ANDROID_ID as the random UUID.</p>
     * 
     * @param ANDROID_ID
     * @return random UUID based on ANDROID_ID (described above).
     */
    private static String makeRandomUuid(final String ANDROID_ID) {
        
        // No external storage means no old file can be read, so the ANDROID_ID is returned as is.
        if (!IoUtil.hasExternalStorage()) {
            return ANDROID_ID;
        }
        
        final UuidMd5Generator UUID_MD5_GENERATOR = UuidMd5Generator.getInstance();
        
        // A UUID left by the old App is reused as the salt, so the same ANDROID_ID and old file
        // give the same result again.
        String generatedUuid = IoUtil.readFile(UUID_FILE_OLD_FULL_PATH);
        if (null == generatedUuid) {
            
            generatedUuid = UUID.randomUUID().toString();
        }
        // The two-argument overload hashes ANDROID_ID followed by generatedUuid and skips the
        // generator's own built salt; the result is 32 lowercase hex characters.
        return UUID_MD5_GENERATOR.generateMd5(ANDROID_ID, generatedUuid);
    }
    
    /**
     * @return the UUID stored on the external storage, otherwise null.
     */
    private static String readFromExternalStorage() {
        
        return IoUtil.readFile(UUID_KEY_FILE_FULL_PATH);
    }
    
    /**
     * @param preferences
     * @return the UUID read from shared preferences, otherwise null;
     */
    private static String readFromSharedPreferences(final SharedPreferences preferences) {
        
        String uuid = preferences.getString(SharedPreferencesConfig.UUID_SHARED_PREFERENCES_KEY, null);
        // An empty stored string counts as missing, so the key file or a fresh UUID is used
        // instead.
        if (null != uuid && 0 == uuid.length()) {
            uuid = null;
        }

        return uuid;
    }
    
    /**
     * @return true if the UUID is saved, otherwise false.
     */
    private static boolean saveToExternalStorage(final String uuid) {
        
        return IoUtil.saveToExternalStorage(UUID_KEY_FILE_FULL_PATH, uuid);
    }
    
    /**
     * Saves the UUID to the shared preferences passed in.
     * 
     * @param uuid
     * @param sharedPreferences
     * @return whether or not the save is successful
     */
    private static boolean saveToSharedPreferences(final String uuid,
            final SharedPreferences sharedPreferences) {
        
        final SharedPreferences.Editor sharedPrefsEditor = sharedPreferences.edit();
        sharedPrefsEditor.putString(SharedPreferencesConfig.UUID_SHARED_PREFERENCES_KEY, uuid);
        // commit is synchronous and reports success, which the retry loop relies on; apply would
        // return nothing to check.
        return sharedPrefsEditor.commit();
    }
    
    /**
     * Saves the UUID to the relevant storage locations.
     *
     * @param context
     * @param uuid the UUID to set.
     */
    public static void setUuid(final Context context, final String uuid) {
        
        final SharedPreferences sharedPreferences
            = context.getSharedPreferences(
                SharedPreferencesConfig.SHARED_PREFS_FILE,
                SharedPreferencesConfig.getSharedPrefsMode());
        
        // Overwrites both stores unconditionally, whatever they held before.
        saveToExternalStorage(uuid);
        
        attemptSavingToSharedPreferences(uuid, sharedPreferences);
    }
    
    /**
     * This is a utility class that encompasses the implementation of the MD5Generator.
     */
    private static class UuidMd5Generator extends Md5Generator {
        
        private static final char[] EVEN
            = { '0', '0', '0', '0', '0', '0', '0', '0' };
        
        private static final char[] ODD
            = { '0', '0', '0', '0', '0', '0', '0', '0' };
        
        private static final String SALT_STRING = "SALT_PREFIX_PLACEHOLDER";
        
        /**
         * Created once when the nested class is first loaded and shared by every caller.
         */
        private static final UuidMd5Generator UUID_MD5_GENERATOR = new UuidMd5Generator();
        
        public static UuidMd5Generator getInstance() {
            
            return UUID_MD5_GENERATOR;
        }
        
        private UuidMd5Generator() {
            
            super(EVEN, ODD, SALT_STRING);
        }
    }
    
    private UuidGenerator() {
        
    }
}
