/*
 * Starts a java-websocket server on PORT in onCreate and stops it in onDestroy. Open clients are
 * kept in a concurrent set, and the listener given to setMessageListener receives each event;
 * because a client is reported closed only when it leaves that set, onClosed fires at most once
 * per client.
 */
package com.talbeto.fish.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs a WebSocket server on the box from onCreate to onDestroy and tells its MessageListener of
 * each client that connects, closes or sends text.
 */
public class WebSocketService extends Service {

    /**
     * Bound on every interface of the box, since InetSocketAddress is given only a port.
     */
    public static final int PORT = 12580;

    public interface MessageListener {
        void onConnected(WebSocket client);

        /**
         * ex is null for a normal close and holds the cause when an error closed the client.
         */
        void onClosed(WebSocket client, Exception ex);

        void onReceive(WebSocket client, String message);
    }

    /**
     * Works only for callers in the same process, since getService hands back the service object
     * itself.
     */
    public class LocalBinder extends Binder {
        public WebSocketService getService() {
            return WebSocketService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private final Set<WebSocket> clients = ConcurrentHashMap.newKeySet();
    /**
     * volatile because the server's threads read it while setMessageListener may run on another
     * thread; events arriving while it is null are dropped.
     */
    private volatile MessageListener messageListener;
    private WebSocketServer server;

    public void setMessageListener(MessageListener messageListener) {
        this.messageListener = messageListener;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        server = new WebSocketServer(new InetSocketAddress(PORT)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                // The client is tracked even with no listener set, so a later close is still
                // matched.
                clients.add(conn);
                if (messageListener != null) {
                    messageListener.onConnected(conn);
                }
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                // remove returns true only once per client, so onClosed is not repeated when both
                // onError and onClose fire for the same connection.
                if (clients.remove(conn) && messageListener != null) {
                    messageListener.onClosed(conn, null);
                }
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                // Text from a client already dropped by onError is ignored.
                if (clients.contains(conn) && messageListener != null) {
                    messageListener.onReceive(conn, message);
                }
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
                Log.e("WebSocket", "--onError--" + ex.getMessage());
                // conn is null for errors of the server itself, which are only logged.
                if (conn != null && clients.remove(conn) && messageListener != null) {
                    messageListener.onClosed(conn, ex);
                }
            }

            @Override
            public void onStart() {
                Log.e("WebSocket", "--server started on port--" + PORT);
            }
        };
        // Lets the port be bound again right after a previous server on it has stopped.
        server.setReuseAddr(true);
        // start runs the server on its own thread, so onCreate returns at once and onStart logs
        // later.
        server.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            server.stop();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException clears.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
