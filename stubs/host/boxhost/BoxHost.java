/*
 * Stand-in for the Android box that hosts the app (Robolectric plays it here) and for the Unity
 * game's side. It starts the stand-in game server on 127.0.0.1 and MainActivity against it; keeps
 * the main looper running in step with real time; runs each service the app starts and stops it
 * when the app stops it; plays an activity started for a result and hands its result back to
 * MainActivity; prints other started activities, the dialogs and the toasts shown. Each line typed
 * on standard input presses the dialog button of that label, or else goes to
 * MainActivity.UnityCallStringInfo once the game's view is up; each UnitySendMessage is printed. It
 * ends at the end of its input. Its arguments are the game server's options (see GameServer.start).
 */
package boxhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.talbeto.fish.GameUrls;
import com.talbeto.fish.R;
import com.talbeto.fish.activity.MainActivity;
import com.unity3d.player.UnityPlayer;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BoxHost {

    public ActivityController<MainActivity> main;
    /** what this host printed of the app's messages to Unity */
    public final List<String> unityMessages = new ArrayList<>();
    /** the activities the app started */
    public final List<Intent> startedActivities = new ArrayList<>();

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<ActivityController<? extends Activity>, Intent> forResult = new HashMap<>();
    private int startId;
    private int toastsShown;
    private AlertDialog dialogShown;
    private long clock = System.currentTimeMillis();

    public static void main(String[] args) {
        System.setProperty("boxhost.args", args.length > 0 && args[0] != null ? args[0] : "");
        Result result = new JUnitCore().run(BoxHost.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String options = System.getProperty("boxhost.args", "").trim();
        GameServer server = GameServer.start(options.isEmpty() ? new String[0] : options.split("\\s+"));
        GameUrls.server = server.address();
        GameUrls.videoHost = server.address();
        final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        final AtomicBoolean inputEnded = new AtomicBoolean();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.put(line);
                }
            } catch (Exception e) {
                System.out.println("host: input: " + e);
            }
            inputEnded.set(true);
        });
        reader.setDaemon(true);
        reader.start();
        start();
        // a line presses the dialog button of that name, or else goes to the game, which runs
        // once its view is in the layout
        ViewGroup unityLayout = main.get().findViewById(R.id.u3d_layout);
        while (!inputEnded.get() || !lines.isEmpty()) {
            String line = lines.peek();
            if (line != null && (press(line.trim()) || sendToApp(line, unityLayout))) {
                lines.remove();
            } else {
                Thread.sleep(20);
            }
            step();
        }
        System.out.println("host: end of input, stopping the app");
        stop();
        server.stop();
    }

    /** Presses the button of the dialog on screen that has that label; says whether it did. */
    private static boolean press(String label) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int which = DialogInterface.BUTTON_NEUTRAL; which <= DialogInterface.BUTTON_POSITIVE; which++) {
            Button button = dialog == null || !dialog.isShowing() ? null : dialog.getButton(which);
            if (button != null && button.getVisibility() == View.VISIBLE && label.equals(button.getText().toString())) {
                System.out.println("host: pressed " + label);
                button.performClick();
                return true;
            }
        }
        return false;
    }

    /** Sends the line from the game to the app, once the game's view is in the layout. */
    private boolean sendToApp(String line, ViewGroup unityLayout) throws UnsupportedEncodingException {
        if (unityLayout.getChildCount() == 0) {
            return false;
        }
        if (!line.trim().isEmpty()) {
            System.out.println("Unity -> app: " + line);
            main.get().UnityCallStringInfo(line.getBytes("UTF-8"));
        }
        return true;
    }

    /** Starts MainActivity as the launcher does. */
    public MainActivity start() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        step();
        return main.get();
    }

    /** Closes MainActivity as the box does when the app ends. */
    public void stop() {
        if (main != null) {
            main.pause().stop().destroy();
            step();
            main = null;
        }
    }

    /** One turn of the host: the clock, the services, the activities and what is printed. */
    public void step() {
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - clock)));
        clock = now;
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            ServiceController<? extends Service> service = services.get(intent.getComponent().getClassName());
            if (service == null) {
                service = Robolectric.buildService(BoxHost.<Service>componentClass(intent), intent).create();
                services.put(intent.getComponent().getClassName(), service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        for (Intent intent; (intent = app.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
        if (main != null) {
            ShadowActivity shadowMain = shadowOf(main.get());
            for (ShadowActivity.IntentForResult started; (started = shadowMain.getNextStartedActivityForResult()) != null; ) {
                System.out.println("host: activity started: " + started.intent);
                startedActivities.add(started.intent);
                if (started.requestCode >= 0) {
                    forResult.put(Robolectric.buildActivity(BoxHost.<Activity>componentClass(started.intent), started.intent).setup(), started.intent);
                }
            }
            for (Iterator<Map.Entry<ActivityController<? extends Activity>, Intent>> it = forResult.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<ActivityController<? extends Activity>, Intent> child = it.next();
                ShadowActivity shadowChild = shadowOf(child.getKey().get());
                if (child.getKey().get().isFinishing()) {
                    it.remove();
                    child.getKey().pause().stop().destroy();
                    shadowMain.receiveResult(child.getValue(), shadowChild.getResultCode(), shadowChild.getResultIntent());
                }
            }
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(UnityPlayer.TAG);
        for (ShadowLog.LogItem item : logs.subList(unityMessages.size(), logs.size())) {
            unityMessages.add(item.msg);
            System.out.println("app -> Unity: " + item.msg);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog != dialogShown && dialog.isShowing()) {
            dialogShown = dialog;
            StringBuilder text = new StringBuilder("host: dialog: ").append(shadowOf(dialog).getTitle());
            if (!TextUtils.isEmpty(shadowOf(dialog).getMessage())) {
                text.append(" / ").append(shadowOf(dialog).getMessage());
            }
            for (int which = DialogInterface.BUTTON_NEUTRAL; which <= DialogInterface.BUTTON_POSITIVE; which++) {
                Button button = dialog.getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    text.append(" [").append(button.getText()).append("]");
                }
            }
            System.out.println(text);
        }
        if (app.getShownToasts().size() > toastsShown) {
            toastsShown = app.getShownToasts().size();
            System.out.println("host: toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** Steps the host until the condition holds or the time runs out; says whether it holds. */
    public boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> componentClass(Intent intent) {
        try {
            return (Class<T>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
