/*
 * Runs the playback PlayerActivity and the RTSP PlayerActivity against a FakeDevice RTSP camera on
 * the loopback and checks what each screen shows. open starts the screen with connection extras,
 * records every text the status view takes into statuses, and shows its TextureView. The tests
 * then poll the status and stats views while the stream connects, plays to its end, is retried,
 * paused and resumed. setUp starts a fresh camera for each test and tearDown closes it; one test
 * swaps it for a camera serving a rebuilt stream.
 */
package com.gartalin.playback;

import static com.gartalin.host.Host.waitFor;
import static com.gartalin.playback.FsControlsTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import com.gartalin.host.Host;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import fake.FakeDevice;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private FakeDevice camera;
    private int port;
    /**
     * Written by the TextWatcher while the test thread polls it, hence synchronized. It is cleared
     * before each step that waits for a fresh status.
     */
    private final List<String> statuses = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        Host.registerDecoders();
        camera = new FakeDevice("127.0.0.1", "admin", "12345", "stubs/sample-h264.h264");
        // Port 0 lets the camera pick a free port; the one returned goes into each screen's
        // Intent.
        port = camera.startRtsp(0);
    }

    @After
    public void tearDown() { camera.close(); }

    @Test
    public void playbackScreenPlaysToTheEndAndRetries() throws Exception {
        playsToTheEndAndRetries(com.gartalin.playback.PlayerActivity.class);
    }

    @Test
    public void rtspScreenPlaysToTheEndAndRetries() throws Exception {
        playsToTheEndAndRetries(com.gartalin.rtsp.PlayerActivity.class);
    }

    /**
     * Walks one screen through connecting, playing the sample to its end, a manual retry, a pause
     * and resume, and the back button.
     */
    private void playsToTheEndAndRetries(Class<? extends Activity> screen) throws Exception {
        ActivityController<? extends Activity> c = open(screen, "12345");
        Activity a = c.get();
        // By now the status shows the connecting text with the host filled in, and it is looked up
        // by that text.
        final TextView status = find(a.getWindow().getDecorView(), "正在连接 127.0.0.1…");
        final TextView stats = statsOf(a);
        // The first picture hides the status and puts the sample's 320x240 size into the stats
        // line.
        assertTrue(waitFor(8000, new Callable<Boolean>() { public Boolean call() {
            return status.getVisibility() == View.GONE && stats.getText().toString().contains("320x240");
        }}));
        assertTrue(statuses.contains("已连接，等待画面…"));
        assertTrue(waitFor(8000, new Callable<Boolean>() { public Boolean call() {
            // These are the stats once the 30-frame sample has played: 3 key frames, none lost,
            // and a second line with a non-zero decode count. (?s) lets .* run across the line
            // break.
            return stats.getText().toString().matches("(?s)帧 30  关键 3  \\d+fps  320x240  RTP \\d+  丢 0.*\n解码 [1-9].*");
        }}));
        final TextView retry = find(a.getWindow().getDecorView(), "重试");
        // When the stream ends the status starts with the disconnect text and a blank line, and
        // the retry button shows.
        assertTrue(waitFor(8000, new Callable<Boolean>() { public Boolean call() {
            return status.getText().toString().startsWith("连接已断开\n\n") && retry.getVisibility() == View.VISIBLE;
        }}));
        // Some reason text must follow the blank line.
        assertTrue(status.getText().toString().length() > "连接已断开\n\n".length());

        // Cleared so that only statuses set after the retry can satisfy the next wait.
        statuses.clear();
        retry.performClick();
        assertTrue(waitFor(8000, new Callable<Boolean>() { public Boolean call() {
            return statuses.contains("已连接，等待画面…");
        }}));
        // The manual retry is also written to the crash log file.
        String log = new String(Files.readAllBytes(new File(CrashLog.path()).toPath()), "UTF-8");
        assertTrue(log, log.contains("手动重试"));

        // Pausing must send TEARDOWN to the camera, and resuming connects again.
        c.pause();
        assertTrue(waitFor(3000, new Callable<Boolean>() { public Boolean call() {
            return camera.requests.get(camera.requests.size() - 1).startsWith("TEARDOWN");
        }}));
        statuses.clear();
        c.resume();
        assertTrue(waitFor(8000, new Callable<Boolean>() { public Boolean call() {
            return statuses.contains("已连接，等待画面…");
        }}));
        find(a.getWindow().getDecorView(), "‹ 返回").performClick();
        // The back button finishes the screen.
        assertTrue(a.isFinishing());
    }

    @Test
    public void aStreamJoinedBetweenKeyFramesHidesTheStatusOnBothScreens() throws Exception {
        // Rebuilds the sample from a subset of its NALs so that the stream a screen joins does not
        // begin with a key frame.
        List<byte[]> nals = FakeDevice.nals(Files.readAllBytes(new File("stubs/sample-h264.h264").toPath()));
        java.io.ByteArrayOutputStream joined = new java.io.ByteArrayOutputStream();
        List<byte[]> kept = new ArrayList<>(nals.subList(4, nals.size()));
        kept.add(0, nals.get(2));   // the SEI, then P frames up to the next key frame's SPS
        // Each kept NAL gets a 4-byte start code again.
        for (byte[] nal : kept) { joined.write(new byte[]{0, 0, 0, 1}); joined.write(nal); }
        File sample = File.createTempFile("joined", ".h264");
        Files.write(sample.toPath(), joined.toByteArray());
        // The camera from setUp is replaced by one that serves the rebuilt file.
        camera.close();
        camera = new FakeDevice("127.0.0.1", "admin", "12345", sample.getPath());
        port = camera.startRtsp(0);
        for (Class<? extends Activity> screen : Arrays.asList(com.gartalin.playback.PlayerActivity.class,
                com.gartalin.rtsp.PlayerActivity.class)) {
            Activity a = open(screen, "12345").get();
            final TextView status = find(a.getWindow().getDecorView(), "正在连接 127.0.0.1…");
            final TextView stats = statsOf(a);
            assertTrue(waitFor(8000, new Callable<Boolean>() { public Boolean call() {
                // Each screen must still decode at least one frame, and its status must be hidden
                // once that happens.
                return stats.getText().toString().matches("(?s).*\n解码 [1-9].*");
            }}));
            assertEquals(View.GONE, status.getVisibility());
        }
        sample.delete();
    }

    @Test
    public void aWrongPasswordShowsTheReasonAndRetry() throws Exception {
        Activity a = open(com.gartalin.rtsp.PlayerActivity.class, "wrong").get();
        final TextView status = find(a.getWindow().getDecorView(), "正在连接 127.0.0.1…");
        assertTrue(waitFor(8000, new Callable<Boolean>() { public Boolean call() {
            // A DESCRIBE answered with 401 shows as a failure that names the request, and the
            // status code appears further down the text.
            return status.getText().toString().startsWith("连接失败：\nDESCRIBE rtsp://127.0.0.1:");
        }}));
        assertTrue(status.getText().toString().contains("401 Unauthorized"));
        assertEquals(View.VISIBLE, find(a.getWindow().getDecorView(), "重试").getVisibility());
    }

    /**
     * Builds and sets up the screen with host, port, credentials, channel 103 and a title, then
     * watches its status view and shows its TextureView.
     */
    private ActivityController<? extends Activity> open(Class<? extends Activity> screen, String pass) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("host", "127.0.0.1").putExtra("port", port).putExtra("user", "admin")
                .putExtra("pass", pass).putExtra("channel", 103).putExtra("title", "Gate");
        ActivityController<? extends Activity> c = Robolectric.buildActivity(screen, i).setup();
        View root = c.get().getWindow().getDecorView();
        // Right after setup the status still holds its initial text, which is how it is found
        // here.
        TextView status = find(root, "正在连接…");
        status.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int n) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int n) {}
            @Override public void afterTextChanged(Editable s) { statuses.add(s.toString()); }
        });
        // This call comes after the watcher is attached, so statuses set once the view is shown
        // are recorded.
        Host.showTexture(Host.find(root, TextureView.class), 1280, 720);
        return c;
    }

    /** The stats line: the last TextView the screen adds. */
    private static TextView statsOf(Activity a) {
        android.widget.FrameLayout root = (android.widget.FrameLayout)
                ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        // Depends on the stats line being the last child of the content root's FrameLayout.
        return (TextView) root.getChildAt(root.getChildCount() - 1);
    }
}
