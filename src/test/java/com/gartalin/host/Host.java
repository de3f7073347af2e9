package com.gartalin.host;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part under Robolectric, for tests and the example only: what a device's display,
 * hardware decoder and frame grabber would do.
 */
public final class Host {
    /** The mime of each decoder that was configured, in order. */
    public static final List<String> configuredDecoders = Collections.synchronizedList(new ArrayList<String>());

    private Host() {}

    /** Pass-through decoders for H.264 and H.265 with 1 MiB buffers (Robolectric's default has 512 bytes). */
    public static void registerDecoders() {
        // Clears the record so each run lists only its own configurations.
        configuredDecoders.clear();
        for (final String mime : new String[]{"video/avc", "video/hevc"}) {
            // 1 << 20 = 1,048,576 bytes for both input and output buffers.
            ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20,
                    new ShadowMediaCodec.CodecConfig.Codec() {
                        // Copies input to output unchanged, so the output holds the same bytes
                        // that were fed in.
                        @Override public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer out) { out.put(in); }
                        @Override public void onConfigured(android.media.MediaFormat f, Surface s,
                                                           android.media.MediaCrypto c, int flags) {
                            // Uses this iteration's mime, so each decoder records the type it was
                            // registered for.
                            configuredDecoders.add(mime);
                        }
                    }));
        }
    }

    /** Gives the TextureView a SurfaceTexture and makes the listener call a real display makes. */
    public static void showTexture(TextureView tv, int w, int h) {
        SurfaceTexture st = new SurfaceTexture(0);
        tv.setSurfaceTexture(st);
        // Calls the view's listener directly; one must already be set, or this throws
        // NullPointerException.
        tv.getSurfaceTextureListener().onSurfaceTextureAvailable(st, w, h);
    }

    /** Creates the SurfaceView's surface at the given size (needs {@link ValidSurfaceView}). */
    public static void showSurface(SurfaceView sv, int w, int h) {
        // Throws ClassCastException unless ValidSurfaceView shadows this SurfaceView.
        ValidSurfaceView.Holder holder = (ValidSurfaceView.Holder) sv.getHolder();
        // Iterates over a copy, so a callback that adds or removes callbacks does not break the
        // loop.
        for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) cb.surfaceCreated(holder);
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, w, h);
    }

    /** SurfaceView whose holder hands out a valid Surface. */
    @Implements(SurfaceView.class)
    public static class ValidSurfaceView extends ShadowSurfaceView {
        private final Holder holder = new Holder();

        @Implementation @Override protected SurfaceHolder getHolder() { return holder; }

        public static class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
            /**
             * One Surface per holder, the same one on every getSurface().
             */
            private final Surface surface = new Surface(new SurfaceTexture(0));
            @Override public Surface getSurface() { return surface; }
        }
    }

    /** Frame grab: a plain Bitmap of {@link #width} x {@link #height} for any file that exists. */
    @Implements(MediaMetadataRetriever.class)
    public static class FrameGrab {
        /**
         * Static: one size for every grab in the run, so set it before grabbing.
         */
        public static int width = 320, height = 240;
        private String path;

        @Implementation protected void setDataSource(String path) { this.path = path; }

        @Implementation protected Bitmap getFrameAtTime(long timeUs, int option) {
            // Time and option are ignored, so every time gives the same blank frame; null without
            // a path or for a missing file.
            return path != null && new File(path).isFile() ? Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888) : null;
        }

        @Implementation protected void release() {}
    }

    /** Runs the main looper until the condition holds; false after the timeout. */
    public static boolean waitFor(long timeoutMs, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        // A timeout of 0 or less returns false without checking the condition.
        while (System.currentTimeMillis() < end) {
            // Each round advances the looper 100 ms of its own clock; the 30 ms real sleep gives
            // other threads time to post.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) return true;
            Thread.sleep(30);
        }
        return false;
    }

    /** First view of the type in the tree. */
    public static <T extends View> T find(View v, Class<T> type) {
        // Depth first, and the given view itself counts.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }
}
