package com.google.atap.tango.dataset.player;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.atap.tangoservice.TangoCameraIntrinsics;
import com.google.atap.tangoservice.TangoPoseData;
import com.google.atap.tangoservice.experimental.TangoImageBuffer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * This class loads and plays a Tango Dataset.
 * Use {@link #setCallback} to set the callback object is used to notifies when an event occurs.
 * {@link #start} will start playing the video.
 * {@link #stop} will stop the video and unbind the resources.
 */
public class TangoDatasetPlayer
            implements ImageReader.OnImageAvailableListener {

    /**
     * Interface definition for a callback to be invoked when something happens during the video
     * playback.
     */
    public interface Callback {
        /**
         * Callback that is triggered when the video playing is completed.
         */
        void onVideoCompleted();

        /**
         * Callback that is triggered after a new frame is available to main.
         * @param imageBuffer An imageBuffer that contains both image byte and meta data from the
         *        frame.
         */
        void onFrameReady(TangoImageBuffer imageBuffer);

        /**
         * Callback that is triggered when the video playing duration is available.
         * @param duration video duration in us.
         */
        void onDurationAvailable(long duration);
    }

    /**
     * Divides a nanosecond timestamp to get seconds; for example 1500000000 ns becomes 1.5.
     */
    private static final double NANOSECONDS_IN_SECOND = 1e9;
    private static final String TAG = TangoDatasetPlayer.class.getSimpleName();

    /**
     * Upper bound on images the ImageReader holds at once; acquireLatestImage needs room to drop
     * older frames.
     */
    private static final int MAX_NUM_IMAGES = 10;

    private Handler mHandler;
    private HandlerThread mThread;

    // Creating multi objects so we sync other object instead of this.
    private final Object mSyncBlock = new Object();

    private TangoDatasetPlayer.Callback mCallback;
    private File mDatasetFolder;
    private File mDatasetMetadataFile;
    private File mDatasetMp4File;
    private TangoCameraIntrinsics mIntrinsics;
    private TangoPoseData mExtrinsics;

    private ImageReader mImageReader;
    private VideoDecoder mVideoDecoder;
    private ArrayList<Double> mTimestamps;
    private int mCurrentFrameNumber = 0;

    private final VideoDecoder.Callback
            mVideoDecoderCallback = new VideoDecoder.Callback() {
        @Override
        public void onVideoCompleted() {
            if (mCallback != null) {
                mCallback.onVideoCompleted();
            }
        }

        @Override
        public void onDurationAvailable(long duration) {
            if (mCallback != null) {
                mCallback.onDurationAvailable(duration);
            }
        }
    };

    /**
     * Reads the metadata synchronously, so a missing or malformed metadata file throws here,
     * before any thread starts.
     */
    public TangoDatasetPlayer(File datasetFolder) throws IOException {
        setup(datasetFolder);
    }

    private void setup(File datasetFolder) throws IOException {
        mDatasetFolder = datasetFolder;
        mDatasetMp4File = new File(mDatasetFolder, "dataset.mp4");
        mDatasetMetadataFile = new File(mDatasetFolder, "dataset.metadata");
        // Metadata is parsed before the handler thread exists, so mTimestamps and the calibration
        // are set before any frame can arrive.
        parseMetadata();
        mThread = new HandlerThread(TAG);
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
        // The ImageReader and decoder are built on the player thread, so they are null until this
        // runs; advanceFrame and onImageAvailable must cope with that.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    MediaFormat format = VideoDecoder.extractVideoFormat(mDatasetMp4File);
                    if (format == null) {
                        throw new IOException("No video track in " + mDatasetMp4File);
                    }
                    mImageReader = ImageReader.newInstance(format.getInteger(MediaFormat.KEY_WIDTH),
                            format.getInteger(MediaFormat.KEY_HEIGHT), ImageFormat.YUV_420_888,
                            MAX_NUM_IMAGES);
                    // A null handler delivers onImageAvailable on the calling thread's looper,
                    // which here is the player thread.
                    mImageReader.setOnImageAvailableListener(TangoDatasetPlayer.this, null);
                    mVideoDecoder = new VideoDecoder(mDatasetMp4File, mVideoDecoderCallback,
                            mImageReader.getSurface());
                } catch (IOException e) {
                    // On failure mVideoDecoder stays null and playback silently never advances.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * File layout: line one is intrinsics, line two extrinsics, then one nanosecond timestamp per
     * frame up to the first empty line or end of file.
     */
    private void parseMetadata() throws IOException {
        BufferedReader br = new BufferedReader(new FileReader(mDatasetMetadataFile
                .getAbsolutePath()));
        try {
            mTimestamps = new ArrayList<>();
            mIntrinsics = TangoDatasetPlayerUtils.parseIntrinsics(br.readLine());
            mExtrinsics = TangoDatasetPlayerUtils.parseExtrinsics(br.readLine());

            String line;
            // An empty line ends the timestamp list; anything after it is ignored.
            while ((line = br.readLine()) != null && !line.isEmpty()) {
                mTimestamps.add(Long.valueOf(line) / NANOSECONDS_IN_SECOND);
            }
        } finally {
            br.close();
        }
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        // Taking the latest image drops any older queued frames, so frame numbers count callbacks,
        // not decoded frames.
        final Image image = reader.acquireLatestImage();

        synchronized (mSyncBlock) {
            if (mCallback != null) {
                final TangoImageBuffer imageBuffer = new TangoImageBuffer();
                imageBuffer.data =
                        TangoDatasetPlayerUtils.convertImageToSingleByteBuffer(image);
                imageBuffer.frameNumber = mCurrentFrameNumber;
                // Metadata timestamps are in seconds but the image fallback is in nanoseconds, so
                // units differ between the two paths. The index assumes no more frames than
                // timestamps; an extra frame throws IndexOutOfBoundsException.
                if (mTimestamps != null && mTimestamps.size() > 0) {
                    imageBuffer.timestamp = mTimestamps.get(mCurrentFrameNumber);
                } else {
                    imageBuffer.timestamp = image.getTimestamp();
                }
                imageBuffer.width = mVideoDecoder.getWidth();
                imageBuffer.height = mVideoDecoder.getHeight();
                // Stride equals width because convertImageToSingleByteBuffer packs the planes
                // without row padding.
                imageBuffer.stride = imageBuffer.width;
                imageBuffer.format = ImageFormat.NV21;
                mCallback.onFrameReady(imageBuffer);

                mCurrentFrameNumber++;

                // Decoding of the next frame is requested only after the current one is delivered,
                // so playback is paced by this callback.
                advanceFrame();
            }
        }
        // The image is closed even with no callback set, so the reader's slots are returned.
        image.close();
    }

    /**
     * Get the TangoCameraIntrinsic file that is extracted from the dataset. It is useful for
     * re-projecting or undistort the image.
     *
     * @return the camera intrinsics stored in the dataset.
     */
    public TangoCameraIntrinsics getIntrinsics() {
        return mIntrinsics;
    }

    /**
     * Get the color camera extrinsic that is extracted from the dataset. It is helpful for
     * calculate the relative position between other sensors.
     *
     * @return the camera extrinsics stored in the dataset.
     */
    public TangoPoseData getExtrinsics() {
        return mExtrinsics;
    }

    /**
     * Start playing the video.
     */
    public void start() {
        // Posts the first decode step; later steps are chained from the decoder loop and from
        // onImageAvailable.
        advanceFrame();
    }

    /**
     * Posts a task that keeps re-posting itself while the decoder reports work that produced no
     * rendered frame; a rendered frame ends the loop until onImageAvailable restarts it.
     */
    private void advanceFrame() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                synchronized (mSyncBlock) {
                    // Guards the window before setup's task has created the decoder and after stop
                    // has cleared the handler.
                    if (mVideoDecoder == null || mHandler == null) {
                        return;
                    }
                    if (mVideoDecoder.advanceFrame()) {
                        mHandler.post(this);
                    }
                }
            }
        });
    }

    /**
     * Stop the video playback and unbind the resources.
     */
    public void stop() {
        synchronized (mSyncBlock) {
            // Pending decode tasks are dropped first so none runs against a released decoder.
            mHandler.removeCallbacksAndMessages(null);
            if (mImageReader != null) {
                try {
                    // Closes any pending image before the reader is closed so no buffer stays
                    // held.
                    Image image = mImageReader.acquireLatestImage();
                    if (image != null) {
                        image.close();
                    }
                } finally {
                    mImageReader.close();
                    mImageReader = null;
                }
            }
            // The decoder is null if stop runs before setup's task built it or after that failed.
            if (mVideoDecoder != null) {
                mVideoDecoder.release();
            }
            mThread.quit();
            mThread = null;
            mHandler = null;
            // Clearing the callback stops further completion and frame events from reaching the
            // listener.
            mCallback = null;
        }
    }

    /**
     * Set a callback object that is used to notifies when an event occurs.
     * @param callback the callback that notifies the listener when an event occurs.
     */
    public void setCallback(final Callback callback) {
        mCallback = callback;
    }
}
