/*
 * Stand-in for the game server (the real one is not part of this project). Over HTTP it answers
 * the box's register check and login from its own state, and serves the APK it offers and the
 * lottery videos; at /websocket.do it prints each frame a box sends and relays it back to that box
 * the way the real server relays between a box and the phones.
 */
package gameserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import fi.iki.elonen.NanoWSD;

public class GameServer extends NanoWSD {

    public static final int RESULT_OK = 0;
    public static final int RESULT_NOT_REGISTERED = 1;
    public static final int RESULT_ERROR = 2;
    public static final int RESULT_REGISTERED = 3;

    /** registered boxes and their special codes */
    private final Map<String, String> boxes = new ConcurrentHashMap<>();
    private final Random random = new Random();
    /** every frame the boxes sent */
    public final List<String> frames = new CopyOnWriteArrayList<>();
    /** the boxes' WebSocket connections: opened in all, and open now */
    public final AtomicInteger connections = new AtomicInteger();
    public final AtomicInteger openSockets = new AtomicInteger();

    /** the app version offered, 0 for none */
    public int versionNumber;
    /** whether that version is a forced update */
    public boolean force;
    /** the APK served at /apk/box.apk */
    public File apk;
    /** the folder served at /video/ */
    public File videoDir;

    public GameServer(int port) {
        super("127.0.0.1", port);
    }

    /** Starts it with options: --port N, --version N, --force, --apk FILE, --videos DIR. */
    public static GameServer start(String... args) throws IOException {
        int port = 0;
        for (int k = 0; k < args.length; k++) {
            if (args[k].equals("--port")) {
                port = Integer.parseInt(args[++k]);
            }
        }
        GameServer server = new GameServer(port);
        for (int k = 0; k < args.length; k++) {
            switch (args[k]) {
                case "--version":
                    server.versionNumber = Integer.parseInt(args[++k]);
                    break;
                case "--force":
                    server.force = true;
                    break;
                case "--apk":
                    server.apk = new File(args[++k]);
                    break;
                case "--videos":
                    server.videoDir = new File(args[++k]);
                    break;
                default:
                    break;
            }
        }
        server.start(0, true);
        System.out.println("game server: listening on " + server.address());
        return server;
    }

    public String address() {
        return "127.0.0.1:" + getListeningPort();
    }

    @Override
    protected Response serveHttp(IHTTPSession session) {
        String uri = session.getUri();
        String box = session.getParms().get("boxNumber");
        try {
            if (uri.equals("/box/checkRegister.do") || uri.equals("/box/login.do")) {
                if (box == null || box.isEmpty()) {
                    return json(reply(RESULT_ERROR, "boxNumber is missing"));
                }
                if (uri.equals("/box/login.do")) {
                    return json(login(box, session.getHeaders().get("host")));
                }
                if (boxes.containsKey(box)) {
                    return json(reply(RESULT_REGISTERED, "registered"));
                }
                // as an operator would register the number that the box now shows
                boxes.put(box, String.valueOf(100000 + random.nextInt(900000)));
                System.out.println("game server: box " + box + " registered");
                return json(reply(RESULT_NOT_REGISTERED, "not registered"));
            }
            if (uri.equals("/apk/box.apk") && apk != null) {
                return file(apk, "application/vnd.android.package-archive");
            }
            if (uri.startsWith("/video/") && videoDir != null) {
                return file(new File(videoDir, new File(uri).getName()), "video/mp4");
            }
        } catch (JSONException | IOException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, String.valueOf(e));
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
    }

    private JSONObject login(String box, String host) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("currentTime", System.currentTimeMillis());
        data.put("registerStatus", boxes.containsKey(box) ? 0 : 1);
        data.put("specialCode", boxes.get(box));
        data.put("versionNumber", versionNumber);
        data.put("status", force ? 1 : 0);
        if (versionNumber > 0 && apk != null) {
            data.put("upUrl", "http://" + host + "/apk/box.apk");
        }
        return reply(RESULT_OK, "ok").put("data", data);
    }

    private static JSONObject reply(int result, String message) throws JSONException {
        return new JSONObject().put("result", result).put("message", message);
    }

    private static Response json(JSONObject body) {
        return newFixedLengthResponse(Response.Status.OK, "application/json", body.toString());
    }

    private static Response file(File file, String mimeType) throws IOException {
        if (!file.isFile()) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
        }
        return newFixedLengthResponse(Response.Status.OK, mimeType, new FileInputStream(file), file.length());
    }

    @Override
    protected WebSocket openWebSocket(IHTTPSession handshake) {
        final String box = handshake.getParms().get("boxNumber");
        return new WebSocket(handshake) {
            @Override
            protected void onOpen() {
                System.out.println("game server: box " + box + " connected");
                connections.incrementAndGet();
                openSockets.incrementAndGet();
            }

            @Override
            protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
                System.out.println("game server: box " + box + " closed");
                openSockets.decrementAndGet();
            }

            @Override
            protected void onMessage(WebSocketFrame frame) {
                String text = frame.getTextPayload();
                System.out.println("game server: box " + box + " sent " + text);
                frames.add(text);
                // "<box>,<box>,0,<json>": the json goes back as the string value of "data"
                String[] parts = text.split(",", 4);
                try {
                    if (parts.length == 4) {
                        send(new JSONObject().put("data", parts[3]).toString());
                    }
                } catch (JSONException | IOException e) {
                    System.out.println("game server: relay failed: " + e);
                }
            }

            @Override
            protected void onPong(WebSocketFrame pong) {
            }

            @Override
            protected void onException(IOException exception) {
                System.out.println("game server: box " + box + ": " + exception);
            }
        };
    }
}
