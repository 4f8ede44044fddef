/*
 * Checks Tango3dReconstructionTexturing on one triangle held in direct, native-order buffers.
 * Texturing from an image, or from a dataset, returns the same vertices and faces, plus a normal
 * and two texture coordinates per vertex. It also checks the call rules: updateTexture before a
 * color calibration throws, and a non-color camera or use after release fails an assertion.
 * textureMeshFromDataset rejects a null dataset, an empty uuid and "not-a-uuid", and reports
 * progress ending at 100.
 */
package com.google.atap.tango.reconstruction;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.atap.tango.dataset.TangoDataset;
import com.google.atap.tango.dataset.exceptions.TangoDatasetNotFoundException;
import com.google.atap.tango.mesh.TangoMesh;
import com.google.atap.tango.reconstruction.exceptions.TangoMeshProcessingInvalidException;
import com.google.atap.tangoservice.TangoCameraIntrinsics;
import com.google.atap.tangoservice.TangoPoseData;
import com.google.atap.tangoservice.experimental.TangoImageBuffer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class Tango3dReconstructionTexturingTest {
    /**
     * The vertices (0,0,0), (1,0,0) and (0,2,0) lie in the z=0 plane, so every normal is +z; FACES
     * joins them as one triangle.
     */
    private static final float[] VERTICES = {0, 0, 0, 1, 0, 0, 0, 2, 0};
    private static final float[] NORMALS = {0, 0, 1, 0, 0, 1, 0, 0, 1};
    private static final int[] FACES = {0, 1, 2};
    private static final String UUID = "0123abcd-4567-89ef-0123-456789abcdef";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Direct buffers in the platform's byte order, so the float and int views below write values
     * in native layout.
     */
    private static ByteBuffer direct(int bytes) {
        return ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
    }

    private static TangoMesh triangle() {
        TangoMesh mesh = new TangoMesh();
        // At 4 bytes per float or int, 9 vertex floats take 36 bytes; writing through the view
        // leaves the byte buffer's own position at 0.
        mesh.verticesByteBuffer = direct(VERTICES.length * 4);
        mesh.verticesByteBuffer.asFloatBuffer().put(VERTICES);
        mesh.normalsByteBuffer = direct(NORMALS.length * 4);
        mesh.normalsByteBuffer.asFloatBuffer().put(NORMALS);
        mesh.facesByteBuffer = direct(FACES.length * 4);
        mesh.facesByteBuffer.asIntBuffer().put(FACES);
        return mesh;
    }

    /**
     * Reads the result's vertices, faces, normals and texCoords, not the input's *ByteBuffer
     * fields. Normals are only counted, and texCoords must hold 3 vertices x 2 = 6 values.
     */
    private static void assertTriangle(TangoMesh mesh) {
        float[] vertices = new float[VERTICES.length];
        mesh.vertices.get(vertices);
        assertArrayEquals(VERTICES, vertices, 0f);
        int[] faces = new int[FACES.length];
        mesh.faces.get(faces);
        assertArrayEquals(FACES, faces);
        assertEquals(NORMALS.length, mesh.normals.remaining());
        assertEquals(3 * 2, mesh.texCoords.remaining());
    }

    private static TangoCameraIntrinsics colorCamera() {
        TangoCameraIntrinsics intrinsics = new TangoCameraIntrinsics();
        intrinsics.cameraId = TangoCameraIntrinsics.TANGO_CAMERA_COLOR;
        return intrinsics;
    }

    @Test
    public void texturesAMeshFromCameraImages() {
        Tango3dReconstructionTexturing texturing =
                new Tango3dReconstructionTexturing(new Tango3dReconstructionConfig(), triangle());
        texturing.setColorCalibration(colorCamera());
        // A default pose and an image buffer whose data is null.
        texturing.updateTexture(new TangoPoseData(), new TangoImageBuffer());
        assertTriangle(texturing.getTexturedMesh());
        texturing.release();
    }

    @Test
    public void calibrationAndContextRules() {
        Tango3dReconstructionTexturing texturing =
                new Tango3dReconstructionTexturing(new Tango3dReconstructionConfig(), triangle());
        // No color calibration has been set yet, so updateTexture is expected to throw.
        assertThrows(RuntimeException.class,
                () -> texturing.updateTexture(new TangoPoseData(), new TangoImageBuffer()));
        TangoCameraIntrinsics depthCamera = colorCamera();
        // An id of 1, not the color camera's 0, is rejected with an AssertionError.
        depthCamera.cameraId = TangoCameraIntrinsics.TANGO_CAMERA_COLOR + 1;
        assertThrows(AssertionError.class, () -> texturing.setColorCalibration(depthCamera));
        texturing.release();
        assertThrows(AssertionError.class, texturing::getTexturedMesh);
    }

    @Test
    public void texturesAMeshFromADataset() throws Exception {
        Tango3dReconstructionConfig config = new Tango3dReconstructionConfig();
        Tango3dReconstructionTexturing texturing =
                new Tango3dReconstructionTexturing(config, triangle());
        // An empty file is enough for loadFromAdf to succeed.
        File adf = folder.newFile("area.adf");
        Tango3dReconstructionTrajectory trajectory = Tango3dReconstructionTrajectory.loadFromAdf(adf);
        String base = folder.getRoot().getPath();

        // A null dataset and an empty uuid both count as not found, while "not-a-uuid" gives a
        // processing error instead.
        assertThrows(TangoDatasetNotFoundException.class, () -> texturing.textureMeshFromDataset(
                config, trajectory, null, triangle(), null));
        assertThrows(TangoDatasetNotFoundException.class, () -> texturing.textureMeshFromDataset(
                config, trajectory, new TangoDataset(base, ""), triangle(), null));
        assertThrows(TangoMeshProcessingInvalidException.class,
                () -> texturing.textureMeshFromDataset(config, trajectory,
                        new TangoDataset(base, "not-a-uuid"), triangle(), null));

        // Once a folder named by the uuid exists under base, the call succeeds; each progress
        // value is collected, and the last must be 100.
        folder.newFolder(UUID);
        List<Integer> progress = new ArrayList<>();
        TangoMesh mesh = texturing.textureMeshFromDataset(config, trajectory,
                new TangoDataset(base, UUID), triangle(), progress::add);
        assertTriangle(mesh);
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
    }
}
