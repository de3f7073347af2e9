/*
 * Drives H264Assembler with hand-built RTP packets and checks the Annex B frames it hands to its
 * sink. Each test makes an assembler and pushes payloads through feed, which adds a 12-byte RTP
 * header. It then reads the parsed picture size, the keyframe and lost counters, and the frames
 * and key flags the sink recorded. The cases cover STAP-A, single-NAL and FU-A packets for H.264,
 * fragments whose start never arrived, fragmented H.265, and SPS sizes read from sample files.
 */
package com.gartalin.playback;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fake.FakeDevice;

@RunWith(RobolectricTestRunner.class)
public class H264AssemblerTest {
    /** SPS of a 320x180 x264 stream: 12 macroblock rows cropped by 12 lines. */
    private static final byte[] SPS_320X180 = hex("6764000cacd941419f9f011000000300100000030140f1429960");
    private static final byte[] PPS = hex("68ebe3cb22c0");

    private final List<byte[]> frames = new ArrayList<>();
    private final List<Boolean> keys = new ArrayList<>();
    /**
     * Appends to both lists in one call, so frames.get(i) and keys.get(i) always describe the same
     * delivered frame.
     */
    private final H264Assembler.FrameSink sink = new H264Assembler.FrameSink() {
        @Override public void onFrame(byte[] annexB, boolean keyframe) { frames.add(annexB); keys.add(keyframe); }
    };

    @Test
    public void stapASingleNalAndFuAMakeOneKeyFrameWithTheCroppedSpsSize() {
        H264Assembler a = new H264Assembler(sink);
        byte[] idr = new byte[3000];
        idr[0] = 0x65;
        // Fills the body with 1..200 and never 0, so no start-code-like 00 00 01 run can appear
        // inside the NAL.
        for (int i = 1; i < idr.length; i++) idr[i] = (byte) (i % 200 + 1);
        // STAP-A (type 24): each NAL follows its own 2-byte big-endian length from size().
        feed(a, 1, 9000, false, cat(new byte[]{24}, size(SPS_320X180), SPS_320X180, size(PPS), PPS));
        // Indicator 0x7C has low five bits 28 (FU-A). Header 0x85 sets the start bit with NAL type
        // 5, so the rebuilt header is (0x7C & 0xE0) | 5 = 0x65, which matches idr[0]. Each
        // fragment then carries idr without that first byte.
        feed(a, 2, 9000, false, cat(new byte[]{0x7C, (byte) 0x85}, slice(idr, 1, 1000)));
        feed(a, 3, 9000, false, cat(new byte[]{0x7C, 0x05}, slice(idr, 1000, 2000)));
        // Header 0x45 sets the end bit, and the RTP marker closes the access unit at timestamp
        // 9000.
        feed(a, 4, 9000, true, cat(new byte[]{0x7C, 0x45}, slice(idr, 2000, 3000)));
        // A single non-IDR slice (type 1) at a new timestamp with the marker set becomes the
        // second frame, not a key frame.
        feed(a, 5, 12600, true, new byte[]{0x41, 1, 2, 3});

        assertEquals(320, a.width);
        assertEquals(180, a.height);
        assertEquals(2, frames.size());
        // The key frame carries the two parameter sets from the STAP-A ahead of the slice, each
        // behind a 4-byte start code.
        assertArrayEquals(cat(sc(), SPS_320X180, sc(), PPS, sc(), idr), frames.get(0));
        assertTrue(keys.get(0));
        assertArrayEquals(cat(sc(), new byte[]{0x41, 1, 2, 3}), frames.get(1));
        assertEquals(1, a.keyframes);
        assertEquals(0, a.lost);
    }

    @Test
    public void aFragmentWithoutItsStartIsCountedLostAndAKeyFrameGetsTheEarlierParameterSets() {
        H264Assembler a = new H264Assembler(sink);
        feed(a, 1, 0, true, SPS_320X180);
        feed(a, 2, 0, true, PPS);
        feed(a, 3, 3600, false, new byte[]{0x7C, 0x05, 9, 9});   // start fragment lost
        feed(a, 4, 3600, true, new byte[]{0x7C, 0x45, 9, 9});
        feed(a, 5, 7200, true, new byte[]{0x65, 7, 7});

        // Both fragments of the FU-A whose start packet is missing are counted as lost.
        assertEquals(2, a.lost);
        assertEquals(3, frames.size());
        // Parameter sets from earlier packets are put in front of the later IDR slice.
        assertArrayEquals(cat(sc(), SPS_320X180, sc(), PPS, sc(), new byte[]{0x65, 7, 7}), frames.get(2));
        assertTrue(keys.get(2));
    }

    @Test
    public void h265FuIsRebuiltAndTheKeyFrameGetsVpsSpsPps() {
        // The second constructor argument switches the assembler to H.265 NAL headers.
        H264Assembler a = new H264Assembler(sink, true);
        byte[] vps = {0x40, 1, 1}, sps = {0x42, 1, 2}, pps = {0x44, 1, 3};
        feed(a, 1, 0, false, vps);
        feed(a, 2, 0, false, sps);
        feed(a, 3, 0, true, pps);
        // FU (type 49) carrying an IDR_N_LP (type 20) NAL in two pieces
        feed(a, 4, 3600, false, new byte[]{0x62, 1, (byte) 0x94, 10, 11});
        // 0x54 is the end bit 0x40 plus type 20, and the marker ends the frame.
        feed(a, 5, 3600, true, new byte[]{0x62, 1, 0x54, 12});

        // Frame 0 comes from the marked PPS packet. Frame 1 is the rebuilt IDR with VPS, SPS and
        // PPS in front of it.
        assertEquals(2, frames.size());
        assertArrayEquals(cat(sc(), vps, sc(), sps, sc(), pps, sc(), new byte[]{0x28, 1, 10, 11, 12}), frames.get(1));
        assertTrue(keys.get(1));
    }

    @Test
    public void h265SpsSizesOfTheSamples() throws Exception {
        for (String sample : new String[]{"stubs/sample-h265.hevc", "stubs/sample-h265-temporal.hevc"}) {
            H264Assembler a = new H264Assembler(sink, true);
            for (byte[] nal : FakeDevice.nals(Files.readAllBytes(Paths.get(sample)))) {
                // NAL type 33 is the SPS. Only that one NAL is fed, so width and height must come
                // from the SPS alone.
                if (((nal[0] >> 1) & 0x3F) == 33) { feed(a, 1, 0, true, nal); break; }
            }
            assertEquals(sample, 320, a.width);
            assertEquals(sample, 240, a.height);
        }
    }

    /**
     * Builds a 12-byte RTP header: version 2, the marker bit over payload type 96, a big-endian
     * 16-bit sequence number and 32-bit timestamp, then a fixed SSRC. For example, ts 9000 becomes
     * 00 00 23 28.
     */
    static void feed(H264Assembler a, int seq, long ts, boolean marker, byte[] payload) {
        byte[] p = cat(new byte[]{(byte) 0x80, (byte) ((marker ? 0x80 : 0) | 96), (byte) (seq >> 8), (byte) seq,
                (byte) (ts >> 24), (byte) (ts >> 16), (byte) (ts >> 8), (byte) ts, 1, 2, 3, 4}, payload);
        a.feed(p, p.length);
    }

    private static byte[] sc() { return new byte[]{0, 0, 0, 1}; }

    /**
     * A two-byte big-endian length as STAP-A uses; only the low 16 bits of the length are kept.
     */
    private static byte[] size(byte[] nal) { return new byte[]{(byte) (nal.length >> 8), (byte) nal.length}; }

    private static byte[] slice(byte[] b, int from, int to) {
        byte[] r = new byte[to - from];
        System.arraycopy(b, from, r, 0, r.length);
        return r;
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) o.write(p, 0, p.length);
        return o.toByteArray();
    }

    /**
     * Parses two hex digits per byte; an odd trailing digit is ignored.
     */
    static byte[] hex(String s) {
        byte[] r = new byte[s.length() / 2];
        for (int i = 0; i < r.length; i++) r[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return r;
    }
}
