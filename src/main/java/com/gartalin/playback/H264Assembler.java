/*
 * Reassembles RTP video packets carrying H.264 or, when built with h265=true, H.265 into whole
 * Annex-B access units and passes each one to a FrameSink. feed reads the RTP header and groups
 * packets by timestamp. It unpacks fragmentation, aggregation and single-NAL payloads, and
 * appendNal writes each NAL with a 4-byte start code into a shared frame buffer while recording
 * parameter sets and whether the frame has a keyframe. flushFrame emits the buffer when the
 * timestamp changes or the marker bit is set, and puts the stored parameter sets in front of
 * keyframes that lack them. feed mutates shared buffers without locking, so calls must not
 * overlap.
 */
package com.gartalin.playback;

import android.util.Log;
import java.io.ByteArrayOutputStream;

/**
 * 组装 RTP interleaved payload，输出每帧的 Annex-B NAL (含起始码 00 00 00 01)。
 * <p>
 * {@link #parseSps SPS} 用 Exp-Golomb 解码解析分辨率和 crop。
 * <p>
 * H.265 (HEVC) 以 `h265=true` 构造。NAL type 的位置和范围不同，在这里分发到 codec
 * 特定的解析器。
 */
public class H264Assembler {
    private static final String TAG = "H264Assembler";

    /**
     * Called once per emitted access unit. keyframe is true when the unit held an H.264 type 5 NAL
     * or an H.265 type 16..23 NAL.
     */
    public interface FrameSink {
        void onFrame(byte[] annexB, boolean keyframe);
    }

    private final FrameSink sink;
    public final boolean h265;

    /**
     * Holds the start-code-prefixed NALs of the current timestamp until flushFrame copies and
     * resets it. The 256 KiB is only the initial capacity.
     */
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream(256 * 1024);
    private boolean frameHasIdr;
    /**
     * A value of -1 means no timestamp to compare against, so the next packet cannot close a frame
     * by timestamp change.
     */
    private long lastTs = -1;

    // H.264 SPS / PPS
    private byte[] sps, pps;
    // H.265 VPS
    private byte[] vps;

    /**
     * rtpCount counts every packet of at least 12 bytes, even ones dropped later. lost counts only
     * continuation fragments that arrive without a start fragment. bytes includes any parameter
     * sets put in front of keyframes.
     */
    public volatile long rtpCount, lost, frames, keyframes, bytes;
    /**
     * Overwritten by each SPS that parses without error. They stay 0 for H.264 until then.
     */
    public int width, height;

    public H264Assembler(FrameSink sink) { this(sink, false); }

    public H264Assembler(FrameSink sink, boolean h265) {
        this.sink = sink;
        this.h265 = h265;
        if (h265) {
            // HEVC 默认占位分辨率
            this.width = 1920;
            this.height = 1080;
        }
    }

    public byte[] getSps() { return sps; }
    public byte[] getPps() { return pps; }
    public byte[] getVps() { return vps; }

    /** 喂一个 RTP+payload (tcp interleaved 帧内容)。 */
    public void feed(byte[] data, int n) { feed(data, 0, n); }

    public void feed(byte[] data, int off, int n) {
        // 12 bytes is the fixed RTP header. Shorter input is ignored and not counted.
        if (n < 12) return;
        rtpCount++;
        int b0 = data[off] & 0xFF;
        int cc = b0 & 0x0F;
        boolean padding = (b0 & 0x20) != 0;
        boolean ext = (b0 & 0x10) != 0;
        // Each CSRC entry adds 4 bytes. For example, cc=2 puts the payload at off+20.
        int payloadOff = off + 12 + 4 * cc;
        // The extension header is 2 bytes of profile plus a 2-byte length in 32-bit words. For
        // example, extLen=1 skips 4+4=8 more bytes.
        if (ext && n >= 12 + 4 * cc + 4) {
            int extLen = ((data[off + 12 + 4 * cc + 2] & 0xFF) << 8)
                    | (data[off + 12 + 4 * cc + 3] & 0xFF);
            payloadOff += 4 + 4 * extLen;
        }
        // The last byte gives the padding count, and shrinking n keeps every later end bound
        // (off+n) before the padding.
        if (padding && n > 0) {
            int padN = data[off + n - 1] & 0xFF;
            n -= padN;
        }
        // A packet with no payload after its headers is dropped before the timestamp is even
        // compared.
        if (payloadOff >= off + n) return;

        boolean marker = (data[off + 1] & 0x80) != 0;
        long ts = ((data[off + 4] & 0xFFL) << 24) | ((data[off + 5] & 0xFFL) << 16)
                | ((data[off + 6] & 0xFFL) << 8) | (data[off + 7] & 0xFFL);

        // A new timestamp closes the previous access unit, so frames still split correctly when a
        // marker packet is missing.
        if (lastTs >= 0 && ts != lastTs) {
            flushFrame();
        }
        lastTs = ts;

        int nalType;
        if (h265) {
            // H.265 has a 2-byte NAL header with the type in bits 1..6 of the first byte. H.264
            // uses a 1-byte header with the type in its low 5 bits.
            if (payloadOff + 1 >= off + n) return;
            nalType = (data[payloadOff] >> 1) & 0x3F;
        } else {
            nalType = data[payloadOff] & 0x1F;
        }
        // 28/24 are the H.264 FU-A and STAP-A types. 49/48 are the H.265 FU and aggregation types.
        int typeFu = h265 ? 49 : 28;
        int typeStapA = h265 ? 48 : 24;

        if (nalType == typeFu) {
            // The FU header follows the payload header, 1 byte in for H.264 and 2 bytes in for
            // H.265.
            int fuHdrOff = payloadOff + (h265 ? 2 : 1);
            if (fuHdrOff + 1 > off + n) return;
            int fuHdr = data[fuHdrOff] & 0xFF;
            boolean start = (fuHdr & 0x80) != 0;
            boolean end = (fuHdr & 0x40) != 0;
            int nalTypeFromFu = h265 ? (fuHdr & 0x3F) : (fuHdr & 0x1F);
            // A start fragment rebuilds the original NAL header. H.264 keeps F and NRI (0xE0) from
            // the indicator and adds the FU type. H.265 keeps the F bit and the top layer-id bit
            // (0x81), shifts the type into bits 1..6 and copies the second header byte. A new
            // start discards any unfinished fragment.
            if (start) {
                fuBuf = new ByteArrayOutputStream(off + n - (fuHdrOff + 1) + 64);
                if (h265) {
                    fuBuf.write(((nalTypeFromFu << 1) | (data[payloadOff] & 0x81)));
                    fuBuf.write(data[payloadOff + 1] & 0xFF);
                } else {
                    fuBuf.write((nalTypeFromFu | (data[payloadOff] & 0xE0)));
                }
                fuBuf.write(data, fuHdrOff + 1, off + n - (fuHdrOff + 1));
            } else if (fuBuf != null) {
                fuBuf.write(data, fuHdrOff + 1, off + n - (fuHdrOff + 1));
            } else {
                lost++;
                return;
            }
            // Only the end fragment hands the whole NAL to appendNal. Clearing fuBuf makes stray
            // later fragments count as lost.
            if (end && fuBuf != null) {
                byte[] nal = fuBuf.toByteArray();
                fuBuf = null;
                appendNal(nal);
            }
        } else if (nalType == typeStapA) {
            // Each aggregated unit is a 2-byte big-endian size followed by that many NAL bytes.
            // For example, 00 05 then 5 bytes yields one NAL. Parsing stops at a zero size or a
            // unit that would run past the payload.
            int pOff = payloadOff + (h265 ? 2 : 1);
            while (pOff + 2 <= off + n) {
                int nalSize = ((data[pOff] & 0xFF) << 8) | (data[pOff + 1] & 0xFF);
                pOff += 2;
                if (nalSize <= 0 || pOff + nalSize > off + n) break;
                byte[] nal = new byte[nalSize];
                System.arraycopy(data, pOff, nal, 0, nalSize);
                appendNal(nal);
                pOff += nalSize;
            }
        } else {
            // 单 NAL: H.264 type 1..23; H.265 type 0..47
            boolean single = h265 ? (nalType <= 47) : (nalType >= 1 && nalType <= 23);
            // Types not handled above are ignored, namely H.264 0 and 25..27, 29..31, and H.265
            // 50..63.
            if (single) {
                int nalLen = off + n - payloadOff;
                byte[] nal = new byte[nalLen];
                System.arraycopy(data, payloadOff, nal, 0, nalLen);
                appendNal(nal);
            }
        }

        // The marker bit ends the access unit at once. Resetting lastTs stops the next packet's
        // new timestamp from triggering a second flush.
        if (marker) {
            flushFrame();
            lastTs = -1;
        }
    }

    /**
     * Holds the FU NAL being rebuilt. It is null between NALs and is left untouched by flushFrame,
     * so fragments may span a timestamp change.
     */
    private ByteArrayOutputStream fuBuf;

    /**
     * Parameter sets replace the stored copy by reference and are still written into the current
     * frame like any other NAL.
     */
    private void appendNal(byte[] nal) {
        if (nal.length == 0) return;
        int nalType;
        if (h265) {
            nalType = (nal[0] >> 1) & 0x3F;
        } else {
            nalType = nal[0] & 0x1F;
        }

        if (h265) {
            if (nalType == 32) vps = nal;
            else if (nalType == 33) { sps = nal; parseSps265(nal); }
            else if (nalType == 34) pps = nal;
            // 16-23 是各种 IDR/CRA/BLA 关键帧
            else if (nalType >= 16 && nalType <= 23) frameHasIdr = true;
        } else {
            if (nalType == 7) { sps = nal; parseSps(nal); }
            else if (nalType == 8) pps = nal;
            else if (nalType == 5) frameHasIdr = true;
        }

        // Every NAL gets the 4-byte start code 00 00 00 01, which startsWithParamSets relies on
        // when it scans.
        frame.write(0); frame.write(0); frame.write(0); frame.write(1);
        frame.write(nal, 0, nal.length);
    }

    private void flushFrame() {
        // An empty buffer emits nothing and leaves frameHasIdr as it is.
        if (frame.size() == 0) return;
        byte[] bytes = frame.toByteArray();
        frame.reset();
        // 关键帧开头没有参数集时，在关键帧前补上 VPS/SPS/PPS
        boolean kf = frameHasIdr;
        frameHasIdr = false;
        // Sets are added only to keyframes, only once all sets for the codec have been seen, and
        // only if the frame does not already lead with them. The order is VPS, SPS, PPS, and
        // writeNal skips the null VPS of H.264.
        if (kf && hasParamSets() && !startsWithParamSets(bytes)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length + sizeOfParamSets() + 16);
            writeNal(out, vps);
            writeNal(out, sps);
            writeNal(out, pps);
            out.write(bytes, 0, bytes.length);
            bytes = out.toByteArray();
        }
        frames++;
        if (kf) keyframes++;
        this.bytes += bytes.length;
        // Counters are updated even when no sink was given.
        if (sink != null) sink.onFrame(bytes, kf);
    }

    private boolean hasParamSets() {
        if (h265) return vps != null && sps != null && pps != null;
        return sps != null && pps != null;
    }

    private int sizeOfParamSets() {
        int n = 0;
        // Each present set adds 4 bytes for its start code.
        if (vps != null) n += vps.length + 4;
        if (sps != null) n += sps.length + 4;
        if (pps != null) n += pps.length + 4;
        return n;
    }

    private static void writeNal(ByteArrayOutputStream out, byte[] nal) {
        if (nal == null || nal.length == 0) return;
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(1);
        out.write(nal, 0, nal.length);
    }

    /**
     * Only 4-byte start codes are matched. The scan ends at the first keyframe slice or after 8
     * NALs, and the result says whether every needed set appeared before that point.
     */
    private boolean startsWithParamSets(byte[] annexB) {
        boolean hasVps = false, hasSps = false, hasPps = false;
        int i = 0;
        int nals = 0;
        while (i + 4 < annexB.length && nals < 8) {
            if (annexB[i] == 0 && annexB[i + 1] == 0 && annexB[i + 2] == 0 && annexB[i + 3] == 1) {
                int t;
                if (h265) t = (annexB[i + 4] >> 1) & 0x3F;
                else t = annexB[i + 4] & 0x1F;
                if (t == (h265 ? 33 : 7)) hasSps = true;
                else if (t == (h265 ? 34 : 8)) hasPps = true;
                else if (t == 32) hasVps = true;
                else if (h265 ? (t >= 16 && t <= 23) : (t == 5)) break; // 到达关键帧主体
                nals++;
                i += 4;
            } else {
                i++;
            }
        }
        if (h265) return hasVps && hasSps && hasPps;
        return hasSps && hasPps;
    }

    // ------------------------------------------------------------------
    // H.264 SPS 解析 (Exp-Golomb 解码)
    // ------------------------------------------------------------------
    private void parseSps(byte[] nal) {
        try {
            // Skips the 1-byte NAL header and removes emulation-prevention bytes, because bit
            // positions count only RBSP bits.
            byte[] rbsp = unescape(nal, 1, nal.length - 1);
            BitReader br = new BitReader(rbsp);
            // profile_idc is kept. Constraint flags, level_idc and the SPS id are skipped.
            int profile = br.readBits(8);
            br.readBits(8);
            br.readBits(8);
            br.readUe();
            int chromaFormat = 1;
            boolean separateColorPlane = false;
            // Only these profiles carry chroma format, bit depths and scaling-matrix fields. Other
            // profiles keep the 4:2:0 default (chromaFormat=1).
            if (profile == 100 || profile == 110 || profile == 122 || profile == 244
                    || profile == 44 || profile == 83 || profile == 86 || profile == 118
                    || profile == 128 || profile == 138 || profile == 139 || profile == 134) {
                chromaFormat = br.readUe();
                if (chromaFormat == 3) separateColorPlane = br.readBits(1) == 1;
                br.readUe();
                br.readUe();
                br.readBits(1);
                if (br.readBits(1) == 1) {
                    // There are 8 lists, or 12 for 4:4:4. The first 6 are 4x4 (16 entries) and the
                    // rest 8x8 (64 entries).
                    int count = chromaFormat == 3 ? 12 : 8;
                    for (int i = 0; i < count; i++) {
                        if (br.readBits(1) == 1) skipScalingList(br, i < 6 ? 16 : 64);
                    }
                }
            }
            br.readUe();
            // POC type 0 has one ue field, type 1 has an offset cycle of numRef se values, and
            // type 2 has no fields.
            int pocType = br.readUe();
            if (pocType == 0) br.readUe();
            else if (pocType == 1) {
                br.readBits(1);
                br.readSe();
                br.readSe();
                int numRef = br.readUe();
                for (int i = 0; i < numRef; i++) br.readSe();
            }
            br.readUe();
            br.readBits(1);
            int picWidthMbs = br.readUe() + 1;
            int picHeightMapUnits = br.readUe() + 1;
            int frameMbsOnly = br.readBits(1);
            if (frameMbsOnly == 0) br.readBits(1);
            br.readBits(1);
            int cropL = 0, cropR = 0, cropT = 0, cropB = 0;
            if (br.readBits(1) == 1) {
                cropL = br.readUe();
                cropR = br.readUe();
                cropT = br.readUe();
                cropB = br.readUe();
            }

            int subW = (chromaFormat == 1 || chromaFormat == 2) ? 2 : 1;
            int subH = chromaFormat == 1 ? 2 : 1;
            if (separateColorPlane) { subW = 1; subH = 1; }
            int cropUnitX = subW;
            // Field-coded streams (frameMbsOnly=0) double both the height units and the vertical
            // crop unit.
            int cropUnitY = subH * (2 - frameMbsOnly);

            // Example for 4:2:0 frames: 120 width MBs and 68 height units with cropB=4 give
            // 120*16=1920 and 68*16-4*2=1080.
            int w = picWidthMbs * 16 - cropL * cropUnitX - cropR * cropUnitX;
            int h = (2 - frameMbsOnly) * picHeightMapUnits * 16
                    - cropT * cropUnitY - cropB * cropUnitY;
            width = w;
            height = h;
            Log.i(TAG, "SPS: profile=" + profile + " " + w + "x" + h);
        } catch (Exception e) {
            Log.w(TAG, "SPS 解析失败: " + e.getMessage());
        }
    }

    // ------------------------------------------------------------------
    // H.265 SPS 解析（简化，只抠分辨率）
    // ------------------------------------------------------------------
    private void parseSps265(byte[] nal) {
        try {
            byte[] rbsp = unescape(nal, 2, nal.length - 2); // HEVC NAL 头 2字节
            BitReader br = new BitReader(rbsp);
            br.readBits(4);   // sps_video_parameter_set_id
            // sps_max_sub_layers_minus1 is kept because it sizes the sub-layer loops below.
            int maxSubLayers = br.readBits(3);
            br.readBits(1);   // temporal_id_nesting
            // profile_tier_level
            br.readBits(2);   // general_profile_space
            br.readBits(1);   // tier
            br.readBits(5);   // profile_idc
            br.readBits(32);  // compat flags
            // 48 bits after the 32 compatibility flags: 4 flags, 43 reserved bits and 1 more.
            // Together with the 8-bit level this is the general profile_tier_level part.
            br.readBits(48);  // constraints + inbld
            br.readBits(8);   // level_idc
            // The loop is limited to 7 sub-layers. All present-flags come first, then 2 reserved
            // bits for each slot up to 8, then each sub-layer's data.
            boolean[] subProfile = new boolean[8], subLevel = new boolean[8];
            for (int i = 0; i < maxSubLayers && i < 7; i++) {
                subProfile[i] = br.readBits(1) == 1;
                subLevel[i] = br.readBits(1) == 1;
            }
            // When any sub-layers exist, the flag section is padded with 2 reserved bits per slot
            // up to 8.
            if (maxSubLayers > 0) for (int i = maxSubLayers; i < 8; i++) br.readBits(2);
            for (int i = 0; i < maxSubLayers && i < 7; i++) {
                if (subProfile[i]) {
                    br.readBits(2); br.readBits(1); br.readBits(5);
                    br.readBits(32); br.readBits(48);
                }
                if (subLevel[i]) br.readBits(8);
            }
            br.readUe();      // sps_seq_parameter_set_id
            int chromaFormat = br.readUe();
            if (chromaFormat == 3) br.readBits(1);
            int picWidth = br.readUe();
            int picHeight = br.readUe();
            // The conformance window is counted in chroma sample units. For example, 4:2:0 with
            // ct=0 and cb=4 from 1088 gives 1088-8=1080.
            int subW = (chromaFormat == 1 || chromaFormat == 2) ? 2 : 1;
            int subH = chromaFormat == 1 ? 2 : 1;
            if (br.readBits(1) == 1) {
                int cl = br.readUe(), cr = br.readUe(), ct = br.readUe(), cb = br.readUe();
                picWidth -= (cl + cr) * subW;
                picHeight -= (ct + cb) * subH;
            }
            width = picWidth;
            height = picHeight;
            Log.i(TAG, "SPS265: " + picWidth + "x" + picHeight);
        } catch (Exception e) {
            Log.w(TAG, "H.265 SPS 解析失败: " + e.getMessage());
        }
    }

    /**
     * Only advances the reader. Each entry is delta-coded from the last value, and once nextScale
     * becomes 0 no more deltas are read.
     */
    private static void skipScalingList(BitReader br, int size) {
        int lastScale = 8;
        int nextScale = 8;
        for (int i = 0; i < size; i++) {
            if (nextScale != 0) {
                int delta = br.readSe();
                nextScale = (lastScale + delta + 256) % 256;
            }
            lastScale = (nextScale == 0) ? lastScale : nextScale;
        }
    }

    /** 去掉 0x000003 emulation-prevention 字节。 */
    private static byte[] unescape(byte[] in, int off, int len) {
        // Drops a 0x03 that follows two zeros and restarts the zero count. For example, 00 00 03
        // 01 becomes 00 00 01.
        ByteArrayOutputStream out = new ByteArrayOutputStream(len);
        int zeros = 0;
        for (int i = off; i < off + len; i++) {
            int b = in[i] & 0xFF;
            if (zeros >= 2 && b == 0x03) { zeros = 0; continue; }
            out.write(b);
            if (b == 0x00) zeros++;
            else zeros = 0;
        }
        return out.toByteArray();
    }

    private static class BitReader {
        private final byte[] data;
        private int pos;
        BitReader(byte[] d) { data = d; }
        /**
         * Reads bits most-significant first and throws once it runs past the data, which aborts
         * the SPS parse.
         */
        int readBits(int n) {
            int r = 0;
            for (int i = 0; i < n; i++) {
                if ((pos >> 3) >= data.length) throw new RuntimeException("bitstream 越界");
                int b = (data[pos >> 3] >> (7 - (pos & 7))) & 1;
                r = (r << 1) | b;
                pos++;
            }
            return r;
        }
        /**
         * Exp-Golomb: count leading zeros, then read that many bits. For example, 00111 has 2
         * zeros and info 3, giving 3+3=6. More than 32 zeros throws.
         */
        int readUe() {
            int zeros = 0;
            while (readBits(1) == 0) {
                zeros++;
                if (zeros > 32) throw new RuntimeException("ue 太长");
            }
            if (zeros == 0) return 0;
            int info = readBits(zeros);
            return (1 << zeros) - 1 + info;
        }
        /**
         * Maps codes 1,2,3,4 to 1,-1,2,-2. For example, v=6 gives r=3, and even v makes it -3.
         */
        int readSe() {
            int v = readUe();
            int r = (v + 1) / 2;
            return (v % 2 == 1) ? r : -r;
        }
    }
}
