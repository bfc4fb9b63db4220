/*
 * Stores the application context in a static field at startup so code without a Context can reach
 * it, then sets up logging.
 */
package com.talbeto.fish;

import android.app.Application;
import android.content.Context;

import com.talbeto.fish.util.LogUtils;

public class MainApp extends Application {

    private static Context context;

    /**
     * Returns null until onCreate has run.
     */
    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // 日志目录需要应用上下文
        LogUtils.initLogDirectory();
    }
}
