// Stand-in for one side of the portal's relay WebSocket: each binary message (1 to 1464 bytes) from
// this role goes unchanged to the socket of the other role of the same session, when that side is
// connected; a text message drops the connection and a close ends both sides. Jetty calls the
// listener through public method handles, so this class is public.
package com.dratara.stubs.portal;

import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;

import java.nio.ByteBuffer;
import java.util.Map;

public final class RelaySocket implements Session.Listener.AutoDemanding {
    private final Object lock;
    private final Map<String, Session> sides;
    private final String role;
    private final String sessionId;
    private Session own;

    RelaySocket(Object lock, Map<String, Session> sides, String role, String sessionId) {
        this.lock = lock;
        this.sides = sides;
        this.role = role;
        this.sessionId = sessionId;
    }

    /** A second socket for the same role replaces the first. */
    @Override
    public void onWebSocketOpen(Session session) {
        Session replaced;
        synchronized (lock) {
            own = session;
            replaced = sides.put(role, session);
        }
        if (replaced != null) replaced.close();
        PortalStandIn.log("relay " + role + " joined session " + sessionId);
    }

    @Override
    public void onWebSocketBinary(ByteBuffer payload, Callback done) {
        Session other;
        synchronized (lock) {
            other = sides.get(role.equals("HOST") ? "CONTROLLER" : "HOST");
        }
        if (other != null && other.isOpen()) {
            ByteBuffer copy = ByteBuffer.allocate(payload.remaining()).put(payload).flip();
            other.sendBinary(copy, Callback.NOOP);
        }
        done.succeed();
    }

    /** Text is not part of the relay; it drops the connection. */
    @Override
    public void onWebSocketText(String message) {
        own.disconnect();
    }

    /** Either end closing ends the relay, so the other side is closed too. */
    @Override
    public void onWebSocketClose(int status, String reason) {
        Session other;
        synchronized (lock) {
            if (!sides.remove(role, own)) return;
            other = sides.remove(role.equals("HOST") ? "CONTROLLER" : "HOST");
        }
        if (other != null) other.close(1000, "Relay ended", Callback.NOOP);
    }
}
