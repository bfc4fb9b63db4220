/*
 * Robolectric tests of the box's start-up, covering registration, the login replies and an
 * unreachable server, checked through the activities BoxHost starts, the messages it sends to
 * Unity, views and toasts. The first test uses GameServer; two others use a small JDK HttpServer
 * that answers with fixed JSON.
 */
package com.talbeto.fish.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.talbeto.fish.BoxTestBase;
import com.talbeto.fish.GameUrls;
import com.talbeto.fish.R;
import com.talbeto.fish.util.PreferenceHelper;

import boxhost.BoxHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

public class LoginTest extends BoxTestBase {

    @Test
    public void firstStartRegistersTheBoxThenLogsInAndOpensTheGame() throws Exception {
        startServer();
        MainActivity activity = startConnected();

        // A fresh box is sent to RegisterBoxActivity exactly once before logging in.
        assertEquals(1, host.startedActivities.size());
        assertEquals(RegisterBoxActivity.class.getName(), host.startedActivities.get(0).getComponent().getClassName());
        // Registration is remembered in preferences under KEY_IS_REGISTER_BOX.
        assertEquals(true, PreferenceHelper.getInstance(activity).get("KEY_IS_REGISTER_BOX", false));
        // The first Unity message carries the game 2 URL with a numeric boxNumber, any boxIp and a
        // six-digit specialCode; \\? matches the literal question mark.
        assertTrue(host.unityMessages.get(0).matches("PlatformObject SetBarCodeCam http://" + server.address()
                + "/game/2/index.html\\?boxNumber=\\d+&boxIp=.*&specialCode=\\d{6}"));
        // Exactly one child in u3d_layout, and pb_circle still visible.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.u3d_layout)).getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pb_circle).getVisibility());

        // a registered box logs in at once
        host.stop();
        // A new BoxHost sees the stored registration, so it sends a Unity message within 10 s
        // without starting any activity.
        final BoxHost again = new BoxHost();
        again.start();
        assertTrue(again.waitFor(() -> again.unityMessages.size() > 0, 10000));
        assertTrue(again.startedActivities.isEmpty());
        again.stop();
    }

    @Test
    public void loginReplyWithRegisterStatusOneOpensTheRegisterScreenAgain() throws Exception {
        // The check gets result 3 and the login succeeds with registerStatus 1, so the box must
        // open the register screen even though login worked.
        GameUrls.server = fakeServer("{\"result\":3,\"message\":\"\"}",
                "{\"result\":0,\"message\":\"ok\",\"data\":{\"registerStatus\":1,\"currentTime\":" + System.currentTimeMillis() + "}}");
        host.start();
        assertTrue(host.waitFor(() -> !host.startedActivities.isEmpty(), 10000));
        assertEquals(RegisterBoxActivity.class.getName(), host.startedActivities.get(0).getComponent().getClassName());
        // No game URL reaches Unity while the box must register.
        assertTrue(host.unityMessages.isEmpty());
    }

    @Test
    public void loginErrorShowsTheServersMessage() throws Exception {
        // Login answers result 2 with a message; the test expects that text in tv_login_error and
        // nothing sent to Unity.
        GameUrls.server = fakeServer("{\"result\":3,\"message\":\"\"}", "{\"result\":2,\"message\":\"box disabled\"}");
        final TextView error = host.start().findViewById(R.id.tv_login_error);
        assertTrue(host.waitFor(() -> error.getVisibility() == View.VISIBLE, 10000));
        assertEquals("box disabled", error.getText().toString());
        assertTrue(host.unityMessages.toString(), host.unityMessages.isEmpty());
    }

    @Test
    public void serverDownShowsNetworkExceptionAndTriesAgain() throws Exception {
        int closedPort;
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening, so
        // every request is refused and ApiClient reports RESULT_NETWORK_ERROR.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        GameUrls.server = "127.0.0.1:" + closedPort;
        final MainActivity activity = host.start();
        String networkException = activity.getString(R.string.network_exception);
        // the register check fails, so the register screen shows, then login fails too
        assertTrue(host.waitFor(() -> activity.mHandler.hasMessages(MainActivity.EVENT_RE_LOGIN), 15000));
        assertEquals(networkException, ShadowToast.getTextOfLatestToast());
        assertFalse(unityGot("SetBarCodeCam"));
    }

    /** A server that answers the register check and the login with these replies. */
    private static String fakeServer(final String check, final String login) throws IOException {
        // Port 0 gives a free loopback port; backlog 0 means the system default.
        final HttpServer fake = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fake.createContext("/", exchange -> {
            // Any path containing "login" gets the login reply; every other request, the register
            // check included, gets the check reply.
            byte[] body = (exchange.getRequestURI().getPath().contains("login") ? login : check).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        fake.start();
        // Returned in host:port form, ready to assign to GameUrls.server.
        return "127.0.0.1:" + fake.getAddress().getPort();
    }
}
