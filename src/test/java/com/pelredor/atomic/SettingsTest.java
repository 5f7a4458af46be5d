/*
 * Tests the settings screen against MusicApplication. The effects switch flips the application's
 * flag and the button's icon. Calling the application's onCreate again stands in for a restart,
 * showing that the flags persist and that effects and music are stored apart. Each reset button
 * asks for confirmation. Only the positive answer empties its own table through the
 * ContentProvider and shows a toast.
 */
package com.pelredor.atomic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private SettingsActivity settings;
	private MusicApplication application;

	@Before
	public void start() {
		settings = Robolectric.setupActivity(SettingsActivity.class);
		// The switches change flags on this shared application object, and the assertions read the
		// flags there.
		application = (MusicApplication) settings.getApplication();
	}

	private int iconOf(int id) {
		// Returns the drawable resource id that the button's current image was created from.
		return shadowOf(((ImageView) settings.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void effectsSwitchFlipsAndSurvivesARestartWithoutTouchingMusic() {
		// Effects start enabled, so the button shows the icon for disabling them.
		assertEquals(R.drawable.menu_disable_sounds, iconOf(R.id.toggle_effects_button));

		settings.findViewById(R.id.toggle_effects_button).performClick();
		assertFalse(application.playEffects());
		assertEquals(R.drawable.menu_enable_sounds, iconOf(R.id.toggle_effects_button));

		// Re-running onCreate reloads the stored flags. Effects stay off, and music, which was
		// never touched, stays on.
		application.onCreate();
		assertFalse(application.playEffects());
		assertTrue(application.playMusic());

		// Turning music off and restarting must leave the effects flag as it was.
		application.enableMusic(false);
		application.onCreate();
		assertFalse(application.playEffects());

		AudioManager audio = (AudioManager) application.getSystemService(Context.AUDIO_SERVICE);
		// Setting the music stream volume to 8 makes the click's expected volume computable.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
		settings.findViewById(R.id.toggle_effects_button).performClick();
		assertTrue(application.playEffects());
		// The click plays at a quarter of the music stream's volume, as a 0..1 fraction.
		List<ShadowSoundPool.Playback> clicks =
				shadowOf(GameDriver.soundPool(application)).getResourcePlaybacks(R.raw.effect_click);
		assertEquals(1, clicks.size());
		// The expected volume is computed in float, with a tolerance of 0.001. Only the left
		// channel is checked.
		assertEquals(0.25f * 8 / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
				clicks.get(0).leftVolume, 0.001f);
		assertEquals(R.drawable.menu_disable_sounds, iconOf(R.id.toggle_effects_button));
		// After a final restart, each flag keeps its own last value: effects on, music off.
		application.onCreate();
		assertTrue(application.playEffects());
		assertFalse(application.playMusic());
	}

	/**
	 * Inserts one progress row for level 1 of "easy", and one score row for the same level with
	 * name, time 5000 and moves 3.
	 */
	private void store() {
		ContentValues progress = new ContentValues();
		progress.put("level_set", "easy");
		progress.put("level", 1);
		settings.getContentResolver().insert(ContentProvider.PROGRESS_URI, progress);
		// The copy constructor gives the score row the level_set and level values too.
		ContentValues score = new ContentValues(progress);
		score.put("player_name", "Ann");
		score.put("time", 5000);
		score.put("moves", 3);
		settings.getContentResolver().insert(ContentProvider.SCORES_URI, score);
	}

	private int rows(Uri uri) {
		// try-with-resources closes the cursor once it has been counted.
		try (Cursor c = settings.getContentResolver().query(uri, null, null, null, null)) {
			return c.getCount();
		}
	}

	private void answer(int button, int which) {
		// The reset makes getLatestAlertDialog return this button's confirmation rather than an
		// earlier one.
		ShadowAlertDialog.reset();
		settings.findViewById(button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		// Idling the looper lets work posted by the answer, such as the delete and its toast,
		// finish before the assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void resetsEmptyOnlyTheirTableAfterConfirming() {
		store();

		// A negative answer keeps the row and shows no toast.
		answer(R.id.reset_progress_button, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, rows(ContentProvider.PROGRESS_URI));
		assertNull(ShadowToast.getLatestToast());

		answer(R.id.reset_progress_button, DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, rows(ContentProvider.PROGRESS_URI));
		// Resetting progress leaves the scores table alone.
		assertEquals(1, rows(ContentProvider.SCORES_URI));
		assertEquals(settings.getString(R.string.deleted_successfully), ShadowToast.getTextOfLatestToast());

		// The second store adds a new progress row and a second score row, giving 2 scores and 1
		// progress row.
		store();
		answer(R.id.reset_scores_button, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, rows(ContentProvider.SCORES_URI));
		answer(R.id.reset_scores_button, DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, rows(ContentProvider.SCORES_URI));
		// The progress row from the second store survives the scores reset.
		assertEquals(1, rows(ContentProvider.PROGRESS_URI));
	}
}
