/*
 * Drives the main menu under Robolectric: each test clicks a view, runs the main looper for a
 * second, then reads the activity or address that the click started. The first Play press asks
 * whether to read help first. The answer picks the help screen or the level picker, and a later
 * Play press goes straight to the picker without asking. Setup closes and forgets the dialog that
 * starting the menu shows, so each test sees only the dialogs it opens.
 */
package com.pelredor.atomic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	private MainMenuActivity menu;

	@Before
	public void startMenu() {
		menu = Robolectric.setupActivity(MainMenuActivity.class);
		// Starting the menu leaves an alert dialog open. Dismissing it and resetting the shadow
		// means getLatestAlertDialog returns only dialogs a test triggers, or null.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		ShadowAlertDialog.reset();
	}

	/** Clicks the view, lets the menu slide out, and returns the activity it started. */
	private Intent click(int id) {
		menu.findViewById(id).performClick();
		return afterSlideOut();
	}

	private Intent afterSlideOut() {
		// A second of main-looper time lets posted work such as the slide-out run before the
		// started intent is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// getNextStartedActivity takes the intent off Robolectric's queue, so each call yields a
		// newer start or null.
		return shadowOf(menu).getNextStartedActivity();
	}

	private static String className(Intent intent) {
		return intent.getComponent().getClassName();
	}

	@Test
	public void firstPlayAsksAboutHelpOnceThenOpensThePicker() throws Exception {
		menu.findViewById(R.id.menu_play).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(menu.getString(R.string.do_you_want_to_read_help_first),
				shadowOf(ask).getMessage().toString());
		// While the question is still open, nothing is started, even after the slide-out time.
		assertNull(afterSlideOut());

		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(NewLevelPickerActivity.class.getName(), className(afterSlideOut()));

		// Clearing the record lets the null check below prove that the second Play press asked
		// nothing.
		ShadowAlertDialog.reset();
		assertEquals(NewLevelPickerActivity.class.getName(), className(click(R.id.menu_play)));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// soundPool is a private field of MusicApplication, so it is read by reflection to check
		// that the click effect played.
		Field pool = MusicApplication.class.getDeclaredField("soundPool");
		pool.setAccessible(true);
		assertTrue(shadowOf((SoundPool) pool.get(menu.getApplication()))
				.wasResourcePlayed(R.raw.effect_click));
	}

	@Test
	public void sureInTheHelpQuestionShowsTheRules() {
		menu.findViewById(R.id.menu_play).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent help = afterSlideOut();
		assertEquals(HelpActivity.class.getName(), className(help));

		Activity rules = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
		ViewGroup content = rules.findViewById(android.R.id.content);
		// This assumes the help layout's first child is a ViewGroup whose first child is the
		// TextView holding the rules.
		TextView text = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		assertTrue(text.getText().toString().contains("Tap an atom"));
	}

	@Test
	public void menuButtonsOpenTheirScreensAndAddresses() {
		assertEquals(HelpActivity.class.getName(), className(click(R.id.menu_help)));
		assertEquals(SettingsActivity.class.getName(), className(click(R.id.menu_settings)));
		Intent about = click(R.id.menu_about);
		assertEquals(AboutActivity.class.getName(), className(about));

		Intent facebook = click(R.id.facebook_button);
		assertEquals(Intent.ACTION_VIEW, facebook.getAction());
		assertTrue(facebook.getDataString().contains("facebook.com"));
		// The logo opens the same address as the Facebook button.
		assertEquals(facebook.getData(), click(R.id.logo).getData());
		assertTrue(click(R.id.twitter_button).getDataString().contains("twitter.com"));

		Activity aboutScreen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
		// The about screen's root view is a TextView showing the app's name and version.
		assertEquals("Atomic 1.0", ((TextView) aboutScreen.findViewById(R.id.root)).getText().toString());
	}
}
