/*
 * Sends one XML body by HTTP POST and passes the response to a Consumer in 64 KiB chunks as it
 * arrives. post builds each connection with open and writeBody; on a 401 it parses
 * WWW-Authenticate with parseChallenge, signs a Digest header with digestHeader and md5, and
 * resends the same bytes on a new connection. Outcomes are strings, not exceptions: null, "CANCEL"
 * or error text.
 */
package com.gartalin.playback;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Posts an XML body over plain HTTP and streams the binary response straight
 * into a consumer. One Digest retry on 401.
 */
public final class HikDownloader {
    /** Return true to keep reading, false to abort cleanly (returns "CANCEL"). */
    public interface Consumer { boolean onData(byte[] buf, int off, int len) throws Exception; }

    private HikDownloader() {}

    /** @return null on success, "CANCEL" if the consumer stopped, else an error string. */
    public static String post(String host, String path, String body,
                              String account, String password, Consumer out) {
        // Any exception, the consumer's included, comes back as its text cut to 200 characters.
        try {
            byte[] bodyBytes = body.getBytes("UTF-8");
            HttpURLConnection c = open(host, path);
            writeBody(c, bodyBytes);
            int code = c.getResponseCode();
            // Only one retry is made; a second 401 returns "HTTP 401" below.
            if (code == 401) {
                String www = c.getHeaderField("WWW-Authenticate");
                try { c.getErrorStream().close(); } catch (Throwable ignored) {}
                Map<String, String> ch = parseChallenge(www);
                // A missing header, or one without a quoted realm or nonce, ends here with no
                // retry.
                if (ch == null || ch.get("realm") == null || ch.get("nonce") == null) {
                    return "认证挑战解析失败";
                }
                // The first connection already sent its body, so the kept byte array goes out
                // again on a new one.
                c = open(host, path);
                c.setRequestProperty("Authorization",
                        digestHeader("POST", path, ch, account, password));
                writeBody(c, bodyBytes);
                code = c.getResponseCode();
            }
            if (code != 200) { c.disconnect(); return "HTTP " + code; }
            InputStream in = c.getInputStream();
            byte[] buf = new byte[64 * 1024];
            try {
                int n;
                // The buffer is reused on each pass, so the consumer must copy any bytes it keeps
                // after onData returns.
                while ((n = in.read(buf)) > 0) {
                    if (!out.onData(buf, 0, n)) return "CANCEL";
                }
            } finally {
                try { in.close(); } catch (Throwable ignored) {}
            }
            return null;
        } catch (Exception e) {
            String m = String.valueOf(e);
            return m.length() > 200 ? m.substring(0, 200) : m;
        }
    }

    private static HttpURLConnection open(String host, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + host + path).openConnection();
        c.setConnectTimeout(8000);
        c.setReadTimeout(20000);
        c.setDoOutput(true);
        c.setUseCaches(false);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/xml");
        return c;
    }

    private static void writeBody(HttpURLConnection c, byte[] b) throws Exception {
        // Content-Length is fixed to b.length, so exactly that many bytes must be written before
        // the status is read.
        c.setFixedLengthStreamingMode(b.length);
        OutputStream os = c.getOutputStream();
        os.write(b);
        os.flush();
        os.close();
    }

    static Map<String, String> parseChallenge(String www) {
        if (www == null) return null;
        Map<String, String> m = new HashMap<>();
        Matcher km = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(www);
        while (km.find()) m.put(km.group(1), km.group(2));
        // Catches qop quoted or not and keeps its first option: qop="auth,auth-int" is stored
        // whole by the pair pattern, then overwritten with auth.
        Matcher qm = Pattern.compile("qop=\"?([^\",]+)\"?").matcher(www);
        if (qm.find()) m.put("qop", qm.group(1).trim());
        return m;
    }

    /**
     * Two lowercase hex digits per digest byte, high nibble first, give 32 characters.
     */
    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte x : d) {
                sb.append(Character.forDigit((x >> 4) & 0xf, 16));
                sb.append(Character.forDigit(x & 0xf, 16));
            }
            return sb.toString();
        } catch (Exception e) { return ""; }
    }

    static String digestHeader(String method, String uri, Map<String, String> ch,
                               String user, String pass) {
        String ha1 = md5(user + ":" + ch.get("realm") + ":" + pass);
        String ha2 = md5(method + ":" + uri);
        String resp, extra = "";
        String qop = ch.get("qop");
        // With qop the nonce count is fixed at 00000001, one signed request per challenge, and
        // auth is always sent; without it the response is md5(HA1:nonce:HA2).
        if (qop != null && qop.length() > 0) {
            String cnonce = Integer.toHexString((int) (Math.random() * Integer.MAX_VALUE));
            resp = md5(ha1 + ":" + ch.get("nonce") + ":00000001:" + cnonce + ":auth:" + ha2);
            extra = ", qop=auth, nc=00000001, cnonce=\"" + cnonce + "\"";
        } else {
            resp = md5(ha1 + ":" + ch.get("nonce") + ":" + ha2);
        }
        String opaque = ch.get("opaque");
        if (opaque != null) extra += ", opaque=\"" + opaque + "\"";
        return "Digest username=\"" + user + "\", realm=\"" + ch.get("realm")
                + "\", nonce=\"" + ch.get("nonce") + "\", uri=\"" + uri
                + "\", response=\"" + resp + "\"" + extra;
    }
}
