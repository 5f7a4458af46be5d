/*
 * Shows a horizontally paged strip of tiles: one per level set, or, when the launching intent
 * carries a "level_set" extra, one preview per level of that set. PagedHorizontalScrollView
 * reports each scroll back through onScrollChange. That method turns the offset into the 1-based
 * mCurrentItem, saves it to the default SharedPreferences and schedules updateButtonsRunnable to
 * refresh the prev, next and play buttons. onResume rebuilds the tiles from LevelLoader and the
 * progress and scores content URIs, then restores the saved page. Play, tile taps and shakes all
 * act on mCurrentItem, either starting GameActivity for a level or reopening this activity for a
 * chosen set.
 */
package com.pelredor.atomic;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.pelredor.utils.ShakeListener;
import com.pelredor.utils.Utils;

public class NewLevelPickerActivity extends BaseActivity implements
		ShakeListener.OnShakeListener, View.OnClickListener,
		View.OnLongClickListener,
		PagedHorizontalScrollView.OnScrollChangeListener {

	private static final String PAGE_NAME = "/level_picker/";
	private static final String PAGE_NAME_LEVEL_SETS = "/level_sets_picker/";
	/**
	 * Fractions of the display size: tile width is screen width times CHILD_WIDTH, tile height is
	 * screen height times CHILD_HEIGHT, and the margin is a fraction of screen width.
	 */
	public static float CHILD_HORIZONTAL_MARGIN = 0.0f;
	public static float CHILD_WIDTH = 1.0f;
	public static float CHILD_HEIGHT = 0.7f;

	private int mViewWidth;
	private int mViewHeight;
	private int mViewMarginHorizontal;
	private int mLastMarginHorizontal;
	private int mViewMarginVertical;
	/**
	 * Number of tiles, and so the highest valid 1-based mCurrentItem; the next button is disabled
	 * when it is reached.
	 */
	private int mLastItemIndex;

	private Handler mHandler = new Handler();
	private PagedHorizontalScrollView mScrollView;
	private ViewGroup mScrollContainer;
	private ImageButton mButtonPrev;
	private ImageButton mButtonNext;
	private ImageButton mButtonPlay;
	private LevelLoader.AtomicLevelSet[] mLevelSets;
	/**
	 * 1-based index of the page shown, so page 0 of the scroll view is item 1.
	 */
	private int mCurrentItem = 1;
	/**
	 * Prefix of the set being shown, or null when the activity lists level sets; most methods
	 * branch on it.
	 */
	private String mCurrentLevelSet = null;

	private Animation mAnimationInLeft;
	private Animation mAnimationInRight;
	private Animation mAnimationInBottom;
	private Animation mSlideInBottomAnimation;
	private Animation mSlideOutBottomAnimation;

	private ShakeListener mShakeListener = null;

	/**
	 * Recomputes whether the current item may be played and sets the button states; it runs once
	 * in onResume and, debounced, after each page change.
	 */
	private Runnable updateButtonsRunnable = new Runnable() {
		@Override
		public void run() {
			boolean canBePlayed = false;

			if (mCurrentLevelSet != null) {
				// Counts progress rows for this set up to the current level; in level-set mode no
				// query is made and play is always allowed.
				Cursor c = managedQuery(ContentProvider.PROGRESS_URI, null,
						"level_set = ? AND level <= ?", new String[] {
								mCurrentLevelSet, "" + mCurrentItem },
						"level ASC");

				canBePlayed = true;

				// The first PLAYABLE_UNCOMPLETED_LEVELS items are always playable; beyond them the
				// item must lie within that allowance of the completed count. Say the allowance
				// were 3 and two levels up to item 6 were completed: 2 + 3 = 5 < 6, so play is
				// disabled.
				if (mCurrentItem > Config.PLAYABLE_UNCOMPLETED_LEVELS) {
					canBePlayed = c.getCount()
							+ Config.PLAYABLE_UNCOMPLETED_LEVELS >= mCurrentItem;
				}
			} else {
				canBePlayed = true;
			}

			if (canBePlayed) {
				// isEnabled doubles as the shown state, so the slide animations run only when
				// playability flips, not on every page change.
				if (!mButtonPlay.isEnabled()) {
					mButtonPlay.setVisibility(View.VISIBLE);
					mButtonPlay.setEnabled(true);
					mButtonPlay.startAnimation(mSlideInBottomAnimation);
				}
			} else {
				if (mButtonPlay.isEnabled()) {
					// The button stays visible until mSlideOutBottomAnimation ends, when its
					// listener hides it.
					mButtonPlay.setEnabled(false);
					mButtonPlay.startAnimation(mSlideOutBottomAnimation);
				}
			}

			if (mCurrentItem == 1) {
				mButtonPrev.setEnabled(false);
			} else {
				mButtonPrev.setEnabled(true);
			}

			if (mCurrentItem == mLastItemIndex) {
				mButtonNext.setEnabled(false);
			} else {
				mButtonNext.setEnabled(true);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If the shake sensor cannot be set up, mShakeListener stays null and onPause and onResume
		// skip it.
		try {
			mShakeListener = new ShakeListener(this);
			mShakeListener.setOnShakeListener(this);
		} catch (Exception ex) {
			// NOP
		}

		mSlideInBottomAnimation = AnimationUtils.loadAnimation(this,
				R.anim.slide_in_bottom);
		mSlideOutBottomAnimation = AnimationUtils.loadAnimation(this,
				R.anim.slide_out_bottom);

		mSlideOutBottomAnimation
				.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						mButtonPlay.setVisibility(View.INVISIBLE);
					}
				});

		// The "level_set" extra chooses the mode: present means the levels of that set, absent
		// means the list of sets.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mCurrentLevelSet = extras.getString("level_set");
		}

		setContentView(R.layout.new_level_picker_activity);

		mScrollView = (PagedHorizontalScrollView) findViewById(R.id.scroll_view);
		mScrollContainer = (ViewGroup) findViewById(R.id.scroll_container);

		mButtonNext = (ImageButton) findViewById(R.id.button_next);
		mButtonPrev = (ImageButton) findViewById(R.id.button_prev);
		mButtonPlay = (ImageButton) findViewById(R.id.button_play);

		mButtonNext.setOnClickListener(this);
		mButtonNext.setOnLongClickListener(this);
		mButtonPrev.setOnClickListener(this);
		mButtonPrev.setOnLongClickListener(this);
		mButtonPlay.setOnClickListener(this);

		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();

		// Example with a 480-pixel-wide display and the default fractions: tile width 480,
		// horizontal margin 0, and mLastMarginHorizontal = 480 * (1 - 1 - 0) / 2 = 0; a narrower
		// tile would leave half the spare width at each outer end.
		mViewWidth = (int) (width * CHILD_WIDTH);
		mViewHeight = (int) (height * CHILD_HEIGHT);
		mViewMarginHorizontal = (int) (width * CHILD_HORIZONTAL_MARGIN);
		mLastMarginHorizontal = (int) (width
				* (1 - CHILD_WIDTH - CHILD_HORIZONTAL_MARGIN * 2) / 2);
		mViewMarginVertical = (int) (width * CHILD_HORIZONTAL_MARGIN);

		// The scroll view's page math depends on these sizes, so they are set before any
		// scrolling.
		mScrollView.setChildSize(mViewWidth, mViewHeight,
				mViewMarginHorizontal, mViewMarginVertical,
				mLastMarginHorizontal);
		mScrollView.setOnScrollChangeLister(this);

		mAnimationInLeft = AnimationUtils.loadAnimation(this,
				R.anim.slide_in_left);
		mAnimationInRight = AnimationUtils.loadAnimation(this,
				R.anim.slide_in_right);
		mAnimationInBottom = AnimationUtils.loadAnimation(this,
				R.anim.slide_in_bottom);

		// Tracking failures are swallowed so they cannot stop the screen from opening.
		try {
			if (mCurrentLevelSet != null) {
				getTracker().trackPageView(PAGE_NAME + mCurrentLevelSet);
			} else {
				getTracker().trackPageView(PAGE_NAME_LEVEL_SETS);
			}
		} catch (Exception ex) {
			// NOP
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onPause() {
		super.onPause();

		if (mShakeListener != null)
			mShakeListener.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (mShakeListener != null)
			mShakeListener.resume();

		// Tiles are rebuilt on every resume so completion marks and scores reflect games finished
		// since the last visit.
		mScrollContainer.removeAllViews();

		if (mCurrentLevelSet != null) {
			updateDataLevels();
		} else {
			updateDataLevelSets();
		}

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		boolean last_level_completed = prefs.getBoolean("last_level_completed",
				false);

		// If last level completed return to levelset picker
		if (last_level_completed) {
			// finish() only schedules the close, so the flag is still cleared on the next line;
			// removing it means only this resume acts on it.
			finish();
			prefs.edit().remove("last_level_completed").commit();
		}

		final int currentLevel;

		// The saved page is kept per set under a key ending in the set prefix, and separately for
		// the set list; both default to item 1.
		if (mCurrentLevelSet != null) {
			currentLevel = prefs.getInt(
					"level_picker_activity_level_" + mCurrentLevelSet, 1);
		} else {
			currentLevel = prefs
					.getInt("level_picker_activity_levelset", 1);
		}

		// HorizontalScrollView clamps scrollTo to the laid-out content, which may not exist yet on
		// the first resume, so the same scroll is retried after 10 and 50 ms below. Each scrollTo
		// also reaches onScrollChange, which updates mCurrentItem.
		mScrollView.scrollTo(mScrollView.getScrollForPage(currentLevel - 1), 0);

		Log.i("com.pelredor.atomic", "I" + mScrollView.getWidth() + " "
				+ mScrollView.getScrollForPage(currentLevel - 1));
		// Runs at once so the buttons match the restored item before the delayed scrolls land.
		updateButtonsRunnable.run();

		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				mScrollView.scrollTo(mScrollView
						.getScrollForPage(currentLevel - 1), 0);
			}
		}, 10);

		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				mScrollView.scrollTo(mScrollView
						.getScrollForPage(currentLevel - 1), 0);
			}
		}, 50);

		mButtonNext.startAnimation(mAnimationInRight);
		mButtonPrev.startAnimation(mAnimationInLeft);
		mButtonPlay.startAnimation(mAnimationInBottom);
	}

	/**
	 * Builds one LevelSetTileView per set, indexed from 0, each showing its completed and total
	 * level counts.
	 */
	private void updateDataLevelSets() {
		String progress = getString(R.string.level_set_progress) + ' ';

		mLevelSets = LevelLoader.getLevelSets(this);

		mLastItemIndex = mLevelSets.length;

		int len = mLastItemIndex;

		for (int level_number = 0; level_number < len; level_number++) {
			LevelLoader.AtomicLevelSet item = mLevelSets[level_number];

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					mViewWidth, LinearLayout.LayoutParams.FILL_PARENT);

			// Only the two outer ends get mLastMarginHorizontal, which centres the first and last
			// tiles; with a single set the first branch wins and the right end gets no extra
			// margin.
			if (level_number == 0) {
				params.setMargins(mViewMarginHorizontal + mLastMarginHorizontal,
						mViewMarginVertical, 0, mViewMarginVertical);
			} else if (level_number == len - 1) {
				params.setMargins(mViewMarginHorizontal, mViewMarginVertical,
						mViewMarginHorizontal + mLastMarginHorizontal,
						mViewMarginVertical);
			} else {
				params.setMargins(mViewMarginHorizontal, mViewMarginVertical, 0,
						mViewMarginVertical);
			}

			LevelSetTileView child = new LevelSetTileView(this);

			child.setMaxWidth(mViewWidth);
			child.setMaxHeight(mViewHeight);
			child.setMinimumWidth(mViewWidth);
			child.setMinimumHeight(mViewHeight);
			child.setAdjustViewBounds(true);

			child.setLayoutParams(params);
			child.setProgress(progress + item.completed_levels + "/"
					+ item.all_levels);

			// Unknown prefixes fall back to the easy tile image; if loading the image throws, the
			// tile is left without one.
			try {
				if (item.prefix.equals("easy")) {
					child.setImageResource(R.drawable.level_sets_tile_easy);
				} else if (item.prefix.equals("atomix")) {
					child.setImageResource(R.drawable.level_sets_tile_medium);
				} else if (item.prefix.equals("ultimate")) {
					child.setImageResource(R.drawable.level_sets_tile_ultimate);
				} else {
					child.setImageResource(R.drawable.level_sets_tile_easy);
				}
			} catch (Exception ex) {
				// NOP
			}

			// The listener ignores which tile was tapped and opens the set at mCurrentItem, the
			// page currently snapped to.
			child.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					loadLevelSet();
				}
			});

			mScrollContainer.addView(child, params);
		}

		mScrollContainer.requestLayout();
	}

	/**
	 * Builds one PreviewView per level, numbered from 1, and marks which levels are playable and
	 * completed and what their best scores are.
	 */
	private void updateDataLevels() {

		// Here the allowance is added to the completed count for the whole set, not to the count
		// up to one item as in updateButtonsRunnable and startGame.
		int maxPlaybleLevel = Config.PLAYABLE_UNCOMPLETED_LEVELS;

		Cursor c = managedQuery(ContentProvider.PROGRESS_URI, null,
				"level_set = ? ", new String[] { mCurrentLevelSet }, null);

		maxPlaybleLevel += c.getCount();

		final CharSequence[] level_names = LevelLoader.getLevelNames(this,
				mCurrentLevelSet);

		mLastItemIndex = level_names.length;

		LevelLoader.AtomicLevel atomic_level = null;

		int len = mLastItemIndex;

		// A level that fails to load ends the loop, so no tile is added for it or for any later
		// level.
		for (int level_number = 1; level_number <= len; level_number++) {

			try {
				atomic_level = LevelLoader.loadLevel(this, mCurrentLevelSet,
						level_number);
			} catch (LevelLoader.LevelLoadException e) {
				break;
			}

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.FILL_PARENT);

			if (level_number == 1) {
				params.setMargins(mViewMarginHorizontal + mLastMarginHorizontal,
						mViewMarginVertical, 0, mViewMarginVertical);
			} else if (level_number == len) {
				params.setMargins(mViewMarginHorizontal, mViewMarginVertical,
						mViewMarginHorizontal + mLastMarginHorizontal,
						mViewMarginVertical);
			} else {
				params.setMargins(mViewMarginHorizontal, mViewMarginVertical, 0,
						mViewMarginVertical);
			}

			PreviewView child = new PreviewView(this);

			child.setMaxWidth(mViewWidth);
			child.setMaxHeight(mViewHeight);
			child.setMinimumWidth(mViewWidth);
			child.setMinimumHeight(mViewHeight);

			boolean playable = level_number <= maxPlaybleLevel;

			child.setLevel(level_number, null,
					level_names[level_number - 1],
					mCurrentLevelSet, playable);
			child.setMole(atomic_level.atoms_map, atomic_level.mole_map);

			if (playable) {

				// Copied into a final local because the anonymous listener cannot capture the
				// changing loop variable.
				final int lvl_nbr = level_number;
				child.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mCurrentItem = lvl_nbr;
						startGame();
					}
				});

				// A progress row for this exact level marks it complete.
				Cursor c1 = managedQuery(ContentProvider.PROGRESS_URI, null,
						"level_set = ? AND level = ?", new String[] {
								mCurrentLevelSet, level_number + "" }, "level ASC LIMIT 1");
				
				boolean levelComplete = c1.getCount() == 1;
				
				if (levelComplete) {

					child.setComplete(true);
					// The best score is the row with the fewest moves; moveToFirst must succeed
					// before its columns are read, and the time goes through Utils.msToMMSS for
					// display.
					c1 = managedQuery(ContentProvider.SCORES_URI, null,
							"level_set = ? AND level = ?", new String[] {
									mCurrentLevelSet, level_number + "" },
							"moves ASC LIMIT 1");

					boolean hasScore = c1.getCount() > 0 && c1.moveToFirst();

					if (hasScore) {
						child.setHighscore(
								c1.getInt(c1.getColumnIndex("moves")),
								Utils.msToMMSS(c1.getInt(c1
										.getColumnIndex("time"))),
								c1.getString(c1.getColumnIndex("player_name")));
					}
				}
			}

			mScrollContainer.addView(child, params);
		}

		mScrollContainer.requestLayout();
	}

	@Override
	public void onClick(View view) {
		// In level mode the click sound is played by startGame, and only when the level is
		// allowed.
		switch (view.getId()) {
		case R.id.button_play:
			if (mCurrentLevelSet != null) {
				startGame();
			} else {
				((MusicApplication) getApplication())
						.playEffect(MusicApplication.EFFECT_CLICK);
				loadLevelSet();
			}
			break;

		case R.id.button_next:
			((MusicApplication) getApplication())
					.playEffect(MusicApplication.EFFECT_CLICK);
			// Moves one page width; the scroll view reports each step, so mCurrentItem follows
			// along.
			mScrollView.smoothScrollBy(mViewWidth + mViewMarginHorizontal, 0);
			break;

		case R.id.button_prev:
			((MusicApplication) getApplication())
					.playEffect(MusicApplication.EFFECT_CLICK);
			mScrollView.smoothScrollBy(-(mViewWidth + mViewMarginHorizontal), 0);
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onLongClick(View view) {

		boolean handled = false;

		switch (view.getId()) {
		case R.id.button_next:
			// The target lies past the last page; HorizontalScrollView stops smooth scrolls at the
			// end of its content.
			mScrollView.smoothScrollTo(mViewWidth * mLastItemIndex, 0);
			handled = true;
			break;

		case R.id.button_prev:
			mScrollView.smoothScrollTo(0, 0);
			handled = true;
			break;
		}

		return handled;
	}

	@Override
	public void onScrollChange(int x, int y) {
		// Converts the offset to a page and adds 1 for the 1-based item; repeated reports for the
		// same page do nothing.
		int lvl = mScrollView.getPageForScroll(x) + 1;

		if (mCurrentItem != lvl) {
			mCurrentItem = lvl;

			// Removing the pending run first debounces the update: during a fast scroll the
			// buttons change once, 50 ms after the last page change.
			mHandler.removeCallbacks(updateButtonsRunnable);
			mHandler.postDelayed(updateButtonsRunnable, 50);

			// Saves the page on every change so onResume can restore it.
			SharedPreferences.Editor editor = PreferenceManager
					.getDefaultSharedPreferences(this).edit();

			if (mCurrentLevelSet != null) {

				editor.putInt("level_picker_activity_level_" + mCurrentLevelSet,
						mCurrentItem);
			} else {

				editor.putInt("level_picker_activity_levelset", mCurrentItem);
			}

			editor.commit();
		}
	}

	/**
	 * Repeats the playability rule of updateButtonsRunnable against a fresh query, because tile
	 * taps and the play button call here directly; a locked level returns with no sound and no
	 * navigation.
	 */
	public synchronized void startGame() {

		int current_item = mCurrentItem;
		int maxPlaybleLevel = Config.PLAYABLE_UNCOMPLETED_LEVELS;

		Cursor c = managedQuery(ContentProvider.PROGRESS_URI, null,
				"level_set = ? AND level <= ?", new String[] {
						mCurrentLevelSet, current_item + "" }, "level ASC");

		maxPlaybleLevel += c.getCount();

		if (current_item > maxPlaybleLevel) {

			return;
		}

		((MusicApplication) getApplication())
				.playEffect(MusicApplication.EFFECT_CLICK);
		Intent intent = new Intent(this, GameActivity.class);

		intent.putExtra("level_set", mCurrentLevelSet);
		intent.putExtra("level", current_item);

		startActivityForResult(intent, 0);
	}

	/**
	 * Opens this activity again with the chosen set's prefix, which puts the new instance into
	 * level mode.
	 */
	public synchronized void loadLevelSet() {
		int current_item = mCurrentItem;

		// Clamps the item into 1..mLevelSets.length before indexing; an item of 0, for example,
		// becomes 1.
		if (current_item < 1) {
			current_item = 1;
		} else if (current_item > mLevelSets.length) {
			current_item = mLevelSets.length;
		}

		LevelLoader.AtomicLevelSet item = mLevelSets[current_item - 1];

		Intent intent = new Intent(this, NewLevelPickerActivity.class);
		intent.putExtra("level_set", item.prefix);

		startActivity(intent);

		mCurrentItem = current_item;
	}

	/**
	 * Sees every touch before the child views do, so the scroll view knows when a finger is down;
	 * releasing it starts page snapping.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mScrollView.setTouched(true);
			break;

		case MotionEvent.ACTION_UP:
			mScrollView.setTouched(false);
			break;

		default:
			// NOP
		}

		return super.dispatchTouchEvent(event);
	}

	@Override
	public void onShake() {
		// A shake moves to a random playable level only in level mode.
		if (mCurrentLevelSet != null) {

			// Completed levels up to the current one, plus the allowance, bound the random draw.
			Cursor c = managedQuery(ContentProvider.PROGRESS_URI, null,
					"level_set = ? AND level <= ?", new String[] {
							mCurrentLevelSet, mCurrentItem + "" },
					"level ASC");

			int level;

			// Draws a random page in 0..(completed + allowance - 1), retrying while it equals
			// the shown page, whose 0-based index is mCurrentItem - 1.
			do {
				level = (int) ((c.getCount() + Config.PLAYABLE_UNCOMPLETED_LEVELS) * Math.random());

				Log.i("com.pelredor.atomic", "Random level:" + level);

			} while (level == mCurrentItem - 1);

			// Smooth-scrolls to the drawn page; the scroll reports that follow update mCurrentItem
			// and the buttons.
			mScrollView.scrollToPage(level);
		}
	}
}
