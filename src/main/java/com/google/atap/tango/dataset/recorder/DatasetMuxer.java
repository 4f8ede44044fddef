/*
 * Writes a recorded dataset into a folder as an MPEG-4 video plus a text metadata file. The
 * constructor recreates both files, opens a MediaMuxer and starts a writer thread. After addTrack,
 * start must be called before writeSampleData, because start opens the metadata writer, starts the
 * muxer and queues the intrinsics and extrinsics lines. Each sample's raw presentation time is
 * then queued as one metadata line. stop ends the muxer, lets the writer thread finish its queue,
 * and then flushes and closes the file.
 */
package com.google.atap.tango.dataset.recorder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.google.atap.tangoservice.TangoCameraIntrinsics;
import com.google.atap.tangoservice.TangoPoseData;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;

/**
 * Wraps android's MediaMuxer and adds a useful metadata information to the output
 */
public class DatasetMuxer {
    private static final String TAG = DatasetMuxer.class.getSimpleName();

    public static final String DATASET_MP4 = "dataset.mp4";
    public static final String DATASET_METADATA = "dataset.metadata";

    private final File mDatasetFolder;
    private final TangoCameraIntrinsics mIntrinsics;
    private final TangoPoseData mExtrinsics;
    private MediaMuxer mMediaMuxer;
    private File mDatasetMp4File;
    private File mDatasetMetadataFile;
    private BufferedWriter mBufferedWriter;
    /**
     * Holds the first sample's presentation time, or -1 until one arrives; start resets it so that
     * the next writeSampleData call captures it as the zero point.
     */
    private long mInitialPresentationTimeNs;
    /**
     * Metadata lines are posted to this thread's handler and run in posting order, so lines reach
     * the file in the order they were posted.
     */
    private final HandlerThread mWriterThread;
    private final Handler mWriterHandler;

    /**
     * Opens and prepares the muxer to add tracks to the dataset recording.
     * @param folder the dataset folder to write into.
     * @throws IOException thrown when the dataset files cannot be created.
     */
    public DatasetMuxer(final File folder, final TangoCameraIntrinsics intrinsics,
                        final TangoPoseData extrinsics) throws IOException {
        mDatasetFolder = folder;
        // This must run before the MediaMuxer is built, since it is what sets mDatasetMp4File.
        createFolderStructure();

        mMediaMuxer = new MediaMuxer(mDatasetMp4File.getAbsolutePath(),
                MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

        mWriterThread = new HandlerThread(TAG);
        mWriterThread.start();
        mWriterHandler = new Handler(mWriterThread.getLooper());

        mIntrinsics = intrinsics;
        mExtrinsics = extrinsics;
    }

    /**
     * Create the dataset metadata and video file.
     * @throws IOException thrown when handle the metadata file writing.
     */
    private void createFolderStructure() throws IOException {
        if (!mDatasetFolder.exists()) {
            mDatasetFolder.mkdirs();
        }

        // Create the dataset.mp4
        mDatasetMp4File = new File(mDatasetFolder, DATASET_MP4);
        // Deleting and then creating leaves an empty file whether or not one existed before.
        if (mDatasetMp4File.exists()) {
            mDatasetMp4File.delete();
        }
        mDatasetMp4File.createNewFile();

        // Create the dataset.metadata
        mDatasetMetadataFile = new File(mDatasetFolder, DATASET_METADATA);
        if (mDatasetMetadataFile.exists()) {
            mDatasetMetadataFile.delete();
        }
        mDatasetMetadataFile.createNewFile();
    }

    /**
     * Stop the muxer and close the metadata file.
     */
    public void stop() throws IOException {
        // The writer thread ends once its queued lines are written, so none is lost on close.
        mMediaMuxer.stop();
        // quitSafely lets the messages already queued run before the looper ends, and join waits
        // for that, so mBufferedWriter is closed only after every queued line is written.
        mWriterThread.quitSafely();
        try {
            mWriterThread.join();
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        }
        mBufferedWriter.flush();
        mBufferedWriter.close();
    }

    /**
     * Releases the muxer and stops the metadata writer thread.
     */
    public void release() {
        // Only stop closes mBufferedWriter; release leaves it open.
        mMediaMuxer.release();
        mWriterThread.quitSafely();
    }

    public int addTrack(MediaFormat encoderVideoFormat) {
        return mMediaMuxer.addTrack(encoderVideoFormat);
    }

    public void start() throws IOException {
        // Reset the timestamp for the new file
        if (mDatasetMetadataFile.exists()) {
            mDatasetMetadataFile.delete();
        }
        // The old file was just deleted, so this writer starts an empty file.
        mBufferedWriter = new BufferedWriter(new FileWriter(mDatasetMetadataFile));

        // With -1 here, the first sample written after this start becomes time zero in the video.
        mInitialPresentationTimeNs = -1;
        mMediaMuxer.start();

        // Both lines are posted before any timestamp line from writeSampleData, so the file reads:
        // intrinsics line, extrinsics line, then one timestamp per sample.
        writeIntrinsics(mIntrinsics);
        writeExtrinsics(mExtrinsics);
    }

    private void writeIntrinsics(final TangoCameraIntrinsics intrinsics) {
        mWriterHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    String intrinsicsString="";
                    // Only the first five distortion coefficients are written; the full line is
                    // five coefficients, height, width, calibration type, camera id, cx, cy, fx,
                    // fy, each followed by ';'.
                    for(int i=0;i<5;i++) {
                        intrinsicsString +=intrinsics.distortion[i]+";";
                    }
                    intrinsicsString +=intrinsics.height+";";
                    intrinsicsString +=intrinsics.width+";";
                    intrinsicsString +=intrinsics.calibrationType+";";
                    intrinsicsString +=intrinsics.cameraId+";";
                    intrinsicsString +=intrinsics.cx+";";
                    intrinsicsString +=intrinsics.cy+";";
                    intrinsicsString +=intrinsics.fx+";";
                    intrinsicsString +=intrinsics.fy+";";


                    mBufferedWriter.write(intrinsicsString + "\n");
                } catch (IOException e) {
                    Log.w(TAG, "Failed to update the timestamps list");
                }
            }
        });
    }

    private void writeExtrinsics(final TangoPoseData extrinsics) {
        mWriterHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    String posString="";
                    posString +=extrinsics.translation[0]+";";
                    posString +=extrinsics.translation[1]+";";
                    posString +=extrinsics.translation[2]+";";
                    posString +=extrinsics.rotation[0]+";";
                    posString +=extrinsics.rotation[1]+";";
                    posString +=extrinsics.rotation[2]+";";
                    posString +=extrinsics.rotation[3]+";";
                    posString +=extrinsics.baseFrame+";";
                    posString +=extrinsics.targetFrame+";";
                    posString +=extrinsics.statusCode+";";
                    posString +=extrinsics.confidence+";";
                    posString +=extrinsics.timestamp+";";
                    // Unlike the intrinsics line, the last field here has no trailing ';'.
                    posString +=extrinsics.accuracy;


                    mBufferedWriter.write(posString + "\n");
                } catch (IOException e) {
                    Log.w(TAG, "Failed to update the timestamps list");
                }
            }
        });
    }

    private void writeTimestampToFile(final long timestamp) {
        mWriterHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    mBufferedWriter.write(timestamp + "\n");
                } catch (IOException e) {
                    Log.w(TAG, "Failed to update the timestamps list");
                }
            }
        });
    }

    public void writeSampleData(int trackIndex, ByteBuffer encodedData, MediaCodec.BufferInfo bufferInfo) {
        if (mInitialPresentationTimeNs < 0) {
            mInitialPresentationTimeNs = bufferInfo.presentationTimeUs;
        }
        // The unshifted time is queued for the metadata, so the file keeps absolute times while
        // the video starts at zero.
        writeTimestampToFile(bufferInfo.presentationTimeUs);
        // With inputs in ns, raw times 5,000,000,000 and 5,033,000,000 become 0 and 33,000,000
        // here, and then 0 and 33,000 us after the division below.
        bufferInfo.presentationTimeUs -= mInitialPresentationTimeNs;

        // The incoming timestamps are in ns; the muxer expects us.
        bufferInfo.presentationTimeUs /= 1000;
        mMediaMuxer.writeSampleData(trackIndex, encodedData, bufferInfo);
    }
}
