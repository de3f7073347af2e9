/*
 * Sends each info, warning and error line to logcat and to a bounded in-memory queue holding the
 * newest 200 entries. tail() joins that queue back into text, and clear() empties it. Two helpers
 * turn MediaFormat entries into printable text without throwing.
 */
package com.gartalin.playback;

import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

/**
 * logcat 输出，同时在内存里留最近的若干行：播放页断开/失败时把尾部显示出来。
 */
public final class Log {

    private static final int KEEP = 200;
    private static final ArrayDeque<String> recent = new ArrayDeque<>();

    private Log() {}

    public static void i(String tag, String msg) { android.util.Log.i(tag, msg); keep("I", tag, msg); }

    public static void w(String tag, String msg) { android.util.Log.w(tag, msg); keep("W", tag, msg); }

    public static void e(String tag, String msg) { android.util.Log.e(tag, msg); keep("E", tag, msg); }

    /**
     * Synchronized, like clear() and tail(), so the queue is only touched under the class lock.
     * Once the queue is full the oldest line is removed before the new one is added, so the size
     * never exceeds KEEP.
     */
    private static synchronized void keep(String level, String tag, String msg) {
        if (recent.size() >= KEEP) recent.removeFirst();
        recent.addLast(level + "/" + tag + ": " + msg);
    }

    /** 清空内存里的最近行（每轮播放开始时调用）。 */
    public static synchronized void clear() { recent.clear(); }

    /** 最后 n 行，以换行连接；没有时为 ""。 */
    public static synchronized String tail(int n) {
        StringBuilder sb = new StringBuilder();
        // For example, 200 kept lines with n = 4 give skip = 196, so only the last four lines
        // print. An n above the size makes skip negative and returns every line, and n = 0 returns
        // "".
        int skip = recent.size() - n;
        for (String line : recent) {
            if (skip-- > 0) continue;
            if (sb.length() > 0) sb.append('\n');
            sb.append(line);
        }
        return sb.toString();
    }

    /** 该键的值转成文字；没有或读不出时为 "?"。 */
    public static String safe(MediaFormat fmt, String key) {
        try {
            if (fmt == null || !fmt.containsKey(key)) return "?";
            // Integer values print as numbers. A non-integer value makes getInteger throw
            // ClassCastException, and the value is then read as a string instead.
            try { return String.valueOf(fmt.getInteger(key)); } catch (ClassCastException notInt) {
                return String.valueOf(fmt.getString(key));
            }
        } catch (Throwable t) {
            return "?";
        }
    }

    /** 该 csd 缓冲的字节数；没有时为 0。 */
    public static int csdLen(MediaFormat fmt, String key) {
        try {
            ByteBuffer b = fmt == null || !fmt.containsKey(key) ? null : fmt.getByteBuffer(key);
            // limit() reports the stored length regardless of the buffer's read position.
            return b == null ? 0 : b.limit();
        } catch (Throwable t) {
            return 0;
        }
    }
}
