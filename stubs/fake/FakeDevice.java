/*
 * Serves one Annex-B sample file over loopback sockets, standing in for a camera and a recorder.
 * The constructor splits the file into NAL units and groups them into access units. startRtsp and
 * startHttp each start an accept thread that hands every connection to its own daemon thread. An
 * RTSP client must send DESCRIBE, then SETUP on the named track, then PLAY with the given session
 * before a separate thread paces the frames out as interleaved RTP. The HTTP service writes the
 * same frames as pack headers and PES packets. Both services log each request in requests and
 * register their sockets in open, which close shuts.
 */
package fake;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the devices this library talks to: a camera's RTSP service and a recorder's HTTP
 * download service, both serving one Annex-B sample (H.264 or H.265) on a loopback address.
 *
 * <ul>
 *   <li>RTSP: OPTIONS, DESCRIBE (one video track), SETUP (interleaved TCP), PLAY, TEARDOWN for any
 *   path; after PLAY the sample's access units go out as RTP on channel 0 at the sample's frame
 *   rate (single NAL or FU packets, marker on each frame's last packet), then the connection
 *   closes.</li>
 *   <li>HTTP: POST /ISAPI/ContentMgmt/download answers with the sample as an MPEG-2 program
 *   stream (a pack header and a video PES with a PTS per access unit), repeated --repeat times.</li>
 * </ul>
 * With a user set, both ask for Digest credentials and refuse wrong ones.
 *
 * <pre>java stubs/fake/FakeDevice.java [--host 127.0.0.1] [--port 8554] [--http-port 80]
 *     [--user admin --pass 12345] [--fps 10] [--repeat 1] [--absolute-control] --file stubs/sample-h264.h264</pre>
 */
public final class FakeDevice implements Closeable {
    private static final int MAX_RTP_PAYLOAD = 1400;
    private static final int MAX_PES_PAYLOAD = 8 * 1024;

    private final String host, user, pass;
    private final boolean h265;
    private final List<byte[]> frames;
    private final String nonce = Long.toHexString(System.nanoTime());
    private final List<Closeable> open = new ArrayList<>();
    /** Each request as "METHOD target", with " +auth" when it carried credentials. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    public int fps = 10;
    public int repeat = 1;
    /** Gives a=control as an absolute URL instead of one relative to Content-Base. */
    public boolean absoluteControl;

    public FakeDevice(String host, String user, String pass, String sampleFile) throws IOException {
        this.host = host;
        this.user = user == null ? "" : user;
        this.pass = pass == null ? "" : pass;
        byte[] data = Files.readAllBytes(Paths.get(sampleFile));
        List<byte[]> nals = nals(data);
        h265 = !nals.isEmpty() && (nals.get(0)[0] & 0x7E) == 0x40;
        frames = accessUnits(nals);
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> o = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--absolute-control")) o.put("absolute-control", "1");
            else o.put(args[i].substring(2), args[++i]);
        }
        FakeDevice d = new FakeDevice(o.getOrDefault("host", "127.0.0.1"), o.get("user"), o.get("pass"), o.get("file"));
        d.fps = Integer.parseInt(o.getOrDefault("fps", "10"));
        d.repeat = Integer.parseInt(o.getOrDefault("repeat", "1"));
        d.absoluteControl = o.containsKey("absolute-control");
        int port = Integer.parseInt(o.getOrDefault("port", "8554"));
        if (port >= 0) System.out.println("RTSP rtsp://" + d.host + ":" + d.startRtsp(port) + "/");
        int http = Integer.parseInt(o.getOrDefault("http-port", "-1"));
        if (http >= 0) System.out.println("HTTP http://" + d.host + ":" + d.startHttp(http) + "/ISAPI/ContentMgmt/download");
        System.out.println((d.h265 ? "H265" : "H264") + ", " + d.frames.size() + " frames at " + d.fps + " fps");
        Thread.currentThread().join();   // serve until killed
    }

    /** Starts the RTSP service; returns the port it listens on (0 picks a free one). */
    public int startRtsp(int port) throws IOException {
        return listen(port, new Handler() { public void handle(Socket s) throws Exception { rtsp(s); } });
    }

    /** Starts the download service; returns the port it listens on. */
    public int startHttp(int port) throws IOException {
        return listen(port, new Handler() { public void handle(Socket s) throws Exception { http(s); } });
    }

    @Override public synchronized void close() {
        for (Closeable c : open) try { c.close(); } catch (IOException ignored) {}
        open.clear();
    }

    private interface Handler { void handle(Socket s) throws Exception; }

    private synchronized int listen(int port, final Handler h) throws IOException {
        final ServerSocket ss = new ServerSocket(port, 16, InetAddress.getByName(host));
        open.add(ss);
        Thread t = new Thread(new Runnable() { public void run() {
            while (!ss.isClosed()) {
                try {
                    final Socket s = ss.accept();
                    synchronized (FakeDevice.this) { open.add(s); }
                    Thread c = new Thread(new Runnable() { public void run() {
                        try { h.handle(s); } catch (Exception ignored) {
                        } finally { try { s.close(); } catch (IOException ignored) {} }
                    }}, "fake-conn");
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) { return; }
            }
        }}, "fake-accept");
        t.setDaemon(true);
        t.start();
        return ss.getLocalPort();
    }

    // ---------------- RTSP ----------------

    private void rtsp(final Socket s) throws Exception {
        InputStream in = new BufferedInputStream(s.getInputStream());
        final OutputStream out = s.getOutputStream();
        String session = null, track = null;
        Thread streamer = null;
        while (true) {
            Request r = readRequest(in);
            if (r == null) return;
            String cseq = r.headers.get("cseq");
            String base = r.target.endsWith("/") ? r.target : r.target + "/";
            if (!r.method.equals("OPTIONS") && !authorized(r)) {
                reply(out, "RTSP/1.0 401 Unauthorized", cseq, challenge(), null);
                continue;
            }
            if (r.method.equals("OPTIONS")) {
                reply(out, "RTSP/1.0 200 OK", cseq, "Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN\r\n", null);
            } else if (r.method.equals("DESCRIBE")) {
                track = absoluteControl ? "rtsp://" + host + "/fake/video" : base + "trackID=1";
                String sdp = "v=0\r\no=- 0 0 IN IP4 " + host + "\r\ns=FakeDevice\r\nt=0 0\r\n"
                        + "m=video 0 RTP/AVP 96\r\na=rtpmap:96 " + (h265 ? "H265" : "H264") + "/90000\r\n"
                        + "a=control:" + (absoluteControl ? track : "trackID=1") + "\r\n";
                reply(out, "RTSP/1.0 200 OK", cseq, "Content-Base: " + base + "\r\nContent-Type: application/sdp\r\n", sdp);
            } else if (r.method.equals("SETUP")) {
                // only the track the SDP names, resolved against Content-Base
                if (!r.target.equals(track)) {
                    reply(out, "RTSP/1.0 404 Not Found", cseq, "", null);
                    continue;
                }
                session = Long.toHexString(System.nanoTime());
                reply(out, "RTSP/1.0 200 OK", cseq, "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\nSession: "
                        + session + ";timeout=60\r\n", null);
            } else if (r.method.equals("PLAY") && session != null && session.equals(r.headers.get("session"))) {
                reply(out, "RTSP/1.0 200 OK", cseq, "Session: " + session + "\r\n", null);
                if (streamer == null) {
                    streamer = new Thread(new Runnable() { public void run() { stream(s, out); } }, "fake-rtp");
                    streamer.setDaemon(true);
                    streamer.start();
                }
            } else if (r.method.equals("TEARDOWN")) {
                reply(out, "RTSP/1.0 200 OK", cseq, "", null);
                return;
            } else {
                reply(out, "RTSP/1.0 454 Session Not Found", cseq, "", null);
            }
        }
    }

    private void stream(Socket s, OutputStream out) {
        int seq = 0;
        long t0 = System.currentTimeMillis();
        try {
            // Only RTP on interleaved channel 0 goes out: no RTCP sender reports are sent on
            // channel 1, though RFC 3550 expects them of RTP senders. The socket closes after the
            // last frame.
            for (int rep = 0, n = 0; rep < repeat; rep++) {
                for (byte[] frame : frames) {
                    long due = t0 + n * 1000L / fps;
                    long wait = due - System.currentTimeMillis();
                    if (wait > 0) Thread.sleep(wait);
                    long ts = n * 90000L / fps;
                    List<byte[]> nals = nals(frame);
                    for (int k = 0; k < nals.size(); k++) {
                        byte[] nal = nals.get(k);
                        boolean last = k == nals.size() - 1;
                        if (nal.length <= MAX_RTP_PAYLOAD) {
                            rtp(out, seq++, ts, last, nal, 0, nal.length, null);
                            continue;
                        }
                        int hdr = h265 ? 2 : 1;
                        int type = h265 ? (nal[0] >> 1) & 0x3F : nal[0] & 0x1F;
                        byte[] fu = h265 ? new byte[]{(byte) ((nal[0] & 0x81) | (49 << 1)), nal[1], 0}
                                         : new byte[]{(byte) ((nal[0] & 0xE0) | 28), 0};
                        for (int off = hdr; off < nal.length; off += MAX_RTP_PAYLOAD) {
                            int len = Math.min(MAX_RTP_PAYLOAD, nal.length - off);
                            boolean end = off + len == nal.length;
                            fu[fu.length - 1] = (byte) ((off == hdr ? 0x80 : 0) | (end ? 0x40 : 0) | type);
                            rtp(out, seq++, ts, last && end, nal, off, len, fu);
                        }
                    }
                    n++;
                }
            }
            Thread.sleep(200);
        } catch (Exception ignored) {
        } finally {
            try { s.close(); } catch (IOException ignored) {}
        }
    }

    private static void rtp(OutputStream out, int seq, long ts, boolean marker, byte[] b, int off, int len,
                            byte[] prefix) throws IOException {
        int pl = len + (prefix == null ? 0 : prefix.length);
        ByteArrayOutputStream p = new ByteArrayOutputStream(pl + 16);
        p.write('$'); p.write(0); p.write((pl + 12) >> 8); p.write(pl + 12);
        p.write(0x80); p.write((marker ? 0x80 : 0) | 96); p.write(seq >> 8); p.write(seq);
        p.write((int) (ts >> 24)); p.write((int) (ts >> 16)); p.write((int) (ts >> 8)); p.write((int) ts);
        // Every packet of every session carries this fixed SSRC, where an RTP sender under RFC
        // 3550 picks one at random.
        p.write(0x12); p.write(0x34); p.write(0x56); p.write(0x78);
        if (prefix != null) p.write(prefix, 0, prefix.length);
        p.write(b, off, len);
        synchronized (out) { p.writeTo(out); out.flush(); }
    }

    // ---------------- HTTP download ----------------

    private void http(Socket s) throws Exception {
        InputStream in = new BufferedInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        Request r = readRequest(in);
        if (r == null) return;
        if (!r.method.equals("POST") || !r.target.equals("/ISAPI/ContentMgmt/download")) {
            out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
            return;
        }
        if (!authorized(r)) {
            out.write(("HTTP/1.1 401 Unauthorized\r\n" + challenge() + "Content-Length: 0\r\nConnection: close\r\n\r\n")
                    .getBytes("UTF-8"));
            return;
        }
        out.write("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
        long n = 0;
        for (int rep = 0; rep < repeat; rep++) {
            for (byte[] frame : frames) {
                long pts = 90000 + n++ * 90000L / fps;
                out.write(packHeader(pts));
                for (int off = 0; off < frame.length; off += MAX_PES_PAYLOAD) {
                    out.write(pes(frame, off, Math.min(MAX_PES_PAYLOAD, frame.length - off), off == 0 ? pts : -1));
                }
            }
        }
        out.flush();
    }

    /** MPEG-2 pack header, 14 bytes, SCR = pts, no stuffing. */
    public static byte[] packHeader(long scr) {
        return new byte[]{0, 0, 1, (byte) 0xBA,
                (byte) (0x44 | ((scr >> 27) & 0x38) | ((scr >> 28) & 0x03)),
                (byte) (scr >> 20),
                (byte) (((scr >> 12) & 0xF8) | 0x04 | ((scr >> 13) & 0x03)),
                (byte) (scr >> 5),
                (byte) (((scr << 3) & 0xF8) | 0x04),
                (byte) 0x01,
                (byte) 0x01, (byte) 0x89, (byte) 0xC3, (byte) 0xF8};
    }

    /** Video PES (stream id 0xE0) with a PTS when pts >= 0. */
    public static byte[] pes(byte[] b, int off, int len, long pts) {
        int hdr = pts >= 0 ? 5 : 0;
        ByteArrayOutputStream p = new ByteArrayOutputStream(len + 14);
        int pesLen = 3 + hdr + len;
        p.write(0); p.write(0); p.write(1); p.write(0xE0);
        p.write(pesLen >> 8); p.write(pesLen);
        p.write(0x80); p.write(pts >= 0 ? 0x80 : 0); p.write(hdr);
        if (pts >= 0) {
            p.write((int) (0x21 | ((pts >> 29) & 0x0E)));
            p.write((int) (pts >> 22));
            p.write((int) (((pts >> 14) & 0xFE) | 1));
            p.write((int) (pts >> 7));
            p.write((int) (((pts << 1) & 0xFE) | 1));
        }
        p.write(b, off, len);
        return p.toByteArray();
    }

    // ---------------- shared: requests and Digest ----------------

    private static final class Request {
        String method, target;
        final Map<String, String> headers = new HashMap<>();
    }

    private Request readRequest(InputStream in) throws IOException {
        String line;
        do {
            line = readLine(in);
            if (line == null) return null;
        } while (line.isEmpty());
        String[] p = line.split(" ");
        Request r = new Request();
        r.method = p[0];
        r.target = p.length > 1 ? p[1] : "";
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int c = line.indexOf(':');
            if (c > 0) r.headers.put(line.substring(0, c).trim().toLowerCase(), line.substring(c + 1).trim());
        }
        int n = Integer.parseInt(r.headers.getOrDefault("content-length", "0"));
        requests.add(r.method + " " + r.target + (r.headers.containsKey("authorization") ? " +auth" : ""));
        for (int i = 0; i < n; i++) if (in.read() < 0) throw new EOFException();
        return r;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) return null;
            if (c != '\r') b.write(c);
        }
        return b.toString("UTF-8");
    }

    private static void reply(OutputStream out, String status, String cseq, String headers, String body)
            throws IOException {
        byte[] b = body == null ? new byte[0] : body.getBytes("UTF-8");
        String h = status + "\r\nCSeq: " + cseq + "\r\n" + headers + "Content-Length: " + b.length + "\r\n\r\n";
        synchronized (out) {
            out.write(h.getBytes("UTF-8"));
            out.write(b);
            out.flush();
        }
    }

    private String challenge() {
        return "WWW-Authenticate: Digest realm=\"FakeDevice\", nonce=\"" + nonce + "\", qop=\"auth\"\r\n";
    }

    private boolean authorized(Request r) {
        if (user.isEmpty()) return true;
        String a = r.headers.get("authorization");
        if (a == null || !a.startsWith("Digest ")) return false;
        Map<String, String> p = new HashMap<>();
        Matcher m = Pattern.compile("(\\w+)=\"?([^\",]*)\"?").matcher(a.substring(7));
        while (m.find()) p.put(m.group(1), m.group(2));
        // Digest servers under RFC 7616 are to check that the uri parameter names the request
        // target. Here any uri passes as long as the response hash is computed over it, and
        // neither the realm nor nc is checked.
        if (!user.equals(p.get("username")) || !nonce.equals(p.get("nonce")) || p.get("uri") == null) return false;
        String ha1 = md5(user + ":FakeDevice:" + pass);
        String ha2 = md5(r.method + ":" + p.get("uri"));
        String expect = p.get("qop") == null ? md5(ha1 + ":" + nonce + ":" + ha2)
                : md5(ha1 + ":" + nonce + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + p.get("qop") + ":" + ha2);
        return expect.equals(p.get("response"));
    }

    private static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
                sb.append(String.format("%02x", x & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------- Annex-B ----------------

    /** NAL units of an Annex-B stream, without start codes. */
    public static List<byte[]> nals(byte[] d) {
        List<byte[]> out = new ArrayList<>();
        int start = -1;
        for (int i = 0; i + 3 <= d.length; i++) {
            if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1) {
                if (start >= 0) out.add(trim(d, start, i));
                start = i + 3;
                i += 2;
            }
        }
        if (start >= 0 && start < d.length) out.add(trim(d, start, d.length));
        return out;
    }

    private static byte[] trim(byte[] d, int from, int to) {
        while (to > from && d[to - 1] == 0) to--;
        byte[] r = new byte[to - from];
        System.arraycopy(d, from, r, 0, r.length);
        return r;
    }

    /** Groups NAL units into access units, each as Annex-B bytes with 4-byte start codes. */
    private List<byte[]> accessUnits(List<byte[]> nals) {
        List<byte[]> aus = new ArrayList<>();
        ByteArrayOutputStream cur = new ByteArrayOutputStream();
        boolean hasVcl = false;
        for (byte[] nal : nals) {
            int type = h265 ? (nal[0] >> 1) & 0x3F : nal[0] & 0x1F;
            boolean vcl = h265 ? type < 32 : type >= 1 && type <= 5;
            boolean firstSlice = vcl && nal.length > (h265 ? 2 : 1) && (nal[h265 ? 2 : 1] & 0x80) != 0;
            if (hasVcl && (!vcl || firstSlice)) {
                aus.add(cur.toByteArray());
                cur.reset();
                hasVcl = false;
            }
            cur.write(0); cur.write(0); cur.write(0); cur.write(1);
            cur.write(nal, 0, nal.length);
            hasVcl |= vcl;
        }
        if (cur.size() > 0) aus.add(cur.toByteArray());
        return aus;
    }
}
