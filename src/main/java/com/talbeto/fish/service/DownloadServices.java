/*
 * Keeps one worker thread per FileBean id; the running map both blocks duplicate starts and serves
 * as the stop signal. Each read checks that the map still holds the same FileBean object, progress
 * posts are throttled, and a completed download posts a final progress event followed by the done
 * event.
 */
package com.talbeto.fish.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.talbeto.fish.GameUrls;
import com.talbeto.fish.data.EventMessage;
import com.talbeto.fish.data.FileBean;
import com.talbeto.fish.util.LogUtils;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a FileBean's url to GameUrls.storageDir off the main thread, posting EventMessage
 * type 3 (progress) as bytes arrive and type 2 when the file is whole. ACTION_PAUSE stops it.
 */
public class DownloadServices extends Service {

    public static final String ACTION_START = "ACTION_START";
    public static final String ACTION_PAUSE = "ACTION_PAUSE";
    /**
     * Minimum milliseconds between progress posts while bytes arrive.
     */
    private static final long PROGRESS_INTERVAL = 200;

    /** ids of the downloads that are running */
    private final Map<Integer, FileBean> running = new ConcurrentHashMap<>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without a FileBean extra, does nothing.
        final FileBean fileBean = intent == null ? null : (FileBean) intent.getSerializableExtra("FileBean");
        if (fileBean != null) {
            // A second start for an id that is already running is ignored, so no second connection
            // opens.
            if (ACTION_START.equals(intent.getAction()) && !running.containsKey(fileBean.getId())) {
                // The entry is added before the thread starts, so the loop's first check already
                // finds it.
                running.put(fileBean.getId(), fileBean);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        download(fileBean);
                    }
                }).start();
            } else if (ACTION_PAUSE.equals(intent.getAction())) {
                // Removing the entry is the whole pause: the worker notices at its next read,
                // stops without posting type 2, and the file keeps what was written so far.
                running.remove(fileBean.getId());
            }
        }
        return START_NOT_STICKY;
    }

    private void download(FileBean fileBean) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(fileBean.getUrl()).openConnection();
            // Set before any bytes arrive; getContentLength gives -1 when the server sends no
            // length.
            fileBean.setLength(conn.getContentLength());
            File dir = new File(GameUrls.storageDir);
            // If the folder cannot be made, the FileOutputStream below throws and the catch logs
            // it.
            dir.mkdirs();
            InputStream in = conn.getInputStream();
            // FileOutputStream truncates, so a start after a pause writes the file again from its
            // first byte.
            OutputStream out = new FileOutputStream(new File(dir, fileBean.getFileName()));
            byte[] buffer = new byte[8192];
            int finished = 0;
            long posted = 0;
            int n;
            try {
                while ((n = in.read(buffer)) != -1) {
                    // Compares by identity: after a pause and a new start with the same id the map
                    // holds a different FileBean, so this older thread stops.
                    if (running.get(fileBean.getId()) != fileBean) {
                        LogUtils.error("--download paused--" + fileBean.getFileName());
                        return;
                    }
                    out.write(buffer, 0, n);
                    finished += n;
                    fileBean.setFinished(finished);
                    // At most one post per 200 ms; posted starts at 0, so the first chunk always
                    // posts, and a chunk arriving 150 ms after a post is counted but not posted.
                    if (System.currentTimeMillis() - posted > PROGRESS_INTERVAL) {
                        posted = System.currentTimeMillis();
                        EventBus.getDefault().post(new EventMessage(3, fileBean));
                    }
                }
            } finally {
                in.close();
                out.close();
            }
            // Posted unconditionally so listeners see the final byte count even when the last
            // chunk fell inside the throttle window.
            EventBus.getDefault().post(new EventMessage(3, fileBean));
            EventBus.getDefault().post(new EventMessage(2, fileBean));
        } catch (Exception e) {
            LogUtils.errorWithTag("Exception", "download " + fileBean.getUrl() + ": " + e.getMessage());
        } finally {
            // The two-argument remove drops the entry only if it is still this FileBean, so a
            // newer download with the same id keeps running.
            running.remove(fileBean.getId(), fileBean);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
