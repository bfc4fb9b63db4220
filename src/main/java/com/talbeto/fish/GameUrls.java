/*
 * Keeps the server addresses and the download folder as mutable static settings; buildGameUrl
 * reads server afresh on every call, so changing it redirects later URLs.
 */
package com.talbeto.fish;

import android.os.Environment;

/**
 * 服务器地址与下载目录。server 和 videoHost 是设置：运行或测试时可指向本机。
 */
public class GameUrls {

    /** 游戏服务器地址（host 或 host:port） */
    public static String server = "game.box-server.example";

    /** 开奖视频服务器地址 */
    public static String videoHost = "192.168.0.200";

    /** 下载目录 */
    public static String storageDir = Environment.getExternalStorageDirectory() + "/TWGame/";

    /**
     * 游戏页面URL，后面接 boxNumber=…&boxIp=…&specialCode=…
     */
    public static StringBuilder buildGameUrl(int gameIndex) {
        return new StringBuilder("http://").append(server)
                .append("/game/").append(gameIndex).append("/index.html?");
    }
}
