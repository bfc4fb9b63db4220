/*
 * Drives MainActivity's update flow against a local game server that offers version 2 with a
 * generated APK. Most tests wait for the new-version dialog, press its positive button, and step
 * the host until the app starts an ACTION_VIEW install intent. The forced test checks the progress
 * bar, the downloaded bytes, the cleared old data and the stored flags; the unforced test checks
 * that the game and a notification come up instead. Two more tests post an event after the first
 * screen is gone and pause a download directly, recording event types through the subscriber
 * method.
 */
package com.talbeto.fish.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.talbeto.fish.BoxTestBase;
import com.talbeto.fish.GameUrls;
import com.talbeto.fish.R;
import com.talbeto.fish.data.EventMessage;
import com.talbeto.fish.data.FileBean;
import com.talbeto.fish.util.DownloadUtils;
import com.talbeto.fish.util.PreferenceHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class UpdateTest extends BoxTestBase {

    /**
     * Each test gets a fresh folder, so the served APK file can always be created under the same
     * name.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Copy-on-write, so a posting thread can add types while the test reads the list.
     */
    private final List<Integer> events = new CopyOnWriteArrayList<>();

    @Test
    public void forcedUpdateDownloadsCleansUpAndInstalls() throws Exception {
        // With --force, GameServer's login reply carries status 1 instead of 0.
        byte[] apk = serveApk(300000, "--force");
        MainActivity activity = host.start();
        // Old data placed under luaframework, so the test can show that the forced update deletes
        // it but keeps the external files directory itself.
        File oldData = new File(activity.getExternalFilesDir(null), "luaframework/game_box_3.mp4");
        oldData.getParentFile().mkdirs();
        Files.write(oldData.toPath(), new byte[]{1});

        AlertDialog dialog = updateDialog(activity);
        // A forced update's dialog can't be dismissed.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_progress).getVisibility());

        // The install intent must point at the downloaded file, whose bytes must equal the served
        // ones.
        Intent install = waitForInstall();
        File file = new File(GameUrls.storageDir + "box.apk");
        assertEquals(Uri.fromFile(file), install.getData());
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        assertEquals("100%", ((TextView) activity.findViewById(R.id.tv_progress)).getText().toString());
        assertTrue(ShadowToast.showedToast("box.apk已下载完成"));
        assertFalse(oldData.exists());
        assertTrue(activity.getExternalFilesDir(null).exists());
        // Each default is the opposite of the expected value, so these pass only if the app really
        // stored the value.
        assertEquals(false, PreferenceHelper.getInstance(activity).get("downloading", true));
        assertEquals(true, PreferenceHelper.getInstance(activity).get("firstIntoApp", false));
        // Nothing is sent to Unity on the forced path; the unforced path sends SetBarCodeCam.
        assertTrue(host.unityMessages.isEmpty());
    }

    @Test
    public void updateThatIsNotForcedOpensTheGameAndDownloadsInTheBackground() throws Exception {
        serveApk(300000);
        MainActivity activity = host.start();
        updateDialog(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();

        // A non-forced update opens the game at once, and the download runs in the background with
        // one notification.
        assertTrue(unityGot("SetBarCodeCam"));
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        waitForInstall();
        assertEquals(View.GONE, activity.findViewById(R.id.rl_progress).getVisibility());
    }

    @Test
    public void progressAfterTheScreenIsDestroyedLeavesItsBarAlone() throws Exception {
        serveApk(300000, "--force");
        MainActivity first = host.start();
        final AlertDialog dialog = updateDialog(first);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForInstall();
        TextView progress = first.findViewById(R.id.tv_progress);
        // The first screen's progress TextView is kept to check that later events leave it alone.
        host.stop();

        // the next screen's forced update dialog is up before its own progress is shown
        host.start();
        // Only a dialog other than the first screen's counts, so this waits for the second
        // screen's own dialog.
        assertTrue(host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog, 20000));
        FileBean fileBean = new FileBean(0, "box.apk", "", 2);
        fileBean.setFinished(1);
        EventBus.getDefault().post(new EventMessage(3, fileBean));
        // The old view must still show the 100% it reached before the screen was destroyed.
        assertEquals("100%", progress.getText().toString());
    }

    @Test
    public void pausedDownloadStopsBeforeTheFileIsWhole() throws Exception {
        // At 4,000,000 bytes, the pause lands before the whole file has arrived.
        byte[] apk = serveApk(4000000);
        EventBus.getDefault().register(this);
        Context context = RuntimeEnvironment.getApplication();
        FileBean fileBean = new FileBean(7, "paused.apk", "http://" + server.address() + "/apk/box.apk", 0);

        DownloadUtils.startDownload(context, fileBean);
        DownloadUtils.pauseDownload(context, fileBean);
        host.step();
        // The one-second wait lets a download that wasn't stopped finish, so a short file proves
        // the pause took effect.
        Thread.sleep(1000);
        // Unregistered before asserting, so this instance doesn't stay on the default bus after
        // the test.
        EventBus.getDefault().unregister(this);

        assertFalse(events.contains(2));
        assertTrue(new File(GameUrls.storageDir + "paused.apk").length() < apk.length);
    }

    @Subscribe
    public void onEvent(EventMessage message) {
        events.add(message.getType());
    }

    /** Serves an APK of that size as version 2, with these further server options. */
    private byte[] serveApk(int size, String... options) throws Exception {
        // The Random is seeded with the size, so the same size always gives the same bytes; for
        // example, serveApk(300000, "--force") passes --version 2 --apk path --force.
        byte[] apk = new byte[size];
        new Random(size).nextBytes(apk);
        // newFile fails if the name already exists, so this runs at most once per test.
        File file = folder.newFile("served.apk");
        Files.write(file.toPath(), apk);
        String[] all = new String[options.length + 4];
        System.arraycopy(new String[]{"--version", "2", "--apk", file.getPath()}, 0, all, 0, 4);
        System.arraycopy(options, 0, all, 4, options.length);
        startServer(all);
        return apk;
    }

    /**
     * Steps the host for up to 20 s until the latest dialog has the new-version title; checking
     * the title skips any other dialog that shows first.
     */
    private AlertDialog updateDialog(final MainActivity activity) throws InterruptedException {
        final String title = activity.getString(R.string.new_version);
        assertTrue(host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()), 20000));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Takes the first started ACTION_VIEW intent and requires the APK MIME type, which is also the
     * type GameServer serves the file with.
     */
    private Intent waitForInstall() throws InterruptedException {
        assertTrue(host.waitFor(() -> host.startedActivities.stream().anyMatch(intent -> Intent.ACTION_VIEW.equals(intent.getAction())), 20000));
        Intent install = host.startedActivities.stream().filter(intent -> Intent.ACTION_VIEW.equals(intent.getAction())).findFirst().orElse(null);
        assertNotNull(install);
        assertEquals("application/vnd.android.package-archive", install.getType());
        return install;
    }
}
