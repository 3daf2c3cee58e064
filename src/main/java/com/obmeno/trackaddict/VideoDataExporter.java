package com.obmeno.trackaddict;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.os.Build;
import android.util.Log;

import core.RRDV;

import app.hpt.AppUtils;

import app.hpt.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

// Class to burn the applicable data overlay into an arbitrary input video
// file, using the Android Media Framework
//
// Requires Android 5.1 (API 22) or newer
public class VideoDataExporter
{
    private static final String TAG = "OutputExport";   // For console logging

    // Cancellation flag - set this true to cancel the export
    public AtomicBoolean cancelled = new AtomicBoolean(false);

    // Progress - this gets updated by the export thread so you can
    // display it to the user. Range is 0-100.
    public AtomicInteger progress = new AtomicInteger(0);

    // Objects we get from the constructor
    private Context           context    = null;
    private String            inputPath  = null;
    private File              outputFile = null;

    // Beginning and ending time, in seconds
    private double startTime  = 0.0, endTime = 0.0;
    private long   startTimeUs = 0;   // In microseconds

    // Derived parameters
    private int pixelCount    = 0, nv12FrameSize   = 0;
    private double lastFrameTime = 0;
    /**
     * This is the overlay refresh interval, 1/7.5 s or about 133 ms.
     */
    private double frameDuration = 1 / 7.5;

    public VideoDataExporter(Context context, String sourceFilePath,
                             String destinationFileName, int destinationFolderSpaceApplicationId,
                             double startTimeSeconds, double endTimeSeconds)
    {
        this.context    = context;
        this.inputPath  = sourceFilePath;
        this.outputFile = new File(StorageUtils.getStoragePath(context, destinationFolderSpaceApplicationId),
                                   destinationFileName);
        this.startTime  = startTimeSeconds;

        if (startTime < 0)
            startTime = 0;

        // For example, a start of 12.5 s becomes 12,500,000 us. This is computed after negative
        // starts are clamped to zero.
        startTimeUs = (long)(startTime * 1000000);

        this.endTime    = endTimeSeconds;

        // An end time before the start is treated the same as no end time, which means the whole
        // file.
        if (endTime < startTime)
            endTime = 0;

        if (endTime < 0.0001)
        {
            // Endtime not specified; get it from movie media framework
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(this.inputPath);
            String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

            try
            {
                retriever.release();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            // The metadata duration is in milliseconds, so "90500" becomes 90.5 s. Without it, the
            // length comes from RRDV.inputHandlerGetLength(0).
            if (durationStr != null && !durationStr.isEmpty())
                endTime = Double.parseDouble(durationStr) / 1000;
            else
                endTime = RRDV.inputHandlerGetLength(0);

            // Keeps the range from being inverted when the start lies past the end of the file.
            if (startTime > endTime)
                startTime = endTime;
        }
    }

    // Check whether video+data file export is supported on this version of Android. Requires API 22+
    public static boolean checkExportSupported(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
            return true;

        // A null context still returns false but shows no message.
        if (context != null)
        {
            AppUtils.showMessage(context,
                       "Sorry, this video+data output feature needs a newer version of Android. " +
                       "Please update your device to Android 5.1 or newer, if possible. \n\n" +
                       "You can also use RaceRender on your computer with the data & video files from this app and others.");
        }

        return false;
    }

    // Export video with data automatically burned in
    // METHOD: Decode the input video with MediaCodec, overlay the data, and re-encode it.
    //         Audio samples are copied to the output as they are.
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public boolean exportVideo()
    {
        int videoTrackIndex = -1, audioTrackIndex = -1;
        String videoMime = null;
        MediaFormat videoFormat = null, audioFormat = null;
        MediaExtractor extractor;
        int trackCount;

        MediaCodec decoder = null, encoder = null;

        int width = 0, height = 0;

        progress.set(0);

        Log.i(TAG, "Preparing to export video+data to: " + this.outputFile.getAbsolutePath());
        Log.i(TAG, String.format("Export time range: %.03f - %.03f ", startTime, endTime));

        if (!checkExportSupported(context))
        {
            Log.w(TAG, "Cannot export video+data. This functionality requires a newer version of Android");
            return false;
        }

        OurApp app = (OurApp)context.getApplicationContext();

        Log.v(TAG, "Export init: input");

        // Open the input file
        try
        {
            extractor = new MediaExtractor();
            extractor.setDataSource(inputPath);

            trackCount = extractor.getTrackCount();
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception when opening input video file: " + e.toString());
            AppUtils.showMessage(context, "Unable to open input video file!");
            return false;
        }

        // Inspect the input file to find its input format and tracks
        for (int i = 0; i < trackCount; i++)
        {
            boolean isVideo = false, isAudio = false;

            MediaFormat format = extractor.getTrackFormat(i);

            if (format == null)
                continue;

            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime == null)
                continue;

            String[] tokens = mime.split("/");
            if (tokens == null || tokens.length < 1)
                continue;

            String category = tokens[0];

            if (category == null)
                continue;

            // Only the first video track and the first audio track are used. The match is made on
            // the MIME prefix, case-insensitively.
            if (videoTrackIndex < 0 && category.compareToIgnoreCase("video") == 0)
            {
                videoTrackIndex = i;
                videoFormat = format;
                videoMime = mime;
                isVideo = true;
            }
            else if (audioTrackIndex < 0 && category.compareToIgnoreCase("audio") == 0)
            {
                audioTrackIndex = i;
                audioFormat = format;
                isAudio = true;
            }

            // Only the chosen tracks are selected, so readSampleData interleaves samples from just
            // those two.
            if (isAudio || isVideo)
                extractor.selectTrack(i);
        }

        if (videoTrackIndex < 0)
        {
            AppUtils.showMessage(context, "Unable to find video track in video file!");
            extractor.release();
            return false;
        }

        // Find out the resolution of the input video
        try
        {
            width  = videoFormat.getInteger(MediaFormat.KEY_WIDTH);
            height = videoFormat.getInteger(MediaFormat.KEY_HEIGHT);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception getting frame width & height: " + e.toString());
            AppUtils.showMessage(context, "Unable to get video frame resolution from video file!");
            extractor.release();
            return false;
        }

        // This default is used when the track format has no frame rate. The same value is then
        // given to the encoder.
        int fps = 30;

        try
        {
            fps = videoFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
        }
        catch (Exception e)
        {
            Log.i(TAG, "Input video file does not specify a frame rate; using default");
        }

        // Pick the output bitrate from the height of the input video
        int targetBitrateKbps = 128;    // Fallback for anything below 360p

        // The first threshold the height reaches selects the bitrate. Heights below 360 keep the
        // 128 kbps default.
        if (height >= 2160)
            targetBitrateKbps = 40 * 1024;  // 40 Mbps for 4K
        else if (height >= 1080)
            targetBitrateKbps = 16 * 1024;  // 16 Mbps for 1080p
        else if (height >= 960)
            targetBitrateKbps = 12 * 1024;  // 12 Mbps for 960p
        else if (height >= 720)
            targetBitrateKbps = 8 * 1024;   // 8 Mbps for 720p
        else if (height >= 480)
            targetBitrateKbps = 3 * 1024;   // 3 Mbps for 480p
        else if (height >= 360)
            targetBitrateKbps = 700;        // 700 kbps for 360p

        Log.i(TAG, String.format("%d x %d @ %d FPS (target: %d kbps)",
                                 width, height, fps, targetBitrateKbps));

        try
        {
            decoder = MediaCodec.createDecoderByType(videoMime);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception when creating video encoder: " + e.toString());
        }

        if (decoder == null)
        {
            AppUtils.showMessage(context, "Error when creating video decoder");
            extractor.release();
            return false;
        }

        // Request NV12 (YUV 4:2:0 semi-planar) frames from the decoder
        videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);

        try
        {
            decoder.configure(videoFormat, null, null, 0);
        }
        catch (Exception e)
        {
            AppUtils.showMessage(context, "Exception when configuring video decoder: " + e.toString());
            extractor.release();
            decoder.release();
            return false;
        }

        Log.v(TAG, "Export init: output");

        try
        {
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception when creating video encoder: " + e.toString());
        }

        if (encoder == null)
        {
            AppUtils.showMessage(context, "Error when creating video encoder");
            extractor.release();
            decoder.release();
            return false;
        }

        MediaFormat encoderFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        // The kbps figure is multiplied by 1024. The 1080p setting of 16 * 1024 therefore becomes
        // 16,777,216 bits per second.
        encoderFormat.setInteger(MediaFormat.KEY_BIT_RATE, targetBitrateKbps * 1024);
        encoderFormat.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        encoderFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        encoderFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5); // Key frame every 5 seconds

        try
        {
            encoder.configure(encoderFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        }
        catch (Exception e)
        {
            AppUtils.showMessage(context, "Exception when configuring video encoder: " + e.toString());
            extractor.release();
            decoder.release();
            encoder.release();
            return false;
        }

        MediaMuxer muxer = null;

        try
        {
            muxer = new MediaMuxer(outputFile.getAbsolutePath(),
                                   MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        }
        catch (Exception e)
        {
            AppUtils.showMessage(context, "Exception when creating output video file: " + e.toString());
            extractor.release();
            decoder.release();
            encoder.release();
            return false;
        }

        // This is an array so the helper methods can update it. A value of -1 means the muxer has
        // not started; otherwise it holds the muxer's video track index.
        int[] muxerStarted = {-1};
        int audioMuxerTrack = -1;

        // All tracks must be added before the muxer starts, so audio is added now and video is
        // added later in processEncoderOutput.
        if (audioFormat != null)
            audioMuxerTrack = muxer.addTrack(audioFormat);

        // This buffer is reused for every sample and must be able to hold the largest compressed
        // sample.
        ByteBuffer inputReadBuffer = ByteBuffer.allocate(10 * 1024 * 1024);

        Log.v(TAG, "Export init: final");

        // Seeking to the sync sample at or before the start keeps the first reachable key frame as
        // close to startTime as possible. The loop then drops the earlier samples.
        extractor.seekTo(startTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

        decoder.start();
        encoder.start();

        // The muxer is normally started once the encoder's video track has been added
        if (muxerStarted[0] >= 0)
            muxer.start();

        RRDV.layoutCreate(width, height);

        pixelCount    = width * height;
        // NV12 is a full-resolution Y plane followed by interleaved U/V at quarter resolution. For
        // 1920x1080 that is 2,073,600 + 518,400 * 2 = 3,110,400 bytes.
        nv12FrameSize = pixelCount + (pixelCount / 4) * 2;

        // A negative value makes the first decoded frame set the overlay time unconditionally.
        lastFrameTime = -1;

        Log.i(TAG, String.format("Video processing loop starting..."));

        boolean firstVideoSample = true;

        while (true)
        {
            int readBytes = extractor.readSampleData(inputReadBuffer, 0);
            if (readBytes < 0)
                break;

            // On cancel the loop stops, but the drain and close below still run, so a shortened
            // file is finalized and true is returned.
            if (cancelled.get())
                break;

            long sampleTimeUs = extractor.getSampleTime();
            if (sampleTimeUs < 0)
                break;

            double sampleTimeSec = sampleTimeUs;
            sampleTimeSec /= 1000000;

            // After the constructor startTime is never negative, so this compares the sample time.
            // Video samples are kept so decoding can start from the preceding key frame.
            if (startTime >= 0 && sampleTimeSec < startTime
                && extractor.getSampleTrackIndex() != videoTrackIndex)
            {
                // Skip this sample until we get to the time we want to be in the file
                if (extractor.advance())
                    continue;

                // End of track
                break;
            }

            // Samples past endTime end the whole read, including audio.
            if (endTime > 0 && sampleTimeSec > endTime)
                break;

            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // Timestamps are rebased so the output starts near zero. For example, startTime 12.5 s
            // and a sample at 12.6 s give 100,000 us. Video samples before startTime give negative
            // values; their decoded frames are dropped and never encoded.
            bufferInfo.presentationTimeUs = sampleTimeUs - startTimeUs;
            bufferInfo.flags = 0;

            // Mark key frames
            int sampleFlags = extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC;
            // The masked flag is kept in sampleFlags because the key-frame check below treats zero
            // as a non-key sample.
            if (sampleFlags != 0)
                bufferInfo.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;

            bufferInfo.offset = 0;
            bufferInfo.size   = readBytes;

            int sampleTrack = extractor.getSampleTrackIndex();

            if (sampleTrack == videoTrackIndex)
            {
                // Progress is held at 99 or below until the drain finishes. For example, a 10-70 s
                // range with a sample at 40 s gives round(49.5) = 50.
                progress.set(Math.max(0, (int)Math.round(99 * ((sampleTimeSec - startTime) / (endTime - startTime)))));

                // Decoding has to begin on a key frame, so leading non-key video samples are
                // skipped. After the first key frame is queued this check no longer applies.
                if (firstVideoSample == true && sampleFlags == 0)
                {
                    Log.v(TAG, String.format("Skipping video sample @ %.03f until we get to first key frame...",
                                             sampleTimeSec));

                    if (extractor.advance())
                        continue;

                    // End of track
                    break;
                }

                firstVideoSample = false;

                // Queue this sample in the decoder
                queueDecoderFrame(decoder, inputReadBuffer, readBytes, bufferInfo.presentationTimeUs);

                // Send any frames we can get from the decoder to the encoder and process it
                processDecoderOutput(decoder, encoder, muxer, muxerStarted, false);
            }
            else if (sampleTrack == audioTrackIndex)
            {
                // Audio read before the first encoded video buffer is dropped, because MediaMuxer
                // cannot write until it has started.
                if (muxerStarted[0] < 0)
                {
                    // The muxer isn't started until video output begins
                    Log.v(TAG, String.format("Skipping audio sample @ %.03f until we start video...",
                                             sampleTimeSec));
                }
                else if (audioMuxerTrack >= 0)
                {
                    // Write audio packets directly to the muxer
                    muxer.writeSampleData(audioMuxerTrack, inputReadBuffer, bufferInfo);
                }
            }

            // Advance to the next sample
            if (!extractor.advance())
                break;
        }

        if (cancelled.get())
            Log.i(TAG, String.format("Video processing cancelled!"));

        // Signal end of stream and drain the remaining frames out of the decoder and encoder
        Log.i(TAG, "Video processing finishing...");
        // The order matters. End of stream goes to the decoder first, then the decoder is drained
        // into the encoder. Only after the last decoded frame is queued does end of stream go to
        // the encoder, followed by its final drain. Reversing the encoder steps would lose the
        // tail frames.
        queueDecoderFrame(decoder, null, 0, 0);
        processDecoderOutput(decoder, encoder, muxer, muxerStarted, true);
        queueEncoderFrame(encoder, null, 0);
        processEncoderOutput(encoder, muxer, muxerStarted, true);

        Log.i(TAG, "Video output closing");

        decoder.stop();
        decoder.release();
        extractor.release();

        encoder.stop();
        encoder.release();

        // Stopping a muxer that never started throws, so stop() is skipped when no video was ever
        // encoded. release() still runs in either case.
        if (muxerStarted[0] >= 0)
            muxer.stop();

        muxer.release();

        Log.i(TAG, "Video output complete");

        progress.set(100);
        return true;
    }

    // Grab NV12 frames from the MediaCodec decoder output, overlay the data and pass them
    // to the encoder. In drain mode, wait up to 15 seconds for each output buffer.
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private void processDecoderOutput(MediaCodec decoder, MediaCodec encoder, MediaMuxer muxer,
                                      int [] muxerStarted, boolean drainMode)
    {
        if (decoder == null)
        {
            Log.e(TAG, "NULL MediaCodec in decoderProcessOutput()");
            return;
        }

        ByteBuffer [] outputSamples = decoder.getOutputBuffers();
        if (outputSamples == null)
        {
            Log.e(TAG, "NULL output buffer in decoderProcessOutput()");
            return;
        }

        // In normal mode the decoder is only polled, so the read loop is never blocked. In drain
        // mode each dequeue can wait up to 15 seconds.
        long maxBufferWaitMicroseconds = 0;

        if (drainMode)
        {
            // 15 sec
            maxBufferWaitMicroseconds = 15000000;
        }

        while (true)
        {
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            int outputBufferIndex = decoder.dequeueOutputBuffer(bufferInfo,
                                                                maxBufferWaitMicroseconds);

            boolean eofReached = false;

            // For INFO_* results bufferInfo is not filled in, so its flags remain 0 here.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
            {
                eofReached = true;
                Log.i(TAG, "Detected end of input decoding stream");
            }

            if (outputBufferIndex >= 0)
            {
                // The decoder is expected to output NV12 frames (YUV 4:2:0 semi-planar)
                if (bufferInfo.size < nv12FrameSize)
                {
                    // Probably end of stream
                    if (eofReached == false)
                        Log.w(TAG, "Decoded frame size is smaller than expected in decoderProcessOutput()! Skipping it.");
                    decoder.releaseOutputBuffer(outputBufferIndex, false);
                    return;
                }

                // Frames from before startTime only prime the decoder and are not encoded
                if (bufferInfo.presentationTimeUs < 0)
                {
                    decoder.releaseOutputBuffer(outputBufferIndex, false);
                    if (eofReached)
                        break;
                    continue;
                }

                ByteBuffer buffer = outputSamples[outputBufferIndex];

                byte[] nv12data = new byte[bufferInfo.size];

                int frameOffset = 0, frameSize = bufferInfo.size;

                // Row padding is dropped from the end of each plane. For example, 1920x1080 decoded
                // into a 1920x1088 buffer gives 3,133,440 bytes, so the UV plane starts at byte
                // 2,088,960 and is moved up to follow the 1080 Y rows.
                if (bufferInfo.size > nv12FrameSize)
                {
                    frameOffset = bufferInfo.size * 2 / 3;
                    frameSize   = nv12FrameSize - pixelCount;

                    // frameSize is the size of the UV plane
                }

                try
                {
                    buffer.get(nv12data);
                }
                catch (Exception e)
                {
                    Log.e(TAG, "Exception getting frame buffer in decoderProcessOutput(): " + e.toString());
                    return;
                }

                if (frameOffset != 0)
                {
                    // Move the UV plane up behind the Y plane and trim the frame to nv12FrameSize
                    System.arraycopy(nv12data, frameOffset, nv12data, pixelCount, frameSize);
                    nv12data = Arrays.copyOf(nv12data, nv12FrameSize);
                }

                // Calculate the time in the video
                long frameTimeUs = bufferInfo.presentationTimeUs;
                double frameTime = frameTimeUs;
                frameTime /= 1000000;

                // Only move the overlay time forward once a full overlay frame duration has passed
                if (frameTime >= lastFrameTime + frameDuration || lastFrameTime < 0)
                {
                    lastFrameTime = frameTime;
                }

                // Overlay the data onto the frame
                RRDV.overlayCompositeIntoNV12(lastFrameTime + startTime, true, nv12data, false);

                // Queue this frame in the encoder
                queueEncoderFrame(encoder, nv12data, frameTimeUs);
                // Encoder output is pulled after every queued frame so the encoder's input buffers
                // free up before the next queueEncoderFrame call.
                processEncoderOutput(encoder, muxer, muxerStarted, false);

                // Release the buffer and continue until no more output is ready
                decoder.releaseOutputBuffer(outputBufferIndex, false);
            }
            else if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER)
            {
                if (drainMode)
                    Log.w(TAG, "Timeout waiting for end of stream in decoderProcessOutput()");
            }
            else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
            {
            }
            else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
            {
            }

            // The loop stops on any status code, including a format or buffer change, or once end
            // of stream has been seen.
            if (outputBufferIndex < 0 || eofReached)
                break;
        }
    }

    // Queue a compressed sample in the decoder.
    // A null buffer or a negative length signals end of stream.
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private void queueDecoderFrame(MediaCodec decoder, ByteBuffer buffer,
                                   int length, long timeUs)
    {
        if (decoder == null)
        {
            Log.e(TAG, "NULL MediaCodec in decoderQueueFrame()");
            return;
        }

        ByteBuffer [] inputSamples = decoder.getInputBuffers();

        if (inputSamples == null)
        {
            Log.e(TAG, "NULL input buffer in decoderQueueFrame()");
            return;
        }

        long maxBufferWaitMicroseconds = 4 * 1000000;

        int inputBufferIndex = decoder.dequeueInputBuffer(maxBufferWaitMicroseconds);
        // If no input buffer frees up in time, this sample is lost and only a log line records it.
        if (inputBufferIndex < 0)
        {
            Log.e(TAG, "Failed to dequeue input buffer in video decode");
            return;
        }

        if (buffer != null)
        {
            ByteBuffer inputSample = inputSamples[inputBufferIndex];
            ((Buffer) inputSample).clear();
            inputSample.put(buffer);
        }

        int inputFlags = 0;

        // End of stream is queued with zero length and zero time. It only goes out if an input
        // buffer becomes free within 4 seconds.
        if (buffer == null || length < 0)
        {
            // End of stream
            timeUs     = 0;
            length     = 0;
            inputFlags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
            Log.i(TAG, "Signaling end of input decoding stream");
        }

        decoder.queueInputBuffer(inputBufferIndex, 0, length, timeUs, inputFlags);
    }

    // Grab encoded frames from the MediaCodec encoder output and write them to the output file
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private void processEncoderOutput(MediaCodec encoder, MediaMuxer muxer,
                                      int [] muxerStarted, boolean drainMode)
    {
        if (encoder == null)
        {
            Log.e(TAG, "NULL MediaCodec in encoderProcessOutput()");
            return;
        }

        ByteBuffer[] outputSamples = encoder.getOutputBuffers();
        if (outputSamples == null)
        {
            Log.e(TAG, "NULL output buffer in encoderProcessOutput()");
            return;
        }

        long maxBufferWaitMicroseconds = 0;

        if (drainMode)
        {
            // 15 sec
            maxBufferWaitMicroseconds = 15000000;
        }

        while (true)
        {
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            int outputBufferIndex = encoder.dequeueOutputBuffer(bufferInfo,
                                                                maxBufferWaitMicroseconds);

            boolean eofReached = false;

            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
            {
                eofReached = true;
                Log.i(TAG, "Detected end of output encoding stream");
            }

            if (outputBufferIndex >= 0)
            {
                // The encoder's end-of-stream buffer is normally empty, so this return is the
                // usual way the final drain ends.
                if (bufferInfo.size <= 0)
                {
                    // Probably end of stream
                    if (eofReached == false)
                        Log.w(TAG, "Invalid buffer size in encoderProcessOutput()");
                    return;
                }

                ByteBuffer buffer = outputSamples[outputBufferIndex];

                if (muxer != null)
                {
                    if (muxerStarted[0] < 0)
                    {
                        // Initialize video muxing
                        Log.v(TAG, "Adding video track and starting output");
                        // The video track is added from the encoder's output format when its first
                        // output buffer arrives, and the muxer is started here. The audio track
                        // was already added, because MediaMuxer takes no new tracks after start().
                        muxerStarted[0] = muxer.addTrack(encoder.getOutputFormat());
                        muxer.start();
                    }

                    if (muxerStarted[0] >= 0)
                        muxer.writeSampleData(muxerStarted[0], buffer, bufferInfo);
                }

                encoder.releaseOutputBuffer(outputBufferIndex, false);
            }
            else if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER)
            {
                if (drainMode)
                    Log.w(TAG, "Timeout waiting for end of stream in encoderProcessOutput()");
            }
            else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
            {
            }
            else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
            {
            }

            if (outputBufferIndex < 0 || eofReached)
                break;
        }
    }

    // Queue a raw NV12 frame in the encoder; a null or empty frame signals end of stream
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private void queueEncoderFrame(MediaCodec encoder, byte[] frameNV12, long timeUs)
    {
        if (encoder == null)
        {
            Log.e(TAG, "NULL MediaCodec in encoderQueueFrame()");
            return;
        }

        ByteBuffer[] inputSamples = encoder.getInputBuffers();
        if (inputSamples == null)
        {
            Log.e(TAG, "NULL input buffer in encoderQueueFrame()");
            return;
        }

        // 4 sec
        long maxBufferWaitMicroseconds = 4 * 1000000;
        int inputBufferIndex           = encoder.dequeueInputBuffer(maxBufferWaitMicroseconds);

        if (inputBufferIndex < 0)
        {
            Log.e(TAG, "Failed to dequeue input buffer in encoderQueueFrame()");
            return;
        }

        ByteBuffer inputSample = inputSamples[inputBufferIndex];
        ((Buffer) inputSample).clear();

        int samplesLength = 0;
        int inputFlags    = 0;

        // A null or empty frame marks end of stream. A real frame must fit within the encoder's
        // input buffer.
        if (frameNV12 != null && frameNV12.length > 0)
        {
            // Actual data
            inputSample.put(frameNV12);
            samplesLength = frameNV12.length;
        }
        else
        {
            // End of stream
            Log.i(TAG, "Signaling end of output encoding stream");

            timeUs        = 0;
            samplesLength = 0;
            inputFlags    = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
        }

        encoder.queueInputBuffer(inputBufferIndex, 0, samplesLength, timeUs, inputFlags);
    }
}
