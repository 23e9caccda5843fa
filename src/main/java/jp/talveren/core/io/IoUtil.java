package jp.talveren.core.io;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Utility class for easing Input/Output operations.
 */
public class IoUtil {

    /**
     * Class log-cat tag.
     */
    private static final String LOG_TAG = IoUtil.class.getSimpleName();

    /**
     * Closes the stream, ignoring any IO exceptions. In some cases the exception
     * may be due to the stream not being open.
     * 
     * @param inputStream
     */
    public static void close(InputStream inputStream) {
        // Null is accepted, and any IOException from close is discarded.
        try {
            if (inputStream != null)
                inputStream.close();
        } catch (IOException e) {
        }
    }

    /**
     * Closes the stream, ignoring any exceptions.
     * 
     * @param reader
     */
    public static void close(Reader reader) {
        try {
            if (reader != null)
                reader.close();
        } catch (IOException e) {
        }
    }

    /**
     * Returns true if there is an external storage writing location.
     * 
     * @return True if there is an external storage writing location.
     */
    public static boolean hasExternalStorage() {
        // Same test as FileCache.isExternalStorageOnline: only a writable mount counts.
        String state = android.os.Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED) && !state.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
            return true;
        return false;
    }

    /**
     * Reads the first line of a file as a string.
     * 
     * @param file
     *            File to read (not null).
     * @return First line of the file, or null if it cannot be read or is
     *         empty.
     */
    private static String readFile(File file) {
        // Only the first line is read. An empty first line, an unreadable file, or a read error
        // all return null.
        String firstLine = null;
        if (file.exists() && file.canRead()) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                String line = reader.readLine();
                if (line != null && line.length() > 0)
                    firstLine = line;
            } catch (IOException e) {
                Log.e(LOG_TAG, "Failed to read file '" + file.getAbsolutePath() + "'.", e);
            } finally {
                close(reader);
            }
        }
        return firstLine;
    }

    /**
     * Reads the string contents of a file. The file contents are assumed
     * to be in an external area that is readable, not null, and external
     * storage is available.
     * 
     * @param fullFile
     *            Full file location.
     * @return Contents of the file, or null if the file cannot be read.
     */
    public static String readFile(String fullFile) {
        String contents = null;
        // Returns null whenever external storage is not writable-mounted, even if fullFile points
        // somewhere else.
        if (hasExternalStorage()) {
            File file = new File(fullFile);
            contents = readFile(file);
        }
        return contents;
    }

    /**
     * Saves a string buffer to a file on external storage.
     * 
     * @param fullFile
     *            Full file location that is pre-interpreted by Android.
     * @param contents
     *            Contents of the full file location.
     * @return True if the save happened, false otherwise.
     */
    public static boolean saveToExternalStorage(String fullFile, String contents) {
        if (hasExternalStorage()) {
            File file = new File(fullFile);
            try {
                // Creates the missing parent chain first. Its IOException takes the same cleanup
                // path as a write failure.
                FileCache.createFileDir(file);
                // Uses the platform default charset, and any existing file contents are replaced.
                FileWriter writer = new FileWriter(file);
                try {
                    writer.write(contents);
                } finally {
                    writer.close();
                }
                return true;
            } catch (IOException e) {
                // Removes any partly written file so that a failed save does not leave truncated
                // contents behind.
                file.delete();
                Log.e(LOG_TAG, "Unable to save file '" + fullFile + "' to external storage.", e);
            }
        }
        return false;
    }

}
