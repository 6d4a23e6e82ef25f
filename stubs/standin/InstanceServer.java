/*
 * A plain stand-in for the instance server and the sign-in and messaging service behind it, which
 * can't be had here. It keeps accounts, chats, messages and files in memory (Data), starts with a
 * small seed, and answers the calls of shared/PROTOCOL.md from that state and the request. Login
 * codes, captcha answers and QR tokens are made at random and printed on System.out. It uses only
 * the JDK (HttpServer, ImageIO, headless) and zxing core for QR codes.
 *
 * From the command line (port 8080 unless one is given):
 *   java -cp <classes>:core-3.5.4.jar standin.InstanceServer [port] [--password X] [--captcha]
 *
 * In a test, in-process:
 *   InstanceServer s = InstanceServer.start(0);   // 0 = a free port
 *   s.port(); s.baseUrl();                        // "http://localhost:PORT/"
 *   s.setPassword("x"); s.setCaptcha(true);       // instance password (null = none), captcha
 *   s.setApiDisabled(true);                       // every call: "API is disabled"
 *   s.lastCode("+15550000001"); s.lastCaptcha(); s.qrToken();   // what it printed
 *   s.approveQr(token, "+15550000001");           // the QR login goes through as that account
 *   s.signIn("+15550000001");                     // a signed-in session token, as a login gives
 *   s.sendAs("1002", "1001", "hi");               // an account sends; the peer as it sees it
 *   s.typing("1003", "-2001", "typing");          // "typing", "voice" or "file", for 6 s
 *   s.endSessions(phone);                         // next data call: "Invalid authorization"
 *   s.stop();
 * Seed (Data.seed): 1001 Alice Adams +15550000001, 1002 Bob Brown +15550000002 with the cloud
 * password "hunter2", 1003 Carol +15550000003, 1004 Dave Dunn +15550000004, 1005 @eve
 * +15550000005, 1101..1126 Contact N +15550001101..; -2001 Dev Team (group, pinned, folder Work),
 * -2002 Daily News (channel, muted), -2003 Book Club (forum), -2004 Old Friends (archived),
 * -2000000000001 a secret chat.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InstanceServer {

    private static final String JSON = "application/json; charset=utf-8";
    private static final List<String> LOGIN = Arrays.asList("phoneLogin", "resendCode",
            "completePhoneLogin", "complete2faLogin", "initLogin", "qrLogin", "getCaptchaImg");

    /** A session: a pending login (code, QR, cloud password) until it has a user. */
    private static class Session {
        String token, phone = "", hash = "", code = "", qr;
        Data.User user, pending, approved;
        final HashSet<String> oldCodes = new HashSet<String>();
    }

    /** An error answer, {"error": text}; api.php sends it with status 200, other paths with theirs. */
    private static class Fail extends Exception {
        final int status;

        Fail(int status, String text) {
            super(text);
            this.status = status;
        }

        Fail(String text) {
            this(200, text);
        }
    }

    private static class Answer {
        final String type;
        final byte[] body;

        Answer(String type, byte[] body) {
            this.type = type;
            this.body = body;
        }
    }

    private static class Part {
        String name = "", filename, mime = "application/octet-stream";
        byte[] data;
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final Data data = new Data();
    private final SecureRandom random = new SecureRandom();
    private final HashMap<String, Session> sessions = new HashMap<String, Session>();
    private final HashMap<String, String> captchas = new HashMap<String, String>();
    private final HashMap<String, String> codes = new HashMap<String, String>();
    private String password, lastCaptcha, lastQr;
    private boolean captcha, apiDisabled;

    private InstanceServer(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        data.seed();
        pool = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stand-in");
                t.setDaemon(true);
                return t;
            }
        });
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        });
        http.setExecutor(pool);
        http.start();
        for (Data.User u : data.users.values()) {
            if (u.id > 1100) break;
            say("account " + u.id + " " + (u.fn + " " + u.ln + (u.name.length() > 0 ? " @" + u.name : "")).trim()
                    + " " + u.phone + (u.password != null ? ", cloud password: " + u.password : ""));
        }
    }

    /* ---- the Java API for tests ---- */

    public static InstanceServer start(int port) throws IOException {
        return new InstanceServer(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://localhost:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public synchronized void setPassword(String instancePassword) {
        password = instancePassword == null || instancePassword.length() == 0 ? null : instancePassword;
    }

    public synchronized void setCaptcha(boolean required) {
        captcha = required;
    }

    public synchronized void setApiDisabled(boolean disabled) {
        apiDisabled = disabled;
    }

    public synchronized String lastCode(String phone) {
        return codes.get(phone);
    }

    public synchronized String lastCaptcha() {
        return lastCaptcha;
    }

    public synchronized String qrToken() {
        return lastQr;
    }

    public synchronized boolean approveQr(String token, String phone) {
        Data.User u = data.byPhone(phone);
        for (Session s : sessions.values()) {
            if (u != null && s.qr != null && s.qr.equals(token)) {
                s.approved = u;
                return true;
            }
        }
        return false;
    }

    public synchronized String signIn(String phone) {
        Data.User u = data.byPhone(phone);
        if (u == null) throw new IllegalArgumentException("no account " + phone);
        Session s = newSession();
        s.user = u;
        return s.token;
    }

    public synchronized int sendAs(String fromUserId, String peerId, String text) {
        Data.User u = account(fromUserId);
        try {
            return post(u, need(u, peerId), text, 0).id;
        } catch (Fail f) {
            throw new IllegalArgumentException(f.getMessage());
        }
    }

    public synchronized void typing(String fromUserId, String peerId, String action) {
        Data.User u = account(fromUserId);
        try {
            Data.Conv c = need(u, peerId);
            c.typing.put(u.id, action);
            c.typingUntil.put(u.id, System.currentTimeMillis() + 6000);
        } catch (Fail f) {
            throw new IllegalArgumentException(f.getMessage());
        }
    }

    public synchronized int endSessions(String phone) {
        int n = 0;
        for (Iterator<Session> it = sessions.values().iterator(); it.hasNext();) {
            Session s = it.next();
            if (s.user != null && s.user.phone.equals(phone)) {
                it.remove();
                n++;
            }
        }
        return n;
    }

    public static void main(String[] args) throws IOException {
        int port = 8080;
        String pw = null;
        boolean cap = false;
        for (int i = 0; i < args.length; i++) {
            if ("--password".equals(args[i]) && i + 1 < args.length) pw = args[++i];
            else if ("--captcha".equals(args[i])) cap = true;
            else port = Integer.parseInt(args[i]);
        }
        InstanceServer s = start(port);
        s.setPassword(pw);
        s.setCaptcha(cap);
        say("listening on " + s.baseUrl() + (pw != null ? ", instance password: " + pw : "")
                + (cap ? ", captcha required" : ""));
    }

    /* ---- HTTP ---- */

    private static void say(String line) {
        System.out.println("[stand-in] " + line);
    }

    private void serve(HttpExchange ex) throws IOException {
        Answer a;
        int status = 200;
        try {
            byte[] body = "POST".equals(ex.getRequestMethod()) ? readAll(ex.getRequestBody()) : null;
            synchronized (this) {
                a = route(ex, body);
            }
        } catch (Fail f) {
            status = f.status;
            a = json(Data.obj("error", f.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            a = json(Data.obj("error", String.valueOf(e)));
        }
        ex.getResponseHeaders().set("Content-Type", a.type);
        ex.sendResponseHeaders(status, a.body.length == 0 ? -1 : a.body.length);
        OutputStream out = ex.getResponseBody();
        out.write(a.body);
        out.close();
    }

    private Answer route(HttpExchange ex, byte[] body) throws Exception {
        String path = ex.getRequestURI().getPath();
        HashMap<String, String> q = query(ex.getRequestURI().getRawQuery());
        boolean api = path.endsWith("/api.php");
        int status = api ? 200 : 403;
        if (api && !"12".equals(q.get("v"))) throw new Fail("Unsupported API version");
        if (api && q.get("method") == null) return json(Data.obj("res", "ok"));
        if (apiDisabled) throw new Fail(status, "API is disabled");
        String pw = ex.getRequestHeaders().getFirst("X-Password");
        if (password != null && (pw == null || pw.length() == 0)) throw new Fail(status, "Instance password is required");
        if (password != null && !password.equals(pw)) throw new Fail(status, "Wrong instance password");
        String token = ex.getRequestHeaders().getFirst("X-User");
        Session s = token == null ? null : sessions.get(token);
        if (path.endsWith("/qrcode.php")) {
            if (p(q, "t").length() == 0) throw new Fail(400, "No text");
            return new Answer("image/png", Pictures.qr(p(q, "t"), size(q, "tw"), size(q, "th")));
        }
        if (api && "logout".equals(q.get("method"))) {
            if (s != null) sessions.remove(s.token);
            return json(Data.obj("res", "1"));
        }
        if (api && LOGIN.contains(q.get("method"))) {
            return login(q.get("method"), q, s);
        }
        if (s == null || s.user == null) throw new Fail(api ? 200 : 401, "Invalid authorization");
        if (api && "sendMedia".equals(q.get("method"))) {
            Part file = null;
            for (Part part : body == null ? new ArrayList<Part>() : multipart(ex.getRequestHeaders().getFirst("Content-Type"), body)) {
                if (part.filename == null) q.put(part.name, new String(part.data, "UTF-8"));
                else if ("file".equals(part.name)) file = part;
            }
            return sendMedia(s.user, q, file);
        }
        if (api) return call(q.get("method"), q, s.user);
        if (path.endsWith("/file.php")) return file(s.user, q);
        if (path.endsWith("/ava.php")) return avatar(s.user, q);
        throw new Fail(404, "Not found");
    }

    /* ---- login ---- */

    private Session newSession() {
        Session s = new Session();
        s.token = token(16);
        sessions.put(s.token, s);
        return s;
    }

    private String token(int bytes) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes; i++) sb.append(Integer.toHexString(0x100 | random.nextInt(256)).substring(1));
        return sb.toString();
    }

    private String digits(int n) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < n; i++) sb.append(random.nextInt(10));
        return sb.toString();
    }

    /** A login answer: res, the extra pairs, and the session in "user". */
    private Answer auth(Session s, String res, Object... extra) {
        LinkedHashMap<String, Object> o = Data.obj("res", res);
        o.putAll(Data.obj(extra));
        if (s != null) o.put("user", s.token);
        return json(o);
    }

    private boolean captchaSolved(HashMap<String, String> q) {
        String id = q.get("captcha_id");
        String answer = id == null ? null : captchas.remove(id);
        return answer != null && answer.equals(q.get("captcha_key"));
    }

    private Answer sendCode(Session s) {
        if (s.code.length() > 0) s.oldCodes.add(s.code);
        s.code = digits(5);
        s.hash = token(8);
        codes.put(s.phone, s.code);
        say("login code for " + s.phone + ": " + s.code);
        return auth(s, "code_sent", "phone_code_hash", s.hash);
    }

    /** The account is known: signed in, or first asked for its cloud password. */
    private Answer enter(Session s, Data.User u) {
        if (u.password != null) {
            s.pending = u;
            return auth(s, "password");
        }
        s.user = u;
        say("signed in as " + u.id + " (" + u.phone + ")");
        return auth(s, "1");
    }

    private Answer login(String method, HashMap<String, String> q, Session s) throws Fail {
        if ("getCaptchaImg".equals(method)) {
            String answer = captchas.get(p(q, "captcha_id"));
            if (answer == null) throw new Fail("Captcha not found");
            return new Answer("image/png", Pictures.captcha(answer));
        }
        if ("phoneLogin".equals(method) || "initLogin".equals(method)) {
            if (s == null || s.user != null) s = newSession();
            boolean phone = "phoneLogin".equals(method);
            if (phone && !p(q, "phone").matches("\\+[0-9]{7,15}")) return auth(s, "phone_number_invalid");
            if (captcha && !captchaSolved(q)) {
                String id = token(6);
                lastCaptcha = digits(5);
                captchas.put(id, lastCaptcha);
                say("captcha " + id + ": " + lastCaptcha);
                return auth(s, "need_captcha", "captcha_id", id);
            }
            if (phone) {
                s.phone = p(q, "phone");
                s.qr = null;
                return sendCode(s);
            }
            s.qr = lastQr = token(12);
            s.approved = null;
            say("QR token: " + s.qr);
            return auth(s, "qr", "text", s.qr);
        }
        if ("resendCode".equals(method)) {
            if (s == null || s.phone.length() == 0 || !s.hash.equals(p(q, "hash"))) return auth(s, "auth_restart");
            return sendCode(s);
        }
        if ("completePhoneLogin".equals(method)) {
            if (s == null || s.code.length() == 0) return auth(s, "auth_restart");
            String code = p(q, "code");
            if (s.oldCodes.contains(code)) return auth(s, "phone_code_expired");
            if (!s.code.equals(code)) return auth(s, "phone_code_invalid");
            s.code = "";
            s.oldCodes.clear();
            Data.User u = data.byPhone(s.phone);
            return u == null ? auth(s, "need_signup") : enter(s, u);
        }
        if ("complete2faLogin".equals(method)) {
            if (s == null || s.pending == null) return auth(s, "auth_restart");
            if (!s.pending.password.equals(p(q, "password"))) throw new Fail("Wrong password");
            s.user = s.pending;
            s.pending = null;
            say("signed in as " + s.user.id + " (" + s.user.phone + ")");
            return auth(s, "1");
        }
        // What is left is qrLogin.
        if (s == null || s.qr == null) return auth(s, "auth_restart");
        if (s.approved == null) return auth(s, "qr", "text", s.qr);
        s.qr = null;
        return enter(s, s.approved);
    }

    /* ---- data ---- */

    private Data.User account(String id) {
        Data.User u = data.users.get(Long.valueOf(id));
        if (u == null) throw new IllegalArgumentException("no account " + id);
        return u;
    }

    private Data.Conv need(Data.User me, String peer) throws Fail {
        Data.Conv c = peer == null ? null : data.conv(me, peer);
        if (c == null) throw new Fail("Peer not found");
        return c;
    }

    /** A new message of the asker; reply is the message replied to or, in a forum, a topic id. */
    private Data.Msg post(Data.User me, Data.Conv c, String text, int reply) throws Fail {
        if (c.kind == Data.CHANNEL && c.owner != me.id) throw new Fail("You can't write in this chat");
        int top = 0, replyTo = 0;
        if (reply > 0 && data.topic(c, reply) != null) {
            top = reply;
        } else if (reply > 0) {
            Data.Msg r = data.find(c, reply);
            if (r == null) throw new Fail("Message not found");
            replyTo = reply;
            top = r.top;
        }
        Data.Msg m = data.add(c, me.id, Data.now(), text);
        m.top = top;
        m.replyTo = replyTo;
        data.markRead(me, c, top, m.id);
        return m;
    }

    /** Newest first: ids below offset (when given), above min, in one topic (when given). */
    private static List<Data.Msg> pick(Data.Conv c, int limit, int offset, int min, int top) {
        ArrayList<Data.Msg> out = new ArrayList<Data.Msg>();
        for (int i = c.msgs.size() - 1; i >= 0 && out.size() < limit; i--) {
            Data.Msg m = c.msgs.get(i);
            if (m.id <= min) break;
            if ((offset <= 0 || m.id < offset) && (top <= 0 || m.top == top)) out.add(m);
        }
        return out;
    }

    /** Puts a part of an answer that "fields" names, or any part when there is no "fields". */
    private static void put(Map<String, Object> o, HashMap<String, String> q, String key, Object value) {
        String fields = q.get("fields");
        if (fields == null || Arrays.asList(fields.split(",")).contains(key)) o.put(key, value);
    }

    private Answer messages(Data.User me, Data.Conv c, List<Data.Msg> list, HashMap<String, String> q,
            LinkedHashMap<String, Object> o) {
        boolean media = "1".equals(q.get("media"));
        ArrayList<Object> ms = new ArrayList<Object>();
        LinkedHashMap<String, Object> users = Data.obj(), chats = Data.obj();
        data.addPeer(users, chats, me, data.peerOf(c, me));
        for (int i = 0; i < list.size(); i++) {
            Data.Msg m = list.get(i);
            ms.add(data.msgJson(c, m, me, media));
            if (c.kind != Data.CHANNEL) data.addPeer(users, chats, me, String.valueOf(m.author));
        }
        put(o, q, "messages", ms);
        put(o, q, "users", users);
        put(o, q, "chats", chats);
        return json(o);
    }

    private static Data.Msg last(Data.Conv c) {
        return c.msgs.isEmpty() ? null : c.msgs.get(c.msgs.size() - 1);
    }

    private boolean isDialog(Data.User me, Data.Conv c) {
        return c.members.contains(me.id) && (c.kind != Data.USER || !c.msgs.isEmpty());
    }

    private Answer call(String method, HashMap<String, String> q, final Data.User me) throws Fail {
        if ("getFolders".equals(method)) {
            ArrayList<Object> list = new ArrayList<Object>();
            for (Map.Entry<String, String> e : me.folders.entrySet()) list.add(Data.obj("id", e.getKey(), "t", e.getValue()));
            boolean archive = false;
            for (Data.Conv c : data.convs.values()) {
                if (isDialog(me, c) && me.archived.contains(data.peerOf(c, me))) archive = true;
            }
            return json(Data.obj("folders", list, "archive", archive));
        }
        if ("getDialogs".equals(method)) {
            int limit = num(q, "limit", 50);
            // The real instance fails this way past the dialogs it fetches at once.
            if (limit > 50) throw new Fail("Undefined array key 50");
            String f = q.get("f") == null ? "0" : q.get("f");
            ArrayList<Data.Conv> list = new ArrayList<Data.Conv>();
            for (Data.Conv c : data.convs.values()) {
                String peer = data.peerOf(c, me);
                if (!isDialog(me, c) || "1".equals(f) != me.archived.contains(peer)) continue;
                if ("0".equals(f) || "1".equals(f) || f.equals(me.folderOf.get(peer))) list.add(c);
            }
            Collections.sort(list, new Comparator<Data.Conv>() {
                public int compare(Data.Conv a, Data.Conv b) {
                    boolean pa = me.pinned.contains(data.peerOf(a, me)), pb = me.pinned.contains(data.peerOf(b, me));
                    if (pa != pb) return pa ? -1 : 1;
                    long da = last(a) == null ? 0 : last(a).date, db = last(b) == null ? 0 : last(b).date;
                    return da > db ? -1 : da < db ? 1 : 0;
                }
            });
            ArrayList<Object> dialogs = new ArrayList<Object>();
            LinkedHashMap<String, Object> users = Data.obj(), chats = Data.obj();
            for (int i = 0; i < list.size() && i < limit; i++) {
                Data.Conv c = list.get(i);
                String peer = data.peerOf(c, me);
                LinkedHashMap<String, Object> d = Data.obj("id", peer, "unread", data.unread(me, c, 0),
                        "pin", me.pinned.contains(peer), "silent", me.silent.contains(peer));
                if (last(c) != null) d.put("msg", data.msgJson(c, last(c), me, "1".equals(q.get("media"))));
                dialogs.add(d);
                data.addPeer(users, chats, me, peer);
            }
            LinkedHashMap<String, Object> o = Data.obj();
            put(o, q, "dialogs", dialogs);
            put(o, q, "users", users);
            put(o, q, "chats", chats);
            return json(o);
        }
        if ("getPeers".equals(method)) {
            LinkedHashMap<String, Object> users = Data.obj(), chats = Data.obj();
            String[] ids = p(q, "id").split(",");
            for (int i = 0; i < ids.length; i++) data.addPeer(users, chats, me, ids[i].trim());
            return json(Data.obj("users", users, "chats", chats));
        }
        String peer = q.containsKey("peer") ? q.get("peer") : q.get("id");
        Data.Conv c = need(me, peer);
        if ("getPeer".equals(method)) {
            boolean photo = c.kind == Data.USER ? data.users.get(Long.valueOf(peer)).photo : c.photo;
            return json(Data.obj("p", photo, "c", c.kind == Data.CHANNEL));
        }
        if ("getPeerInfo".equals(method)) {
            LinkedHashMap<String, Object> o = Data.obj();
            if (c.kind == Data.USER) {
                Data.User u = data.users.get(Long.valueOf(peer));
                o.put("phone", u.phone);
                o.put("name", u.name);
                o.put("about", u.about);
            } else {
                o.put("count", c.members.size() + c.extra);
                o.put("about", c.about);
            }
            Data.Msg pinned = data.find(c, c.pinned);
            if (pinned != null) o.put("pinned", Data.obj("id", pinned.id, "text", pinned.text));
            return json(o);
        }
        if ("getForumTopics".equals(method)) {
            if (c.kind != Data.FORUM) throw new Fail("Peer is not a forum");
            ArrayList<Object> list = new ArrayList<Object>();
            for (int i = 0; i < c.topics.size() && i < num(q, "limit", 50); i++) {
                Data.Topic t = c.topics.get(i);
                List<Data.Msg> top = pick(c, 1, 0, 0, t.id);
                LinkedHashMap<String, Object> o = Data.obj("id", t.id, "title", t.title);
                if (!top.isEmpty()) o.put("top", top.get(0).id);
                o.put("unread", data.unread(me, c, t.id));
                o.put("pinned", t.pinned);
                o.put("closed", t.closed);
                list.add(o);
            }
            return json(Data.obj("res", list));
        }
        if ("getHistory".equals(method)) {
            int top = num(q, "top_msg_id", 0);
            List<Data.Msg> list = pick(c, Math.max(1, Math.min(100, num(q, "limit", 20))),
                    num(q, "offset_id", 0), num(q, "min_id", 0), top);
            // A request for the newest message alone is the chat list's preview, which reads nothing.
            if (!list.isEmpty() && num(q, "limit", 20) > 1) data.markRead(me, c, top, list.get(0).id);
            ArrayList<Object> typing = new ArrayList<Object>();
            for (Map.Entry<Long, String> e : c.typing.entrySet()) {
                if (e.getKey().longValue() != me.id && c.typingUntil.get(e.getKey()) > System.currentTimeMillis()) {
                    typing.add(Data.obj("from_id", String.valueOf(e.getKey()), "action", e.getValue()));
                }
            }
            return messages(me, c, list, q, Data.obj("typing", typing));
        }
        if ("getMessages".equals(method)) {
            ArrayList<Data.Msg> list = new ArrayList<Data.Msg>();
            String[] ids = p(q, "id").split(",");
            for (int i = 0; i < ids.length; i++) {
                Data.Msg m = data.find(c, num(ids[i].trim(), 0));
                if (m != null) list.add(m);
            }
            return messages(me, c, list, q, Data.obj());
        }
        if ("searchMessages".equals(method)) {
            List<Data.Msg> list = pick(c, Math.max(1, Math.min(100, num(q, "limit", 20))), 0, 0, num(q, "top_msg_id", 0));
            return messages(me, c, list, q, Data.obj());
        }
        if ("sendMessage".equals(method)) {
            if (p(q, "text").trim().length() == 0) throw new Fail("Message is empty");
            return json(Data.obj("res", "1", "id", post(me, c, p(q, "text"), num(q, "reply", 0)).id));
        }
        if ("editMessage".equals(method)) {
            Data.Msg m = data.find(c, num(q, "id", 0));
            if (m == null || m.author != me.id || m.act != null) throw new Fail("Message not found");
            if (p(q, "text").trim().length() == 0 && m.media == null) throw new Fail("Message is empty");
            m.text = p(q, "text");
            m.edit = Data.now();
            return json(Data.obj("res", "1"));
        }
        if ("deleteMessages".equals(method)) {
            ArrayList<Data.Msg> gone = new ArrayList<Data.Msg>();
            String[] ids = p(q, "id").split(",");
            for (int i = 0; i < ids.length; i++) {
                Data.Msg m = data.find(c, num(ids[i].trim(), 0));
                if (m == null || m.author != me.id) throw new Fail("Message not found");
                gone.add(m);
                if (m.id == c.pinned) c.pinned = 0;
            }
            c.msgs.removeAll(gone);
            return json(Data.obj("res", "1"));
        }
        if ("pinMessage".equals(method)) {
            Data.Msg m = data.find(c, num(q, "id", 0));
            if (m == null) throw new Fail("Message not found");
            Data.Msg pin = post(me, c, "", 0);
            pin.act = "pin";
            pin.replyTo = m.id;
            pin.top = m.top;
            c.pinned = m.id;
            return json(Data.obj("res", "1"));
        }
        throw new Fail("Unknown method " + method);
    }

    private Answer sendMedia(Data.User me, HashMap<String, String> q, Part file) throws Fail {
        Data.Conv c = need(me, q.get("peer"));
        String nonce = c.key + "#" + q.get("r");
        // A repeated request (the same nonce) is the message already sent.
        if (q.get("r") != null && me.nonces.containsKey(nonce)) return json(Data.obj("res", "1", "id", me.nonces.get(nonce)));
        if (file == null) throw new Fail("No file");
        Data.Media md = new Data.Media();
        BufferedImage img = "1".equals(q.get("uncompressed")) ? null : Pictures.read(file.data);
        md.data = file.data;
        md.mime = file.mime;
        if (img != null) {
            md.type = "photo";
            md.w = img.getWidth();
            md.h = img.getHeight();
            if (!md.mime.startsWith("image/")) md.mime = "image/jpeg";
        } else {
            md.type = "document";
            md.name = file.filename;
            md.voice = md.mime.equals("audio/ogg");
            md.audio = !md.voice && md.mime.startsWith("audio/");
        }
        Data.Msg m = post(me, c, p(q, "text"), num(q, "reply", 0));
        m.media = md;
        if (q.get("r") != null) me.nonces.put(nonce, m.id);
        return json(Data.obj("res", "1", "id", m.id));
    }

    private Answer file(Data.User me, HashMap<String, String> q) throws Fail {
        Data.Conv c = data.conv(me, p(q, "c"));
        Data.Msg m = c == null ? null : data.find(c, num(q, "m", 0));
        if (m == null || m.media == null) throw new Fail(404, "File not found");
        Data.Media md = m.media;
        if (!"rview".equals(q.get("p"))) return new Answer(md.mime.length() > 0 ? md.mime : "application/octet-stream", md.data);
        if (!"photo".equals(md.type)) throw new Fail(400, "Not a photo");
        return new Answer("image/png".equals(md.mime) ? "image/png" : "image/jpeg",
                Pictures.fit(md.data, md.mime, size(q, "tw"), size(q, "th")));
    }

    private Answer avatar(Data.User me, HashMap<String, String> q) throws Fail {
        String id = p(q, "c"), px = p(q, "p");
        Data.User u = null;
        Data.Conv c = null;
        try {
            u = data.users.get(Long.valueOf(id));
            c = data.conv(me, id);
        } catch (NumberFormatException e) {
            // No such peer.
        }
        boolean photo = u != null ? u.photo : c != null && c.photo;
        if (!photo) throw new Fail(404, "No photo");
        int side = px.startsWith("r") ? num(px.substring(1), 96) : 96;
        return new Answer("image/png", Pictures.avatar(Long.parseLong(id), Math.max(16, Math.min(1024, side))));
    }

    /* ---- request parsing ---- */

    private static String p(HashMap<String, String> q, String key) {
        String v = q.get(key);
        return v == null ? "" : v;
    }

    private static int num(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static int num(HashMap<String, String> q, String key, int def) {
        return num(q.get(key), def);
    }

    private static int size(HashMap<String, String> q, String key) {
        return Math.max(16, Math.min(2048, num(q, key, 240)));
    }

    private static Answer json(Map<String, Object> o) {
        try {
            return new Answer(JSON, Data.json(o).getBytes("UTF-8"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static HashMap<String, String> query(String raw) throws IOException {
        HashMap<String, String> q = new HashMap<String, String>();
        if (raw == null) return q;
        String[] pairs = raw.split("&");
        for (int i = 0; i < pairs.length; i++) {
            if (pairs[i].length() == 0) continue;
            int eq = pairs[i].indexOf('=');
            String k = eq < 0 ? pairs[i] : pairs[i].substring(0, eq), v = eq < 0 ? "" : pairs[i].substring(eq + 1);
            q.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i + needle.length <= hay.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String group(Pattern p, String s, String def) {
        Matcher m = p.matcher(s);
        return m.find() ? m.group(1).trim() : def;
    }

    private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\""),
            FILENAME = Pattern.compile("filename=\"([^\"]*)\""),
            TYPE = Pattern.compile("(?i)content-type:([^\r\n;]+)");

    /** The parts of a multipart/form-data body. */
    private static List<Part> multipart(String type, byte[] body) throws IOException, Fail {
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) throw new Fail("Not a multipart/form-data request");
        String boundary = type.substring(b + 9).split(";")[0].replace("\"", "").trim();
        byte[] first = ("--" + boundary).getBytes("ISO-8859-1"), next = ("\r\n--" + boundary).getBytes("ISO-8859-1");
        ArrayList<Part> parts = new ArrayList<Part>();
        int pos = indexOf(body, first, 0);
        while (pos >= 0) {
            int start = pos + first.length + 2;
            int head = indexOf(body, "\r\n\r\n".getBytes("ISO-8859-1"), start);
            int end = head < 0 ? -1 : indexOf(body, next, head + 4);
            if (end < 0) break;
            String h = new String(body, start, head - start, "UTF-8");
            Part part = new Part();
            part.name = group(NAME, h, "");
            part.filename = group(FILENAME, h, null);
            part.mime = group(TYPE, h, part.mime);
            part.data = Arrays.copyOfRange(body, head + 4, end);
            parts.add(part);
            pos = end + 2;
        }
        return parts;
    }
}
