/*
 * Checks that H264Decoder reports a codec failure through its ErrorSink and then accepts no more
 * input. A shadow video/avc codec whose process always throws makes the first queued frame fail
 * inside the decoder.
 */
package com.gartalin.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.gartalin.host.Host;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class H264DecoderTest {
    @Test
    public void aCodecErrorIsReportedAndFeedingStops() throws Exception {
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override public void process(ByteBuffer in, ByteBuffer out) {
                        throw new IllegalStateException("broken");
                    }
                }));
        // Synchronized because onError can run on a thread other than the test's while the test
        // polls the list.
        final List<String> errors = Collections.synchronizedList(new ArrayList<String>());
        final H264Decoder d = new H264Decoder(new Surface(new SurfaceTexture(0)), new H264Decoder.ErrorSink() {
            @Override public void onError(String msg) { errors.add(msg); }
        });
        d.start();
        byte[] key = {0, 0, 0, 1, 0x65, 1, 2};
        d.feed(key, true);
        assertTrue(Host.waitFor(3000, new Callable<Boolean>() {
            public Boolean call() { return !errors.isEmpty(); }
        }));
        // The reported text is a fixed prefix followed by the exception's message.
        assertEquals("[解码异常: broken]", errors.toString());
        assertEquals(1, d.errors);
        // After the error a second key frame is not queued, so the queue depth stays at 0.
        d.feed(key, true);
        assertEquals(0, d.queueDepth());
        d.stop();
    }
}
