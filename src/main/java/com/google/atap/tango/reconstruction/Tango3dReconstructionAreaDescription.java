package com.google.atap.tango.reconstruction;

import com.google.atap.tango.reconstruction.exceptions.TangoMeshProcessingException;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * An ADF area description loaded by the native library.
 */
public class Tango3dReconstructionAreaDescription {

    static {
        // Loads native wrapper library.
        System.loadLibrary("tango_java_3d_reconstruction_api");
    }

    // Native context handle.
    // Note that a value of Long.MIN_VALUE is considered invalid for a context handle.
    private long mNativeHandle = Long.MIN_VALUE;

    /**
     * Loads an area description from an ADF file.
     *
     * @param adfPath location of the ADF.
     * @return the loaded area description.
     * @throws FileNotFoundException when the file is not there.
     */
    public static Tango3dReconstructionAreaDescription loadFromAdf(File adfPath)
            throws FileNotFoundException {
        // Directories and missing paths both fail here, before the native library sees the path.
        if (!adfPath.isFile()) {
            throw new FileNotFoundException(adfPath.getPath());
        }
        // The native call stores its handle into this object's mNativeHandle.
        Tango3dReconstructionAreaDescription adf = new Tango3dReconstructionAreaDescription();
        // Any status other than success throws, so on failure the caller never receives the
        // object.
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                loadFromAdf(adfPath.getAbsolutePath(), adf));
        return adf;
    }

    // Loads the ADF at adfPath into adf.
    private static native int loadFromAdf(String adfPath,
                                          Tango3dReconstructionAreaDescription adf);
}
