/*
 * Drives GameActivity through GameDriver to test play: atom moves, undo, state kept across
 * recreation, zoom buttons and pinches, scrolling, winning and what a win stores, and texture
 * reloading on a new GL surface. Games are started through GameDriver, and endGames ends all of
 * them after each test. Private fields such as the surface's zoom are read by reflection.
 */
package com.pelredor.atomic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.pelredor.gl.GLSurfaceView;
import com.pelredor.gl.Renderer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Plays the first "easy" level: H at (5, 5) and Cl at (10, 10) become HCl in two moves.
 */
@RunWith(RobolectricTestRunner.class)
public class GameTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void endGames() {
		// JUnit runs this after each test, even a failed one, so the next test starts with no game
		// loop running.
		GameDriver.endAll();
	}

	/**
	 * Slides H from (5, 5) up to (5, 10), then right until it stops beside Cl, finishing easy
	 * level 1 in two moves.
	 */
	private static void solve(GameDriver game) {
		game.move(5, 5, 0, 1);
		game.move(5, 10, 1, 0);
	}

	/** The zoom that the surface shows the board at. */
	private static float zoom(GameDriver game) throws Exception {
		Field zoom = GLSurfaceView.class.getDeclaredField("mZoom");
		zoom.setAccessible(true);
		return zoom.getFloat(game.surface);
	}

	/**
	 * Sends one multi-touch event with one pointer per (x, y) pair, each pointer's id equal to its
	 * index; four values give two pointers. The 20 ms pause lets the event be handled before the
	 * next one.
	 */
	private static void touch(GameDriver game, int action, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xy[2 * i];
			at[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		game.send(MotionEvent.obtain(now, now, action, count, ids, at, 0, 0,
				1, 1, 0, 0, 0, 0));
		GameDriver.pause(20);
	}

	@Test
	public void theBoardMovesUndoesZoomsScrollsAndSurvivesRecreation() throws Exception {
		GameDriver game = new GameDriver("easy", 1, null);
		String moves = context.getString(R.string.moves);
		assertEquals(moves + " 0", game.hud(R.id.moves_text));
		assertEquals("0:00", game.hud(R.id.time_text));

		game.move(5, 5, 0, 1);
		assertEquals('.', game.at(5, 5));
		assertEquals('a', game.at(5, 10));
		assertEquals(moves + " 1", game.hud(R.id.moves_text));

		game.click(R.id.hud_undo);
		assertEquals('a', game.at(5, 5));
		assertEquals(moves + " 0", game.hud(R.id.moves_text));

		game.move(5, 5, 0, 1);
		game.recreate();
		assertEquals('a', game.at(5, 10));
		assertEquals(moves + " 1", game.hud(R.id.moves_text));

		// The zoom is how many times more of the board is shown. Its cap is where the 16 cells
		// span the surface along one axis, and the smaller of the two ratios decides it.
		float largest = Math.min(16f * GameActivity.SPRITE_WIDTH / game.surface.getWidth(),
				16f * GameActivity.SPRITE_HEIGHT / game.surface.getHeight());
		assertEquals(1f, zoom(game), 0.01f);
		game.click(R.id.hud_zoom_in);
		GameDriver.pause(500);
		// One click of the zoom-in button takes the zoom from 1 to about 1.33. Five more clicks
		// stop at the cap instead of passing it.
		assertEquals(1.33f, zoom(game), 0.01f);
		for (int i = 0; i < 5; i++) {
			game.click(R.id.hud_zoom_in);
		}
		GameDriver.pause(1000);
		assertEquals(largest, zoom(game), 0.01f);
		for (int i = 0; i < 5; i++) {
			game.click(R.id.hud_zoom_out);
		}
		GameDriver.pause(1000);
		assertEquals(1f, zoom(game), 0.01f);

		// A pinch from 260 to 200 pixels apart shows 260 / 200 times as much.
		touch(game, MotionEvent.ACTION_DOWN, 10, 200);
		// Pointer 1 comes down as the second finger, and the index shifted into the action names
		// the pointer that changed.
		touch(game, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 10, 200, 310, 200);
		// The spans run 300 at the second touch, 260 here and 200 on the next move; the expected
		// zoom follows only the 260-to-200 part.
		touch(game, MotionEvent.ACTION_MOVE, 30, 200, 290, 200);
		touch(game, MotionEvent.ACTION_MOVE, 60, 200, 260, 200);
		touch(game, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 60, 200, 260, 200);
		touch(game, MotionEvent.ACTION_UP, 60, 200);
		GameDriver.pause(1000);
		assertEquals(1.3f, zoom(game), 0.01f);

		int scrollX = game.surface.getSurfaceScrollX();
		// A one-finger drag from x 200 to 150 scrolls the board; only the direction is checked,
		// not the distance.
		touch(game, MotionEvent.ACTION_DOWN, 200, 200);
		touch(game, MotionEvent.ACTION_MOVE, 150, 200);
		touch(game, MotionEvent.ACTION_UP, 150, 200);
		assertTrue(game.surface.getSurfaceScrollX() < scrollX);
	}

	private Cursor query(android.net.Uri uri, String level) {
		return context.getContentResolver().query(uri, null, "level_set = ? AND level = ?",
				new String[] { "easy", level }, null);
	}

	/**
	 * Solves level 1, types name into the dialog's text field and confirms. It then runs queued UI
	 * work, so that the stored score and the finishing activity are visible to the caller.
	 */
	private static AlertDialog win(GameDriver game, String name) {
		solve(game);
		AlertDialog dialog = GameDriver.winDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		GameDriver.idle();
		return dialog;
	}

	@Test
	public void aFinishedLevelIsStoredAndTheLastOneLeadsBackToTheSets() throws Exception {
		GameDriver game = new GameDriver("easy", 1, null);
		win(game, "Zoe");
		// Confirming the win dialog closes the game screen.
		assertTrue(game.game.isFinishing());
		try (Cursor progress = query(ContentProvider.PROGRESS_URI, "1");
				Cursor score = query(ContentProvider.SCORES_URI, "1")) {
			assertEquals(1, progress.getCount());
			score.moveToFirst();
			assertEquals("Zoe", score.getString(score.getColumnIndex("player_name")));
			// Two moves, the ones solve makes.
			assertEquals(2, score.getInt(score.getColumnIndex("moves")));
		}

		Intent levels = new Intent(context, NewLevelPickerActivity.class).putExtra("level_set", "easy");
		NewLevelPickerActivity picker = Robolectric.buildActivity(NewLevelPickerActivity.class, levels)
				.setup().get();
		ViewGroup pages = picker.findViewById(R.id.scroll_container);
		// With one level completed, the page at index PLAYABLE_UNCOMPLETED_LEVELS (level
		// PLAYABLE_UNCOMPLETED_LEVELS + 1) is clickable, so the open window moves up with
		// progress.
		assertTrue(pages.getChildAt(Config.PLAYABLE_UNCOMPLETED_LEVELS).hasOnClickListeners());
		assertFalse(picker.isFinishing());

		// The last level, here with the first one's board in progress.
		int last = LevelLoader.getLevelNames(context, "easy").length;
		// Level 1's board as saved state gives the last level a board that solve can finish, while
		// the level number stays the last one's.
		Bundle saved = new Bundle();
		saved.putSerializable("level", LevelLoader.loadLevel(context, "easy", 1));
		// An empty name must be stored as the default player name.
		win(new GameDriver("easy", last, saved), "");
		try (Cursor score = query(ContentProvider.SCORES_URI, "" + last)) {
			score.moveToFirst();
			assertEquals(context.getString(R.string.default_player_name),
					score.getString(score.getColumnIndex("player_name")));
		}
		picker = Robolectric.buildActivity(NewLevelPickerActivity.class, levels).setup().get();
		// With the last level won, the test expects the picker to finish at once and the
		// last-completed preference to be removed.
		assertTrue(picker.isFinishing());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(context)
				.contains("last_level_completed"));
	}

	/** A new GL surface gets each texture uploaded again, not the name that the old one deleted. */
	@Test
	public void aNewSurfaceUploadsTheTexturesAgain() {
		// The proxy gives each glGenTextures call a new name, 1 and then 2, written into the
		// output array and recorded.
		final List<Integer> made = new ArrayList<>();
		GL10 gl = (GL10) Proxy.newProxyInstance(GL11.class.getClassLoader(),
				new Class<?>[] { GL11.class }, (proxy, method, args) -> {
					if (method.getName().equals("glGenTextures")) {
						made.add(((int[]) args[1])[0] = made.size() + 1);
					}
					// Other GL calls do nothing; int-returning ones give 0, because returning null
					// for a primitive would throw on unboxing.
					return method.getReturnType() == int.class ? 0 : null;
				});
		Renderer renderer = new Renderer(context);
		int old = renderer.getTextureName(gl, R.raw.bg_game_1);

		renderer.shutdown(gl);
		// A new surface after shutdown must upload the texture again: that makes two generated
		// names in all, and the stored name differs from the first.
		renderer.surfaceCreated(gl);
		assertEquals(2, made.size());
		assertNotEquals(old, (int) renderer.getTextures().get(R.raw.bg_game_1));
	}
}
