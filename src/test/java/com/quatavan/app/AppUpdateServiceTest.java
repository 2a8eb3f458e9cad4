/*
 * Runs a provisioned device through its first minute and checks two timed jobs: the update and the
 * reboot schedule. The stub offers version 2.0, serves its file from the stub's data folder and
 * gives the MD5 of those bytes. The test waits for the download request, then polls the log for
 * the install command. It compares the downloaded file with the served bytes and counts
 * upgrade-check broadcasts with a receiver, expecting one. It also expects no guard-app version
 * request and a soft-reboot log line from the every-minute schedule.
 */
package com.quatavan.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.quatavan.utils.CryptoUtil;

import com.quatavan.Cloud;
import com.quatavan.Device;
import com.quatavan.common.PreferenceSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppUpdateServiceTest {

    /**
     * Searches every message logged so far under that tag, so a line written before the call still
     * counts.
     */
    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    /**
     * The first minute after start: the update check finds a new version, downloads it, checks its
     * MD5 and hands it to the silent install, and says so; the guard app stays off. The reboot
     * schedule (reboot/RebootService) is checked in the same minute, as cron4j fires only on a
     * minute: set to every minute, it has rebooted the board.
     */
    @Test
    public void aMinuteAfterStartTheNewVersionIsInstalledAndTheScheduledRebootHasRun() throws Exception {
        try (Cloud cloud = new Cloud()) {
            // These bytes are what the download must reproduce; the test compares them with the
            // file the app saves.
            byte[] apk = "quatavan 2.0".getBytes(StandardCharsets.UTF_8);
            new File(cloud.data, "files").mkdirs();
            Files.write(new File(cloud.data, "files/app-2.0.apk").toPath(), apk);
            // The md5 is taken over the same text as the file's bytes, so the check the app makes
            // after the download can pass.
            cloud.reply("Community.GetNewVersion", "{\"result\":\"OK\",\"version\":\"2.0\",\"url\":\"http://{host}/files/app-2.0.apk\","
                    + "\"md5\":\"" + CryptoUtil.md5Code("quatavan 2.0").toLowerCase() + "\",\"fileName\":\"app-2.0.apk\"}");
            cloud.provision();
            // Turns the reboot schedule on; the next line sets every field to "*", so it fires on
            // the first minute boundary inside the 70 s waited below.
            Device.prefs("reboot_state", "state:bool=true");
            Device.prefs("reboot", "months=*", "days=*", "hours=*", "minutes=*");
            // A one-element array lets the anonymous receiver increment a count that the test
            // reads afterwards.
            int[] checks = {0};
            RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    checks[0]++;
                }
            }, new IntentFilter("QUATAVAN_APP_UPGRADE_CHECK_ACTION"));
            Device.boot();

            // Up to 70 s, long enough to reach the first minute boundary after boot.
            assertTrue(cloud.await("GET /files/app-2.0.apk", 70));
            // The install is logged after the download, so this polls up to 5 s more for the "pm
            // install -r" line.
            for (int i = 0; i < 50 && !logged("PackageUtils", "pm install -r"); i++) {
                Device.run(0.1);
            }
            File[] downloaded = new File(PreferenceSettings.DOWN_LOAD_PATH).listFiles();
            // Exactly one file in the download folder; its name is whatever the app chose, so the
            // path is read from the listing.
            assertEquals(1, downloaded.length);
            assertArrayEquals(apk, Files.readAllBytes(downloaded[0].toPath()));
            assertTrue(logged("PackageUtils", "pm install -r " + downloaded[0].getAbsolutePath()));
            // Exactly one upgrade-check broadcast in that minute.
            assertEquals(1, checks[0]);
            assertTrue(cloud.requests("GetGuardAppVersion").isEmpty());
            assertTrue(logged("Lztek", "soft reboot"));
        }
    }
}
