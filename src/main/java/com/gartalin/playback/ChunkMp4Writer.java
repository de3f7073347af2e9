/*
 * Splits a stream of Annex-B video frames into separately playable MP4 files through MediaMuxer.
 * Each call to frame scans the frame's NAL units, keeps the latest parameter sets and detects
 * whether the frame is a key frame. openChunk builds the track format from those stored sets, and
 * closeChunk stops the muxer and reports the finished file to the Listener. Per-chunk state
 * (muxer, base PTS, last sample time, frame count) is reset on every open and close, while codec,
 * parameter sets, first PTS and counters persist across chunks. Once finish has run, later frames
 * are ignored.
 */
package com.gartalin.playback;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * 把 H.264/H.265 Annex-B 裸流封装成一个个独立的小 MP4 文件。
 *
 * 每一块都是一个能独立播放的完整 MP4，块内时间戳从 0 开始；某一块写坏了只丢这一块。
 *
 * 切块策略：
 *   - 只在关键帧处起新块（H.264 IDR NAL 类型 5，或 H.265 的 IDR/CRA/BLA 19/20/21），且须已收齐参数集。
 *   - 当前块时长（用源 90kHz PTS 算）达到目标后，在下一个关键帧处收口；首块目标为 min(chunkSec, 30) 秒。
 */
public final class ChunkMp4Writer {

    /**
     * Called on whichever thread is inside frame or finish; onChunk receives the chunk's start
     * offset from the very first frame and its last sample time, both in microseconds.
     */
    public interface Listener {
        /** 一个独立可播的小 MP4 块已生成。 */
        void onChunk(int index, String path, long chunkStartUs, long chunkDurUs, int videoFrames, String codec);
        /** 封装或收块出错。 */
        void onError(String reason);
    }

    /**
     * codec starts as CODEC_UNKNOWN and is set only once, from the first recognised NAL header
     * byte, and never changes afterwards.
     */
    private static final int CODEC_UNKNOWN = 0;
    private static final int CODEC_AVC = 1;
    private static final int CODEC_HEVC = 2;

    private final String outDir;
    private final Listener listener;
    private final int chunkSec;

    // 全局（跨块）的源级累计
    private int codec = CODEC_UNKNOWN;
    /**
     * Latest parameter sets, each stored with its leading start code; a newer one replaces the
     * old, and only the sets present when a chunk opens go into its track format.
     */
    private byte[] sps, pps, vps;

    // 当前块状态
    private MediaMuxer muxer;
    private String curPath;
    private int track = -1;
    private int index = 0;
    private long chunkBasePts = -1;  // 当前块起点的源 PTS（90kHz）
    private long lastUs = -1;        // 当前块内上一帧的样本时间（用于保证单调递增）
    private int chunkFrames = 0;     // 当前块已写入的帧数

    // 全局起点（用于把块起点换算成相对录像段开头的偏移）
    private long globalFirstPts = -1;

    // 源级统计
    private long totalEsBytes = 0;
    private long frames = 0;
    private long idrCount = 0;

    /**
     * finished is set only by finish and turns frame into a no-op; writeError limits write-failure
     * reports to one onError call for the writer's whole life, though later frames still try to
     * write.
     */
    private boolean finished = false;
    private boolean writeError = false;

    public ChunkMp4Writer(String outDir, int chunkSec, Listener listener) {
        this.outDir = outDir;
        // A non-positive length falls back to 120 seconds, which makes the first chunk's target
        // min(120, 30) = 30 seconds.
        this.chunkSec = chunkSec > 0 ? chunkSec : 120;
        this.listener = listener;
    }

    public long totalEsBytes() { return totalEsBytes; }
    public long frames() { return frames; }
    public long idrCount() { return idrCount; }
    public String codecName() {
        return codec == CODEC_HEVC ? "H.265" : (codec == CODEC_AVC ? "H.264" : "?");
    }

    /**
     * 喂一帧 Annex-B 视频数据（位于 {offset,size} 处）：扫描 NAL 收集参数集、判定关键帧、按需切块并原样写入 MP4。
     *
     * @param pts 帧的源 PTS（90kHz）；决定该帧落入第几块 MP4 以及块内样本时间。
     */
    public synchronized void frame(long pts, byte[] a, int o, int n) {
        if (finished) return;
        // Frames under 5 bytes cannot hold a 4-byte start code plus a header byte, so they are
        // dropped without being counted.
        if (a == null || n < 5) return;

        totalEsBytes += n;
        frames++;

        // The first frame's PTS, key or not, is the zero point for every chunk's reported start
        // offset.
        if (globalFirstPts < 0) globalFirstPts = pts;

        // 扫 NAL：收集 SPS/PPS/VPS，判定当前帧是否关键帧
        boolean isKey = false;
        int limit = o + n;
        // The loop stops once fewer than 4 bytes remain, because the 4-byte start-code test reads
        // a[i + 3].
        for (int i = o; i + 4 <= limit; ) {
            int sc = 0;
            if (a[i] == 0 && a[i + 1] == 0 && a[i + 2] == 1) sc = 3;
            else if (a[i] == 0 && a[i + 1] == 0 && a[i + 2] == 0 && a[i + 3] == 1) sc = 4;
            else { i++; continue; }
            int ns = i + sc;
            if (ns >= limit) break;
            int b0 = a[ns] & 0xFF;
            // A set top bit marks a byte that cannot be a NAL header, so it is used neither for
            // codec detection nor for type parsing.
            boolean forbidden = (a[ns] & 0x80) != 0;
            if (!forbidden) {
                if (codec == CODEC_UNKNOWN) {
                    // Example: 0x67 has type 0x67 & 0x1F = 7 (SPS), so the stream is treated as
                    // H.264 from then on.
                    if (b0 == 0x67 || b0 == 0x68 || b0 == 0x65 || b0 == 0x61 || b0 == 0x41 || b0 == 0x09) codec = CODEC_AVC;
                    else if (b0 == 0x40 || b0 == 0x42 || b0 == 0x44 || b0 == 0x4E || b0 == 0x26 || b0 == 0x28) codec = CODEC_HEVC;
                }
                if (codec == CODEC_HEVC) {
                    // H.265 keeps its 6-bit type in bits 1 to 6 of the first header byte: 0x40 >>
                    // 1 = 32 (VPS), 0x26 >> 1 = 19 (IDR).
                    int t = (b0 >> 1) & 0x3F;
                    if (t == 32) vps = copyNal(a, i, limit);      // VPS
                    else if (t == 33) sps = copyNal(a, i, limit); // SPS
                    else if (t == 34) pps = copyNal(a, i, limit); // PPS
                    else if (t == 19 || t == 20 || t == 21) isKey = true; // IDR / CRA / BLA
                } else if (codec == CODEC_AVC) {
                    // H.264 keeps its 5-bit type in the low bits: 0x65 & 0x1F = 5, an IDR slice.
                    int t = b0 & 0x1F;
                    if (t == 7) sps = copyNal(a, i, limit);      // SPS
                    else if (t == 8) pps = copyNal(a, i, limit); // PPS
                    else if (t == 5) isKey = true;               // IDR
                }
            }
            // Scanning resumes right after the start code, so the NAL body is walked byte by byte
            // until the next start code.
            i = ns;
        }
        // Counted once per frame, however many key NAL units it holds.
        if (isKey) idrCount++;

        try {
            // 1) 在关键帧处收口已达目标时长的块（先收口再处理本帧，本帧成为新块的第一帧）。
            //    首块目标封顶在 min(chunkSec, 30) 秒，让第一块更早生成；后续块用 chunkSec。
            long targetSec = (index == 0) ? Math.min(chunkSec, 30) : chunkSec;
            // Durations use the 90 kHz source clock: with chunkSec 120 the first chunk closes at
            // the first key frame at least 30 × 90000 = 2,700,000 ticks after its start, and later
            // chunks at 10,800,000.
            if (muxer != null && isKey && (pts - chunkBasePts) >= targetSec * 90000L) {
                closeChunk();
            }

            // 2) 没有当前块 → 必须在关键帧处起块（且已收齐参数集）
           if (muxer == null) {
                // Frames dropped here, at the start or after a failed open or close, still count
                // in frames and totalEsBytes.
                if (!isKey) return;
                if (codec == CODEC_UNKNOWN || sps == null || pps == null) return;
                if (codec == CODEC_HEVC && vps == null) return;
                // If openChunk throws, the catch below reports it and this frame is lost.
                openChunk(pts);
            }

            // 3) 样本时间：相对块起点的源 PTS 换算成微秒；不递增时强制比上一帧晚 1ms。
            long us = (pts - chunkBasePts) * 1000000L / 90000L;
            // Equal or earlier PTS values are pushed 1000 µs past the previous sample, keeping
            // sample times strictly increasing; later frames can then run ahead of their real
            // time.
            if (us <= lastUs) us = lastUs + 1000;
            lastUs = us;

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // The muxer reads from the info offset within the array, so it is the frame's own o.
            info.set(o, n, us, isKey ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            // ByteBuffer.wrap does not copy, so the caller's array is read directly during this
            // call.
            muxer.writeSampleData(track, ByteBuffer.wrap(a, o, n), info);
            chunkFrames++;
        } catch (Throwable t) {
            // 只报一次错
            if (!writeError) {
                writeError = true;
                fail("MP4 \u5c01\u88c5\u5931\u8d25: " + t);
            }
        }
    }

    /** 收口最后一块。重复调用无副作用。 */
    public synchronized void finish() {
        if (finished) return;
        // Exceptions are swallowed here; stop and release failures are already reported inside
        // closeChunk.
        try { closeChunk(); } catch (Throwable ignored) {}
        finished = true;
    }

    /**
     * File names combine wall-clock milliseconds with the chunk index; since the index advances
     * only after a successful close, a reopened chunk reuses its index under a new name.
     */
    private void openChunk(long basePts) throws Exception {
        File d = new File(outDir);
        if (!d.exists()) d.mkdirs();
        curPath = new File(d, "pb_" + System.currentTimeMillis() + "_" + index + ".mp4").getAbsolutePath();
        muxer = new MediaMuxer(curPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

        boolean hevc = (codec == CODEC_HEVC);
        MediaFormat sf = MediaFormat.createVideoFormat(hevc ? "video/hevc" : "video/avc", 1920, 1080);
        // 宽高固定给默认值；csd 为带起始码的参数集 NAL（H.265 把 VPS/SPS/PPS 拼进 csd-0）。
        if (hevc) {
            // concat skips nulls, but frame opens an H.265 chunk only once all three sets exist.
            sf.setByteBuffer("csd-0", ByteBuffer.wrap(concat(vps, sps, pps)));
        } else {
            sf.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
            sf.setByteBuffer("csd-1", ByteBuffer.wrap(pps));
        }
        try {
            track = muxer.addTrack(sf);
            muxer.start();
        } catch (Exception e) {
            // A muxer that never started is released and dropped, so the next key frame opens a
            // new one.
            muxer.release();
            muxer = null;
            throw e;
        }

        // Set only after start succeeds; after a failed open muxer is null, so frame never uses
        // stale values.
        chunkBasePts = basePts;
        lastUs = -1;
        chunkFrames = 0;
    }

    private void closeChunk() {
        if (muxer == null) return;
        try {
            muxer.stop();
            muxer.release();
        } catch (Throwable t) {
            fail("\u6536\u5757\u5931\u8d25: " + t);
            // If stop or release fails, the chunk is not reported and index does not advance. The
            // muxer is still released, and the next qualifying key frame opens a new file.
            try { muxer.release(); } catch (Throwable ignored) {}
            muxer = null;
            return;
        }
        // 块的源级起点（相对录像段开头，us）与块内最后样本时间
        long srcStartUs = Math.max(0, chunkBasePts - globalFirstPts) * 1000000L / 90000L;
        long srcEndUs   = Math.max(0, lastUs);
        // A chunk with no written frames is closed but not reported, yet its index is still
        // consumed.
        if (listener != null && chunkFrames > 0) {
            listener.onChunk(index, curPath, srcStartUs, srcEndUs, chunkFrames, codecName());
        }
        index++;
        muxer = null;
        track = -1;
        chunkFrames = 0;
    }

    private void fail(String reason) {
        if (listener != null) listener.onError(reason);
    }

    // ===== NAL/字节工具 =====

    /** 从 {@code start} 处的起始码开始（含该起始码）拷出一个 NAL，直到下一个起始码之前。 */
    private static byte[] copyNal(byte[] a, int start, int limit) {
        // The search starts 3 bytes in so the NAL's own start code is skipped; a zero before the
        // next code is taken as part of a 4-byte code and excluded. With no further code, the copy
        // runs to limit.
        int e = limit;
        for (int j = start + 3; j + 3 <= limit; j++) {
            if (a[j] == 0 && a[j + 1] == 0 && a[j + 2] == 1) {
                e = (j > start && a[j - 1] == 0) ? j - 1 : j;
                break;
            }
        }
        int len = Math.max(0, e - start);
        byte[] r = new byte[len];
        System.arraycopy(a, start, r, 0, len);
        return r;
    }

    /**
     * Joins the arrays in order, skipping nulls; for H.265 this yields VPS, SPS and PPS, each with
     * its start code, in one csd-0 buffer.
     */
    private static byte[] concat(byte[]... xs) {
        int t = 0;
        for (byte[] x : xs) if (x != null) t += x.length;
        byte[] r = new byte[t];
        int o = 0;
        for (byte[] x : xs) {
            if (x != null) {
                System.arraycopy(x, 0, r, o, x.length);
                o += x.length;
            }
        }
        return r;
    }
}
