package com.pelredor.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;
import android.util.Log;

import com.pelredor.atomic.R;
import com.pelredor.gl.sprites.Sprite;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class Renderer implements GLSurfaceView.Renderer {
    /**
     * Shared by every Renderer. RGB_565 uses half the memory of ARGB_8888 but has no alpha; it is
     * only a preference the decoder may override.
     */
    private static BitmapFactory.Options sBitmapOptions = new BitmapFactory.Options();
    
    private Sprite[] mSprites;
    private boolean mUseVerts;
    private boolean mUseHardwareBuffers;
    /**
     * Maps resource id to GL texture name. A null value means the id is registered but not yet
     * uploaded.
     */
    private HashMap<Integer, Integer> mTextures = new HashMap<Integer, Integer>();

    private Context mContext;

    public Renderer(Context context) {
        super();
        sBitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        mContext = context;
    }
    
    public int[] getConfigSpec() {
        // We don't need a depth buffer, and don't care about our
        // color depth.
        int[] configSpec = { EGL10.EGL_DEPTH_SIZE, 0, EGL10.EGL_NONE };
        return configSpec;
    }
    
    public void setSprites(Sprite[] pSprites) {
        mSprites = pSprites;
    }

    public void setVertMode(boolean pUseVerts, boolean pUseHardwareBuffers) {
        mUseVerts = pUseVerts;
        // Hardware buffers are only used together with vertex mode.
        mUseHardwareBuffers = pUseVerts ? pUseHardwareBuffers : false;
    }

    public void drawFrame(GL10 gl) {
        if (mSprites != null) {
            // Clear screen
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

            // ModelView
            gl.glMatrixMode(GL10.GL_MODELVIEW);

            // Draw arrays
            if (mUseVerts) {
                Grid.beginDrawing(gl, true, false);
            }

            for (int x = 0; x < mSprites.length; x++) {
                if (mSprites[x] != null) {
                    mSprites[x].draw(gl);
                }
            }

            if (mUseVerts) {
                Grid.endDrawing(gl);
            }
        }
    }
    public void sizeChanged(GL10 gl, int w, int h) {
        // Viewport
        gl.glViewport(0, 0, w, h);

        // Projection
        gl.glMatrixMode(GL10.GL_PROJECTION);

        // Reset projection
        gl.glLoadIdentity();

        // Setup Ortho (2d)
        // Negative is left/bottom [XY], positive is right/top [XY], Z-depth
        // from 0 to 1
        gl.glOrthof(0, w, 0, h, 0, 1);

        // Flat Shading
        gl.glShadeModel(GL10.GL_FLAT);

        // Blending on (src is SRC_ALPHA, dst is ONE_MINUS_SRC_ALPHA)
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

        // Default color is full white, full alpha
        gl.glColor4x(0x10000, 0x10000, 0x10000, 0x10000);

        // Texture 2D
        gl.glEnable(GL10.GL_TEXTURE_2D);
    }

    public void surfaceCreated(GL10 gl) {
        // Hint perspective correction fastest
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);

        // Clear color to black, full alpha
        gl.glClearColor(0, 0, 0, 1);

        // Flat Shading
        gl.glShadeModel(GL10.GL_FLAT);

        // Ensure Z-Buffer is off
        gl.glDisable(GL10.GL_DEPTH_TEST);

        // Texture 2D
        gl.glEnable(GL10.GL_TEXTURE_2D);

        // Ensure dither is disabled by default
        gl.glDisable(GL10.GL_DITHER);

        // Ensure Lighting is disabled
        gl.glDisable(GL10.GL_LIGHTING);

        // Clear screen and Z-buffer
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

        // Check for and reload textures that we need to reload
        if(mTextures.size() > 0) {
            // put on a key that already exists is not a structural change, so getTextureName may
            // update the map during this iteration without a ConcurrentModificationException.
            Iterator<Map.Entry<Integer, Integer>> it = mTextures.entrySet().iterator();
            while(it.hasNext()) {
                Map.Entry<Integer, Integer> pairs = it.next();
                if (mTextures.get(pairs.getKey()) == null) {
                    getTextureName(gl, pairs.getKey());
                }
            }
        }

        if (mSprites != null) {

            // Time to setup our grids for drawing via hardware buffers
            if (mUseHardwareBuffers) {
                // Unlike drawFrame, these loops require every entry of mSprites to be non-null.
                // All grids are invalidated first so the check below regenerates buffers for each
                // one.
                for (int x = 0; x < mSprites.length; x++) {
                    mSprites[x].getGrid().invalidateHardwareBuffers();
                }
            }

            for (int x = 0; x < mSprites.length; x++) {
                mSprites[x].loadTextures(gl, this);

                if (mUseHardwareBuffers) {                    
                    Grid currentGrid = mSprites[x].getGrid();

                    if (!currentGrid.usingHardwareBuffers()) {
                        currentGrid.generateHardwareBuffers(gl);
                    }
                }
            }
        }
    }

    public void shutdown(GL10 gl) {
        if (mSprites != null) {
            for (int x = 0; x < mSprites.length; x++) {
                mSprites[x].setTextureName(0);

                if (mUseHardwareBuffers) {
                    mSprites[x].getGrid().releaseHardwareBuffers(gl);
                }
            }
        }

        int[] textureToDelete = new int[mTextures.size()];
        int i = 0;
        Iterator<Integer> iter = mTextures.values().iterator();
        while (iter.hasNext()) {
            Integer in = iter.next();
            textureToDelete[i] = in;
            i++;
        }

        gl.glDeleteTextures(textureToDelete.length, textureToDelete, 0);

        // The names are gone with the surface, so surfaceCreated uploads each texture again.
        for (Map.Entry<Integer, Integer> texture : mTextures.entrySet()) {
            texture.setValue(null);
        }
    }
    
    /**
     * Registers ids with a null name so surfaceCreated uploads them.
     */
    public void preloadTextures(int[] pResources) {
        for(int i = 0; i < pResources.length; i++) {
            mTextures.put(pResources[i], null);
        }
    }
    
    public HashMap<Integer, Integer> getTextures() {
        return mTextures;
    }
    
    /**
     * Uploads lazily on the first request, or again once the stored name is null. If the context
     * or gl is null, -1 is stored and returned.
     */
    public int getTextureName(GL10 gl, int pResourceID) {
        if(!mTextures.containsKey(pResourceID) || mTextures.get(pResourceID) == null) {
            mTextures.put(pResourceID, loadBitmap(mContext, gl, pResourceID));
        }
        
        return mTextures.get(pResourceID);
    }

    protected int loadBitmap(Context context, GL10 gl, int resourceId) {
        int texture = -1;

        if (context == null || gl == null) {
            return texture;
        }

        int[] textures = new int[1];

        // Make and bind texture name
        gl.glGenTextures(1, textures, 0);

        texture = textures[0];
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);

        // Mipmap filter
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR_MIPMAP_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

        // Parameters for texture repeat
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);

        // Source should replace dest
        gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);

        InputStream is = context.getResources().openRawResource(resourceId);
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(is, null, sBitmapOptions);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                // Ignore
            }
        }

        // Upload the bitmap together with generated mipmap levels
        generateMipmapsForBoundTexture(bitmap);

        // On GL_INVALID_ENUM, the texture is re-specified with plain linear filters and only level
        // 0.
        if(gl.glGetError() == GL10.GL_INVALID_ENUM) {
            Log.e("SpriteMethodTest", "Trying to generate without mipmaps");
            // Linear filter
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

            // Parameters for texture repeat
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);

            // Source should replace dest
            gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);

            // Standard generation
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        } 

        // NOTE: this setup is for a non-texture-atlas type of thing
        int[] crop = new int[4];
        // A negative height flips the crop vertically for bitmaps stored top row first. For
        // example, a 64x32 bitmap gives {0, 32, 64, -32}.
        crop[0] = 0;
        crop[1] = bitmap.getHeight();
        crop[2] = bitmap.getWidth();
        crop[3] = -bitmap.getHeight();

        // The size must be read before recycle, because the bitmap is unusable afterwards.
        bitmap.recycle();

        // The game background gets no crop rect
        if (resourceId != R.raw.bg_game_1) {
            ((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, crop, 0);
        }

        int err = gl.glGetError();

        if (err != GL10.GL_NO_ERROR) {
            Log.e("SpriteMethodTest", "Texture Load GLError: " + err);
        }

        return texture;
    }

    /**
     * Halves each side, rounding down, until both reach 1. For example, 64x16 gives levels 32x8,
     * 16x4, 8x2, 4x1, 2x1 and 1x1, ending at level 6.
     */
    public static void generateMipmapsForBoundTexture(Bitmap texture) {
        int level = 0;
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, texture, 0);

        // Sizes of the current bitmap we are shrinking
        Bitmap mipmap = texture;
        Bitmap lastmipmap = texture;
        int w = texture.getWidth();
        int h = texture.getHeight();
        boolean done = false;

        while (!done) {
            if (w > 1)
                w = w / 2;
            if (h > 1)
                h = h / 2;

            level++;
            done = (w <= 1 && h <= 1);
            mipmap = Bitmap.createScaledBitmap(lastmipmap, w, h, true);
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, level, mipmap, 0);
            // The caller's bitmap is never recycled here; each intermediate level is freed once
            // the next one is built.
            if (lastmipmap != texture) {
                lastmipmap.recycle();
            }
            lastmipmap = mipmap;
        }

        if (lastmipmap != texture) {
            lastmipmap.recycle();
        }
    }

    /**
     * Shifts the ortho projection by the scroll offset without touching the viewport. For example,
     * left = 100 and w = 480 show x from -100 to 380.
     */
    public void scrollChanged(GL10 g, int left, int top, int w, int h) {
        g.glMatrixMode(GL10.GL_PROJECTION);

        // Reset projection
        g.glLoadIdentity();

        // Setup Ortho (2d)
        // Negative is left/bottom [XY], positive is right/top [XY], Z-depth
        // from 0 to 1
        g.glOrthof((float) -left, (float) -left + w, top, top + h, 0, 1);

    }
}
