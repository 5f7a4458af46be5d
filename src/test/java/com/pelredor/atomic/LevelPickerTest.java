/*
 * Tests NewLevelPickerActivity's two modes: without a level_set extra it pages through the level
 * sets, and with one it pages through that set's levels. Progress and scores are written through
 * the content provider before the activity opens. The pager is driven by real touches and by
 * advancing the main looper frame by frame, so that its smooth scrolling finishes. Private view
 * fields are read by reflection, and accelerometer events check that a shake jumps to another
 * playable level.
 */
package com.pelredor.atomic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LevelPickerTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The activity from the last open call; every helper acts on it.
	 */
	private NewLevelPickerActivity picker;

	private void open(String set) {
		Intent intent = new Intent(context, NewLevelPickerActivity.class);
		if (set != null) {
			intent.putExtra("level_set", set);
		}
		picker = Robolectric.buildActivity(NewLevelPickerActivity.class, intent).setup().get();
		frames(100);
	}

	/** Lets ms pass on the UI thread, drawing a frame of the pager's smooth scroll every 16 ms. */
	private void frames(long ms) {
		// Example: 100 ms gives 7 frames, at passed 0, 16, up to 96, and computeScroll advances
		// the scroll one step in each frame.
		for (long passed = 0; passed < ms; passed += 16) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			picker.findViewById(R.id.scroll_view).computeScroll();
		}
	}

	private static Object field(Object view, String name) throws Exception {
		Field field = view.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(view);
	}

	private View page(int number) {
		return ((ViewGroup) picker.findViewById(R.id.scroll_container)).getChildAt(number - 1);
	}

	private int shownPage() {
		PagedHorizontalScrollView pager = picker.findViewById(R.id.scroll_view);
		// Page numbers are 1-based here, while the pager counts from 0.
		return pager.getPageForScroll(pager.getScrollX()) + 1;
	}

	private void showPage(int number) {
		PagedHorizontalScrollView pager = picker.findViewById(R.id.scroll_view);
		pager.scrollTo(pager.getScrollForPage(number - 1), 0);
		frames(100);
	}

	private void complete(int level) {
		ContentValues values = new ContentValues();
		values.put("level_set", "easy");
		values.put("level", level);
		context.getContentResolver().insert(ContentProvider.PROGRESS_URI, values);
	}

	/** Touches the view for holdMs, as a finger does, then lets the pager settle. */
	private void press(int id, long holdMs) {
		// Touches the view's center in window coordinates, with the up event holdMs after the
		// down; callers pass 0 for a tap and 700 for a long hold.
		View view = picker.findViewById(id);
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f;
		float y = at[1] + view.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		picker.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		frames(holdMs);
		picker.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
				MotionEvent.ACTION_UP, x, y, 0));
		frames(1000);
	}

	private Intent started() {
		return shadowOf(picker).getNextStartedActivity();
	}

	@Test
	public void setsShowTheirProgressPageAndOpen() throws Exception {
		complete(1);
		open(null);

		ViewGroup tiles = picker.findViewById(R.id.scroll_container);
		// Three set tiles, and the first set's tile shows 1 of its levels completed.
		assertEquals(3, tiles.getChildCount());
		int easyLevels = LevelLoader.getLevelNames(context, "easy").length;
		assertEquals("Completed: 1/" + easyLevels, field(tiles.getChildAt(0), "mProgress"));
		assertFalse(picker.findViewById(R.id.button_prev).isEnabled());

		press(R.id.button_next, 0);
		assertEquals(2, shownPage());
		assertTrue(picker.findViewById(R.id.button_prev).isEnabled());

		// A 700 ms hold on next still moves one page, from 2 to 3; on the last page, next is
		// disabled.
		press(R.id.button_next, 700);
		assertEquals(3, shownPage());
		assertFalse(picker.findViewById(R.id.button_next).isEnabled());

		press(R.id.button_prev, 0);
		page(2).performClick();
		assertEquals("atomix", started().getStringExtra("level_set"));

		open(null);
		// The test expects a new picker to open on page 2, the set started last.
		assertEquals(2, shownPage());
		press(R.id.button_play, 0);
		assertEquals("atomix", started().getStringExtra("level_set"));

		// Holding prev for 700 ms from page 2 reaches page 1.
		press(R.id.button_prev, 700);
		assertEquals(1, shownPage());
	}

	@Test
	public void levelsShowLocksScoresAndStartTheGame() throws Exception {
		complete(1);
		ContentValues score = new ContentValues();
		score.put("level_set", "easy");
		score.put("level", 1);
		score.put("player_name", "Ann");
		// 65000 ms must show as 1:05.
		score.put("time", 65000);
		score.put("moves", 2);
		context.getContentResolver().insert(ContentProvider.SCORES_URI, score);
		score.put("player_name", "Bob");
		score.put("moves", 5);
		// Bob's 5 moves are worse than Ann's 2, so the page must show Ann.
		context.getContentResolver().insert(ContentProvider.SCORES_URI, score);
		open("easy");

		int levels = LevelLoader.getLevelNames(context, "easy").length;
		assertEquals(levels, ((ViewGroup) picker.findViewById(R.id.scroll_container)).getChildCount());
		assertEquals(1, field(page(1), "level_number"));
		assertEquals(LevelLoader.getLevelNames(context, "easy")[0], field(page(1), "level_name"));
		assertArrayEquals(LevelLoader.loadLevel(context, "easy", 1).mole_map,
				(char[][]) field(page(1), "mole_map"));
		assertEquals(true, field(page(1), "complete"));
		assertEquals(2, field(page(1), "highscore_moves"));
		assertEquals("1:05", field(page(1), "highscore_time"));
		assertEquals("Ann", field(page(1), "highscore_player"));
		assertEquals(false, field(page(2), "complete"));

		page(2).performClick();
		Intent game = started();
		assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
		assertEquals("easy", game.getStringExtra("level_set"));
		assertEquals(2, game.getIntExtra("level", 0));

		// With one level completed, levels up to 4 are open and 5 is locked; the next test shows
		// the limit moving to 5 after two completed levels.
		assertTrue(page(4).hasOnClickListeners());
		assertEquals(true, field(page(4), "enabled"));
		assertFalse(page(5).hasOnClickListeners());
		assertEquals(false, field(page(5), "enabled"));
	}

	@Test
	public void theLockFollowsTheCompletedLevels() {
		complete(1);
		complete(2);
		open("easy");

		assertTrue(page(5).hasOnClickListeners());
		assertFalse(page(6).hasOnClickListeners());

		showPage(6);
		assertFalse(picker.findViewById(R.id.button_play).isEnabled());
		// Calling startGame directly while a locked page is shown must start nothing.
		picker.startGame();
		assertEquals(null, started());

		showPage(5);
		assertTrue(picker.findViewById(R.id.button_play).isEnabled());
		press(R.id.button_play, 0);
		assertEquals(5, started().getIntExtra("level", 0));
	}

	@Test
	public void aShakeShowsAnotherOpenLevel() throws Exception {
		SensorManager sensors = context.getSystemService(SensorManager.class);
		// The accelerometer is registered before open, because ShakeListener's constructor throws
		// when no accelerometer exists.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		open("easy");

		for (int shake = 0; shake < 4; shake++) {
			int before = shownPage();
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer,
					new float[] { 3 * SensorManager.GRAVITY_EARTH, 0, 0 }).build());
			// 600 ms of frames lets the pager scroll to the chosen page.
			frames(600);
			assertNotEquals(before, shownPage());
			// With no levels completed, the shown page must stay within the open levels.
			assertTrue(shownPage() <= Config.PLAYABLE_UNCOMPLETED_LEVELS);
			// Real time must pass because ShakeListener reads System.currentTimeMillis. The 1000
			// ms sleep plus the time the frames take puts the next shake past its interval, which
			// must be strictly exceeded.
			Thread.sleep(1000);
		}
	}
}
