/*
 * Exercises FsControls under Robolectric. Button presses must reach the callback in order, and
 * visibility must follow pulse, toggle, hide and the auto-hide timer as the main looper's clock
 * advances. Helpers find views by their text and dispatch single touch actions.
 */
package com.gartalin.playback;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FsControlsTest {
    private final List<String> events = new ArrayList<>();
    /**
     * Events are recorded as "back" or "<action> <down>" strings so a whole sequence can be
     * compared in one assertion.
     */
    private final FsControls c = new FsControls(RuntimeEnvironment.getApplication(), new FsControls.Callback() {
        @Override public void onBack() { events.add("back"); }
        @Override public void onPtz(String action, boolean down) { events.add(action + " " + down); }
    });

    @Test
    public void backAndPtzButtonsReportPressAndRelease() {
        find(c, "‹ 返回").performClick();
        touch(find(c, "▲"), MotionEvent.ACTION_DOWN);
        touch(find(c, "▲"), MotionEvent.ACTION_UP);
        touch(find(c, "◀"), MotionEvent.ACTION_DOWN);
        touch(find(c, "◀"), MotionEvent.ACTION_CANCEL);
        touch(find(c, "▶"), MotionEvent.ACTION_DOWN);
        touch(find(c, "▼"), MotionEvent.ACTION_DOWN);
        // Right and down only get presses here, so the list ends with two true entries and no
        // matching releases.
        assertEquals("[back, up true, up false, left true, left false, right true, down true]", events.toString());
    }

    @Test
    public void startsHiddenPulsesTogglesAndHides() {
        assertEquals(View.GONE, c.getVisibility());
        c.pulse();
        assertEquals(View.VISIBLE, c.getVisibility());
        // Five seconds passes the 4 s auto-hide, so the posted runnable runs and the overlay is
        // gone.
        idle(5);
        assertEquals(View.GONE, c.getVisibility());

        c.toggle();
        assertEquals(View.VISIBLE, c.getVisibility());
        c.toggle();
        assertEquals(View.GONE, c.getVisibility());

        c.pulse();
        c.hide();
        // The overlay is made visible by hand after hide(). If the auto-hide post were still
        // queued, the idle below would hide it again.
        c.setVisibility(View.VISIBLE);
        idle(5);
        assertEquals("hide() drops the pending auto-hide", View.VISIBLE, c.getVisibility());

        // The up button sits directly in the pad, so its parent is the view that setPtzEnabled
        // shows and hides.
        View pad = (View) find(c, "▲").getParent();
        c.setPtzEnabled(false);
        assertEquals(View.GONE, pad.getVisibility());
        c.setPtzEnabled(true);
        assertEquals(View.VISIBLE, pad.getVisibility());
    }

    static void idle(int seconds) {
        // Advances the main looper's clock by the given time and runs whatever tasks come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static void touch(View v, int action) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both set to now; the listener reads only the action, not
        // the position.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
    }

    static TextView find(View v, String text) {
        // Searches depth-first and returns the first TextView whose text matches exactly, or null
        // if none does.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }
}
