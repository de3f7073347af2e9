/*
 * Runs one RTSP session at a time, with each start() getting a fresh generation number. Every
 * callback captured for a session drops its work once gen no longer matches that number. The
 * connection client and the decoder are published and taken back under the player's own monitor,
 * so start-up on the network thread and stop() on the caller's thread hand them over without
 * losing either. snapshot() reads the assembler's and decoder's counters and turns them into
 * per-second rates.
 */
package com.gartalin.playback;

import android.view.Surface;

/**
 * RTSP 视频播放器。
 *
 * 网络线程（wmt-rtsp-net）：通过 RtspClient 连设备，收到的每个 RTP 包立刻交给 H264Assembler.feed()。
 *
 * 组装器解析出分辨率后才创建并启动解码器。
 *
 * stop()：gen++ 让旧线程的回调不再生效，然后在后台线程里停 codec、关 RtspClient、等网络线程结束。
 * 任何一步异常都吞掉。
 */
public class RtspPlayer {

    /**
     * onStatus, onTrace and onFirstFrame are invoked on the network thread; onStatus may also
     * arrive from the decoder's error sink.
     */
    public interface Sink {
        void onStatus(String msg, boolean err);
        void onFirstFrame(long elapsedMs);
        void onStats(Stats s);
        /** 握手调试钩子，透传给 RtspClient.Trace。 */
        void onTrace(String step, String detail, boolean err);
    }

    /**
     * Filled only by snapshot(); fields stay zero or empty while the assembler or decoder has not
     * been created yet.
     */
    public static class Stats {
        public long frames;
        public long keyframes;
        public long decoded;
        public long dropped;
        public long resyncs;
        public long truncated;
        public long errors;
        public long rtp;
        public long lost;
        public long firstFrameMs;
        public int  queue;
        /**
         * Assembled frames per second, measured over the interval since the previous snapshot or,
         * for the first one, since start.
         */
        public int  fps;
        public int  decFps;   // 解码帧率（= decoded 的瞬时差）
        public int  width;
        public int  height;
        public String codec = "";   // 实际选中的解码器名
        public boolean csd;         // 是否用 SPS/PPS 预填的 codec-specific-data
        public boolean playing;
    }

    // 入参两种模式：按通道号 或 按路径，二选一，path 非空就按路径连接，channel 被忽略。
    private final String host; private final int port; private final String user; private final String pass;
    private final int channel; private final String path; private final Sink sink;
    private final Object decLock = new Object();
    private volatile H264Decoder dec;
    private volatile H264Assembler asm;
    private volatile RtspClient rtsp;
    private volatile boolean running;
    /**
     * Bumped by every start() and stop(). A session compares its captured value against this to
     * tell whether it is still current.
     */
    private volatile int gen;
    private Thread net;
    /**
     * firstFrameAt is written on the network thread and read by snapshot(); 0 means no frame has
     * arrived yet.
     */
    private long startedAt; private volatile long firstFrameAt;

    /**
     * Rate baselines for snapshot(); lastSnapAt of 0 means there is no baseline yet.
     */
    private long lastFrames; private long lastDecoded; private long lastSnapAt;

    public RtspPlayer(String host, int port, String user, String pass, int channel, Sink sink) {
        this.host = host; this.port = port; this.user = user; this.pass = pass;
        this.channel = channel; this.path = null; this.sink = sink;
    }

    // playbackPath 非空就按路径连接
    public RtspPlayer(String host, int port, String user, String pass,
                      String playbackPath, Sink sink) {
        this.host = host; this.port = port; this.user = user; this.pass = pass;
        this.channel = 0; this.path = playbackPath; this.sink = sink;
    }

    /**
     * Set by start() and cleared only by stop(), so it stays true after the connection ends on its
     * own.
     */
    public boolean isRunning() { return running; }

    public void start(final Surface surface) {
        // A null surface is ignored without stopping the current session.
        if (surface == null) return;
        // stop() bumps gen and releases the old session first. With gen at 4, stop() makes it 5
        // and this session then takes 6.
        stop();
        final int g = ++gen;
        running = true; startedAt = System.currentTimeMillis(); firstFrameAt = 0;
        // The last session's assembler and rate baseline go, so snapshot() starts afresh.
        asm = null; lastSnapAt = 0;
        net = new Thread(new Runnable() { @Override public void run() { netLoop(g, surface); } }, "wmt-rtsp-net");
        net.start();
    }

    /**
     * Runs on the wmt-rtsp-net thread for the whole session. It returns when connect() ends or
     * throws.
     */
    private void netLoop(final int g, final Surface surface) {
        try {
            RtspClient cli = (path != null && path.length() > 0)
                    ? new RtspClient(host, port, user, pass, path)
                    : new RtspClient(host, port, user, pass, channel);
            // Stored under the lock stop() takes it under, and only while this generation is
            // current, so a stop() that came first is not missed.
            synchronized (this) { if (g != gen) return; rtsp = cli; }
            cli.setTrace(new RtspClient.Trace() {
                @Override public void onStep(String step, String detail, boolean err) {
                    if (sink != null) sink.onTrace(step, detail, err);
                }
            });

            // 解码器延迟创建：等组装器解析出分辨率再启动。
            final H264Assembler[] asmHolder = new H264Assembler[1];
            final H264Assembler.FrameSink fs = new H264Assembler.FrameSink() {
                @Override public void onFrame(byte[] annexB, boolean key) {
                    // Frames from a stopped session are discarded.
                    if (g != gen) return;
                    if (firstFrameAt == 0) {
                        firstFrameAt = System.currentTimeMillis();
                        if (sink != null) sink.onFirstFrame(firstFrameAt - startedAt);
                    }
                    // dec is read once into a local. Frames that arrive before the decoder exists
                    // are dropped, not queued.
                    H264Decoder d = dec;
                    if (d != null) d.feed(annexB, key);
                }
            };
            // 组装器在首个 RTP 包到达时按会话 codec 创建。
            final RtspClient.RtpSink rs = new RtspClient.RtpSink() {
                @Override public void onRtp(int channel, byte[] rtp, int rtpLen) {
                    // This parameter shadows the channel field. Only interleaved channel 0 is fed
                    // to the assembler.
                    if (channel != 0) return;
                    if (g != gen) return;
                    H264Assembler a = asmHolder[0];
                    // The assembler is created on the first packet, after the handshake has set
                    // cli.codec.
                    if (a == null) {
                        // 按会话 codec 选 H.264/H.265 解包器。
                        boolean h265 = "H265".equalsIgnoreCase(cli.codec);
                        a = new H264Assembler(fs, h265);
                        asmHolder[0] = a;
                        asm = a;
                        CrashLog.w("RtspPlayer",
                                "码流编码 " + cli.codec + "，组装器按 " + (h265 ? "H.265" : "H.264") + " 解包");
                    }
                    a.feed(rtp, 0, rtpLen);
                    H264Decoder d0 = dec;
                    // Retried on every packet until a decoder is published, once the assembler has
                    // parsed a width from the parameter sets.
                    if (d0 == null && a.width > 0 && g == gen) startDecoder(g, surface, a);
                }
            };
            if (sink != null) sink.onStatus("正在连接 " + host + "…", false);
            cli.connect(rs);   // 内部阻塞循环，直到连接结束
            // After stop(), gen has moved on, so the disconnect caused by closing the client is
            // not reported as an error.
            if (g == gen && sink != null) sink.onStatus("连接已断开", true);
        } catch (Throwable t) {
            CrashLog.w("RtspPlayer", "连接失败: " + t);
            // Failures of a session that was already stopped are only logged.
            if (g == gen && sink != null) {
                String m = t.getMessage();
                // 让用户看到真实原因。
                sink.onTrace("失败",
                        m == null ? t.getClass().getSimpleName() : m, true);
                sink.onStatus("连接失败：" + (m == null ? t.getClass().getSimpleName() : m), true);
            }
        }
    }

    /**
     * decLock makes the null check and creation one step, so at most one decoder per generation
     * reaches start().
     */
    private void startDecoder(final int g, final Surface surface, final H264Assembler asm0) {
        synchronized (decLock) {
            if (dec != null || g != gen) return;
            // 解码器按码流真实 codec（h265 标志）创建。
            final H264Decoder d = new H264Decoder(surface,
                    new H264Decoder.ErrorSink() {
                        @Override public void onError(String msg) {
                            if (sink != null) sink.onStatus(msg, true);
                        }
                    }, asm0.h265);
            // Size and parameter sets must be set before start(), because start() configures the
            // codec from them.
            d.setSize(asm0.width, asm0.height);
            // H.265 还需要预填 VPS
            if (asm0.h265) d.setVps(asm0.getVps());
            d.setParamSets(asm0.getSps(), asm0.getPps());
            try {
                d.start();
                // dec is published only after start() succeeds. If start fails, dec stays null,
                // and the next RTP packet tries startDecoder again. A stop() during start() finds
                // no decoder, so this one is stopped here instead of published.
                boolean current;
                synchronized (this) { current = g == gen; if (current) dec = d; }
                if (!current) { d.stop(); return; }
                CrashLog.w("RtspPlayer",
                        "解码器启动成功 " + d.codecName + " " + asm0.width + "x" + asm0.height);
                if (sink != null) sink.onStatus("已连接，等待画面…", false);
            } catch (Throwable t) {
                CrashLog.w("RtspPlayer", "解码器启动失败: " + t.getMessage());
                if (sink != null) sink.onStatus("解码失败：" + t.getMessage(), true);
            }
        }
    }

    /**
     * May be called from any thread; the slow release work happens on a separate daemon thread.
     */
    public void stop() {
        final int g = ++gen;
        boolean wasRunning = running;
        running = false;
        final H264Decoder d; final RtspClient cli;
        // Taken under the same monitor that netLoop and startDecoder publish under, so a client or
        // decoder is either taken here or stopped by its owner.
        synchronized (this) { d = dec; dec = null; cli = rtsp; rtsp = null; }
        final Thread n = net; net = null;
        // Calling this repeatedly is cheap: after the first call, nothing is left to release.
        if (d == null && cli == null && n == null) {
            // 没有需要释放的资源，不开子线程。
            if (wasRunning) CrashLog.w("RtspPlayer", "stop 时已无资源，gen=" + g);
            return;
        }
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                // The decoder is stopped before the client is closed. Each step's exceptions are
                // swallowed so the remaining steps still run.
                if (d != null) { try { d.stop(); } catch (Throwable x) {} }
                if (cli != null) { try { cli.close(); } catch (Throwable x) {} }
                // When stop() is reached from the network thread itself, for example through a
                // sink callback, it must not wait on its own thread.
                if (n != null && n != Thread.currentThread()) {
                    // The wait is capped at 600 ms; the daemon flag keeps this helper from holding
                    // the process open.
                    try { n.join(600); } catch (InterruptedException x) {}
                }
            }
        }, "wmt-rtsp-stop");
        t.setDaemon(true); t.start();
    }

    /**
     * The method is not synchronized and updates the rate baselines on each call, so it is meant
     * to be polled from a single thread.
     */
    public Stats snapshot() {
        Stats s = new Stats();
        H264Assembler a = asm;
        if (a != null) {
            s.frames = a.frames; s.keyframes = a.keyframes;
            s.rtp = a.rtpCount; s.lost = a.lost;
            s.width = a.width; s.height = a.height;
        }
        H264Decoder d = dec;
        if (d != null) {
            s.decoded = d.decoded; s.dropped = d.dropped;
            s.resyncs = d.resyncs; s.truncated = d.truncated;
            s.errors = d.errors;
            s.queue = d.queueDepth();
            s.codec = d.codecName == null ? "" : d.codecName;
            s.csd = d.usedCsd;
        }
        long now = System.currentTimeMillis();
        // Example: 150 frames at the last snapshot, 180 now, 1000 ms later gives (30 * 1000) /
        // 1000 = 30 fps. Gaps under 200 ms fall back to the average since start.
        if (lastSnapAt > 0 && now - lastSnapAt >= 200) {
            s.fps = (int)((s.frames  - lastFrames)  * 1000 / (now - lastSnapAt));
            s.decFps = (int)((s.decoded - lastDecoded) * 1000 / (now - lastSnapAt));
        } else {
            long el = now - startedAt;
            // Guards against division by zero when el is 0.
            s.fps = el > 0 ? (int)(s.frames * 1000 / el) : 0;
            s.decFps = el > 0 ? (int)(s.decoded * 1000 / el) : 0;
        }
        lastSnapAt = now; lastFrames = s.frames; lastDecoded = s.decoded;
        // 0 until the first frame has arrived.
        s.firstFrameMs = firstFrameAt > 0 ? firstFrameAt - startedAt : 0;
        s.playing = running;
        return s;
    }
}
