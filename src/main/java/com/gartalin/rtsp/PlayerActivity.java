/*
 * Plays an RTSP H.264 stream into a full-screen TextureView built in code, with a status line, a
 * retry action and a stats line refreshed once a second. Surface callbacks and lifecycle methods
 * only set flags and hand work off. startPlay launches a network thread running netLoop, which
 * feeds RTP channel 0 into an assembler; once the assembler reports a width, the decoder is
 * started and then receives each assembled frame. A generation counter, changed under stateLock by
 * startPlay and stopPlayAsync, tags each session so callbacks from an older thread return early.
 * Stopping closes the decoder and connection on a daemon thread, so the main thread never waits on
 * them.
 */
package com.gartalin.rtsp;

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
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartalin.playback.CrashGuard;
import com.gartalin.playback.CrashLog;
import com.gartalin.playback.H264Assembler;
import com.gartalin.playback.H264Decoder;
import com.gartalin.playback.Log;
import com.gartalin.playback.RtspClient;

/**
 * 播放页（纯代码布局）。
 *
 * 设计：
 *  - Surface 与生命周期回调只置标志 + 异步派发，解码器与连接的停止放到子线程
 *  - generation 代号隔离：每次新播放自增，旧线程的数据一律丢弃，UI 回调是否落地都由它判定
 *  - 初始化失败时把异常显示在屏幕上，连接/解码失败时给出重试按钮
 */
public class PlayerActivity extends Activity implements TextureView.SurfaceTextureListener {

    /**
     * Intent extra keys, read once in doCreate; when absent, port defaults to 554 and channel to
     * 103.
     */
    public static final String EXTRA_HOST = "host";
    public static final String EXTRA_PORT = "port";
    public static final String EXTRA_USER = "user";
    public static final String EXTRA_PASS = "pass";
    public static final String EXTRA_CHANNEL = "channel";
    public static final String EXTRA_TITLE = "title";

    /**
     * Main-thread handler: network, decoder and stop threads post every view update through it,
     * and onDestroy drops all its pending messages.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Object stateLock = new Object();   // 保护 playing/generation 的读写
    private final Object decoderLock = new Object(); // 保护 decoder 创建，互斥防重复

    // ---- 纯代码构建的视图 ----
    private TextureView texture;
    private TextView status;
    private TextView retry;
    private TextView statsView;

    // ---- 会话参数（onCreate 填一次）----
    private String host;
    private int port;
    private String user;
    private String pass;
    private int channel;
    private String title;

    // ---- 播放状态 ----
    private volatile boolean alive = true;     // onDestroy 后置 false，回调全部短路
    private volatile boolean surfaceOk = false; // 当前 Surface 是否可用（回调里置）
    /**
     * Replaced only on the main thread (Surface available, restart) and read by tryStartDecoder on
     * the network thread, hence volatile.
     */
    private volatile Surface surface;
    /**
     * Set only after a successful start in tryStartDecoder, and cleared by releaseDecoderAsync and
     * stopPlayAsync so feeding stops at once.
     */
    private volatile H264Decoder decoder;
    private volatile RtspClient rtsp;
    private volatile H264Assembler assembler;
    /**
     * Touched only on the main thread (startPlay, stopPlayAsync), so it is not volatile.
     */
    private Thread netThread;
    /**
     * Each session captures the value startPlay gives it; any later increment makes that session's
     * callbacks, errors and decoder start return without effect.
     */
    private volatile int generation = 0;
    private volatile boolean playing = false;

    // ---- 统计 ----
    private long startedAt;
    /**
     * Zero means no frame has been assembled yet in this session; written on the network thread
     * and read by tick.
     */
    private long firstFrameAt;

    /** 每秒刷新一次底部统计行 */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // Stops rescheduling once playback stops or the page is destroyed; stopPlayAsync also
            // removes any pending run.
            if (!playing || !alive) return;
            long now = System.currentTimeMillis();
            StringBuilder sb = new StringBuilder();
            H264Assembler a = assembler;
            if (a != null) {
                // Average over the whole session, not the last second: 250 frames after 10 s shows
                // 25fps. The floor of 1 avoids dividing by zero, since the integer division gives
                // 0 before the first 1000 ms.
                long secs = Math.max(1L, (now - startedAt) / 1000L);
                sb.append("帧 ").append(a.frames)
                  .append("  关键 ").append(a.keyframes)
                  .append("  ").append(a.frames / secs).append("fps  ")
                  .append(a.width).append('x').append(a.height)
                  .append("  RTP ").append(a.rtpCount)
                  .append("  丢 ").append(a.lost);
                if (firstFrameAt > 0) {
                    // First-frame latency measured from the moment startPlay ran.
                    sb.append("  首帧 ").append(firstFrameAt - startedAt).append("ms");
                }
            }
            H264Decoder d = decoder;
            if (d != null) {
                sb.append("\n解码 ").append(d.decoded)
                  .append("  丢 ").append(d.dropped)
                  .append("  错误 ").append(d.errors)
                  .append("  ").append(d.codecName == null ? "" : d.codecName)
                  .append(d.usedCsd ? " [csd]" : " [in-band]");
                // Queue delay is shown only once the decoder reports a positive average.
                if (d.avgQueueMs > 0) {
                    sb.append("  排队 ").append(d.avgQueueMs).append("ms");
                }
            }
            statsView.setText(sb.toString());
            statsView.setVisibility(View.VISIBLE);
            // Reschedules itself; startPlay posts the first run.
            ui.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any throwable during setup turns into the on-screen error page instead of a crash; a
        // failure while logging it is ignored.
        try {
            doCreate(savedInstanceState);
        } catch (Throwable t) {
            try { CrashLog.w("PlayerActivity", "onCreate 失败: " + t); } catch (Throwable ignore) {}
            showFatal(t);
        }
    }

    private void doCreate(Bundle savedInstanceState) {
        // 先初始化日志，保证后续任何一步崩了都有记录
        CrashLog.init(this);
        CrashGuard.install();
        // Keeps the screen on while this page is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Intent it = getIntent();
        host = it.getStringExtra(EXTRA_HOST);
        port = it.getIntExtra(EXTRA_PORT, 554);
        user = it.getStringExtra(EXTRA_USER);
        pass = it.getStringExtra(EXTRA_PASS);
        channel = it.getIntExtra(EXTRA_CHANNEL, 103);
        title = it.getStringExtra(EXTRA_TITLE);

        buildUi();

        // UI 已建好，日志清空重来
        CrashLog.reset();
        // Diagnostics are best effort: a failure only falls back to Log.w, and setup continues.
        try {
            CrashLog.w("PlayerActivity", "onCreate host=" + host + ":" + port + " ch=" + channel
                    + " sdk=" + Build.VERSION.SDK_INT + " " + Build.MANUFACTURER + " " + Build.MODEL);
            CrashLog.w("PlayerActivity", CrashLog.dumpCodecs());
        } catch (Throwable t) {
            Log.w("PlayerActivity", "诊断信息写入失败（不影响播放）: " + t);
        }
    }

    /** 初始化阶段崩了：直接把异常摊在屏幕上 */
    private void showFatal(Throwable t) {
        // The whole error page is guarded; if it cannot be built, the page simply finishes.
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("播放页初始化失败\n").append(CrashLog.BUILD).append("\n\n");
            sb.append(t.getClass().getName()).append('\n').append(String.valueOf(t.getMessage()))
              .append("\n\n");
            StackTraceElement[] st = t.getStackTrace();
            if (st != null) {
                // At most the first eight stack frames are shown, enough to locate the failure on
                // a small screen.
                int n = Math.min(st.length, 8);
                for (int i = 0; i < n; i++) {
                    sb.append("  ").append(st[i].toString()).append('\n');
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
            // 连错误页都显示不了：直接关闭
            try { finish(); } catch (Throwable t3) { /* noop */ }
        }
    }

    /**
     * Converts dp to pixels; if display metrics are unavailable it falls back to doubling, so
     * dp(16) gives 32 px.
     */
    private int dp(float v) {
        try {
            return (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
        } catch (Throwable t) { return (int) (v * 2); }
    }

    /** 纯代码搭 UI。Surface 区 + 顶部返回栏 + 状态文字(重试) + 统计行 */
    private void buildUi() {
        // Children of the FrameLayout stack in the order added: video at the bottom, then the top
        // bar, the centred status box and the bottom stats line.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        texture = new TextureView(this);
        texture.setSurfaceTextureListener(this);
        root.addView(texture, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // 顶部返回栏
        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(12), dp(8), dp(12), dp(8));
        TextView back = new TextView(this);
        back.setText("‹ 返回");
        back.setTextColor(Color.WHITE);
        back.setTextSize(16);
        back.setPadding(dp(8), dp(8), dp(16), dp(8));
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        });
        top.addView(back);
        TextView titleLbl = new TextView(this);
        // Falls back to host and channel when the title extra is null or empty.
        titleLbl.setText((title != null && title.length() > 0 ? title : "RTSP " + host + " 通道 " + channel)
                + "   " + CrashLog.BUILD);
        titleLbl.setTextColor(Color.WHITE);
        titleLbl.setTextSize(15);
        top.addView(titleLbl);
        root.addView(top, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        // 状态文字 + 重试
        LinearLayout statusBox = new LinearLayout(this);
        statusBox.setOrientation(LinearLayout.VERTICAL);
        statusBox.setGravity(Gravity.CENTER);
        status = new TextView(this);
        status.setTextColor(Color.WHITE);
        status.setTextSize(13);
        status.setGravity(Gravity.CENTER);
        status.setPadding(dp(24), dp(12), dp(24), dp(12));
        status.setText("正在连接…");
        statusBox.addView(status);
        retry = new TextView(this);
        retry.setText("重试");
        retry.setTextColor(0xFFFFD666);
        retry.setTextSize(15);
        retry.setGravity(Gravity.CENTER);
        retry.setPadding(dp(24), dp(10), dp(24), dp(10));
        // Hidden until showStatus is called with allowRetry set.
        retry.setVisibility(View.GONE);
        retry.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { restart(); }
        });
        statusBox.addView(retry);
        root.addView(statusBox, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // 底部统计
        statsView = new TextView(this);
        statsView.setTextColor(0xFFB0FFB0);
        statsView.setTextSize(10);
        statsView.setTypeface(Typeface.create("monospace", Typeface.NORMAL));
        statsView.setPadding(dp(12), dp(4), dp(12), dp(12));
        // Stays hidden until the first tick that runs while playing.
        statsView.setVisibility(View.GONE);
        root.addView(statsView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        setContentView(root);
    }

    // ===== TextureView.SurfaceTextureListener：主线程回调，只做标记 + 异步派发 =====

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
        // Runs on the main thread.
        CrashLog.w("PlayerActivity", "Surface 可用 " + w + "x" + h);
        // The previous Surface wrapper is released before it is replaced, as in restart.
        if (surface != null) surface.release();
        surface = new Surface(st);
        surfaceOk = true;
        // 解码器在拿到 SPS 后由网络线程启动
        if (!playing) {
            // Playback starts from here, from restart, or from onResume while the Surface is
            // still there.
            startPlay(); // 首次进入
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {
        // 不动解码器，TextureView 按父布局铺满即可
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
        // 主线程不等解码线程：只置标志 + 异步释放解码器，不 join 线程
        CrashLog.w("PlayerActivity", "Surface 销毁（主线程，只置标志）");
        // The network thread keeps running; while this flag is false, onRtp does not start a
        // decoder. When a new Surface arrives and playing is still true, no restart happens:
        // decoder is null, so the next RTP packet starts one on the new Surface. Returning true
        // lets the TextureView release its SurfaceTexture.
        surfaceOk = false;
        // 释放解码器放子线程，卡住也不影响主线程
        releaseDecoderAsync();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture st) { }

    // ===== 播放流程 =====

    private void startPlay() {
        // Returns when already playing, destroyed or without a Surface, so onResume before the
        // Surface exists does nothing and onSurfaceTextureAvailable starts playback later.
        synchronized (stateLock) {
            if (playing || !alive || !surfaceOk) return;
            playing = true;
            generation++;
        }
        // The value this session's thread and callbacks compare against.
        final int gen = generation;
        startedAt = System.currentTimeMillis();
        firstFrameAt = 0;
        // Clears the previous session's objects so tick and onRtp cannot use them.
        decoder = null;
        assembler = null;
        rtsp = null;
        Log.clear();
        showStatus("正在连接 " + host + "…", false);
        netThread = new Thread(new Runnable() {
            @Override public void run() {
                netLoop(gen);
            }
        }, "rtsp-net");
        netThread.start();
        // The first tick shows nothing until netLoop has set an assembler.
        ui.post(tick);
    }

    /** 手动重试：停止在子线程完成，完成后回主线程换 Surface 并重新开始 */
    private void restart() {
        // The stop finishes on the stop thread, and the restart is posted back to the main thread.
        // If nothing needed stopping, onDone runs synchronously but still posts, so the order is
        // the same.
        retry.setVisibility(View.GONE);
        CrashLog.w("PlayerActivity", "手动重试");
        stopPlayAsync(new Runnable() { public void run() {
            ui.post(new Runnable() { public void run() {
                if (!alive) return;
                android.graphics.SurfaceTexture st =
                        texture == null ? null : texture.getSurfaceTexture();
                // The Surface wrapper is rebuilt from the TextureView's current SurfaceTexture;
                // without one, retry stays available.
                if (st != null && texture.isAvailable()) {
                    if (surface != null) surface.release();
                    surface = new Surface(st);
                    surfaceOk = true;
                    startPlay();
                } else {
                    showStatus("Surface 还没准备好，稍等一下再点重试", true);
                }
            }});
        }});
    }

    /** 网络线程：全程在 netThread 运行，不碰主线程 */
    private void netLoop(final int gen) {
        try {
            // Runs only on the rtsp-net thread.
            RtspClient client = new RtspClient(host, port, user, pass, channel);
            // Stored under stateLock and only while this session is current, so a stop that came
            // first is not missed.
            synchronized (stateLock) { if (gen != generation) return; rtsp = client; }
            // Frames come back through onFrame on this same network thread.
            assembler = new H264Assembler(new H264Assembler.FrameSink() {
                @Override public void onFrame(byte[] au, boolean idr) {
                    if (gen != generation) return;
                    // The first assembled frame hides the status even if no decoder exists yet.
                    // Frames that arrive before the decoder is set are not fed anywhere.
                    if (firstFrameAt == 0) {
                        firstFrameAt = System.currentTimeMillis();
                        ui.post(new Runnable() { public void run() { hideStatus(); } });
                    }
                    H264Decoder d = decoder;
                    if (d != null) d.feed(au, idr);
                }
            });
            // The code after connect treats its return as a dropped connection, so connect holds
            // this thread for the life of the stream.
            client.connect(new RtspClient.RtpSink() {
                @Override public void onRtp(int chn, byte[] b, int len) {
                    // Only channel 0 is assembled; other channels and stale sessions are ignored.
                    if (chn != 0 || gen != generation) return;
                    assembler.feed(b, 0, len);
                    // 拿到 SPS 尺寸且解码器未起 → 起
                    if (decoder == null && assembler.width > 0 && alive && surfaceOk) {
                        tryStartDecoder(gen);
                    }
                }
            });
            // A stop changes generation, so a close made by stopPlayAsync ends connect without
            // showing the "disconnected" message.
            if (alive && gen == generation) {
                final String tail = Log.tail(4);
                ui.post(new Runnable() { public void run() {
                    showStatus("连接已断开\n\n" + tail, true);
                }});
            }
        } catch (Throwable t) {
            // This also swallows the exception raised when stopPlayAsync closes the client,
            // because generation has already moved on by then.
            if (gen != generation) return; // 旧连接的错误不污染新画面
            final String msg = String.valueOf(t.getMessage());
            Log.e("PlayerActivity", "连接失败: " + msg);
            CrashLog.w("PlayerActivity", "连接失败: " + msg);
            final String tail = Log.tail(6);
            ui.post(new Runnable() { public void run() {
                showStatus("连接失败：\n" + msg + "\n\n" + tail, true);
            }});
        }
    }

    /** 启解码器：网络线程里调，加锁防重复创建 */
    private void tryStartDecoder(final int gen) {
        // decoderLock keeps two packets from creating two decoders. The generation check is
        // repeated under stateLock after start, because a stop can run during start().
        synchronized (decoderLock) {
            if (decoder != null || !alive || !surfaceOk || gen != generation) return;
            Surface s = surface;
            if (s == null) return;
            H264Assembler a = assembler;
            if (a == null) return;
            H264Decoder d = new H264Decoder(s, new H264Decoder.ErrorSink() {
                @Override public void onError(final String msg) {
                    ui.post(new Runnable() { public void run() { showStatus(msg, true); } });
                }
            });
            // Size and parameter sets are taken from the assembler as they stand at this moment.
            d.setSize(a.width, a.height);
            d.setParamSets(a.getSps(), a.getPps());
            CrashLog.w("PlayerActivity", "准备启动解码器 " + a.width + "x" + a.height
                    + " sps=" + len(a.getSps()) + " pps=" + len(a.getPps()));
            try {
                d.start();
                // decoder is assigned only after start() succeeds, so a failed start leaves it
                // null and the next RTP packet will attempt the start again. A stop during start()
                // found no decoder, so this one is stopped here instead.
                boolean current;
                synchronized (stateLock) { current = gen == generation; if (current) decoder = d; }
                if (!current) { d.stop(); return; }
                CrashLog.w("PlayerActivity", "解码器启动成功: " + d.codecName);
                // A frame that came first has already hidden the status, which stays hidden.
                if (firstFrameAt == 0) {
                    ui.post(new Runnable() { public void run() { showStatus("已连接，等待画面…", false); } });
                }
            } catch (Throwable t) {
                // decoder stays null, so the next RTP packet attempts the start again.
                String msg = String.valueOf(t.getMessage());
                CrashLog.w("PlayerActivity", "解码器启动失败: " + msg);
                final String m = "解码器启动失败\n" + msg + "\n\n日志：" + CrashLog.path();
                ui.post(new Runnable() { public void run() { showStatus(m, true); } });
            }
        }
    }

    /**
     * Formats a length for the log: a 12-byte array gives "12B", and null gives "null".
     */
    private static String len(byte[] b) { return b == null ? "null" : b.length + "B"; }

    // ===== 资源释放：主线程禁止同步等 =====

    /** 异步释放解码器（主要给 Surface 销毁用） */
    private void releaseDecoderAsync() {
        // The reference is taken and cleared on the main thread so onFrame stops feeding at once;
        // the possibly slow stop runs on a daemon thread.
        final H264Decoder d = decoder;
        decoder = null;
        if (d == null) return;
        Thread t = new Thread(new Runnable() {
            @Override public void run() { try { d.stop(); } catch (Throwable t2) { /* */ } }
        }, "dec-release");
        t.setDaemon(true);
        t.start();
    }

    /**
     * 异步停止：generation 自增让旧线程所有回调失效，关闭连接，
     * 解码器释放放子线程。onDone 在那个子线程里回调（需要主线程时自行 post）。
     */
    private void stopPlayAsync(final Runnable onDone) {
        final int gen;
        synchronized (stateLock) {
            // With nothing to stop, onDone runs synchronously on the caller's thread; otherwise it
            // runs on the stop thread.
            if (!playing && rtsp == null && decoder == null) {
                if (onDone != null) onDone.run();
                return;
            }
            playing = false;
            // The new value invalidates every callback of the old session, including errors caused
            // by the close below.
            gen = ++generation;
        }
        ui.removeCallbacks(tick);
        // 抓出引用，主线程清空现场
        final H264Decoder d = decoder; decoder = null;
        final RtspClient r = rtsp; rtsp = null;
        final Thread nt = netThread; netThread = null;
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                // 先停解码器、关连接，再等网络线程退出（短超时，太久就算了——
                // 旧线程之后的数据会因 generation 失效被丢弃）
                try { if (d != null) d.stop(); } catch (Throwable t2) { /* */ }
                try { if (r != null) r.close(); } catch (Throwable t2) { /* */ }
                // The join is capped at 600 ms. A network thread still running after that keeps
                // going, but generation discards its output.
                if (nt != null && nt != Thread.currentThread()) {
                    try { nt.join(600); } catch (InterruptedException ignore) { }
                }
                CrashLog.w("PlayerActivity", "停止完成 gen=" + gen);
                if (onDone != null) onDone.run();
            }
        }, "stop-play");
        t.setDaemon(true);
        t.start();
    }

    private void showStatus(String msg, boolean allowRetry) {
        // Both status methods are posted from background threads and may land after onDestroy,
        // hence the alive check.
        if (!alive || status == null) return;
        status.setText(msg);
        status.setVisibility(View.VISIBLE);
        retry.setVisibility(allowRetry ? View.VISIBLE : View.GONE);
    }

    private void hideStatus() {
        if (!alive || status == null) return;
        status.setVisibility(View.GONE);
        retry.setVisibility(View.GONE);
    }

    // ===== 生命周期：只置标志 + 异步释放，禁止在主线程等待 =====

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        // Only logged; focus changes do not affect playback.
        super.onWindowFocusChanged(hasFocus);
        CrashLog.w("PlayerActivity", "windowFocus=" + hasFocus);
    }

    @Override protected void onPause() {
        super.onPause();
        CrashLog.w("PlayerActivity", "onPause（异步停止）");
        // Stops on every pause; onResume restarts only if the Surface is still usable.
        stopPlayAsync(null);
    }

    @Override protected void onResume() {
        super.onResume();
        // Surface 还在（如弹窗、分屏后回来）就重新起播；否则由 onSurfaceTextureAvailable 触发。
        CrashLog.w("PlayerActivity", "onResume surfaceOk=" + surfaceOk + " playing=" + playing);
        // startPlay itself returns when surfaceOk is false.
        if (!playing) startPlay();
    }

    @Override protected void onDestroy() {
        // Cleared first so posted UI updates, pending decoder starts and the tick all return
        // early.
        alive = false;
        surfaceOk = false;
        stopPlayAsync(null);
        // Drops the tick and every status update still queued.
        ui.removeCallbacksAndMessages(null);
        // The Surface is released only after the decoder references have been handed to the stop
        // thread.
        final Surface s = surface;
        surface = null;
        if (s != null) {
            try { s.release(); } catch (Throwable t) { /* */ }
        }
        CrashLog.w("PlayerActivity", "onDestroy");
        super.onDestroy();
    }

    @Override public void onBackPressed() {
        // stopPlayAsync 在主线程清空 decoder/rtsp/netThread 引用后才派发子线程去停止
        stopPlayAsync(null);
        // When finishing leads to onPause, its stopPlayAsync finds nothing left to stop and
        // returns at once.
        super.onBackPressed();
    }
}
