package com.gartalin.playback;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Decodes H.264 / H.265 Annex-B frames with MediaCodec straight onto a Surface.
 * Hardware decoders are tried first, then software ones, then the system default;
 * each with and without codec-specific data. Frames are queued with a fixed
 * 30 fps PTS cadence.
 */
public class H264Decoder {
    private static final String TAG = "H264Decoder";
    /**
     * Presentation times advance by this much per queued frame whatever the real source timing is;
     * integer division gives 33333 us, so frame 30 gets PTS 999990 rather than exactly one second.
     */
    private static final long FRAME_US = 1_000_000L / 30;        // fixed ~33ms src cadence

    public interface ErrorSink { void onError(String msg); }

    public final boolean h265;
    private final Surface surface;
    private final ErrorSink errSink;
    private final AtomicBoolean running = new AtomicBoolean(false);
    // Bounded queue: on overflow the backlog is cleared (latest-wins).
    private final LinkedBlockingQueue<Frame> queue = new LinkedBlockingQueue<>(48);

    private MediaCodec codec;
    private Thread worker;

    private byte[] sps, pps, vps;            // parameter sets (when available)
    public int width = 704, height = 576;
    private long frameIndex;
    /**
     * Set by feed() or the worker on overflow or resync and cleared by feed() on the next key
     * frame, so it is volatile; the worker keeps its own sawKey check as well.
     */
    private volatile boolean needKey;        // drop non-IDR until we see an IDR
    /** Set by start(): which decoder actually came up. */
    public String codecName;
    /** Whether the decoder was started with csd config (vs derived from stream). */
    public boolean usedCsd;
    /** Cumulative diagnostics since start. */
    public volatile long decoded, dropped, resyncs, errors, truncated;
    public volatile boolean started;
    /** Average time (ms) frames waited in the queue, over the last 30 handled frames. */
    public volatile long avgQueueMs;
    /** All attempted decoders + exception summaries, so failures are debuggable. */
    public final StringBuilder attempts = new StringBuilder();

    private static String mime(boolean h265) { return h265 ? "video/hevc" : "video/avc"; }

    public H264Decoder(Surface surface, ErrorSink errSink, boolean h265) {
        this.surface = surface;
        this.errSink = errSink;
        this.h265 = h265;
    }

    /** Convenience constructor defaulting to H.264. */
    public H264Decoder(Surface surface, ErrorSink errSink) {
        this(surface, errSink, false);
    }

    /** Optional SPS/PPS to set as codec-specific data at start. */
    public void setParamSets(byte[] sps, byte[] pps) {
        this.sps = sps;
        this.pps = pps;
    }

    /** Optional VPS (H.265) to include in csd-0. */
    public void setVps(byte[] vps) {
        this.vps = vps;
    }

    public void setSize(int w, int h) {
        // Non-positive sizes are ignored so the 704x576 default or the last valid size stays in
        // use; it only affects codecs started afterwards.
        if (w > 0 && h > 0) { width = w; height = h; }
    }

    /**
     * Enumerate decoders supporting the codec, hardware codecs first.
     * The list may be empty; start() still tries the system default.
     */
    private static List<String> listDecoders(boolean h265) {
        List<String> hw = new ArrayList<>();
        List<String> sw = new ArrayList<>();
        long t0 = System.currentTimeMillis();
        String mime = mime(h265);
        try {
            int n = MediaCodecList.getCodecCount();
            for (int i = 0; i < n; i++) addIfSupported(MediaCodecList.getCodecInfoAt(i), mime, hw, sw);
        } catch (Throwable t) { crashLogSafe("枚举解码器失败: " + t); }
        long elapsed = System.currentTimeMillis() - t0;
        // Hardware names come first so start() tries them before software ones; each group keeps
        // enumeration order.
        List<String> out = new ArrayList<>(hw); out.addAll(sw);
        CrashLog.w(TAG, (h265 ? "H.265" : "H.264") + " 解码器枚举耗时 " + elapsed + "ms: 硬解=" + hw + " 软解=" + sw);
        // Enumeration runs on the start() path, so a slow scan here delays the first frame.
        if (elapsed > 300) CrashLog.w(TAG, "警告：枚举耗时过长，可能影响首帧速度");
        return out;
    }

    /** Add a supporting, non-encoder codec entry if it is not already present. */
    private static void addIfSupported(MediaCodecInfo info, String mime, List<String> hw, List<String> sw) {
        if (info == null || info.isEncoder()) return;
        boolean supported = false;
        String[] types = info.getSupportedTypes();
        if (types == null) return;
        for (String t : types) if (t != null && t.equalsIgnoreCase(mime)) { supported = true; break; }
        if (!supported) return;
        String name = info.getName(); if (name == null) return;
        // The duplicate check is per group; a name that appears in both groups would be kept in
        // both.
        List<String> target = isHardware(info, name) ? hw : sw;
        if (!target.contains(name)) target.add(name);
    }

    /** Best-effort diagnostic log helper; must never make decoder setup fail. */
    private static void crashLogSafe(String message) {
        try { CrashLog.w(TAG, message); } catch (Throwable ignored) {}
        Log.w(TAG, message);
    }

    /** Heuristic hardware flag; API 29+ has an exact isHardwareAccelerated(). */
    private static boolean isHardware(MediaCodecInfo info, String name) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                // On API 29+ the platform flag is authoritative; the reflective and name-based
                // checks only run if this call throws.
                return info.isHardwareAccelerated();
            } catch (Throwable ignored) {
                // Fall back to the name heuristic below.
            }
        }
        try {
            java.lang.reflect.Method m = MediaCodecInfo.class.getMethod("isHardwareAccelerated");
            Object value = m.invoke(info);
            if (value instanceof Boolean) return (Boolean) value;
        } catch (Throwable ignored) {
            // Fall back to name heuristics.
        }
        String n = name.toLowerCase(Locale.US);
        // Anything not matching a known software prefix or marker counts as hardware, so unknown
        // vendor names are tried early.
        return !n.startsWith("omx.google.") && !n.startsWith("c2.android.")
                && !n.contains("software") && !n.contains("sw.decoder");
    }

    public void start() throws Exception {
        List<String> candidates = listDecoders(h265);
        // A null entry makes tryStart() use createDecoderByType, so the system default is tried
        // even when enumeration returns nothing.
        candidates.add(null);                       // <- always also try the system default
        boolean noneListed = true;
        for (String name : candidates) {
            if (tryStart(name, true)) return;       // with csd
            if (tryStart(name, false)) return;      // without csd (derive from stream)
            // noneListed stays true only when the candidate list held just the null default, which
            // selects the "no decoder reported" hint.
            if (name != null) noneListed = false;
        }
        String codecLabel = h265 ? "H.265" : "H.264";
        String hint = noneListed ? ("（系统未报告任何 " + mime(h265) + "，设备可能不支持）") : "";
        throw new IllegalStateException("没有可用的 " + codecLabel + " 解码器" + hint + "\n" + attempts);
    }

    /** One start attempt; on failure cleans up, appends diagnostics, returns false. */
    private boolean tryStart(String name, boolean withCsd) {
        String label = (name == null ? "系统默认" : name) + (withCsd ? "+csd" : "无csd");
        MediaCodec c = null;
        try {
            MediaFormat format = MediaFormat.createVideoFormat(mime(h265), width, height);
            if (withCsd) {
                if (!h265) {
                    // Without both parameter sets the csd attempt is skipped by returning false
                    // before any codec is created, and start() moves on to the no-csd attempt.
                    if (sps == null || sps.length <= 0) return false;
                    format.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
                    if (pps == null || pps.length <= 0) return false;
                    format.setByteBuffer("csd-1", ByteBuffer.wrap(pps));
                } else if (vps == null || sps == null || pps == null) return false;
                else {
                    // The extra 12 bytes are the three 4-byte start codes that writeNal adds.
                    ByteArrayOutputStream csd0 = new ByteArrayOutputStream(vps.length + sps.length + pps.length + 12);
                    writeNal(csd0, vps); writeNal(csd0, sps); writeNal(csd0, pps);
                    // For H.265 all three parameter sets go into csd-0 as one Annex-B blob; H.264
                    // uses separate csd-0 and csd-1 buffers instead.
                    format.setByteBuffer("csd-0", ByteBuffer.wrap(csd0.toByteArray()));
                }
            }
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            // 2 << 20 is 2 MiB for 720p and above, otherwise 1 << 20 is 1 MiB; a frame larger than
            // the buffer the codec hands out is dropped in loop().
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, width >= 1280 || height >= 720 ? 2 << 20 : 1 << 20);
            c = name == null ? MediaCodec.createDecoderByType(mime(h265))
                             : MediaCodec.createByCodecName(name);
            c.configure(format, surface, null, 0);
            c.start();
            // Fields are set only after configure() and start() succeed, so a failed attempt
            // leaves no half-started codec behind.
            codec = c;
            codecName = label;
            usedCsd = withCsd;
            CrashLog.w(TAG, "解码器已启动: " + label + " " + width + "x" + height);
            CrashLog.w(TAG, CrashLog.fmtSummary(format));
            // running must be true before the worker starts, or loop() would exit at once.
            running.set(true);
            started = true;
            worker = new Thread(new Runnable() { @Override public void run() { loop(); } }, h265 ? "h265-dec" : "h264-dec");
            worker.start();
            return true;
        } catch (Throwable t) {
            String line = label + ": " + t.getClass().getSimpleName() + " " + t.getMessage();
            attempts.append('\n').append(line);
            CrashLog.w(TAG, "启动失败 " + line);
            if (c != null) releaseQuietly(c);
            // The short pause gives a released codec time to free its hardware resources before
            // the next attempt.
            codec = null;
            try { Thread.sleep(120); } catch (InterruptedException ignored) {}
            return false;
        }
    }

    /** Append a NAL unit with a 4-byte start code. */
    private static void writeNal(ByteArrayOutputStream out, byte[] nal) {
        // Parameter sets are stored without start codes, so one is prepended to each.
        out.write(0); out.write(0); out.write(0); out.write(1);
        out.write(nal, 0, nal.length);
    }

    private static void releaseQuietly(MediaCodec c) {
        try { c.stop(); } catch (Throwable ignored) {}
        try { c.release(); } catch (Throwable t) { CrashLog.w(TAG, "release 异常: " + t); }
    }

    /** Feed one frame; waits up to 200 ms for queue space. */
    public void feed(byte[] frame, boolean isKey) {
        if (!running.get()) return;
        if (needKey) {
            // Drop until we can hand the decoder a fresh GOP head for this resync phase.
            if (!isKey) { dropped++; return; }
            needKey = false;
        }
        Frame f = new Frame(frame, isKey);
        boolean ok;
        // This blocks the caller for up to 200 ms before the backlog is treated as overflow.
        try { ok = queue.offer(f, 200, TimeUnit.MILLISECONDS); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
        if (!ok) {
            // Decoder can't keep up: latest-wins, clear backlog and resync on next IDR.
            queue.clear();
            resyncs++;
            dropped++;
            // A key frame that overflowed starts the fresh backlog itself; a non-key frame is
            // discarded and the wait for the next key frame begins.
            if (isKey) { queue.offer(f); } else { needKey = true; }
        }
    }

    private void loop() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean sawKey = false;
        long qmsSum = 0; long qmsCount = 0;
        while (running.get()) {
            Frame f;
            try { f = queue.poll(150, TimeUnit.MILLISECONDS); }
            catch (InterruptedException e) { break; }
            if (!running.get()) break;
            try {
                // Outputs are drained on every wakeup, including the 150 ms poll timeouts, so
                // decoded frames reach the Surface even when no input arrives.
                drainOutputs(info);
                if (f == null) continue;
                // The first frame after start or resync must be a key frame; anything earlier
                // could not be decoded.
                if (!sawKey && !f.key) { dropped++; continue; }
                int in = -1;
                for (int attempt = 0; attempt < 8; attempt++) {
                    in = codec.dequeueInputBuffer(attempt == 0 ? 15_000 : 8_000);
                    if (in >= 0 || !running.get()) break;
                    drainOutputs(info);          // never starve on a full input buffer
                }
                if (in < 0) {
                    // With no input buffer the frame is lost, so the backlog is cleared and
                    // decoding restarts from the next key frame.
                    dropped++; resyncs++; queue.clear(); sawKey = false; needKey = true;
                } else {
                    ByteBuffer buf = obtainInputBuffer(in);
                    if (buf != null && buf.capacity() < f.data.length) {
                        truncated++; dropped++; resyncs++; queue.clear(); sawKey = false; needKey = true;
                        // Hand the input buffer back empty.
                        codec.queueInputBuffer(in, 0, 0, 0, 0);
                    } else if (buf != null) {
                        buf.clear();
                        buf.put(f.data, 0, f.data.length);
                        // frameIndex only advances for frames actually queued, so dropped frames
                        // leave no gap in PTS.
                        long pts = frameIndex * FRAME_US;     // fixed 30fps cadence
                        frameIndex++;
                        int flags = f.key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                        if (f.key) sawKey = true;
                        codec.queueInputBuffer(in, 0, f.data.length, pts, flags);
                    }
                }
                // Queue wait is measured for every polled frame, dropped or not; the average is
                // published once per 30 frames and the sums reset.
                long q = System.currentTimeMillis() - f.enqueueAt;
                qmsSum += q; qmsCount++;
                if (qmsCount >= 30) { avgQueueMs = qmsSum / qmsCount; qmsSum = 0; qmsCount = 0; }
            } catch (IllegalStateException e) {
                // codec was stopped/errored under us. An error while still running is counted and
                // reported, and feed() stops queueing for a decoder that is gone.
                if (running.getAndSet(false)) {
                    errors++;
                    Log.w(TAG, "解码异常: " + e);
                    if (errSink != null) errSink.onError("解码异常: " + e.getMessage());
                }
                break;
            } catch (Throwable t) {
                errors++;
                Log.w(TAG, "解码异常: " + t);
                // Other failures are reported and the loop carries on with the next frame.
                if (errSink != null) errSink.onError("解码异常: " + t.getMessage());
            }
        }
        CrashLog.w(TAG, "解码线程退出，累计 " + decoded + " 帧");
    }

    private void drainOutputs(MediaCodec.BufferInfo info) {
        while (true) {
            int out = codec.dequeueOutputBuffer(info, 0);
            // A timeout of 0 never blocks; negative results, including format and buffer changes,
            // end the drain.
            if (out < 0) break;
            boolean valid = info.size > 0;
            // Passing true renders the buffer to the Surface; empty buffers are released without
            // rendering.
            codec.releaseOutputBuffer(out, valid);
            if (valid) decoded++;
        }
    }

    /** Frames currently queued for decode (grows when the decoder is not keeping up). */
    public int queueDepth() { return queue.size(); }

    private ByteBuffer obtainInputBuffer(int index) { return codec.getInputBuffer(index); }

    /** Stop the decode thread and release the codec (idempotent). */
    public void stop() {
        running.set(false);
        started = false;
        Thread w = worker; worker = null;
        // The join is skipped when stop() runs on the worker itself, which would otherwise wait on
        // its own exit.
        if (w != null && w != Thread.currentThread()) {
            try { w.join(1500); } catch (InterruptedException ignored) {}
            if (w.isAlive()) {
                CrashLog.w(TAG, "解码线程未能及时退出，强制中断（可能卡在 dequeue 里）");
                // Interrupting lets a blocked queue poll return; the codec is stopped and released
                // right after anyway.
                w.interrupt();
            }
        }
        try { if (codec != null) codec.stop(); } catch (Throwable ignored) {}
        try { if (codec != null) codec.release(); } catch (Throwable ignored) {}
        codec = null;
        queue.clear();
        CrashLog.w(TAG, "解码器停止，解 " + decoded + " 帧，丢 " + dropped
                + "，重同步 " + resyncs + "，错误 " + errors);
    }

    /** A frame waiting in the decode queue. */
    private static class Frame {
        final byte[] data; final boolean key; final long enqueueAt;
        Frame(byte[] data, boolean key) {
            this.data = data; this.key = key; this.enqueueAt = System.currentTimeMillis();
        }
    }
}
