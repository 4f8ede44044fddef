package com.google.atap.tango.dataset.player;

import android.media.Image;

import com.google.atap.tangoservice.TangoCameraIntrinsics;
import com.google.atap.tangoservice.TangoPoseData;

import java.nio.ByteBuffer;

/**
 * Reads back the metadata lines that DatasetMuxer writes, and packs decoded images for the
 * player's callback.
 */
class TangoDatasetPlayerUtils {

    /**
     * Parses the intrinsics line: five distortion values, height, width, calibration type,
     * camera id, cx, cy, fx, fy, each followed by ";".
     */
    static TangoCameraIntrinsics parseIntrinsics(String line) {
        // split drops trailing empty strings, so the final ";" adds no field. Fewer than 13 fields
        // throws ArrayIndexOutOfBoundsException, and a bad number throws NumberFormatException.
        String[] fields = line.split(";");
        TangoCameraIntrinsics intrinsics = new TangoCameraIntrinsics();
        for (int i = 0; i < 5; i++) {
            intrinsics.distortion[i] = Double.parseDouble(fields[i]);
        }
        intrinsics.height = Integer.parseInt(fields[5]);
        intrinsics.width = Integer.parseInt(fields[6]);
        intrinsics.calibrationType = Integer.parseInt(fields[7]);
        intrinsics.cameraId = Integer.parseInt(fields[8]);
        intrinsics.cx = Double.parseDouble(fields[9]);
        intrinsics.cy = Double.parseDouble(fields[10]);
        intrinsics.fx = Double.parseDouble(fields[11]);
        intrinsics.fy = Double.parseDouble(fields[12]);
        return intrinsics;
    }

    /**
     * Parses the extrinsics line: translation, rotation, base frame, target frame, status code,
     * confidence, timestamp and accuracy, separated by ";".
     */
    static TangoPoseData parseExtrinsics(String line) {
        // Field layout: 0-2 translation, 3-6 rotation, 7 base frame, 8 target frame, 9 status, 10
        // confidence, 11 timestamp, 12 accuracy.
        String[] fields = line.split(";");
        TangoPoseData pose = new TangoPoseData();
        for (int i = 0; i < 3; i++) {
            pose.translation[i] = Double.parseDouble(fields[i]);
        }
        for (int i = 0; i < 4; i++) {
            pose.rotation[i] = Double.parseDouble(fields[3 + i]);
        }
        pose.baseFrame = Integer.parseInt(fields[7]);
        pose.targetFrame = Integer.parseInt(fields[8]);
        pose.statusCode = Integer.parseInt(fields[9]);
        pose.confidence = Integer.parseInt(fields[10]);
        pose.timestamp = Double.parseDouble(fields[11]);
        pose.accuracy = Float.parseFloat(fields[12]);
        return pose;
    }

    /**
     * Packs a YUV_420_888 image into one NV21 buffer without row padding: all Y rows, then V and
     * U interleaved for each chroma sample.
     */
    static ByteBuffer convertImageToSingleByteBuffer(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        // Chroma is subsampled 2x2: 640x480 gives 307200 Y bytes plus 2*320*240 = 153600 VU bytes.
        // With odd sizes, the last chroma row or column is dropped.
        byte[] nv21 = new byte[width * height + 2 * (width / 2) * (height / 2)];
        int pos = 0;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // Each read goes through the row and pixel strides, so padded or interleaved
                // planes come out tightly packed.
                nv21[pos++] = sample(planes[0], row, col);
            }
        }
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < width / 2; col++) {
                // NV21 puts V first; in YUV_420_888, plane 2 is V and plane 1 is U.
                nv21[pos++] = sample(planes[2], row, col);
                nv21[pos++] = sample(planes[1], row, col);
            }
        }
        return ByteBuffer.wrap(nv21);
    }

    private static byte sample(Image.Plane plane, int row, int col) {
        // An absolute get leaves the buffer's position unchanged, so the planes can be read again.
        return plane.getBuffer().get(row * plane.getRowStride() + col * plane.getPixelStride());
    }
}
