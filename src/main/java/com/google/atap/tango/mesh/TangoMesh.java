package com.google.atap.tango.mesh;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * A 3D mesh. The byte buffers are direct and in native order: x, y, z floats per vertex and per
 * normal, two floats per texture coordinate and three int indices per face. The typed fields
 * are views of them.
 */
public class TangoMesh {
    public ByteBuffer verticesByteBuffer;
    public ByteBuffer normalsByteBuffer;
    public ByteBuffer texCoordsByteBuffer;
    public ByteBuffer facesByteBuffer;

    /**
     * The typed fields share memory with the byte buffers, so a write through one shows in the
     * other. For example, 3 faces take 9 ints, or 36 bytes.
     */
    public FloatBuffer vertices;
    public FloatBuffer normals;
    public FloatBuffer texCoords;
    public IntBuffer faces;
}
