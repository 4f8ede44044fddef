package com.brivorio.android.lepton;

/**
 * Stand-in for the viewer's Tango AR session, which needs a Tango device: it adds each drag
 * handed to it to an offset that it keeps.
 */
public class LeptonTango {
    public float offsetX, offsetY;

    public void dXdY(float dx, float dy) {
        offsetX += dx;
        offsetY += dy;
    }
}
