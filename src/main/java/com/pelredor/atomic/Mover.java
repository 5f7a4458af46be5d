/*
 * Runs the per-frame logic and input handling for a puzzle where atoms slide on a board of
 * Renderable cells. Tapping an atom selects it and shows arrows on its free neighbours. Tapping an
 * empty neighbour slides the atom that way until the next occupied cell, updating the board and
 * move history at once. Later run() calls then animate the sprite and, on arrival, report the move
 * and check whether the board contains the target pattern. The board, arrows, level and surface
 * view come through setters and are used without null checks, so they must be set before frames or
 * input arrive.
 */
package com.pelredor.atomic;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.pelredor.atomic.sprites.Arrow;
import com.pelredor.atomic.sprites.Atom;
import com.pelredor.gl.GLSurfaceView;
import com.pelredor.gl.sprites.Renderable;
import com.pelredor.utils.detectors.VersionedGestureDetector;

import java.util.HashMap;
import java.util.LinkedList;

public class Mover extends Thread implements
        android.view.View.OnKeyListener,
        android.view.View.OnTouchListener,
        GestureDetector.OnGestureListener,
        VersionedGestureDetector.OnScaleGestureListener {
    /**
     * mState starts at 0, which is neither constant; run() only tests for STATE_PAUSED, so an
     * unpaused Mover animates even before onResume is called.
     */
    private static final int STATE_PAUSED = 1;
    private static final int STATE_GAME = 2;

    private static final float MIN_ZOOM = 1.0f;
    /**
     * Upper zoom bound, recomputed by setViewSize from the surface's scroll extent; until then it
     * equals MIN_ZOOM, so every zoom request clamps to 1.0.
     */
    private float MAX_ZOOM = MIN_ZOOM;
    private static final float ZOOM_STEP = 0.33f;

    private static final float BASE_ATOM_ACCELERATION = 700.0f;
    /**
     * Set in the constructor to the base value times display density, so the speed of motion
     * scales with the screen; e.g. density 2.0 gives 1400 pixels per second squared.
     */
    private static float ATOM_ACCELERATION;

    private static final float BASE_ZOOM_CHANGE_VELOCITY = 3.0f;
    private static float ZOOM_CHANGE_VELOCITY;

    /**
     * Sign of the next toggleZoom step, +1 or -1, flipped whenever toggleZoom or onScale hits a
     * zoom limit; it is static, so every Mover shares it.
     */
    private static int zoom_direction = 1;

    /**
     * Wall-clock milliseconds of the previous frame; onResume resets it so time spent paused is
     * not counted as frame time or level time.
     */
    private long mLastTime;
    private int mState;

    private Atom[] mAtoms;
    private Renderable[] mWalls;
    private Arrow[] mArrows;
    private HashMap<Integer, Integer> mTextures;

    private int mViewWidth, mViewHeight;


    /**
     * Live board indexed [row][column], with row 0 drawn at the top; null is empty, an Atom is an
     * atom and any other Renderable is a wall. Moves change it immediately, before their animation
     * ends.
     */
    public Renderable level_objects_map[][];
    /**
     * Target pattern: '.' is a don't-care cell and any other char is an atom id that must appear
     * at that offset.
     */
    private char[][] mole_map;
    private char[][] level_map = new char[16][16];

    private GLSurfaceView mSurfaceView;

    /**
     * Destination of the running slide, both as a board slot and in world coordinates;
     * animated_atom is non-null only while a slide runs, and taps and undo are ignored during that
     * time.
     */
    private int animated_dest_slot_x;
    private int animated_dest_slot_y;
    private float animated_dest_x;
    private float animated_dest_y;
    private Atom animated_atom = null;
    /**
     * Object the moving atom ran into; it is handed to onMoveComplete when the slide ends.
     */
    private Renderable animation_stopper = null;

    /**
     * Slot of the atom whose arrows are shown, or -1 in both fields when no atom is selected.
     */
    private int arrows_slot_x = -1;
    private int arrows_slot_y = -1;

    /**
     * zoom is the value applied to the surface, and target_zoom is the value input asks for; run()
     * moves zoom toward target_zoom. Larger values draw the board smaller, since a cell's
     * on-screen size is SPRITE_HEIGHT/zoom.
     */
    private float zoom = 1.0f;
    private float target_zoom = 1.0f;

    private float scrollTargetX = 0.0f;
    private float scrollTargetY = 0.0f;

    /**
     * Receives game events; run() calls onUpdateUI only when the move count or the elapsed time
     * has changed since the last call.
     */
    public interface MoverGameInterface {
        public void onUpdateUI(int moves, long time);

        public void onWin(LevelLoader.AtomicLevel last_level, int levels, long total_level_time);

        public void onMoveComplete(Renderable next, Renderable stop);
    }

    private MoverGameInterface callback;

    private LevelLoader.AtomicLevel level = null;
    private HashMap<Character, String> atoms_map = new HashMap<Character, String>();
    /**
     * Newest move is at the head: taps use addFirst and undo polls from the head.
     */
    public LinkedList<Move> move_history = new LinkedList<Move>();

    private int moves = 0;
    private long level_time = 0;

    /**
     * Values last sent to onUpdateUI; -1 never equals a real counter, so resetting them to -1
     * forces the next frame to report.
     */
    private int last_moves = -1;
    private long last_level_time = -1;
    
    /**
     * One slide, recorded as board slots (x is the column, y is the row), so undo can reverse it.
     */
    static class Move {
        int from_slot_x;
        int from_slot_y;

        int to_slot_x;
        int to_slot_y;
    }

    private long consumed_event_timestamp = 0;

    /**
     * The level clock runs only once this is true, which happens on the first touch or when
     * setLevel restores a level that already has progress.
     */
    private boolean hasStarted = false;

    /**
     * Creates both gesture detectors with this as their listener; mLastTime is seeded here so the
     * first frame's delta is measured from construction.
     */
    Mover(Context context) {
        float display_density = context.getResources().getDisplayMetrics().density;
        ATOM_ACCELERATION = BASE_ATOM_ACCELERATION*display_density;
        ZOOM_CHANGE_VELOCITY = BASE_ZOOM_CHANGE_VELOCITY;
        mGestureDetector = new GestureDetector(this);
        mScaleGestureDetector = VersionedGestureDetector.newInstance(context, this);

        mLastTime = System.currentTimeMillis();
    }

    public void run() {
        // Each call handles one frame; while paused it only sleeps 100 ms, so repeated calls do
        // not spin.
        if (mState == STATE_PAUSED) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        } else {
            long now = System.currentTimeMillis();
            long actual_timedelta = now - mLastTime;
            float timedelta = 0;
            // timedelta is in seconds and drives the motion; actual_timedelta stays in
            // milliseconds for the level clock and frame pacing.
            if (mLastTime > 0) {
                timedelta = actual_timedelta / 1000.0f;
            }
            mLastTime = now;

            if (hasStarted)
                level_time += actual_timedelta;
            
            // Eases zoom toward target_zoom at ZOOM_CHANGE_VELOCITY units per second and clamps so
            // it never overshoots; e.g. zoom 1.0, target 1.33 and a 20 ms frame give 1.06.
            if (zoom != target_zoom) {
                if(zoom > target_zoom) {
                    zoom -= ZOOM_CHANGE_VELOCITY * timedelta;
                    if(zoom < target_zoom) zoom = target_zoom;
                } else {
                    zoom += ZOOM_CHANGE_VELOCITY * timedelta;
                    if(zoom > target_zoom) zoom = target_zoom;
                }
                mSurfaceView.zoomSurfaceTo(zoom);
            }

            if (animated_atom != null) {
                // Horizontal motion finishes before vertical, and a slide changes one axis, so
                // normally only one branch runs. Velocity grows toward the destination by
                // ATOM_ACCELERATION per second, and once the position passes the destination it
                // snaps there and velocity returns to 0.
                if (animated_atom.x != animated_dest_x) {
                    boolean dest_is_right = animated_atom.x < animated_dest_x;
                    if (dest_is_right) {
                        animated_atom.velocityX += ATOM_ACCELERATION * timedelta;
                    } else {
                        animated_atom.velocityX -= ATOM_ACCELERATION * timedelta;
                    }
                    animated_atom.x += animated_atom.velocityX * timedelta;

                    if (dest_is_right && animated_atom.x >= animated_dest_x ||
                            !dest_is_right && animated_atom.x <= animated_dest_x) {
                        animated_atom.x = animated_dest_x;
                        animated_atom.velocityX = 0;
                    }
                } else if (animated_atom.y != animated_dest_y) {
                    boolean dest_is_top = animated_atom.y < animated_dest_y;

                    if (dest_is_top) {
                        animated_atom.velocityY += ATOM_ACCELERATION * timedelta;
                    } else {
                        animated_atom.velocityY -= ATOM_ACCELERATION * timedelta;
                    }
                    animated_atom.y += animated_atom.velocityY * timedelta;

                    if (dest_is_top && animated_atom.y >= animated_dest_y ||
                            !dest_is_top && animated_atom.y <= animated_dest_y) {
                        animated_atom.y = animated_dest_y;
                        animated_atom.velocityY = 0;
                    }
                }

                animated_atom.updateBonds();

                // On arrival, arrows reappear around the new slot so the same atom can keep
                // moving; animated_atom is cleared before the win check so that input is accepted
                // again.
                if (animated_atom.x == animated_dest_x && animated_atom.y == animated_dest_y) {
                    showArrows(animated_dest_slot_x, animated_dest_slot_y);
                    onMoveComplete(animated_atom, animation_stopper);
                    animated_atom = null;
                    checkWinCondition();
                }
            } else {
                // Without a slide, each frame is padded to about 20 ms; e.g. 5 ms since the last
                // frame means a 15 ms sleep. Frames with a slide running do not sleep.
                long sleep_time = 20 - actual_timedelta;
                if (sleep_time > 0) {
                    try {
                        Thread.sleep(sleep_time);
                    } catch (InterruptedException e) {
                        Log.d("com.pelredor.atomic", "interupted!");
                    }
                }
            }

            if (last_level_time != level_time || moves != last_moves) {
                if (callback != null)
                    callback.onUpdateUI(moves, level_time);

                last_level_time = level_time;
                last_moves = moves;
            }
        }
    }

    /**
     * Takes as anchor the first non-'.' pattern cell in row-major order, then tries every board
     * atom with that id as the anchor's position. E.g. an anchor at pattern column 1, row 0 and a
     * matching atom at board column 5, row 3 give matchMole(4, 3). An all-'.' pattern returns
     * false, and so does any exception during the scan.
     */
    private boolean checkWinCondition() {
        int mole_lx = mole_map[0].length;
        int mole_ly = mole_map.length;

        Character starting_atom_id = null;
        int mole_x = 0;
        int mole_y = 0;

        /* find first Atom in the mole */
        for (; mole_y < mole_ly; mole_y++) {
            for (mole_x = 0; mole_x < mole_lx; mole_x++) {
                if (mole_map[mole_y][mole_x] != '.') {
                    starting_atom_id = mole_map[mole_y][mole_x];
                    break;
                }
            }
            if (starting_atom_id != null) {
                break;
            }
        }

        if (starting_atom_id == null)
            return false;

        int map_lx = level_objects_map[0].length;
        int map_ly = level_objects_map.length;

        for (int i = 0; i < map_ly; i++) {
            for (int j = 0; j < map_lx; j++) {
                try {
                    if (level_objects_map[i][j] != null &&
                            level_objects_map[i][j] instanceof Atom &&
                            ((Atom) level_objects_map[i][j]).id == starting_atom_id) {

                        // Shifts the pattern so its anchor lines up with board cell (j, i).
                        if (matchMole(j - mole_x, i - mole_y)) {
                            onWin(level, moves, level_time);
                            return true;
                        }


                    }
                } catch (Exception e) {
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Hides the arrows before reporting so no atom stays selected; checkWinCondition passes the
     * move count as the levels argument.
     */
    public void onWin(LevelLoader.AtomicLevel last_level, int levels, long total_level_time) {
        hideArrows();
        if (callback != null)
            callback.onWin(last_level, levels, total_level_time);
    }

    public void onMoveComplete(Renderable next, Renderable stop) {
        if (callback != null)
            callback.onMoveComplete(next, stop);
    }

    /**
     * True when every non-'.' pattern cell, shifted by (sx, sy), lands on a board Atom with the
     * same id. An empty cell (null), a position off the board or a wall (not an Atom) each throws
     * and is caught as a mismatch. '.' cells are not checked, so anything may sit there.
     */
    public boolean matchMole(int sx, int sy) {
        int mole_lx = mole_map[0].length;
        int mole_ly = mole_map.length;

        for (int i = 0; i < mole_ly; i++) {
            for (int j = 0; j < mole_lx; j++) {
                try {
                    char atom_id = mole_map[i][j];
                    if (atom_id != '.') {
                        Atom atom = (Atom) level_objects_map[sy + i][sx + j];
                        if (atom.id != atom_id)
                            return false;
                    }
                } catch (NullPointerException npe) {
                    Log.d("com.pelredor.atomic", "Exception", npe);
                    return false;
                } catch (ArrayIndexOutOfBoundsException aioobe) {
                    Log.d("com.pelredor.atomic", "Exception", aioobe);
                    return false;
                } catch (ClassCastException cce) {
                    Log.d("com.pelredor.atomic", "Exception", cce);
                    return false;
                }
            }
        }

        return true;
    }
    
    /**
     * Takes the level's maps and saved progress by reference; the board objects come separately
     * through setLevelObjectsMap. Resetting the last_ values makes the next frame send onUpdateUI
     * even when the counters have not changed.
     */
    public void setLevel(LevelLoader.AtomicLevel new_level) {
        level = new_level;
        atoms_map = level.atoms_map;
        mole_map = level.mole_map;
        level_map = level.level_map;
        moves = level.moves;
        level_time = level.level_time;
        if (moves > 0 || level_time > 0) {
            hasStarted = true;
        }
        last_moves = -1;
        last_level_time = -1;
    }

    /**
     * Writes progress back into the same level object and rebuilds level_map from the live board:
     * an atom's id, '#' for any other object and '.' for an empty cell. The loops use level_map's
     * dimensions, so the board must be at least that large.
     */
    public LevelLoader.AtomicLevel saveLevel() {
        assert level != null;
        level.moves = moves;
        level.level_time = level_time;
        for (int i = 0; i < level_map.length; i++) {
            for (int j = 0; j < level_map[i].length; j++) {
                Renderable obj = level_objects_map[i][j];
                if (obj != null) {
                    if (obj instanceof Atom) {
                        Atom atom = (Atom) obj;
                        level_map[i][j] = atom.id;
                    } else if (obj instanceof Renderable) {
                        level_map[i][j] = '#';
                    }
                } else {
                    level_map[i][j] = '.';
                }
            }
        }
        return level;
    }

    /**
     * MAX_ZOOM is the smaller of the two ratios of scroll extent to view size; e.g. a 1024x1024
     * extent in a 512x800 view gives 2.0 and 1.28, so MAX_ZOOM is 1.28.
     */
    public void setViewSize(int w, int h) {
        mViewWidth = w;
        mViewHeight = h;
        
        Rect max_scroll = mSurfaceView.getMaxScroll();
        float x_zoom = Math.abs((float)max_scroll.width()) / (float)w;
        float y_zoom = Math.abs((float)max_scroll.height()) / (float)h;
        MAX_ZOOM = Math.min(x_zoom, y_zoom);
    }

    public void setTexturesMap(HashMap<Integer, Integer> map) {
        mTextures = map;
    }

    public void setAtoms(Atom[] atoms) {
        mAtoms = atoms;
    }

    public void setWalls(Renderable[] walls) {
        mWalls = walls;
    }

    public void setArrows(Arrow[] arrows) {
        mArrows = arrows;
    }

    private void hideArrows() {
        for (int i = 0; i < mArrows.length; i++) {
            mArrows[i].visible = false;
        }
        arrows_slot_x = -1;
        arrows_slot_y = -1;
    }

    /**
     * Selects the slot and shows an arrow on each empty neighbour. World y grows upward while rows
     * grow downward, so the row above (slot_y - 1) is drawn at n.y + height. Neighbours are read
     * without bounds checks, so the slot must not be on the board's edge.
     */
    private void showArrows(int slot_x, int slot_y) {
        hideArrows();

        arrows_slot_x = slot_x;
        arrows_slot_y = slot_y;

        Renderable n = level_objects_map[slot_y][slot_x];
        if (n != null) {
            if (level_objects_map[slot_y - 1][slot_x] == null) {
                mArrows[Arrow.TEXTURE_UP].x = n.x;
                mArrows[Arrow.TEXTURE_UP].y = n.y + n.height;
                mArrows[Arrow.TEXTURE_UP].visible = true;
            } else {
                mArrows[Arrow.TEXTURE_UP].visible = false;
            }

            if (level_objects_map[slot_y + 1][slot_x] == null) {
                mArrows[Arrow.TEXTURE_DOWN].x = n.x;
                mArrows[Arrow.TEXTURE_DOWN].y = n.y - n.height;
                mArrows[Arrow.TEXTURE_DOWN].visible = true;
            } else {
                mArrows[Arrow.TEXTURE_DOWN].visible = false;
            }

            if (level_objects_map[slot_y][slot_x - 1] == null) {
                mArrows[Arrow.TEXTURE_LEFT].x = n.x - n.width;
                mArrows[Arrow.TEXTURE_LEFT].y = n.y;
                mArrows[Arrow.TEXTURE_LEFT].visible = true;
            } else {
                mArrows[Arrow.TEXTURE_LEFT].visible = false;
            }

            if (level_objects_map[slot_y][slot_x + 1] == null) {
                mArrows[Arrow.TEXTURE_RIGHT].x = n.x + n.width;
                mArrows[Arrow.TEXTURE_RIGHT].y = n.y;
                mArrows[Arrow.TEXTURE_RIGHT].visible = true;
            } else {
                mArrows[Arrow.TEXTURE_RIGHT].visible = false;
            }
        }
    }

    /**
     * Ignored while a slide runs. Pops the newest move, puts the atom back on the board at once,
     * decrements the move count and animates the atom to its original slot, where its arrows
     * reappear on arrival.
     */
    public synchronized void undo() {
        if (animated_atom == null) {
            Move move = move_history.poll();

            if (move != null) {
                hideArrows();

                // Converts a slot to world coordinates: x = column * size and y = (16 - row - 1) *
                // size, which puts row 0 at the top of a 16-row board; e.g. size 32, column 3, row
                // 2 give (96, 416).
                animated_dest_x = move.from_slot_x * GameActivity.SPRITE_HEIGHT;
                animated_dest_y = (16 * GameActivity.SPRITE_HEIGHT) - (move.from_slot_y + 1) * GameActivity.SPRITE_HEIGHT;

                animated_dest_slot_x = move.from_slot_x;
                animated_dest_slot_y = move.from_slot_y;

                Atom atom = (Atom) level_objects_map[move.to_slot_y][move.to_slot_x];
                level_objects_map[move.to_slot_y][move.to_slot_x] = null;
                level_objects_map[move.from_slot_y][move.from_slot_x] = atom;

                moves--;
                
                animated_atom = atom;
            }
        }
    }
    
    public synchronized void redo() {
        if (animated_atom == null) {
        }
    }

    private VersionedGestureDetector mScaleGestureDetector;
    private GestureDetector mGestureDetector;
    private float mPreviousZoom = MIN_ZOOM;
    private float mCurrentScale = MIN_ZOOM;

    /**
     * A scale of exactly 1 is treated as the start of a gesture: the current target is saved and
     * the running factor is reset. Each later factor is divided into that running product, so
     * spreading the fingers (scale > 1) lowers target_zoom and enlarges the board. The result is
     * clamped to the zoom range, and zoom_direction is turned away from any limit that was hit.
     */
    @Override
    public void onScale(float scale) {
        if (scale == 1) {
            mPreviousZoom = target_zoom;
            mCurrentScale = 1.0f;
        }

        mCurrentScale /= scale;

        target_zoom = mPreviousZoom * mCurrentScale;

        if (target_zoom < MIN_ZOOM) {
            target_zoom = MIN_ZOOM;
            zoom_direction = 1;
        }
        else if (target_zoom > MAX_ZOOM) {
            target_zoom = MAX_ZOOM;
            zoom_direction = -1;
        }
    }
    
    /**
     * Steps in zoom_direction and bounces off the limits; e.g. with MAX_ZOOM 2.0, starting from
     * 1.0 the steps are 1.33, 1.66 and 1.99, then 2.32 clamps to 2.0 and the direction turns
     * downward.
     */
    public void toggleZoom() {
        target_zoom += ZOOM_STEP * zoom_direction;

        if (target_zoom < MIN_ZOOM) {
            target_zoom = MIN_ZOOM;
            zoom_direction = 1;
        }
        else if (target_zoom > MAX_ZOOM) {
            target_zoom = MAX_ZOOM;
            zoom_direction = -1;
        }
    }
    
    public void zoomIn() {
        target_zoom += ZOOM_STEP;
        if(target_zoom > MAX_ZOOM)
            target_zoom = MAX_ZOOM;
    }
    
    public void zoomOut() {
        target_zoom -= ZOOM_STEP;
        if(target_zoom < MIN_ZOOM)
            target_zoom = MIN_ZOOM;
    }
    
    public void onPause() {
        mState = STATE_PAUSED;
    }

    public void onResume() {
        mLastTime = System.currentTimeMillis();
        mState = STATE_GAME;
    }

    /**
     * The first touch starts the level clock. Events go to the scale detector first and reach the
     * tap and scroll detector only when no scale gesture is in progress, so a pinch does not also
     * scroll or tap.
     */
    public boolean onTouch(View v, MotionEvent event) {
        if (!hasStarted) {
            hasStarted = true;
        }
        
        mScaleGestureDetector.onTouchEvent(event);
        if (!mScaleGestureDetector.isInProgress()) {
            return mGestureDetector.onTouchEvent(event);
        }

        return true;
    }

    @Override
    public boolean onDown(MotionEvent event) {
        return false;
    }


    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }


    @Override
    public void onLongPress(MotionEvent event) {
    }

    @Override
    public void onDrag(float distanceX, float distanceY) {
        mSurfaceView.scrollSurfaceBy((int)(zoom*distanceX), (int)(zoom*distanceY));
    }


    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // GestureDetector reports distance as previous minus current position, hence the negation;
        // the distance is scaled by zoom, as in onDrag.
        mSurfaceView.scrollSurfaceBy((int)(-distanceX*zoom), (int)(-distanceY*zoom));
        return true;
    }

    @Override
    public void onShowPress(MotionEvent event) {
    }

    /**
     * Ignored while a slide runs. A tap on an atom selects it. A tap on the empty cell next to the
     * selected atom, where an arrow shows, slides the atom that way. Taps on walls, on cells that
     * are not direct neighbours, or with nothing selected change nothing.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent event) {

        if (animated_atom == null) {

            // Converts the raw screen point to board space with y flipped upward, then to a slot;
            // e.g. zoom 1, no scroll, size 32, view height 512 and a tap at (70, 40) give sx 70
            // and sy 472, so column floor(2.19) = 2 and row 16 - ceil(14.75) = 1.
            float sx = -mSurfaceView.getSurfaceScrollX()/zoom + event.getRawX();
            float sy = mSurfaceView.getSurfaceScrollY()/zoom + mViewHeight - event.getRawY();

            int slot_y = 16 - (int) Math.ceil(sy / (GameActivity.SPRITE_HEIGHT/zoom));
            int slot_x = (int) Math.floor(sx / (GameActivity.SPRITE_WIDTH/zoom));

            // Clamping allows an index equal to the length; reading it throws, the catch below
            // swallows the exception, and obj stays null.
            if (slot_x < 0) {
                slot_x = 0;
            } else if (slot_x > level_objects_map[0].length) {
                slot_x = level_objects_map[0].length;
            }

            if (slot_y < 0) {
                slot_y = 0;
            } else if (slot_y > level_objects_map.length) {
                slot_y = level_objects_map.length;
            }

            Renderable obj = null;
            try {
                obj = level_objects_map[slot_y][slot_x];
            } catch (ArrayIndexOutOfBoundsException aioobe) {
            }

            if (obj != null) {
                if (obj instanceof Atom) {
                    showArrows(slot_x, slot_y);
                    consumed_event_timestamp = System.currentTimeMillis();
                }
            } else if (arrows_slot_x != -1 && arrows_slot_y != -1) {
                Arrow closest_arrow = null;
                // Offset from the selected atom to the tapped cell; only the four direct
                // neighbours map to an arrow, e.g. -1, 0 means the tap is one column to the right
                // of the atom.
                int off_slot_x = arrows_slot_x - slot_x;
                int off_slot_y = arrows_slot_y - slot_y;

                if (off_slot_x == -1 && off_slot_y == 0) {
                    closest_arrow = mArrows[Arrow.TEXTURE_RIGHT];
                } else if (off_slot_x == 1 && off_slot_y == 0) {
                    closest_arrow = mArrows[Arrow.TEXTURE_LEFT];
                } else if (off_slot_x == 0 && off_slot_y == -1) {
                    closest_arrow = mArrows[Arrow.TEXTURE_DOWN];
                } else if (off_slot_x == 0 && off_slot_y == 1) {
                    closest_arrow = mArrows[Arrow.TEXTURE_UP];
                }


                if (closest_arrow != null && !closest_arrow.visible) {
                    closest_arrow = null;
                }

                if (closest_arrow != null) {
                    hideArrows();

                    Renderable animation_stopper;
                    int new_slot_x;
                    int new_slot_y;
                    // Each case first steps the slot back onto the selected atom, then scans
                    // outward from the tapped cell to the first occupied cell, which becomes the
                    // stopper; the atom lands just before it. E.g. UP with the atom at row 5, rows
                    // 4 and 3 empty and a wall at row 2 ends at i = -3, so the new row is 3. The
                    // tapped cell is empty, so the atom always moves at least one cell.
                    switch (closest_arrow.getTextureState()) {
                        case Arrow.TEXTURE_UP:
                            slot_y++;

                            int i = -1;
                            while (level_objects_map[slot_y + i][slot_x] == null) {
                                i--;
                            }

                            animation_stopper = level_objects_map[slot_y + i][slot_x];
                            new_slot_x = slot_x;
                            new_slot_y = slot_y + i + 1;
                            break;

                        case Arrow.TEXTURE_DOWN:
                            slot_y--;

                            int j = 1;
                            while (level_objects_map[slot_y + j][slot_x] == null) {
                                j++;
                            }

                            animation_stopper = level_objects_map[slot_y + j][slot_x];
                            new_slot_x = slot_x;
                            new_slot_y = slot_y + j - 1;
                            break;

                        case Arrow.TEXTURE_LEFT:
                            slot_x++;

                            int k = -1;
                            while (level_objects_map[slot_y][slot_x + k] == null) {
                                k--;
                            }

                            animation_stopper = level_objects_map[slot_y][slot_x + k];
                            new_slot_x = slot_x + k + 1;
                            new_slot_y = slot_y;
                            break;

                        case Arrow.TEXTURE_RIGHT:
                            slot_x--;

                            int l = 1;
                            while (level_objects_map[slot_y][slot_x + l] == null) {
                                l++;
                            }

                            animation_stopper = level_objects_map[slot_y][slot_x + l];
                            new_slot_y = slot_y;
                            new_slot_x = slot_x + l - 1;
                            break;

                        // Reached only if the arrow's texture state is none of the four
                        // directions; the arrows are already hidden and nothing moves.
                        default:
                            return true;
                    }

                    Atom atom = (Atom) level_objects_map[slot_y][slot_x];
                    animated_dest_x = new_slot_x * GameActivity.SPRITE_HEIGHT;
                    animated_dest_y = (16 * GameActivity.SPRITE_HEIGHT) - (new_slot_y + 1) * GameActivity.SPRITE_HEIGHT;

                    Move move = new Move();
                    move.from_slot_x = slot_x;
                    move.from_slot_y = slot_y;

                    move.to_slot_x = new_slot_x;
                    move.to_slot_y = new_slot_y;

                    // Board and history change now, and the animation only moves the sprite to
                    // match, so saveLevel and undo see the new position at once while the win
                    // check waits for arrival.
                    move_history.addFirst(move);

                    level_objects_map[slot_y][slot_x] = null;
                    level_objects_map[new_slot_y][new_slot_x] = atom;

                    animated_dest_slot_x = new_slot_x;
                    animated_dest_slot_y = new_slot_y;
                    // Velocity is zeroed so that the slide accelerates from rest.
                    atom.velocityX = 0;
                    atom.velocityY = 0;
                    animated_atom = atom;

                    moves++;
                    consumed_event_timestamp = System.currentTimeMillis();

                    this.animation_stopper = animation_stopper;
                }
            }
        }

        return true;
    }


    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        return false;
    }


    public void setCallback(MoverGameInterface callback) {
        this.callback = callback;
    }


    public MoverGameInterface getCallback() {
        return callback;
    }
    
    public GLSurfaceView getSurfaceView() {
        return mSurfaceView;
    }
    
    public void setSurfaceView(GLSurfaceView surface) {
        mSurfaceView = surface;
    }

    public Renderable[][] getLevelObjectsMap() {
        return level_objects_map;
    }

    public void setLevelObjectsMap(Renderable[][] levelObjectsMap) {
        level_objects_map = levelObjectsMap;
    }
    
}
