package com.talbeto.fish.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.talbeto.fish.activity.MainActivity;
import com.talbeto.fish.util.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads each video it is started for (extras name, url and path) to path/name off the main
 * thread; once every video it was asked for is there, it sends MainActivity.ACTION_START_PLAY.
 */
public class DownloadService extends Service {

    /** names of the videos still downloading */
    private final Set<String> pending = new HashSet<>();
    /** every video asked for since the last broadcast */
    private final Set<File> videos = new HashSet<>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }
        final String name = intent.getStringExtra("name");
        final String url = intent.getStringExtra("url");
        final File file = new File(intent.getStringExtra("path"), name);
        synchronized (pending) {
            if (!pending.add(name)) {
                return START_NOT_STICKY;
            }
            videos.add(file);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(url, file);
                synchronized (pending) {
                    pending.remove(name);
                    if (!pending.isEmpty()) {
                        return;
                    }
                    boolean all = true;
                    for (File video : videos) {
                        all &= video.exists();
                    }
                    videos.clear();
                    if (!all) {
                        return;
                    }
                }
                sendBroadcast(new Intent(MainActivity.ACTION_START_PLAY));
            }
        }).start();
        return START_NOT_STICKY;
    }

    /** Saves the url to a temporary file first, so a broken download is never taken as a video. */
    private void download(String url, File file) {
        File part = new File(file.getPath() + ".part");
        try {
            InputStream in = new URL(url).openStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
            LogUtils.error("--video downloaded--" + file);
            part.renameTo(file);
        } catch (Exception e) {
            LogUtils.errorWithTag("Exception", "download " + url + ": " + e.getMessage());
            part.delete();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
