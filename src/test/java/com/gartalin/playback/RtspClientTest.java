/*
 * Connects RtspClient to a FakeDevice RTSP camera and checks the request sequence, the codec taken
 * from the SDP, and how many frames the delivered RTP packets reassemble into. connect starts the
 * camera and plays the whole stream through an H264Assembler that has no sink. It returns a
 * summary such as "[H265] 30 frames" for the tests to compare.
 */
package com.gartalin.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fake.FakeDevice;

@RunWith(RobolectricTestRunner.class)
public class RtspClientTest {
    private FakeDevice camera;

    @After
    public void tearDown() { camera.close(); }

    private String connect(String sample, boolean absoluteControl, String pass) throws Exception {
        camera = new FakeDevice("127.0.0.1", "admin", "12345", sample);
        camera.fps = 100;
        camera.absoluteControl = absoluteControl;
        int port = camera.startRtsp(0);
        final RtspClient c = new RtspClient("127.0.0.1", port, "admin", pass, 103);
        final List<String> codecs = new ArrayList<>();
        // The .hevc extension selects H.265 parsing; with a null sink, only the assembler's frames
        // count is read.
        final H264Assembler a = new H264Assembler(null, sample.endsWith(".hevc"));
        c.connect(new RtspClient.RtpSink() {
            @Override public void onRtp(int channel, byte[] buf, int len) {
                // The codec is read only once, on the first RTP packet.
                if (codecs.isEmpty()) codecs.add(c.codec);
                a.feed(buf, 0, len);
            }
        });
        // The full 30 frames in the results show that connect has played the whole sample by the
        // time it returns.
        return codecs + " " + a.frames + " frames";
    }

    @Test
    public void digestAfterA401RelativeControlAndTheCodecFromTheSdpToTheEndOfTheStream() throws Exception {
        assertEquals("[H265] 30 frames", connect("stubs/sample-h265.hevc", false, "12345"));
        // The URL the client built, taken from the first request line.
        String url = camera.requests.get(0).split(" ")[1];
        // The handshake alone: a TEARDOWN sent as the stream ends may or may not be read.
        assertEquals(Arrays.asList("OPTIONS " + url, "DESCRIBE " + url, "DESCRIBE " + url + " +auth",
                "SETUP " + url + "/trackID=1 +auth", "PLAY " + url + "/ +auth"),
                new ArrayList<>(camera.requests).subList(0, 5));
        assertTrue(url.endsWith("/Streaming/Channels/103"));
    }

    @Test
    public void anAbsoluteTrackControlIsTakenAsItIs() throws Exception {
        assertEquals("[H264] 30 frames", connect("stubs/sample-h264.h264", true, "12345"));
        assertTrue(camera.requests.contains("SETUP rtsp://127.0.0.1/fake/video +auth"));
    }

    @Test
    public void aWrongPasswordThrowsWithTheRequestAndStatus() throws Exception {
        try {
            connect("stubs/sample-h264.h264", false, "wrong");
            // fail throws an AssertionError, which the IOException catch below does not catch.
            fail();
        } catch (IOException e) {
            // The message names the request and its URL, then the status line.
            assertTrue(e.getMessage(), e.getMessage().matches("DESCRIBE rtsp://127\\.0\\.0\\.1:\\d+/Streaming/Channels/103: RTSP/1\\.0 401 Unauthorized"));
        }
    }
}
