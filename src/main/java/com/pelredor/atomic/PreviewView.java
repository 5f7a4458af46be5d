/*
 * Draws a scaled preview of a level's molecule grid inside an ImageView, with the level title or
 * number, level name, highscore lines, a help image for some "easy" levels, and an overlay for
 * locked or completed levels. Paints, text positions, the cell size dx/dy and two bitmap caches
 * keyed by resource id are static, so every instance shares them; any constructor fills them
 * through loadBitmaps. Callers set data with setLevel, setHighscore, setComplete and setMole.
 * setMole and onSizeChanged clear calculated_mole, so the next onDraw recomputes padding, cell
 * size and margins and builds one PreviewAtom per atom key. Each PreviewAtom turns an atom
 * description string into a scaled atom bitmap plus bond sprites, puts their scaled bitmaps in the
 * shared cache and draws them at a cell position.
 */
package com.pelredor.atomic;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.pelredor.atomic.sprites.Atom;
import com.pelredor.gl.sprites.Sprite;

import java.util.HashMap;
import java.util.HashSet;

public class PreviewView extends ImageView {

	///////////// Constants /////////////
	private static final int MIN_ITEMS = 7; // minimum number of items in molecule width
	
	//////
	private static final float SMALL_TEXT_FONT_SIZE = 17f;
	private static final float BIG_TEXT_FONT_SIZE = 28f;
	
	// position of text
	private static float LEVEL_TEXT_POSITION;
	/**
	 * Baseline of the level name, set in loadBitmaps to 19dp below the title baseline; at density
	 * 2 the two are 60 and 98 px.
	 */
	private static float LEVEL_NAME_TEXT_POSITION;
	private static float HIGHSCORE_MOVES_POSITION;
	/**
	 * Only copied into HIGHSCORE_MOVES_POSITION, which onDraw uses as the bottom padding reserved
	 * for the highscore text.
	 */
	private static float HIGHSCORE_TIME_POSITION;

	// atom bitmap sizes
	private static int atom_bitmap_width = 0;
	/**
	 * Taken from the width of atom '1' on the assumption that it is square; it caps the cell size
	 * and is used to place the help image.
	 */
	private static int atom_bitmap_height = 0;

	// shift information
	private int margin_x;
	private int margin_y;
	// text
	private static Paint text_paint;
	private static Paint small_text_paint;
	private static Paint disabled_atom_paint;
	//
	private static String level_text;
	private static String highscore_time_text;
	private static String highscore_moves_text;
	private static String highscore_player_text;

	//////////////////////////////////////////
	// static
	private static int dx;
	/**
	 * Cell size in pixels, shared by all instances and always equal to dx; every bitmap in
	 * scaled_bitmaps is scaled for this value.
	 */
	private static int dy;
	// bitmaps
	private static HashMap<Integer, Bitmap> base_bitmaps = new HashMap<Integer, Bitmap>();
	/**
	 * Bitmaps scaled for the current dx; emptied whenever dx changes, and by clearCache or
	 * clearBitmaps.
	 */
	private static HashMap<Integer, Bitmap> scaled_bitmaps = new HashMap<Integer, Bitmap>();
	// objects
	private HashMap<Character, String> atoms_map = new HashMap<Character, String>();
	/**
	 * Grid rows of cells; '.' is empty and any other char is a key into atoms_map. It starts
	 * empty, so onDraw draws nothing until setMole is called.
	 */
	private char[][] mole_map = new char[0][0];
	private HashMap<Character, PreviewAtom> atom_objects = new HashMap<Character, PreviewAtom>();
	// flags
	private boolean enabled = false;
	private volatile static boolean isInitialized = false; // class was initialized
	// level info/score info
	private Integer level_number = null;
	private String level_title = null;
	private String level_name = null;
	private String level_set;
	private String highscore_time = null;
	private String highscore_player = null;
	private Integer highscore_moves = null;

	// padding
	private int padding_top;
	private int padding_bottom;

	/**
	 * False until onDraw has laid out the current molecule for the current size.
	 */
	private boolean calculated_mole = false;
	private boolean complete = false;

	private Animation moleChangeAnimation = null;

	public PreviewView(Context context) {
		super(context);

		loadBitmaps();
	}

	public PreviewView(Context context, AttributeSet attrs) {
		super(context, attrs);

		loadBitmaps();
	}

	public PreviewView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		loadBitmaps();
	}

	/**
	 * Load basic bitmaps and init
	 */
	public void loadBitmaps() {

		// Constructors of every instance call this; once isInitialized is true, later calls do
		// nothing.
		if( !isInitialized ){
			synchronized ( PreviewView.class ) {

				final float den = getResources().getDisplayMetrics().density;

				// init text
				LEVEL_TEXT_POSITION = 30f*den;
				LEVEL_NAME_TEXT_POSITION = LEVEL_TEXT_POSITION + 19f * den;
				// 18dp minus 5 px, e.g. 31 px at density 2.
				HIGHSCORE_TIME_POSITION = 18f*den - 5f;
				HIGHSCORE_MOVES_POSITION = HIGHSCORE_TIME_POSITION;

				text_paint = new Paint();
				text_paint.setColor(Color.WHITE);
				text_paint.setShadowLayer(1, 2, 2, Color.BLACK);
				text_paint.setAntiAlias(true);
				text_paint.setTextSize( BIG_TEXT_FONT_SIZE * den );
				text_paint.setTypeface( Typeface.SANS_SERIF );
				text_paint.setTextAlign(Align.CENTER);

				small_text_paint = new Paint();
				small_text_paint.setColor(Color.WHITE);
				small_text_paint.setShadowLayer(1, 2, 2, Color.BLACK);
				small_text_paint.setAntiAlias(true);
				small_text_paint.setTextSize( SMALL_TEXT_FONT_SIZE * den );
				small_text_paint.setTypeface( Typeface.SANS_SERIF );
				small_text_paint.setTextAlign(Align.CENTER);
				
				disabled_atom_paint = new Paint();
				// Faded paint for atoms of a level that is not enabled: alpha 60 of 255.
				disabled_atom_paint.setAlpha(60);

				// init strings
				Resources res = getResources();
				// Prefix used only when no level title is set, giving e.g. "Level 12".
				level_text = res.getString(R.string.level) + ' ';
				highscore_moves_text = res.getString(R.string.best_moves) + ": ";
				highscore_time_text = res.getString(R.string.best_time) + ": ";
				highscore_player_text = res.getString(R.string.best_player) + ": ";

				// load bitmaps
				try {
					Resources r = getResources();
					// Atom '1' serves as the reference size: its width caps the cell size and
					// seeds dx and dy before any layout.
					int id = Atom.getResourceId('1');

					Bitmap newBitmap = BitmapFactory.decodeResource(r, id);
					base_bitmaps.put( id, newBitmap );

					//init sizes
					atom_bitmap_width = (base_bitmaps.get( id ).getWidth());
					atom_bitmap_height = atom_bitmap_width;
					dx = atom_bitmap_width;
					dy = dx;
				} catch (Exception e1) {

				}

				isInitialized = true;
			}
		}

	}

	/**
	 * Set game level
	 */
	public void setLevel(Integer level_number, String level_title, CharSequence level_name, String level_set, boolean enabled) {
		// No invalidate and no reset of calculated_mole here, so padding that depends on the
		// title, name or highscore is recomputed only after the next setMole or size change.
		this.level_number = level_number;
		this.level_title = level_title;
		this.level_set = level_set;
		this.enabled = enabled;

		if (level_name != null) {
			this.level_name = level_name.toString();
		} else {
			this.level_name = null;
		}

		// reset highscore info
		highscore_moves = null;
		highscore_time = null;

		// reset complete flag
		complete = false;
	}

	/**
	 * Set highscore
	 */
	public void setHighscore(Integer highscore_moves, String highscore_time, String highscore_player){
		this.highscore_moves = highscore_moves;
		this.highscore_time = highscore_time;
		this.highscore_player = highscore_player;
	}

	public void setComplete(final boolean complete) {
		// The view is not invalidated; the overlay appears on the next draw.
		this.complete = complete;
	}

	/**
	 * Set molecule to draw the preview
	 * @param atoms atoms and bonds
	 * @param mole_map map of atoms.
	 */
	public void setMole(HashMap<Character, String> atoms, char[][] mole_map) {

		// The given map and array are kept as they are, and atom_objects is emptied so onDraw
		// rebuilds the atoms from them.
		this.atoms_map = atoms;
		this.mole_map = mole_map;
		atom_objects.clear();

		// invalidate
		calculated_mole = false;
		invalidate();
	}

	/**
	 * Set animation to play when mole changes
	 */
	public void setMoleChangeAnimation(final Animation anim) {
		this.moleChangeAnimation = anim;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// Static paints and sizes do not exist yet, so nothing can be drawn.
		if (!isInitialized) {
			return;
		}
		
		final int w = getWidth();
		final int h = getHeight();

		// pre calculation
		if ( !calculated_mole ) {

			// stop if map not initialized
			if (mole_map.length == 0) {
				// With no grid set, nothing is drawn, not even the text.
				return;
			}

			// 6 px plus one line per text present; at density 2 with title and name this gives 6 +
			// 56 + 34 = 96 px.
			padding_top = 6;
			padding_bottom = 0;
			
			if (level_title != null) {
				padding_top += text_paint.getTextSize();
			}
			
			if ( level_name != null ) {
				padding_top += small_text_paint.getTextSize();
			}
			
			if (highscore_moves != null || highscore_time != null) {
				padding_bottom += HIGHSCORE_MOVES_POSITION;
			}

			// scale

			int rx = MIN_ITEMS;
			int ry = MIN_ITEMS;
			// Cell size is the smaller of width/7 and free height/7, capped at the atom bitmap
			// width. For w=480, h=600, padding 96 and 31: min(68, 67) = 67, then capped to 64 if
			// the atom bitmap is 64 wide.
			int dx = (int) Math.min(Math.floor(w / rx), Math.floor((h - padding_bottom - padding_top) / ry));
			if (dx > atom_bitmap_width) {
				dx = atom_bitmap_width;
			}

			// if dx changed, clear all bitmaps to rescale it
			if (dx != PreviewView.dx) {
				scaled_bitmaps.clear();

				PreviewView.dx = dx;
				PreviewView.dy = dx;
			}

			// margins
			margin_x = Math.round((w - mole_map[0].length * dx) / 2);
			margin_y = padding_top + Math.round(((h - padding_bottom - padding_top) - mole_map.length * dy) / 2);

			//load bitmaps
			HashSet<Integer> used_bitmaps = new HashSet<Integer>(); // clear loaded bitmaps from memory
			// Collects the atom image ids of the current molecule; retainAll then drops every
			// other base bitmap, including help, overlay and bond images, which are decoded again
			// when needed.
			for ( char key : atoms_map.keySet() ) { // get all ids
				used_bitmaps.add( Atom.getResourceId( atoms_map.get( key ).charAt( 0 ) ) );
			}
			base_bitmaps.keySet().retainAll( used_bitmaps ); // delete from memory unused bitmaps
			for ( char key : atoms_map.keySet() ) {
				// Must run after dx is updated, because the constructor fills scaled_bitmaps at
				// the current cell size.
				PreviewAtom atom = new PreviewAtom( atoms_map.get( key ) ); // this atom will process resource bitmaps
				atom_objects.put( key, atom );
			}

			calculated_mole = true;

			// animate
			if ( moleChangeAnimation != null ) {
				// Plays only when the layout was recomputed, that is after setMole or a size
				// change.
				startAnimation( moleChangeAnimation );
			}
		}

		// draw help
		if (level_number != null && level_set != null && level_set.equals("easy")) {
			// Zero means no help image for this level; level 1 uses the first image, level 3 the
			// second in portrait only, and any other level evicts both.
			int resource = 0;

			switch (level_number) {
			case 1:
				resource = R.drawable.help_text_1;
				break;
				
			case 3:
				if(getWidth() > getHeight()){
					// don't need help in landscape mode
					break;
				}else{
					resource = R.drawable.help_text_2;
				}
				
				break;

			default:
				// remove old bitmaps
				base_bitmaps.remove(R.drawable.help_text_1);
				base_bitmaps.remove(R.drawable.help_text_2);
				break;
			}

			if (resource != 0) {
				Bitmap text;

				if (base_bitmaps.containsKey(resource)) {
					text = base_bitmaps.get(resource);
				} else {
					text = BitmapFactory.decodeResource(getResources(), resource);

					// Scales the image so its width equals the smaller canvas side; the result is
					// cached in base_bitmaps, so this scale is kept until the entry is evicted.
					float dx = (float) Math.min(canvas.getWidth(), canvas.getHeight()) / text.getWidth();
					if (dx == 0) {
						dx = 1;
					}

					Matrix matrix = new Matrix();
					matrix.postScale(dx, dx);
					text = Bitmap.createBitmap(text, 0, 0, text.getWidth(), text.getHeight(), matrix, true);

					base_bitmaps.put(resource, text);
				}

				// Places the help image in the lower half of the free area. With padding_top 96,
				// free space 409, atom height 64 and a 100 px image: 96 + 204 + 64 + 102 - 50 =
				// 416.
				int free_space_y = h - padding_bottom - padding_top - atom_bitmap_height;

				int draw_x = (w - text.getWidth()) / 2;
				int draw_y = padding_top + free_space_y / 2 + atom_bitmap_height
						+ (free_space_y / 4 - text.getHeight() / 2);

				canvas.drawBitmap(text, draw_x, draw_y, null);
			}		
		}

		// draw atoms
		for (int y = 0; y < mole_map.length; y++) {
			for (int x = 0; x < mole_map[y].length; x++) {
				// Empty cell.
				if (mole_map[y][x] == '.') {
					continue;
				}
				
				// A char with no PreviewAtom makes the lookup return null, and the exception is
				// caught, so that cell stays blank.
				try{
					PreviewAtom atom = atom_objects.get(mole_map[y][x]);

					// Cell origin: margin plus cell index times the shared cell size.
					atom.draw( canvas, margin_x + PreviewView.dx * x, margin_y + PreviewView.dy * y );
				} catch (Exception e) {

				}
			}
		}

		// draw disabled/complete
		if (!enabled) { // formula is not discovered
			// Scaled once to the smaller canvas side like the help image and cached under its
			// resource id.
			Bitmap image = base_bitmaps.get(R.raw.formula_not_discovered);
			
			if (image == null) {
				image = BitmapFactory.decodeResource(getResources(), R.raw.formula_not_discovered);
				
				// scale to fit canvas
				float dx = (float) Math.min(canvas.getWidth(), canvas.getHeight()) / image.getWidth();
				if (dx == 0) {
					dx = 1;
				}
				
				Matrix matrix = new Matrix();
				matrix.postScale(dx, dx);
				image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
				
				base_bitmaps.put( R.raw.formula_not_discovered, image );
			}
			
			// Centers the image vertically in the area below padding_top.
			int draw_y = ( h - padding_top - image.getHeight() ) / 2 + padding_top;
			canvas.drawBitmap( image, ( w - image.getWidth() ) / 2, draw_y, null );

		} else if (complete) { // level complete
			Bitmap image = base_bitmaps.get( R.raw.level_complete );

			if (image == null) {
				image = BitmapFactory.decodeResource(getResources(), R.raw.level_complete);

				// scale to fit canvas
				float dx = (float) Math.min(canvas.getWidth(), canvas.getHeight()) / image.getWidth();
				if (dx == 0) {
					dx = 1;
				}

				Matrix matrix = new Matrix();
				matrix.postScale(dx, dx);
				image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);

				base_bitmaps.put(R.raw.level_complete, image);
			}

			int draw_y = (h - padding_top - image.getHeight()) / 2 + padding_top;
			Paint alpha_paint = new Paint();
			alpha_paint.setAlpha(200);
			
			canvas.drawBitmap( image, ( w - image.getWidth() ) / 2, draw_y, alpha_paint );
		}

		// draw text
		if (level_title != null) {
			// A title takes precedence over the "Level N" text.
			canvas.drawText( level_title, w / 2, LEVEL_TEXT_POSITION, text_paint );
		} else if (level_number != null) {
			canvas.drawText( level_text + level_number, w / 2, LEVEL_TEXT_POSITION, text_paint );
		}

		if ( level_name != null ) {
			canvas.drawText( level_name, w / 2, LEVEL_NAME_TEXT_POSITION, small_text_paint );
		}
		
		// The highscore line needs both time and moves and sits 20 px above the bottom; the player
		// line goes one text height plus 30 px above the bottom.
		if (highscore_time != null && highscore_moves != null) {
			canvas.drawText( highscore_time_text + highscore_time + "   " + highscore_moves_text + highscore_moves, w/2, h - 20 , small_text_paint );
		}

		if ( highscore_player != null ) {
			canvas.drawText(highscore_player_text + highscore_player, w/2, h - small_text_paint.getTextSize() - 30, small_text_paint);
		}
	}

	
	/**
	 * Clear bitmaps from memory
	 * @param base base bitmaps
	 * @param scaled scaled bitmaps
	 */
	public void clearBitmaps( boolean base, boolean scaled ) {
		// Both caches are static, so clearing them affects every preview; images are decoded again
		// lazily where the code looks them up by id.
		if ( base ) {
			base_bitmaps.clear();
		}

		if ( scaled ) {
			scaled_bitmaps.clear();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// reset calculated status
		calculated_mole = false;
		invalidate();
	}

	/**
	 * Get scaled/cached bitmap. Bitmap is added to the cache
	 * @return scaled bitmap
	 */
	private Bitmap getBitmap(int resource) {
		// Two-level cache: the scaled copy comes from scaled_bitmaps, or it is made from the
		// cached or freshly decoded base bitmap. A 128 px base with dx 64 is scaled by 0.5.
		Bitmap bitmap;
		if ( scaled_bitmaps.containsKey( resource ) ) {
			bitmap = scaled_bitmaps.get( resource );
		} else {
			Bitmap base_bitmap = base_bitmaps.get( resource );
			if ( base_bitmap == null ) {
				base_bitmap = BitmapFactory.decodeResource(getResources(), resource);
				base_bitmaps.put( resource, base_bitmap );
			}

			float dx = (float) PreviewView.dx / (float) base_bitmap.getWidth();
			if (dx == 0) {
				dx = 1;
			}

			Matrix matrix = new Matrix();
			matrix.postScale(dx, dx);

			bitmap = Bitmap.createBitmap( base_bitmap, 0, 0, base_bitmap.getWidth(), base_bitmap.getHeight(), matrix, true );

			scaled_bitmaps.put( resource, bitmap );
		}

		return bitmap;
	}

	//////////////////////////////////////////

	class PreviewAtom extends Atom {
		
		/**
		 * Fixed pixel nudges for bond placement, not scaled by density.
		 */
		private static final int BOND_STRAIGHT_OFFSET = 2;
		private static final int BOND_SLASH_OFFSET = 7;
		
		private Bitmap bitmap;

		final int shift_x;
		final int shift_y;

		/**
		 * The description string needs at least two chars, since bonds are read from index 2
		 * onward and index 1 is skipped.
		 */
		PreviewAtom(String s) {
			super(0);

			// resource
			int resource = Atom.getResourceId(s.charAt(0));
			bitmap = getBitmap( resource );

			setBonds(s.substring(2).toCharArray());

			// Bonds are placed on a grid of quarter atom sizes; a 64 px atom gives shifts of 16.
			shift_x = bitmap.getWidth() / 4;
			shift_y = bitmap.getHeight() / 4;

			// init sprites in bonds array
			Resources r = getResources();
			Matrix matrix = new Matrix();

			for ( int i = 0; i < bonds.length; i++ ) {
				Sprite bond = bonds[i];
				if ( bond == null || !bond.visible ) 
					continue;

				resource = bond.getResourceId();

				// add if not exists
				if ( !scaled_bitmaps.containsKey( resource ) ) {

					Bitmap base_bitmap = base_bitmaps.get( resource );
					if ( base_bitmap == null ) {
						base_bitmap = BitmapFactory.decodeResource( r, resource );
						base_bitmaps.put( resource, base_bitmap );
					}

					// Straight and single bonds are scaled to half the atom width, double
					// diagonals to the full width. With shift 16 and a 40 px base: 0.8, or 1.6 for
					// the doubled ones.
					float dx = (float) ( 2*shift_x ) / (float) base_bitmap.getWidth();
					if (dx == 0) {
						dx = 1;
					}

					// Scaled bond bitmaps are keyed only by resource id, so the first atom that
					// needs a bond fixes its size for all atoms at this cell size.
					if ( resource == R.raw.bond_2_b || resource == R.raw.bond_2_s ) {
						dx *= 2;
					}

					matrix.postScale(dx, dx);

					Bitmap newBitmap = Bitmap.createBitmap( base_bitmap, 0, 0, base_bitmap.getWidth(), base_bitmap.getHeight(), matrix, true );
					// postScale multiplies onto the current matrix, so it is reset before the next
					// bond.
					matrix.reset();

					scaled_bitmaps.put( resource, newBitmap );
				}

			}
		}

		@Override
		public void setBonds(final char[] bonds) {
			// init bonds
			for (int i = 0; i < bonds.length; i++) {

				Sprite b = new Sprite(0);

				switch (bonds[i]) {
				case 'A':
				case 'a':
				case 'E':
					this.bonds[BOND_CENTER_TOP] = b;
					break;

				case 'B':
				case 'c':
				case 'F':
					this.bonds[BOND_RIGHT_CENTER] = b;
					break;

				case 'C':
				case 'e':
				case 'G':
					this.bonds[BOND_CENTER_BOTTOM] = b;
					break;

				case 'D':
				case 'g':
				case 'H':
					this.bonds[BOND_LEFT_CENTER] = b;
					break;

				case 'b':
				case 'I':
					this.bonds[BOND_RIGHT_TOP] = b;
					break;

				case 'J':
				case 'd':
					this.bonds[BOND_RIGHT_BOTTOM] = b;
					break;

				case 'K':
				case 'f':
					this.bonds[BOND_LEFT_BOTTOM] = b;
					break;

				case 'L':
				case 'h':
					this.bonds[BOND_LEFT_TOP] = b;
					break;
				}

				// init resource
				switch (bonds[i]) {
				case 'a':
					this.bonds[BOND_CENTER_TOP].setResourceId(R.raw.bond_1_v);
					break;

				case 'b':
					this.bonds[BOND_RIGHT_TOP].setResourceId(R.raw.bond_1_s);
					break;

				case 'c':
					this.bonds[BOND_RIGHT_CENTER].setResourceId(R.raw.bond_1_h);
					break;

				case 'd':
					this.bonds[BOND_RIGHT_BOTTOM].setResourceId(R.raw.bond_1_b);
					break;

				case 'e':
					this.bonds[BOND_CENTER_BOTTOM].setResourceId(R.raw.bond_1_v);
					break;

				case 'f':
					this.bonds[BOND_LEFT_BOTTOM].setResourceId(R.raw.bond_1_s);
					break;

				case 'g':
					this.bonds[BOND_LEFT_CENTER].setResourceId(R.raw.bond_1_h);
					break;

				case 'h':
					this.bonds[BOND_LEFT_TOP].setResourceId(R.raw.bond_1_b);
					break;

				case 'A':
					this.bonds[BOND_CENTER_TOP].setResourceId(R.raw.bond_2_v);
					break;

				case 'E':
					this.bonds[BOND_CENTER_TOP].setResourceId(R.raw.bond_3_v);
					break;

				case 'B':
					this.bonds[BOND_RIGHT_CENTER].setResourceId(R.raw.bond_2_h);
					break;

				case 'F':
					this.bonds[BOND_RIGHT_CENTER].setResourceId(R.raw.bond_3_h);
					break;

				case 'C':
					this.bonds[BOND_CENTER_BOTTOM].setResourceId(R.raw.bond_2_v);
					break;

				case 'G':
					this.bonds[BOND_CENTER_BOTTOM].setResourceId(R.raw.bond_3_v);
					break;

				case 'D':
					this.bonds[BOND_LEFT_CENTER].setResourceId(R.raw.bond_2_h);
					break;

				case 'H':
					this.bonds[BOND_LEFT_CENTER].setResourceId(R.raw.bond_3_h);
					break;

				case 'I':
					this.bonds[BOND_RIGHT_TOP].setResourceId(R.raw.bond_2_s);
					break;

				case 'J':
					this.bonds[BOND_RIGHT_BOTTOM].setResourceId(R.raw.bond_2_b);
					break;

				case 'K':
					this.bonds[BOND_LEFT_BOTTOM].setResourceId(R.raw.bond_2_s);
					break;

				case 'L':
					this.bonds[BOND_LEFT_TOP].setResourceId(R.raw.bond_2_b);
					break;
				}
			}

		}

		public void draw(Canvas canvas, int x, int y) {
			// Enabled atoms draw their bonds first so the atom image covers the bond ends;
			// otherwise only the faded atom is drawn.
			if (enabled) {

				// draw bonds
				for ( int i = 0 ; i < bonds.length ; i++ ) {

					if ( bonds[i] == null || !bonds[i].visible ) {
						continue;
					}

					int shift_x = 0;
					int shift_y = 0;

					// double bond
					boolean double_bond = bonds[ i ].getResourceId() == R.raw.bond_2_s || 
							bonds[ i ].getResourceId() == R.raw.bond_2_b;

					// Offsets are relative to the cell's top-left corner in quarter units q. The
					// right bond is drawn at (2q + 2, q), so with q = 16 it lands at x + 34, y +
					// 16. Double diagonals are pulled back one quarter because their bitmap is
					// twice as large.
					switch ( i ) {
					case BOND_LEFT_BOTTOM: // K
						shift_y += this.shift_y * 2;

						if ( double_bond ) {
							shift_x -= this.shift_x;
							shift_y -= this.shift_y;
						}

						// we need extra offset at the ends of slashes...
						canvas.drawBitmap( scaled_bitmaps.get( bonds[ i ].getResourceId() ), x + shift_x - BOND_SLASH_OFFSET, y + shift_y + BOND_SLASH_OFFSET, null );

						break;

					case BOND_LEFT_CENTER: // D
						shift_y += this.shift_y;
						shift_x -= BOND_STRAIGHT_OFFSET;
						break;

					case BOND_LEFT_TOP: // L
						if ( double_bond ) {
							shift_x -= this.shift_x;
							shift_y -= this.shift_y;
						}
						break;

					case BOND_CENTER_TOP: // A
						shift_x += this.shift_x;
						shift_y -= BOND_STRAIGHT_OFFSET;
						break;

					case BOND_RIGHT_TOP: // I
						shift_x += this.shift_x * 2;
						if ( double_bond ) {
							shift_x -= this.shift_x;
							shift_y -= this.shift_x;
						}
						break;

					case BOND_RIGHT_CENTER: // B
						shift_y += this.shift_y;
						shift_x += this.shift_x * 2 + BOND_STRAIGHT_OFFSET;
						break;

					case BOND_RIGHT_BOTTOM: // J
						shift_y += this.shift_y * 2;
						shift_x += this.shift_x * 2;

						// we need extra offset at the ends of slashes...
						canvas.drawBitmap( scaled_bitmaps.get( bonds[ i ].getResourceId() ), x + shift_x + BOND_SLASH_OFFSET, y + shift_y + BOND_SLASH_OFFSET, null );

						break;

					case BOND_CENTER_BOTTOM: // C
						shift_y += this.shift_y * 2 + BOND_STRAIGHT_OFFSET;
						shift_x += this.shift_x;
						break;

					default:
						// Slot indices without a case are skipped without drawing.
						continue;
					}

					canvas.drawBitmap( scaled_bitmaps.get( bonds[ i ].getResourceId() ), x + shift_x, y + shift_y, null);
				}

				// draw atom
				canvas.drawBitmap( bitmap, x , y , null );

			} else {
				canvas.drawBitmap( bitmap, x , y , disabled_atom_paint );
			}
		}
	}

	/**
	 * Clear scaled bitmaps to reduce memory consumption
	 */
	static synchronized void clearCache(){
		// Drops scaled bitmaps for all previews; atom_objects keep the atom bitmaps they already
		// hold. System.gc only asks for a collection.
		scaled_bitmaps.clear();
		System.gc();
	}
}
