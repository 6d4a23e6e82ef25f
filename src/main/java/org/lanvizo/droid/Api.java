package org.lanvizo.droid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;

/**
 * The instance's HTTP API and the saved session: base URL, instance password and the session
 * token ("user") that the last login returned.
 */
public class Api {

    private static final String PREFS = "lanvizo";
    private static final String KEY_BASE = "base_url";
    private static final String KEY_IPW = "instance_password";
    private static final String KEY_USER = "user";
    private static final String VERSION = "12";

    /** Reports transfer progress; returning false stops the transfer. */
    public interface Progress {
        boolean update(long done, long total);
    }

    /** An error answer of the instance: {"error": text}. */
    public static class ApiException extends Exception {
        public ApiException(String message) {
            super(message);
        }
    }

    private String baseUrl = "";
    private String instancePassword = "";
    private String user = "";

    public static Api load(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        Api a = new Api();
        a.baseUrl = sp.getString(KEY_BASE, "");
        a.instancePassword = sp.getString(KEY_IPW, "");
        a.user = sp.getString(KEY_USER, "");
        return a;
    }

    public void save(Context ctx) {
        SharedPreferences.Editor e = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        e.putString(KEY_BASE, baseUrl);
        e.putString(KEY_IPW, instancePassword);
        e.putString(KEY_USER, user);
        apply(e);
    }

    /** Forgets the session token; the instance and its password stay for the next login. */
    public static void clearSession(Context ctx) {
        SharedPreferences.Editor e = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        e.remove(KEY_USER);
        apply(e);
    }

    public boolean isLoggedIn() {
        return user.length() > 0 && baseUrl.length() > 0;
    }

    /** A short key of this instance and session, naming the caches that belong to it. */
    public String sessionHash() {
        try {
            byte[] h = MessageDigest.getInstance("SHA-1").digest((baseUrl + "\n" + user).getBytes("UTF-8"));
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < 8; i++) sb.append(Integer.toHexString((h[i] & 0xff) | 0x100).substring(1));
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e); // SHA-1 and UTF-8 always exist
        }
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /** A URL without a trailing slash gets one; an empty one stays empty. */
    public void setBaseUrl(String url) {
        url = url == null ? "" : url.trim();
        if (url.length() > 0 && !url.endsWith("/")) url += "/";
        baseUrl = url;
    }

    public String getInstancePassword() {
        return instancePassword;
    }

    public void setInstancePassword(String pw) {
        instancePassword = pw == null ? "" : pw;
    }

    public void setUser(String u) {
        user = u;
    }

    /* ---- requests ---- */

    /** GET api.php with the method and the pairs whose value is not null. */
    public JSONObject call(String method, String... pairs) throws IOException, ApiException {
        StringBuffer q = new StringBuffer("api.php?v=" + VERSION + "&method=").append(enc(method));
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (pairs[i + 1] != null) q.append('&').append(enc(pairs[i])).append('=').append(enc(pairs[i + 1]));
        }
        return json(fetch(q.toString()));
    }

    /** The body of a path under the base URL. */
    public byte[] fetch(String path) throws IOException, ApiException {
        HttpURLConnection c = open(path);
        try {
            return readAll(body(c));
        } finally {
            c.disconnect();
        }
    }

    /**
     * Streams a path into file + ".part" and renames it when complete. Returns false when the
     * progress asked to stop.
     */
    public boolean download(String path, File file, Progress p) throws IOException, ApiException {
        HttpURLConnection c = open(path);
        File part = new File(file.getPath() + ".part");
        try {
            InputStream in = body(c);
            OutputStream out = new FileOutputStream(part);
            boolean done;
            try {
                done = copy(in, out, c.getContentLength(), p);
            } finally {
                out.close();
            }
            if (!done) {
                part.delete();
                return false;
            }
            if (!part.renameTo(file)) throw new IOException("cannot rename " + part);
            return true;
        } finally {
            c.disconnect();
        }
    }

    /** POSTs the pairs and one file as multipart/form-data, streaming it with progress. */
    public JSONObject upload(String method, String[] pairs, String field, String name, String mime,
            InputStream data, long size, Progress p) throws IOException, ApiException {
        String boundary = "----lanvizo" + System.currentTimeMillis();
        StringBuffer head = new StringBuffer();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (pairs[i + 1] == null) continue;
            head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
                    .append(pairs[i]).append("\"\r\n\r\n").append(pairs[i + 1]).append("\r\n");
        }
        head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
                .append(field).append("\"; filename=\"").append(name.replace("\"", "_"))
                .append("\"\r\nContent-Type: ").append(mime != null ? mime : "application/octet-stream")
                .append("\r\n\r\n");
        byte[] pre = head.toString().getBytes("UTF-8");
        byte[] post = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
        HttpURLConnection c = connect("api.php?v=" + VERSION + "&method=" + enc(method));
        try {
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            if (size >= 0) {
                c.setFixedLengthStreamingMode((int) (pre.length + size + post.length));
            } else {
                c.setChunkedStreamingMode(8192);
            }
            OutputStream out = c.getOutputStream();
            out.write(pre);
            if (!copy(data, out, size, p)) throw new IOException("cancelled");
            out.write(post);
            out.close();
            return json(readAll(body(c)));
        } finally {
            c.disconnect();
        }
    }

    private HttpURLConnection connect(String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(60000);
        if (user.length() > 0) c.setRequestProperty("X-User", user);
        if (instancePassword.length() > 0) c.setRequestProperty("X-Password", instancePassword);
        return c;
    }

    private HttpURLConnection open(String path) throws IOException {
        HttpURLConnection c = connect(path);
        c.connect();
        return c;
    }

    /** The answer's body; an error status becomes an ApiException when it says why, else an IOException. */
    private static InputStream body(HttpURLConnection c) throws IOException, ApiException {
        int code = c.getResponseCode();
        if (code < 400) return c.getInputStream();
        InputStream err = c.getErrorStream();
        String error = "";
        if (err != null) {
            try {
                error = str(new JSONObject(new String(readAll(err), "UTF-8")), "error");
            } catch (JSONException e) {
                // Not an error object: reported by status below.
            }
        }
        if (error.length() > 0) throw new ApiException(error);
        throw new IOException("HTTP " + code);
    }

    private static JSONObject json(byte[] data) throws IOException, ApiException {
        JSONObject o;
        try {
            o = new JSONObject(new String(data, "UTF-8"));
        } catch (JSONException e) {
            throw new IOException("bad answer: " + e.getMessage());
        }
        String error = str(o, "error");
        if (error.length() > 0) throw new ApiException(error);
        return o;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out, -1, null);
        return out.toByteArray();
    }

    /** Copies all of in to out; false when the progress asked to stop. */
    private static boolean copy(InputStream in, OutputStream out, long total, Progress p) throws IOException {
        byte[] buf = new byte[8192];
        long done = 0;
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            done += n;
            if (p != null && !p.update(done, total)) return false;
        }
        return true;
    }

    /* ---- static helpers ---- */

    public static int sdkLevel() {
        // SDK_INT only exists from API 4; the string field is there on every level.
        try {
            return Integer.parseInt(Build.VERSION.SDK);
        } catch (NumberFormatException e) {
            return 3;
        }
    }

    /** Writes in the background where apply() exists, else synchronously. */
    public static void apply(SharedPreferences.Editor e) {
        if (sdkLevel() >= 9) EditorApi9.apply(e);
        else e.commit();
    }

    public static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /** The value as a string, "" when the object or the key is missing or null. */
    public static String str(JSONObject o, String key) {
        if (o == null) return "";
        Object v = o.opt(key);
        return v == null || v == JSONObject.NULL ? "" : String.valueOf(v);
    }
}
