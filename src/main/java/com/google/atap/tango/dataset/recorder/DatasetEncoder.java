package com.google.atap.tango.dataset.recorder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import com.google.atap.tangoservice.TangoCameraIntrinsics;
import com.google.atap.tangoservice.TangoPoseData;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Handles the encoding of the images and pose data into a .mp4 video and .metadata file
 * <p/>
 * This class makes heavy use of the MediaCodec/MediaMuxer layers.
 */
public class DatasetEncoder {
    private static final boolean VERBOSE = true;
    private static final String TAG = DatasetEncoder.class.getSimpleName();

    private static final String MIME_TYPE = "video/avc";
    /**
     * Target bit rate of 20000000 bits per second, 20 Mbit/s.
     */
    private static final int VIDEO_BIT_RATE = 20000000;
    /**
     * An interval of 0 asks for every frame to be a key frame, so any frame can be decoded on its
     * own.
     */
    private static final int IFRAME_INTERVAL = 0;
    private static final long TIMEOUT_USEC = 10000;

    private MediaCodec mEncoder;
    private VideoInputSurface mInputSurface;
    private MediaCodec.BufferInfo mBufferInfo;
    private DatasetMuxer muxer = null;
    private MediaFormat encoderVideoFormat = null;
    private int mTrackIndex;
    /**
     * Timestamps in ns, queued in submission order and matched one to one with encoded output
     * buffers; this relies on the encoder emitting frames in input order.
     */
    private Queue<Long> mTimestamps = new ArrayDeque<>();

    /**
     * Sets the metadata for the DatasetEncoder object.  Needs to be send before the recording
     * starts
     */
    public void setupEncoder(TangoCameraIntrinsics intrinsics, TangoPoseData extrinsics,
                             File datasetFolder) throws IOException {
        // The muxer is created first because drainEncoder adds the track to it when the output
        // format arrives.
        muxer = new DatasetMuxer(datasetFolder, intrinsics, extrinsics);

        prepareEncoder(intrinsics.width, intrinsics.height);
        // Makes the encoder's EGL surface current on this thread; later draws and swapBuffers must
        // happen on the same thread.
        getSurface().makeCurrent();
    }

    /**
     * Release the encoder and muxer.
     */
    public void release() throws IOException {
        if (mEncoder != null) {
            mEncoder.release();
        }

        if (mInputSurface != null) {
            mInputSurface.release();
        }

        if (muxer != null) {
            try {
                muxer.stop();
            } finally {
                muxer.release();
            }
        }
        muxer = null;
        mEncoder = null;
        mInputSurface = null;
    }

    /**
     * Sets the frame's time and submits it, then drains without waiting so output does not back
     * up.
     */
    public void encodeFrame(long timestampNs) throws IOException {
        Log.d(TAG, "Sending with pts: " + timestampNs);
        mTimestamps.add(timestampNs);
        // Needs to be sent to make sure that the encoder timestamp is correct.
        getSurface().setPresentationTime(timestampNs);

        // Send the frame to the encoder
        getSurface().swapBuffers();

        drainEncoder(false);
    }

    /**
     * Must follow the last encodeFrame; afterwards the encoder and surface are gone and release
     * only finishes the muxer.
     */
    public void endRender() throws IOException {
        Log.d(TAG, "Encoder Completed");
        drainEncoder(true);
        releaseEncoder();
    }

    /**
     * Configures encoder and muxer state, and prepares the input Surface.
     */
    private void prepareEncoder(int width, int height) throws IOException {
        mBufferInfo = new MediaCodec.BufferInfo();

        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);

        // Set some properties.  Failing to specify some of these can cause the MediaCodec
        // configure() call to throw an unhelpful exception.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, VIDEO_BIT_RATE);
        // One frame per second is nominal; real timing comes from the timestamps passed to the
        // muxer.
        format.setFloat(MediaFormat.KEY_FRAME_RATE, 1);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
        if (VERBOSE) Log.d(TAG, "format: " + format);

        // Create a MediaCodec encoder, and configure it with our format.  Get a Surface
        // we can use for input and wrap it with a class that handles the EGL work.
        mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mInputSurface = new VideoInputSurface(mEncoder.createInputSurface());
        mEncoder.start();

        // -1 marks that no track exists yet; it is set when the output format arrives.
        mTrackIndex = -1;
    }

    /**
     * Releases encoder resources.
     */
    private void releaseEncoder() {
        if (VERBOSE) Log.d(TAG, "releasing encoder objects");
        if (mEncoder != null) {
            mEncoder.flush();
            mEncoder.stop();
            mEncoder.release();
            mEncoder = null;
        }
        if (getSurface() != null) {
            getSurface().release();
            mInputSurface = null;
        }
    }

    /**
     * Extracts all pending data from the encoder.
     * <p/>
     * If endOfStream is not set, this returns when there is no more data to drain.  If it
     * is set, we send MediaCodec an EOS and wait until we get an EOS response.
     * <p/>
     * Calling this with endOfStream set should be done once, right before stopping the muxer.
     */
    public void drainEncoder(boolean endOfStream) throws IOException {
        if (VERBOSE) Log.d(TAG, "drainEncoder(" + endOfStream + ")");

        if (endOfStream) {
            if (VERBOSE) Log.d(TAG, "sending EOS to encoder");
            mEncoder.signalEndOfInputStream();
        }

        ByteBuffer[] encoderOutputBuffers = mEncoder.getOutputBuffers();
        // With endOfStream set, up to 30 empty polls of 10 ms, about 300 ms, are allowed before
        // giving up on the end-of-stream buffer.
        int emergencyCounter = 30;
        while (true) {
            int encoderStatus = mEncoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // No output available.
                if (!endOfStream) {
                    break;      // out of while
                } else {
                    if (emergencyCounter-- > 0) {
                        if (VERBOSE) Log.d(TAG, "no output available, spinning to await EOS");
                    } else {
                        if (VERBOSE) {
                            Log.d(TAG, "Emergency counter reached, bailing");
                        }
                        break;
                    }
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // not expected for an encoder
                encoderOutputBuffers = mEncoder.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Should happen before receiving buffers, and should only happen once.
                // The MediaFormat contains the csd-0 and csd-1 keys, which we'll need
                // for MediaMuxer.  It's unclear what else MediaMuxer might want, so
                // rather than extract the codec-specific data and reconstruct a new
                // MediaFormat later, we just add the MediaFormat we get from the encoder
                // to the muxer.
                encoderVideoFormat = mEncoder.getOutputFormat();
                if (VERBOSE) Log.d(TAG, "encoder output format changed: " + encoderVideoFormat);
                if (VERBOSE) Log.d(TAG, "Add track");
                // Adding the track and starting the muxer here means writeSampleData is only
                // reached once the muxer is started.
                mTrackIndex = muxer.addTrack(encoderVideoFormat);
                muxer.start();
            } else if (encoderStatus < 0) {
                Log.w(TAG, "unexpected result from encoder.dequeueOutputBuffer: " +
                        encoderStatus);
            } else { // encoderStatus >= 0
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus +
                            " was null");
                }

                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec config data was pulled out and fed to the muxer when we got
                    // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                    if (VERBOSE) Log.d(TAG, "ignoring BUFFER_FLAG_CODEC_CONFIG");
                    // Zeroing the size skips the muxer write and keeps the codec config buffer
                    // from consuming a queued timestamp.
                    mBufferInfo.size = 0;
                }

                if (mBufferInfo.size != 0) {
                    encodedData.position(mBufferInfo.offset);
                    encodedData.limit(mBufferInfo.offset + mBufferInfo.size);

                    // Use the original frame timestamp recorded in encodeFrame.
                    mBufferInfo.presentationTimeUs = mTimestamps.poll();
                    muxer.writeSampleData(mTrackIndex, encodedData, mBufferInfo);
                    if (VERBOSE)
                        Log.d(TAG, "sent " + mBufferInfo.size + " bytes to muxer");
                }

                // Every dequeued buffer is returned to the encoder, written or not, or the encoder
                // runs out of output buffers.
                mEncoder.releaseOutputBuffer(encoderStatus, false);

                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (!endOfStream) {
                        Log.w(TAG, "reached end of stream unexpectedly");
                    } else {
                        if (VERBOSE) Log.d(TAG, "end of stream reached");
                    }
                    break;      // out of while
                }
            }
        }
    }

    /**
     * Returns the input surface used for encoding.
     *
     * @return the current surface that would be used for encoding.
     */
    public VideoInputSurface getSurface() {
        return mInputSurface;
    }
}
