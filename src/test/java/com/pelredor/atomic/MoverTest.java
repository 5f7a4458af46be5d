/*
 * Builds a 16-by-16 walled level by hand and gives it to GameDriver as a saved game. Each test
 * then moves or taps atoms by column and row and checks the grid, the moves counter, the sound
 * effects and the win dialog. Coordinates are (x, y), with x the index in a row string and y the
 * row. A move passes a start cell and a direction, such as (1, 0) for right or (0, -1) for up.
 */
package com.pelredor.atomic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The Mover's rules, on boards handed to GameActivity as a saved level in progress, on a screen
 * that shows the whole board.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1000dp-h1000dp")
public class MoverTest {

	@After
	public void endGames() {
		// JUnit runs this after every test, whether it passed or failed.
		GameDriver.endAll();
	}

	/** A walled board whose rows 1, 2, ... are given; the rest are empty. */
	private static GameDriver play(String[] mole, String... rows) {
		LevelLoader.AtomicLevel level = new LevelLoader.AtomicLevel();
		// The letters used on the boards map to these atom strings; 'c' appears only in the
		// molecule test.
		level.atoms_map.put('a', "1-e");
		level.atoms_map.put('b', "2-ag");
		level.atoms_map.put('c', "1-c");
		// Rows 0 and 15 are solid wall. Rows 1 to rows.length take the given strings, and every
		// other row is empty floor between two walls; three given rows fill rows 1 to 3.
		level.level_map = new char[16][];
		for (int row = 0; row < 16; row++) {
			String line = row == 0 || row == 15 ? "################"
					: row <= rows.length ? rows[row - 1] : "#..............#";
			level.level_map[row] = line.toCharArray();
		}
		// The molecule to build is copied row by row, and '.' marks a cell that is not part of it.
		level.mole_map = new char[mole.length][];
		for (int row = 0; row < mole.length; row++) {
			level.mole_map[row] = mole[row].toCharArray();
		}
		Bundle saved = new Bundle();
		saved.putSerializable("level", level);
		return new GameDriver("easy", 1, saved);
	}

	@Test
	public void atomsSlideToTheCellBeforeTheFirstObstacle() {
		GameDriver game = play(new String[] { "ab" },
				"#..............#",
				"#...#..........#",
				"#...a......b...#");

		// From (4,3), 'a' slides right and stops at (10,3), just before 'b' at (11,3). That is an
		// atom collision, so no wall sound plays.
		game.move(4, 3, 1, 0);
		assertEquals('a', game.at(10, 3));
		assertEquals('.', game.at(4, 3));
		assertTrue(game.played(R.raw.effect_atom_collision));
		assertFalse(game.played(R.raw.effect_wall_collision));

		// 'b' slides from 11 to 14 and stops against the wall at column 15.
		game.move(11, 3, 1, 0);
		assertEquals('b', game.at(14, 3));
		assertTrue(game.played(R.raw.effect_wall_collision));

		// Going up from (10,3), the cell (10,2) is free, so 'a' stops at row 1, under the border
		// wall.
		game.move(10, 3, 0, -1);
		assertEquals('a', game.at(10, 1));

		// A tap off the atom's four sides moves nothing.
		game.tap(10, 1);
		game.tap(12, 3);
		assertEquals('a', game.at(10, 1));
		// Only the three moves count; the taps added none.
		assertEquals(game.game.getString(R.string.moves) + " 3", game.hud(R.id.moves_text));
	}

	@Test
	public void undoTakesBackTheNewestMoveFirst() {
		GameDriver game = play(new String[] { "ab" },
				"#..............#",
				"#...a..........#");

		// 'a' slides right to (14,2), then down to (14,14), above the bottom wall.
		game.move(4, 2, 1, 0);
		game.move(14, 2, 0, 1);
		assertEquals('a', game.at(14, 14));

		game.click(R.id.hud_undo);
		assertEquals('a', game.at(14, 2));
		game.click(R.id.hud_undo);
		assertEquals('a', game.at(4, 2));
		// A third undo, with no moves left to take back, changes nothing, and the counter stays at
		// 0.
		game.click(R.id.hud_undo);
		assertEquals('a', game.at(4, 2));
		assertEquals(game.game.getString(R.string.moves) + " 0", game.hud(R.id.moves_text));
	}

	@Test
	public void theWinNeedsTheWholeMoleculeWhereverItStands() {
		// The molecule puts 'a' above 'b' and 'c' to the left of 'b'; the board holds it far from
		// the top-left corner.
		GameDriver game = play(new String[] { ".a", "cb" },
				"#..............#",
				"#..............#",
				"#.......a......#",
				"#..............#",
				"#..............#",
				"#..............#",
				"#..............#",
				"#..c....b......#");

		// 'a' falls from (8,3) and stops on 'b' at (8,8). 'c' is still at (3,8), so the level is
		// not won yet.
		game.move(8, 3, 0, 1);
		assertEquals('a', game.at(8, 7));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// 'c' slides to (7,8), next to 'b', which completes the pattern: (8,7) 'a', (7,8) 'c',
		// (8,8) 'b'.
		game.move(3, 8, 1, 0);
		assertEquals('c', game.at(7, 8));
		assertEquals(game.game.getString(R.string.level_complete),
				shadowOf(GameDriver.winDialog()).getTitle().toString());
		assertTrue(game.played(R.raw.effect_level_complete));
	}

	@Test
	public void aMoleculeWhoseFirstRowIsEmptyCanBeWon() {
		GameDriver game = play(new String[] { "..", "ab" },
				"#..............#",
				"#...a......b...#");

		// 'a' stops at (10,2) beside 'b' at (11,2), matching the molecule's "ab" row, even though
		// the molecule's first row has no atoms.
		game.move(4, 2, 1, 0);
		assertEquals('a', game.at(10, 2));
		assertNotNull(GameDriver.winDialog());
	}
}
