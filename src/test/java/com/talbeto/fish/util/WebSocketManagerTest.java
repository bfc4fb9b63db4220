/*
 * Runs WebSocketService's server inside Robolectric and talks to it over a real local socket. The
 * service's binder is registered for its intent, so WebSocketManager.bindService connects. Text
 * from a java_websocket client must reach the manager's handler as a message, and
 * manager.broadcast must reach the client. The test ends by unbinding and destroying the service.
 */
package com.talbeto.fish.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.talbeto.fish.service.WebSocketService;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.URI;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WebSocketManagerTest {

    @Test
    public void relaysTextBetweenTheHandlerAndALocalClient() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<WebSocketService> service = Robolectric.buildService(WebSocketService.class).create();
        Intent intent = new Intent(app, WebSocketService.class);
        // Tells Robolectric which component and binder to give back when this intent is bound, so
        // bindService gets a connection.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, WebSocketService.class), service.get().onBind(intent));
        final List<Message> handled = new CopyOnWriteArrayList<>();
        WebSocketManager manager = WebSocketManager.getInstance(app, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copied because a Message is recycled after handleMessage returns.
                handled.add(Message.obtain(msg));
            }
        });
        manager.bindService();
        // Idling the main looper runs the posted service connection callback.
        shadowOf(Looper.getMainLooper()).idle();

        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        WebSocketClient client = new WebSocketClient(URI.create("ws://127.0.0.1:" + WebSocketService.PORT)) {
            public void onOpen(ServerHandshake handshake) {
            }

            public void onMessage(String message) {
                received.add(message);
            }

            public void onClose(int code, String reason, boolean remote) {
            }

            public void onError(Exception ex) {
            }
        };
        assertTrue(client.connectBlocking(5, TimeUnit.SECONDS));
        client.send("hello box");
        // Up to 250 × 20 ms, about 5 s, idling the looper each time so the handler gets the
        // message posted from the socket thread.
        for (int wait = 0; handled.isEmpty() && wait < 250; wait++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The first handled message must have what 6 and the sent text as obj.
        assertEquals(6, handled.get(0).what);
        assertEquals("hello box", handled.get(0).obj);

        manager.broadcast("hello phone");
        // poll returns null after 5 s without a message, which fails the comparison.
        assertEquals("hello phone", received.poll(5, TimeUnit.SECONDS));

        client.closeBlocking();
        manager.unbindService();
        // Exactly one connection must be recorded as unbound.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        service.destroy();
    }
}
