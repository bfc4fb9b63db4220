/*
 * Robolectric tests of the relay between Unity and the game server over the box's WebSocket,
 * covering messages passed through UnityCallStringInfo, heartbeats, reconnects and messages held
 * back nine seconds, checked through the frames and connection counts that GameServer records.
 */
package com.talbeto.fish.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talbeto.fish.BoxTestBase;

import gameserver.GameServer;

import org.junit.Test;

import java.time.Duration;

public class RelayTest extends BoxTestBase {

    /**
     * Unity message whose _msg_object_str is itself a JSON string, hence the double escaping.
     */
    private static final String BET = "{\"_msg_name\":\"GameCenter_Bet\",\"_msg_object_str\":\"{\\\"x\\\":1}\"}";
    /**
     * Enter-game message asking for game index 3.
     */
    private static final String ENTER_GAME = "{\"_msg_name\":\"GameCenter_Enter_Game\",\"_msg_object_str\":\"{\\\"_game_index\\\":3}\"}";

    @Test
    public void unityMessageGoesThroughTheServerAndBackToUnity() throws Exception {
        startServer();
        MainActivity activity = startConnected();

        activity.UnityCallStringInfo(BET.getBytes());
        // The message returns to Unity unchanged through CallString after passing through the
        // server.
        assertTrue(host.waitFor(() -> unityGot("PlatformObject CallString " + BET), 10000));
        // The frame sent to the server is two equal numbers, then 0, then the message verbatim;
        // \\1 forces the second number to repeat the first.
        assertTrue(server.frames.stream().anyMatch(frame -> frame.matches("(\\d+),\\1,0," + java.util.regex.Pattern.quote(BET))));

        activity.UnityCallStringInfo(ENTER_GAME.getBytes());
        assertTrue(host.waitFor(() -> unityGot("PlatformObject CallString " + ENTER_GAME), 10000));
        // Entering game 3 also sends Unity a SetBarCodeCam with the game 3 URL.
        assertTrue(unityGot("SetBarCodeCam http://" + server.address() + "/game/3/index.html?boxNumber="));
    }

    @Test
    public void heartbeatGoesOutAndTheBoxReconnectsWhenTheServerIsBack() throws Exception {
        startServer();
        final MainActivity activity = startConnected();
        // A heartbeat frame ending in the GameCenter_Logon message must appear within 5 s.
        assertTrue(host.waitFor(() -> server.frames.stream().anyMatch(frame -> frame.endsWith(",0,{\"_msg_name\":\"GameCenter_Logon\"}")), 5000));

        String address = server.address();
        server.stop();
        assertTrue(host.waitFor(() -> !activity.isConnected, 5000));
        Thread.sleep(1000);
        // The new server takes the old port so GameUrls.server still points at it; the box retries
        // 3000 ms after each close.
        server = GameServer.start("--port", address.substring(address.indexOf(':') + 1));
        // Needs both a reopened connection and a new frame on the new server.
        assertTrue(host.waitFor(() -> activity.isConnected && !server.frames.isEmpty(), 15000));
    }

    @Test
    public void aReplacedOrDestroyedConnectionIsClosedAndNotReopened() throws Exception {
        startServer();
        final MainActivity activity = startConnected();
        assertTrue(host.waitFor(() -> !server.frames.isEmpty(), 5000));
        Thread.sleep(1000);
        // no reply since the last heartbeat: the next one reconnects
        activity.timerHeartPause();
        activity.isConnected = false;
        activity.mHandler.sendEmptyMessage(MainActivity.EVENT_WEB_SOCKET_HEART);
        // Two connections in total with one still open means the old socket was closed once the
        // new one replaced it.
        assertTrue(host.waitFor(() -> server.connections.get() == 2 && server.openSockets.get() == 1, 10000));

        host.stop();
        // Stopping the host closes the socket; waiting 4 s, longer than the 3000 ms reconnect
        // delay, and still finding 2 connections shows no reconnect was scheduled.
        assertTrue(host.waitFor(() -> server.openSockets.get() == 0, 5000));
        Thread.sleep(4000);
        assertEquals(2, server.connections.get());
    }

    @Test
    public void starfishAndMonkeyWinMessagesReachTheServerNineSecondsLate() throws Exception {
        startServer();
        MainActivity activity = startConnected();
        String monkeyWin = "{\"_msg_name\":\"MonkeyBetWinAck\",\"_msg_object_str\":\"{}\"}";
        String starfish = "{\"_msg_name\":\"ActivityBridToClient\",\"_msg_object_str\":\"{\\\"bird\\\":1,\\\"state\\\":2}\"}";
        String noStarfish = "{\"_msg_name\":\"ActivityBridToClient\",\"_msg_object_str\":\"{\\\"bird\\\":0,\\\"state\\\":2}\"}";

        activity.UnityCallStringInfo(monkeyWin.getBytes());
        activity.UnityCallStringInfo(starfish.getBytes());
        activity.UnityCallStringInfo(noStarfish.getBytes());
        assertTrue(host.waitFor(() -> serverGot(noStarfish), 5000));
        // Only the bird 0 message goes at once; the monkey win and the bird 1 message are held.
        assertFalse(serverGot(monkeyWin) || serverGot(starfish));

        // Advances the Robolectric main-looper clock by 9 s, running the delayed sends without
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertTrue(host.waitFor(() -> serverGot(monkeyWin) && serverGot(starfish), 5000));
    }

    /**
     * Matches frames ending in ",0," plus the message, the frame format checked in the first test.
     */
    private boolean serverGot(String message) {
        return server.frames.stream().anyMatch(frame -> frame.endsWith(",0," + message));
    }
}
