package com.brivorio.android.lepton;

/**
 * The viewer's camera: where it looks (theta, phi), where it is panned to (cx, cy) and its field
 * of view.
 */
public class LeptonCamera {
    public float maxFOV = 60f;
    /**
     * The camera starts fully zoomed out; isZoomed compares fov with maxFOV.
     */
    public float fov = maxFOV;
    public float theta, phi, cx, cy;

    /**
     * Frames since the camera last moved; the renderer counts them.
     */
    int nonStableCount;

    private float pinchStartFOV;
    private float pinchBaseDist;
    private float prevMiddleX, prevMiddleY;

    public void addDesiredTheta(double dTheta) {
        theta += dTheta;
    }

    public void addDesiredPhi(float dPhi) {
        phi += dPhi;
    }

    public void addDesiredCXCY(float dx, float dy) {
        cx += dx;
        cy += dy;
    }

    /**
     * Starts a pinch: the fov and finger positions of later calls are taken relative to it.
     */
    public void startSmoothPan() {
        LeptonView.SMOOTH_PAN_MODE = true;
        pinchStartFOV = fov;
        // -1 marks the base distance and the finger middle as unset until the pinch's first call.
        pinchBaseDist = -1;
        prevMiddleX = -1;
    }

    public void stopSmoothPan() {
        LeptonView.SMOOTH_PAN_MODE = false;
    }

    /**
     * @param dist normalized distance between the fingers; the pinch's first call sets the base.
     */
    public void setDesiredFOV(float dist) {
        if (pinchBaseDist < 0) {
            pinchBaseDist = dist;
        }
        // Spreading the fingers shrinks fov: with base 0.2, dist 0.4 and start 60, fov becomes 30.
        // It is capped at maxFOV, so dist 0 gives infinity, which becomes maxFOV.
        fov = Math.min(maxFOV, pinchStartFOV * pinchBaseDist / dist);
    }

    /**
     * Pans by how far the finger middle moved since the previous call of the pinch; screen y
     * grows downwards, so cy moves against it.
     */
    public void adjustDesiredCXCY(float x, float y, boolean pan) {
        // The first call only records the middle, so a pinch never starts with a jump.
        if (pan && prevMiddleX >= 0) {
            addDesiredCXCY(x - prevMiddleX, -(y - prevMiddleY));
        }
        prevMiddleX = x;
        prevMiddleY = y;
    }

    public boolean isZoomed() {
        return fov < maxFOV;
    }

    public void reset() {
        theta = phi = cx = cy = 0;
        fov = maxFOV;
    }

    public void resetNonStableCount() {
        nonStableCount = 0;
    }
}
