/*
 * Hosts a video surface with a control overlay above it, and starts an RtspPlayer only when three
 * conditions hold together: a pending play request (wantPlay), a surface with positive size
 * (sizeOk) and a valid Surface. play and playPath record the target and call startIfReady, and the
 * SurfaceHolder callbacks call it again as the surface becomes ready, so either order leads to
 * playback. stopPlay and surface destruction both drop the player reference and stop it. Player
 * events come in through the sink and go on to the Listener. In fullscreen mode a touch listener
 * on this layer toggles the controls on a short tap.
 */
package com.gartalin.playback;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 原生播放视图 = SurfaceView（画面）+ FsControls（全屏按钮/云台/点击唤起）。
 * 本类负责：按外部传入的位姿 setLayoutParams 跟随、启停播放。
 */
public class RtspVideoView extends FrameLayout implements SurfaceHolder.Callback {
    private static final String TAG = "RtspVideoView";

    /**
     * Receives status, stats and traces relayed from the sink, plus control-bar actions; every
     * caller checks for null, so setting it to null silences all events.
     */
    public interface Listener {
        void onStatus(String msg, boolean isError);
        void onStats(RtspPlayer.Stats s);
        /** 全屏控制条动作：action = "back"/"ptz"，arg = 云台方向，down=按下。 */
        void onNativeEvent(String action, String arg, boolean down);
        /** 播放器各阶段轨迹 */
        void onTrace(String stage, String detail, boolean isError);
    }

    private final SurfaceView sv;
    private final FsControls controls;
    private Listener listener;

    /**
     * Non-null only between a successful startIfReady and the next stopPlay or surfaceDestroyed;
     * readers copy it into a local so the check and the use see the same instance.
     */
    private RtspPlayer player;
    private Surface surface;
    /**
     * Set by surfaceChanged when width and height are both positive, and cleared on destruction.
     */
    private boolean sizeOk;
    /**
     * Set by play and playPath, cleared by stopPlay, surfaceDestroyed or a failed surfaceCreated;
     * startIfReady does nothing while it is false.
     */
    private boolean wantPlay;
    private boolean fsMode;     // 全屏控制条模式

    private String host = "";
    private int port = 80;
    private String user = "";
    private String pass = "";
    private int channel = 103;
    private String rtspPath = null;   // 历史回放：playPath 置上，实时置 null

    // 上一次 setLayoutParams 的几何，位姿没变就省一次 requestLayout
    private int lastX = -1, lastY = -1, rectW = 1, rectH = 1;

    /**
     * Children are added in this order, video first and controls second, so the controls draw
     * above the video inside this FrameLayout.
     */
    public RtspVideoView(Context context) {
        super(context);
        sv = new SurfaceView(context);
        sv.setZOrderOnTop(false);
        // The surface lifecycle callbacks registered here are what start playback once the surface
        // exists.
        sv.getHolder().addCallback(this);
        addView(sv, new FrameLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // 控制条浮在画面之上，MATCH_PARENT 铺满本原生层
        controls = new FsControls(context, new FsControls.Callback() {
            // Back is forwarded with a null arg and down=false; onPtz below passes the direction
            // as arg together with the press state.
            @Override public void onBack() {
                if (listener != null) listener.onNativeEvent("back", null, false);
            }
            @Override public void onPtz(String action, boolean down) {
                if (listener != null) listener.onNativeEvent("ptz", action, down);
            }
        });
        addView(controls, new FrameLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * 全屏控制条模式开关。onTouch 监听直接设在本原生层（不是 sv）；
     * 全程 try/catch 兜底。
     */
    public void setFullscreen(boolean on) {
        try {
            // A repeated call with the same value returns early, so the touch listener and
            // controls are not reset.
            if (fsMode == on) return;
            fsMode = on;
            if (on) {
                // tapHandler also checks fsMode itself, so a stale listener ignores touches
                // outside fullscreen.
                setOnTouchListener(tapHandler);
                controls.pulse();
            } else {
                setOnTouchListener(null);
                controls.hide();
            }
            CrashLog.w(TAG, "setFullscreen " + on);
        } catch (Throwable e) {
            CrashLog.w(TAG, "setFullscreen 异常: " + e);
        }
    }

    /** 云台按钮开关（设备不支持 PTZ 时藏） */
    public void setPtzSupport(boolean ok) {
        try { controls.setPtzEnabled(ok); }
        catch (Throwable e) { CrashLog.w(TAG, "setPtzSupport 异常: " + e); }
    }

    public void setListener(Listener l) { this.listener = l; }

    public void setZOrderOnTop(boolean onTop) {
        try { sv.setZOrderOnTop(onTop); }
        catch (Throwable e) { CrashLog.w(TAG, "setZOrderOnTop 失败: " + e); }
    }

    public void play(String h, int p, String u, String pw, int ch) {
        // The current player is stopped first, so calling play again restarts playback instead of
        // running two players; null strings become empty.
        stopPlay();
        host = h != null ? h : ""; port = p;
        user = u != null ? u : ""; pass = pw != null ? pw : "";
        // A null rtspPath makes startIfReady use the channel constructor.
        channel = ch; rtspPath = null;   // 实时
        wantPlay = true;
        // Starts at once if the surface is already sized and valid; otherwise a later surface
        // callback starts it.
        startIfReady();
    }

    /** 历史回放：按 rtspPath 路径播放 */
    public void playPath(String h, int p, String u, String pw, String path) {
        stopPlay();
        host = h != null ? h : ""; port = p;
        user = u != null ? u : ""; pass = pw != null ? pw : "";
        // A null or empty path falls back to the channel constructor with channel 0; a non-empty
        // path selects path playback.
        channel = 0; rtspPath = path;
        wantPlay = true;
        startIfReady();
    }

    public void stopPlay() {
        wantPlay = false;
        // References are cleared before stop() runs, so a later startIfReady creates a fresh
        // player.
        RtspPlayer old = player; player = null; surface = null;
        if (old != null) old.stop();
    }

    /** 跟着外部位姿对齐（只在位姿真变了才 requestLayout） */
    public void updateRect(int x, int y, int w, int h, boolean fullscreen) {
        // Sizes below 1 are raised to 1, e.g. a 0x0 request becomes 1x1.
        w = Math.max(w, 1); h = Math.max(h, 1);
        // The comparison uses the clamped size, so 0x0 and 1x1 at the same position count as
        // unchanged.
        if (x == lastX && y == lastY && w == rectW && h == rectH) return;
        lastX = x; lastY = y; rectW = w; rectH = h;
        LayoutParams lp = new LayoutParams(w, h);
        // Position is applied as left and top margins on a w by h layout.
        lp.leftMargin = x; lp.topMargin = y;
        setLayoutParams(lp);
        requestLayout();
    }

    public RtspPlayer.Stats stats() {
        RtspPlayer p = player;
        // With no player, an empty Stats is returned; playing comes from the same instance the
        // snapshot was taken from.
        RtspPlayer.Stats s = p == null ? new RtspPlayer.Stats() : p.snapshot();
        s.playing = p != null && p.isRunning();
        return s;
    }

    public boolean isPlaying() { RtspPlayer p = player; return p != null && p.isRunning(); }

    /** 立即隐藏控制条、画面与本原生层。 */
    public void hideNow() {
        // Each step has its own try, so a failure in one does not skip hiding the rest.
        try { controls.hide(); controls.setVisibility(INVISIBLE); } catch (Throwable ignored) {}
        try { sv.setVisibility(INVISIBLE); } catch (Throwable ignored) {}
        try { setVisibility(INVISIBLE); } catch (Throwable ignored) {}
    }

    /** 当前播放器快照里的视频宽，无播放器时为 0 */
    public int videoWidth() {
        RtspPlayer p = player;
        return p == null ? 0 : p.snapshot().width;
    }

    /**
     * Synchronized because both the play methods and the surface callbacks reach it; the guards
     * return quietly until every condition holds and never create a second player.
     */
    private synchronized void startIfReady() {
        if (!wantPlay || player != null) return;
        if (!sizeOk) return;
        SurfaceHolder h = sv.getHolder();
        if (h == null) return;
        Surface surf = h.getSurface();
        if (surf == null || !surf.isValid()) return;
        surface = surf;
        // Both constructors share the same sink, so live and recorded playback report events the
        // same way.
        RtspPlayer p = (rtspPath != null && rtspPath.length() > 0)
            ? new RtspPlayer(host, port, user, pass, rtspPath, sink)
            : new RtspPlayer(host, port, user, pass, channel, sink);
        player = p;
        try {
            p.start(surf);
        } catch (Throwable t) {
            CrashLog.w(TAG, "p.start 失败: " + t);
            // Only the player reference is dropped; wantPlay stays true, so the next surface
            // callback tries to start again.
            player = null;
            if (listener != null) listener.onStatus("启动失败：" + t.getClass().getSimpleName(), true);
            return;
        }
        CrashLog.w(TAG, "start " + host + ":" + port + " ch=" + channel);
    }

    @Override public void surfaceCreated(SurfaceHolder holder) {
        try {
            CrashLog.w(TAG, "surfaceCreated");
            startIfReady();
        } catch (Throwable t) {
            CrashLog.w(TAG, "surfaceCreated 异常: " + t);
            // wantPlay is cleared so later surface callbacks do not keep retrying after this
            // failure.
            wantPlay = false;
            if (listener != null) listener.onStatus("画面初始化失败：" + t.getClass().getSimpleName(), true);
        }
    }

    @Override public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        try {
            CrashLog.w(TAG, "surfaceChanged " + w + "x" + h);
            // A zero size marks the surface unusable without stopping a running player; a positive
            // size lets a pending play start.
            sizeOk = w > 0 && h > 0;
            startIfReady();
        } catch (Throwable t) { CrashLog.w(TAG, "surfaceChanged 异常: " + t); }
    }

    @Override public void surfaceDestroyed(SurfaceHolder holder) {
        try {
            CrashLog.w(TAG, "surfaceDestroyed");
            // Both flags are cleared, so a recreated surface does not resume playback until play
            // or playPath is called again.
            wantPlay = false; sizeOk = false;
            RtspPlayer old = player; player = null; surface = null;
            if (old != null) old.stop();
        } catch (Throwable t) { CrashLog.w(TAG, "surfaceDestroyed 异常: " + t); }
    }

    /**
     * 单击浮现/收起控制条（全屏模式才响应）。在"手指抬起"时判定——点击与否
     * 用时间/位移分辨。全程 try/catch。
     */
    private final View.OnTouchListener tapHandler = new View.OnTouchListener() {
        // Position and uptime of the last ACTION_DOWN, compared when the finger lifts.
        private float ax, ay;
        private long at;
        @Override public boolean onTouch(View v, MotionEvent e) {
            // Returning false outside fullscreen leaves the event to other handlers.
            if (!fsMode) return false;
            try {
                int act = e.getActionMasked();
                if (act == MotionEvent.ACTION_DOWN) {
                    ax = e.getX(); ay = e.getY();
                    at = SystemClock.uptimeMillis();
                    return true;   // 自己拿到本次手势的后续事件
                } else if (act == MotionEvent.ACTION_UP) {
                    long dt = SystemClock.uptimeMillis() - at;
                    float dx = e.getX() - ax, dy = e.getY() - ay;
                    // A tap is an up within 400 ms and less than 60 px from the down point; moving
                    // 30 and 40 gives 900+1600=2500 < 3600 and toggles, while 50 and 40 gives 4100
                    // and does not.
                    if (dt < 400 && dx * dx + dy * dy < 60f * 60f) controls.toggle();
                }
                // Moves and other actions are consumed too, so the whole gesture stays with this
                // layer.
                return true;
            } catch (Throwable t) {
                CrashLog.w(TAG, "tapHandler 异常: " + t);
                return true;
            }
        }
    };

    /**
     * Each callback copies listener into a local before checking it, so a setListener(null)
     * between the check and the call cannot cause a null dereference.
     */
    private final RtspPlayer.Sink sink = new RtspPlayer.Sink() {
        @Override public void onStatus(String msg, boolean isError) {
            CrashLog.w(TAG, "status: " + msg + (isError ? " [err]" : ""));
            Listener l = listener; if (l != null) l.onStatus(msg, isError);
        }
        @Override public void onFirstFrame(long elapsedMs) {
            // The first-frame time is only logged, not passed to the Listener.
            CrashLog.w(TAG, "首帧 " + elapsedMs + "ms");
        }
        @Override public void onStats(RtspPlayer.Stats s) {
            Listener l = listener; if (l != null) l.onStats(s);
        }
        @Override public void onTrace(String stage, String detail, boolean isError) {
            CrashLog.w(TAG, "[" + stage + "] " + detail);
            // Exceptions from the listener's trace handler are swallowed so they do not propagate
            // back into the player.
            Listener l = listener; if (l != null) try { l.onTrace(stage, detail, isError); } catch (Throwable ignored) {}
        }
    };
}
