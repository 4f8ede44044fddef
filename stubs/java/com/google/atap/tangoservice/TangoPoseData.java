package com.google.atap.tangoservice;

/**
 * Stand-in for the Tango client library's pose, which no registry serves: only the fields and
 * constants that this project uses.
 */
public class TangoPoseData {
    public static final int COORDINATE_FRAME_AREA_DESCRIPTION = 1;
    public static final int COORDINATE_FRAME_DEVICE = 4;

    /**
     * Tango's library uses 2 here.
     */
    public static final int POSE_INVALID = 3;
    public static final int POSE_VALID = 1;

    public double[] translation = new double[3];
    public double[] rotation = new double[4];
    public int baseFrame;
    public int targetFrame;
    public int statusCode;
    public int confidence;
    public double timestamp;
    public float accuracy;
}
