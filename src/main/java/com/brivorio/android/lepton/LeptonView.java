/*
 * A GLSurfaceView that builds the shared camera, starts the renderer and turns each touch into
 * strings for TouchController. Every MotionEvent becomes an array holding the action name and each
 * pointer's x and y in pixels. That array is routed by masked action to touchStart, touchMove or
 * touchEnd, and the renderer handles the collected touches when it draws its next frame.
 */
package com.brivorio.android.lepton;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

/**
 * The viewer's GL view: it hands its touches to TouchController, in pixels.
 */
public class LeptonView extends GLSurfaceView {
    public static LeptonCamera CAMERA;
    public static boolean SMOOTH_PAN_MODE = false;

    public LeptonView(Context context) {
        super(context);
        // GLSurfaceView needs the client version set before setRenderer, which starts the render
        // thread.
        setEGLContextClientVersion(2);
        // Replaced with each new view, so a recreated activity starts with a fresh camera, and set
        // before the renderer starts because onDrawFrame reads it.
        CAMERA = new LeptonCamera();
        setRenderer(new LeptonRenderer());
    }

    /**
     * Passes the event's name, then x and y of every pointer, as TouchController reads them.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // One slot for the action plus two per pointer: two fingers give 5 entries.
        String[] args = new String[1 + 2 * event.getPointerCount()];
        // Names the masked action, so a pointer action's name carries no pointer index.
        args[0] = MotionEvent.actionToString(event.getActionMasked());
        for (int i = 0; i < event.getPointerCount(); i++) {
            args[1 + 2 * i] = Float.toString(event.getX(i));
            args[2 + 2 * i] = Float.toString(event.getY(i));
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            // A second finger counts as a new touch start and carries the coordinates of all
            // pointers, the old one included.
            case MotionEvent.ACTION_POINTER_DOWN:
                TouchController.touchStart(args);
                return true;
            case MotionEvent.ACTION_MOVE:
                TouchController.touchMove(args);
                return true;
            case MotionEvent.ACTION_UP:
            // The lifting pointer is still in the event, so its last position reaches touchEnd.
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                TouchController.touchEnd(args);
                return true;
            // Any other action, such as hover, falls back to the default handling.
            default:
                return super.onTouchEvent(event);
        }
    }
}
