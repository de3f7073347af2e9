/*
 * Checks ChunkMp4Writer's chunk boundaries, codec detection and frame offsets. It feeds Annex B
 * frames built from NAL units and records each onChunk call as index, start in µs, frame count and
 * codec.
 */
package com.gartalin.playback;

import static com.gartalin.playback.H264AssemblerTest.cat;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChunkMp4WriterTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final List<String> chunks = new ArrayList<>();
    private String lastPath;
    /**
     * Every reported chunk must be a non-empty file, and lastPath lets a test read the newest one
     * back.
     */
    private final ChunkMp4Writer.Listener listener = new ChunkMp4Writer.Listener() {
        @Override public void onChunk(int index, String path, long startUs, long durUs, int frames, String codec) {
            assertTrue(new File(path).length() > 0);
            lastPath = path;
            chunks.add(index + " " + startUs + " " + frames + " " + codec);
        }
        @Override public void onError(String reason) { chunks.add("error " + reason); }
    };

    private static final byte[] SC = {0, 0, 0, 1};

    @Test
    public void firstChunkClosesAtTheFirstKeyFramePastThirtySecondsThenEveryChunkSec() throws Exception {
        ChunkMp4Writer w = new ChunkMp4Writer(tmp.getRoot().getPath(), 60, listener);
        // SPS, PPS and IDR NAL units (types 7, 8 and 5) form a key frame, while delta holds one
        // non-IDR slice (type 1).
        byte[] key = cat(SC, new byte[]{0x67, 1, 2}, SC, new byte[]{0x68, 3}, SC, new byte[]{0x65, 4, 5});
        byte[] delta = cat(SC, new byte[]{0x41, 6, 7});
        // a non-key frame before any key frame is not written; then one frame a second, a key frame every 10 s
        w.frame(0, delta, 0, delta.length);
        // Timestamps are in 90 kHz units, so s * 90000 is s seconds. Key frames land at 1, 11,
        // ..., 101 s, eleven in all, which idrCount must match.
        for (int s = 1; s <= 101; s++) {
            byte[] f = s % 10 == 1 ? key : delta;
            w.frame(s * 90000L, f, 0, f.length);
        }
        w.finish();
        // Trace: chunk 0 starts at the 1 s key frame and closes at the 31 s key frame with 30
        // frames. Chunk 1 runs from 31 s to 91 s with 60 frames. finish() closes chunk 2 holding
        // frames 91 to 101, which is 11 frames.
        assertEquals("[0 1000000 30 H.264, 1 31000000 60 H.264, 2 91000000 11 H.264]", chunks.toString());
        assertEquals(11, w.idrCount());
    }

    @Test
    public void codecIsTakenFromTheStream() throws Exception {
        ChunkMp4Writer w = new ChunkMp4Writer(tmp.getRoot().getPath(), 2, listener);
        // These are the H.265 VPS, SPS, PPS and IDR_W_RADL headers (types 32, 33, 34 and 19),
        // which must be reported as H.265.
        byte[] key = cat(SC, new byte[]{0x40, 1, 1}, SC, new byte[]{0x42, 1, 2}, SC, new byte[]{0x44, 1, 3},
                SC, new byte[]{0x26, 1, 4});
        w.frame(90000, key, 0, key.length);
        w.finish();
        assertEquals("H.265", w.codecName());
        assertEquals("[0 0 1 H.265]", chunks.toString());
    }

    @Test
    public void aFrameInsideALargerArrayIsWrittenFromItsOffset() throws Exception {
        ChunkMp4Writer w = new ChunkMp4Writer(tmp.getRoot().getPath(), 2, listener);
        byte[] key = cat(SC, new byte[]{0x67, 1, 2}, SC, new byte[]{0x68, 3}, SC, new byte[]{0x65, 4, 5});
        // The frame sits between three leading filler bytes and one trailing byte. The file read
        // back must equal key exactly, so only offset 3 through key.length bytes may be written.
        w.frame(0, cat(new byte[]{9, 9, 9}, key, new byte[]{8}), 3, key.length);
        w.finish();
        assertEquals("[0 0 1 H.264]", chunks.toString());
        assertArrayEquals(key, Files.readAllBytes(new File(lastPath).toPath()));
    }
}
