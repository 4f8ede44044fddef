package com.google.atap.tango.reconstruction;

/**
 * Reconstruction parameters, held by the native library.
 */
public class Tango3dReconstructionConfig {

    static {
        // Loads native wrapper library.
        System.loadLibrary("tango_java_3d_reconstruction_api");
    }

    // Native context handle.
    // Note that a value of Long.MIN_VALUE is considered invalid for a context handle.
    private long mNativeHandle = Long.MIN_VALUE;

    public Tango3dReconstructionConfig() {
        // The value from create is stored as is, even Long.MIN_VALUE, which marks an invalid
        // handle.
        mNativeHandle = create();
    }

    /**
     * The handle is meant to be passed to other native calls.
     */
    public long getNativeHandle() {
        return mNativeHandle;
    }

    // Creates a native configuration with default parameters.
    private static native long create();
}
