package com.gartalin.playback;

/**
 * PS（Program Stream）解复用器。
 *
 * 流程：feed() 把从网络收到的原始字节喂进来，解析出 PES 包，把视频 PES 的负载按 PTS 重组成
 * Access Unit，并把每一帧回调给 {@link Listener#videoFrame}。
 *
 * 只在能确定下一个 start code 边界时才跳过数据；PES 长度为 0 且长时间找不到下一个边界时强行前进，
 * 避免卡在同一个包头上。
 */
public final class PsDemuxer {

    public interface Listener {
        /** 完整的一帧。offset/len 指向重组好的 au 缓冲。 */
        void videoFrame(long pts, byte[] annexB, int offset, int len);
    }

    private Listener listener;

    /** 累积收到的 PS 字节。会随 pos 移动左移丢弃已消费部分。 */
    private byte[] buf = new byte[1 << 17];   // 128 KiB 起步
    private int len = 0;
    private int pos = 0;

    /** 当前正在重组的视频帧。 */
    private byte[] au = new byte[1 << 18];    // 256 KiB 起步
    private int auLen = 0;
    private long auPts = -1;

    /** 统计：解出来的帧数，用于诊断。 */
    private long frames = 0;

    public void setListener(Listener l) { this.listener = l; }

    public long frames()  { return frames; }

    public void reset() {
        len = 0; pos = 0;
        auLen = 0; auPts = -1;
        frames = 0;
    }

    /**
     * 喂入一段原始 PS 字节。内部会自动解析完整 PS/PES 并回调 listener。
     */
    public void feed(final byte[] data, final int off, final int n) {
        if (data == null || n <= 0) return;
        // 先把已消费部分左移回收空间，否则 buf 会无限膨胀
        if (pos > 0 && len + n > buf.length) {
            if (pos < len) System.arraycopy(buf, pos, buf, 0, len - pos);
            len -= pos; pos = 0;
        }
        if (len + n > buf.length) {
            int nl = buf.length;
            while (nl < len + n) nl <<= 1;
            byte[] nb = new byte[nl];
            System.arraycopy(buf, 0, nb, 0, len);
            buf = nb;
        }
        System.arraycopy(data, off, buf, len, n);
        len += n;
        process();
    }

    /** 流结束，强制把 au 里剩余的帧冲出去。 */
    public void finish() { flushAu(); }

    /**
     * 在 [from, len-3) 范围里找 start code 边界（00 00 01 xx，xx >= 0x80），避免越界。
     * 返回边界偏移；找不到返回 -1。
     */
    private int findBoundary(int from) {
        if (from < 0) from = 0;
        while (from + 4 <= len) {
            if (buf[from] == 0 && buf[from + 1] == 0 && buf[from + 2] == 1
                    && (buf[from + 3] & 0xFF) >= 0x80) {
                return from;
            }
            from++;
        }
        return -1;
    }

    private void process() {
        while (true) {
            // 找从 pos 开始的下一个 start code 边界
            int h = findBoundary(pos);
            if (h < 0) {
                // 没找到。把 pos 推到 len-3，保留尾部 3 字节以便下一包到来时做起始码重判。
                pos = Math.max(pos, len - 3);
                return;
            }
            pos = h;                      // pos 永远落在 [00 00 01 xx] 边界
            int id = buf[h + 3] & 0xFF;

            if (id == 0xBA) {
                // Pack Header：MPEG-1 为 12 字节，MPEG-2 为 14 字节加填充
                if (len - h < 14) break;   // 半包：等下一批数据
                // MPEG-2 vs MPEG-1 判断：字节 h+4 高两位 == 01 → MPEG-2
                int b4 = buf[h + 4] & 0xFF;
                if ((b4 & 0xC0) == 0x40) {
                    // The low 3 bits of byte 13 give 0–7 stuffing bytes, so an MPEG-2 pack header
                    // spans 14 to 21 bytes.
                    int stuffLen = buf[h + 13] & 0x07;
                    if (len - h < 14 + stuffLen) break;
                    pos = h + 14 + stuffLen;
                } else {
                    pos = h + 12;          // MPEG-1，固定 12 字节
                }
                continue;
            }

            // 其余包统一走 "6 字节头（含 2 字节长度）+ 长度个字节" 语义
            if (len - h < 6) break;        // 头还没下来
            // The length field counts only the bytes after the 6-byte header. For example, 0x0100
            // means 256 + 6 = 262 bytes in total.
            int pktLen = ((buf[h + 4] & 0xFF) << 8) | (buf[h + 5] & 0xFF);
            if (pktLen == 0) {
                // 长度未知：向后扫到下一个 start code，
                // 找不到就保留数据等下次。但如果已经攒了 1 MiB 仍然找不到，
                // 就跳过这 6 字节头，避免卡死。
                int next = findBoundary(h + 4);
                if (next < 0) {
                    // Once 1 MiB has piled up with no next boundary, skip only the 6-byte header
                    // so that parsing moves forward.
                    if (len - h >= (1 << 20)) { pos = h + 6; continue; }
                    break;
                }
                pktLen = next - h;
            } else {
                pktLen += 6;
                if (len - h < pktLen) break;  // PES payload 没下来，保留数据等下次
            }
            int endPos = h + pktLen;

            // 视频 PES packet：stream_id 0xE0–0xEF
            if (id >= 0xE0 && id <= 0xEF && pktLen > 9) {
                int flags1 = buf[h + 7] & 0xFF;
                int hdrDataLen = buf[h + 8] & 0xFF;
                long pts = -1;
                // A PTS is read only if the flags announce one and the 5 PTS bytes fit inside both
                // the header data and the packet.
                if ((flags1 >> 6) >= 0x02 && hdrDataLen >= 5 && hdrDataLen + 9 <= pktLen) {
                    // This builds a 33-bit PTS from 5 bytes and drops the marker bit in each part.
                    pts = ((long) (buf[h + 9]  & 0x0E) << 29)
                        | ((long) (buf[h + 10] & 0xFF) << 22)
                        | ((long) (buf[h + 11] & 0xFE) << 14)
                        | ((long) (buf[h + 12] & 0xFF) <<  7)
                        | ((long) (buf[h + 13] & 0xFE) >>  1);
                }
                int payloadStart = h + 9 + hdrDataLen;
                int payloadLen = (h + pktLen) - payloadStart;
                if (payloadLen > 0) onPayload(pts, payloadStart, payloadLen);
            }
            // 其他 stream_id：直接跳过整个包

            pos = endPos;
        }
    }

    private void onPayload(long pts, int off, int payloadLen) {
        // A new PTS ends the current frame. Payloads without a PTS are appended to the frame that
        // came before them.
        if (pts >= 0) {
            flushAu();
            auPts = pts;
        }
        // Payload that arrives before any PTS is thrown away.
        if (auPts < 0) return;
        // PES 负载原样拼接
        if (auLen + payloadLen > au.length) {
            int nl = au.length;
            while (nl < auLen + payloadLen) nl <<= 1;
            byte[] nb = new byte[nl];
            System.arraycopy(au, 0, nb, 0, auLen);
            au = nb;
        }
        System.arraycopy(buf, off, au, auLen, payloadLen);
        auLen += payloadLen;
    }

    private void flushAu() {
        if (auLen > 0 && auPts >= 0 && listener != null) {
            frames++;
            listener.videoFrame(auPts, au, 0, auLen);
        }
        // The frame is cleared even when nothing was delivered (no listener), so stale data never
        // joins the next frame.
        auLen = 0; auPts = -1;
    }
}
