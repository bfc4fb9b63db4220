package com.talbeto.fish.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.a.a.c.i;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs a WebSocket server on the box from onCreate to onDestroy and tells its MessageListener of
 * each client that connects, closes or sends text; each connection is one i object.
 */
public class WebSocketService extends Service {

    public static final int PORT = 12580;

    public interface MessageListener {
        void onConnected(i client);

        void onClosed(i client, Exception ex);

        void onReceive(i client, String message);
    }

    public class LocalBinder extends Binder {
        public WebSocketService getService() {
            return WebSocketService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private final Map<WebSocket, i> clients = new ConcurrentHashMap<>();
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
                i client = new i(conn);
                clients.put(conn, client);
                if (messageListener != null) {
                    messageListener.onConnected(client);
                }
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                i client = clients.remove(conn);
                if (client != null && messageListener != null) {
                    messageListener.onClosed(client, null);
                }
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                i client = clients.get(conn);
                if (client != null && messageListener != null) {
                    messageListener.onReceive(client, message);
                }
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
                Log.e("WebSocket", "--onError--" + ex.getMessage());
                i client = conn == null ? null : clients.remove(conn);
                if (client != null && messageListener != null) {
                    messageListener.onClosed(client, ex);
                }
            }

            @Override
            public void onStart() {
                Log.e("WebSocket", "--server started on port--" + PORT);
            }
        };
        server.setReuseAddr(true);
        server.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            server.stop();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
