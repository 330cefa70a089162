/*
 * Stand-in for the platform's presence server: the socket.io (Engine.IO 3) endpoint behind
 * SOCKET_URL that SocketManager sends "status" and "heartbeatmonitor" to. It logs and keeps what
 * it receives; loopback only, for tests and local runs, not the real service.
 */
package com.nortavo.platform.stubserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketConfig;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PresenceServer {
    /** A received event: name, socket.io session id and the JSON payload as a map. */
    public static final class Event {
        public final String name, session;
        public final Map<String, Object> data;

        Event(String name, String session, Map<String, Object> data) {
            this.name = name; this.session = session; this.data = Collections.unmodifiableMap(data);
        }

        @Override
        public String toString() { return name + " " + data; }
    }

    private final List<Event> events = new CopyOnWriteArrayList<>();
    private final List<String> log = new CopyOnWriteArrayList<>();
    private int port;
    private SocketIOServer server;

    /** port 0 = pick a free one. */
    public PresenceServer(int port) { this.port = port; }

    @SuppressWarnings("unchecked")
    public synchronized void start() throws IOException {
        if (port == 0) try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        Configuration c = new Configuration();
        c.setHostname("127.0.0.1");
        c.setPort(port);
        SocketConfig sc = new SocketConfig();
        sc.setReuseAddress(true);
        c.setSocketConfig(sc);
        server = new SocketIOServer(c);
        server.addConnectListener(client -> log("CONNECT " + client.getSessionId()));
        server.addDisconnectListener(client -> log("DISCONNECT " + client.getSessionId()));
        ObjectMapper json = new ObjectMapper();
        for (String name : new String[]{"status", "heartbeatmonitor"}) {
            server.addEventListener(name, Object.class, (client, data, ack) -> {
                Map<String, Object> m = new LinkedHashMap<>();
                if (data instanceof Map) m.putAll((Map<String, Object>) data); else m.put("value", data);
                log("EVENT " + name + " " + json.writeValueAsString(m));
                events.add(new Event(name, "" + client.getSessionId(), m));
            });
        }
        server.start();
        log("START presence " + url());
    }

    public synchronized void stop() {
        if (server != null) server.stop();
        server = null;
    }

    /** The SOCKET_URL to give the SDK, e.g. http://127.0.0.1:8766 */
    public String url() { return "http://127.0.0.1:" + port; }

    public List<String> log() { return new ArrayList<>(log); }

    public List<Event> events() { return new ArrayList<>(events); }

    public List<Event> events(String name) {
        List<Event> out = new ArrayList<>();
        for (Event e : events) if (e.name.equals(name)) out.add(e);
        return out;
    }

    /** Waits for the n-th (1-based) event of that name; null on timeout. */
    public Event awaitEvent(String name, int n, long timeoutMs) throws InterruptedException {
        for (long end = System.currentTimeMillis() + timeoutMs; ; Thread.sleep(20)) {
            List<Event> l = events(name);
            if (l.size() >= n) return l.get(n - 1);
            if (System.currentTimeMillis() >= end) return null;
        }
    }

    public void clear() { events.clear(); }

    private void log(String line) {
        log.add(line);
        System.out.println("[presence] " + line);
    }
}
