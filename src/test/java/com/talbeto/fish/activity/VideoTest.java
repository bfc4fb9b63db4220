/*
 * Checks that the GameCenter_Init message makes MainActivity put the three game_box videos in its
 * external luaframework folder and then ask Unity to play each one. Missing files come from the
 * server's video folder; files already there are kept as they are.
 */
package com.talbeto.fish.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.talbeto.fish.BoxTestBase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

public class VideoTest extends BoxTestBase {

    private static final String[] VIDEOS = {"game_box_3.mp4", "game_box_4.mp4", "game_box_5.mp4"};
    private static final byte[] INIT = "{\"_msg_name\":\"GameCenter_Init\"}".getBytes();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void missingVideosAreDownloadedThenUnityIsAskedToPlayThem() throws Exception {
        File served = folder.newFolder("video");
        for (String name : VIDEOS) {
            // Each file's content names it, so a mix-up between files fails the byte comparison.
            Files.write(new File(served, name).toPath(), ("video " + name).getBytes());
        }
        startServer("--videos", served.getPath());
        MainActivity activity = host.start();

        activity.UnityCallStringInfo(INIT);
        // Downloads take time, so the host is stepped for up to 15 s.
        assertTrue(host.waitFor(() -> unityGot("GameLotteryPlayVideo"), 15000));
        File local = activity.getExternalFilesDir("luaframework");
        for (String name : VIDEOS) {
            assertArrayEquals(("video " + name).getBytes(), Files.readAllBytes(new File(local, name).toPath()));
            assertTrue(unityGot("file://" + new File(local, name).getPath()));
        }
    }

    @Test
    public void videosAlreadyThereArePlayedAtOnce() throws Exception {
        // The served folder is empty, so the app can only play the local files written below.
        startServer("--videos", folder.newFolder("empty").getPath());
        MainActivity activity = host.start();
        File local = activity.getExternalFilesDir("luaframework");
        for (String name : VIDEOS) {
            Files.write(new File(local, name).toPath(), "kept".getBytes());
        }

        activity.UnityCallStringInfo(INIT);
        // One step is enough, since nothing has to be downloaded.
        host.step();
        assertTrue(unityGot("GameLotteryPlayVideo"));
        for (String name : VIDEOS) {
            assertArrayEquals("kept".getBytes(), Files.readAllBytes(new File(local, name).toPath()));
        }
    }
}
