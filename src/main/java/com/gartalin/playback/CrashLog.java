/*
 * Logs messages through Log and also appends timestamped lines to a file in the app's external
 * files directory. init must run first to choose that file; until then w still logs but writes
 * nothing to disk, and reset does nothing. Each write opens the file in append mode, writes one
 * UTF-8 line and closes it again, so no stream is held between calls. The class also builds
 * diagnostic text listing the device's video/avc decoders and a one-line MediaFormat summary.
 */
package com.gartalin.playback;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 轻量关键节点日志。
 *
 * <p>两份输出：
 * <ol>
 *   <li>{@link Log}（logcat）；</li>
 *   <li>追加到外部文件目录下的 {@code wmt-rtsp.log}，可在文件管理器里直接看。</li>
 * </ol>
 *
 * <p>提供 {@link #w} 打日志、{@link #reset} 在新一轮播放开始时清空日志文件。
 */
public final class CrashLog {

    private static final String TAG = "CrashLog";

    /** 构建号，用于确认装上的是哪一版。 */
    public static final String BUILD = "b35";

    /**
     * Null until init succeeds; callers copy it to a local so one consistent value is used for the
     * whole call.
     */
    private static volatile File file;
    private static volatile boolean initTried;

    private CrashLog() {}

    /** 启动早期调用一次；之后再调用无操作。 */
    public static void init(Context ctx) {
        // The flag is set before the work, so a failed init is never retried and file stays null.
        if (initTried) return;
        initTried = true;
        try {
            File dir = ctx.getExternalFilesDir(null);
            if (dir == null) {
                // getExternalFilesDir returns null when shared storage is unavailable, so a fixed
                // path under the package name is used instead.
                dir = new File("/sdcard/Android/data/" + ctx.getPackageName() + "/files");
            }
            // A directory that cannot be created is only logged; later writes then fail silently
            // inside write.
            if (!dir.exists() && !dir.mkdirs()) {
                Log.w(TAG, "\u65e5\u5fd7\u76ee\u5f55\u5efa\u4e0d\u51fa\u6765: " + dir);
            }
            file = new File(dir, "wmt-rtsp.log");
            Log.i(TAG, "\u843d\u76d8\u65e5\u5fd7 " + file.getAbsolutePath());
        } catch (Throwable t) {
            Log.w(TAG, "\u843d\u76d8\u65e5\u5fd7\u521d\u59cb\u5316\u5931\u8d25: " + t);
        }
    }

    /** 日志文件路径，未初始化返回占位。 */
    public static String path() {
        File f = file;
        return f == null ? "(\u672a\u521d\u59cb\u5316)" : f.getAbsolutePath();
    }

    /** 打日志（logcat + 落盘）。 */
    public static void w(String tag, String msg) {
        Log.i(tag, msg);
        write(tag, msg);
    }

    private static void write(String tag, String msg) {
        final File f = file;
        if (f == null) return;
        try {
            // A fresh SimpleDateFormat per call avoids sharing that non-thread-safe class; only
            // time of day is written, in the device's time zone.
            String t = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
            FileOutputStream os = new FileOutputStream(f, true);
            try {
                OutputStreamWriter w = new OutputStreamWriter(os, "UTF-8");
                w.write(t + " [" + tag + "] " + msg + "\n");
                w.flush();
            } finally {
                // Closing in finally releases the file even if the write throws; the outer catch
                // then swallows the failure so logging never throws.
                os.close();
            }
        } catch (Throwable ignore) {
        }
    }

    /** 清空日志文件（新一轮播放开始时调用），再写一行分隔标记。 */
    public static void reset() {
        final File f = file;
        if (f == null) return;
        try {
            // Opening with append set to false truncates the file to zero length.
            FileOutputStream os = new FileOutputStream(f, false);
            os.close();
        } catch (Throwable ignore) {}
        // The separator line goes only to the file, not to Log.
        write(TAG, "===== \u65b0\u4e00\u8f6e\u64ad\u653e =====");
    }

    /**
     * 列出本机所有 AVC（video/avc）解码器，返回一段诊断文本。
     */
    public static String dumpCodecs() {
        StringBuilder sb = new StringBuilder();
        try {
            int n = MediaCodecList.getCodecCount();
            sb.append("\u8bbe\u5907\u89e3\u7801\u5668 (").append(n).append(" \u4e2a):\n");
            for (int i = 0; i < n; i++) {
                MediaCodecInfo ci = MediaCodecList.getCodecInfoAt(i);
                // Encoders are skipped, and the break below lists each decoder at most once even
                // if it reports video/avc several times.
                if (ci == null || ci.isEncoder()) continue;
                String[] types = ci.getSupportedTypes();
                if (types == null) continue;
                for (String t : types) {
                    if (t == null) continue;
                    if (t.equalsIgnoreCase("video/avc")) {
                        sb.append("  - ").append(ci.getName());
                        try {
                            MediaCodecInfo.CodecCapabilities cc = ci.getCapabilitiesForType(t);
                            if (cc != null) {
                                // Only the number of supported color formats is shown, or "?" when
                                // the array is null.
                                sb.append("  colorFormats=")
                                  .append(cc.colorFormats == null ? "?" : String.valueOf(cc.colorFormats.length));
                            }
                        } catch (Throwable ignored) {}
                        sb.append('\n');
                        break;
                    }
                }
            }
            // Every decoder line starts with two spaces and a dash, so no such text means no
            // decoder was found and a notice is added.
            if (sb.indexOf("  - ") < 0) {
                sb.append("  (\u6ca1\u6709\u627e\u5230 video/avc \u89e3\u7801\u5668\uff01\u8fd9\u53f0\u8bbe\u5907\u53ea\u80fd\u8f6f\u89e3)\n");
            }
        } catch (Throwable t) {
            // Enumeration errors go into the returned text instead of being thrown, keeping the
            // lines already built.
            sb.append("\u679a\u4e3e\u89e3\u7801\u5668\u5931\u8d25: ").append(t).append('\n');
        }
        return sb.toString();
    }

    /**
     * 把 MediaFormat 的 mime、宽高、csd 长度和色彩格式拼成一行。
     */
    public static String fmtSummary(MediaFormat fmt) {
        // Fields are read through Log.safe and Log.csdLen instead of direct MediaFormat getters,
        // in the order mime, size, csd lengths, color.
        return "MediaFormat: " + Log.safe(fmt, MediaFormat.KEY_MIME)
                + " " + Log.safe(fmt, MediaFormat.KEY_WIDTH) + "x" + Log.safe(fmt, MediaFormat.KEY_HEIGHT)
                + " csd-0=" + Log.csdLen(fmt, "csd-0")
                + " csd-1=" + Log.csdLen(fmt, "csd-1")
                + " color=" + Log.safe(fmt, MediaFormat.KEY_COLOR_FORMAT);
    }
}
