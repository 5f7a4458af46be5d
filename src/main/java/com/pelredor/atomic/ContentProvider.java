package com.pelredor.atomic;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stores the completed levels (progress) and the high scores (scores) in SQLite. The schema and
 * its version come from the string resources db_version, db_onCreate and db_onUpdate.
 */
public class ContentProvider extends android.content.ContentProvider {

	public static final String AUTHORITY = "com.pelredor.atomic.provider";
	public static final Uri PROGRESS_URI = Uri.parse("content://" + AUTHORITY + "/progress");
	public static final Uri SCORES_URI = Uri.parse("content://" + AUTHORITY + "/scores");

	private static final String DATABASE_NAME = "atomic.db";
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	/**
	 * The UriMatcher codes below are indexes into this array, so the two must stay in the same
	 * order.
	 */
	private static final String[] TABLES = { "progress", "scores" };

	static {
		sUriMatcher.addURI(AUTHORITY, TABLES[0], 0);
		sUriMatcher.addURI(AUTHORITY, TABLES[1], 1);
	}

	private DatabaseHelper mHelper;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		private final Context mContext;

		DatabaseHelper(Context context) {
			// A db_version string that is not a whole number makes construction throw
			// NumberFormatException.
			super(context, DATABASE_NAME, null,
					Integer.parseInt(context.getString(R.string.db_version)));
			mContext = context;
		}

		private void execScript(SQLiteDatabase db, int script) {
			// execSQL runs one statement at a time, and the scripts hold one per line.
			for (String statement : mContext.getString(script).split(";")) {
				if (statement.trim().length() > 0) {
					db.execSQL(statement);
				}
			}
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			execScript(db, R.string.db_onCreate);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// The update script runs before the create script, so the create script starts from
			// whatever the update script leaves. Rows survive only if that script keeps them.
			execScript(db, R.string.db_onUpdate);
			onCreate(db);
		}
	}

	/**
	 * The table that the uri names; an unknown uri throws IllegalArgumentException.
	 */
	private static String table(Uri uri) {
		int match = sUriMatcher.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown uri " + uri);
		}
		return TABLES[match];
	}

	@Override
	public boolean onCreate() {
		// Only the helper is built here; SQLiteOpenHelper opens or creates the file on the first
		// get*Database call.
		mHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return mHelper.getReadableDatabase().query(table(uri), projection, selection,
				selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * A progress row for a level that is already stored is ignored by the table's unique
	 * constraint, so each completed level is counted once.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// SQLiteDatabase.insert returns -1 on failure, so the returned uri then ends in /-1
		// instead of a row id.
		long id = mHelper.getWritableDatabase().insert(table(uri), null, values);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return mHelper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mHelper.getWritableDatabase().update(table(uri), values, selection,
				selectionArgs);
	}
}
