/*
 * Replacement for the WebSocket connection type that WebSocketManager holds (the original library
 * is not available): it wraps one Java-WebSocket connection.
 */
package com.a.a.c;

import org.java_websocket.WebSocket;

public class i {

    private final WebSocket connection;

    public i(WebSocket connection) {
        this.connection = connection;
    }

    /** whether the connection is open */
    public boolean h() {
        return connection.isOpen();
    }

    /** sends text */
    public void a(String text) {
        connection.send(text);
    }
}
