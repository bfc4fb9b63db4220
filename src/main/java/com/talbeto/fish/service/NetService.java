/*
 * Creates a NetworkChecker with this service's handler and starts it in long-check mode; the
 * checker's messages 1 and 2 switch it between short and long checks, and the checks stop in
 * onDestroy.
 */
package com.talbeto.fish.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.talbeto.fish.R;
import com.talbeto.fish.util.DownloadUtils;
import com.talbeto.fish.util.NetworkChecker;

/**
 * 网络检测服务：网络正常时长间隔检测，异常时提示并改为短间隔检测
 */
public class NetService extends Service {

    private NetworkChecker networkChecker;

    @SuppressLint("HandlerLeak")
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1: // 无连接、延时过高或错误
                    networkChecker.startShortCheck();
                    // Shown once for every what=1 message received.
                    DownloadUtils.showToastResource(NetService.this, R.string.network_exception);
                    break;
                case 2: // 网络正常
                    networkChecker.startLongCheck();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Built only after the handler field exists, and must be set before any message arrives,
        // because handleMessage uses it.
        networkChecker = new NetworkChecker(handler);
        networkChecker.startLongCheck();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        networkChecker.stopChecks();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
