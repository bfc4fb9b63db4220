/*
 * Checks three helpers against Robolectric's application. uninstallPackage starts an ACTION_DELETE
 * intent with a package: URI, getInstalledApps lists user packages with their label and version
 * but leaves out FLAG_SYSTEM ones, and LogUtils.error writes a timestamped line to a log file
 * named after today's date.
 */
package com.talbeto.fish.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.talbeto.fish.data.AppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DeviceAndLogTest {

    /**
     * Set for each test, since JUnit creates a new instance per test method.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void uninstallPackageStartsTheDeleteIntent() {
        DeviceUtils.uninstallPackage(app, "some.package");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, intent.getAction());
        assertEquals(Uri.parse("package:some.package"), intent.getData());
    }

    @Test
    public void installedAppsListsUserAppsOnly() {
        shadowOf(app.getPackageManager()).installPackage(packageInfo("com.example.game", 0));
        // These two packages differ only in FLAG_SYSTEM.
        shadowOf(app.getPackageManager()).installPackage(packageInfo("com.example.system", ApplicationInfo.FLAG_SYSTEM));

        List<AppInfo> apps = DeviceUtils.getInstalledApps(app);
        AppInfo game = apps.stream().filter(info -> info.getPackageName().equals("com.example.game")).findFirst().get();
        // The label comes from nonLocalizedLabel, set by packageInfo below.
        assertEquals("com.example.game label", game.getAppName());
        assertEquals("2.1", game.getVersionName());
        assertEquals(21, game.getVersionCode());
        assertTrue(apps.stream().noneMatch(info -> info.getPackageName().equals("com.example.system")));
    }

    @Test
    public void logLinesGoToTodaysFile() throws Exception {
        LogUtils.error("a line to keep");
        // Named yyyy-MM-dd with Locale.US so the digits are ASCII; a date change between writing
        // and reading would point to another file.
        File file = new File(app.getFilesDir(), "Logs/" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + ".log");
        String log = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // (?s) lets .* cover earlier lines, so only the last line must match: timestamp, "e", the
        // LogUtils tag, the text and a newline. The log is the failure message.
        assertTrue(log, log.matches("(?s).*\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d e LogUtils a line to keep\n"));
    }

    /**
     * Every package built here has versionName 2.1, versionCode 21 and a label of name plus "
     * label".
     */
    private static PackageInfo packageInfo(String name, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionName = "2.1";
        info.versionCode = 21;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.flags = flags;
        info.applicationInfo.nonLocalizedLabel = name + " label";
        return info;
    }
}
