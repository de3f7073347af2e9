/*
 * Drives both playback activities, both RtspVideoView variants and the two recording jobs against
 * a live server under Robolectric. It prints listener calls, status text, stats, overlay
 * visibility, job events and the log tail. Connection settings come from system properties with
 * defaults. Host supplies the shadowed surfaces, decoders and frame grabber. waitFor() advances
 * the main looper so that work posted by the views runs while the test thread waits.
 */
package com.gartalin.example;

import static com.gartalin.host.Host.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.gartalin.host.Host;
import com.gartalin.playback.FsControls;
import com.gartalin.playback.Log;
import com.gartalin.playback.SegRecJob;
import com.gartalin.playback.SnapJob;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Opens each job against a running camera or recorder and prints what a user would see. Not one
 * of the tests: run it by name (see README). Settings: -Dhost -Dport -Duser -Dpass -Dchannel -Dpath
 * -Dseconds for playback; -Duri -Duser -Dpass -Dout -DmaxMB -DchunkSec for recordings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.ValidSurfaceView.class, Host.FrameGrab.class})
public class Example {
    private final String host = System.getProperty("host", "127.0.0.1");
    private final int port = Integer.getInteger("port", 8554);
    private final String user = System.getProperty("user", "admin");
    private final String pass = System.getProperty("pass", "12345");
    private final int channel = Integer.getInteger("channel", 103);
    private final String path = System.getProperty("path", "/Streaming/tracks/101?starttime=20260801T000000Z");
    // Multiplying by 1000L makes the product a long; the default of 6 s gives 6000 ms, the wait
    // used for each screen and view.
    private final long ms = Integer.getInteger("seconds", 6) * 1000L;

    @Test
    public void playback() throws Exception {
        // Registers the pass-through decoders before any view asks for one.
        Host.registerDecoders();
        screen(com.gartalin.playback.PlayerActivity.class);
        screen(com.gartalin.rtsp.PlayerActivity.class);

        final com.gartalin.playback.RtspVideoView v = new com.gartalin.playback.RtspVideoView(RuntimeEnvironment.getApplication());
        v.setListener(printer(com.gartalin.playback.RtspVideoView.Listener.class));
        // Creates the SurfaceView's surface at 640 x 360 before play(), as a display would.
        Host.showSurface(Host.find(v, SurfaceView.class), 640, 360);
        System.out.println("\n== playback.RtspVideoView play channel " + channel);
        // Each play call is followed by view(), which waits, prints and then stops playback.
        v.play(host, port, user, pass, channel);
        view(v);
        System.out.println("\n== playback.RtspVideoView playPath " + path);
        v.playPath(host, port, user, pass, path);
        view(v);

        final com.gartalin.rtsp.RtspVideoView r = new com.gartalin.rtsp.RtspVideoView(RuntimeEnvironment.getApplication());
        r.setListener(printer(com.gartalin.rtsp.RtspVideoView.Listener.class));
        Host.showSurface(Host.find(r, SurfaceView.class), 640, 360);
        System.out.println("\n== rtsp.RtspVideoView play channel " + channel);
        r.play(host, port, user, pass, channel);
        view(r);
    }

    @Test
    public void recording() throws Exception {
        String uri = System.getProperty("uri", "rtsp://127.0.0.1/Streaming/tracks/101?starttime=20260801T000000Z");
        String out = System.getProperty("out", "target/recordings");
        int maxMB = Integer.getInteger("maxMB", 100);
        // Uses one latch per job. The recording wait ends at the first terminal event, and the
        // snapshot wait ends at its first event of any kind.
        final CountDownLatch segEnd = new CountDownLatch(1), snapEnd = new CountDownLatch(1);
        System.out.println("\n== SegRecJob " + uri + " -> " + out);
        new SegRecJob().start(uri, user, pass, out, maxMB, Integer.getInteger("chunkSec", 60), new SegRecJob.Events() {
            @Override public void on(JSONObject ev) { System.out.println("event " + ev); if (ended(ev)) segEnd.countDown(); }
        });
        // await returns after 5 minutes even if no terminal event arrived, and the result is not
        // checked.
        segEnd.await(5, TimeUnit.MINUTES);
        System.out.println("\n== SnapJob " + uri + " -> " + out);
        new SnapJob().start(uri, user, pass, out, "thumb", maxMB, new SnapJob.Events() {
            @Override public void on(JSONObject ev) { System.out.println("event " + ev); snapEnd.countDown(); }
        });
        snapEnd.await(1, TimeUnit.MINUTES);
    }

    // Any event type other than chunk or progress counts as the job ending.
    private static boolean ended(JSONObject ev) {
        return !ev.getString("type").equals("chunk") && !ev.getString("type").equals("progress");
    }

    private void screen(Class<? extends Activity> type) throws Exception {
        System.out.println("\n== " + type.getName() + " " + host + ":" + port + " channel " + channel);
        // The extras carry the same settings that the views receive through play().
        Intent i = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("host", host).putExtra("port", port)
                .putExtra("user", user).putExtra("pass", pass).putExtra("channel", channel);
        // setup() takes the activity through create, start and resume so its view tree exists.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(type, i).setup();
        // The status text is the first child of the root's third child, and the stats text is the
        // root's last child; these indexes follow the activity's layout order.
        FrameLayout root = (FrameLayout) ((ViewGroup) c.get().findViewById(android.R.id.content)).getChildAt(0);
        final TextView status = (TextView) ((ViewGroup) root.getChildAt(2)).getChildAt(0);
        final TextView stats = (TextView) root.getChildAt(root.getChildCount() - 1);
        watch("status", status);
        watch("stats", stats);
        Host.showTexture(Host.find(root, TextureView.class), 1280, 720);
        // Stops waiting once the status line is visible and starts with the word RtspClient uses
        // for its connect step, or after ms.
        waitFor(ms, new Callable<Boolean>() { public Boolean call() {
            return status.getVisibility() == View.VISIBLE && status.getText().toString().startsWith("连接");
        }});
        // Tears the activity down before the next screen is opened.
        c.pause().stop().destroy();
    }

    private void view(FrameLayout v) throws Exception {
        // The condition is always false, so this runs the main looper for the full ms.
        waitFor(ms, new Callable<Boolean>() { public Boolean call() { return false; }});
        // Reflection covers both view classes, which share these method and field names but no
        // shown common type.
        Object s = v.getClass().getMethod("stats").invoke(v);
        StringBuilder line = new StringBuilder("stats:");
        for (String f : new String[]{"frames", "keyframes", "width", "height", "decoded", "codec", "playing"}) {
            line.append(' ').append(f).append(' ').append(s.getClass().getField(f).get(s));
        }
        System.out.println(line);
        FsControls controls = Host.find(v, FsControls.class);
        // Entering full screen and then tapping at (5, 5) show whether the overlay appears and how
        // a tap changes it.
        v.getClass().getMethod("setFullscreen", boolean.class).invoke(v, true);
        System.out.println("full screen: controls " + (controls.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        System.out.println("after a tap: controls " + (controls.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        // Child 0 is the back button, the first view FsControls adds, so this fires onBack through
        // the view's callback.
        controls.getChildAt(0).performClick();
        v.getClass().getMethod("setFullscreen", boolean.class).invoke(v, false);
        v.getClass().getMethod("stopPlay").invoke(v);
        // The last four lines of Log's buffer show the final steps of the session.
        System.out.println("log tail:\n" + Log.tail(4));
    }

    private static void watch(final String name, final TextView tv) {
        tv.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int n) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int n) {}
            // Prints each change, so every status and stats update appears in the output.
            @Override public void afterTextChanged(Editable s) { System.out.println(name + ": " + s); }
        });
    }

    private static <T> T printer(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
            @Override public Object invoke(Object proxy, Method m, Object[] args) {
                // onStats calls are left out, while every other listener call prints its name and
                // arguments.
                if (!m.getName().equals("onStats")) System.out.println("listener " + m.getName() + " " + Arrays.toString(args));
                return null;
            }
        }));
    }
}
