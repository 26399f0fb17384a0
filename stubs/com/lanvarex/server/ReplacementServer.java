/*
 * A replacement for the app's own servers (upload and media hosts, chat-media, call notification,
 * support, rewards, reward admin, ad-wallet payment, KYC and watch-time APIs, and the live
 * WebSocket), for tests and the start command. One https port on 127.0.0.1 serves everything: a
 * TLS front door (certificate target/server.p12, made at build time) reads the first request of
 * each connection and hands it to the JDK HTTP server, or to LiveRelay for WebSocket upgrades.
 * State is kept in memory and files in a temporary folder. Bearer tokens are mapped to users by
 * the Auth stand-in, admins are read from users/{uid} in the database stand-in, and pushes reach
 * the app's messaging service as the MESSAGING_EVENT intents the Messaging stand-in receives.
 * Payments are a billing stand-in: they stay unpaid and credit nothing.
 */
package com.lanvarex.server;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * start() builds the worker pool, temp folder, internal HTTP server, relay and TLS front door in
 * that order, and any failure runs stop(). route() reads each connection up to the blank line
 * ending its headers, giving up past 64 KiB. It picks the relay's or the HTTP server's loopback
 * port by an Upgrade: websocket header, replays those bytes and pipes both ways. handle() runs
 * dispatch, whose handlers return {content type, bytes or File, status}, and turns an HttpError
 * into a JSON error body. Presign calls issue time-limited grants that object() checks, and types
 * doubles as the index of stored keys.
 */
public final class ReplacementServer {

    static final String PASSWORD = "changeit";
    private static final long MB = 1024L * 1024L;
    private static final SecureRandom RANDOM = new SecureRandom();

    private static ExecutorService pool;
    private static HttpServer http;
    private static LiveRelay relay;
    private static ServerSocket frontDoor;
    private static final Set<Socket> open = Collections.synchronizedSet(new HashSet<>());
    private static Context context;
    private static Path root;
    private static String base;
    private static int lastPort;

    // Stored objects: key -> content type; grants: token -> {key, "PUT"|"GET", expiry ms}.
    private static final Map<String, String> types = new HashMap<>();
    private static final Map<String, Object[]> grants = new HashMap<>();
    private static final Map<String, JSONObject> tickets = new LinkedHashMap<>();
    private static final Map<String, JSONObject> payments = new LinkedHashMap<>();
    // Watch time the server holds: uid -> (epoch day -> seconds). The app reports none.
    private static final Map<String, Map<Long, Long>> watchSeconds = new HashMap<>();
    private static int messageCounter;

    private ReplacementServer() {
    }

    /**
     * Starts the server once (later calls return the same base URL) and sets the bondi.server
     * setting to it, on every call. A setting already naming https://127.0.0.1:PORT or localhost:PORT makes the
     * server listen on that port when it is free, a restart after stop() tries the last port, and
     * otherwise a free port is taken.
     */
    public static synchronized String start(Context appContext) {
        if (appContext != null) context = appContext.getApplicationContext() != null
                ? appContext.getApplicationContext() : appContext;
        if (base != null) {
            // Each Robolectric sandbox (e.g. one per graphics mode) has its own server; the
            // setting must name the one of the sandbox that is running.
            System.setProperty("bondi.server", base);
            return base;
        }
        try {
            pool = Executors.newCachedThreadPool(daemonThreads());
            root = Files.createTempDirectory("bondi-server");
            http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 64);
            http.createContext("/", ReplacementServer::handle);
            http.setExecutor(pool);
            http.start();
            relay = LiveRelay.open();
            frontDoor = sslContext().getServerSocketFactory().createServerSocket();
            frontDoor.setReuseAddress(true);
            try {
                frontDoor.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort()), 64);
            } catch (java.net.BindException taken) {
                frontDoor.close();
                frontDoor = sslContext().getServerSocketFactory().createServerSocket(0, 64,
                        InetAddress.getByName("127.0.0.1"));
            }
            lastPort = frontDoor.getLocalPort();
            base = "https://127.0.0.1:" + lastPort;
            ServerSocket door = frontDoor;
            pool.execute(() -> acceptLoop(door));
            System.setProperty("bondi.server", base);
            return base;
        } catch (Exception e) {
            stop();
            throw new IllegalStateException("Replacement server did not start: " + e, e);
        }
    }

    /** Stops listening, drops all state and deletes the stored files. */
    public static synchronized void stop() {
        try {
            if (frontDoor != null) frontDoor.close();
        } catch (IOException ignored) {
        }
        synchronized (open) {
            for (Socket s : open) closeQuietly(s);
            open.clear();
        }
        if (http != null) http.stop(0);
        if (relay != null) relay.close();
        if (pool != null) pool.shutdownNow();
        if (root != null) deleteTree(root.toFile());
        frontDoor = null;
        http = null;
        relay = null;
        pool = null;
        root = null;
        base = null;
        synchronized (ReplacementServer.class) {
            types.clear();
            grants.clear();
            tickets.clear();
            payments.clear();
            watchSeconds.clear();
            RewardsApi.reset();
        }
    }

    private static int requestedPort() {
        try {
            URI setting = URI.create(System.getProperty("bondi.server", ""));
            String host = setting.getHost();
            if (("127.0.0.1".equals(host) || "localhost".equals(host)) && setting.getPort() > 0) {
                return setting.getPort();
            }
        } catch (Exception ignored) {
        }
        return lastPort;
    }

    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("bondi.server.keystore", "target/server.p12");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(new File(path).toPath())) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        // The first provider's TLS: under Robolectric that is Conscrypt, which it installs first and
        // with which the JDK's own TLS (SunJSSE) fails to set up its curves.
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    private static ThreadFactory daemonThreads() {
        AtomicInteger n = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, "bondi-server-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }

    // ---- TLS front door: one port, requests to the HTTP server, upgrades to the relay ----

    private static void acceptLoop(ServerSocket door) {
        while (!door.isClosed()) {
            try {
                Socket client = door.accept();
                open.add(client);
                pool.execute(() -> route(client));
            } catch (Exception e) {
                if (door.isClosed()) return;
            }
        }
    }

    private static void route(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int b;
            int matched = 0;
            while (matched < 4 && (b = in.read()) >= 0) {
                head.write(b);
                matched = b == "\r\n\r\n".charAt(matched) ? matched + 1 : (b == '\r' ? 1 : 0);
                if (head.size() > 65536) return;
            }
            if (matched < 4) return;
            String headers = head.toString(StandardCharsets.ISO_8859_1).toLowerCase();
            int port = headers.matches("(?s).*\r\nupgrade:\\s*websocket.*") ? relay.port() : http.getAddress().getPort();
            try (Socket inner = new Socket(InetAddress.getByName("127.0.0.1"), port)) {
                inner.setTcpNoDelay(true);
                OutputStream toInner = inner.getOutputStream();
                toInner.write(head.toByteArray());
                toInner.flush();
                CountDownLatch done = new CountDownLatch(1);
                pool.execute(() -> {
                    pipe(inner, c);
                    closeQuietly(c);
                    done.countDown();
                });
                pipe(c, inner);
                inner.shutdownOutput();
                done.await();
            }
        } catch (Exception ignored) {
        } finally {
            open.remove(client);
        }
    }

    private static void pipe(Socket from, Socket to) {
        byte[] buffer = new byte[65536];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
        }
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    // ---- HTTP ----

    /** An error answer: status plus an error code shown to the app as JSON. */
    static final class HttpError extends RuntimeException {
        final int status;

        HttpError(int status, String error) {
            super(error);
            this.status = status;
        }
    }

    /** One request: its exchange, the body (read once) and the caller's uid from the Bearer. */
    static final class Req {
        final HttpExchange ex;
        final String method;
        final String path;
        private byte[] body;

        Req(HttpExchange ex) {
            this.ex = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
        }

        byte[] body(long limit) throws IOException {
            if (body != null) return body;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[65536];
            InputStream in = ex.getRequestBody();
            int n;
            while ((n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
                if (out.size() > limit) throw new HttpError(413, "too_large");
            }
            return body = out.toByteArray();
        }

        JSONObject json() throws IOException {
            String text = new String(body(MB), StandardCharsets.UTF_8).trim();
            try {
                return new JSONObject(text.isEmpty() ? "{}" : text);
            } catch (Exception e) {
                throw new HttpError(400, "invalid_json");
            }
        }

        String query(String name) {
            String q = ex.getRequestURI().getRawQuery();
            if (q == null) return null;
            for (String pair : q.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(name)) {
                    return java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                }
            }
            return null;
        }

        /** The signed-in user named by the Bearer token; 401 without a known token. */
        String uid() {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String uid = auth != null && auth.startsWith("Bearer ")
                    ? FirebaseAuth.uidForIdToken(auth.substring(7).trim()) : null;
            if (uid == null || uid.isEmpty()) throw new HttpError(401, "invalid_token");
            return uid;
        }
    }

    private static void handle(HttpExchange ex) {
        Object[] reply;
        try {
            reply = dispatch(new Req(ex));
        } catch (HttpError e) {
            reply = json(e.status, obj("success", false, "error", e.getMessage(), "message", e.getMessage()));
        } catch (Exception e) {
            reply = json(500, obj("success", false, "error", "server_error", "message", String.valueOf(e)));
        }
        try {
            ex.getResponseHeaders().set("Connection", "close");
            if (reply[1] instanceof File) {
                sendFile(ex, (String) reply[0], (File) reply[1]);
            } else {
                byte[] bytes = (byte[]) reply[1];
                ex.getResponseHeaders().set("Content-Type", (String) reply[0]);
                boolean head = "HEAD".equals(ex.getRequestMethod());
                ex.sendResponseHeaders((Integer) reply[2], head ? -1 : bytes.length);
                if (!head) ex.getResponseBody().write(bytes);
            }
        } catch (IOException ignored) {
        } finally {
            ex.close();
        }
    }

    private static Object[] dispatch(Req r) throws Exception {
        String p = r.path;
        if (p.startsWith("/api/rewards/")) return json(200, RewardsApi.rewards(r, p.substring(12)));
        if (p.startsWith("/api/reward-admin/")) return json(200, RewardsApi.admin(r, p.substring(17)));
        if (p.startsWith("/api/support/tickets")) return json(200, support(r, p.substring(20)));
        if (p.startsWith("/uploads/") || p.startsWith("/objects/")) return object(r, p.substring(1));
        if (p.startsWith("/pay/") && "GET".equals(r.method)) return gatewayPage(p.substring(5));
        switch (r.method + " " + p) {
            case "POST /api/upload":
                return json(200, upload(r));
            case "POST /api/profile-photo/presign":
                return json(200, presignOwn(r, "profile-photos/"));
            case "POST /api/cover-photo/presign":
                return json(200, presignOwn(r, "cover-photos/"));
            case "POST /api/profile-media/view":
                return json(200, profileView(r));
            case "POST /api/chat-media/presign":
                return json(200, chatPresign(r));
            case "POST /api/chat-media/download":
                return json(200, chatDownload(r));
            case "POST /api/calls/notify":
                return json(200, notifyCall(r));
            case "POST /api/ad-wallet/payment/create":
                return json(200, createPayment(r));
            case "POST /api/kyc/presign":
                return json(200, kycPresign(r));
            case "GET /api/watch-time/250-day-summary":
                return json(200, watchTime(r));
            default:
                throw new HttpError(404, "not_found");
        }
    }

    // ---- uploads and stored objects ----

    /** Multipart upload (file, userId, postId, mediaType): stored and served at /uploads/... */
    private static JSONObject upload(Req r) throws IOException {
        String uid = r.uid();
        String contentType = r.ex.getRequestHeaders().getFirst("Content-Type");
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) throw new HttpError(400, "multipart_required");
        String boundary = contentType.substring(at + 9).split(";")[0].replace("\"", "").trim();
        Map<String, Object[]> parts = multipart(r.body(101 * MB), boundary);
        String userId = text(parts.get("userId"));
        String mediaType = text(parts.get("mediaType"));
        Object[] file = parts.get("file");
        if (file == null || ((byte[]) file[2]).length == 0) throw new HttpError(400, "file_required");
        if (!uid.equals(userId)) throw new HttpError(403, "user_mismatch");
        if (!"image".equals(mediaType) && !"video".equals(mediaType)) throw new HttpError(400, "invalid_media_type");
        String type = file[1] == null || "application/octet-stream".equals(file[1])
                ? mediaType + "/" + ("image".equals(mediaType) ? "jpeg" : "mp4") : (String) file[1];
        if (!type.startsWith(mediaType + "/")) throw new HttpError(400, "content_type_mismatch");
        byte[] bytes = (byte[]) file[2];
        if (bytes.length > ("image".equals(mediaType) ? 10 : 100) * MB) throw new HttpError(413, "too_large");
        String key = "uploads/" + mediaType + "s/" + token(8) + "." + extension((String) file[0], type);
        store(key, type, bytes);
        return obj("success", true, "mediaUrl", base + "/" + key, "key", key, "mediaType", mediaType,
                "size", bytes.length);
    }

    /** Parts by name: {filename or null, content type or null, bytes}. */
    private static Map<String, Object[]> multipart(byte[] body, String boundary) {
        Map<String, Object[]> parts = new HashMap<>();
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), 0);
        while (pos >= 0) {
            int start = pos + delimiter.length - 2;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int end = headerEnd < 0 ? -1 : indexOf(body, delimiter, headerEnd + 4);
            if (end < 0) throw new HttpError(400, "bad_multipart");
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            String name = param(headers, "name");
            String type = null;
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-type:")) type = line.substring(13).trim();
            }
            if (name != null) {
                parts.put(name, new Object[]{param(headers, "filename"), type,
                        java.util.Arrays.copyOfRange(body, headerEnd + 4, end)});
            }
            pos = end + 2;
        }
        return parts;
    }

    private static String param(String headers, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("(?i)[;\\s]" + name + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static String text(Object[] part) {
        return part == null ? "" : new String((byte[]) part[2], StandardCharsets.UTF_8).trim();
    }

    private static int indexOf(byte[] data, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (data[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static void store(String key, String type, byte[] bytes) throws IOException {
        Path file = root.resolve(key);
        Files.createDirectories(file.getParent());
        Files.write(file, bytes);
        synchronized (ReplacementServer.class) {
            types.put(key, type);
        }
    }

    /** Presign for the caller's own profile or cover photo: {uploadUrl, key}. */
    private static JSONObject presignOwn(Req r, String folder) throws IOException {
        String uid = r.uid();
        JSONObject in = r.json();
        if (!uid.equals(in.optString("userId"))) throw new HttpError(403, "user_mismatch");
        String type = in.optString("contentType", "image/jpeg");
        if (!type.startsWith("image/")) throw new HttpError(400, "image_required");
        String key = folder + uid + "/" + token(8) + "." + extension(null, type);
        return obj("success", true, "uploadUrl", grant(key, "PUT", type, 15), "key", key);
    }

    /** A signed https view URL for a stored profile or cover photo of the named user. */
    private static JSONObject profileView(Req r) throws IOException {
        r.uid();
        JSONObject in = r.json();
        String key = in.optString("key");
        String folder = "cover".equals(in.optString("type")) ? "cover-photos/" : "profile-photos/";
        if (!key.startsWith(folder + in.optString("userId") + "/") || !exists(key)) {
            throw new HttpError(404, "media_not_found");
        }
        return obj("success", true, "viewUrl", grant(key, "GET", null, 60));
    }

    /** Chat media presign (the app sends no token): {uploadUrl, mediaUrl = the chat-media/ key}. */
    private static JSONObject chatPresign(Req r) throws IOException {
        JSONObject in = r.json();
        String userId = in.optString("userId");
        String type = in.optString("type");
        if (!userId.matches("[A-Za-z0-9_-]{1,128}")) throw new HttpError(400, "invalid_user");
        if (!type.matches("image|video|audio")) throw new HttpError(400, "invalid_type");
        String contentType = in.optString("contentType", "application/octet-stream");
        String key = "chat-media/" + userId + "/" + type + "/" + token(8) + "." + extension(null, contentType);
        return obj("success", true, "uploadUrl", grant(key, "PUT", contentType, 15), "mediaUrl", key, "key", key);
    }

    private static JSONObject chatDownload(Req r) throws IOException {
        String key = r.json().optString("key");
        if (!key.startsWith("chat-media/") || !exists(key)) throw new HttpError(404, "media_not_found");
        return obj("success", true, "downloadUrl", grant(key, "GET", null, 60));
    }

    private static JSONObject kycPresign(Req r) throws IOException {
        String uid = r.uid();
        JSONObject in = r.json();
        if (!uid.equals(in.optString("userId"))) throw new HttpError(403, "user_mismatch");
        String submission = in.optString("submissionId");
        String document = in.optString("documentType");
        String type = in.optString("contentType", "image/jpeg");
        if (!submission.matches("[A-Za-z0-9-]{1,64}")) throw new HttpError(400, "invalid_submission");
        if (!document.matches("document_front|document_back|selfie")) throw new HttpError(400, "invalid_document");
        if (!type.startsWith("image/")) throw new HttpError(400, "image_required");
        String key = "kyc/" + uid + "/" + submission + "/" + document + "." + extension(null, type);
        return obj("success", true, "uploadUrl", grant(key, "PUT", type, 15), "key", key);
    }

    /** A URL on this server allowing one method on one key for some minutes. */
    private static synchronized String grant(String key, String method, String type, int minutes) {
        String token = token(16);
        grants.values().removeIf(g -> (Long) g[3] < System.currentTimeMillis());
        grants.put(token, new Object[]{key, method, type, System.currentTimeMillis() + minutes * 60000L});
        return base + "/objects/" + key + ("PUT".equals(method) ? "?upload=" : "?sig=") + token;
    }

    private static synchronized boolean exists(String key) {
        return types.containsKey(key);
    }

    /** /uploads/... are public; /objects/... need the grant named in the query. */
    private static Object[] object(Req r, String path) throws IOException {
        boolean isPublic = path.startsWith("uploads/");
        String key = isPublic ? path : path.substring(8);
        if (key.contains("..") || key.contains("//") || key.contains("\\")) throw new HttpError(400, "invalid_key");
        if (!isPublic) {
            boolean put = "PUT".equals(r.method);
            Object[] grant;
            synchronized (ReplacementServer.class) {
                grant = grants.get(String.valueOf(r.query(put ? "upload" : "sig")));
            }
            if (grant == null || !key.equals(grant[0]) || !grant[1].equals(put ? "PUT" : "GET")
                    || (Long) grant[3] < System.currentTimeMillis()) {
                throw new HttpError(403, "signature_invalid");
            }
            if (put) {
                String type = r.ex.getRequestHeaders().getFirst("Content-Type");
                store(key, type != null ? type.split(";")[0].trim() : (String) grant[2], r.body(101 * MB));
                return json(200, obj("success", true, "key", key));
            }
        }
        if (!"GET".equals(r.method) && !"HEAD".equals(r.method)) throw new HttpError(405, "method_not_allowed");
        String type;
        synchronized (ReplacementServer.class) {
            type = types.get(key);
        }
        if (type == null) throw new HttpError(404, "not_found");
        return new Object[]{type, root.resolve(key).toFile()};
    }

    /** Sends a stored file, honouring one "Range: bytes=a-b" as media players ask. */
    private static void sendFile(HttpExchange ex, String type, File file) throws IOException {
        long length = file.length();
        long from = 0;
        long to = length - 1;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d*-\\d*") && !range.equals("bytes=-")) {
            String[] ends = range.substring(6).split("-", -1);
            if (ends[0].isEmpty()) {
                from = Math.max(0, length - Long.parseLong(ends[1]));
            } else {
                from = Long.parseLong(ends[0]);
                if (!ends[1].isEmpty()) to = Math.min(to, Long.parseLong(ends[1]));
            }
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        long count = to - from + 1;
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(count));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, count == 0 ? -1 : count);
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(from);
            byte[] buffer = new byte[65536];
            OutputStream out = ex.getResponseBody();
            while (count > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (n < 0) break;
                out.write(buffer, 0, n);
                count -= n;
            }
        }
    }

    // ---- calls, support, payment, watch time ----

    /** Reads calls/{callId} and pushes the incoming_call data message to the receiver's app. */
    private static JSONObject notifyCall(Req r) throws Exception {
        String uid = r.uid();
        String callId = r.json().optString("callId");
        if (!callId.matches("[^/.#$\\[\\]]{1,200}")) throw new HttpError(400, "invalid_call");
        DataSnapshot call = read("calls/" + callId);
        if (!call.exists()) throw new HttpError(404, "call_not_found");
        String callerId = value(call, "callerId");
        String receiverId = value(call, "receiverId");
        String callType = value(call, "callType").isEmpty() ? value(call, "type") : value(call, "callType");
        if (!uid.equals(callerId)) throw new HttpError(403, "not_the_caller");
        if (!"ringing".equals(value(call, "status"))) throw new HttpError(409, "call_not_ringing");
        if (receiverId.isEmpty() || !callType.matches("audio|video")) throw new HttpError(400, "invalid_call_record");
        DataSnapshot caller = read("users/" + callerId);
        String callerName = "";
        for (String field : new String[]{"name", "displayName", "fullName", "userName", "username"}) {
            if (callerName.isEmpty()) callerName = value(caller, field);
        }
        Context app = context;
        if (app == null) throw new HttpError(503, "no_app_to_notify");
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName())
                .putExtra("type", "incoming_call").putExtra("callId", callId).putExtra("callerId", callerId)
                .putExtra("receiverId", receiverId).putExtra("callerName", callerName)
                .putExtra("callType", callType);
        new Handler(Looper.getMainLooper()).post(() -> app.startService(push));
        return obj("success", true, "delivered", true, "receiverId", receiverId);
    }

    static DataSnapshot read(String path) throws Exception {
        return Tasks.await(FirebaseDatabase.getInstance().getReference(path).get());
    }

    static String value(DataSnapshot snapshot, String child) {
        Object v = snapshot.child(child).getValue();
        return v == null ? "" : String.valueOf(v).trim();
    }

    /** Admin as the app's admin screens judge it: users/{uid}/admin true or role "admin". */
    static boolean isAdmin(String uid) throws Exception {
        DataSnapshot user = read("users/" + uid);
        return Boolean.TRUE.equals(user.child("admin").getValue())
                || "admin".equalsIgnoreCase(value(user, "role"));
    }

    /** /api/support/tickets[/{id}[/messages|/status]]: ticket threads of their owner (and admins). */
    private static JSONObject support(Req r, String rest) throws Exception {
        String uid = r.uid();
        String[] parts = rest.split("/");
        if (rest.isEmpty() && "POST".equals(r.method)) {
            JSONObject in = r.json();
            String subject = in.optString("subject").trim();
            String message = in.optString("message").trim();
            if (subject.isEmpty() || subject.length() > 200) throw new HttpError(400, "invalid_subject");
            if (message.isEmpty() || message.length() > 2000) throw new HttpError(400, "invalid_message");
            synchronized (ReplacementServer.class) {
                String id = "T" + token(6).toUpperCase();
                long now = System.currentTimeMillis();
                JSONObject ticket = obj("ticketId", id, "userId", uid, "subject", subject, "status", "open",
                        "createdAt", now, "updatedAt", now, "messages", new JSONObject());
                addMessage(ticket, "customer", uid, message);
                tickets.put(id, ticket);
                return obj("success", true, "ticketId", id, "ticket", ticket);
            }
        }
        if (parts.length < 2 || !parts[0].isEmpty()) throw new HttpError(404, "not_found");
        JSONObject ticket;
        synchronized (ReplacementServer.class) {
            ticket = tickets.get(parts[1]);
        }
        if (ticket == null) throw new HttpError(404, "ticket_not_found");
        boolean owner = uid.equals(ticket.optString("userId"));
        if (!owner && !isAdmin(uid)) throw new HttpError(403, "not_your_ticket");
        if (parts.length == 3 && "status".equals(parts[2]) && "POST".equals(r.method)) {
            // The support desk (admins only) marks a ticket open or resolved.
            String status = r.json().optString("status");
            if (!isAdmin(uid)) throw new HttpError(403, "admin_only");
            if (!status.matches("open|resolved")) throw new HttpError(400, "invalid_status");
            synchronized (ReplacementServer.class) {
                put(ticket, "status", status);
                put(ticket, "updatedAt", System.currentTimeMillis());
            }
            return obj("success", true, "status", status);
        }
        synchronized (ReplacementServer.class) {
            if (parts.length == 2 && "GET".equals(r.method)) {
                return obj("success", true, "ticket", new JSONObject(ticket.toString()));
            }
            if (parts.length == 3 && "messages".equals(parts[2]) && "POST".equals(r.method)) {
                String message = r.json().optString("message").trim();
                if (message.isEmpty() || message.length() > 2000) throw new HttpError(400, "invalid_message");
                if ("resolved".equalsIgnoreCase(ticket.optString("status"))) throw new HttpError(409, "ticket_resolved");
                addMessage(ticket, owner ? "customer" : "admin", uid, message);
                return obj("success", true);
            }
        }
        throw new HttpError(404, "not_found");
    }

    private static void addMessage(JSONObject ticket, String senderType, String uid, String text) {
        long now = System.currentTimeMillis();
        String id = String.format(java.util.Locale.US, "m%06d", ++messageCounter);
        put(ticket.optJSONObject("messages"), id,
                obj("messageId", id, "senderType", senderType, "senderId", uid, "text", text, "createdAt", now));
        put(ticket, "updatedAt", now);
    }

    /** Billing stand-in: records an unpaid payment and answers a gateway page that cannot pay. */
    private static JSONObject createPayment(Req r) throws IOException {
        String uid = r.uid();
        JSONObject in = r.json();
        double amount = in.optDouble("amount", 0);
        if (!(amount > 0 && amount <= 1_000_000)) throw new HttpError(400, "invalid_amount");
        if (!in.optString("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new HttpError(400, "invalid_email");
        for (String field : new String[]{"name", "phone"}) {
            if (in.optString(field).trim().isEmpty()) throw new HttpError(400, "missing_" + field);
        }
        String tranId = "BP" + token(8).toUpperCase();
        synchronized (ReplacementServer.class) {
            payments.put(tranId, obj("tranId", tranId, "userId", uid, "amount", amount, "status", "unpaid",
                    "createdAt", System.currentTimeMillis()));
        }
        return obj("success", true, "status", "unpaid", "tranId", tranId,
                "gatewayPageURL", base + "/pay/" + tranId);
    }

    private static Object[] gatewayPage(String tranId) {
        JSONObject payment;
        synchronized (ReplacementServer.class) {
            payment = payments.get(tranId);
        }
        if (payment == null) throw new HttpError(404, "payment_not_found");
        String page = "<html><body><h3>Payment " + tranId + "</h3><p>Amount: " + payment.optDouble("amount")
                + "</p><p>Status: unpaid. No payment gateway is available here; nothing is charged"
                + " and no wallet is credited.</p></body></html>";
        return new Object[]{"text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8), 200};
    }

    /**
     * Adds seconds of qualified watch time of a creator's videos on one UTC day, as the server's
     * own view counting would (the app reports none); tests feed it as that counting would.
     */
    public static synchronized void addWatchTime(String uid, long epochDay, long seconds) {
        watchSeconds.computeIfAbsent(uid, k -> new HashMap<>()).merge(epochDay, seconds, Long::sum);
    }

    /** Qualified watch time of the caller over the last 250 days, from what the server holds. */
    private static JSONObject watchTime(Req r) {
        String uid = r.uid();
        long today = java.time.LocalDate.now(java.time.ZoneOffset.UTC).toEpochDay();
        long seconds = 0;
        synchronized (ReplacementServer.class) {
            for (Map.Entry<Long, Long> day : watchSeconds.getOrDefault(uid, Map.of()).entrySet()) {
                if (day.getKey() > today - 250 && day.getKey() <= today) seconds += day.getValue();
            }
        }
        double hours = seconds / 3600.0;
        return obj("success", true, "userId", uid, "periodDays", 250, "qualifiedWatchTimeSeconds", seconds,
                "qualifiedWatchTimeHours", hours, "requiredWatchTimeHours", 2000,
                "watchTimeEligible", hours >= 2000);
    }

    // ---- small helpers ----

    static Object[] json(int status, JSONObject body) {
        return new Object[]{"application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8), status};
    }

    static JSONObject obj(Object... pairs) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) put(o, (String) pairs[i], pairs[i + 1]);
        return o;
    }

    static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value == null ? JSONObject.NULL : value);
        } catch (Exception e) {
            throw new HttpError(500, "json");
        }
    }

    static String token(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static String extension(String fileName, String type) {
        if (fileName != null && fileName.matches(".*\\.[A-Za-z0-9]{1,5}")) {
            return fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
        }
        switch (type.split(";")[0].trim().toLowerCase()) {
            case "image/jpeg": return "jpg";
            case "image/png": return "png";
            case "image/webp": return "webp";
            case "image/gif": return "gif";
            case "video/mp4": return "mp4";
            case "video/3gpp": return "3gp";
            case "video/quicktime": return "mov";
            case "audio/mp4": case "audio/m4a": case "audio/x-m4a": return "m4a";
            case "audio/mpeg": return "mp3";
            case "audio/aac": return "aac";
            default: return "bin";
        }
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        file.delete();
    }
}
