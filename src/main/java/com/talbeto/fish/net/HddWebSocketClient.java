package com.talbeto.fish.net;

import com.talbeto.fish.activity.MainActivity;
import com.talbeto.fish.util.LogUtils;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;

/**
 * 与游戏服务器的WebSocket连接：收到的消息交给MainActivity，断开后几秒重连
 */
public class HddWebSocketClient extends WebSocketClient {

    private static final int RECONNECT_DELAY = 3000;

    private final MainActivity activity;

    public HddWebSocketClient(URI serverUri, MainActivity activity) {
        super(serverUri);
        this.activity = activity;
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
        LogUtils.error("--WebSocket onOpen--");
        activity.isConnected = true;
        activity.mHandler.sendEmptyMessage(MainActivity.EVENT_WEB_SOCKET_HEART);
    }

    @Override
    public void onMessage(String message) {
        activity.isConnected = true;
        try {
            activity.SetStringToUnity3d(message);
        } catch (Exception e) {
            LogUtils.errorWithTag("Exception", e.getMessage());
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        LogUtils.error("--WebSocket onClose-- " + code + " " + reason);
        activity.isConnected = false;
        activity.timerHeartPause();
        activity.mHandler.sendEmptyMessageDelayed(MainActivity.EVENT_CONNECT_WEB_SOCKET, RECONNECT_DELAY);
    }

    @Override
    public void onError(Exception ex) {
        LogUtils.errorWithTag("Exception", "WebSocket " + ex.getMessage());
    }
}
