/*
 * Tests LevelLoader's text format and the shipped level sets. The level helper writes one level
 * block (name, comment, two atom lines, a 16-row walled arena and a molecule), so each case
 * changes a single row or line. parseLevel picks a level by its 1-based position among the blocks.
 * Broken input must fail with a LevelLoadException whose message starts with a given text, and the
 * shipped sets must load with progress read from the content provider.
 */
package com.pelredor.atomic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LevelLoaderTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/** A level named name, with the arena's row 7 given and the molecule's rows. */
	private static List<String> level(String name, String row7, String... mole) {
		// Row 7 is the only arena row a test chooses. The other rows have walls at both ends and
		// empty cells between, 16 characters wide like the top and bottom rows.
		List<String> lines = new ArrayList<>(Arrays.asList("level " + name, "; a comment",
				"atom a 1-c", "atom b 1-g", "", "arena"));
		lines.add("################");
		for (int row = 1; row < 15; row++) {
			lines.add(row == 7 ? row7 : "#..............#");
		}
		lines.add("################");
		lines.add("mole");
		lines.addAll(Arrays.asList(mole));
		lines.add("end");
		return lines;
	}

	/**
	 * Passes only if parsing throws LevelLoadException with a message that begins with message. A
	 * successful parse fails the test, and any other exception propagates.
	 */
	private static void assertRefused(List<String> lines, int number, String message) {
		try {
			LevelLoader.parseLevel(lines, "test", number);
			fail("accepted: " + message);
		} catch (LevelLoader.LevelLoadException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith(message));
		}
	}

	@Test
	public void parsesTheNumberedLevel() throws Exception {
		List<String> lines = level("One", "#a...........b.#", "ab");
		lines.addAll(level("Two", "#..b.......a...#", "a.", "b."));

		// Number 2 picks the second block, so the result must show Two's row 7 and its two-row
		// molecule, with a mapped to 1-c and b to 1-g.
		LevelLoader.AtomicLevel two = LevelLoader.parseLevel(lines, "test", 2);
		assertEquals("1-c", two.atoms_map.get('a'));
		assertEquals("1-g", two.atoms_map.get('b'));
		assertEquals(16, two.level_map.length);
		assertEquals("#..b.......a...#", new String(two.level_map[7]));
		assertArrayEquals(new char[][] { { 'a', '.' }, { 'b', '.' } }, two.mole_map);
		// A freshly parsed level starts at 0 moves.
		assertEquals(0, two.moves);
	}

	@Test
	public void refusesBrokenLevels() {
		List<String> good = level("One", "#a...........b.#", "ab");
		// The input holds only one level, so asking for level 2 fails.
		assertRefused(good, 2, "No level 2");

		assertRefused(level("One", "#a...........c.#", "ab"), 1, "Unknown cell 'c'");
		// This row 7 has 15 characters, against 16 in the other rows.
		assertRefused(level("One", "#a..........b.#", "ab"), 1, "Rows differ");
		// '#' is refused in the molecule even though it is a wall in the arena.
		assertRefused(level("One", "#a...........b.#", "a#"), 1, "Unknown cell '#'");
		assertRefused(level("One", "#a...........b.#"), 1, "The molecule needs rows");

		List<String> noArena = new ArrayList<>(good.subList(0, 5));
		noArena.addAll(Arrays.asList("mole", "ab", "end"));
		assertRefused(noArena, 1, "Level 1 of test has no arena");

		// The first 15 lines end after the arena's top row and 8 more rows, 9 in all.
		List<String> cut = new ArrayList<>(good.subList(0, 15));
		assertRefused(cut, 1, "The arena needs 16 rows");

		List<String> badAtom = new ArrayList<>(good);
		badAtom.set(2, "atom ab 1-c");
		assertRefused(badAtom, 1, "Bad atom line");

		List<String> stray = new ArrayList<>(good);
		stray.set(1, "color red");
		assertRefused(stray, 1, "Unknown line");

		// Level One stops after its blank line and a new level block begins, so One never reaches
		// its end.
		List<String> unfinished = new ArrayList<>(good.subList(0, 5));
		unfinished.addAll(level("Two", "#a...........b.#", "ab"));
		assertRefused(unfinished, 1, "Level 1 of test is incomplete");
	}

	@Test
	public void shippedSetsLoadWithTheirProgress() throws Exception {
		ContentValues done = new ContentValues();
		done.put("level_set", "easy");
		done.put("level", 1);
		context.getContentResolver().insert(ContentProvider.PROGRESS_URI, done);

		LevelLoader.AtomicLevelSet[] sets = LevelLoader.getLevelSets(context);
		// The test expects exactly three shipped sets, in this order.
		assertEquals(3, sets.length);
		assertEquals("easy", sets[0].prefix);
		assertEquals("atomix", sets[1].prefix);
		assertEquals("ultimate", sets[2].prefix);
		// The progress row inserted above counts for easy only.
		assertEquals(1, sets[0].completed_levels);
		assertEquals(0, sets[1].completed_levels);
		assertTrue(sets[0].all_levels > Config.PLAYABLE_UNCOMPLETED_LEVELS);

		for (LevelLoader.AtomicLevelSet set : sets) {
			assertTrue(set.prefix, set.all_levels > 0);
			CharSequence[] names = LevelLoader.getLevelNames(context, set.prefix);
			assertEquals(set.all_levels, names.length);
			// Every level of every set must parse, numbered from 1.
			for (int number = 1; number <= names.length; number++) {
				LevelLoader.loadLevel(context, set.prefix, number);
			}
		}
		// A missing set lists no names, yet loading one of its levels throws.
		assertEquals(0, LevelLoader.getLevelNames(context, "missing").length);
		try {
			LevelLoader.loadLevel(context, "missing", 1);
			fail();
		} catch (LevelLoader.LevelLoadException e) {
			assertTrue(e.getMessage().startsWith("Cannot read"));
		}
	}
}
