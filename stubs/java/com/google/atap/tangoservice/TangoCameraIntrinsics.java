package com.google.atap.tangoservice;

/**
 * Stand-in for the Tango client library's camera intrinsics, which no registry serves: only the
 * fields and constants that this project uses.
 */
public class TangoCameraIntrinsics {
    public static final int TANGO_CAMERA_COLOR = 0;

    public double[] distortion = new double[5];
    public int width;
    public int height;
    public int calibrationType;
    public int cameraId;
    public double cx;
    public double cy;
    public double fx;
    public double fy;
}
