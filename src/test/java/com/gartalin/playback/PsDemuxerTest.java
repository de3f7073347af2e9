/*
 * Feeds PsDemuxer a program stream built by FakeDevice, five bytes at a time, and checks each
 * video frame and its PTS. The second frame spans two PES packets, and the later one has no PTS.
 * The last PTS is 8589934591 = 2^33 − 1, the largest 33-bit value.
 */
package com.gartalin.playback;

import static com.gartalin.playback.H264AssemblerTest.cat;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import fake.FakeDevice;

public class PsDemuxerTest {
    @Test
    public void framesSplitAcrossFeedsAndAcrossPesPacketsKeepTheirPts() {
        byte[] a = {0, 0, 0, 1, 0x65, 1, 2, 3}, b1 = {0, 0, 0, 1, 0x41, 4}, b2 = {5, 6, 7}, c = {0, 0, 0, 1, 0x41, 8};
        byte[] ps = cat(FakeDevice.packHeader(90000), FakeDevice.pes(a, 0, a.length, 90000),
                FakeDevice.packHeader(99000), FakeDevice.pes(b1, 0, b1.length, 99000), FakeDevice.pes(b2, 0, b2.length, -1),
                FakeDevice.packHeader(8589934591L), FakeDevice.pes(c, 0, c.length, 8589934591L));
        final List<String> got = new ArrayList<>();
        PsDemuxer d = new PsDemuxer();
        d.setListener(new PsDemuxer.Listener() {
            @Override public void videoFrame(long pts, byte[] annexB, int offset, int len) {
                got.add(pts + " " + Arrays.toString(Arrays.copyOfRange(annexB, offset, offset + len)));
            }
        });
        // Five-byte slices split pack headers, PES headers and start codes across separate feed
        // calls.
        for (int i = 0; i < ps.length; i += 5) d.feed(ps, i, Math.min(5, ps.length - i));
        // Only two frames have been delivered before finish; finish releases the third.
        assertEquals(2, got.size());
        d.finish();
        assertEquals(Arrays.asList("90000 " + Arrays.toString(a), "99000 " + Arrays.toString(cat(b1, b2)),
                "8589934591 " + Arrays.toString(c)), got);
    }
}
