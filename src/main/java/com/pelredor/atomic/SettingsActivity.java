/*
 * Shows a settings screen whose buttons toggle sound effects and, after a yes/no confirmation
 * dialog, delete saved progress or high scores through the content resolver. onCreate binds the
 * views, routes their clicks to onClick and keeps the application object that holds the effects
 * setting. onResume and onClick both set the effects button image from that setting. Reset buttons
 * only request a dialog by id; onCreateDialog builds it and deletes the data when yes is pressed.
 */
package com.pelredor.atomic;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

public class SettingsActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog, so the two values must stay
	 * distinct.
	 */
	private static final int DIALOG_CONFIRM_RESET_PROGRESS = 1;
	private static final int DIALOG_CONFIRM_RESET_SCORES = 2;
	private ImageView toggle_music_button;
	private ImageView toggle_effects_button;
	/**
	 * Set in onCreate and read by onResume and onClick, which the activity lifecycle runs after
	 * onCreate.
	 */
	private MusicApplication application;
	private static final String PAGE_NAME = "/settings";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_activity);

		toggle_music_button = (ImageView) findViewById(R.id.toggle_music_button);
		toggle_effects_button = (ImageView) findViewById(R.id.toggle_effects_button);
		View reset_progress_button = findViewById(R.id.reset_progress_button);
		View reset_highscores_button = findViewById(R.id.reset_scores_button);

		// All four views share this listener, and onClick tells them apart by view id.
		toggle_music_button.setOnClickListener(this);
		toggle_effects_button.setOnClickListener(this);
		reset_progress_button.setOnClickListener(this);
		reset_highscores_button.setOnClickListener(this);

		Animation animationInTop = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);
		Animation animationInBottom = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);

		findViewById(R.id.logo).startAnimation(animationInTop);
		toggle_music_button.startAnimation(animationInBottom);
		toggle_effects_button.startAnimation(animationInBottom);
		reset_progress_button.startAnimation(animationInBottom);
		reset_highscores_button.startAnimation(animationInBottom);

		application = (MusicApplication) getApplication();
		  // Tracking exceptions are swallowed so a failure there cannot stop the screen from
		  // finishing setup.
		  try {
				getTracker().trackPageView(PAGE_NAME);
			} catch (Exception e) {}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The image shows the action a tap would take: with effects on, the disable image is
		// shown. Refreshing on each resume keeps it in step if the setting changed while the
		// screen was hidden.
		if(application.playEffects()) {
			toggle_effects_button.setImageResource(R.drawable.menu_disable_sounds);
		} else {
			toggle_effects_button.setImageResource(R.drawable.menu_enable_sounds);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.toggle_effects_button:
			// Flips the setting, then re-reads it to choose the image with the same mapping as
			// onResume.
			application.enableEffects(!application.playEffects());
			if(application.playEffects()) {
				toggle_effects_button.setImageResource(R.drawable.menu_disable_sounds);
			} else {
				toggle_effects_button.setImageResource(R.drawable.menu_enable_sounds);
			}
			break;
		case R.id.reset_progress_button:
			showDialog(DIALOG_CONFIRM_RESET_PROGRESS);
			break;
		case R.id.reset_scores_button:
			showDialog(DIALOG_CONFIRM_RESET_SCORES);
			break;
		default:
			break;
		}
		
		((MusicApplication) getApplication()).playEffect(MusicApplication.EFFECT_CLICK);
	}


    @Override
    protected Dialog onCreateDialog(int id) {
    	// Android keeps managed dialogs by id, so this normally runs once per id. The null
    	// listener on No just dismisses the dialog.
    	AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    	dialog.setTitle(R.string.are_you_sure);
		dialog.setNegativeButton(android.R.string.no, null);
    	switch (id) {
    	case DIALOG_CONFIRM_RESET_PROGRESS:
    		dialog.setMessage(R.string.are_you_sure_you_want_to_reset_progress);
    		dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				  // A tracking failure is ignored so the deletion below still runs.
    				  try {
    						getTracker().trackEvent("reset", "progress", null, 0);
    					} catch (Exception e) {}
    				getContentResolver().delete(ContentProvider.PROGRESS_URI, "1", null);
    				Toast.makeText(SettingsActivity.this, R.string.deleted_successfully, Toast.LENGTH_SHORT).show();
    			}
    		});
    		
    		return dialog.create();
    	case DIALOG_CONFIRM_RESET_SCORES:
    		dialog.setMessage(R.string.are_you_sure_you_want_to_reset_scores);
    		dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				  try {
  						getTracker().trackEvent("reset", "highscores", null, 0);
  					} catch (Exception e) {}
    				getContentResolver().delete(ContentProvider.SCORES_URI, "1", null);
    				Toast.makeText(SettingsActivity.this, R.string.deleted_successfully, Toast.LENGTH_SHORT).show();
    			}
    		});
    		
    		return dialog.create();
		default:
			// Ids other than the two confirmations are left to the base class.
			return super.onCreateDialog(id);
		}
    }
}
