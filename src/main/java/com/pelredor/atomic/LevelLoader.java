package com.pelredor.atomic;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads the level sets from assets/levels/<prefix>.txt. A level there is written as
 *
 * <pre>
 * level Water
 * atom a 1-c
 * ...
 * arena
 * (16 rows of 16 cells: '#' wall, '.' empty or an atom id)
 * mole
 * (rows of equal width: '.' empty or an atom id)
 * end
 * </pre>
 *
 * Lines starting with ';' and blank lines between the blocks are skipped.
 */
public class LevelLoader {

	private static final String[] LEVEL_SETS = { "easy", "atomix", "ultimate" };
	private static final int ARENA_SIZE = 16;
	/**
	 * The trailing space means only lines that begin exactly with "level " name a level. Lines are
	 * not trimmed for this test, so an indented one does not count.
	 */
	private static final String LEVEL = "level ";

	public static class LevelLoadException extends Exception {
		private static final long serialVersionUID = 1L;

		public LevelLoadException(String message) {
			super(message);
		}
	}

	public static class AtomicLevelSet {
		public String prefix;
		public int completed_levels;
		public int all_levels;
	}

	/**
	 * Serializable, so a level in progress can be kept in an activity's saved state.
	 */
	public static class AtomicLevel implements Serializable {
		private static final long serialVersionUID = 1L;

		public HashMap<Character, String> atoms_map = new HashMap<Character, String>();
		public char[][] mole_map;
		public char[][] level_map;
		public int moves;
		public long level_time;
	}

	/**
	 * The sets in their fixed order, each with its count of levels and of completed levels.
	 */
	public static AtomicLevelSet[] getLevelSets(Context context) {
		AtomicLevelSet[] sets = new AtomicLevelSet[LEVEL_SETS.length];
		for (int i = 0; i < LEVEL_SETS.length; i++) {
			AtomicLevelSet set = new AtomicLevelSet();
			set.prefix = LEVEL_SETS[i];
			set.all_levels = getLevelNames(context, set.prefix).length;
			Cursor c = context.getContentResolver().query(ContentProvider.PROGRESS_URI, null,
					"level_set = ?", new String[] { set.prefix }, null);
			// One per stored progress row for this set.
			set.completed_levels = c.getCount();
			c.close();
			sets[i] = set;
		}
		return sets;
	}

	/**
	 * The names of the set's levels in order; none when the set can't be read.
	 */
	public static CharSequence[] getLevelNames(Context context, String set) {
		List<String> names = new ArrayList<String>();
		try {
			for (String line : readLines(context, set)) {
				if (line.startsWith(LEVEL)) {
					// Everything after "level ", trimmed, is the name.
					names.add(line.substring(LEVEL.length()).trim());
				}
			}
		} catch (IOException e) {
			// The error is logged and the set shows no levels, instead of throwing.
			Log.e("com.pelredor.atomic", "Cannot read level set " + set, e);
		}
		return names.toArray(new CharSequence[names.size()]);
	}

	/**
	 * Loads level number (1-based) of the set.
	 */
	public static AtomicLevel loadLevel(Context context, String set, int number)
			throws LevelLoadException {
		List<String> lines;
		try {
			lines = readLines(context, set);
		} catch (IOException e) {
			throw new LevelLoadException("Cannot read level set " + set);
		}
		return parseLevel(lines, set, number);
	}

	static AtomicLevel parseLevel(List<String> lines, String set, int number)
			throws LevelLoadException {
		int i = 0;
		// When this loop ends, i points just past the number-th "level " line. For example, number
		// 2 stops just after the second one.
		for (int found = 0; found < number; i++) {
			if (i == lines.size()) {
				throw new LevelLoadException("No level " + number + " in " + set);
			}
			if (lines.get(i).startsWith(LEVEL)) {
				found++;
			}
		}

		AtomicLevel level = new AtomicLevel();
		while (level.mole_map == null) {
			// Reaching the next level or the end of the file before a mole block fails the level.
			// Lines after the mole's "end" are never read.
			if (i >= lines.size() || lines.get(i).startsWith(LEVEL)) {
				throw new LevelLoadException("Level " + number + " of " + set + " is incomplete");
			}
			String line = lines.get(i++).trim();
			if (line.startsWith("atom ")) {
				String[] parts = line.split("\\s+");
				// For example, "atom a 1-c" gives id 'a' and text "1-c". A repeated id replaces
				// the earlier text.
				if (parts.length != 3 || parts[1].length() != 1 || parts[2].length() < 2) {
					throw new LevelLoadException("Bad atom line: " + line);
				}
				level.atoms_map.put(parts[1].charAt(0), parts[2]);
			} else if (line.equals("arena")) {
				if (i + ARENA_SIZE > lines.size()) {
					throw new LevelLoadException("The arena needs " + ARENA_SIZE + " rows");
				}
				// readGrid checks cells against the atoms declared so far, so atom lines must come
				// before the arena and the mole. Grid rows are not trimmed, so spaces are invalid
				// cells, and ';' lines there are not skipped.
				level.level_map = readGrid(lines.subList(i, i + ARENA_SIZE), level.atoms_map, '#');
				i += ARENA_SIZE;
				for (char[] row : level.level_map) {
					if (row.length != ARENA_SIZE) {
						throw new LevelLoadException("Arena rows need " + ARENA_SIZE + " cells");
					}
				}
			} else if (line.equals("mole")) {
				// "end" must match the whole raw line. If it is missing, indexOf gives -1 and end
				// = i - 1; if it comes at once, end = i. Both are rejected.
				int end = i + lines.subList(i, lines.size()).indexOf("end");
				if (end <= i) {
					throw new LevelLoadException("The molecule needs rows ended by end");
				}
				level.mole_map = readGrid(lines.subList(i, end), level.atoms_map, '.');
				i = end + 1;
			} else if (line.length() > 0 && !line.startsWith(";")) {
				throw new LevelLoadException("Unknown line: " + line);
			}
		}
		// An arena written after the mole is never reached, so it also ends up here.
		if (level.level_map == null) {
			throw new LevelLoadException("Level " + number + " of " + set + " has no arena");
		}
		return level;
	}

	/**
	 * Rows of equal width, whose cells are '.', the given other cell, or a declared atom id.
	 */
	private static char[][] readGrid(List<String> rows, HashMap<Character, String> atoms,
			char other) throws LevelLoadException {
		char[][] grid = new char[rows.size()][];
		for (int y = 0; y < grid.length; y++) {
			grid[y] = rows.get(y).toCharArray();
			// Every row is compared with the first, so all rows share its width.
			if (grid[y].length != grid[0].length) {
				throw new LevelLoadException("Rows differ in width: " + rows.get(y));
			}
			for (char c : grid[y]) {
				if (c != '.' && c != other && !atoms.containsKey(c)) {
					throw new LevelLoadException("Unknown cell '" + c + "' in " + rows.get(y));
				}
			}
		}
		return grid;
	}

	private static List<String> readLines(Context context, String set) throws IOException {
		List<String> lines = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				context.getAssets().open("levels/" + set + ".txt"), "UTF-8"));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
		} finally {
			reader.close();
		}
		return lines;
	}
}
