/*
 * Connects an Android GLSurfaceView renderer to native code through static JNI methods.
 * onSurfaceCreated only raises a static flag; the next onSurfaceChanged with a landscape surface
 * clears it, passes landscape-normalized display and surface sizes to native initialization, then
 * reports the surface change. onDrawFrame renders natively each frame, optionally sleeps to pace
 * frames, and every five seconds of accumulated frame time checks for an attached debugger unless
 * the activity's isNativeDebug is set. Touch, text, keyboard and back events go to native on the
 * UI thread; resume, destroy and surface destruction go through the activity's runOnGLThread,
 * while pause calls native directly on the caller's thread.
 */
package com.evrevel.igl;

import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Debug;
import android.widget.Toast;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class iglRenderer implements GLSurfaceView.Renderer {
    // ===========================================================
    // Constants
    // ===========================================================

    private final static long NANOSECONDSPERSECOND = 1000000000L;
    /**
     * Holds 1,000,000, so dividing nanoseconds by it gives milliseconds, the unit Thread.sleep
     * takes.
     */
    private final static long NANOSECONDSPERMICROSECOND = 1000000;

    /**
     * Default target frame time: 1.0 / 60 * 1e9 truncates to 16,666,666 ns.
     */
    private static long s_AnimationInterval = (long) (1.0 / 60 * iglRenderer.NANOSECONDSPERSECOND);

    /**
     * Whether to yield the draw thread instead of sleeping to hold the frame interval.
     */
    private static boolean s_YieldDrawThread = false;
    /**
     * Static, so it spans renderer instances; it stays set until a landscape onSurfaceChanged
     * consumes it, which gives one native initialization per surface creation.
     */
    private static boolean isSurfaceCreated = false;

    // ===========================================================
    // Fields
    // ===========================================================

    public int m_ScreenWidth;
    /**
     * Filled by setScreenWidthAndHeight; onSurfaceChanged reads these through the static view's
     * renderer rather than through this.
     */
    public int m_ScreenHeight;

    /**
     * Start time of the previous frame, reset when native initialization runs so the first
     * measured gap excludes setup time.
     */
    private long m_LastTickInNanoSeconds;
    /**
     * Static sum of frame gaps in nanoseconds, compared against fiveSecsInNanos (5,000,000,000) to
     * space out the debugger check.
     */
    private static long debugTimer = 0;
    private static long fiveSecsInNanos = NANOSECONDSPERSECOND * 5;

    // ===========================================================
    // JNI
    // ===========================================================

    private static native void nativeHandleBack();

    private static native void nativeRender();

    private static native void nativeOnSurfaceCreated(int realWidth, int realHeight, int width, int height);

    private static native void nativeOnSurfaceChanged(final int pWidth, final int pHeight);

    private static native void nativeOnSurfaceDestroyed();

    private static native void nativeOnPause();

    private static native void nativeOnResume();

    private static native void nativeOnDestroy();

    private static native void nativeKeyboardClosed();

    private static native void nativeUpdateText(String text);

    private static native void nativeTouchesBegin(final int pID, final float pX, final float pY);

    private static native void nativeTouchesEnd(final int pID, final float pX, final float pY);

    private static native void nativeTouchesMove(final int[] pIDs, final float[] pXs, final float[] pYs);

    private static native void nativeTouchesCancel(final int[] pIDs, final float[] pXs, final float[] pYs);


    /**
     * Takes seconds: 1.0 / 30 becomes 33,333,333 ns.
     */
    public static void setAnimationInterval(final double pAnimationInterval) {
        iglRenderer.s_AnimationInterval = (long)(iglRenderer.NANOSECONDSPERSECOND * pAnimationInterval);
    }

    public static void setDrawThreadYield(final boolean pYieldDrawThread) {
        iglRenderer.s_YieldDrawThread = pYieldDrawThread;
    }

    // ===========================================================
    // Getter & Setter
    // ===========================================================

    public void setScreenWidthAndHeight(final int pSurfaceWidth, final int pSurfaceHeight) {
        this.m_ScreenWidth = pSurfaceWidth;
        this.m_ScreenHeight = pSurfaceHeight;
    }

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================

    @Override
    public void onSurfaceCreated(final GL10 pGL10, final EGLConfig pEGLConfig) {
        iglRenderer.isSurfaceCreated = true;
    }

    @Override
    public void onSurfaceChanged(final GL10 pGL10, final int pWidth, final int pHeight) {
        // Only initialize once, and only for a landscape surface
        if (iglRenderer.isSurfaceCreated) {

            // A portrait change leaves the flag set, so a later landscape change still runs
            // initialization.
            if (pWidth > pHeight) {
                iglRenderer.isSurfaceCreated = false;

                this.m_LastTickInNanoSeconds = System.nanoTime();

                    Point screenSize = new Point();
                    // On KitKat and later with an attached display, getRealSize gives the full
                    // physical display size; otherwise the stored surface size stands in.
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && (iglGLSurfaceView.m_iglGLSurfaceView.getDisplay() != null)) {
                        iglGLSurfaceView.m_iglGLSurfaceView.getDisplay().getRealSize(screenSize);
                    }
                    else {

                        screenSize.x = iglGLSurfaceView.m_iglGLSurfaceView.m_iglRenderer.m_ScreenWidth;
                        screenSize.y = iglGLSurfaceView.m_iglGLSurfaceView.m_iglRenderer.m_ScreenHeight;
                    }

                    int real_width, real_height, screen_width, screen_height;
                    // Orders the physical size as landscape: the larger side becomes real_width
                    // and the other real_height, so 1080 x 2340 yields 2340 x 1080; a square size
                    // gives both sides equal.
                    if (screenSize.x > screenSize.y) {
                        real_width = screenSize.x;
                    }
                    else {
                        real_width = screenSize.y;
                    }
                    if (screenSize.x == real_width) {
                        real_height = screenSize.y;
                    }
                    else {
                        real_height = screenSize.x;
                    }

                    // The stored surface size is swapped to landscape the same way, for example
                    // 1080 x 2200 becomes 2200 x 1080.
                    screen_width = iglGLSurfaceView.m_iglGLSurfaceView.m_iglRenderer.m_ScreenWidth;
                    screen_height = iglGLSurfaceView.m_iglGLSurfaceView.m_iglRenderer.m_ScreenHeight;

                    if (screen_height > screen_width) {
                        int temp = screen_width;
                        screen_width = screen_height;
                        screen_height = temp;
                    }

                    // Native initialization gets physical and surface sizes before the
                    // surface-change call with the actual GL dimensions.
                    iglRenderer.nativeOnSurfaceCreated(real_width, real_height, screen_width, screen_height);
                    iglRenderer.nativeOnSurfaceChanged(pWidth, pHeight);
            }
        }
    }

    @Override
    public void onDrawFrame(final GL10 gl) {
        /*
         *  Render
         *
         * the following code is to sleep for a period of time to let the game run at 60 FPS
         */
        final long nowInNanoSeconds = System.nanoTime();
        // Elapsed time since the previous frame's start, which includes that frame's render and
        // any sleep.
        final long intervalForHalfFPS = nowInNanoSeconds - this.m_LastTickInNanoSeconds;
        // Yield mode renders without pacing; any exception from yield or render is swallowed.
        if (iglRenderer.s_YieldDrawThread) {

            try {
                Thread.yield();
                iglRenderer.nativeRender();
            }
            catch (final Exception e) { ; }
        }
        else {

            iglRenderer.nativeRender(); // THIS CALLS ON YOUR APP LOOP METHOD

            /* Fixed FPS */
            if (intervalForHalfFPS < iglRenderer.s_AnimationInterval) {

                // Sleeps twice the shortfall, in whole milliseconds: with the default 16,666,666
                // ns and 10,000,000 ns elapsed, (6,666,666 * 2) / 1,000,000 = 13 ms after
                // truncation.
                try {
                    Thread.sleep((iglRenderer.s_AnimationInterval - intervalForHalfFPS) * 2
                                 / iglRenderer.NANOSECONDSPERMICROSECOND);
                }
                catch (final Exception e) { ; }
            }
        }

        // The timestamp was taken before rendering, so the next gap includes this frame's render
        // and sleep.
        this.m_LastTickInNanoSeconds = nowInNanoSeconds;


        /* Every five seconds, terminate if a debugger is attached (skipped for native debug builds) */
        if (!iglActivity.m_activity.isNativeDebug) {
            // With roughly 16.7 ms gaps, about 300 frames pass before the five-second threshold is
            // reached and the sum resets to zero.
            debugTimer += intervalForHalfFPS;
            if (debugTimer >= fiveSecsInNanos) {

                debugTimer = 0;
                if (Debug.isDebuggerConnected()) {
                    // The toast and iglHelper.terminateProcess run on the UI thread, after this
                    // frame returns.
                    iglActivity.m_activity.runOnUiThread(new Runnable() {

                        public void run() {
                            Toast.makeText(iglActivity.m_activity.getApplicationContext(), "YOU ARE DEBUGGING",
                                           Toast.LENGTH_SHORT).show();
                            iglHelper.terminateProcess();
                        }
                    });
                }
            }
        }
    }

    /**
     * runOnUiThread runs at once when already on the UI thread and otherwise queues, so touch
     * events reach native on the UI thread in the order they were handed over.
     */
    public void handleActionDown(final int pID, final float pX, final float pY) {
        iglActivity.m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                iglRenderer.nativeTouchesBegin(pID, pX, pY);
            }
        });
    }

    public void handleActionUp(final int pID, final float pX, final float pY) {
        iglActivity.m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                iglRenderer.nativeTouchesEnd(pID, pX, pY);
            }
        });
    }

    public void handleActionCancel(final int[] pIDs, final float[] pXs, final float[] pYs) {
        iglActivity.m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                iglRenderer.nativeTouchesCancel(pIDs, pXs, pYs);
            }
        });
    }

    public void handleActionMove(final int[] pIDs, final float[] pXs, final float[] pYs) {
        iglActivity.m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                iglRenderer.nativeTouchesMove(pIDs, pXs, pYs);
            }
        });
    }

    public void handleBackButton() {
        iglActivity.m_activity.runOnUiThread(new Runnable() {

            public void run() {
                iglRenderer.nativeHandleBack();
            }
        });
    }

    /**
     * Unlike resume and destroy, pause reaches native synchronously on whichever thread calls
     * this.
     */
    public void handleOnPause() {
        iglRenderer.nativeOnPause();
    }

    /**
     * Resume, destroy and surface destruction are handed to the activity's runOnGLThread rather
     * than called directly.
     */
    public void handleOnResume() {
        iglActivity.m_activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                iglRenderer.nativeOnResume();
            }

        });
    }

    public void handleOnDestroy() {
        iglActivity.m_activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                iglRenderer.nativeOnDestroy();
            }
        });
    }

    public void handleOnSurfaceDestroy() {
        iglActivity.m_activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                iglRenderer.nativeOnSurfaceDestroyed();
            }
        });
    }

    /**
     * The text reaches native on the UI thread.
     */
    public void handleUpdateText(final String text) {
        iglActivity.m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                iglRenderer.nativeUpdateText(text);
            }
        });
    }

    public void handleKeyboardClosed() {
        iglActivity.m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                iglRenderer.nativeKeyboardClosed();
            }
        });
    }
}
