/*
 * Round-trips a dataset. DatasetMuxer writes a folder with fixed camera intrinsics and extrinsics
 * and an avc track, and Robolectric's extractor and codec shadows are told about its video.
 * TangoDatasetPlayer then opens the folder, reports the same metadata, and turns mocked camera
 * images into numbered, timestamped NV21 frames. The muxer is stopped and released, and the video
 * registered, before the player is built; the player's thread is idled before any image arrives.
 * The public static helpers are shared with the encoder test.
 */
package com.google.atap.tango.dataset.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.HandlerThread;

import com.google.atap.tango.dataset.recorder.DatasetMuxer;
import com.google.atap.tangoservice.TangoCameraIntrinsics;
import com.google.atap.tangoservice.TangoPoseData;
import com.google.atap.tangoservice.experimental.TangoImageBuffer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TangoDatasetPlayerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Every field gets a distinct non-default value, so a field that is dropped or swapped on the
     * way through the dataset shows up. cx, cy, fx and fy are binary fractions such as 520.125,
     * which a double holds exactly.
     */
    public static TangoCameraIntrinsics intrinsics() {
        TangoCameraIntrinsics intrinsics = new TangoCameraIntrinsics();
        intrinsics.distortion = new double[] {0.1, -0.2, 0.3, -0.4, 0.5};
        intrinsics.width = 4;
        intrinsics.height = 2;
        intrinsics.calibrationType = 3;
        intrinsics.cameraId = TangoCameraIntrinsics.TANGO_CAMERA_COLOR;
        intrinsics.cx = 2.25;
        intrinsics.cy = 1.5;
        intrinsics.fx = 520.125;
        intrinsics.fy = 519.75;
        return intrinsics;
    }

    /**
     * The rotation is a unit quaternion (four components of 0.5, whose squares sum to 1), and
     * 0.25f is exact in a float, so assertRecorded can demand exact equality.
     */
    public static TangoPoseData extrinsics() {
        TangoPoseData pose = new TangoPoseData();
        pose.translation = new double[] {0.01, -0.02, 0.03};
        pose.rotation = new double[] {0.5, -0.5, 0.5, 0.5};
        pose.baseFrame = TangoPoseData.COORDINATE_FRAME_DEVICE;
        pose.targetFrame = 5;
        pose.statusCode = TangoPoseData.POSE_VALID;
        pose.confidence = 7;
        pose.timestamp = 123.456;
        pose.accuracy = 0.25f;
        return pose;
    }

    /**
     * Compares field by field with zero tolerance, so any drift in a value while the metadata is
     * stored and read back fails, not only a lost field; the encoder test reuses it.
     */
    public static void assertRecorded(TangoDatasetPlayer player) {
        TangoCameraIntrinsics intrinsics = player.getIntrinsics();
        TangoCameraIntrinsics expected = intrinsics();
        assertArrayEquals(expected.distortion, intrinsics.distortion, 0);
        assertEquals(expected.width, intrinsics.width);
        assertEquals(expected.height, intrinsics.height);
        assertEquals(expected.calibrationType, intrinsics.calibrationType);
        assertEquals(expected.cameraId, intrinsics.cameraId);
        assertEquals(expected.cx, intrinsics.cx, 0);
        assertEquals(expected.cy, intrinsics.cy, 0);
        assertEquals(expected.fx, intrinsics.fx, 0);
        assertEquals(expected.fy, intrinsics.fy, 0);

        TangoPoseData pose = player.getExtrinsics();
        TangoPoseData expectedPose = extrinsics();
        assertArrayEquals(expectedPose.translation, pose.translation, 0);
        assertArrayEquals(expectedPose.rotation, pose.rotation, 0);
        assertEquals(expectedPose.baseFrame, pose.baseFrame);
        assertEquals(expectedPose.targetFrame, pose.targetFrame);
        assertEquals(expectedPose.statusCode, pose.statusCode);
        assertEquals(expectedPose.confidence, pose.confidence);
        assertEquals(expectedPose.timestamp, pose.timestamp, 0);
        assertEquals(expectedPose.accuracy, pose.accuracy, 0);
    }

    /** Registers the dataset's video with Robolectric's extractor and an avc decoder. */
    public static void registerVideo(File datasetFolder) {
        // A 4x2 avc format to match the recorded intrinsics; KEY_DURATION is in microseconds, so
        // 33000 is 33 ms.
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 4, 2);
        format.setLong(MediaFormat.KEY_DURATION, 33000);
        // The shadow extractor serves the tracks registered for this path, here one track whose
        // sample data is 64 zero bytes.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(
                new File(datasetFolder, DatasetMuxer.DATASET_MP4).getAbsolutePath()),
                format, new byte[64]);
        // The decoder copies each input buffer to its output unchanged, so no real codec is
        // needed.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 64,
                (in, out) -> out.put(in)));
    }

    /**
     * Every getBuffer call returns the same wrapped ByteBuffer, so a position moved by one read is
     * what the next call sees.
     */
    private static Image.Plane plane(int rowStride, int pixelStride, byte... data) {
        Image.Plane plane = mock(Image.Plane.class);
        when(plane.getRowStride()).thenReturn(rowStride);
        when(plane.getPixelStride()).thenReturn(pixelStride);
        when(plane.getBuffer()).thenReturn(ByteBuffer.wrap(data));
        return plane;
    }

    @Test
    public void playsARecordedDataset() throws Exception {
        File dataset = folder.newFolder("dataset");
        DatasetMuxer muxer = new DatasetMuxer(dataset, intrinsics(), extrinsics());
        int track = muxer.addTrack(MediaFormat.createVideoFormat("video/avc", 4, 2));
        muxer.start();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Offset 0, size 4, flags 0; the frames read back later report this time and the next one
        // multiplied by 1e-9, that is 1.0 and 1.033.
        info.set(0, 4, 1_000_000_000L, 0);
        muxer.writeSampleData(track, ByteBuffer.allocate(4), info);
        info.set(0, 4, 1_033_000_000L, 0);
        muxer.writeSampleData(track, ByteBuffer.allocate(4), info);
        muxer.stop();
        muxer.release();

        // The file's first track is audio, so the player has to look past it for the video.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(
                new File(dataset, DatasetMuxer.DATASET_MP4).getAbsolutePath()),
                MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), new byte[0]);
        // Registered after the audio track, so the video is the second track at this path.
        registerVideo(dataset);
        TangoDatasetPlayer player = new TangoDatasetPlayer(dataset);
        assertRecorded(player);
        // mThread is the player's private HandlerThread, read by reflection; idling its looper
        // runs whatever is already queued on it before the test supplies any image.
        HandlerThread thread = ReflectionHelpers.getField(player, "mThread");
        shadowOf(thread.getLooper()).idle();

        List<TangoImageBuffer> frames = new ArrayList<>();
        player.setCallback(new TangoDatasetPlayer.Callback() {
            public void onVideoCompleted() {
            }

            public void onFrameReady(TangoImageBuffer imageBuffer) {
                frames.add(imageBuffer);
            }

            public void onDurationAvailable(long duration) {
            }
        });
        // A 4x2 image whose rows are padded to 6 bytes, with U and V samples two bytes apart.
        Image image = mock(Image.class);
        when(image.getWidth()).thenReturn(4);
        when(image.getHeight()).thenReturn(2);
        // Y rows are 1,2,3,4 followed by two padding zeros, then 5,6,7,8. U holds 10 and 11, and V
        // holds 20 and 21, at offsets 0 and 2. NV21 wants the 8 luma bytes followed by V,U pairs:
        // 1..8, 20, 10, 21, 11.
        Image.Plane[] planes = {
                plane(6, 1, (byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 0, (byte) 0,
                        (byte) 5, (byte) 6, (byte) 7, (byte) 8),
                plane(6, 2, (byte) 10, (byte) 0, (byte) 11),
                plane(6, 2, (byte) 20, (byte) 0, (byte) 21)};
        when(image.getPlanes()).thenReturn(planes);
        ImageReader reader = mock(ImageReader.class);
        when(reader.acquireLatestImage()).thenReturn(image);

        // The same image delivered twice yields two frames, numbered 0 and 1 and stamped with the
        // first and second recorded sample times.
        player.onImageAvailable(reader);
        player.onImageAvailable(reader);
        player.stop();

        assertEquals(2, frames.size());
        // 12 bytes is 8 luma plus 4 interleaved chroma, the 4*2*3/2 size of a 4x2 NV21 image.
        byte[] nv21 = new byte[12];
        frames.get(0).data.get(nv21);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 20, 10, 21, 11}, nv21);
        assertEquals(1.0, frames.get(0).timestamp, 1e-9);
        assertEquals(0, frames.get(0).frameNumber);
        assertEquals(1.033, frames.get(1).timestamp, 1e-9);
        assertEquals(1, frames.get(1).frameNumber);
    }

    @Test
    public void playerWithoutAVideoTrackStillStops() throws Exception {
        File dataset = folder.newFolder("dataset");
        DatasetMuxer muxer = new DatasetMuxer(dataset, intrinsics(), extrinsics());
        muxer.addTrack(MediaFormat.createVideoFormat("video/avc", 4, 2));
        muxer.start();
        muxer.stop();
        muxer.release();

        TangoDatasetPlayer player = new TangoDatasetPlayer(dataset);
        HandlerThread thread = ReflectionHelpers.getField(player, "mThread");
        shadowOf(thread.getLooper()).idle();
        player.stop();
        // The 5-second bound turns a thread that never exits into a failed assertion rather than a
        // hung test.
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void folderWithoutMetadataDoesNotOpen() {
        // The empty temporary root has none of the files the muxer writes, so the constructor is
        // expected to throw IOException.
        assertThrows(IOException.class, () -> new TangoDatasetPlayer(folder.getRoot()));
    }
}
