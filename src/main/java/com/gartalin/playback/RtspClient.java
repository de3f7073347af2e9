/*
 * Speaks RTSP over one TCP socket, authenticating on demand, then hands interleaved RTP packets to
 * a caller's sink. connect() occupies the caller's thread for the whole session. It reads the
 * DESCRIBE SDP to pick the codec and the video track URL, sets up interleaved transport, sends
 * PLAY and loops in readFrames(). close() may come from another thread: it sets the shared closed
 * flag and closes the socket, which unblocks that read. Every request goes through request() and
 * send(), which share the CSeq counter, session id and authentication state.
 */
package com.gartalin.playback;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * RTSP 1.0 客户端：一条 TCP 连接，RTP 走 interleaved。
 *
 * connect() 依次 OPTIONS → DESCRIBE → SETUP（只建视频轨）→ PLAY，之后一直读 $ 帧，
 * 把整个 RTP 包交给 {@link RtpSink}，直到服务器关连接或 close()。
 * 401 用 Digest（或按挑战用 Basic）应答一次，凭据留给后续请求。
 */
public class RtspClient {
    private static final String TAG = "RtspClient";

    /**
     * buf is the same 64 KiB array for every packet, so a sink that keeps the data must copy the
     * first len bytes before returning.
     */
    public interface RtpSink { void onRtp(int channel, byte[] buf, int len); }

    /** 每一步一次回调：连接、每个请求（带状态行）、首包。 */
    public interface Trace { void onStep(String step, String detail, boolean err); }

    private final String host, user, pass, url;
    private final int port;
    /** 视频轨编码，"H264" 或 "H265"；首个包交出前按 SDP 的 a=rtpmap 置上。 */
    public volatile String codec;

    private Trace trace;
    /**
     * Volatile because close() reads it from another thread to break a blocked read.
     */
    private volatile Socket socket;
    private volatile boolean closed;
    private InputStream in;
    private OutputStream out;
    /**
     * Counts every request sent, including a retry after 401 and TEARDOWN.
     */
    private int cseq;
    private String session;
    private Map<String, String> challenge;
    /**
     * Once basic or challenge is set, every later request carries the matching Authorization
     * header.
     */
    private boolean basic;

    /** 实时：rtsp://host:port/Streaming/Channels/&lt;channel&gt; */
    public RtspClient(String host, int port, String user, String pass, int channel) {
        this(host, port, user, pass, "/Streaming/Channels/" + channel);
    }

    /** 按路径：rtsp://host:port + path（回放，如 /Streaming/tracks/101?starttime=…） */
    public RtspClient(String host, int port, String user, String pass, String path) {
        this.host = host;
        this.port = port;
        this.user = user == null ? "" : user;
        this.pass = pass == null ? "" : pass;
        this.url = "rtsp://" + host + ":" + port + path;
    }

    public void setTrace(Trace t) { trace = t; }

    private void step(String step, String detail, boolean err) {
        if (err) Log.w(TAG, step + " " + detail); else Log.i(TAG, step + " " + detail);
        Trace t = trace;
        if (t != null) t.onStep(step, detail, err);
    }

    /** 握手并阻塞读流；服务器关连接或 close() 后正常返回，握手失败抛异常。 */
    public void connect(RtpSink sink) throws Exception {
        Socket s = new Socket();
        socket = s;
        // A close() that came before this found no socket to close, so the connect ends here.
        if (closed) { s.close(); return; }
        try {
            try {
                // Uses an 8 s connect timeout, and a failure is reported as a trace step before it
                // propagates.
                s.connect(new InetSocketAddress(host, port), 8000);
            } catch (IOException e) {
                step("连接", host + ":" + port + " " + e.getMessage(), true);
                throw e;
            }
            step("连接", host + ":" + port, false);
            // Any read that waits longer than 20 s throws a SocketTimeoutException. That ends the
            // session as a failure unless close() has already run.
            s.setSoTimeout(20000);
            in = new BufferedInputStream(s.getInputStream(), 64 * 1024);
            out = s.getOutputStream();

            request("OPTIONS", url, "");
            Response d = request("DESCRIBE", url, "Accept: application/sdp\r\n");
            String media = videoSection(d.body);
            // For example, "a=rtpmap:96 H265/90000" captures H265 and selects H265, and HEVC in
            // any case does the same. Any other name, or no rtpmap line, falls back to H264. codec
            // is set before readFrames, so the first packet already sees it.
            Matcher rm = Pattern.compile("a=rtpmap:\\d+\\s+([A-Za-z0-9]+)").matcher(media);
            codec = rm.find() && (rm.group(1).equalsIgnoreCase("H265") || rm.group(1).equalsIgnoreCase("HEVC"))
                    ? "H265" : "H264";
            String base = d.headers.containsKey("content-base") ? d.headers.get("content-base") : url;
            Matcher cm = Pattern.compile("a=control:(\\S+)").matcher(media);
            String track = cm.find() ? cm.group(1) : null;
            if (track == null || track.equals("*")) track = base;
            else if (!track.startsWith("rtsp://")) track = base + (base.endsWith("/") ? "" : "/") + track;

            // Channel 0 carries RTP and channel 1 carries RTCP. Both arrive through readFrames and
            // reach the sink tagged with their channel number.
            Response su = request("SETUP", track, "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n");
            String sess = su.headers.get("session");
            // For example, "12AB;timeout=60" keeps 12AB. The id is sent with PLAY and every later
            // request, and a null id means TEARDOWN is skipped.
            session = sess == null ? null : sess.split(";")[0].trim();
            request("PLAY", base, "");
            readFrames(sink);
        } catch (IOException e) {
            // close() 引发的异常不算失败
            if (closed) return;
            throw e;
        } finally {
            // Runs on success, on failure and after close() alike, so the socket is released on
            // every path. A repeated close() returns at once.
            close();
        }
    }

    /** 关连接（可从别的线程调用）；重复调用无操作。 */
    public void close() {
        if (closed) return;
        // Set before the socket is touched, so a connect() running in parallel treats the
        // resulting IOException as a normal end.
        closed = true;
        Socket s = socket;
        if (s == null) return;
        try {
            // TEARDOWN needs the session from SETUP. Its write errors are ignored because the
            // socket is closed right after.
            if (session != null && out != null) {
                out.write(("TEARDOWN " + url + " RTSP/1.0\r\nCSeq: " + (++cseq) + "\r\nSession: " + session
                        + "\r\n\r\n").getBytes("UTF-8"));
            }
        } catch (Throwable ignored) {}
        try { s.close(); } catch (Throwable ignored) {}
    }

    private void readFrames(RtpSink sink) throws IOException {
        byte[] buf = new byte[64 * 1024];
        boolean first = true;
        while (!closed) {
            int b = in.read();
            // End of stream means the server closed the connection, which is a normal return.
            if (b < 0) return;
            if (b != '$') {
                // 帧之间夹着的 RTSP 文本（如服务器的应答）：读完头和正文后丢掉
                if (Character.isLetter(b)) skipText();
                continue;
            }
            int ch = readByte();
            // The interleaved header is a channel byte followed by a 16-bit big-endian length; for
            // example, 0x05 0xDC means 1500 bytes. The maximum of 65535 always fits the 64 KiB
            // buffer.
            int len = (readByte() << 8) | readByte();
            readFully(buf, len);
            if (first) {
                first = false;
                step("首包", "ch=" + ch + " " + len + "B codec=" + codec, false);
            }
            sink.onRtp(ch, buf, len);
        }
    }

    private void skipText() throws IOException {
        int contentLength = 0;
        String line;
        while ((line = readLine()).length() > 0) {
            int c = line.indexOf(':');
            if (c > 0 && line.substring(0, c).trim().equalsIgnoreCase("Content-Length")) {
                // The body is read and discarded, so the stream lines up on the next $ frame.
                contentLength = Integer.parseInt(line.substring(c + 1).trim());
            }
        }
        readFully(new byte[contentLength], contentLength);
    }

    private Response request(String method, String uri, String headers) throws IOException {
        Response r = send(method, uri, headers);
        // Allows at most one retry: after the first 401, either basic or challenge is set, so a
        // second 401 falls through to the error below.
        if (r.code == 401 && challenge == null && !basic) {
            String www = r.headers.get("www-authenticate");
            if (www != null && www.regionMatches(true, 0, "Basic", 0, 5)) basic = true;
            else challenge = HikDownloader.parseChallenge(www);
            // If the header is absent or the challenge does not parse, nothing is retried and the
            // 401 itself is reported.
            if (basic || challenge != null) r = send(method, uri, headers);
        }
        // Any status other than 200, including a 401 after the retry, ends connect() with an
        // IOException.
        if (r.code != 200) {
            step(method, r.status, true);
            throw new IOException(method + " " + uri + ": " + r.status);
        }
        step(method, r.status, false);
        return r;
    }

    private Response send(String method, String uri, String headers) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append(method).append(' ').append(uri).append(" RTSP/1.0\r\n");
        sb.append("CSeq: ").append(++cseq).append("\r\n");
        sb.append("User-Agent: wmt-rtsp\r\n");
        if (basic) {
            sb.append("Authorization: Basic ").append(java.util.Base64.getEncoder()
                    .encodeToString((user + ":" + pass).getBytes("UTF-8"))).append("\r\n");
        } else if (challenge != null) {
            sb.append("Authorization: ")
              .append(HikDownloader.digestHeader(method, uri, challenge, user, pass)).append("\r\n");
        }
        if (session != null) sb.append("Session: ").append(session).append("\r\n");
        // Each extra header must already end in CRLF. The CRLF appended here is the blank line
        // that ends the request.
        sb.append(headers).append("\r\n");
        out.write(sb.toString().getBytes("UTF-8"));
        out.flush();

        Response r = new Response();
        r.status = readLine();
        String[] parts = r.status.split(" ");
        // For example, "RTSP/1.0 200 OK" yields code 200, while a line not starting with RTSP/
        // fails the request.
        if (parts.length < 2 || !parts[0].startsWith("RTSP/")) throw new IOException(method + " 应答异常: " + r.status);
        r.code = Integer.parseInt(parts[1]);
        String line;
        while ((line = readLine()).length() > 0) {
            int c = line.indexOf(':');
            if (c <= 0) continue;
            String k = line.substring(0, c).trim().toLowerCase(), v = line.substring(c + 1).trim();
            // 同时给 Digest 与 Basic 挑战时取 Digest
            if (!r.headers.containsKey(k) || (k.equals("www-authenticate") && v.startsWith("Digest"))) {
                r.headers.put(k, v);
            }
        }
        String cl = r.headers.get("content-length");
        int n = cl == null ? 0 : Integer.parseInt(cl);
        byte[] body = new byte[n];
        readFully(body, n);
        r.body = new String(body, "UTF-8");
        return r;
    }

    /** SDP 里第一个 m=video 段（没有时整份 SDP）。 */
    private static String videoSection(String sdp) {
        int i = sdp.indexOf("m=video");
        if (i < 0) return sdp;
        // The section ends at the next line starting with m=, so its attributes do not mix with
        // those of other media.
        int j = sdp.indexOf("\nm=", i);
        return j < 0 ? sdp.substring(i) : sdp.substring(i, j);
    }

    private String readLine() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) throw new EOFException("连接被关闭");
            // CR is dropped and LF ends the line, so both CRLF and bare LF endings work. An empty
            // result marks the end of the headers.
            if (c != '\r') b.write(c);
        }
        return b.toString("UTF-8");
    }

    private int readByte() throws IOException {
        int b = in.read();
        if (b < 0) throw new EOFException("连接被关闭");
        return b;
    }

    private void readFully(byte[] b, int n) throws IOException {
        int off = 0;
        while (off < n) {
            // read may return fewer bytes than asked for, so the loop continues until it has n
            // bytes or reaches end of stream.
            int r = in.read(b, off, n - off);
            if (r < 0) throw new EOFException("连接被关闭");
            off += r;
        }
    }

    private static final class Response {
        String status, body;
        int code;
        final Map<String, String> headers = new HashMap<>();
    }
}
