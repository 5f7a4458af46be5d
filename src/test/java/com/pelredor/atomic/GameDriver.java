package com.pelredor.atomic;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelredor.atomic.sprites.Atom;
import com.pelredor.gl.GLSurfaceView;
import com.pelredor.gl.sprites.Renderable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays a level in GameActivity as a player does: taps on the board's cells and the HUD.
 */
class GameDriver {

	private static final List<GameDriver> started = new ArrayList<>();

	final ActivityController<GameActivity> controller;
	GameActivity game;
	GLSurfaceView surface;
	Mover mover;

	GameDriver(String set, int level, Bundle saved) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
				.putExtra("level_set", set).putExtra("level", level);
		controller = Robolectric.buildActivity(GameActivity.class, intent);
		if (saved == null) {
			controller.setup();
		} else {
			// Starts from the state in saved, as after the process was killed.
			controller.setup(saved);
		}
		started.add(this);
		attach();
	}

	void recreate() {
		controller.recreate();
		// A recreate gives a new activity, surface and mover, so the references are read again.
		attach();
	}

	/** Leaves every game screen that a test started, as leaving the game does, ending its loop. */
	static void endAll() {
		for (GameDriver driver : started) {
			driver.controller.pause().stop().destroy();
		}
		started.clear();
	}

	private void attach() {
		game = controller.get();
		// The GL surface is the first child of the content view.
		surface = (GLSurfaceView) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
		try {
			Field field = GameActivity.class.getDeclaredField("mMover");
			field.setAccessible(true);
			mover = (Mover) field.get(game);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		idle();
	}

	/** Taps the middle of board cell (col, row) at zoom 1, then lets the move finish. */
	void tap(int col, int row) {
		// x is the middle of the column, moved by the current horizontal scroll.
		float x = col * GameActivity.SPRITE_WIDTH + GameActivity.SPRITE_WIDTH / 2
				+ surface.getSurfaceScrollX();
		// Board rows count upward from the bottom, with row 15 at the bottom, while touch y counts
		// downward from the top. Row 15 lies half a sprite above the bottom edge, adjusted by the
		// scroll.
		float y = surface.getHeight() - ((15 - row) * GameActivity.SPRITE_HEIGHT
				+ GameActivity.SPRITE_HEIGHT / 2 - surface.getSurfaceScrollY());
		long now = SystemClock.uptimeMillis();
		send(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// Lifted 10 ms later at the same point, so the touch counts as a tap and not a drag.
		send(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
		settle();
	}

	/** Sends a touch at the surface's point (x, y) through the activity's window, as a phone does. */
	void send(MotionEvent event) {
		int[] at = new int[2];
		surface.getLocationInWindow(at);
		// Activity dispatch expects window coordinates, so the surface's offset in the window is
		// added.
		event.offsetLocation(at[0], at[1]);
		game.dispatchTouchEvent(event);
	}

	/** Taps the atom at (col, row), then the arrow on its side dx, dy. */
	void move(int col, int row, int dx, int dy) {
		tap(col, row);
		tap(col + dx, row + dy);
	}

	void click(int id) {
		game.findViewById(id).performClick();
		settle();
	}

	/** The id of the atom at (col, row), '#' for a wall, '.' for nothing. */
	char at(int col, int row) {
		Renderable cell = mover.getLevelObjectsMap()[row][col];
		// null is checked first, since an empty cell has no class.
		return cell == null ? '.' : cell instanceof Atom ? ((Atom) cell).id : '#';
	}

	/** Whether the sound effect from raw resource res has been played. */
	boolean played(int res) {
		return shadowOf(soundPool(game.getApplication())).wasResourcePlayed(res);
	}

	/** The SoundPool that the app plays its sounds through. */
	static android.media.SoundPool soundPool(android.app.Application application) {
		try {
			Field pool = MusicApplication.class.getDeclaredField("soundPool");
			pool.setAccessible(true);
			return (android.media.SoundPool) pool.get(application);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	String hud(int id) {
		return ((TextView) game.findViewById(id)).getText().toString();
	}

	/** Waits, at most 10 s, until every atom stands in its cell, and the UI has caught up. */
	void settle() {
		long end = System.currentTimeMillis() + 10000;
		do {
			// Keeps looping until the atoms stand still or the deadline passes; a timeout falls
			// through and leaves the test's asserts to fail.
			pause(30);
		} while (!still() && System.currentTimeMillis() < end);
		// An extra 100 ms lets the HUD pick up the finished move.
		pause(100);
	}

	private boolean still() {
		Renderable[][] map = mover.getLevelObjectsMap();
		for (int row = 0; row < map.length; row++) {
			for (int col = 0; col < map[row].length; col++) {
				Renderable cell = map[row][col];
				// A resting atom's sprite sits at col × width, (15 − row) × height, the same flip
				// as in tap.
				if (cell instanceof Atom && (cell.x != col * GameActivity.SPRITE_WIDTH
						|| cell.y != (15 - row) * GameActivity.SPRITE_HEIGHT)) {
					return false;
				}
			}
		}
		return true;
	}

	/** Waits, at most 10 s, for the level complete dialog. */
	static android.app.AlertDialog winDialog() {
		long end = System.currentTimeMillis() + 10000;
		while (ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < end) {
			pause(30);
		}
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Lets ms pass, both on the clock the loop thread reads and on the UI thread's. */
	static void pause(long ms) {
		try {
			// Real sleep, because the game loop runs on its own thread; idleFor only moves the
			// main looper's clock.
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
