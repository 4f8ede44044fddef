package com.brivorio.android.lepton;

import android.util.Log;

/**
 * The viewer's link to its user interface layer, which is not in the project: events and errors
 * are logged.
 */
public class UI {
    private static final String TAG = "Lepton";

    /**
     * False: LeptonView hands TouchController pixels already.
     */
    public static boolean USE_SCALED_DENSITY = false;

    static boolean sceneStable;

    public static void printError(String error) {
        Log.e(TAG, error);
    }

    /**
     * The renderer sets this to true after ten frames without camera movement.
     */
    public static void setSceneStable(boolean stable) {
        sceneStable = stable;
    }

    /**
     * Events are only logged, at info level, under the tag Lepton.
     */
    public static void fireEvent(String event) {
        Log.i(TAG, "UI event " + event);
    }
}
