/*
 * Runs the viewer's single activity and keeps the app-wide static state that other classes read:
 * the context, the text scale and the AR sessions. onCreate must set context and initialize
 * TouchController before it builds the LeptonView, and onPause and onResume raise and clear the
 * renderer's pause flag around the view's own pause and resume.
 */
package com.brivorio.android.lepton;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

/**
 * The viewer's start: shows a LeptonView, whose touches drive the camera.
 */
public class Lepton extends Activity {
    public static boolean LEPTON_VIEWER = false;
    public static boolean INSTART_MODE = false;
    public static Context context;
    public static float scaledDensity;

    /**
     * The AR sessions; null while none runs.
     */
    public static LeptonTango tango;
    public static LeptonARCore arcore;

    private LeptonView view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept static so code with no activity at hand, such as ContentManagerQS reading assets,
        // can reach it.
        context = this;
        scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        // Runs before the view exists, so no touch can arrive before the controller is
        // initialized.
        TouchController.initialize();
        view = new LeptonView(this);
        setContentView(view);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LeptonRenderer.RENDERING_PAUSED = true;
        view.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LeptonRenderer.RENDERING_PAUSED = false;
        view.onResume();
    }

    /**
     * @return the time since boot, in seconds.
     */
    public static double getTime() {
        // uptimeMillis leaves out deep sleep, and dividing by 1000.0 keeps the fraction: 1500 ms
        // gives 1.5.
        return SystemClock.uptimeMillis() / 1000.0;
    }

    public static boolean ARMode() {
        // Tango and ARCore are checked separately, so both modes are true when both sessions are
        // set.
        return tango != null;
    }

    public static boolean ARCoreMode() {
        return arcore != null;
    }
}
