/*
 * Runs SegRecJob and SnapJob against a FakeDevice HTTP recorder on port 80 and checks the JSON
 * events they emit and the files they leave behind. Every event goes into events. The first event
 * that is neither chunk nor progress opens the ended latch, and types waits for that before
 * listing what arrived. The latch opens only once per test, so checks that start another job
 * afterwards use a latch of their own. Host.FrameGrab is installed as a shadow, and its static
 * width and height set the size of the grabbed frame.
 */
package com.gartalin.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;

import com.alibaba.fastjson.JSONObject;
import com.gartalin.host.Host;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import fake.FakeDevice;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.FrameGrab.class)
public class RecordingJobsTest {
    private static final String URI = "rtsp://127.0.0.1/Streaming/tracks/101?starttime=20260801T000000Z";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private FakeDevice recorder;
    private final List<JSONObject> events = Collections.synchronizedList(new ArrayList<JSONObject>());
    private final CountDownLatch ended = new CountDownLatch(1);

    private void recorder(String sample, int repeat) throws Exception {
        recorder = new FakeDevice("127.0.0.1", "admin", "12345", sample);
        // repeat is the number of times the sample is served back to back; 400 repeats of the
        // 30-frame sample make 12000 frames.
        recorder.repeat = repeat;
        recorder.startHttp(80);
    }

    @After
    public void tearDown() { if (recorder != null) recorder.close(); }

    private void on(JSONObject ev) {
        events.add(ev);
        // Only a terminal event counts the latch down; chunk and progress events just accumulate.
        if (!Arrays.asList("chunk", "progress").contains(ev.getString("type"))) ended.countDown();
    }

    private List<String> types() throws Exception {
        // The test fails if no terminal event arrives within 30 seconds.
        assertTrue(ended.await(30, TimeUnit.SECONDS));
        List<String> t = new ArrayList<>();
        for (JSONObject e : events) t.add(e.getString("type"));
        return t;
    }

    private JSONObject last() { return events.get(events.size() - 1); }

    /**
     * Both adapters forward to on, so every event lands in one list and reaches one latch.
     */
    private final SegRecJob.Events seg = new SegRecJob.Events() { @Override public void on(JSONObject ev) { RecordingJobsTest.this.on(ev); } };
    private final SnapJob.Events snap = new SnapJob.Events() { @Override public void on(JSONObject ev) { RecordingJobsTest.this.on(ev); } };

    @Test
    public void segRecJobCutsTheRecordingIntoChunks() throws Exception {
        recorder("stubs/sample-h265.hevc", 1);
        File out = tmp.getRoot();
        Files.write(new File(out, "old.mp4").toPath(), new byte[]{1});
        Files.write(new File(out, "keep.txt").toPath(), new byte[]{1});
        // With 1 as the last argument, chunk i starts at i × 1,000,000 µs and the 30-frame sample
        // splits into three chunks of 10 frames.
        new SegRecJob().start(URI, "admin", "12345", out.getPath(), 100, 1, seg);
        assertEquals(Arrays.asList("chunk", "chunk", "chunk", "done"), types());
        for (int i = 0; i < 3; i++) {
            JSONObject c = events.get(i);
            assertEquals(i, c.getIntValue("index"));
            assertEquals(i * 1000000L, c.getLongValue("startUs"));
            assertEquals(10, c.getIntValue("frames"));
            assertEquals("H.265", c.getString("codec"));
            assertTrue(new File(c.getString("path")).isFile());
        }
        // The done event gives totals for all chunks: 30 frames and 3 IDR frames.
        assertEquals("H.265 30 3", last().getString("codec") + " " + last().get("frames") + " " + last().get("idrs"));
        // The downloaded megabytes must exceed the written ones.
        assertTrue(last().getDoubleValue("mb") > 0 && last().getDoubleValue("dlMb") > last().getDoubleValue("mb"));
        // Earlier .mp4 files in the folder are removed; files of other kinds stay.
        assertFalse(new File(out, "old.mp4").exists());
        assertTrue(new File(out, "keep.txt").exists());
        // The download request goes out first without credentials and is then repeated with them.
        assertEquals(Arrays.asList("POST /ISAPI/ContentMgmt/download", "POST /ISAPI/ContentMgmt/download +auth"),
                recorder.requests);
    }

    @Test
    public void segRecJobReportsProgressAndStopsAtTheCap() throws Exception {
        recorder("stubs/sample-h264.h264", 400);
        // With 5 as the fifth argument the job ends as stopped, with capped set and at least 5
        // written megabytes.
        new SegRecJob().start(URI, "admin", "12345", tmp.getRoot().getPath(), 5, 60, seg);
        List<String> t = types();
        assertTrue(t.toString(), t.contains("progress") && t.contains("chunk"));
        assertEquals("stopped", last().getString("type"));
        assertTrue(last().getBooleanValue("capped"));
        assertTrue(last().getDoubleValue("mb") >= 5);
    }

    @Test
    public void segRecJobStopDuringTheDownloadEndsInStopped() throws Exception {
        recorder("stubs/sample-h264.h264", 400);
        final SegRecJob job = new SegRecJob();
        job.start(URI, "admin", "12345", tmp.getRoot().getPath(), 100, 1, new SegRecJob.Events() {
            @Override public void on(JSONObject ev) {
                // Stopping from inside the first chunk event ends the download early.
                if (ev.getString("type").equals("chunk")) job.stop();
                RecordingJobsTest.this.on(ev);
            }
        });
        assertEquals("stopped", types().get(events.size() - 1));
        // A stop by the caller leaves capped out of the event, unlike the cap in the previous
        // test.
        assertFalse(last().containsKey("capped"));
        // Fewer frames were recorded than the 12000 the whole download holds.
        assertTrue(last().getIntValue("frames") < 400 * 30);
    }

    /**
     * Collects the events of runs whose output the tests do not check.
     */
    private final List<JSONObject> ignored = Collections.synchronizedList(new ArrayList<JSONObject>());

    @Test
    public void segRecJobStartedAgainEndsTheEarlierDownload() throws Exception {
        recorder("stubs/sample-h264.h264", 400);
        SegRecJob job = new SegRecJob();
        job.start(URI, "admin", "12345", tmp.getRoot().getPath(), 100, 1, seg);
        // Starting the same job again ends the first run, whose last event is stopped; the second
        // run reports to ignored.
        job.start(URI, "admin", "12345", tmp.getRoot().getPath(), 100, 60, new SegRecJob.Events() {
            @Override public void on(JSONObject ev) { ignored.add(ev); }
        });
        assertEquals("stopped", types().get(events.size() - 1));
        assertTrue(last().getIntValue("frames") < 400 * 30);
        // Ends the second run, since no terminal check waits for it.
        job.stop();
    }

    @Test
    public void segRecJobErrors() throws Exception {
        recorder("stubs/sample-h264.h264", 1);
        new SegRecJob().start(URI, "admin", "wrong", tmp.getRoot().getPath(), 100, 1, seg);
        assertEquals(Arrays.asList("error"), types());
        // A wrong password ends in a single error event that carries the HTTP status.
        assertEquals("HTTP 401", last().getString("msg"));

        events.clear();
        // ended has already opened, so this run waits on its own latch.
        final CountDownLatch done = new CountDownLatch(1);
        new SegRecJob().start("http://127.0.0.1/x", "admin", "12345", tmp.getRoot().getPath(), 100, 1, new SegRecJob.Events() {
            @Override public void on(JSONObject ev) { events.add(ev); done.countDown(); }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // An http URI ends in this error message.
        assertEquals("playbackURI 无法解析", last().getString("msg"));
    }

    @Test
    public void snapJobWritesAThumbnailFromTheFirstChunk() throws Exception {
        recorder("stubs/sample-h264.h264", 1);
        File out = tmp.getRoot();
        final SnapJob job = new SnapJob();
        // The title "cam 1/a" becomes the file cam_1_a.jpg, with the space and the slash turned
        // into underscores.
        job.start(URI, "admin", "12345", out.getPath(), "cam 1/a", 5, snap);
        assertEquals(Arrays.asList("thumb"), types());
        // Waits for the job to finish before listing the folder.
        assertTrue(Host.waitFor(5000, new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() { return !job.isRunning(); }
        }));
        File jpg = new File(out, "cam_1_a.jpg");
        assertEquals(jpg.getAbsolutePath(), last().getString("path"));
        assertEquals(Arrays.asList("cam_1_a.jpg"), Arrays.asList(out.list()));
        // The default 320x240 frame is written at its own size.
        assertEquals("320x240", size(jpg));
    }

    @Test
    public void snapJobScalesWideFramesTo640() throws Exception {
        recorder("stubs/sample-h264.h264", 1);
        // Sets the grabbed frame size for this test only; finally puts back the 320x240 that the
        // other tests expect.
        Host.FrameGrab.width = 1280;
        Host.FrameGrab.height = 720;
        try {
            new SnapJob().start(URI, "admin", "12345", tmp.getRoot().getPath(), "wide", 5, snap);
            assertEquals(Arrays.asList("thumb"), types());
            // 1280x720 is scaled to 640 wide: 720 × 640 / 1280 = 360.
            assertEquals("640x360", size(new File(last().getString("path"))));
        } finally {
            Host.FrameGrab.width = 320;
            Host.FrameGrab.height = 240;
        }
    }

    @Test
    public void snapJobReusesAThumbnailSkipsAndRejectsAnEmptyUri() throws Exception {
        recorder("stubs/sample-h264.h264", 1);
        File out = tmp.getRoot();
        // A 600-byte kept.jpg already exists for the title "kept".
        Files.write(new File(out, "kept.jpg").toPath(), new byte[600]);
        new SnapJob().start(URI, "admin", "12345", out.getPath(), "kept", 5, snap);
        assertEquals(Arrays.asList("thumb"), types());
        // The existing thumbnail is reported without any request reaching the recorder.
        assertTrue(recorder.requests.isEmpty());

        // A wrong password ends in skip and writes no file.
        assertEquals("skip", runSnap(URI, "wrong").getString("type"));
        assertFalse(new File(out, "other.jpg").exists());
        JSONObject e = runSnap("", "12345");
        assertEquals("error", e.getString("type"));
        assertEquals("缺少 uri（playbackURI）", e.getString("msg"));
    }

    @Test
    public void snapJobStartedAgainLeavesOnlyTheNewThumbnail() throws Exception {
        recorder("stubs/sample-h264.h264", 1);
        File out = tmp.getRoot();
        final SnapJob job = new SnapJob();
        job.start(URI, "admin", "12345", out.getPath(), "first", 5, new SnapJob.Events() {
            @Override public void on(JSONObject ev) { ignored.add(ev); }
        });
        job.start(URI, "admin", "12345", out.getPath(), "second", 5, snap);
        assertEquals(Arrays.asList("thumb"), types());
        assertTrue(Host.waitFor(5000, new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() { return !job.isRunning(); }
        }));
        assertEquals(Arrays.asList("second.jpg"), Arrays.asList(out.list()));
    }

    /**
     * Runs a SnapJob for the title "other", waits up to 20 seconds for its first event, and
     * returns the event that is held at that point.
     */
    private JSONObject runSnap(String uri, String pass) throws Exception {
        final JSONObject[] got = new JSONObject[1];
        final CountDownLatch done = new CountDownLatch(1);
        new SnapJob().start(uri, "admin", pass, tmp.getRoot().getPath(), "other", 5, new SnapJob.Events() {
            @Override public void on(JSONObject ev) { got[0] = ev; done.countDown(); }
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return got[0];
    }

    /**
     * inJustDecodeBounds reads only the JPEG's dimensions and does not decode the pixels.
     */
    private static String size(File jpg) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(jpg.getPath(), o);
        return o.outWidth + "x" + o.outHeight;
    }
}
