/*
 * Keeps page cookies in a one-table SQLite database whose primary key is the pair (token, name),
 * so each pair holds at most one value. Every write maps its arguments to that pair through row().
 * Reads and deletes take the token explicitly, and getValue and delete use "" for one-key cookies.
 */
package com.drabelio.ddlesdk.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 页面的cookie，保存在数据库中。
 * 一个键的cookie：put(name, value, {})；属于令牌的cookie：put(token, name, {value})，
 * 一个键的cookie的令牌为""。
 */
public class CacheStore extends SQLiteOpenHelper {

	private static final String TABLE = "cookie";
	private static final String WHERE = "token=? AND name=?";

	public CacheStore(Context context) {
		super(context, "ddlesdk_cache.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The composite key lets put replace a value in place and lets update, remove and get
		// address exactly one row.
		db.execSQL("CREATE TABLE cookie (token TEXT NOT NULL, name TEXT NOT NULL, value TEXT, PRIMARY KEY (token, name))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	// 保存，已有的被替换；返回保存的行数
	public int put(String key, String name, String[] value) {
		long row = getWritableDatabase().insertWithOnConflict(TABLE, null, row(key, name, value),
				SQLiteDatabase.CONFLICT_REPLACE);
		// insertWithOnConflict returns -1 on failure, so callers see only 0 or 1.
		return row == -1 ? 0 : 1;
	}

	// 修改已有的；返回修改的行数
	public int update(String key, String name, String[] value) {
		ContentValues row = row(key, name, value);
		// The WHERE arguments come from the mapped row, so update addresses the same pair that put
		// would write. When no such row exists it returns 0 and inserts nothing.
		return getWritableDatabase().update(TABLE, row, WHERE,
				new String[] { row.getAsString("token"), row.getAsString("name") });
	}

	public int delete(String name) {
		return remove("", new String[] { name });
	}

	// 删除令牌的cookie，与get一样取names[0]；返回删除的行数
	public int remove(String token, String[] names) {
		// Only names[0] is used, so an empty array throws ArrayIndexOutOfBoundsException.
		return getWritableDatabase().delete(TABLE, WHERE, new String[] { token, names[0] });
	}

	public String getValue(String name) {
		return get("", new String[] { name });
	}

	// 没有时返回null
	public String get(String token, String[] names) {
		Cursor cursor = getReadableDatabase().query(TABLE, new String[] { "value" }, WHERE,
				new String[] { token, names[0] }, null, null, null);
		try {
			// The finally block closes the cursor even if reading fails. A row whose value is null
			// also returns null, just as a missing row does.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	private static ContentValues row(String key, String name, String[] value) {
		// An empty value array selects the one-key form: put("name", "v", {}) is stored as ("",
		// "name", "v"), while put("tok", "name", {"w"}) is stored as ("tok", "name", "w").
		// Elements of value after the first are ignored.
		boolean oneKey = value.length == 0;
		ContentValues row = new ContentValues();
		row.put("token", oneKey ? "" : key);
		row.put("name", oneKey ? key : name);
		row.put("value", oneKey ? name : value[0]);
		return row;
	}
}
