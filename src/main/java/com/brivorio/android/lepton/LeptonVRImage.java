package com.brivorio.android.lepton;

/**
 * Touch state of the VR image.
 */
public class LeptonVRImage {
    /**
     * When true, the largest level of images over 2048 pixels is skipped.
     */
    public static boolean DOWNSCALE_BITMAPS_16M = false;

    static float touchX, touchY;
    static boolean touchDown;

    /**
     * Only the latest position is kept; down tells whether a finger still touches.
     */
    public static void handleTouch(float x, float y, boolean down) {
        touchX = x;
        touchY = y;
        touchDown = down;
    }
}
