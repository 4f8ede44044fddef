/*
 * Builds an EGL display, an ES 2 context and a window surface over the encoder's input Surface, so
 * frames drawn with GL go to the encoder. The constructor runs the steps in order: get and
 * initialize the display, choose a config, create the context, then create the surface. It throws
 * a RuntimeException with the EGL error code at the first step that fails. The drawing thread must
 * call makeCurrent before it draws, then setPresentationTime and swapBuffers for each frame, and
 * release once at the end.
 */
package com.google.atap.tango.dataset.recorder;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * Wraps the encoder's input Surface in an EGL window surface, so frames drawn with OpenGL ES 2
 * go to the encoder.
 */
class VideoInputSurface {
    /**
     * Attribute of the Android recordable EGL extension; asks for a config whose surfaces the
     * video encoder can take.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    /**
     * Start as the "no object" values, so release can tell whether a display was obtained and a
     * second release skips EGL.
     */
    private EGLDisplay mEGLDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext mEGLContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface mEGLSurface = EGL14.EGL_NO_SURFACE;
    private Surface mSurface;

    VideoInputSurface(Surface surface) {
        mSurface = surface;
        mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        check(mEGLDisplay != EGL14.EGL_NO_DISPLAY, "eglGetDisplay");
        // Receives the major version at index 0 and the minor at index 1; nothing reads them
        // afterwards.
        int[] version = new int[2];
        check(EGL14.eglInitialize(mEGLDisplay, version, 0, version, 1), "eglInitialize");

        // Asks for 8-bit RGBA that ES 2 can render to and that can be recorded.
        int[] configAttribs = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        // Only one matching config is asked for, and the first one is used for both the context
        // and the surface.
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        check(EGL14.eglChooseConfig(mEGLDisplay, configAttribs, 0, configs, 0, configs.length,
                numConfigs, 0), "eglChooseConfig");

        // Version 2 matches the ES 2 bit in the config; EGL_NO_CONTEXT means no GL objects are
        // shared with another context.
        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        mEGLContext = EGL14.eglCreateContext(mEGLDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                contextAttribs, 0);
        check(mEGLContext != EGL14.EGL_NO_CONTEXT, "eglCreateContext");

        int[] surfaceAttribs = {EGL14.EGL_NONE};
        // Wraps the encoder's Surface, so each swap queues a frame to the encoder.
        mEGLSurface = EGL14.eglCreateWindowSurface(mEGLDisplay, configs[0], mSurface,
                surfaceAttribs, 0);
        check(mEGLSurface != EGL14.EGL_NO_SURFACE, "eglCreateWindowSurface");
    }

    /**
     * Makes the encoder's surface and context current on the calling thread.
     */
    public void makeCurrent() {
        // Uses the same surface for drawing and reading; a context can be current on only one
        // thread at a time.
        check(EGL14.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext),
                "eglMakeCurrent");
    }

    /**
     * Sends the current frame to the encoder.
     */
    public boolean swapBuffers() {
        // Returns EGL's result instead of checking it, so the caller decides what a failed swap
        // means.
        return EGL14.eglSwapBuffers(mEGLDisplay, mEGLSurface);
    }

    /**
     * Sets the presentation time of the next frame, in nanoseconds.
     */
    public void setPresentationTime(long nsecs) {
        // Applies to the frame the next swapBuffers sends, so call it before that swap.
        EGLExt.eglPresentationTimeANDROID(mEGLDisplay, mEGLSurface, nsecs);
    }

    /**
     * Releases the EGL objects and the Surface.
     */
    public void release() {
        // After a release the display is EGL_NO_DISPLAY, so a repeat call does no EGL work.
        if (mEGLDisplay != EGL14.EGL_NO_DISPLAY) {
            // Unbinds the context first, so the surface and context are destroyed while they are
            // not current.
            EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(mEGLDisplay, mEGLSurface);
            EGL14.eglDestroyContext(mEGLDisplay, mEGLContext);
            // Frees this thread's EGL state before the display is terminated.
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(mEGLDisplay);
        }
        // The class owns the Surface it was given and releases it here with the EGL objects.
        if (mSurface != null) {
            mSurface.release();
        }
        mEGLDisplay = EGL14.EGL_NO_DISPLAY;
        mEGLContext = EGL14.EGL_NO_CONTEXT;
        mEGLSurface = EGL14.EGL_NO_SURFACE;
        mSurface = null;
    }

    /**
     * eglGetError is read right after the failing call, so it reports that call's error.
     */
    private static void check(boolean ok, String op) {
        if (!ok) {
            throw new RuntimeException(op + " failed: EGL error 0x"
                    + Integer.toHexString(EGL14.eglGetError()));
        }
    }
}
