/*
 * Keeps one shared SQLite helper for a single analytics table and offers generic delete, insert,
 * query and update calls that take the table name as an argument. `initInstance` must run before
 * `getInstance` returns anything but null. Each write call opens the writable database through the
 * helper, while query keeps and reuses a separate readable handle. Most calls catch their own
 * exceptions, log them and return 0 instead of throwing, so callers see failure only as a zero
 * result.
 */
package jp.talveren.marketing.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import jp.talveren.marketing.utils.Logger;

public class DBProvider {
    
    private static final String TAG = DBProvider.class.getCanonicalName();
    
    /**
     * Any change to this number makes the helper drop and recreate the table, which loses every
     * stored row.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Opens the database file and defines the one table. Because `_id` is an integer primary key,
     * SQLite assigns the row ids; the other columns hold text and integer event and session data.
     */
    static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(final Context context) {
            super(context, "GreeAnalyticsV2.db", null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS analytics (_id INTEGER PRIMARY KEY,url TEXT,jsonevent TEXT,retryCount INTEGER,date INTEGER,session_id TEXT,payload_2 TEXT,payload_3 TEXT,payload_4 TEXT,session_info TEXT);");
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            Logger.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");

            // There is no migration: an upgrade drops the table with all its rows and rebuilds it
            // through `onCreate`.
            db.execSQL("DROP TABLE IF EXISTS analytics");
            onCreate(db);
        }

        @Override
        public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            Logger.w(TAG, "Downgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            // Downgrades are handled the same way; without this override `SQLiteOpenHelper` throws
            // when it meets a lower version.
            db.execSQL("DROP TABLE IF EXISTS analytics");
            onCreate(db);
        }
    }

    /**
     * Set once by `initInstance` and null until then.
     */
    private static DBProvider instance = null;

    private DatabaseHelper mOpenHelper;
    /**
     * Readable handle that query opens lazily through `openRead` and reuses on later queries while
     * it stays open.
     */
    private SQLiteDatabase mDatabaseReader;

    protected DBProvider(final Context context) {
        mOpenHelper = new DatabaseHelper(context);
    }

    // Using this class as a singleton
    public static void initInstance(final Context context) {
        // Later calls are ignored, so the helper keeps the first Context it was given.
        if (instance == null) {
            instance = new DBProvider(context);
        }
    }

    public static DBProvider getInstance() {
        return instance;
    }

    /**
     * Delete specific row from table
     * 
     * @param _id _id
     * @param where where
     * @param whereArgs whereArgs
     * @param tableName tableName
     * @return count
     */
    public int delete(final String _id, final String where, final String[] whereArgs,
            String tableName) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count = 0;
        try {
            if (db.isOpen()) {
                // Returns the number of rows removed, or 0 when the database is closed or the
                // delete throws. With a null `_id`, the where clause alone picks the rows, and a
                // null where removes every row of the table.
                if (_id == null) {
                    count = db.delete(tableName, where, whereArgs);
                } else {
                    // _id is quoted as a literal, while where is appended in parentheses, so an
                    // OR in it cannot reach other rows and its placeholders still bind to whereArgs.
                    String sqliteQuery = "_id = " + DatabaseUtils.sqlEscapeString(_id);
                    if (where != null) {
                        sqliteQuery += " AND (" + where + ')';
                    }
                    count = db.delete(tableName, sqliteQuery, whereArgs);
                }
            }
        } catch (final Exception e) {
            Logger.ex(TAG, "Failed to delete data", e);
        }
        return count;
    }

    /**
     * @param tableName tableName
     */
    public void deleteAll(final String tableName) {
        try {
            // A null `_id` and a null where make delete remove every row of `tableName`; the count
            // is discarded.
            getInstance().delete(null, null, null, tableName);
        } catch (final Exception e) {
            Logger.ex(TAG, "Failed to delete all", e);
        }
    }

    /**
     * @param initialValues initialValues
     * @param tableName tableName
     * @return inserted Row id
     */
    public long insert(final ContentValues initialValues, String tableName) {
        ContentValues values;
        if (initialValues != null) {
            // Copies the caller's values so their object is not changed; a null argument becomes
            // an empty set of values.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        if (db != null) {
            try {
                if (db.isOpen()) {
                    long rowId = 0;
                    rowId = db.insert(tableName, null,
                            values);
                    // `SQLiteDatabase.insert` returns -1 on failure. That result, a closed
                    // database and any exception all come back as 0, which is never a real row id
                    // because SQLite ids start at 1.
                    if (rowId > 0) {
                        return rowId;
                    }
                }
            } catch (Exception e) {
                Logger.ex(TAG, "Could not insert data in the database ", e);
            }
        }
        return 0;
    }

    /**
     * @return SQLiteQueryBuilder
     */
    protected SQLiteQueryBuilder createQueryBuilder() {
        // Protected factory, so a subclass can supply its own builder for query.
        return new SQLiteQueryBuilder();
    }

    public void openRead() {
        try {
            // On failure the exception is only logged, and `mDatabaseReader` keeps its previous
            // value.
            mDatabaseReader = mOpenHelper.getReadableDatabase();
        } catch (final Exception e) {
            Logger.ex(TAG, "Failed to open the database ", e);
        }
    }

    /**
     * @param _id _id
     * @param projection projection
     * @param selection selection
     * @param selectionArgs selectionArgs
     * @param sortOrder sortOrder
     * @param tableName tableName
     * @return Cursor
     */
    public Cursor query(final String _id, final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder, String tableName) {
        final SQLiteQueryBuilder qb = createQueryBuilder();
        qb.setTables(tableName);
        // The `_id` condition goes into the builder's own where part, which the builder joins to
        // selection with AND, so a row must match both.
        if (_id != null) {
            qb.appendWhere("_id=");
            qb.appendWhereEscapeString(_id);
        }
        String orderBy;
        // An empty or null `sortOrder` means no ORDER BY clause.
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = null;
        } else {
            orderBy = sortOrder;
        }

        // Reopens only when there is no handle yet or it has been closed; otherwise the same
        // handle serves every query.
        if (mDatabaseReader == null || !mDatabaseReader.isOpen()) {
            openRead();
        }
        // The returned Cursor belongs to the caller, who has to close it; no GROUP BY or HAVING is
        // applied.
        return qb.query(mDatabaseReader, projection, selection, selectionArgs,
                null, null, orderBy);
    }

    /**
     * @param _id _id
     * @param values values
     * @param selection selection
     * @param selectionArgs selectionArgs
     * @param tableName tableName
     * @return updated table
     */
    public int update(final String _id, final ContentValues values,
            final String selection,
            final String[] selectionArgs,
            String tableName) {
        int count = 0;
        try {
            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            if (db.isOpen()) {
                // Returns the number of changed rows, or 0 when the database is closed or an error
                // occurs.
                if (_id == null) {
                    count = db.update(tableName, values,
                            selection, selectionArgs);
                } else {
                    // Unlike delete, an empty selection is dropped here. An id of 5 gives just
                    // `_id='5'`, and a selection of `date < ?` turns it into `_id='5' AND (date <
                    // ?)`.
                    String where = "_id=" + DatabaseUtils.sqlEscapeString(_id)
                            + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                    count = db.update(tableName, values, where, selectionArgs);
                }
            }
        } catch (final Exception e) {
            Logger.ex(TAG, "Failed to update the data", e);
        }
        return count;
    }

    public void setDataBaseHelper(DatabaseHelper dbHelper) {
        // Swaps the helper used by later reads and writes; a reader handle that query already
        // opened stays in use while it is open.
        mOpenHelper = dbHelper;
    }
    
    /**
     * @return number of row in the table
     */
    public int getCount() {
        int count = 0;
        Cursor cursor;
        try {
            // Always counts the analytics table, whatever table the other calls use, by loading
            // every row into a cursor and reading its size.
            SQLiteDatabase db = mOpenHelper.getReadableDatabase();
            if (db.isOpen()) {
                cursor = db.rawQuery("SELECT  * FROM analytics", null);
                count = cursor.getCount();
                cursor.close();
            }
        } catch (final Exception e) {
            Logger.ex(TAG, "Failed to getcount", e);
        }
        return count;
    }
}
