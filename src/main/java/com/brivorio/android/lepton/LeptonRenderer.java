package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the viewer's renderer, whose scene drawing is not in the project: each frame it
 * handles the touches and moves the camera, then only clears the screen.
 */
public class LeptonRenderer implements GLSurfaceView.Renderer {
    private static final String TAG = "Lepton";
    /**
     * Frames without camera movement after which the scene counts as stable.
     */
    private static final int STABLE_FRAMES = 10;

    public static boolean RENDERING_PAUSED = false;
    public static int touchEventCount = 0;
    public static boolean VR_EMULATION = false;
    public static boolean VR_EMULATION_ORI = false;
    public static boolean INITIATE_DOUBLE_TAP_ZOOM = false;
    public static int framebufferWidth;
    public static int framebufferHeight;

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        framebufferWidth = width;
        framebufferHeight = height;
        // Callers of framebufferWidth and framebufferHeight get the last size the surface
        // reported.
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Touches are applied on the GL thread, once per frame, before the zoom and stability
        // checks.
        TouchController.handleTouches();
        if (INITIATE_DOUBLE_TAP_ZOOM) {
            // The flag is cleared first, so each request halves fov exactly once.
            INITIATE_DOUBLE_TAP_ZOOM = false;
            LeptonView.CAMERA.fov /= 2;
        }
        // Fires only on the frame where the count reaches 10, not on later frames;
        // resetNonStableCount restarts the count.
        if (++LeptonView.CAMERA.nonStableCount == STABLE_FRAMES) {
            UI.setSceneStable(true);
        }
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    }

    /**
     * Logs every pending GL error with the operation that preceded it.
     */
    public static void checkGLError(String op) {
        int error;
        // glGetError returns one pending flag per call, so the loop drains all of them.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(TAG, op + ": glError " + error);
        }
    }
}
