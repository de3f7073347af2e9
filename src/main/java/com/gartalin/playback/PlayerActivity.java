/*
 * Plays a live H.264 RTSP stream full screen on a TextureView, with connection settings taken from
 * the launching Intent. startPlay bumps a generation counter under stateLock and starts a network
 * thread running netLoop. RTP packets go through an H264Assembler into an H264Decoder that is
 * built lazily once the stream's size is known. Every callback compares its captured generation
 * with the current one, so stopPlayAsync can retire a run just by bumping the counter and then
 * tear it down on a background thread. The main-thread Handler shows status text and a
 * once-per-second statistics line.
 */
package com.gartalin.playback;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 全屏播放页（诊断加固版）：
 * 1. 生命周期拆开——onSurfaceTextureAvailable 只"置标志+尝试启动"，绝不做重活；
 *    重活（新建/停止解码器）交给普通 Thread，不在主线程/系统回调里跑。
 * 2. 解码器 start 加 try/catch——失败时把真实原因显示到画面上。
 * 3. 每次动作写 CrashLog，播放页闪退也能事后看到最后动作。
 */
public class PlayerActivity extends Activity implements TextureView.SurfaceTextureListener {

    /**
     * Intent extra keys; when absent, port falls back to 554 and channel to 103, and a missing or
     * empty title is replaced by a generated one.
     */
    public static final String EXTRA_HOST = "host";
    public static final String EXTRA_PORT = "port";
    public static final String EXTRA_USER = "user";
    public static final String EXTRA_PASS = "pass";
    public static final String EXTRA_CHANNEL = "channel";
    public static final String EXTRA_TITLE = "title";

    private static final String TAG = "PlayerActivity";
    /**
     * Build label shown in the title bar and on the fatal-error screen.
     */
    private static final String BUILD = CrashLog.BUILD;

    private String host, user, pass, title;
    private int port, channel;

    private TextureView texture;
    private TextView status, statsView, retry;

    /**
     * Worker threads change views only by posting to this main-thread handler; onDestroy clears
     * every pending post.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /** 状态锁：保证 playing/generation 的读改是原子的。 */
    private final Object stateLock = new Object();
    /** 解码器创建串行锁：保证同一时刻只有一个地方在建解码器。 */
    private final Object decoderLock = new Object();

    /**
     * playing and generation are changed together under stateLock; a run is current only while its
     * captured gen equals generation, and both startPlay and stopPlayAsync increment it.
     */
    private volatile boolean playing;
    private volatile int generation;
    /**
     * alive turns false only in onDestroy; surfaceOk follows the TextureView's surface and gates
     * decoder creation.
     */
    private volatile boolean alive = true;     // Activity 是否存活
    private volatile boolean surfaceOk = false; // Surface 是否可用

    /**
     * Shared between the main, network and stop threads; decoder is set only after a successful
     * start and is cleared by releaseDecoderAsync and stopPlayAsync.
     */
    private volatile RtspClient rtsp;
    private volatile H264Assembler assembler;
    private volatile H264Decoder decoder;
    private volatile Surface surface;

    /**
     * netThread is set in startPlay and taken in stopPlayAsync. firstFrameAt is written by the
     * network thread and stays 0 until the current run's first frame arrives.
     */
    private Thread netThread;
    private long startedAt, firstFrameAt;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Any failure during setup shows the showFatal screen instead of leaving a blank or
        // crashed activity.
        try {
            doCreate(saved);
        } catch (Throwable t) {
            // Logging is wrapped too, since CrashLog itself may be what failed.
            try { CrashLog.w(TAG, "onCreate 失败: " + t); } catch (Throwable ignore) {}
            showFatal(t);
        }
    }

    private void doCreate(Bundle saved) {
        CrashLog.init(this);
        // 全局兜底：播放线程 / 后台线程的未捕获异常不杀进程、不空白
        CrashGuard.install();
        // 常亮，防息屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent in = getIntent();
        host = in.getStringExtra(EXTRA_HOST);
        port = in.getIntExtra(EXTRA_PORT, 554);
        user = in.getStringExtra(EXTRA_USER);
        pass = in.getStringExtra(EXTRA_PASS);
        channel = in.getIntExtra(EXTRA_CHANNEL, 103);
        title = in.getStringExtra(EXTRA_TITLE);

        // Must follow the extras being read, because the title text is built from title, host and
        // channel.
        buildUi();
        CrashLog.reset();
        // Diagnostic logging failures go only to Log.w and never abort creation.
        try {
            CrashLog.w(TAG, "onCreate host=" + host + ":" + port + " ch=" + channel
                    + " sdk=" + Build.VERSION.SDK_INT + " " + Build.MANUFACTURER + " " + Build.MODEL);
            // 诊断：当前机型的解码器能力
            CrashLog.w(TAG, CrashLog.dumpCodecs());
        } catch (Throwable t) {
            Log.w(TAG, "诊断信息写入失败（不影响播放）: " + t);
        }
    }

    /** 初始化失败兜底：任何控件/逻辑都不用，纯原生 View。 */
    private void showFatal(Throwable t) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("播放页初始化失败\n").append(BUILD).append("\n\n");
            sb.append(t.getClass().getName()).append('\n').append(t.getMessage()).append("\n\n");
            StackTraceElement[] es = t.getStackTrace();
            if (es != null) {
                // At most 8 frames are shown; a 20-frame trace lists only its first 8.
                for (int i = 0, n = Math.min(es.length, 8); i < n; i++) {
                    sb.append("  ").append(es[i].toString()).append('\n');
                }
            }
            sb.append("\n日志：").append(CrashLog.path()).append("\n\n点此返回");
            TextView tv = new TextView(this);
            tv.setText(sb.toString());
            tv.setTextColor(Color.WHITE);
            tv.setTextSize(11);
            tv.setBackgroundColor(0xFF3A0D0D);
            tv.setPadding(dp(16), dp(40), dp(16), dp(16));
            tv.setTypeface(Typeface.create("monospace", Typeface.NORMAL));
            tv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { finish(); }
            });
            setContentView(tv);
        } catch (Throwable ignore) {
            // If even the plain error view cannot be built, the activity just closes.
            try { finish(); } catch (Throwable ignore2) {}
        }
    }

    /**
     * Converts dp to pixels; if resources are unavailable it assumes a scale of 2, so dp(16) gives
     * 32.
     */
    private int dp(float v) {
        try {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
        } catch (Throwable ignore) {
            return (int) (v * 2);
        }
    }

    /**
     * Layers are added in drawing order: video at the bottom, then top bar, centered status with
     * retry, and stats along the bottom edge.
     */
    private void buildUi() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        // 1) 视频（只做 Surface 容器；解码全交给 MediaCodec，TextureView 不画任何内容）
        texture = new TextureView(this);
        texture.setSurfaceTextureListener(this);
        root.addView(texture, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // 2) 顶部信息栏：返回 + 标题（带构建号）
        LinearLayout topBar = new LinearLayout(this);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setPadding(dp(12), dp(8), dp(12), dp(8));
        TextView back = new TextView(this);
        back.setText("‹ 返回");
        back.setTextColor(Color.WHITE);
        back.setTextSize(16);
        back.setPadding(dp(8), dp(8), dp(16), dp(8));
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        });
        topBar.addView(back);
        TextView title = new TextView(this);
        // Without a title this reads e.g. "RTSP <host> 通道 103" followed by the build label.
        title.setText((this.title != null && this.title.length() > 0 ? this.title
                : "RTSP " + host + " 通道 " + channel) + "   " + BUILD);
        title.setTextColor(Color.WHITE);
        title.setTextSize(15);
        topBar.addView(title);
        root.addView(topBar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        // 3) 状态/错误提示
        LinearLayout center = new LinearLayout(this);
        center.setOrientation(LinearLayout.VERTICAL);
        center.setGravity(Gravity.CENTER);
        status = new TextView(this);
        status.setTextColor(Color.WHITE);
        status.setTextSize(13);
        status.setGravity(Gravity.CENTER);
        status.setPadding(dp(24), dp(12), dp(24), dp(12));
        status.setText("正在连接…");
        center.addView(status);
        retry = new TextView(this);
        retry.setText("重试");
        retry.setTextColor(0xFFFFD666);
        retry.setTextSize(15);
        retry.setGravity(Gravity.CENTER);
        retry.setPadding(dp(24), dp(10), dp(24), dp(10));
        // Retry appears only when showStatus is called with showRetry true.
        retry.setVisibility(View.GONE);
        retry.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { restart(); }
        });
        center.addView(retry);
        root.addView(center, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // 4) 统计条
        statsView = new TextView(this);
        statsView.setTextColor(0xFFB0FFB0);
        statsView.setTextSize(10);
        statsView.setTypeface(Typeface.create("monospace", Typeface.NORMAL));
        statsView.setPadding(dp(12), dp(4), dp(12), dp(12));
        // Made visible by the first tick.
        statsView.setVisibility(View.GONE);
        root.addView(statsView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        setContentView(root);
    }

    // ---------------- Surface 回调：只置标志 + 尝试启动，绝不做重活 ----------------

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
        // Runs on the main thread, so it only swaps the Surface wrapper, sets the flag and lets
        // startPlay spawn threads.
        CrashLog.w(TAG, "Surface 可用 " + w + "x" + h);
        // The previous Surface wrapper is released before it is replaced, as in restart.
        if (surface != null) surface.release();
        surface = new Surface(st);
        surfaceOk = true;
        // When a run is already going, with its decoder dropped by onSurfaceTextureDestroyed, no
        // restart is needed: the next RTP packet sees decoder null and surfaceOk true and builds a
        // decoder on the new surface.
        if (!playing) startPlay();
        // 不在这里直接 configure 解码器，等码流到了再建（在工作线程里）
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
        CrashLog.w(TAG, "Surface 销毁（主线程，只置标志）");
        // Clearing surfaceOk stops onRtp and tryStartDecoder from building a decoder; the network
        // run itself keeps going.
        surfaceOk = false;
        // 只置标志 + 异步丢解码器，绝不同步停一切（这里在系统回调，不能卡）
        releaseDecoderAsync();
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture s, int w, int h) {}
    @Override public void onSurfaceTextureUpdated(SurfaceTexture s) {}

    // ---------------- 播放控制 ----------------

    private void startPlay() {
        final int gen;
        synchronized (stateLock) {
            // No-op while already playing, after onDestroy, or with no surface; so an onResume
            // before the surface exists does nothing and onSurfaceTextureAvailable starts playback
            // later.
            if (playing || !alive || !surfaceOk) return;
            playing = true;
            generation++;
            gen = generation;
        }
        // Per-run counters are reset here; tick divides by elapsed time from startedAt.
        startedAt = System.currentTimeMillis();
        firstFrameAt = 0L;
        // Clears the previous run's objects so tick and the new run's callbacks never see them.
        decoder = null;
        assembler = null;
        rtsp = null;
        Log.clear();
        showStatus("正在连接 " + host + "…", false);

        netThread = new Thread(new Runnable() {
            public void run() { netLoop(gen); }
        }, "rtsp-net");
        netThread.start();

        // tick stops rescheduling itself once playing is false.
        ui.post(tick);
    }

    /** 手动重试（后台线程停旧、主线程重建新 Surface、拿到 Surface 后再启动）。 */
    private void restart() {
        // Called on the main thread from the retry button.
        retry.setVisibility(View.GONE);
        CrashLog.w(TAG, "手动重试");
        // 重试在后台收尾，收尾完切回主线程拿 Surface 再启动
        stopPlayAsync(new Runnable() {
            public void run() {
                ui.post(new Runnable() {
                    public void run() {
                        if (!alive) return;
                        SurfaceTexture st = (texture == null) ? null : texture.getSurfaceTexture();
                        // If the TextureView has no surface yet, the user is asked to retry again
                        // rather than starting without one.
                        if (st == null || !texture.isAvailable()) {
                            showStatus("Surface 还没准备好，稍等一下再点重试", true);
                            return;
                        }
                        if (surface != null) { surface.release(); }
                        surface = new Surface(st);
                        surfaceOk = true;
                        startPlay();
                    }
                });
            }
        });
    }

    private final Runnable tick = new Runnable() {
        public void run() {
            if (!playing || !alive) return;
            long now = System.currentTimeMillis();
            StringBuilder sb = new StringBuilder();
            H264Assembler a = assembler;
            if (a != null) {
                // Elapsed seconds are floored at 1 to avoid division by zero; 2500 ms gives sec 2,
                // so 50 frames show as 25fps.
                long sec = Math.max(1, (now - startedAt) / 1000);
                sb.append("帧 ").append(a.frames);
                sb.append("  关键 ").append(a.keyframes);
                sb.append("  ").append(a.frames / sec).append("fps");
                sb.append("  ").append(a.width).append('x').append(a.height);
                sb.append("  RTP ").append(a.rtpCount);
                sb.append("  丢 ").append(a.lost);
                // First-frame latency, in ms after startPlay.
                if (firstFrameAt > 0) sb.append("  首帧 ").append(firstFrameAt - startedAt).append("ms");
            }
            H264Decoder d = decoder;
            if (d != null) {
                sb.append("\n解码 ").append(d.decoded);
                sb.append("  丢 ").append(d.dropped);
                sb.append("  错误 ").append(d.errors);
                sb.append("  ").append(d.codecName == null ? "" : d.codecName);
                sb.append(d.usedCsd ? " [csd]" : " [in-band]");
                if (d.avgQueueMs > 0) sb.append("  排队 ").append(d.avgQueueMs).append("ms");
            }
            statsView.setText(sb.toString());
            statsView.setVisibility(View.VISIBLE);
            // Runs every 1000 ms until stopPlayAsync removes it or the run ends.
            ui.postDelayed(this, 1000);
        }
    };

    // ---------------- 工作线程里的网络拉流 ----------------

    private void netLoop(final int gen) {
        try {
            // 解码器不在这里初始化，等 assembler 解析出分辨率后在收包线程里再建（避免与 Surface 回调竞态）
            final RtspClient r = new RtspClient(host, port, user, pass, channel);
            // Stored under stateLock and only while this run is current, so a stop that came
            // first is not missed.
            synchronized (stateLock) { if (gen != generation) return; rtsp = r; }
            // onFrame is called on the network thread; frames from a retired run are dropped.
            assembler = new H264Assembler(new H264Assembler.FrameSink() {
                public void onFrame(byte[] data, boolean keyframe) {
                    if (gen != generation) return;
                    // Only the first frame of a run hides the status; startPlay resets
                    // firstFrameAt to 0.
                    if (firstFrameAt == 0) {
                        firstFrameAt = System.currentTimeMillis();
                        ui.post(new Runnable() { public void run() { hideStatus(); } });
                    }
                    H264Decoder d = decoder;
                    // Frames that arrive before a decoder exists, or after it was released, are
                    // dropped.
                    if (d != null) d.feed(data, keyframe);
                }
            });
            r.connect(new RtspClient.RtpSink() {
                public void onRtp(int rtpchannel, byte[] buf, int len) {
                    // Only packets on channel 0 reach the assembler; all others are ignored.
                    if (rtpchannel != 0) return;
                    if (gen != generation) return;
                    assembler.feed(buf, 0, len);
                    // 解析出分辨率后才建解码器
                    if (decoder == null && assembler.width > 0 && alive && surfaceOk) {
                        tryStartDecoder(gen);
                    }
                }
            });
            // A stop bumps generation first, so a deliberate stop shows no "disconnected" message.
            if (alive && gen == generation) {
                final String dbg = Log.tail(4);
                ui.post(new Runnable() {
                    public void run() { showStatus("连接已断开\n\n" + dbg, true); }
                });
            }
        } catch (final Throwable t) {
            // Errors from a retired run are ignored for the same reason.
            if (gen == generation) {
                // String.valueOf turns a null message into "null" rather than throwing.
                final String msg = String.valueOf(t.getMessage());
                Log.e(TAG, "连接失败: " + msg);
                CrashLog.w(TAG, "连接失败: " + msg);
                final String dbg = Log.tail(6);
                ui.post(new Runnable() {
                    public void run() { showStatus("连接失败：\n" + msg + "\n\n" + dbg, true); }
                });
            }
        }
    }

    // ---------------- 解码器重活：串行化，全在工作线程，绝不阻塞主线程 ----------------

    /** 用缓存的 SPS/PPS + 真实分辨率启动解码器（try/catch 兜底，失败显示在画面上）。 */
    private void tryStartDecoder(final int gen) {
        // decoderLock ensures only one caller builds a decoder, and the conditions are checked
        // again because they may have changed since onRtp looked.
        synchronized (decoderLock) {
            if (decoder != null || !alive || !surfaceOk || gen != generation) return;
            Surface s = surface;
            if (s == null) return;
            final H264Assembler a = assembler;
            if (a == null) return;
            H264Decoder d = new H264Decoder(s, new H264Decoder.ErrorSink() {
                public void onError(final String msg) { ui.post(new Runnable() {
                    public void run() { showStatus(msg, true); } }); }
            });
            // Size and SPS/PPS come from the assembler and must be set before start().
            d.setSize(a.width, a.height);
            d.setParamSets(a.getSps(), a.getPps());
            CrashLog.w(TAG, "准备启动解码器 " + a.width + "x" + a.height
                    + " sps=" + len(a.getSps()) + " pps=" + len(a.getPps()));
            try {
                d.start();
                // The field is published only after start() succeeds, so feeders never see a
                // half-started decoder. A stop during start() found no decoder, so this one is
                // stopped here instead.
                boolean current;
                synchronized (stateLock) { current = gen == generation; if (current) decoder = d; }
                if (!current) { d.stop(); return; }
                CrashLog.w(TAG, "解码器启动成功: " + d.codecName);
                // A frame that came first has already hidden the status, which stays hidden.
                if (firstFrameAt == 0) {
                    ui.post(new Runnable() { public void run() { showStatus("已连接，等待画面…", false); } });
                }
            } catch (Throwable t) {
                // 解码器起不来：不崩、不黑屏，原因显示出来
                String m = String.valueOf(t.getMessage());
                CrashLog.w(TAG, "解码器启动失败: " + m);
                final String msg = "解码器启动失败\n" + m + "\n\n日志：" + CrashLog.path();
                ui.post(new Runnable() { public void run() { showStatus(msg, true); } });
                // decoder 保持 null，期间的帧会被丢弃
            }
        }
    }

    /**
     * Formats a byte length for the log: a 20-byte SPS gives "20B", a missing one "null".
     */
    private static String len(byte[] b) { return b == null ? "null" : (b.length + "B"); }

    /** 异步释放解码器（不阻塞主线程）。 */
    private void releaseDecoderAsync() {
        // The field is cleared before stopping so feeders stop using it at once; stop() runs on a
        // daemon thread and its errors are swallowed.
        final H264Decoder d = decoder;
        decoder = null;
        if (d == null) return;
        Thread t = new Thread(new Runnable() {
            public void run() { try { d.stop(); } catch (Throwable ignore) {} }
        }, "dec-release");
        t.setDaemon(true);
        t.start();
    }

    /** 后台线程里停止整个播放（收尾重活都在这）。完成后在该后台线程回调 onDone。 */
    private void stopPlayAsync(final Runnable onDone) {
        final int gen;
        synchronized (stateLock) {
            // With nothing to stop, onDone runs right away on the caller's thread.
            if (!playing && rtsp == null && decoder == null) {
                if (onDone != null) onDone.run();
                return;
            }
            playing = false;
            // Bumping generation makes every callback of the current run see itself as stale
            // before anything is closed.
            gen = ++generation;
        }
        // Fields are swapped out on the calling thread (the main thread for every caller here),
        // and the slow stop and close run on a daemon thread.
        ui.removeCallbacks(tick);
        final Thread nt = netThread;
        netThread = null;
        final H264Decoder d = decoder; decoder = null;
        final RtspClient r = rtsp; rtsp = null;
        Thread t = new Thread(new Runnable() {
            public void run() {
                if (d != null) { try { d.stop(); } catch (Throwable ignore) {} }
                if (r != null) { try { r.close(); } catch (Throwable ignore) {} }
                if (nt != null && nt != Thread.currentThread()) {
                    // Waits at most 600 ms for the network thread to finish after close, then goes
                    // on regardless.
                    try { nt.join(600); } catch (InterruptedException ignore) {}
                }
                CrashLog.w(TAG, "停止完成 gen=" + gen);
                if (onDone != null) onDone.run();
            }
        }, "stop-play");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Must run on the main thread; worker threads reach it through ui.post. It is ignored after
     * onDestroy.
     */
    private void showStatus(final String msg, final boolean showRetry) {
        if (!alive || status == null) return;
        status.setText(msg);
        status.setVisibility(View.VISIBLE);
        retry.setVisibility(showRetry ? View.VISIBLE : View.GONE);
    }

    private void hideStatus() {
        if (!alive || status == null) return;
        status.setVisibility(View.GONE);
        retry.setVisibility(View.GONE);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        CrashLog.w(TAG, "windowFocus=" + hasFocus);
    }

    /**
     * Playback is stopped on every pause. onResume starts it again while the Surface is still
     * there; otherwise onSurfaceTextureAvailable does.
     */
    @Override protected void onPause() {
        super.onPause();
        CrashLog.w(TAG, "onPause（异步停止）");
        // 异步停：onPause 在主线程，停流重活放到工作线程，绝不卡主线程。
        stopPlayAsync(null);
    }

    @Override protected void onResume() {
        super.onResume();
        // playing is normally false after onPause, so startPlay runs here but returns early unless
        // surfaceOk is still true.
        CrashLog.w(TAG, "onResume surfaceOk=" + surfaceOk + " playing=" + playing);
        // 回前台：Surface 还在就重新起播（startPlay 只起线程，不做重活）。
        if (!playing) startPlay();
    }

    @Override
    protected void onDestroy() {
        // Cleared first so workers, queued UI work and startPlay all see the activity as gone.
        alive = false;
        surfaceOk = false;
        stopPlayAsync(null);   // 后台收尾
        // Drops tick and any status updates already posted by worker threads.
        ui.removeCallbacksAndMessages(null);
        Surface s = surface; surface = null;
        // The Surface wrapper is released here while the decoder may still be stopping on the stop
        // thread.
        if (s != null) { try { s.release(); } catch (Throwable ignore) {} }
        CrashLog.w(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override public void onBackPressed() {
        // Starts the stop before finishing; the later onPause call then finds nothing left and
        // returns at once.
        stopPlayAsync(null);
        super.onBackPressed();
    }
}
