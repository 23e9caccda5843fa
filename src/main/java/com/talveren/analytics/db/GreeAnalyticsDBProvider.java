/*
 * Owns the SQLite file holding two tables, event and session, and exposes generic delete, insert,
 * query and update calls through one static instance. Each call opens the database through the
 * helper. When an id is given, the call is limited to that _id row, escaped as an SQL literal and
 * combined with any extra condition. The helper creates both tables on first open. It drops and
 * recreates them, losing their rows, when the stored version differs from DATABASE_VERSION.
 */
package com.talveren.analytics.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;
import android.util.Log;

public class GreeAnalyticsDBProvider {
	
	private static GreeAnalyticsDBProvider instance;

	private DatabaseHelper mOpenHelper;
	private static final String TAG = "DBProvider";

	private static final int DATABASE_VERSION = 1;
	
	protected GreeAnalyticsDBProvider(Context context) {
		mOpenHelper = new DatabaseHelper(context);
	}

	/**
	 * Only the first Context is kept; later calls do nothing until resetInstance clears the
	 * instance.
	 */
	public static void initInstance(Context context){
		if(instance == null){
			instance = new GreeAnalyticsDBProvider(context);
		}
	}
	
	public static GreeAnalyticsDBProvider getInstance(){
		return instance;
	}
	

	public int delete(String id, String where, String[] whereArgs, String table) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;

		if (id == null) {
			count = db.delete(table, where, whereArgs);
		} else {
			// The id is quoted as an SQL string literal and the extra condition is parenthesized,
			// so an OR inside it cannot widen the match; id 7 with "a=1 OR b=2" gives _id = '7'
			// AND (a=1 OR b=2).
			String finalWhere = "_id = " + DatabaseUtils.sqlEscapeString(id);
			if (where != null) {
				finalWhere = finalWhere + " AND (" + where + ')';
			}
			count = db.delete(table, finalWhere, whereArgs);
		}

		return count;
	}

	public long insert(ContentValues initialValues, String table) {

		ContentValues values;
		if (initialValues != null) {
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}

		long rowId;
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		rowId = db.insert(table, null, values);

		// SQLiteDatabase.insert returns -1 on failure, so any result not above zero is raised as
		// an SQLException instead of returned.
		if (rowId > 0) {
			return rowId;
		}

		throw new SQLException("Failed to insert row");
	}

	protected SQLiteQueryBuilder createQueryBuilder(){
		return new SQLiteQueryBuilder();
	}
	
	@SuppressWarnings("deprecation")
	public Cursor query(String id, String[] projection, String selection, String[] selectionArgs, String sortOrder, String table) {
		SQLiteQueryBuilder qb = createQueryBuilder();
		qb.setTables(table);
		// The query builder combines this id condition with the selection, so both must hold.
		if(id!=null){
			qb.appendWhere("_id=");
			qb.appendWhereEscapeString(id);
		}
		String orderBy;
		// A null or empty sort order becomes null, which means no ORDER BY.
		if (TextUtils.isEmpty(sortOrder)) {
			orderBy = null;
		} else {
			orderBy = sortOrder;
		}
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		return qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
	}

	public int update(String id, ContentValues values, String selection, String[] selectionArgs, String table) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;
		if (id == null) {
			count = db.update(table, values, selection, selectionArgs);
		} else {
			// Same rule as delete, except that an empty selection is dropped as well as a null
			// one.
			String where = "_id=" + DatabaseUtils.sqlEscapeString(id) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
			count = db.update(table, values, where, selectionArgs);
		}

		return count;
	}

	static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			// Raising or lowering DATABASE_VERSION triggers onUpgrade or onDowngrade, which wipe
			// every stored event and session.
			super(context, "GreeAnalytics.db", null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS event (_id INTEGER PRIMARY KEY,session_id TEXT,"
					+ "jsonevent TEXT,"
					+ "priority INTEGER,"
					+ "date INTEGER" + ");");

			db.execSQL("CREATE TABLE IF NOT EXISTS session (_id INTEGER PRIMARY KEY,session_id TEXT,"
					+ "session TEXT,"
					+ "date INTEGER" + ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS event");
			db.execSQL("DROP TABLE IF EXISTS session");
			onCreate(db);
		}
		
		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Downgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS event");
			db.execSQL("DROP TABLE IF EXISTS session");
			onCreate(db);	
		}
	}

	/**
	 * Replaces the singleton without touching the database; setDataBaseHelper swaps the helper of
	 * an existing instance.
	 */
	public static void setInstance(GreeAnalyticsDBProvider testInstance) {
		instance = testInstance;
	}
	
	public static void resetInstance(){
		instance = null;
	}
	
	public void setDataBaseHelper(DatabaseHelper dbHelper){
		this.mOpenHelper = dbHelper;
	}
		
}
