package com.google.atap.tango.dataset.player;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes the video track of a dataset file onto a surface, one frame at a time.
 */
class VideoDecoder {
    private static final String TAG = VideoDecoder.class.getSimpleName();
    private static final boolean VERBOSE = false;

    /**
     * Wait for codec buffers, 10 ms, so each step returns promptly.
     */
    private static final long DECODER_TIMEOUT_US = 10000;

    private final Callback mCallback;
    private int mHeight;
    private int mWidth;
    private MediaFormat format;
    private MediaExtractor extractor;
    private MediaCodec decoder;

    private boolean isEOS = false;
    private boolean outputDone;
    private boolean videoFinished = false;
    private ByteBuffer[] inputBuffers;
    private MediaCodec.BufferInfo info;
    private long mDuration = 0;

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
         * Callback that is triggered when the video playing duration is available.
         * @param duration video duration in us.
         */
        void onDurationAvailable(long duration);
    }

    /**
     * Runs init, which calls onDurationAvailable and one advanceFrame inside the constructor,
     * before the caller has the reference.
     */
    public VideoDecoder(File mp4File, Callback callback,
            Surface decodedSurface) throws IOException {
        mCallback = callback;
        try {
            init(mp4File, decodedSurface);
        } catch (IOException | RuntimeException e) {
            release();
            throw e;
        }
    }

    /**
     * Extract the {@link MediaFormat} of the video file. This will take time as it needs to open
     * and read from a file.
     * @param mp4File the file that needs to be opened.
     * @throws IOException thrown if the file does not exist or the video file is corrupted.
     */
    public static MediaFormat extractVideoFormat(File mp4File) throws IOException {
        // Returns the first track whose MIME type starts with "video/", or null if none.
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(mp4File.getAbsolutePath());
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("video/")) {
                    return format;
                }
            }
            return null;
        } finally {
            extractor.release();
        }
    }

    private void init(File mp4File, Surface decodedSurface) throws IOException {
        extractor = new MediaExtractor();
        extractor.setDataSource(mp4File.getAbsolutePath());
        String mime = null;
        format = null;
        // Width, height and duration are read from the video track only, as other tracks may lack
        // those keys.
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            format = extractor.getTrackFormat(i);
            mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("video/")) {
                mWidth = format.getInteger(MediaFormat.KEY_WIDTH);
                mHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
                mDuration =
                        format.getLong(MediaFormat.KEY_DURATION);
                extractor.selectTrack(i);
                decoder = MediaCodec.createDecoderByType(mime);
                break;
            }
        }

        info = new MediaCodec.BufferInfo();
        if (decoder == null) {
            throw new IOException("No video track in " + mp4File);
        }
        decoder.configure(format, decodedSurface, null, 0);
        decoder.start();
        inputBuffers = decoder.getInputBuffers();

        mCallback.onDurationAvailable(mDuration);
        advanceFrame();
    }

    /**
     * Runs one input and one output step. Returns false only when a frame was rendered to the
     * surface, telling the caller to wait for the image; true means keep pumping, including after
     * the end.
     */
    public boolean advanceFrame() {
        if (videoFinished) {
            return true;
        }

        boolean didSomeWork = true;
        try {
            if (decoder == null) {
                return true;
            }

            if (!isEOS) {
                int inputIndex = decoder.dequeueInputBuffer(DECODER_TIMEOUT_US);
                if (inputIndex >= 0) {
                    ByteBuffer buffer = inputBuffers[inputIndex];
                    int sampleSize = extractor.readSampleData(buffer, 0);
                    // A negative size means the extractor is exhausted, so an empty end-of-stream
                    // buffer is queued once.
                    if (sampleSize < 0) {
                        decoder.queueInputBuffer(inputIndex, 0, 0, 0L,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        isEOS = true;
                    } else {
                        decoder.queueInputBuffer(inputIndex, 0, sampleSize,
                                extractor.getSampleTime(), 0);
                        extractor.advance();
                    }
                }
            }

            if (!outputDone) {
                int decoderStatus = decoder.dequeueOutputBuffer(info, DECODER_TIMEOUT_US);
                switch (decoderStatus) {
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        break;
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        break;
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        format = decoder.getOutputFormat();
                        break;
                    default:
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            outputDone = true;
                        }

                        // Only buffers with data are rendered; the end-of-stream buffer is usually
                        // empty and is dropped.
                        boolean doRender = (info.size != 0);

                        decoder.releaseOutputBuffer(decoderStatus, doRender);
                        didSomeWork = !doRender;
                        break;
                }
            }

            // Read from the shared BufferInfo after any dequeue, so the flag persists until the
            // next output buffer overwrites it.
            videoFinished = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            if (videoFinished && mCallback != null) {
                mCallback.onVideoCompleted();
            }
            return didSomeWork;
        } catch (IllegalStateException e) {
            Log.w(TAG, "Illegal State Exception decoding frame, discarding it");
            // Clears the finished flag so the next call tries again instead of stopping.
            videoFinished = false;
        }

        return didSomeWork;
    }


    /**
     * Get the width of the video.
     *
     * @return the width of the video.
     */
    public int getWidth() {
        return mWidth;
    }

    /**
     * Get the height of the video.
     *
     * @return the height of the video.
     */
    public int getHeight() {
        return mHeight;
    }

    /**
     * Safe to call twice; fields are nulled so a later advanceFrame returns early.
     */
    public void release() {
        try {
            if (decoder != null) {
                decoder.release();
            }
            decoder = null;
            if (extractor != null) {
                extractor.release();
            }
            extractor = null;
        } catch (IllegalStateException e) {
            Log.e(TAG, "Illegal State Exception disposing the decoder");
        }
    }
}
