/*
 * Records three frames through DatasetEncoder with a pass-through avc encoder from Robolectric. It
 * then checks that the mp4 was written and that TangoDatasetPlayer opens the folder and reads back
 * the intrinsics and extrinsics from TangoDatasetPlayerTest's helpers.
 */
package com.google.atap.tango.dataset.recorder;

import static org.junit.Assert.assertTrue;

import android.opengl.GLES20;

import com.google.atap.tango.dataset.player.TangoDatasetPlayer;
import com.google.atap.tango.dataset.player.TangoDatasetPlayerTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DatasetEncoderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void recordsADatasetThatThePlayerOpens() throws Exception {
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 64,
                (in, out) -> out.put(in)));
        // The dataset folder is not created here; after recording, its mp4 is expected to exist
        // inside it.
        File dataset = new File(folder.getRoot(), "dataset");
        DatasetEncoder encoder = new DatasetEncoder();
        encoder.setupEncoder(TangoDatasetPlayerTest.intrinsics(),
                TangoDatasetPlayerTest.extrinsics(), dataset);
        for (long frame = 0; frame < 3; frame++) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            // Frames are stamped 1_000_000_000, 1_033_000_000 and 1_066_000_000, which are
            // 33_000_000 apart.
            encoder.encodeFrame(1_000_000_000L + frame * 33_000_000L);
        }
        encoder.endRender();
        encoder.release();

        assertTrue(new File(dataset, DatasetMuxer.DATASET_MP4).exists());
        TangoDatasetPlayerTest.registerVideo(dataset);
        TangoDatasetPlayer player = new TangoDatasetPlayer(dataset);
        TangoDatasetPlayerTest.assertRecorded(player);
    }
}
