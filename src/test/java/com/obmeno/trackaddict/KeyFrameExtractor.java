package com.obmeno.trackaddict;

import android.media.MediaExtractor;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;

// Robolectric's extractor, two things nearer to Android's: every sample is a key frame (its sample flags are
// left at 0), as a recording's first frame is; and a read sample stands between the buffer's position and limit.
// So a video export gets its frames through; robolectric.properties names it for every test.
@Implements(MediaExtractor.class)
public class KeyFrameExtractor extends ShadowMediaExtractor {
    @Implementation
    protected int getSampleFlags() {
        return MediaExtractor.SAMPLE_FLAG_SYNC;
    }

    @Override
    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        int size = super.readSampleData(buffer, offset);
        if (size >= 0) buffer.limit(offset + size).position(offset);
        return size;
    }
}
