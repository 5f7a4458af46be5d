/*
 * Loads or restores one level, turns its map into sprites for the Renderer and hands the same
 * objects to the Mover, which takes the surface's touches and moves the atoms. A thread started in
 * onResume calls the Mover's run over and over until onPause clears mRunning and joins it. The
 * Mover reports back through onUpdateUI, onMoveComplete and onWin, and the view and dialog work in
 * these is posted to the UI thread. A win stores a progress row straight away and, once the player
 * has given a name, a score row, and then closes the activity.
 */
package com.pelredor.atomic;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelredor.atomic.sprites.Arrow;
import com.pelredor.atomic.sprites.Atom;
import com.pelredor.gl.GLSurfaceView;
import com.pelredor.gl.GlActivity;
import com.pelredor.gl.Grid;
import com.pelredor.gl.Renderer;
import com.pelredor.gl.sprites.Background;
import com.pelredor.gl.sprites.Renderable;
import com.pelredor.gl.sprites.Sprite;
import com.pelredor.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Plays one level: the board on a GL surface, driven by a Mover, under the HUD. Started with the
 * extras "level_set" and "level" (1-based).
 */
public class GameActivity extends GlActivity implements Mover.MoverGameInterface,
		View.OnClickListener {

	/**
	 * Board cell size in board units; the SMALL sizes are half a cell, 30 by 30.
	 */
	public static final int SPRITE_WIDTH = 60;
	public static final int SPRITE_HEIGHT = 60;
	public static final int SMALL_SPRITE_WIDTH = SPRITE_WIDTH / 2;
	public static final int SMALL_SPRITE_HEIGHT = SPRITE_HEIGHT / 2;

	/**
	 * The board is 16 by 16 cells, so at 60 per cell it spans 960 by 960 units.
	 */
	private static final int ARENA_SIZE = 16;
	private static final String SAVED_LEVEL = "level";

	private String mLevelSet;
	private int mLevelNumber;

	private GLSurfaceView mSurfaceView;
	private Renderer mRenderer;
	private Mover mMover;
	private Thread mLoop;
	/**
	 * Volatile because the UI thread clears it while the loop thread reads it.
	 */
	private volatile boolean mRunning;

	private TextView mMovesText;
	private TextView mTimeText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// mLevelNumber falls back to 1 when the extra is absent.
		mLevelSet = getIntent().getStringExtra("level_set");
		mLevelNumber = getIntent().getIntExtra("level", 1);

		// A level in progress comes back from the saved state; otherwise the level starts afresh.
		LevelLoader.AtomicLevel level;
		// A restored level is whatever the Mover returned in onSaveInstanceState, so the set's
		// file is not read again.
		if (savedInstanceState != null && savedInstanceState.containsKey(SAVED_LEVEL)) {
			level = (LevelLoader.AtomicLevel) savedInstanceState.getSerializable(SAVED_LEVEL);
		} else {
			try {
				level = LevelLoader.loadLevel(this, mLevelSet, mLevelNumber);
			} catch (LevelLoader.LevelLoadException e) {
				// A set or level that can't be read shows a message and closes the screen; the
				// return keeps the rest of the setup from running without a level.
				Toast.makeText(this, R.string.error_loading_level, Toast.LENGTH_LONG).show();
				finish();
				return;
			}
		}

		mRenderer = new Renderer(this);
		mSurfaceView = new GLSurfaceView(this);
		mSurfaceView.setRenderer(mRenderer);
		// The scroll limits cover the whole board, from 0,0 to 960,960.
		mSurfaceView.setMaxScroll(new Rect(0, 0, ARENA_SIZE * SPRITE_WIDTH,
				ARENA_SIZE * SPRITE_HEIGHT));

		// buildBoard hands sprites to both mRenderer and mMover, so both must exist before it
		// runs.
		mMover = new Mover(this);
		buildBoard(level);
		mMover.setSurfaceView(mSurfaceView);
		mMover.setTexturesMap(mRenderer.getTextures());
		mMover.setLevel(level);
		mMover.setCallback(this);

		// Clickable, so the surface takes the finger's down and the rest of the gesture reaches
		// the Mover, which declines the down itself.
		mSurfaceView.setClickable(true);
		mSurfaceView.setOnTouchListener(mMover);
		mSurfaceView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom,
					int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// The size comes from the layout bounds, so the Mover learns it after each layout
				// rather than at creation, when the view has no size yet.
				mMover.setViewSize(right - left, bottom - top);
			}
		});

		setContentView(mSurfaceView);
		// The HUD layout is laid over the surface and fills the screen, so its views can only be
		// found after this call.
		addContentView(getLayoutInflater().inflate(R.layout.game_activity, null),
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));

		mMovesText = (TextView) findViewById(R.id.moves_text);
		mTimeText = (TextView) findViewById(R.id.time_text);
		findViewById(R.id.hud_undo).setOnClickListener(this);
		findViewById(R.id.hud_zoom_in).setOnClickListener(this);
		findViewById(R.id.hud_zoom_out).setOnClickListener(this);

		PreviewView preview = (PreviewView) findViewById(R.id.hud_preview);
		preview.setLevel(null, null, null, null, true);
		// The preview shows the target molecule from mole_map, using the level's atom ids.
		preview.setMole(level.atoms_map, level.mole_map);

		afterCreate();
	}

	/**
	 * Makes a sprite for every wall and atom of the level map, row 0 at the top of the board, and
	 * hands them to the Renderer (background, walls, bonds, atoms, arrows, in drawing order) and
	 * to the Mover.
	 */
	private void buildBoard(LevelLoader.AtomicLevel level) {
		// objects mirrors level_map by row and column, holding a sprite where there is a wall or
		// an atom and null everywhere else.
		Renderable[][] objects = new Renderable[ARENA_SIZE][ARENA_SIZE];
		ArrayList<Sprite> walls = new ArrayList<Sprite>();
		ArrayList<Atom> atoms = new ArrayList<Atom>();

		for (int row = 0; row < ARENA_SIZE; row++) {
			for (int col = 0; col < ARENA_SIZE; col++) {
				char c = level.level_map[row][col];
				Sprite sprite;
				// '#' is a wall and '.' is empty; any other char is an atom id that LevelLoader
				// has checked was declared, so atoms_map has its text.
				if (c == '#') {
					sprite = new Sprite(R.raw.wall_1);
					walls.add(sprite);
				} else if (c != '.') {
					Atom atom = new Atom(c, level.atoms_map.get(c));
					atoms.add(atom);
					sprite = atom;
				} else {
					continue;
				}
				sprite.x = col * SPRITE_WIDTH;
				// Rows count downward but y grows upward, so row 0 gets y = (16 - 0 - 1) * 60 =
				// 900 and row 15 gets y = 0.
				sprite.y = (ARENA_SIZE - row - 1) * SPRITE_HEIGHT;
				sprite.width = SPRITE_WIDTH;
				sprite.height = SPRITE_HEIGHT;
				objects[row][col] = sprite;
			}
		}

		Background background = new Background(this, ARENA_SIZE * SPRITE_WIDTH,
				ARENA_SIZE * SPRITE_HEIGHT, R.raw.bg_game_1);

		// The list order is the drawing order, so bonds lie under the atoms and the arrows over
		// everything.
		ArrayList<Sprite> sprites = new ArrayList<Sprite>();
		sprites.add(background);
		sprites.addAll(walls);
		for (Atom atom : atoms) {
			// updateBonds runs before the atom's bonds are read; null entries in bonds are
			// skipped.
			atom.updateBonds();
			for (Sprite bond : atom.bonds) {
				if (bond != null) {
					sprites.add(bond);
				}
			}
		}
		sprites.addAll(atoms);

		// The four arrows start hidden, and each takes texture state 0 to 3 by its index.
		Arrow[] arrows = new Arrow[4];
		for (int i = 0; i < arrows.length; i++) {
			arrows[i] = new Arrow();
			arrows[i].setTextureState(i);
			arrows[i].width = SPRITE_WIDTH;
			arrows[i].height = SPRITE_HEIGHT;
			arrows[i].visible = false;
			sprites.add(arrows[i]);
		}

		// Every sprite is drawn through a grid of its own size, so it follows the projection that
		// the view's scroll and zoom set; sprites of one size share a grid.
		HashMap<String, Grid> grids = new HashMap<String, Grid>();
		for (Sprite sprite : sprites) {
			// The key is width by height, for example "60x60", so every cell sprite shares one
			// grid while the background gets its own 960x960 grid.
			String size = sprite.width + "x" + sprite.height;
			Grid grid = grids.get(size);
			if (grid == null) {
				grid = new Grid(2, 2);
				// The corners span 0 to width and 0 to height, with v = 1 at y = 0 and v = 0 at y
				// = height.
				grid.set(0, 0, 0, 0, 0, 0, 1);
				grid.set(1, 0, sprite.width, 0, 0, 1, 1);
				grid.set(0, 1, 0, sprite.height, 0, 0, 0);
				grid.set(1, 1, sprite.width, sprite.height, 0, 1, 0);
				grids.put(size, grid);
			}
			sprite.setGrid(grid);
		}

		mRenderer.setSprites(sprites.toArray(new Sprite[sprites.size()]));
		mRenderer.setVertMode(true, false);

		// The Mover gets the same sprite objects that the Renderer holds, along with the cell map.
		mMover.setLevelObjectsMap(objects);
		mMover.setWalls(walls.toArray(new Renderable[walls.size()]));
		mMover.setAtoms(atoms.toArray(new Atom[atoms.size()]));
		mMover.setArrows(arrows);
	}

	/**
	 * Runs the Mover, one step a call, while the activity is resumed.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mSurfaceView.onResume();
		mMover.onResume();

		// Set before the thread starts, so its first check sees true.
		mRunning = true;
		mLoop = new Thread() {
			@Override
			public void run() {
				while (mRunning) {
					// The check happens between steps, so the loop ends once onPause clears
					// mRunning.
					mMover.run();
				}
			}
		};
		mLoop.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cleared first so the loop stops after its current step; join then waits for that step to
		// finish before onPause returns.
		mRunning = false;
		mMover.onPause();
		mSurfaceView.onPause();
		try {
			mLoop.join();
		} catch (InterruptedException e) {
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under SAVED_LEVEL, which onCreate reads back.
		outState.putSerializable(SAVED_LEVEL, mMover.saveLevel());
	}

	@Override
	public void onClick(View view) {
		((MusicApplication) getApplication()).playEffect(MusicApplication.EFFECT_CLICK);

		// Each HUD button has already played the click by this point; ids not listed do nothing
		// more.
		switch (view.getId()) {
		case R.id.hud_undo:
			mMover.undo();
			break;
		case R.id.hud_zoom_in:
			mMover.zoomIn();
			break;
		case R.id.hud_zoom_out:
			mMover.zoomOut();
			break;
		}
	}

	@Override
	public void onUpdateUI(final int moves, final long time) {
		// Views may only be changed on the UI thread, so the update is posted there; moves and
		// time are final so the Runnable can hold them.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mMovesText.setText(getString(R.string.moves) + " " + moves);
				mTimeText.setText(Utils.msToMMSS(time));
			}
		});
	}

	/**
	 * Stopping against an atom plays the atom collision sound; any other stop plays the wall
	 * sound.
	 */
	@Override
	public void onMoveComplete(Renderable next, Renderable stop) {
		((MusicApplication) getApplication()).playEffect(stop instanceof Atom
				? MusicApplication.EFFECT_ATOM_COLLISION : MusicApplication.EFFECT_WALL_COLLISION);
	}

	/**
	 * Stores the progress at once and the score once the player has given a name; after the last
	 * level of a set the picker is told to go back to the sets.
	 */
	@Override
	public void onWin(LevelLoader.AtomicLevel last_level, final int moves, final long time) {
		((MusicApplication) getApplication()).playEffect(MusicApplication.EFFECT_LEVEL_COMPLETE);

		// The progress row is stored before the dialog, so it is kept even if the activity ends
		// before a name is given.
		ContentValues progress = new ContentValues(2);
		progress.put("level_set", mLevelSet);
		progress.put("level", mLevelNumber);
		getContentResolver().insert(ContentProvider.PROGRESS_URI, progress);

		// The level counts as the last one when its 1-based number equals the set's level count,
		// for example level 30 of a 30-level set.
		if (mLevelNumber == LevelLoader.getLevelNames(this, mLevelSet).length) {
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putBoolean("last_level_completed", true).commit();
		}

		// The dialog is built on the UI thread, as dialogs require.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				askPlayerName(moves, time);
			}
		});
	}

	private void askPlayerName(final int moves, final long time) {
		final EditText input = new EditText(this);
		input.setHint(R.string.hint_enter_your_name);

		// Not cancelable, so only Accept closes the dialog, and Accept stores the score and
		// finishes.
		new AlertDialog.Builder(this)
				.setTitle(R.string.level_complete)
				.setView(input)
				.setCancelable(false)
				.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String name = input.getText().toString().trim();
						// A blank or all-space name becomes the default player name.
						if (name.length() == 0) {
							name = getString(R.string.default_player_name);
						}

						ContentValues score = new ContentValues(5);
						score.put("level_set", mLevelSet);
						score.put("level", mLevelNumber);
						score.put("player_name", name);
						score.put("time", time);
						score.put("moves", moves);
						getContentResolver().insert(ContentProvider.SCORES_URI, score);

						// finish ends the level screen only after the score row has been inserted.
						finish();
					}
				}).show();
	}
}
