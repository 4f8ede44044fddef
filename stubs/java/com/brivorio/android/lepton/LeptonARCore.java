package com.brivorio.android.lepton;

/**
 * Stand-in for the viewer's ARCore session, which needs an ARCore device: it adds each drag
 * handed to it to an offset that it keeps.
 */
public class LeptonARCore {
    public float offsetX, offsetY;

    public void dXdY(float dx, float dy) {
        offsetX += dx;
        offsetY += dy;
    }
}
