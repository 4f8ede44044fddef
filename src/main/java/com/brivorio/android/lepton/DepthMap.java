package com.brivorio.android.lepton;

/**
 * Keeps the two screen points of a measurement, normalized to the framebuffer.
 */
public class DepthMap {
    static float measureX0, measureY0, measureX1, measureY1;

    /**
     * Values are stored as given: 700 of a 1000-pixel framebuffer arrives as 0.7.
     */
    public static void initMeasure(float x0, float y0, float x1, float y1) {
        measureX0 = x0;
        measureY0 = y0;
        measureX1 = x1;
        measureY1 = y1;
    }
}
