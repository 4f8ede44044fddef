package com.google.atap.tango.reconstruction;

import android.opengl.GLES11Ext;
import android.text.TextUtils;

import com.google.atap.tango.dataset.TangoDataset;
import com.google.atap.tango.dataset.exceptions.TangoDatasetNotFoundException;
import com.google.atap.tango.mesh.TangoMesh;
import com.google.atap.tango.reconstruction.exceptions.TangoMeshProcessingException;
import com.google.atap.tango.reconstruction.exceptions.TangoMeshProcessingInvalidException;
import com.google.atap.tangoservice.TangoCameraIntrinsics;
import com.google.atap.tangoservice.TangoPoseData;
import com.google.atap.tangoservice.experimental.TangoImageBuffer;

import java.nio.ByteOrder;
import java.util.regex.Pattern;

import junit.framework.Assert;

/**
 * Tango3dReconstructionTexturing is the main Java interface used to generate textures for a Tango
 * 3D mesh.
 */
public class Tango3dReconstructionTexturing {

    private static final String TAG = Tango3dReconstructionTexturing.class.getSimpleName();

    static {
        // Loads native wrapper library.
        System.loadLibrary("tango_java_3d_reconstruction_api");
    }

    // Native context handle.
    // Note that a value of Long.MIN_VALUE is considered invalid for a context handle.
    private long mContextHandle = Long.MIN_VALUE;

    private boolean mColorCalibrationSet = false;

    /**
     * Constructs a Tango3dReconstructionTexturing object, which is used to generate a mesh with
     * textures.
     *
     * @param reconstructionConfig A valid {@code Tango3dReconstructionConfig} object.
     * @param mesh the mesh to texture.
     */
    public Tango3dReconstructionTexturing(Tango3dReconstructionConfig reconstructionConfig,
                                          TangoMesh mesh) {
        // The native call returns Long.MIN_VALUE on failure, so assertValidContext rejects a
        // context that could not be created.
        mContextHandle = createTexturingContext(reconstructionConfig.getNativeHandle(), mesh);
        assertValidContext();
    }

    /**
     * Sets the camera calibration parameters for this {@code Tango3dReconstructionTexturing}
     * object.
     * <p>
     * This method must be called before {@code updateTexture} can be called.
     *
     * @param colorCameraIntrinsics Color camera intrinsic parameters. These can be obtained using
     *                              {@code TangoService.getCameraIntrinsics(TangoCameraIntrinsics.
     *                              TANGO_CAMERA_COLOR);}.
     */
    public void setColorCalibration(TangoCameraIntrinsics colorCameraIntrinsics) {
        assertValidContext();

        // Intrinsics from any other camera are rejected before they reach native code.
        Assert.assertEquals("The calibration parameters should be from the " +
                "color camera",
                TangoCameraIntrinsics.TANGO_CAMERA_COLOR, colorCameraIntrinsics.cameraId);

        // The flag is set before the native call, so a failed native calibration still lets
        // updateTexture pass assertCalibrationSet.
        mColorCalibrationSet = true;

        // Load camera intrinsic parameters.
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                setColorCalibration(mContextHandle, colorCameraIntrinsics));
    }

    /**
     * Checks that the object color calibration is set.
     */
    private void assertCalibrationSet() {
        if(!mColorCalibrationSet) {
            throw new RuntimeException("setColorCalibration needs to be called first.");
        }
    }

    /**
     * Adds a new Tango camera image to use for texturing the mesh.
     *
     * @param colorCameraPoseData pose data for when the color image was taken.
     * @param colorImage Tango color image.
     */
    public void updateTexture(TangoPoseData colorCameraPoseData, TangoImageBuffer colorImage) {
        assertValidContext();
        assertCalibrationSet();

        TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                updateTexture(mContextHandle, colorCameraPoseData, colorImage));
    }

    /**
     * Adds a new Tango camera texture to texture the mesh, using an external OES texture.
     * <p>
     * This method must be called from a thread associated with an OpenGL context that has access
     * to the {@code textureId} texture handle.
     *
     * @param textureId OpenGL texture handle where the RGB color image is stored.
     * @param colorCameraPoseData pose data for when the color image was taken.
     */
    public void updateTextureGl(int textureId,
                                TangoPoseData colorCameraPoseData) {
        assertValidContext();
        assertCalibrationSet();

        // This overload checks calibration, while the two-argument-plus-type overload it delegates
        // to does not.
        updateTextureGl(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId, colorCameraPoseData);
    }

    /**
     * Adds a new Tango camera texture to texture the mesh.
     * <p>
     * This method must be called from a thread associated with an OpenGL
     * context that has access to the textureId texture handle.
     *
     * @param textureType type of texture. Use {@code GL_TEXTURE_EXTERNAL_OES} for a generic OpenGL
     *                    camera texture.
     * @param textureId OpenGL texture handle.
     * @param colorCameraPoseData pose data for when the color image was taken.
     */
    public void updateTextureGl(int textureType, int textureId,
                                TangoPoseData colorCameraPoseData) {
        // No calibration check here, unlike updateTexture and the OES overload.
        assertValidContext();

        TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                updateTextureGl(mContextHandle, textureType, textureId, colorCameraPoseData));
    }

    /**
     * Extracts the textured mesh.
     *
     * @return The reconstructed textured mesh.
     */
    public TangoMesh getTexturedMesh() {
        assertValidContext();

        TangoMesh returnMesh = new TangoMesh();

        // The native side fills only the raw byte buffers of returnMesh, and buildMesh wraps them
        // afterwards.
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                getTexturedMesh(mContextHandle, returnMesh));

        // Without this step the typed vertex, normal, texture coordinate and face views stay
        // unset.
        buildMesh(returnMesh);

        return returnMesh;
    }

    private void assertValidContext() {
        // Fails both for a context that was never created and for one already released, since
        // release resets the handle to Long.MIN_VALUE.
        Assert.assertTrue(TAG + " is invalid or was already released",
                mContextHandle > Long.MIN_VALUE);
    }

    /**
     * Each buffer is switched to native byte order before wrapping, because the native code writes
     * in that order and a typed view takes the order of its buffer at creation. Null buffers are
     * skipped, leaving the matching field unset.
     */
    private void buildMesh(TangoMesh mesh) {
        if (mesh.verticesByteBuffer != null) {
            mesh.verticesByteBuffer.order(ByteOrder.nativeOrder());
            mesh.vertices = mesh.verticesByteBuffer.asFloatBuffer();
        }

        if (mesh.normalsByteBuffer != null) {
            mesh.normalsByteBuffer.order(ByteOrder.nativeOrder());
            mesh.normals = mesh.normalsByteBuffer.asFloatBuffer();
        }

        if (mesh.texCoordsByteBuffer != null) {
            mesh.texCoordsByteBuffer.order(ByteOrder.nativeOrder());
            mesh.texCoords = mesh.texCoordsByteBuffer.asFloatBuffer();
        }


        if (mesh.facesByteBuffer != null) {
            mesh.facesByteBuffer.order(ByteOrder.nativeOrder());
            mesh.faces = mesh.facesByteBuffer.asIntBuffer();
        }
    }

    // Callback interface for reporting the progress of dataset texturing.
    public interface ProgressCallback {
        /**
         * Called by textureMeshFromDataset to communicate the progress
         * of the texturing process to the caller.
         *
         * @param percentageComplete progress of the texturing process.
         */
        void onProgress(int percentageComplete);
    }

    /**
     * Generates a textured mesh from a Tango dataset.
     *
     * @param reconstructionConfig Defines reconstruction parameters.
     * @param trajectory Defines reconstruction trajectory (i.e., the poses of the dataset frames).
     * @param dataset Reference to the dataset used to compute the mesh.
     * @param mesh The mesh to be textured.
     * @param progressCallback User-provided callback object updated during the texturing process.
     * @return The generated textured mesh.
     */
    public TangoMesh textureMeshFromDataset(Tango3dReconstructionConfig reconstructionConfig,
                                            Tango3dReconstructionTrajectory trajectory,
                                            TangoDataset dataset,
                                            TangoMesh mesh,
                                            ProgressCallback progressCallback) {
        // A missing dataset, UUID or base directory is reported as "not found", while a UUID with
        // the wrong format is reported as invalid.
        if (dataset == null ||
                TextUtils.isEmpty(dataset.getUUID()) ||
                TextUtils.isEmpty(dataset.getBaseDirectory())) {
            throw new TangoDatasetNotFoundException();
        }

        // A valid UUID has the format xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx with hex digits.
        final String pattern = "[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}";

        // Check that we have a valid UUID.
        if (!Pattern.matches(pattern, dataset.getUUID())) {
            // The match covers the whole string, so surrounding whitespace or braces also fail.
            throw new TangoMeshProcessingInvalidException();
        }

        // These checks run only after the dataset checks, so a bad dataset is reported first.
        Assert.assertNotNull(reconstructionConfig);
        Assert.assertNotNull(trajectory);
        Assert.assertNotNull(mesh);

        long reconstructionConfigHandle = reconstructionConfig.getNativeHandle();

        TangoMesh returnMesh = new TangoMesh();

        // This does not use mContextHandle, so it works without a valid texturing context.
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                textureMeshFromDataset(reconstructionConfigHandle, trajectory,
                        dataset.getDatasetPath(), mesh, returnMesh,
                        progressCallback));

        buildMesh(returnMesh);

        return returnMesh;
    }

    /**
     * Releases the native resources allocated by this object.
     */
    public void release() {
        // Calling release twice is harmless: the second call sees the reset handle and does
        // nothing.
        if (mContextHandle > Long.MIN_VALUE) {
            // Release native context
            TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                    destroyTexturingContext(mContextHandle));
            // The handle is reset only when destroy succeeds; if it throws, the handle stays set
            // and a later release retries.
            mContextHandle = Long.MIN_VALUE;
        }
    }

    /**
     * Calls release().
     *
     * @throws Throwable if there is an error.
     */
    @Override
    public void finalize() throws Throwable {
        // Lets the native context be freed when the caller never calls release.
        release();
        super.finalize();
    }


    // Creates a native texturing instance and initializes it with a given configuration
    // and a given mesh.
    private static native long createTexturingContext(long reconstructionConfigHandle,
                                                      TangoMesh mesh);

    // Destroys a native texturing instance and all its associated resources.
    private static native int destroyTexturingContext(long contextHandle);

    private static native int setColorCalibration(
            long contextHandle,
            TangoCameraIntrinsics colorCameraIntrinsics);

    private static native int updateTexture(
            long contextHandle,
            TangoPoseData colorCameraPoseData,
            TangoImageBuffer colorImage);

    private static native int updateTextureGl(
            long contextHandle,
            int textureType,
            int textureId,
            TangoPoseData colorCameraPoseData);

    // Gets the reconstructed (and textured) mesh.
    private static native int getTexturedMesh(long contextHandle, TangoMesh returnMesh);

    private static native int textureMeshFromDataset(
            long reconstructionConfigHandle,
            Tango3dReconstructionTrajectory trajectory,
            String datasetPath,
            TangoMesh mesh,
            TangoMesh returnMesh,
            ProgressCallback progressCallback);
}
