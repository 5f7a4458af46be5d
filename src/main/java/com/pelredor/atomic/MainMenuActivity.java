/*
 * Runs the game's main menu screen. onCreate wires the buttons and loads the slide animations,
 * shows the change log when the stored version differs from the installed one, and reads the
 * first-launch flag. Every navigation goes through nextIntent, which stores the target and plays
 * the exit animation; that animation's end listener starts the stored activity and hides the menu,
 * and onResume slides everything back in. Dialogs are built on demand in onCreateDialog, keyed by
 * the integer ids. Each analytics call sits in its own try/catch, so a failing tracker never stops
 * the menu.
 */
package com.pelredor.atomic;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.nullwire.trace.ExceptionHandler;

public class MainMenuActivity extends BaseActivity implements View.OnClickListener {

	private static final String PAGE_NAME = "/main_menu";

	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog, so each one must stay
	 * distinct.
	 */
	protected static final int IMPORT_HIGHSCORES_DIALOG = 3;
	protected static final int READ_HELP_DIALOG = 2;
	protected static final int IMPORT_HIGHSCORES_PROGRESS_DIALOG = 4;
	protected static final int LICENCE_AGREEMENT_DIALOG = 1;
	protected static final int CHANGE_LOG_DIALOG = 5;

	private View mLogoView;
	private View mMainMenuContainer;
	private View mMenuButtonPlay;
	private View mMenuButtonHelp;
	private View mMenuButtonSettings;
	private View mMenuButtonAbout;

	private Animation mAnimationOutBottom;
	private Animation mAnimationInTop;
	private Animation mAnimationInBottom;

	/**
	 * Target chosen by nextIntent and consumed and cleared by the exit animation's end listener.
	 * When it is null, the animation only hides the menu.
	 */
	private Intent mNextIntent = null;
	/**
	 * Loaded from the same resource as mAnimationOutBottom but kept as its own instance, so only
	 * navigation exits carry the listener that launches an activity.
	 */
	private Animation mAnimationOutEndBottom;

	/**
	 * Set from preferences in onCreate. The stored flag is flipped to false at once, so only this
	 * first session sees true, and the first Play press clears it again so the help prompt appears
	 * once.
	 */
	protected boolean mIsFirstTime = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_menu_activity);

		mLogoView = findViewById(R.id.logo);
		mLogoView.setOnClickListener(this);
		mMainMenuContainer = findViewById(R.id.main_menu_container);

		mMenuButtonPlay = findViewById(R.id.menu_play);
		// Gives Play the initial focus for key and trackball navigation.
		mMenuButtonPlay.requestFocus();
		mMenuButtonPlay.setOnClickListener(this);


		mMenuButtonHelp = findViewById(R.id.menu_help);
		mMenuButtonHelp.setOnClickListener(this);

		mMenuButtonSettings = findViewById(R.id.menu_settings);
		mMenuButtonSettings.setOnClickListener(this);

		mMenuButtonAbout = findViewById(R.id.menu_about);
		mMenuButtonAbout.setOnClickListener(this);

		View facebookButton = findViewById(R.id.facebook_button);
		View twitterButton = findViewById(R.id.twitter_button);

		facebookButton.setOnClickListener(this);
		twitterButton.setOnClickListener(this);

		mAnimationOutBottom = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);


		mAnimationOutEndBottom = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
		mAnimationOutEndBottom.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {

				// The pending intent is cleared after launch, so a later replay of this animation
				// cannot start the same activity twice.
				if ( null != mNextIntent ) {
					startActivity(mNextIntent);
					mNextIntent = null;
				}
				// Hidden only once the slide finishes, so the exit is visible. onResume makes the
				// container visible again.
				mMainMenuContainer.setVisibility(View.INVISIBLE);
			}

		});

		mAnimationInTop = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);
		mAnimationInBottom = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);


		// Stays "unknown" if the package lookup throws. That equals the preference default, so the
		// change log is then skipped. On a fresh install, for example, the stored "unknown"
		// differs from a real name such as "1.2", and the dialog shows.
		String packageVersion = "unknown";
		try {
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			packageVersion = pi.versionName;
		} catch (Exception e) {
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String previousVersion = prefs.getString("previousVersion", "unknown");
		if ( !previousVersion.equals(packageVersion) ) {
			showDialog(CHANGE_LOG_DIALOG);
			// The current version is saved, so the change log appears only once per version
			// change.
			prefs.edit().putString("previousVersion", packageVersion).commit();
		}
		// Defaults to true, so an install with no saved preference counts as a first launch.
		mIsFirstTime = prefs.getBoolean("is_first_time", true);
		if ( mIsFirstTime ) {
			prefs.edit().putBoolean("is_first_time", false).commit();
			try {
				getTracker().trackEvent("installed", packageVersion, Build.MODEL, 1);
			} catch (Exception e) {
			}

		}

		try {
			getTracker().trackPageView(PAGE_NAME);
		} catch (Exception e) {
		}
		ExceptionHandler.register(this, "http://crash-reports.example/debug/log.php");
	}

	/**
	 * Runs on every return to this screen and undoes the INVISIBLE state left by the exit
	 * animation.
	 */
	protected void onResume() {
		super.onResume();
		mLogoView.setVisibility(View.VISIBLE);
		mLogoView.startAnimation(mAnimationInTop);
		mMainMenuContainer.setVisibility(View.VISIBLE);
		mMainMenuContainer.startAnimation(mAnimationInBottom);
	};

	/**
	 * Every branch plays the click sound first. Except for the first-launch Play path, every
	 * branch ends in nextIntent. An id that matches no case leaves intent null, so the menu still
	 * slides out but nothing is launched.
	 */
	@Override
	public void onClick(View view) {

		((MusicApplication)getApplication()).playEffect(MusicApplication.EFFECT_CLICK);

		Intent intent = null;
		switch ( view.getId() ) {
			case R.id.logo:
			case R.id.facebook_button:
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://www.facebook.com/pages/ExampleGame/000000000000000"));
				break;
			case R.id.twitter_button:
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://twitter.com/examplestudio"));
				break;
			case R.id.menu_play:

				// The first Play press asks about help instead of navigating. The dialog's buttons
				// then call nextIntent themselves.
				if ( mIsFirstTime ) {
					mIsFirstTime = false;
					showDialog(READ_HELP_DIALOG);
					return;
				}
				intent = new Intent(this, NewLevelPickerActivity.class);
				break;
			case R.id.menu_help:
				intent = new Intent(this, HelpActivity.class);
				break;
			case R.id.menu_settings:
				intent = new Intent(this, SettingsActivity.class);
				break;
			case R.id.menu_about:
				intent = new Intent(this, AboutActivity.class);
		}
		nextIntent(intent);
	}

	/**
	 * Called by showDialog the first time each id is used. An id with no case returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog alert = null;
		switch ( id ) {
			case LICENCE_AGREEMENT_DIALOG:
				alert = new AlertDialog.Builder(this)
						.setTitle(R.string.licence_agreement)
						.setMessage(R.string.licence_agreement_content)
						.setPositiveButton(R.string.accept, null)
						.create();
				// The title bar is removed and fullscreen is set on the dialog window before it is
				// first shown.
				Window window = alert.getWindow();
				window.requestFeature(Window.FEATURE_NO_TITLE);
				window.setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN, 
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
				dialog = alert;
				break;
			case CHANGE_LOG_DIALOG:
				alert = new AlertDialog.Builder(this)
				.setTitle(R.string.change_log)
				.setMessage(R.string.change_log_content)
				.setPositiveButton(R.string.accept, null)
				.create();
				Window window2 = alert.getWindow();
				window2.requestFeature(Window.FEATURE_NO_TITLE);
				window2.setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN, 
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
				dialog = alert;
				break;
			// Both choices go through nextIntent, so the menu slides out before either activity
			// opens. The event value is 1 for yes and 0 for no.
			case READ_HELP_DIALOG:
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.hint)
				.setMessage(R.string.do_you_want_to_read_help_first)
				.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent intent = new Intent(MainMenuActivity.this, HelpActivity.class);
						nextIntent(intent);

						try {
							getTracker().trackEvent("read_help_first", "yes", null, 1);
						} catch (Exception e) {
						}
					}
				})
				.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent intent = new Intent(MainMenuActivity.this, NewLevelPickerActivity.class);
						nextIntent(intent);

						try {
							getTracker().trackEvent("read_help_first", "no", null, 0);
						} catch (Exception e) {
						}
					}
					
				}).create();
				break;
		}
		return dialog;
	}


	/**
	 * Synchronized so the pending intent is set as one step. A second call before the animation
	 * ends overwrites it, so the latest target wins, and restarts the exit animation.
	 */
	protected synchronized void nextIntent(Intent nextIntent) {
		mNextIntent = nextIntent;
		mMainMenuContainer.startAnimation(mAnimationOutEndBottom);
	}

	// Copies progress and scores from the lite version's content provider into this app's provider.
	private void fetchDatabaseFromLiteVersion() {
		Uri content_uri = Uri.parse("content://com.pelredor.atomic/");
		Uri progress_uri = Uri.withAppendedPath(content_uri, "progress");
		Uri scores_uri = Uri.withAppendedPath(content_uri, "scores");

		// managedQuery binds the cursors to this activity's lifecycle. A null result means no
		// provider answered the URI, which is handled as nothing to import.
		Cursor progress = managedQuery(progress_uri, null, null, null, null);
		Cursor scores = managedQuery(scores_uri, null, null, null, null);

		if ( null == progress || null == scores ) {
			Log.i("com.pelredor.atomic", "Nothing to import;");
			try {
				getTracker().trackEvent("had_lite_version", "no", null, 0);
			} catch (Exception e) {
			}
			return;
		}
		try {
			getTracker().trackEvent("had_lite_version", "yes", null, 0);
		} catch (Exception e) {
		}
		// The application context's resolver is captured for use on the worker thread below.
		ContentResolver resolver = getApplicationContext().getContentResolver();

		// The copy runs off the UI thread. Rows are inserted into this app's provider one at a
		// time, progress first and then scores.
		Thread thread = new Thread() {
			public void run() {
				// moveToFirst returns false on an empty cursor, so the do/while body never runs
				// for zero rows.
				if ( progress.moveToFirst() ) {
					do {
						ContentValues cv = new ContentValues(2);
						cv.put("level_set", progress.getString(progress.getColumnIndex("level_set")));
						cv.put("level", progress.getInt(progress.getColumnIndex("level")));
						resolver.insert(ContentProvider.PROGRESS_URI, cv);
					} while ( progress.moveToNext() );
				}
				if ( scores.moveToFirst() ) {
					do {
						// Capacity five matches the five columns copied per score row.
						ContentValues cv = new ContentValues(5);
						cv.put("level_set", scores.getString(scores.getColumnIndex("level_set")));
						cv.put("level", scores.getInt(scores.getColumnIndex("level")));
						cv.put("player_name", scores.getString(scores.getColumnIndex("player_name")));
						cv.put("time", scores.getInt(scores.getColumnIndex("time")));
						cv.put("moves", scores.getInt(scores.getColumnIndex("moves")));
						resolver.insert(ContentProvider.SCORES_URI, cv);
					} while ( scores.moveToNext() );
				}
			}
		};
		thread.start();

	}

}
