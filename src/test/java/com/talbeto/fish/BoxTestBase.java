package com.talbeto.fish;

import static org.junit.Assert.assertTrue;

import com.talbeto.fish.activity.MainActivity;

import boxhost.BoxHost;
import gameserver.GameServer;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

/** MainActivity on the box host, against the stand-in game server. */
@RunWith(RobolectricTestRunner.class)
public abstract class BoxTestBase {

    protected final BoxHost host = new BoxHost();
    protected GameServer server;

    /** Starts the stand-in game server with these options and points the app at it. */
    protected void startServer(String... options) throws IOException {
        server = GameServer.start(options);
        GameUrls.server = server.address();
        GameUrls.videoHost = server.address();
    }

    /** Starts the app and waits until it has logged in and its WebSocket is open. */
    protected MainActivity startConnected() throws InterruptedException {
        final MainActivity activity = host.start();
        assertTrue("connected", host.waitFor(() -> activity.isConnected, 30000));
        return activity;
    }

    protected boolean unityGot(String text) {
        return host.unityMessages.stream().anyMatch(message -> message.contains(text));
    }

    @After
    public void stopAll() {
        host.stop();
        if (server != null) {
            server.stop();
        }
    }
}
