/*
 * A FrameLayout that stacks a SurfaceView under a full-screen control overlay and plays one
 * RtspPlayer onto that SurfaceView's surface. Playback needs both a play() request (wantPlay) and
 * a surface with a real size (sizeOk from surfaceChanged). startIfReady() is called from play()
 * and from two surface callbacks, and it creates a player only when both hold and none exists yet.
 * surfaceDestroyed stops the player but keeps the request, so a recreated surface restarts the
 * stream, while stopPlay() clears it. Player callbacks are logged and passed on to the Listener,
 * overlay buttons come back as "back"/"ptz" native events, and in full-screen mode a tap handler
 * shows or hides the overlay.
 */
package com.gartalin.rtsp;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.gartalin.playback.CrashLog;
import com.gartalin.playback.FsControls;

/**
 * 原生 RTSP 视频承载 View：内置 SurfaceView + RtspPlayer。
 *
 * <p>全屏控制层：设为全屏后点一下显隐控制（后退 + 云台）；
 * 非全屏时不设触摸监听，触屏不被拦。
 */
public class RtspVideoView extends FrameLayout implements SurfaceHolder.Callback {
    private static final String TAG = "RtspVideoView";
    public interface Listener {
        void onStatus(String text, boolean error);
        void onStats(RtspPlayer.Stats s);
        void onTrace(String step, String detail, boolean error);
        /** 原生事件回传：back / ptz（data=方向名，pressed=按下/松开） */
        void onNativeEvent(String type, String data, boolean pressed);
    }

    private final SurfaceView sv;
    private final FsControls controls;
    private RtspPlayer player;
    private Surface surface;
    private boolean sizeOk, wantPlay;             // sizeOk = surface 已有真实尺寸可启流
    private boolean fsMode;                        // 是否全屏（控制层仅全屏响应点击）
    private Listener listener;

    // tap 判定
    private float tapDownX, tapDownY;
    /**
     * Uptime of the last ACTION_DOWN, paired with tapDownX/Y to decide on ACTION_UP whether the
     * gesture was a tap.
     */
    private long tapDownAt;

    // updateRect 去抖：只在值变化时才应用，免重复 setLayoutParams。
    private int lastX = -1, lastY = -1, rectW = 1, rectH = 1;

    // 播放上下文
    private String host = "", user = "", pass = "";
    /**
     * Defaults used only until play() overwrites every field here.
     */
    private int port = 80, channel = 103;

    public RtspVideoView(Context ctx) {
        super(ctx);
        sv = new SurfaceView(ctx);
        sv.setZOrderOnTop(false);     // 默认不提层，可经 {@link #setZOrderOnTop} 调整。
        sv.getHolder().addCallback(this);
        addView(sv, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        controls = new FsControls(ctx, new FsControls.Callback() {
            @Override public void onBack() {
                Listener l = listener;
                if (l != null) l.onNativeEvent("back", null, false);
            }
            @Override public void onPtz(String dir, boolean pressed) {
                Listener l = listener;
                if (l != null) l.onNativeEvent("ptz", dir, pressed);
            }
        });
        // Added after the SurfaceView, so the FrameLayout draws the controls on top of the video.
        addView(controls, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** 设置全屏状态：全屏显控制层（可点显隐）；退出全屏恢复触屏穿透。 */
    public void setFullscreen(boolean on) {
        try {
            // Repeating the current mode does nothing, so the overlay is not pulsed again or the
            // listener reset.
            if (fsMode == on) return;
            fsMode = on;
            if (on) {
                setOnTouchListener(tapHandler);
                controls.pulse();          // 进全屏亮一次
            } else {
                setOnTouchListener(null);  // 非全屏：不拦截
                controls.hide();
            }
            CrashLog.w(TAG, "setFullscreen " + on);
        } catch (Throwable t) { CrashLog.w(TAG, "setFullscreen 异常: " + t); }
    }

    /** 设置是否显示云台。 */
    public void setPtzSupport(boolean ptz) {
        try { controls.setPtzEnabled(ptz); } catch (Throwable t) { CrashLog.w(TAG, "setPtzSupport 异常: " + t); }
    }

    public void setListener(Listener l) { this.listener = l; }

    /** 全屏态下对 tap 做控制层显隐。 */
    private final View.OnTouchListener tapHandler = new View.OnTouchListener() {
        @Override public boolean onTouch(View v, MotionEvent e) {
            if (!fsMode) return false;   // 非全屏从不响应点击
            try {
                int act = e.getActionMasked();
                if (act == MotionEvent.ACTION_DOWN) {
                    tapDownX = e.getX(); tapDownY = e.getY(); tapDownAt = SystemClock.uptimeMillis();
                } else if (act == MotionEvent.ACTION_UP) {
                    long dt = SystemClock.uptimeMillis() - tapDownAt;
                    float dx = e.getX() - tapDownX, dy = e.getY() - tapDownY;
                    // A tap means under 400 ms and under 60 px of travel (60² = 3600): a move of
                    // 30,40 gives 2500 and toggles, while 50,50 gives 5000 and does not.
                    if (dt < 400 && dx * dx + dy * dy < 3600f) controls.toggle();   // 轻点 → 显隐
                }
                return true;   // 全屏态独占触摸
            } catch (Throwable t) { CrashLog.w(TAG, "tapHandler 异常: " + t); return true; }
        }
    };

    /** 切换 SurfaceView Z 序（false=不提层；true=提层）。 */
    public void setZOrderOnTop(boolean onTop) {
        try { sv.setZOrderOnTop(onTop); } catch (Throwable t) { CrashLog.w(TAG, "setZOrderOnTop 失败: " + t); }
    }

    private final RtspPlayer.Sink sink = new RtspPlayer.Sink() {
        @Override public void onStatus(String t, boolean e) {
            CrashLog.w(TAG, "status: " + t + (e ? " [err]" : ""));
            Listener l = listener; if (l != null) l.onStatus(t, e);
        }
        @Override public void onFirstFrame(long ms) { CrashLog.w(TAG, "首帧 " + ms + "ms"); }
        @Override public void onStats(RtspPlayer.Stats s) { Listener l = listener; if (l != null) l.onStats(s); }
        @Override public void onTrace(String step, String detail, boolean error) {
            CrashLog.w(TAG, "[" + step + "] " + detail);
            Listener l = listener; if (l != null) {
                // Exceptions from the listener's trace handler are swallowed here so they stop at
                // this callback.
                try { l.onTrace(step, detail, error); } catch (Throwable ignore) { /* 异常隔离 */ }
            }
        }
    };

    /** 开始拉流 + 播放；surface 未就绪时等就绪后再起。 */
    public void play(String host, int port, String user, String pass, int channel) {
        // Stopping first leaves player null, which startIfReady() requires before it creates a new
        // one.
        stopPlay();
        // Null host or credentials become empty strings; port and channel are stored as given.
        this.host = host == null ? "" : host;
        this.port = port; this.user = user == null ? "" : user; this.pass = pass == null ? "" : pass; this.channel = channel;
        wantPlay = true;
        startIfReady();
    }

    public void stopPlay() {
        wantPlay = false;
        // Teardown runs on the player's own background thread, so this returns at once.
        RtspPlayer oldP = player; player = null; surface = null;
        // stop() 已自行转后台拆除（幂等非阻塞），主线程无需自写 bg 线程
        if (oldP != null) oldP.stop();
    }

    /** 按给定绝对坐标与尺寸摆放本 View。 */
    public void updateRect(int x, int y, int w, int h, boolean force) {
        // force 参数未使用
        w = Math.max(w, 1); h = Math.max(h, 1);
        if (x == lastX && y == lastY && w == rectW && h == rectH) return;   // 无变化：免重复 setLayoutParams
        lastX = x; lastY = y; rectW = w; rectH = h;
        // Unqualified LayoutParams here is FrameLayout.LayoutParams; its margins position the view
        // only if the parent honours them.
        LayoutParams lp = new LayoutParams(rectW, rectH);
        lp.leftMargin = x; lp.topMargin = y;
        setLayoutParams(lp);
        requestLayout();
    }

    public RtspPlayer.Stats stats() {
        RtspPlayer p = player;
        // Each snapshot() moves the player's fps baseline, so videoWidth() calls made between
        // polls shorten the window the next stats() rate covers.
        RtspPlayer.Stats s = p == null ? new RtspPlayer.Stats() : p.snapshot();
        // Playing is decided here from this view's current player rather than from the snapshot
        // alone.
        s.playing = p != null && p.isRunning();
        return s;
    }

    public boolean isPlaying() { RtspPlayer p = player; return p != null && p.isRunning(); }

    /** 立即隐藏本 View（不释放播放）。 */
    public void hideNow() {
        try { controls.hide(); controls.setVisibility(INVISIBLE); } catch (Throwable ignore) { /* 非致命 */ }
        try { sv.setVisibility(INVISIBLE); } catch (Throwable ignore) { /* 非致命 */ }
        try { setVisibility(INVISIBLE); } catch (Throwable ignore) { /* 非致命 */ }
    }

    public int videoWidth() { RtspPlayer p = player; return p == null ? 0 : p.snapshot().width; }

    /**
     * Called from play() and the surface callbacks; the view's monitor keeps two callers from both
     * seeing player null and starting two players.
     */
    private synchronized void startIfReady() {
        if (!wantPlay || player != null) return;
        if (!sizeOk) return;   // 等 SurfaceView 真正布局出尺寸（surfaceChanged w>0）
        SurfaceHolder h = sv.getHolder();
        if (h == null) return;
        Surface s = h.getSurface();
        if (s == null || !s.isValid()) return;   // 无效 Surface 早退
        surface = s;
        RtspPlayer p = new RtspPlayer(host, port, user, pass, channel, sink);
        player = p;
        try {
            // start() hands the connection to its own thread, so this catch covers only failures
            // inside start() itself.
            p.start(s);
        } catch (Throwable t) {
            // 再兜一层，绝不外逃
            CrashLog.w(TAG, "p.start 失败: " + t);
            player = null;
            Listener l = listener;
            if (l != null) l.onStatus("启动失败：" + t.getClass().getSimpleName(), true);
            return;
        }
        CrashLog.w(TAG, "start " + host + ":" + port + " ch=" + channel);
    }

    @Override public void surfaceCreated(SurfaceHolder h) {
        try {
            CrashLog.w(TAG, "surfaceCreated");
            startIfReady();
        } catch (Throwable t) {
            CrashLog.w(TAG, "surfaceCreated 异常: " + t);
            // The request is dropped so later surface callbacks do not retry after a failed
            // surfaceCreated.
            wantPlay = false;
            Listener l = listener;
            if (l != null) l.onStatus("画面初始化失败：" + t.getClass().getSimpleName(), true);
        }
    }
    @Override public void surfaceChanged(SurfaceHolder h, int fmt, int w, int hh) {
        try {
            CrashLog.w(TAG, "surfaceChanged " + w + "x" + hh);
            sizeOk = w > 0 && hh > 0;   // 仅真实尺寸就绪才起流
            startIfReady();
        } catch (Throwable t) { CrashLog.w(TAG, "surfaceChanged 异常: " + t); }
    }
    @Override public void surfaceDestroyed(SurfaceHolder h) {
        try {
            CrashLog.w(TAG, "surfaceDestroyed");
            // The play request stays, so playback starts again when the surface is recreated,
            // e.g. when the view is shown again after hideNow; only stopPlay ends it.
            sizeOk = false;               // 重置尺寸态，重建后再等真实 surfaceChanged
            RtspPlayer p = player; player = null; surface = null;
            if (p != null) p.stop();
        } catch (Throwable t) { CrashLog.w(TAG, "surfaceDestroyed 异常: " + t); }
    }
}
