/*
 * Runs one RTSP playback session at a time onto a Surface: start() moves a generation counter on
 * and spawns a network thread that connects an RtspClient. That thread feeds track-0 RTP packets
 * into an assembler created on the first packet, and once the assembler knows a width it starts a
 * hardware decoder that then receives each assembled frame. Every callback captures the generation
 * it was born in and drops its work once stop() or a newer start() has moved `gen` on. The
 * connection and decoder are published and taken under the same monitor, so stop() either finds
 * them or the network thread sees the newer generation and returns or stops its own decoder.
 * stop() tears resources down on a background thread, and snapshot() reads counters from whichever
 * assembler and decoder are current.
 */
package com.gartalin.rtsp;

import android.view.Surface;

import com.gartalin.playback.CrashLog;
import com.gartalin.playback.H264Assembler;
import com.gartalin.playback.H264Decoder;
import com.gartalin.playback.RtspClient;

/**
 * RTSP + 硬解码管线。持有一个 {@link RtspClient}（拉流）+ {@link H264Assembler}（组帧）
 * + {@link H264Decoder}（解码上屏），对外就是给 Surface 起播 / 停播 / 取统计。
 *
 * <p>所有入口接住异常：连接 / 组装 / 解码失败只影响本会话，绝不让异常逃出线程。
 *
 * 线程：网络读包在独立线程。换 Surface 必须整体 stop → 重建连接。
 */
public class RtspPlayer {

    /** 状态回调：给前端 UI 显示（连接中 / 失败 / 播放中 …）。主线程衔接由调用方负责。 */
    public interface Sink {
        void onStatus(String text, boolean error);
        void onFirstFrame(long ms);
        void onStats(Stats s);
        /** 连接分步轨迹：步骤名 + 详情 + 是否失败。用于定位卡在哪一步。 */
        void onTrace(String step, String detail, boolean error);
    }

    /**
     * Plain value holder filled by snapshot(); a fresh instance, with zero counters and an empty
     * codec name, stands for a session that has produced nothing yet.
     */
    public static class Stats {
        public long frames;            // 组装出的帧数
        public long keyframes;
        public long decoded;           // 解码并输出的帧数
        public long dropped;
        public long errors;            // 解码器异常次数
        public long resyncs;
        public long truncated;
        public int fps;                // 组帧帧率（相邻快照差分，间隔不足时取启播起算均值）
        public int decFps;             // 解码输出帧率
        public int queue;              // 解码待处理深度（诊断）
        public int width;
        public int height;
        public boolean csd;
        public String codec = "";      // 解码器名称
        public long firstFrameMs;
        public boolean playing;
        public long lost;              // RTP 跳号数（丢包，调试用）
        public long rtp;               // RTP 报文总数（调试用）
    }

    private final String host, user, pass;
    private final int port, channel;
    private final Sink sink;

    private final Object decLock = new Object();
    private volatile int gen = 0;           // 会话代数：每次 start/stop 自增；回调据此丢弃旧会话数据
    private volatile H264Decoder dec;       // onFrame 先取本地快照再判空，停后丢帧
    private volatile H264Assembler asm;
    private volatile RtspClient rtsp;
    /**
     * Cleared by stop() before any teardown, so snapshot() and isRunning() report not playing at
     * once.
     */
    private volatile boolean running;

    /**
     * Handed to the reaper thread in stop(), which waits a bounded time for it to end.
     */
    private Thread net;
    private long startedAt;
    private volatile long firstFrameAt;
    private long lastSnapAt;            // 上次 snapshot 的时间，作 fps 时间窗基准
    /**
     * Counts from the previous snapshot(), subtracted to get per-interval rates.
     */
    private long lastFrames, lastDecoded;

    public RtspPlayer(String host, int port, String user, String pass, int channel, Sink sink) {
        this.host = host; this.port = port; this.user = user; this.pass = pass;
        this.channel = channel; this.sink = sink;
    }

    public boolean isRunning() { return running; }

    /** 开始播放到给定 Surface。已在播则先停再起（不同 Surface 必须换连接）。 */
    public void start(final Surface surface) {
        if (surface == null) return;
        stop();
        final int g = ++gen;               // 本会话代数，仅本次 start 派生的组装器/回调认它
        running = true;
        startedAt = System.currentTimeMillis();
        firstFrameAt = 0;
        // The last session's assembler and rate baseline go, so snapshot() starts afresh.
        asm = null; lastSnapAt = 0;

        // The thread carries the generation and surface captured here; the surface is used only
        // when the decoder is started.
        net = new Thread(new Runnable() { public void run() { netLoop(g, surface); } }, "wmt-rtsp-net");
        net.start();
    }

    private void netLoop(final int g, final Surface surface) {
        try {
            // Built on the network thread, so a failing constructor lands in the catch below
            // instead of reaching the caller of start().
            final RtspClient client = new RtspClient(host, port, user, pass, channel);
            // Stored under the lock stop() takes it under, and only while this generation is
            // current, so a stop() that came first is not missed.
            synchronized (this) { if (g != gen) return; rtsp = client; }
            client.setTrace(new RtspClient.Trace() {
                @Override public void onStep(String name, String detail, boolean error) {
                    if (sink != null) sink.onTrace(name, detail, error);
                }
            });

            // A one-element array lets the anonymous RTP callback create the assembler on the
            // first track-0 packet, when client.codec is read, and keep it for later packets.
            final H264Assembler[] holder = new H264Assembler[1];
            final H264Assembler.FrameSink frameSink = new H264Assembler.FrameSink() {
                @Override public void onFrame(byte[] annexB, boolean key) {
                    if (g != gen) return;   // 旧会话迟到帧，直接丢
                    // Time to first frame is measured from start(): started at 1000 ms and first
                    // frame at 1850 ms gives onFirstFrame(850).
                    if (firstFrameAt == 0) {
                        firstFrameAt = System.currentTimeMillis();
                        if (sink != null) sink.onFirstFrame(firstFrameAt - startedAt);
                    }
                    H264Decoder d = dec;
                    if (d != null) d.feed(annexB, key);
                }
            };

            RtspClient.RtpSink rtpSink = new RtspClient.RtpSink() {
                @Override public void onRtp(int trackIndex, byte[] f, int len) {
                    if (trackIndex != 0 || g != gen) return;   // 只取轨道 0 + 旧会话丢弃
                    H264Assembler a = holder[0];
                    if (a == null) {
                        // 按客户端报告的编码选择解包方式，非 H265 一律按 H.264
                        boolean isH265 = "H265".equalsIgnoreCase(client.codec);
                        a = new H264Assembler(frameSink, isH265);
                        holder[0] = a; asm = a;
                        CrashLog.w("RtspPlayer", "码流编码 " + client.codec + "，组装器按 "
                                + (isH265 ? "H.265" : "H.264") + " 解包");
                    }
                    // The packet is fed before the width check, so the packet that completes the
                    // stream's parameters also starts the decoder.
                    a.feed(f, 0, len);
                    // 首个可用 width → 起解码
                    if (dec == null && a.width > 0 && g == gen) startDecoder(g, surface, a);
                }
            };

            if (sink != null) sink.onStatus("正在连接 " + host + "…", false);
            // A normal return from connect() is treated as the link having closed, as the status
            // on the next line shows.
            client.connect(rtpSink);
            // Only the current generation reports, so a deliberate stop() produces no disconnect
            // status.
            if (g == gen && sink != null) sink.onStatus("连接已断开", true);
        } catch (Throwable t) {
            // 连接/线程内任何异常都吞在这里：只影响本会话，绝不外逃
            CrashLog.w("RtspPlayer", "连接失败: " + t);
            if (g == gen && sink != null) {
                String msg = t.getMessage();
                // Exceptions with no message are reported by their class simple name instead.
                sink.onTrace("失败", msg == null ? t.getClass().getSimpleName() : msg, true);
                sink.onStatus("连接失败：" + (msg == null ? t.getClass().getSimpleName() : msg), true);
            }
        }
    }

    private void startDecoder(int g, Surface surface, H264Assembler a) {
        // The lock together with the null check keeps packets from creating a second decoder for
        // the same playback.
        synchronized (decLock) {
            if (dec != null || g != gen) return;   // 已起过 / 已停播
            H264Decoder d = new H264Decoder(surface, new H264Decoder.ErrorSink() {
                @Override public void onError(String msg) {
                    if (sink != null) sink.onStatus(msg, true);
                }
            }, a.h265);
            // Size and parameter sets all come from the assembler and are set before start().
            d.setSize(a.width, a.height);
            // H.265 另传 VPS
            if (a.h265) d.setVps(a.getVps());
            d.setParamSets(a.getSps(), a.getPps());
            try {
                d.start();
                // dec is published only after start() succeeds, so a failed start leaves it null
                // and the next RTP packet tries again; this can repeat an error status per packet.
                // A stop() during start() finds no decoder, so this one is stopped here instead.
                boolean current;
                synchronized (this) { current = g == gen; if (current) dec = d; }
                if (!current) { d.stop(); return; }
                CrashLog.w("RtspPlayer", "解码器启动成功 " + d.codecName + " " + a.width + "x" + a.height);
                if (sink != null) sink.onStatus("已连接，等待画面…", false);
            } catch (Throwable t) {
                // 启动失败：dec 仍为 null → 后续 RTP 包到来时再重试
                CrashLog.w("RtspPlayer", "解码器启动失败: " + t.getMessage());
                if (sink != null) sink.onStatus("解码失败：" + t.getMessage(), true);
            }
        }
    }

    /** 停播 + 释放连接与解码器。幂等、非阻塞：解码器 stop / 连接关闭等慢操作丢后台线程做，
     *  不阻塞调用线程。 */
    public void stop() {
        final int newGen = ++gen;            // 先废旧代，旧会话回调立刻失效（无须等锁）
        final boolean was = running;
        running = false;

        // 同步摘下本会话资源引用（非阻塞），交后台真正拆。网络线程只在同一把锁里登记连接和解码器。
        final H264Decoder oldDec; final RtspClient oldC;
        // Taken under the same monitor that netLoop and startDecoder publish under, so a
        // connection or decoder registered just before is never missed.
        synchronized (this) { oldDec = dec; dec = null; oldC = rtsp; rtsp = null; }
        final Thread      oldT   = net;     net = null;

        // With nothing to release no reaper thread is spawned; the log line appears only if a
        // session was running.
        if (oldDec == null && oldC == null && oldT == null) {
            if (was) CrashLog.w("RtspPlayer", "stop 时已无资源，gen=" + newGen);
            return;
        }

        // Teardown order: decoder first, then the connection, then a join of at most 600 ms on the
        // network thread, so the reaper never waits indefinitely.
        Thread reaper = new Thread(new Runnable() {
            public void run() {
                if (oldDec != null) try { oldDec.stop(); } catch (Throwable t) { /* 无害 */ }
                if (oldC   != null) try { oldC.close(); } catch (Throwable t) { /* 无害 */ }
                if (oldT   != null && oldT != Thread.currentThread()) {
                    try { oldT.join(600); } catch (InterruptedException ignore) { /* 放弃等待 */ }
                }
            }
        }, "wmt-rtsp-stop");
        // Daemon, so a slow teardown does not keep the process alive.
        reaper.setDaemon(true);
        reaper.start();
    }

    /** 取一份统计快照（UI 轮询用）。fps 取相邻调用差分，间隔不足 200ms 时取启播起算均值。 */
    public Stats snapshot() {
        Stats s = new Stats();
        H264Assembler a = asm;
        if (a != null) {
            s.frames = a.frames; s.keyframes = a.keyframes; s.rtp = a.rtpCount; s.lost = a.lost;
            s.width = a.width; s.height = a.height;
        }
        H264Decoder d = dec;
        if (d != null) {
            s.decoded = d.decoded; s.dropped = d.dropped; s.errors = d.errors;
            s.resyncs = d.resyncs; s.truncated = d.truncated;
            s.queue = d.queueDepth();
            s.codec = d.codecName == null ? "" : d.codecName; s.csd = d.usedCsd;
        }
        long now = System.currentTimeMillis();
        // Example: 300 frames at the last call and 330 now, 1000 ms apart, gives fps 30; with
        // under 200 ms between calls, 100 frames 4000 ms after start gives 25.
        if (lastSnapAt > 0 && now - lastSnapAt >= 200) {   // 相邻快照差分
            s.fps = (int) ((s.frames - lastFrames) * 1000 / (now - lastSnapAt));
            s.decFps = (int) ((s.decoded - lastDecoded) * 1000 / (now - lastSnapAt));
        } else {                                            // 首次或间隔太短 → 启播起算的均值
            long dt = now - startedAt;
            s.fps = dt > 0 ? (int) (s.frames * 1000 / dt) : 0;
            s.decFps = dt > 0 ? (int) (s.decoded * 1000 / dt) : 0;
        }
        // The baseline moves on every call, including short-interval ones, so the next rate is
        // measured from this call.
        lastSnapAt = now; lastFrames = s.frames; lastDecoded = s.decoded;
        s.firstFrameMs = firstFrameAt > 0 ? firstFrameAt - startedAt : 0;
        s.playing = running;
        return s;
    }
}
