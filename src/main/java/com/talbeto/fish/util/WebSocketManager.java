/*
 * Singleton that binds to WebSocketService, tracks the sockets the service reports and sends text
 * to them. After bindService, the connection callback registers a listener on the service and
 * resets the client collections. The listener adds and removes sockets as they open and close, and
 * forwards each received text to the Handler given to the first getInstance call. unbindService
 * sets those collections to null, so a later bindService must finish connecting before sends work
 * again.
 */
package com.talbeto.fish.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.talbeto.fish.service.WebSocketService;

import org.java_websocket.WebSocket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebSocketManager extends BaseClient {

    /**
     * Built by the first getInstance call. The context and handler passed on later calls are
     * ignored.
     */
    private static WebSocketManager instance;
    private boolean connected = false;
    private boolean bound = false;
    private Map<String, WebSocket> clientsByKey = new HashMap<>();
    private Map<Integer, WebSocket> clientsById = new HashMap<>();
    private Map<String, Integer> idsByKey = new HashMap<>();
    private Map<Integer, String> keysById = new HashMap<>();
    /**
     * Sockets the service reported as open. broadcast goes through this list.
     */
    private List<WebSocket> clients = new ArrayList<>();
    private Context context;
    private Handler handler;
    private WebSocketService webSocketService;
    private ServiceConnection serviceConnection = new ServiceConnection() { //连接服务
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder arg1) {
            // The binder must be a WebSocketService.LocalBinder, or this cast throws
            // ClassCastException.
            WebSocketService.LocalBinder binder = (WebSocketService.LocalBinder) arg1;

            webSocketService = binder.getService();
            webSocketService.setMessageListener(callback);
            connected = true;
            // Fresh collections are made on every connection. This drops sockets tracked before a
            // rebind and replaces the nulls left by unbindService.
            clientsByKey = new HashMap<String, WebSocket>();
            clientsById = new HashMap<Integer, WebSocket>();
            idsByKey = new HashMap<String, Integer>();
            keysById = new HashMap<Integer, String>();
            clients = new ArrayList<WebSocket>();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The collections are left in place here. Only unbindService clears them.
            webSocketService = null;
            connected = false;
        }
    };

    private WebSocketService.MessageListener callback = (new WebSocketService.MessageListener() {
        @Override
        public void onConnected(WebSocket socket) {
            Log.e("WebSocket", "--onConnected--" + socket);
            clients.add(socket);
        }

        @Override
        public void onClosed(final WebSocket client, final Exception ex) {
            try {
                if (ex != null) {
                    Log.e("WebSocket", "setClosedCallback -- Exception-- " + ex.getMessage());
                    ex.printStackTrace();
                }

                // The socket is removed whether or not an exception came with the close. Errors
                // during removal are logged, not rethrown.
                clients.remove(client);
            } catch (Exception e) {
                Log.e("WebSocket", "remove -- Exception-- " + e.getMessage());
            }
        }

        @Override
        public void onReceive(final WebSocket client, final String message) {
            Log.e("WebSocket", "--onReceive--" + message);
            // The Handler receives what 6, with the received text as obj.
            handler.sendMessage(handler.obtainMessage(6,message));
        }
    });

    private WebSocketManager(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    public static WebSocketManager getInstance(Context context, Handler handler) {
        if (instance == null) {
            instance = new WebSocketManager(context, handler);
        }

        return instance;
    }

    public void bindService() {

        Intent intent = new Intent(context, WebSocketService.class);
        // bound records whether the bind call succeeded. unbindService acts only when it is true,
        // so an unbind without a successful bind does nothing.
        bound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

    }

    /**
     * Empty messages are not sent, and a client is used only when isOpen() is true for it.
     */
    public void sendToId(final Integer id, final String msg) {

        try {
            if (!TextUtils.isEmpty(msg)) {
                WebSocket client = clientsById.get(id);
                if (null != client && client.isOpen()) {
                    client.send(msg);
                }
            }
        } catch (Exception e) {
            Log.e("tag", e.getMessage());
        }
    }

    public void broadcast(String msg) {
        try {
            if (!clients.isEmpty()) {
                // Null sockets and sockets that are not open are skipped. Any exception, including
                // a null list after unbindService, is caught and only logged.
                for (WebSocket client : clients) {
                    if (null != client && client.isOpen()) {
                        client.send(msg);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("tag", e.getMessage());
        }
    }

    public void sendToKey(String key, String msg) {
        try {
            // Unlike sendToId, this method does not filter out empty messages.
            WebSocket client = clientsByKey.get(key);
            if (null != client && client.isOpen()) {
                client.send(msg);
            }
        } catch (Exception e) {
            Log.e("tag", e.getMessage());
        }
    }

    public void unbindService() {
        if (bound) {
            context.unbindService(serviceConnection);
            bound = false;

            webSocketService = null;
            connected = false;
            // Sends made after this point meet null collections. The send methods catch the
            // resulting exceptions and log them.
            clientsByKey = null;
            clientsById = null;
            idsByKey = null;
            keysById = null;
            clients = null;
        }
    }
}
