/*
 * Fetches a recording over HTTP for an rtsp playback URI on a worker thread, demultiplexes it with
 * PsDemuxer and writes the video frames into MP4 chunks through ChunkMp4Writer. Each start stops
 * the previous job and hands the new worker its own cancel flag, so a stop reaches only the job
 * that is current at that moment. Data flows from the downloader's consumer into the demuxer, and
 * its video frames go on to the writer. Chunk, writer error and progress events, then a closing
 * result or error, all reach Events as JSON objects. The consumer ends the download on cancel or
 * once the demuxed byte total reaches the cap.
 */
package com.gartalin.playback;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 移动端分段录制：走 ISAPI /download 流 → PsDemuxer 解封装 →
 * ChunkMp4Writer 落成 chunk mp4，chunk 完成即回吐 path 等信息。
 *
 * 每超过 4MB 发一次 progress（mb/dlMb）；用户停止走 stop()（volatile 标志）；
 * 流结束 = done；错误 = 文案。
 *
 * 线程：start() 起一条工作线程跑阻塞下载；事件经 Events 回调（始终在该工作线程，调用方自行切主线程）。
 */
public final class SegRecJob {
    /**
     * Called on the worker thread; the "type" key is one of chunk, error, progress, stopped or
     * done.
     */
    public interface Events { void on(JSONObject ev); }

    // Each job has its own flag, so a restart cannot clear the cancel of the job it replaces.
    private volatile AtomicBoolean cancel = new AtomicBoolean(false);
    /**
     * Volatile so isRunning on other threads sees changes without taking the lock.
     */
    private volatile boolean running = false;
    private Thread thread;

    public boolean isRunning() { return running; }

    /**
     * @param playbackUri rtsp:// 回放地址
     * @param maxMB 解封装后总字节上限 MB
     * @param chunkSec 单个 chunk 的时长秒
     */
    public synchronized void start(final String playbackUri, final String user, final String pass,
                                   final String outDir, final int maxMB, final int chunkSec, final Events ev) {
        stop();
        // The worker gets this flag as a parameter rather than reading the field, so replacing the
        // field later does not affect it.
        final AtomicBoolean c = cancel = new AtomicBoolean(false);
        running = true;
        thread = new Thread(new Runnable() {
            @Override public void run() { runJob(playbackUri, user, pass, outDir, maxMB, chunkSec, ev, c); }
        }, "wmt-seg");
        thread.start();
    }

    public synchronized void stop() {
        cancel.set(true);
        Thread t = thread;
        // Besides this interrupt, the consumer checks the flag on each data callback.
        if (t != null) t.interrupt();
        thread = null;
        // running is cleared at once. The old worker's finally block clears it again later only if
        // no new job has started since.
        running = false;
    }

    private void runJob(String playbackUri, String user, String pass, String outDir,
                        int maxMB, int chunkSec, final Events ev, final AtomicBoolean cancel) {
        try {
            Matcher m = Pattern.compile("rtsp://([^/:]+)").matcher(playbackUri);
            if (!m.find()) { fail(ev, "playbackURI 无法解析"); return; }
            final String host = m.group(1);

            // 开始前清掉输出目录里旧的 .mp4 分段
            File d = new File(outDir);
            if (!d.exists()) d.mkdirs();
            File[] old = d.listFiles();
            // Every .mp4 in the directory is deleted, whoever wrote it; delete failures are
            // ignored.
            if (old != null) for (File f : old) if (f.getName().endsWith(".mp4")) f.delete();

            final ChunkMp4Writer w = new ChunkMp4Writer(outDir, chunkSec, new ChunkMp4Writer.Listener() {
                @Override public void onChunk(int index, String path, long startUs, long durUs,
                                              int frames, String codec) {
                    JSONObject o = new JSONObject();
                    o.put("type", "chunk"); o.put("index", index); o.put("path", path);
                    o.put("startUs", startUs); o.put("durUs", durUs);
                    o.put("frames", frames); o.put("codec", codec);
                    ev.on(o);
                }
                @Override public void onError(String msg) {
                    JSONObject o = new JSONObject();
                    o.put("type", "error"); o.put("msg", msg);
                    ev.on(o);
                }
            });
            final PsDemuxer demux = new PsDemuxer();
            demux.setListener(new PsDemuxer.Listener() {
                // Only the video callback is overridden, so frames go straight to the writer on
                // the worker thread.
                @Override public void videoFrame(long pts, byte[] data, int off, int len) {
                    w.frame(pts, data, off, len);
                }
            });

            // xmlEscape keeps &, <, > and double quotes in the URI or credentials from breaking
            // the request body.
            String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<downloadRequest><playbackURI>" + xmlEscape(playbackUri)
                + "</playbackURI><userName>" + xmlEscape(user == null ? "" : user)
                + "</userName><password>" + xmlEscape(pass == null ? "" : pass)
                + "</password></downloadRequest>";

            // Single-element arrays let the anonymous consumer update these counters.
            final long[] lastEmit = {0};
            final long[] readBytes = {0};
            // The cast happens before multiplying so a large maxMB does not overflow int; e.g. 500
            // gives 524288000.
            final long maxBytes = (long) maxMB * 1024 * 1024;
            HikDownloader.Consumer consumer = new HikDownloader.Consumer() {
                @Override public boolean onData(byte[] buf, int off, int len) {
                    if (cancel.get()) return false;
                    // readBytes counts raw downloaded bytes, while totalEsBytes counts what the
                    // writer received after demuxing.
                    readBytes[0] += len;
                    try { demux.feed(buf, off, len); }
                    catch (Throwable t) {
                        JSONObject o = new JSONObject();
                        o.put("type", "error"); o.put("msg", "解封装异常: " + t);
                        ev.on(o);
                        // Thrown on, so the download ends as an error rather than as the size cap.
                        throw t;
                    }
                    long es = w.totalEsBytes();
                    // Progress fires once the total has grown more than 4 MB since the last emit:
                    // first at 4194305 bytes, then after passing 8388609.
                    if (es - lastEmit[0] > 4 * 1024 * 1024) {
                        lastEmit[0] = es;
                        JSONObject o = new JSONObject();
                        o.put("type", "progress"); o.put("mb", es / 1048576.0);
                        o.put("dlMb", readBytes[0] / 1048576.0);
                        ev.on(o);
                    }
                    return es < maxBytes;   // 达上限 → 停止下载
                }
            };
            String err = HikDownloader.post(host, "/ISAPI/ContentMgmt/download", xml, user, pass, consumer);
            // demux.finish may still deliver frames to the writer through its listener, so the
            // writer is finished second.
            demux.finish();
            w.finish();

            JSONObject fin = new JSONObject();
            fin.put("mb", w.totalEsBytes() / 1048576.0);
            fin.put("dlMb", readBytes[0] / 1048576.0);
            fin.put("frames", w.frames()); fin.put("idrs", w.idrCount());
            fin.put("codec", w.codecName());
            // User cancellation takes precedence over any error string the download returned.
            if (cancel.get()) {
                fin.put("type", "stopped");
            } else if ("CANCEL".equals(err)) {
                fin.put("type", "stopped"); fin.put("capped", true);
            } else if (err != null) {
                fin.put("type", "error"); fin.put("msg", err);
            } else {
                fin.put("type", "done");
            }
            ev.on(fin);
        } catch (Throwable t) {
            fail(ev, "下载线程异常: " + t);
        } finally {
            // Clears running only if this worker's flag is still the current one, so an old worker
            // that finishes late does not mark a newer job as stopped.
            synchronized (this) { if (this.cancel == cancel) running = false; }
        }
    }

    private static void fail(Events ev, String msg) {
        JSONObject o = new JSONObject();
        o.put("type", "error"); o.put("msg", msg);
        ev.on(o);
    }

    private static String xmlEscape(String s) {
        if (s == null) return "";
        // The ampersand is replaced first so the entities added afterwards are not escaped twice;
        // apostrophes are left as they are.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
