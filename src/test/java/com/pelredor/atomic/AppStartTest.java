/*
 * Checks the app's first launch under Robolectric. The launcher intent opens the main menu, which
 * animates its container, shows the change log, installs the crash handler and logs one install
 * event under the Tracker tag. A second start in the same test must show no dialog and log no
 * further install event.
 */
package com.pelredor.atomic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.nullwire.trace.ExceptionHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	/**
	 * Counts Tracker log messages that begin with "event installed". The log spans the whole test,
	 * so the later check proves that a second start adds none.
	 */
	private static long installedEvents() {
		return ShadowLog.getLogsForTag("Tracker").stream()
				.filter(log -> log.msg.startsWith("event installed")).count();
	}

	@Test
	public void firstStartShowsChangeLogOnceAndTracksInstallOnce() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(MainMenuActivity.class.getName(), launch.getComponent().getClassName());
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class, launch).setup().get();
		assertEquals(1, shadowOf((View) menu.findViewById(R.id.main_menu_container)).getAnimations().size());
		// Runs the main thread's queued work, so that tasks posted during startup are done before
		// the checks.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(menu.getApplication() instanceof MusicApplication);
		assertEquals(View.VISIBLE, menu.findViewById(R.id.main_menu_container).getVisibility());
		AlertDialog changeLog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(changeLog.isShowing());
		assertEquals(menu.getString(R.string.change_log_content),
				shadowOf(changeLog).getMessage().toString());
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);
		assertEquals(1, installedEvents());

		// Forgetting the first dialog means that any dialog found below could only come from the
		// second start.
		ShadowAlertDialog.reset();
		Robolectric.setupActivity(MainMenuActivity.class);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(1, installedEvents());
	}
}
