/*
 * Checks that loadFromAdf throws FileNotFoundException for a missing file and accepts an empty
 * one. The trajectory then gives a valid pose for the time asked, here 12.5, echoing that time,
 * from the area description frame to the device frame with identity rotation.
 */
package com.google.atap.tango.reconstruction;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.atap.tangoservice.TangoPoseData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileNotFoundException;

public class Tango3dReconstructionTrajectoryTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void givesPosesAlongAnAreaDescription() throws Exception {
        assertThrows(FileNotFoundException.class, () -> Tango3dReconstructionTrajectory
                .loadFromAdf(new File(folder.getRoot(), "missing.adf")));

        Tango3dReconstructionTrajectory trajectory =
                Tango3dReconstructionTrajectory.loadFromAdf(folder.newFile("area.adf"));
        TangoPoseData pose = trajectory.getPoseAtTime(12.5);
        assertEquals(TangoPoseData.POSE_VALID, pose.statusCode);
        assertEquals(12.5, pose.timestamp, 0);
        assertEquals(TangoPoseData.COORDINATE_FRAME_AREA_DESCRIPTION, pose.baseFrame);
        assertEquals(TangoPoseData.COORDINATE_FRAME_DEVICE, pose.targetFrame);
        // {0, 0, 0, 1} is the identity quaternion with the scalar part last.
        assertArrayEquals(new double[] {0, 0, 0, 1}, pose.rotation, 0);
        trajectory.release();
    }
}
