package com.google.atap.tango.reconstruction;

import com.google.atap.tango.reconstruction.exceptions.TangoMeshProcessingException;
import com.google.atap.tangoservice.TangoPoseData;

import java.io.File;
import java.io.FileNotFoundException;

import junit.framework.Assert;

public class Tango3dReconstructionTrajectory {

    private static final String TAG = Tango3dReconstructionTrajectory.class.getSimpleName();

    static {
        // Loads native wrapper library.
        System.loadLibrary("tango_java_3d_reconstruction_api");
    }

    // Native context handle.
    // Note that a value of Long.MIN_VALUE is considered invalid for a context handle.
    private long mNativeHandle = Long.MIN_VALUE;

    /**
     * Returns a {@code Tango3dReconstructionTrajectory} object created from an ADF area description.
     *
     * @param adf ADF area description object.
     * @return A Tango3dReconstructionTrajectory object.
     */
    public static Tango3dReconstructionTrajectory createFromAreaDescription(
            Tango3dReconstructionAreaDescription adf) {
        // The native call stores its handle into this object's mNativeHandle; if it fails, an
        // exception is thrown and the object is not returned.
        Tango3dReconstructionTrajectory trajectory =
                new Tango3dReconstructionTrajectory();
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                createFromAreaDescription(adf, trajectory));
        return trajectory;
    }

    /**
     * Constructs a {@code Tango3dReconstructionTrajectory} object from an ADF location.
     *
     * @param adfPath location of the ADF, as accepted by
     *                {@code Tango3dReconstructionAreaDescription.loadFromAdf()}.
     * @return A Tango3dReconstructionTrajectory object.
     * @throws FileNotFoundException when the ADF cannot be loaded.
     */
    public static Tango3dReconstructionTrajectory loadFromAdf(File adfPath)
                throws FileNotFoundException {
        Tango3dReconstructionAreaDescription adf =
                Tango3dReconstructionAreaDescription.loadFromAdf(adfPath);
        return createFromAreaDescription(adf);
    }

    /**
     * Returns the pose of the device relative to the area description at the given time.
     * @return the pose; its status is invalid if the native lookup failed.
     */
    public TangoPoseData getPoseAtTime(double timestamp) {
        Assert.assertTrue(TAG + " is invalid or was already released",
                mNativeHandle > Long.MIN_VALUE);

        TangoPoseData pose = new TangoPoseData();

        int retVal = getPoseAtTime(mNativeHandle, timestamp, pose);
        // These fields are set whether or not the lookup succeeded; only statusCode tells the
        // caller which.
        pose.timestamp = timestamp;
        pose.baseFrame = TangoPoseData.COORDINATE_FRAME_AREA_DESCRIPTION;
        pose.targetFrame = TangoPoseData.COORDINATE_FRAME_DEVICE;
        // Any nonzero native result marks the pose invalid instead of throwing.
        pose.statusCode = retVal != 0 ?
                TangoPoseData.POSE_INVALID : TangoPoseData.POSE_VALID;
        return pose;
    }

    /**
     * Releases the native resources allocated by this object.
     */
    public void release() {
        if (mNativeHandle > Long.MIN_VALUE) {
            // Release native context
            destroy(mNativeHandle);
            // Release can run twice, from release and from finalize, so the handle is reset to
            // stop a second destroy.
            mNativeHandle = Long.MIN_VALUE;
        }
    }

    /**
     * Calls release().
     */
    @Override
    public void finalize() throws Throwable {
        release();
        super.finalize();
    }

    // Constructs a Tango3dReconstructionTrajectory object using a Tango3dReconstructionAreaDescription.
    private static native int createFromAreaDescription(Tango3dReconstructionAreaDescription adf,
                                                 Tango3dReconstructionTrajectory trajectory);

    // Clears the native data contained in the trajectory.
    private static native int destroy(long trajectoryHandle);

    // Returns the pose of the frame at time timestamp.
    private static native int getPoseAtTime(long trajectoryHandle,
            double timestamp, TangoPoseData pose);
}
