/*
 * Exercises both RtspVideoView classes and both RtspPlayer classes against a FakeDevice RTSP
 * camera. The views get a surface through Host.showSurface on their SurfaceView, with
 * Host.ValidSurfaceView installed as a shadow. They report to a proxy listener that writes each
 * call except onStats into heard. Besides normal playback, the tests cover the H.265 path, a wrong
 * password, stopping before PLAY or while the decoder is being configured, losing and regaining
 * the surface, and the full-screen controls. Those controls are checked on both views by calling
 * their methods by name.
 */
package com.gartalin.playback;

import static com.gartalin.host.Host.waitFor;
import static com.gartalin.playback.FsControlsTest.find;
import static com.gartalin.playback.FsControlsTest.idle;
import static com.gartalin.playback.FsControlsTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.gartalin.host.Host;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;

import fake.FakeDevice;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ValidSurfaceView.class)
public class RtspVideoViewTest {
    private FakeDevice camera;
    private int port;
    /** What the view's Listener receives, one "method args" line a call. */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() { Host.registerDecoders(); }

    @After
    public void tearDown() { if (camera != null) camera.close(); }

    private void camera(String sample) throws Exception {
        camera = new FakeDevice("127.0.0.1", "admin", "12345", sample);
        port = camera.startRtsp(0);
    }

    @Test
    public void playbackViewPlaysStopsAndReportsToItsListener() throws Exception {
        camera("stubs/sample-h264.h264");
        final RtspVideoView v = new RtspVideoView(RuntimeEnvironment.getApplication());
        v.setListener(listener(RtspVideoView.Listener.class));
        Host.showSurface(Host.find(v, SurfaceView.class), 640, 360);
        v.play("127.0.0.1", port, "admin", "12345", 103);
        assertTrue(waitFor(8000, new Callable<Boolean>() { public Boolean call() {
            // Waits until at least five frames have arrived and at least one has been decoded.
            return v.isPlaying() && v.stats().frames >= 5 && v.stats().decoded > 0;
        }}));
        RtspPlayer.Stats s = v.stats();
        assertEquals(320, s.width);
        assertEquals(240, s.height);
        assertFalse(s.codec.isEmpty());
        assertEquals(320, v.videoWidth());
        // Each onStatus call carries the text and a flag, which is false here and true on the
        // failure in the wrong-password test.
        assertTrue(heard.toString(), heard.contains("onStatus [正在连接 127.0.0.1…, false]"));
        assertTrue(heard.toString(), heard.contains("onStatus [已连接，等待画面…, false]"));
        // onTrace reports each request together with its response line.
        assertTrue(heard.toString(), heard.contains("onTrace [PLAY, RTSP/1.0 200 OK, false]"));
        v.stopPlay();
        assertFalse(v.isPlaying());
        // isPlaying is already false at this point, but the camera sees TEARDOWN later, so its
        // arrival is polled.
        assertTrue(waitFor(3000, new Callable<Boolean>() { public Boolean call() {
            return camera.requests.get(camera.requests.size() - 1).startsWith("TEARDOWN");
        }}));
    }

    @Test
    public void recordedH265PathTakesTheH265AssemblerAndDecoder() throws Exception {
        camera("stubs/sample-h265.hevc");
        final RtspVideoView v = new RtspVideoView(RuntimeEnvironment.getApplication());
        Host.showSurface(Host.find(v, SurfaceView.class), 640, 360);
        // playPath takes a request path instead of a channel; the DESCRIBE must carry that path
        // after the host and port.
        v.playPath("127.0.0.1", port, "admin", "12345", "/Streaming/tracks/101?starttime=20260801T000000Z");
        assertTrue(waitFor(8000, new Callable<Boolean>() { public Boolean call() {
            return v.stats().decoded > 0;
        }}));
        // The H.265 decoder is the only one configured for this stream.
        assertEquals(Arrays.asList("video/hevc"), Host.configuredDecoders);
        assertEquals(320, v.stats().width);
        assertEquals(240, v.stats().height);
        assertTrue(camera.requests.toString(), camera.requests.contains(
                "DESCRIBE rtsp://127.0.0.1:" + port + "/Streaming/tracks/101?starttime=20260801T000000Z +auth"));
        v.stopPlay();
    }

    @Test
    public void aWrongPasswordReachesTheListener() throws Exception {
        camera("stubs/sample-h264.h264");
        RtspVideoView v = new RtspVideoView(RuntimeEnvironment.getApplication());
        v.setListener(listener(RtspVideoView.Listener.class));
        v.play("127.0.0.1", port, "admin", "wrong", 103);
        Host.showSurface(Host.find(v, SurfaceView.class), 640, 360);
        assertTrue(waitFor(8000, new Callable<Boolean>() { public Boolean call() {
            // Matches a failure status that names DESCRIBE, ends in 401, and is flagged true.
            for (String h : heard) if (h.startsWith("onStatus [连接失败：DESCRIBE ") && h.endsWith("401 Unauthorized, true]")) return true;
            return false;
        }}));
    }

    @Test
    public void aStopRightAfterPlayLeavesNoConnectionOpen() throws Exception {
        camera("stubs/sample-h264.h264");
        RtspVideoView v = new RtspVideoView(RuntimeEnvironment.getApplication());
        Host.showSurface(Host.find(v, SurfaceView.class), 640, 360);
        v.play("127.0.0.1", port, "admin", "12345", 103);
        // Stopping immediately must keep the session from ever reaching PLAY; the rtsp view below
        // gets the same check.
        v.stopPlay();
        com.gartalin.rtsp.RtspVideoView w = new com.gartalin.rtsp.RtspVideoView(RuntimeEnvironment.getApplication());
        Host.showSurface(Host.find(w, SurfaceView.class), 640, 360);
        w.play("127.0.0.1", port, "admin", "12345", 103);
        w.stopPlay();
        // Gives any connection still open time to send PLAY before the request log is read.
        Thread.sleep(1500);
        assertFalse(camera.requests.toString(), camera.requests.toString().contains("PLAY"));
    }

    @Test
    public void aStopWhileTheDecoderStartsLeavesNoDecoder() throws Exception {
        camera("stubs/sample-h264.h264");
        Surface surface = new Surface(new SurfaceTexture(0));
        RtspPlayer p = new RtspPlayer("127.0.0.1", port, "admin", "12345", 103, null);
        CountDownLatch go = holdDecoderConfigure();
        p.start(surface);
        assertTrue(configuring.await(8, TimeUnit.SECONDS));
        // Stops the player while configure is blocked, then lets configure go on.
        p.stop();
        go.countDown();
        com.gartalin.rtsp.RtspPlayer q = new com.gartalin.rtsp.RtspPlayer("127.0.0.1", port, "admin", "12345", 103, null);
        go = holdDecoderConfigure();
        q.start(surface);
        assertTrue(configuring.await(8, TimeUnit.SECONDS));
        q.stop();
        go.countDown();
        Thread.sleep(1000);
        // Once the held configure has returned, both stopped players must report an empty codec.
        assertEquals("", p.snapshot().codec + q.snapshot().codec);
    }

    /**
     * Each holdDecoderConfigure call replaces this field, so await it after the matching call.
     */
    private CountDownLatch configuring;

    /** An H.264 decoder whose configure waits for the returned latch; {@link #configuring} opens on the way in. */
    private CountDownLatch holdDecoderConfigure() {
        final CountDownLatch reached = configuring = new CountDownLatch(1), go = new CountDownLatch(1);
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    // Copies input to output unchanged so that frames decode.
                    @Override public void process(ByteBuffer in, ByteBuffer out) { out.put(in); }
                    @Override public void onConfigured(MediaFormat f, Surface s, MediaCrypto c, int flags) {
                        reached.countDown();
                        // Waits at most 5 seconds, so configure goes on even if go is never
                        // opened.
                        try { go.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { throw new RuntimeException(e); }
                    }
                }));
        return go;
    }

    @Test
    public void playbackViewFullScreenControls() throws Exception {
        RtspVideoView v = new RtspVideoView(RuntimeEnvironment.getApplication());
        v.setListener(listener(RtspVideoView.Listener.class));
        fullScreenControls(v);
    }

    @Test
    public void rtspViewPlaysAndHasTheSameControls() throws Exception {
        camera("stubs/sample-h264.h264");
        final com.gartalin.rtsp.RtspVideoView v = new com.gartalin.rtsp.RtspVideoView(RuntimeEnvironment.getApplication());
        v.setListener(listener(com.gartalin.rtsp.RtspVideoView.Listener.class));
        Host.showSurface(Host.find(v, SurfaceView.class), 640, 360);
        v.play("127.0.0.1", port, "admin", "12345", 103);
        assertTrue(waitFor(8000, new Callable<Boolean>() { public Boolean call() {
            return v.isPlaying() && v.stats().decoded > 0 && v.videoWidth() == 320;
        }}));
        // hideNow and then surfaceDestroyed on each callback stop playback. A copy of the callback
        // list is iterated so callbacks can change the list while it runs.
        v.hideNow();
        SurfaceView sv = Host.find(v, SurfaceView.class);
        Host.ValidSurfaceView.Holder holder = (Host.ValidSurfaceView.Holder) sv.getHolder();
        for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) cb.surfaceDestroyed(holder);
        assertFalse(v.isPlaying());
        v.setVisibility(View.VISIBLE);
        // A new surface restarts playback without another play call.
        Host.showSurface(sv, 640, 360);
        assertTrue(waitFor(8000, new Callable<Boolean>() { public Boolean call() {
            return v.isPlaying() && v.stats().decoded > 0;
        }}));
        v.stopPlay();
        assertFalse(v.isPlaying());
        fullScreenControls(v);
    }

    /** The same checks for both views, which share no type: their methods are called by name. */
    private void fullScreenControls(FrameLayout v) throws Exception {
        View controls = Host.find(v, FsControls.class);
        // Entering full screen shows the controls; after idle(5) they are hidden again.
        call(v, "setFullscreen", true);
        assertEquals(View.VISIBLE, controls.getVisibility());
        idle(5);
        assertEquals(View.GONE, controls.getVisibility());
        // A tap at (5,5) with no movement toggles the controls.
        tap(v, 0);
        assertEquals(View.VISIBLE, controls.getVisibility());
        tap(v, 0);
        assertEquals(View.GONE, controls.getVisibility());
        tap(v, 100);   // moved too far: no tap
        assertEquals(View.GONE, controls.getVisibility());

        heard.clear();
        find(v, "‹ 返回").performClick();
        touch(find(v, "▲"), MotionEvent.ACTION_DOWN);
        touch(find(v, "▲"), MotionEvent.ACTION_UP);
        // Back reports null and false. The up arrow reports true on ACTION_DOWN and false on
        // ACTION_UP.
        assertEquals("[onNativeEvent [back, null, false], onNativeEvent [ptz, up, true], onNativeEvent [ptz, up, false]]",
                heard.toString());
        call(v, "setPtzSupport", false);
        // Without PTZ support the arrows' parent is hidden.
        assertEquals(View.GONE, ((View) find(v, "▲").getParent()).getVisibility());

        call(v, "setFullscreen", false);
        assertEquals(View.GONE, controls.getVisibility());
        // Out of full screen the view no longer consumes touches.
        assertFalse(v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0)));

        call(v, "updateRect", 10, 20, 0, 0, false);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
        // A zero width and height become a 1x1 layout placed at the given margins.
        assertEquals("1x1 at 10,20", lp.width + "x" + lp.height + " at " + lp.leftMargin + "," + lp.topMargin);
        call(v, "hideNow");
        assertEquals(View.INVISIBLE, v.getVisibility());
    }

    /**
     * Sends ACTION_DOWN at (5,5), then ACTION_UP 50 ms later moved move pixels to the right.
     */
    private static void tap(View v, int move) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5 + move, 5, 0));
    }

    /**
     * Invokes the first public method with this name and argument count; reflection unboxes the
     * boxed arguments. If no method matches, NoSuchMethodException is thrown.
     */
    private static void call(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) { m.invoke(target, args); return; }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * A dynamic proxy for either Listener interface. Every call returns null, and every call
     * except onStats is logged as the method name followed by its arguments.
     */
    private <T> T listener(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
            @Override public Object invoke(Object proxy, Method m, Object[] args) {
                if (!m.getName().equals("onStats")) heard.add(m.getName() + " " + Arrays.toString(args));
                return null;
            }
        }));
    }
}
