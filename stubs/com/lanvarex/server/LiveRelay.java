/*
 * The WebSocket part (/ws/) of the replacement for the app's own servers (see ReplacementServer,
 * whose TLS front door hands it the upgrade requests, so clients speak wss). Sockets register a
 * userId; a broadcaster starts a live, viewers join and leave it, and offers, answers and ICE
 * candidates are relayed to targetUserId within the live, stamped with the registered sender
 * (senderUserId and fromUserId) and the liveId. Viewer counts go to everyone in the live, likes
 * and chat messages (live_like, live_chat, stamped with the sender's userId) to its other members,
 * and live_ended to the viewers when the broadcaster ends it or drops.
 */
package com.lanvarex.server;

import static com.lanvarex.server.ReplacementServer.obj;
import static com.lanvarex.server.ReplacementServer.put;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Every handler that touches users or lives is synchronized on the relay. Each socket's attachment
 * holds the userId it registered, so a message is judged by its sender's registration and not by
 * ids it claims. open() starts the server on a free loopback port and blocks until onStart
 * releases the latch, failing after 10 seconds. leaveAll acts only if the closing socket is still
 * the one mapped to that user, so a re-registration from a newer socket survives the old socket
 * closing. Unparsable JSON and unknown types are dropped without reply, and sends to missing or
 * closed sockets are skipped.
 */
final class LiveRelay extends WebSocketServer {

    /** A running live: its broadcaster and the userIds watching it. */
    private static final class Live {
        final String broadcasterId;
        final Set<String> viewers = new LinkedHashSet<>();

        Live(String broadcasterId) {
            this.broadcasterId = broadcasterId;
        }
    }

    private final Map<String, WebSocket> users = new HashMap<>();
    private final Map<String, Live> lives = new HashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);

    private LiveRelay() throws Exception {
        super(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
        setReuseAddr(true);
        setDaemon(true);
    }

    static LiveRelay open() throws Exception {
        LiveRelay relay = new LiveRelay();
        relay.start();
        if (!relay.started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("relay did not start");
        return relay;
    }

    int port() {
        return getPort();
    }

    void close() {
        try {
            stop(1000);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        if (!handshake.getResourceDescriptor().startsWith("/ws")) conn.close(1008, "unknown path");
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String text) {
        JSONObject m;
        try {
            m = new JSONObject(text);
        } catch (Exception e) {
            return;
        }
        String me = conn.getAttachment();
        String liveId = m.optString("liveId");
        Live live = lives.get(liveId);
        switch (m.optString("type")) {
            case "register":
                String userId = m.optString("userId");
                if (userId.isEmpty()) return;
                if (me != null && !me.equals(userId)) leaveAll(me, conn);
                conn.setAttachment(userId);
                users.put(userId, conn);
                send(conn, obj("type", "registered", "userId", userId));
                break;
            case "live_start":
                if (me == null || liveId.isEmpty() || (live != null && !live.broadcasterId.equals(me))) return;
                if (live == null) lives.put(liveId, new Live(me));
                send(conn, obj("type", "live_started", "liveId", liveId));
                break;
            case "live_join":
                if (me == null) return;
                if (live == null) {
                    send(conn, obj("type", "live_ended", "liveId", liveId));
                    return;
                }
                if (me.equals(live.broadcasterId)) return;
                live.viewers.add(me);
                send(conn, obj("type", "live_joined", "liveId", liveId, "broadcasterId", live.broadcasterId,
                        "count", live.viewers.size()));
                send(users.get(live.broadcasterId), obj("type", "live_viewer_joined", "liveId", liveId,
                        "viewerId", me));
                counts(liveId, live);
                break;
            case "live_leave":
                if (live != null && me != null && live.viewers.remove(me)) counts(liveId, live);
                break;
            case "live_end":
                if (live != null && live.broadcasterId.equals(me)) end(liveId, live);
                break;
            case "live_like":
            case "live_chat":
                if (me == null || live == null || !member(live, me)) return;
                put(m, "userId", me);
                for (String user : members(live)) {
                    if (!user.equals(me)) send(users.get(user), m);
                }
                break;
            case "webrtc_offer":
            case "webrtc_answer":
            case "webrtc_ice":
                String target = m.optString("targetUserId");
                if (me == null || live == null || !member(live, me) || !member(live, target) || me.equals(target)) {
                    return;
                }
                put(m, "senderUserId", me);
                put(m, "fromUserId", me);
                put(m, "liveId", liveId);
                send(users.get(target), m);
                break;
            default:
                break;
        }
    }

    @Override
    public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
        String me = conn.getAttachment();
        if (me != null) leaveAll(me, conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    /** A user's socket is gone: its lives end and it leaves those it watched. */
    private void leaveAll(String me, WebSocket conn) {
        if (users.get(me) != conn) return;
        users.remove(me);
        for (Map.Entry<String, Live> entry : new ArrayList<>(lives.entrySet())) {
            Live live = entry.getValue();
            if (live.broadcasterId.equals(me)) end(entry.getKey(), live);
            else if (live.viewers.remove(me)) counts(entry.getKey(), live);
        }
    }

    private void end(String liveId, Live live) {
        lives.remove(liveId);
        for (String viewer : live.viewers) send(users.get(viewer), obj("type", "live_ended", "liveId", liveId));
    }

    private void counts(String liveId, Live live) {
        for (String user : members(live)) {
            send(users.get(user), obj("type", "live_viewer_count", "liveId", liveId, "count", live.viewers.size()));
        }
    }

    private static List<String> members(Live live) {
        List<String> everyone = new ArrayList<>(live.viewers);
        everyone.add(live.broadcasterId);
        return everyone;
    }

    private static boolean member(Live live, String userId) {
        return live.broadcasterId.equals(userId) || live.viewers.contains(userId);
    }

    private static void send(WebSocket conn, JSONObject message) {
        if (conn != null && conn.isOpen()) conn.send(message.toString());
    }
}
