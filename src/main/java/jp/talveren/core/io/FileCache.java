package jp.talveren.core.io;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Process;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Utility class for caching files in the Android file system.
 */
public class FileCache {

    /**
     * Size of I/O buffer for general purpose streaming.
     */
    private static final int BUFFER_SIZE = 2048;

    /**
     * Size of I/O buffer for general purpose streaming.
     */
    private static final int IO_BUFFER_SIZE = 4096;

    /**
     * Size of buffer for reading from zip files.
     */
    public static final int ZIP_BUFFER_SIZE = 8192;

    /**
     * Copies a file from one location to another.
     * 
     * @param inputStream
     *            FileInputStream to the file to copy.
     * @param outputStream
     *            FileOutputStream to the file to copy to.
     * @throws IOException
     *             Thrown if the copy fails.
     */
    public static void copyFile(FileInputStream inputStream, FileOutputStream outputStream) throws IOException {
        // The nested finally blocks ensure outChannel is still closed when closing inChannel
        // throws.
        FileChannel inChannel = null, outChannel = null;
        try {
            inChannel = inputStream.getChannel();
            outChannel = outputStream.getChannel();
            // The copy always starts at byte 0 of the input file, whatever position inputStream
            // has already reached. One transfer may move fewer bytes than asked, so it repeats.
            long size = inChannel.size(), position = 0, moved;
            while (position < size && (moved = inChannel.transferTo(position, size - position, outChannel)) > 0) {
                position += moved;
            }
        } finally {
            try {
                if (inChannel != null)
                    inChannel.close();
            } finally {
                if (outChannel != null)
                    outChannel.close();
            }
        }
    }

    /**
     * Copies a file to from an input stream to an output stream.
     * 
     * @param inputStream
     *            Input stream from which the copy data should be read (not
     *            null).
     * @param outputStream
     *            Output stream to which the copy data should be written (not
     *            null).
     * @throws IOException
     *             Thrown if the copy fails.
     */
    public static void copyFile(InputStream inputStream, OutputStream outputStream) throws IOException {
        // Neither stream is closed here, so the caller keeps ownership of both.
        byte[] buffer = new byte[IO_BUFFER_SIZE];
        int readByteCount;
        while ((readByteCount = inputStream.read(buffer)) != -1)
            outputStream.write(buffer, 0, readByteCount);
    }

    /**
     * Copies the first entry in a zip file to an output stream. The thread
     * priority is temporarily raised while copying.
     * 
     * @param zipInputStream
     *            Input stream of the zip file to copy (not null).
     * @param outputStream
     *            Output stream for the copy (not null).
     * @throws IOException
     *             Thrown if the data cannot be copied.
     */
    public static void copyFromZip(InputStream zipInputStream, OutputStream outputStream) throws IOException {
        // The priority is raised for the copy and set back to DEFAULT in finally. DEFAULT is used
        // even if the thread started at another level.
        Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);
        ZipInputStream inputStream = new ZipInputStream(new BufferedInputStream(zipInputStream));
        try {
            // Only the first entry is copied. A zip with no entries writes nothing and still
            // closes the input.
            if (inputStream.getNextEntry() != null) {
                byte[] buffer = new byte[IO_BUFFER_SIZE];
                int readByteCount;
                while ((readByteCount = inputStream.read(buffer)) != -1)
                    outputStream.write(buffer, 0, readByteCount);
            }
        } finally {
            Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
            // Closing the ZipInputStream also closes the wrapped zipInputStream, but outputStream
            // stays open for the caller.
            IoUtil.close(inputStream);
        }
    }

    /**
     * Creates the directory chain necessary for the indicated file to exist.
     * 
     * @param file
     *            File to have its parent directories created.
     * @throws IOException
     *             Thrown if the parent directories fail to be created.
     */
    public synchronized static void createFileDir(File file) throws IOException {
        // Does nothing when the file already exists or its parent directory is already present. A
        // file with no parent is also skipped.
        if (file != null && !file.exists()) {
            File parentDirectory = file.getParentFile();
            if (parentDirectory != null && !parentDirectory.exists()) {
                // Creating the .nomedia entry also creates the parent
                // directory chain.
                File noMediaFlagDirectory = new File(parentDirectory, ".nomedia");
                // if it failed to make new dirs will retry up to 3 times with
                // a 200ms interval
                for (int i = 0; i < 3 && !noMediaFlagDirectory.mkdirs(); i++) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // If the parent chain still could not be created, this call throws the IOException
                // this method declares.
                noMediaFlagDirectory.createNewFile();
            }
        }
    }

    /**
     * Removes an asset file from external cache storage.
     * 
     * @param context
     *            Context for creating cache storage paths (not null).
     * @param cacheFileFolderName
     *            Path from root where the cache file is stored (not null).
     * @param assetFilePath
     *            Path from root of where the asset file is at (not null).
     */
    private static void deleteExternalFileFromCache(Context context, String cacheFileFolderName, String assetFilePath) {
        if (isExternalStorageOnline()) {
            File assetFile = getExternalFullPathFile(cacheFileFolderName, assetFilePath);
            if (assetFile.exists()) {
                if (assetFile.isDirectory()) {
                    // Children are deleted first, depth-first, so the directory is empty by the
                    // time delete() runs on it.
                    File[] subDirectories = assetFile.listFiles();
                    for (File subDirectory : subDirectories)
                        deleteExternalFileFromCache(context, cacheFileFolderName, assetFilePath + "/"
                                + subDirectory.getName());
                }
                assetFile.delete();
            }
        }
    }

    /**
     * Removes the asset file from all local cache storage.
     * 
     * @param context
     *            Context for creating cache storage paths (not null).
     * @param cacheFileFolderName
     *            Path from root where the cache file is stored (not null).
     * @param assetFilePath
     *            Path from root of where the asset file is at (not null).
     */
    public static void deleteFileFromCache(Context context, String cacheFileFolderName, String assetFilePath) {
        // Both locations are cleared because getFullPathFile picks the location from storage state
        // at write time, and that state may have changed since.
        deleteExternalFileFromCache(context, cacheFileFolderName, assetFilePath);
        deleteInternalFileFromCache(context, cacheFileFolderName, assetFilePath);
    }

    /**
     * Removes an asset file from internal cache storage.
     * 
     * @param context
     *            Context for creating cache storage paths (not null).
     * @param cacheFileFolderName
     *            Path from root where the cache file is stored (not null).
     * @param assetFilePath
     *            Path from root of where the asset file is at (not null).
     */
    private static void deleteInternalFileFromCache(Context context, String cacheFileFolderName, String assetFilePath) {
        File assetFile = getInternalFullPathFile(context, cacheFileFolderName, assetFilePath);
        if (assetFile.exists()) {
            if (assetFile.isDirectory()) {
                File[] subDirectories = assetFile.listFiles();
                for (File subDirectory : subDirectories)
                    deleteInternalFileFromCache(context, cacheFileFolderName, assetFilePath + "/" + subDirectory.getName());
            }
            assetFile.delete();
        }
    }

    /**
     * Returns a file input stream from the external cache.
     * 
     * @param cacheFileFolderName
     *            Path from root where the cache file is stored (not null).
     * @param assetFilePath
     *            Path from root of where the asset file is at (not null).
     * @return File input stream if the file is cached externally, null
     *         otherwise.
     * @throws IOException
     *             Thrown if external storage is offline.
     */
    public static FileInputStream getExternalCachedFile(String cacheFileFolderName, String assetFilePath) throws IOException {
        // Offline storage throws instead of returning null, so callers can tell "not mounted"
        // apart from "not cached".
        if (!isExternalStorageOnline())
            throw new IOException("SD Card Offline");
        File assetFile = getExternalFullPathFile(cacheFileFolderName, assetFilePath);
        // The caller must close the returned stream.
        if (assetFile.exists() && assetFile.canRead())
            return new FileInputStream(assetFile);
        return null;
    }

    /**
     * Returns a file path in external storage.
     * 
     * @param cacheFileFolderName
     *            Path from root where the cache file is stored (not null).
     * @param assetFilePath
     *            Path from root of where the asset file is at (not null).
     * @return New file instance that represents this file path.
     */
    private static File getExternalFullPathFile(String cacheFileFolderName, String assetFilePath) {
        // The path is built by plain string concatenation, so both names must carry their own
        // leading separators. For example, "/cache" + "/img/a.png" becomes <external
        // root>/cache/img/a.png.
        return new File(android.os.Environment.getExternalStorageDirectory() + cacheFileFolderName
                + assetFilePath);
    }

    /**
     * Returns the file location in cache storage, creating its parent
     * directories if needed.
     * 
     * @param context
     *            Context for creating cache storage paths (not null).
     * @param cacheFileFolderName
     *            Path from root where the cache file is stored (not null).
     * @param assetFilePath
     *            Path from root of where the asset file is at (not null).
     * @return File at a path of storage for the asset.
     * @throws IOException
     *             Thrown if the file cannot be created.
     */
    public static File getFile(Context context, String cacheFileFolderName, String assetFilePath) throws IOException {
        File file = getFullPathFile(context, cacheFileFolderName, assetFilePath);
        createFileDir(file);
        return file;
    }

    /**
     * Returns the full path file location in external or internal storage
     * depending on availability.
     * 
     * @param context
     *            Context for creating cache storage paths (not null).
     * @param cacheFileFolderName
     *            Path from root where the cache file is stored (not null).
     * @param assetFilePath
     *            Path from root of where the asset file is at (not null).
     * @return New file instance that represents this file path.
     */
    private static File getFullPathFile(Context context, String cacheFileFolderName, String assetFilePath) {
        // External storage is preferred whenever it is mounted writable; internal cache is used
        // only as the fallback.
        if (isExternalStorageOnline())
            return getExternalFullPathFile(cacheFileFolderName, assetFilePath);
        return getInternalFullPathFile(context, cacheFileFolderName, assetFilePath);
    }

    /**
     * Returns a file input stream from internal storage.
     * 
     * @param context
     *            Context for creating cache storage paths (not null).
     * @param cacheFileFolderName
     *            Path from root where the cache file is stored (not null).
     * @param assetFilePath
     *            Path from root of where the asset file is at (not null).
     * @return File input stream if the file is cached internally, null
     *         otherwise.
     * @throws IOException
     *             Thrown if the file cannot be opened.
     */
    public static FileInputStream getInternalCachedFile(Context context, String cacheFileFolderName, String assetFilePath)
            throws IOException {
        File assetFile = getInternalFullPathFile(context, cacheFileFolderName, assetFilePath);
        if (assetFile.exists() && assetFile.canRead())
            return new FileInputStream(assetFile);
        return null;
    }

    /**
     * Returns a file path in internal storage.
     * 
     * @param context
     *            Context for creating cache storage paths (not null).
     * @param cacheFileFolderName
     *            Path from root where the cache file is stored (not null).
     * @param assetFilePath
     *            Path from root of where the asset file is at (not null).
     * @return A file instance for the full path.
     */
    private static File getInternalFullPathFile(Context context, String cacheFileFolderName, String assetFilePath) {
        // Same concatenation rule as the external path, rooted at the app's cache directory.
        return new File(context.getCacheDir() + cacheFileFolderName + assetFilePath);
    }

    /**
     * Returns true if the external storage is online.
     * 
     * @return True if the external storage is online.
     */
    public static boolean isExternalStorageOnline() {
        String state = android.os.Environment.getExternalStorageState();
        // A read-only mount reports a different state string than MEDIA_MOUNTED, so it counts as
        // offline.
        if (state.equals(Environment.MEDIA_MOUNTED) && !state.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
            return true;
        return false;
    }

    /**
     * Returns true if the file located at the indicated asset path is located
     * in the cache storage whether internal or external. This does not
     * necessarily mean the file is currently readable.
     * 
     * @return True if the file is located in cache storage.
     */
    public static boolean isFileStoredInCache(Context context, String cacheFileFolderName, String assetFilePath) {
        // External is checked first, but a miss there still falls through to internal. Directories
        // also count as stored because exists() is true for them.
        if (isExternalStorageOnline()) {
            File assetFile = getExternalFullPathFile(cacheFileFolderName, assetFilePath);
            if (assetFile.exists() || assetFile.isFile())
                return true;
        }
        File assetFile = getInternalFullPathFile(context, cacheFileFolderName, assetFilePath);
        return assetFile.exists() || assetFile.isFile();
    }

    /**
     * Saves an image file to storage.
     * 
     * @param context
     *            Context to use to access storage (not null).
     * @param cacheFileFolderName
     *            Path from root where the cache file is stored (not null).
     * @param assetFilePath
     *            Path from root of where the asset file is at (not null).
     * @param bitmapImage
     *            Image to store in a file (null not allowed).
     * @throws IOException
     *             Thrown if the bitmap cannot be saved to the file.
     */
    public static void saveBitmapToCache(Context context, String cacheFileFolderName, String assetFilePath,
            Bitmap bitmapImage) throws IOException {
        File file = getFullPathFile(context, cacheFileFolderName, assetFilePath);
        createFileDir(file);
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        boolean saved = bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        if (!saved)
            throw new IOException("Unable to save the bitmap to " + file);
    }

    /**
     * Saves a file to external or internal storage, returning a file input
     * stream in case the same data is requested again later.
     * 
     * @param context
     *            Context for creating cache storage paths (not null).
     * @param cacheFileFolderName
     *            Path from root where the cache file is stored (not null).
     * @param assetFilePath
     *            Path from root of where the asset file is at (not null).
     * @param inputStream
     *            Input stream containing the data to write to the cache (not
     *            null).
     * @return Input stream that contains the same data for quick relaunching
     *         (useful for streaming).
     * @throws IOException
     *             Thrown if data cannot be written to the cache.
     */
    public static InputStream saveFileToCache(Context context, String cacheFileFolderName, String assetFilePath,
            InputStream inputStream) throws IOException {
        File file = getFullPathFile(context, cacheFileFolderName, assetFilePath);
        createFileDir(file);
        // The file is fully written and closed before it is reopened. The returned stream reads
        // back exactly what was saved.
        FileOutputStream out = new FileOutputStream(file);
        try {
            byte[] byteArrayBuffer = new byte[BUFFER_SIZE];
            int current = 0;
            while ((current = inputStream.read(byteArrayBuffer)) != -1) {
                out.write(byteArrayBuffer, 0, current);
            }
        } finally {
            // The caller's inputStream is closed here, also on failure, while the returned stream
            // must be closed by the caller.
            try {
                inputStream.close();
            } finally {
                out.close();
            }
        }
        return new FileInputStream(file);
    }

    /**
     * Private constructor to ensure no instances of the cache are created.
     */
    private FileCache() {
    }

}
