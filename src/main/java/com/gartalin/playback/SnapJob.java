/*
 * Fetches one frame of a recorded camera stream and saves it as a JPEG thumbnail, reporting thumb,
 * skip or error to an Events callback. start stops any earlier job and runs runJob on a new
 * wmt-thumb thread. That thread posts a download request, feeds the received bytes through
 * PsDemuxer into ChunkMp4Writer, and ends the download once the first MP4 segment is reported. The
 * frame is then read from that MP4, scaled and written as JPEG. Each job carries its own cancel
 * flag, and only the job whose flag is still current may clear the folder's MP4 files and reset
 * running.
 */
package com.gartalin.playback;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 轻量"取一帧作缩略图"小任务，职责：
 *  - 跑在独立的 {@code wmt-thumb} 线程；
 *  - 复用 HikDownloader（同步 POST）+ PsDemuxer + ChunkMp4Writer；
 *  - 目标 JPEG 已存在且大于 512 字节时直接复用；
 *  - 一旦第一段 MP4 落盘就立即停止下载，用 MediaMetadataRetriever 取 0 帧输出 JPEG；
 *  - 完成 / 跳过 / 失败统一通过回调上报。
 *
 * 设计要点：
 *  - start 是非阻塞的；后台线程一帧封面落盘或超时即退出；
 *  - 下载时间上限 12s，字节上限由 maxMB 决定；
 *  - cancel 通过 HikDownloader.Consumer 返回 false 结束下载；
 *  - 失败全部通过 {@link Events} 上报。
 */
public final class SnapJob {

    public interface Events {
        /** type 为 thumb（附 path：JPEG 绝对路径）、skip 或 error（附 msg） */
        void on(JSONObject event);
    }

    // Each job has its own flag, so a restart cannot clear the cancel of the job it replaces.
    private volatile AtomicBoolean cancel = new AtomicBoolean(false);
    /**
     * Set true by start; set false by stop, or by the still-current job when it ends.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Read and written only inside synchronized start and stop.
     */
    private Thread worker;

    public boolean isRunning() {
        return running.get();
    }

    /** @param outDir 输出目录（临时 mp4 与 JPEG 均写在此目录）
     *  @param name   缩略图文件名（不含后缀，为空时自动生成）
     *  @param maxMB  下载字节上限（MB） */
    public synchronized void start(final String uri, final String user, final String pass,
                                   final String outDir, final String name,
                                   final int maxMB, final Events events) {
        // Cancels and interrupts any earlier worker first, then gives the new run a flag of its
        // own, so the earlier worker stays cancelled.
        stop();
        // The worker gets this flag as a parameter rather than reading the field, so a later start
        // replacing the field does not change what this worker checks.
        final AtomicBoolean c = cancel = new AtomicBoolean(false);
        running.set(true);
        worker = new Thread(new Runnable() {
            @Override
            public void run() { runJob(uri, user, pass, outDir, name, maxMB, events, c); }
        }, "wmt-thumb");
        worker.start();
    }

    public synchronized void stop() {
        // The worker reads this flag on each chunk it receives, so the download ends at its next
        // data callback.
        cancel.set(true);
        Thread t = worker;
        if (t != null) t.interrupt();
        worker = null;
        running.set(false);
    }

    private void runJob(String uri, String user, String pass,
                        String outDir, String name, int maxMB, Events events,
                        final AtomicBoolean cancel) {
        File mp4Dir = new File(outDir);
        String mp4Path = null;
        try {
            if (uri == null || uri.length() == 0) {
                fail(events, "缺少 uri（playbackURI）");
                return;
            }
            // 1. 主机名解析
            Matcher m = Pattern.compile("rtsp://([^/:]+)").matcher(uri);
            if (!m.find()) {
                fail(events, "playbackURI 无法解析");
                return;
            }
            String host = m.group(1);
            if (!mp4Dir.exists()) mp4Dir.mkdirs();
            // Runs before the request, so leftover MP4 files in the folder cannot be taken for
            // this job's segment.
            cleanMp4(mp4Dir);

            // 目标文件名：只保留安全字符
            String base = (name != null && name.length() != 0) ? name : "thumb_" + System.currentTimeMillis();
            // Any character other than letters, digits, '_' or '-' becomes '_', so "cam 1/a"
            // becomes "cam_1_a.jpg".
            File jpg = new File(mp4Dir, base.replaceAll("[^0-9A-Za-z_\\-]", "_") + ".jpg");
            // 已有有效缩略图则直接复用
            if (jpg.exists() && jpg.length() > 512L) {
                emit(events, jpg.getAbsolutePath());
                return;
            }

            // 2. 初始化 demuxer + writer
            final PsDemuxer demuxer = new PsDemuxer();
            // A one-slot array lets the anonymous listener store a value that the enclosing method
            // reads later.
            final String[] gotPath = new String[]{null};
            final ChunkMp4Writer writer = new ChunkMp4Writer(
                    mp4Dir.getAbsolutePath(), 2, new ChunkMp4Writer.Listener() {
                @Override
                public void onChunk(int index, String path, long startUs, long durUs, int frames, String codec) {
                    // 第一段已经落盘，提前中断下载拿封面
                    if (gotPath[0] == null) {
                        // Only the first segment is kept; later segments leave gotPath unchanged.
                        gotPath[0] = path;
                    }
                }
                @Override
                public void onError(String msg) { /* 静默 */ }
            });
            demuxer.setListener(new PsDemuxer.Listener() {
                @Override
                public void videoFrame(long ts, byte[] d, int off, int sz) {
                    writer.frame(ts, d, off, sz);
                }
                // 封面无需音频
            });

            // 3. 拼 ISAPI body
            StringBuilder xml = new StringBuilder();
            xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            xml.append("<downloadRequest><playbackURI>").append(xmlEscape(uri)).append("</playbackURI>");
            xml.append("<userName>").append(xmlEscape(user == null ? "" : user)).append("</userName>");
            xml.append("<password>").append(xmlEscape(pass == null ? "" : pass)).append("</password>");
            xml.append("</downloadRequest>");

            // 4. 硬上限：最多 12s，或下载达到 maxMB 也停
            final long deadline = System.currentTimeMillis() + 12000L;
            // maxMB below 1 counts as 1, so maxMB = 0 gives 1 × 1024 × 1024 = 1048576 bytes. The
            // long factor keeps large values from overflowing int.
            final long maxBytes = Math.max(1, maxMB) * 1024L * 1024L;
            long[] totalBytes = new long[]{0L};

            // 5. 一次 POST 拉流（封面只要首段，到了就 cancel）
            HikDownloader.post(host, "/ISAPI/ContentMgmt/download", xml.toString(), user, pass,
                    new HikDownloader.Consumer() {
                        @Override
                        public boolean onData(byte[] b, int off, int len) {
                            if (cancel.get()) return false;
                            totalBytes[0] += len;
                            // Bytes are fed before the gotPath check, so a segment completed by
                            // this very chunk stops the download at once.
                            try { demuxer.feed(b, off, len); } catch (Throwable t) { return false; }
                            // 第一段已落盘就停
                            if (gotPath[0] != null) return false;
                            if (System.currentTimeMillis() > deadline) return false;
                            if (totalBytes[0] >= maxBytes) return false;
                            return true;
                        }
                    });

            // The demuxer is finished before the writer, so frames it still holds reach the writer
            // before the writer closes.
            try { demuxer.finish(); } catch (Throwable ignore) {}
            try { writer.finish(); } catch (Throwable ignore) {}
            // Read only after both finish calls, so a path reported during them is also picked up.
            mp4Path = gotPath[0];

            // 6. 没拿到 mp4 则上报 skip
            if (mp4Path == null) {
                skip(events);
                return;
            }

            // 7. 抽封面 → 写 JPEG
            Bitmap bmp = null;
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                mmr.setDataSource(mp4Path);
                bmp = mmr.getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                // When time 0 yields nothing, a negative time lets the retriever choose a
                // representative frame instead.
                if (bmp == null) bmp = mmr.getFrameAtTime(-1L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            } catch (Throwable ignore) {
                bmp = null;
            } finally {
                try { mmr.release(); } catch (Throwable ignore) {}
            }
            if (bmp == null) {
                skip(events);
                return;
            }
            Bitmap frame = bmp;
            // 缩略图宽度上限 640（避免缩略图本身太大）
            try {
                int w = bmp.getWidth(), h = bmp.getHeight();
                if (w > 640 && h > 0) {
                    // Keeps the aspect ratio: 1920×1080 gives round(1080 × 640 / 1920) = 360, so
                    // the result is 640×360.
                    int nh = (int) Math.round(h * 640.0 / w);
                    if (nh > 0) {
                        Bitmap scaled = Bitmap.createScaledBitmap(bmp, 640, nh, true);
                        if (scaled != null) bmp = scaled;
                    }
                }
            } catch (Throwable ignore) {}
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(jpg);
                boolean ok = bmp.compress(Bitmap.CompressFormat.JPEG, 82, fos);
                fos.flush();
                // Throwing here goes to the outer catch, which reports error rather than thumb.
                if (!ok) throw new Exception("JPEG 编码失败");
            } finally {
                try { if (fos != null) fos.close(); } catch (Throwable ignore) {}
            }
            // The scaled copy is recycled only when scaling produced a distinct bitmap; the
            // original frame is recycled on the next line either way.
            if (bmp != frame) {
                try { bmp.recycle(); } catch (Throwable ignore) {}
            }
            try { frame.recycle(); } catch (Throwable ignore) {}

            emit(events, jpg.getAbsolutePath());
        } catch (Throwable t) {
            fail(events, "缩略图失败: " + t);
        } finally {
            if (mp4Path != null) {
                try { new File(mp4Path).delete(); } catch (Throwable ignore) {}
            }
            // Also removes any extra segments the writer produced beyond the first one. A job that a
            // later start() replaced leaves the folder and the running flag to the new job.
            synchronized (this) {
                // Compared by identity under the same lock that start and stop hold, so the test
                // cannot interleave with a flag swap.
                if (this.cancel == cancel) {
                    cleanMp4(mp4Dir);
                    running.set(false);
                }
            }
        }
    }

    /**
     * Deletes every file ending in .mp4 directly inside d, without going into subfolders. A null
     * listing and any errors are ignored.
     */
    private static void cleanMp4(File d) {
        try {
            File[] ff = d.listFiles();
            if (ff != null) for (File f : ff) {
                if (f.getName().endsWith(".mp4")) f.delete();
            }
        } catch (Throwable ignore) {}
    }

    /**
     * All three reporters call ev.on on the worker thread, not on the thread that called start.
     */
    private static void emit(Events ev, String absJpg) {
        JSONObject p = new JSONObject();
        p.put("type", "thumb");
        p.put("path", absJpg);
        ev.on(p);
    }

    private static void skip(Events ev) {
        JSONObject p = new JSONObject();
        p.put("type", "skip");
        ev.on(p);
    }

    private static void fail(Events ev, String msg) {
        JSONObject p = new JSONObject();
        p.put("type", "error");
        p.put("msg", msg);
        ev.on(p);
    }

    private static String xmlEscape(String s) {
        if (s == null) return "";
        // '&' is replaced first, so the entities added afterwards are not escaped again. For
        // example, "a<b&c" becomes "a&lt;b&amp;c".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
