/*
 * Exercises the app's content provider through a ContentResolver. Progress rows are kept once per
 * level set and level, while every score row is kept. A sort order carrying LIMIT selects the best
 * score. Deleting one table leaves the other alone, and a URI naming neither table raises
 * IllegalArgumentException.
 */
package com.pelredor.atomic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContentProviderTest {

	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	/**
	 * Builds a row for either table. Only scores get a name, time and move count, with the name
	 * "p" plus the moves so rows can be told apart: 4 moves gives "p4". The identity check works
	 * because callers pass the constant itself.
	 */
	private Uri insert(Uri uri, String set, int level, int moves) {
		ContentValues values = new ContentValues();
		values.put("level_set", set);
		values.put("level", level);
		if (uri == ContentProvider.SCORES_URI) {
			values.put("player_name", "p" + moves);
			values.put("time", 1000);
			values.put("moves", moves);
		}
		return resolver.insert(uri, values);
	}

	/**
	 * try-with-resources closes each cursor after counting.
	 */
	private int count(Uri uri, String selection, String... args) {
		try (Cursor c = resolver.query(uri, null, selection, args, null)) {
			return c.getCount();
		}
	}

	@Test
	public void progressKeepsOneRowPerCompletedLevel() {
		insert(ContentProvider.PROGRESS_URI, "easy", 1, 0);
		// The duplicate must not add a row: after three inserts, easy has one row and the table
		// has two.
		insert(ContentProvider.PROGRESS_URI, "easy", 1, 0);
		insert(ContentProvider.PROGRESS_URI, "atomix", 1, 0);

		assertEquals(1, count(ContentProvider.PROGRESS_URI, "level_set = ?", "easy"));
		assertEquals(2, count(ContentProvider.PROGRESS_URI, null));
	}

	@Test
	public void scoresKeepEveryRowAndTheOrderPicksTheBest() {
		Uri first = insert(ContentProvider.SCORES_URI, "easy", 2, 9);
		insert(ContentProvider.SCORES_URI, "easy", 2, 4);
		insert(ContentProvider.SCORES_URI, "easy", 2, 7);
		assertTrue(first.toString().startsWith(ContentProvider.SCORES_URI + "/"));

		try (Cursor c = resolver.query(ContentProvider.SCORES_URI, null,
				"level_set = ? AND level = ?", new String[] { "easy", "2" }, "moves ASC LIMIT 1")) {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertEquals("p4", c.getString(c.getColumnIndex("player_name")));
		}
	}

	@Test
	public void deleteEmptiesOnlyTheNamedTable() {
		insert(ContentProvider.PROGRESS_URI, "easy", 1, 0);
		insert(ContentProvider.SCORES_URI, "easy", 1, 5);

		// The selection "1" is true for every row, so the returned count is the table's whole
		// size, here 1.
		assertEquals(1, resolver.delete(ContentProvider.PROGRESS_URI, "1", null));
		assertEquals(0, count(ContentProvider.PROGRESS_URI, null));
		assertEquals(1, count(ContentProvider.SCORES_URI, null));
	}

	@Test(expected = IllegalArgumentException.class)
	public void unknownTableIsRefused() {
		resolver.query(Uri.parse("content://" + ContentProvider.AUTHORITY + "/other"), null, null,
				null, null);
	}
}
