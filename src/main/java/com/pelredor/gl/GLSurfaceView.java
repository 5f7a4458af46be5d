package com.pelredor.gl;

import android.content.Context;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * A SurfaceView that renders on its own thread and shows a zoomed, scrolled part of the board.
 * The region shown is x in [-scrollX, -scrollX + width * zoom] and y in [scrollY, scrollY +
 * height * zoom], with y growing upward.
 */
public class GLSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    public interface Renderer {
        int[] getConfigSpec();

        void surfaceCreated(GL10 gl);

        void sizeChanged(GL10 gl, int width, int height);

        void drawFrame(GL10 gl);

        void scrollChanged(GL10 gl, int left, int top, int width, int height);

        void shutdown(GL10 gl);
    }

    /** Guards the scroll state, mPaused and the GL thread's fields; the GL thread waits on it. */
    private final Object mLock = new Object();

    private Renderer mRenderer;
    private GLThread mGLThread;

    private Rect mMaxScroll;
    private float mZoom = 1.0f;
    private int mScrollX;
    private int mScrollY;
    /** Set when the GL thread must call scrollChanged before its next frame. */
    private boolean mScrollDirty = true;
    private boolean mPaused;

    public GLSurfaceView(Context context) {
        super(context);
        // The holder type only mattered before API 11 (minSdk is 21), so it is not set.
        getHolder().addCallback(this);
    }

    public void setRenderer(Renderer renderer) {
        mRenderer = renderer;
    }

    public void setMaxScroll(Rect board) {
        synchronized (mLock) {
            // A copy is kept, so later changes to board don't move the limits. The view is then
            // centred on the new board.
            mMaxScroll = new Rect(board);
            clampScroll(true);
        }
    }

    public Rect getMaxScroll() {
        synchronized (mLock) {
            return mMaxScroll;
        }
    }

    /**
     * Zooms around the board point at the centre of the view.
     */
    public void zoomSurfaceTo(float zoom) {
        synchronized (mLock) {
            // zoom is board units per pixel, so a larger zoom shows more board. For example, a 480
            // wide view at zoom 1 with scrollX -240 has its centre at 480. Zooming to 2 gives
            // scrollX 0, and the view then shows 0 to 960.
            float cx = -mScrollX + getWidth() * mZoom / 2;
            float cy = mScrollY + getHeight() * mZoom / 2;
            mZoom = zoom;
            mScrollX = Math.round(-(cx - getWidth() * zoom / 2));
            mScrollY = Math.round(cy - getHeight() * zoom / 2);
            clampScroll(false);
        }
    }

    public void scrollSurfaceBy(int dx, int dy) {
        synchronized (mLock) {
            // scrollX is the negative of the left edge, so a positive dx moves the shown region
            // left.
            mScrollX += dx;
            mScrollY += dy;
            clampScroll(false);
        }
    }

    public int getSurfaceScrollX() {
        synchronized (mLock) {
            return mScrollX;
        }
    }

    public int getSurfaceScrollY() {
        synchronized (mLock) {
            return mScrollY;
        }
    }

    public void onPause() {
        synchronized (mLock) {
            mPaused = true;
            // Wakes the GL thread, which waits on mLock while paused.
            mLock.notifyAll();
        }
    }

    public void onResume() {
        synchronized (mLock) {
            mPaused = false;
            mLock.notifyAll();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        synchronized (mLock) {
            // Re-centres because clampScroll depends on getWidth and getHeight.
            clampScroll(true);
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // Each new surface gets its own thread; the one before was ended in surfaceDestroyed.
        mGLThread = new GLThread(holder);
        mGLThread.start();
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        synchronized (mLock) {
            mGLThread.mWidth = w;
            mGLThread.mHeight = h;
            mGLThread.mSizeChanged = true;
            mLock.notifyAll();
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        synchronized (mLock) {
            mGLThread.mDone = true;
            mLock.notifyAll();
        }
        // The surface must not be used once this returns, so wait for the thread to let go.
        boolean interrupted = false;
        while (mGLThread.isAlive()) {
            try {
                mGLThread.join();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            // The interrupt is put back for the caller once the thread is gone.
            Thread.currentThread().interrupt();
        }
        mGLThread = null;
    }

    /**
     * Caller holds mLock. Per axis, a view at least as big as the board is centred on it;
     * otherwise the view is kept on the board, or centred when centre is true. For example, a
     * 480 wide view at zoom 1 on a 960 wide board centres at scrollX = -240.
     */
    private void clampScroll(boolean centre) {
        if (mMaxScroll != null) {
            float viewW = getWidth() * mZoom;
            float viewH = getHeight() * mZoom;
            float boardW = Math.abs(mMaxScroll.width());
            float boardH = Math.abs(mMaxScroll.height());

            // The casts round toward zero, which keeps the bounds inside the board.
            if (centre || viewW >= boardW) {
                mScrollX = (int) ((viewW - boardW) / 2);
            } else {
                // For example, a 480 view on a 960 board keeps scrollX in [-480, 0], so the left
                // edge stays in [0, 480].
                mScrollX = Math.max((int) (viewW - boardW), Math.min(mScrollX, 0));
            }

            if (centre || viewH >= boardH) {
                mScrollY = (int) ((boardH - viewH) / 2);
            } else {
                // This keeps scrollY in [0, boardH - viewH].
                mScrollY = Math.min((int) (boardH - viewH), Math.max(mScrollY, 0));
            }
        }
        // Set even without a board, so the next frame always sends the current scroll.
        mScrollDirty = true;
    }

    private class GLThread extends Thread {
        private final SurfaceHolder mHolder;
        private final EGL10 mEgl = (EGL10) EGLContext.getEGL();
        private EGLDisplay mDisplay;
        private EGLConfig mConfig;
        private EGLContext mContext;
        private EGLSurface mSurface;

        // Guarded by mLock
        boolean mDone;
        boolean mSizeChanged;
        int mWidth;
        int mHeight;

        GLThread(SurfaceHolder holder) {
            super("GLThread");
            mHolder = holder;
        }

        @Override
        public void run() {
            // Read once, so setRenderer must be called before the surface is created.
            Renderer renderer = mRenderer;

            mDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            mEgl.eglInitialize(mDisplay, new int[2]);

            EGLConfig[] configs = new EGLConfig[1];
            mEgl.eglChooseConfig(mDisplay, renderer.getConfigSpec(), configs, 1, new int[1]);
            mConfig = configs[0];

            GL10 gl = createContext();
            renderer.surfaceCreated(gl);

            while (true) {
                boolean sizeChanged;
                boolean scrollChanged;
                int w, h, left, top, viewW, viewH;

                synchronized (mLock) {
                    // Nothing is drawn until surfaceChanged has given a non-zero size. mDone also
                    // ends a pause.
                    while (!mDone && (mPaused || mWidth == 0 || mHeight == 0)) {
                        try {
                            mLock.wait();
                        } catch (InterruptedException e) {
                            // Only mDone ends the thread.
                        }
                    }
                    if (mDone) {
                        break;
                    }

                    sizeChanged = mSizeChanged;
                    mSizeChanged = false;
                    if (sizeChanged) {
                        // A new size is always followed by a scroll update in the same frame.
                        mScrollDirty = true;
                    }
                    scrollChanged = mScrollDirty;
                    mScrollDirty = false;

                    // These values are copied under the lock and GL is called outside it, so
                    // callers are never held up by drawing.
                    w = mWidth;
                    h = mHeight;
                    left = mScrollX;
                    top = mScrollY;
                    viewW = (int) (w * mZoom);
                    viewH = (int) (h * mZoom);
                }

                if (sizeChanged) {
                    // Size and scroll are sent before drawFrame, so the frame uses them.
                    renderer.sizeChanged(gl, w, h);
                }
                if (scrollChanged) {
                    renderer.scrollChanged(gl, left, top, viewW, viewH);
                }
                renderer.drawFrame(gl);

                if (!mEgl.eglSwapBuffers(mDisplay, mSurface)
                        && mEgl.eglGetError() == EGL11.EGL_CONTEXT_LOST) {
                    // Everything on the old context is gone: start over with a new one.
                    renderer.shutdown(gl);
                    destroyContext();
                    gl = createContext();
                    renderer.surfaceCreated(gl);
                    synchronized (mLock) {
                        // The next frame then sends size and scroll to the new context.
                        mSizeChanged = true;
                    }
                }
            }

            // Reached only through mDone, after the last frame has finished, so surfaceDestroyed's
            // join returns only once the context is released.
            renderer.shutdown(gl);
            destroyContext();
            mEgl.eglTerminate(mDisplay);
        }

        private GL10 createContext() {
            // EGL_NO_CONTEXT means this context shares nothing with any other.
            mContext = mEgl.eglCreateContext(mDisplay, mConfig, EGL10.EGL_NO_CONTEXT, null);
            mSurface = mEgl.eglCreateWindowSurface(mDisplay, mConfig, mHolder, null);
            mEgl.eglMakeCurrent(mDisplay, mSurface, mSurface, mContext);
            return (GL10) mContext.getGL();
        }

        private void destroyContext() {
            // The context and surface are unbound before they are destroyed.
            mEgl.eglMakeCurrent(mDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
                    EGL10.EGL_NO_CONTEXT);
            mEgl.eglDestroySurface(mDisplay, mSurface);
            mEgl.eglDestroyContext(mDisplay, mContext);
        }
    }
}
