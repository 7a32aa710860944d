/*
 * Holds one SockJS client socket together with the name it was given and the instant it connected;
 * all three fields are set once by the constructor and are only read afterwards.
 */
package io.zalnetia;

import io.vertx.ext.web.handler.sockjs.SockJSSocket;

import java.time.Instant;

public class ClientConnection {
    private final SockJSSocket socket;
    private final String name;
    private final Instant connectedAt;

    public ClientConnection(SockJSSocket socket, String name, Instant connectedAt) {
        this.socket = socket;
        this.name = name;
        this.connectedAt = connectedAt;
    }

    public SockJSSocket getSocket() {
        return socket;
    }

    public String getName() {
        return name;
    }

    public Instant getConnectedAt() {
        return connectedAt;
    }
}
