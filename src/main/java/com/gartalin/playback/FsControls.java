/*
 * Builds a full-screen overlay in code with a back button in the top-start corner and a four-way
 * PTZ pad in the bottom-end corner, each forwarding input to one Callback. The overlay starts
 * GONE. pulse() shows it and schedules one shared autoHide runnable on the main looper, while
 * toggle() and hide() can cancel that runnable. setPtzEnabled() hides only the pad.
 */
package com.gartalin.playback;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 全屏控制层（纯代码布局）：左上角返回，右下角云台方向键。
 * 默认隐藏；pulse() 显示几秒后自动隐藏。
 */
public class FsControls extends FrameLayout {

    /**
     * onPtz gets true for each press and false for the release or cancel of the same button, so a
     * caller can start a movement on press and stop it on release.
     */
    public interface Callback {
        void onBack();
        /** action = up/down/left/right，down=按下，松开或取消时为 false。 */
        void onPtz(String action, boolean down);
    }

    private static final long AUTO_HIDE_MS = 4000;

    private final Callback cb;
    private final LinearLayout pad;
    /**
     * Uses the main looper, so autoHide changes visibility on the UI thread whichever thread calls
     * pulse().
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single instance is kept so that removeCallbacks in pulse() and hide() can find the pending
     * post.
     */
    private final Runnable autoHide = new Runnable() {
        @Override public void run() { setVisibility(GONE); }
    };

    public FsControls(Context ctx, Callback cb) {
        super(ctx);
        this.cb = cb;
        TextView back = button("‹ 返回");
        back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { FsControls.this.cb.onBack(); }
        });
        addView(back, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));

        pad = new LinearLayout(ctx);
        pad.setOrientation(LinearLayout.VERTICAL);
        pad.setGravity(Gravity.CENTER);
        pad.addView(ptz("▲", "up"));
        // The default horizontal orientation puts left and right side by side between up and down.
        LinearLayout row = new LinearLayout(ctx);
        row.addView(ptz("◀", "left"));
        row.addView(ptz("▶", "right"));
        pad.addView(row);
        pad.addView(ptz("▼", "down"));
        addView(pad, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
        setVisibility(GONE);
    }

    private TextView button(String text) {
        TextView b = new TextView(getContext());
        b.setText(text);
        b.setTextColor(Color.WHITE);
        b.setTextSize(16);
        b.setGravity(Gravity.CENTER);
        // An alpha of 0x99 over black gives a semi-transparent backdrop behind the white text.
        b.setBackgroundColor(0x99000000);
        int p = dp(12);
        b.setPadding(p, p, p, p);
        return b;
    }

    private TextView ptz(String text, final String action) {
        TextView b = button(text);
        b.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent e) {
                int act = e.getActionMasked();
                if (act == MotionEvent.ACTION_DOWN) cb.onPtz(action, true);
                else if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) cb.onPtz(action, false);
                // Returning true claims the gesture from ACTION_DOWN, so this listener also
                // receives the UP or CANCEL that ends it. MOVE and other actions are consumed
                // without a callback.
                return true;
            }
        });
        return b;
    }

    private int dp(float v) {
        // For example, 12 dp at density 2.0 gives 24 px, and the cast truncates any fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    /** 显示，几秒后自动隐藏。 */
    public void pulse() {
        setVisibility(VISIBLE);
        // Removing the earlier post first means repeated pulses keep the overlay up until 4 s
        // after the latest call, rather than hiding at the first deadline.
        ui.removeCallbacks(autoHide);
        ui.postDelayed(autoHide, AUTO_HIDE_MS);
    }

    /** 显示中则隐藏，否则 pulse。 */
    public void toggle() {
        if (getVisibility() == VISIBLE) hide();
        else pulse();
    }

    /** 立即隐藏，并取消待执行的自动隐藏。 */
    public void hide() {
        ui.removeCallbacks(autoHide);
        setVisibility(GONE);
    }

    /** 设备不支持云台时隐藏方向键。 */
    public void setPtzEnabled(boolean on) {
        // Only the pad changes, and the back button stays available.
        pad.setVisibility(on ? VISIBLE : GONE);
    }
}
