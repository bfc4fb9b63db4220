/*
 * Client endpoint whose callbacks drive MainActivity's isConnected flag, heartbeat timer and
 * handler: onOpen starts the heartbeat, and onClose of the current client pauses it and schedules
 * EVENT_CONNECT_WEB_SOCKET.
 */
package com.talbeto.fish.net;

import com.talbeto.fish.activity.MainActivity;
import com.talbeto.fish.util.LogUtils;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;

/**
 * 与游戏服务器的WebSocket连接：收到的消息交给MainActivity，当前连接断开后几秒重连
 */
public class HddWebSocketClient extends WebSocketClient {

    /**
     * Milliseconds before EVENT_CONNECT_WEB_SOCKET is delivered after a close.
     */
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
        // Every incoming message sets the flag again, so it reflects traffic and not only the open
        // event.
        activity.isConnected = true;
        try {
            // A failure while passing the text to Unity is logged and dropped here instead of
            // propagating into the WebSocket library.
            activity.SetStringToUnity3d(message);
        } catch (Exception e) {
            LogUtils.errorWithTag("Exception", e.getMessage());
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        LogUtils.error("--WebSocket onClose-- " + code + " " + reason);
        // 已被新连接替换或界面已销毁时关闭的连接不再重连
        if (activity.mHddWebSocketClient == this) {
            activity.isConnected = false;
            activity.timerHeartPause();
            activity.mHandler.sendEmptyMessageDelayed(MainActivity.EVENT_CONNECT_WEB_SOCKET, RECONNECT_DELAY);
        }
    }

    @Override
    public void onError(Exception ex) {
        // Only logs; any reconnect comes from onClose.
        LogUtils.errorWithTag("Exception", "WebSocket " + ex.getMessage());
    }
}
