package com.brivorio.android.lepton;

/**
 * The state of the viewer's animation script: a paused script still counts as running.
 */
public class LeptonScript {
    /**
     * The two flags are independent: pausing leaves running unchanged.
     */
    static boolean running;
    static boolean paused;

    public static boolean isRunning() {
        return running;
    }

    /**
     * byTouch does not affect the state here.
     */
    public static void pauseScript(boolean byTouch) {
        paused = true;
    }

    public static void continueScript(boolean byTouch) {
        paused = false;
    }
}
