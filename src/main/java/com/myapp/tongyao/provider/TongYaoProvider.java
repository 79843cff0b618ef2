/*
 * Exposes one SQLite table through a content provider: every address reaches the same table, and
 * selections, arguments and sort order go straight to SQLite. The database file and its single
 * table, with columns matching TongYaoData, are created on first use.
 */
package com.myapp.tongyao.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * 童谣表：Utils.getContentUrl 的内容地址，列见 TongYaoData.PROJECT_ALL_COLUMN。
 */
public class TongYaoProvider extends ContentProvider {
	private static final String TABLE = "tongyao";
	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		// Version 1; SQLiteOpenHelper opens or creates the file only on the first read or write,
		// not here.
		helper = new SQLiteOpenHelper(getContext(), "tongyao.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, icon TEXT, "
						+ "vedio TEXT, status INTEGER, tongyaotype INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// No grouping; the caller owns the returned cursor and must close it.
		return helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The new row's id is appended to the given address; SQLiteDatabase.insert returns -1 on
		// failure, and that value is appended instead.
		return Uri.withAppendedPath(uri, String.valueOf(helper.getWritableDatabase().insert(TABLE, null, values)));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Returns the number of rows removed; a null selection removes every row.
		return helper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
	}
}
