package com.google.atap.tangoservice.experimental;

import java.nio.ByteBuffer;

/**
 * Stand-in for the Tango client library's camera image buffer, which no registry serves: only
 * the fields that this project uses.
 */
public class TangoImageBuffer {
    public ByteBuffer data;
    public long frameNumber;
    public double timestamp;
    public int width;
    public int height;
    public int stride;
    public int format;
}
