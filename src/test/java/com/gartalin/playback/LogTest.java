/*
 * Checks Log's in-memory tail: each line is level letter, tag and message, lines come oldest first
 * with at most n of them, and the result is an empty string when the log is empty or has just been
 * cleared.
 */
package com.gartalin.playback;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogTest {
    @Test
    public void tailKeepsTheLastLinesInOrderAndClearEmptiesIt() {
        Log.clear();
        assertEquals("", Log.tail(3));
        Log.i("A", "one");
        Log.w("B", "two");
        Log.e("C", "three");
        assertEquals("W/B: two\nE/C: three", Log.tail(2));
        assertEquals("I/A: one\nW/B: two\nE/C: three", Log.tail(10));
        Log.clear();
        assertEquals("", Log.tail(3));
    }
}
