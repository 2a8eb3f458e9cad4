package com.quatavan.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.quatavan.Cloud;
import com.quatavan.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LogcatServiceTest {

    /** Files in the folder, oldest first by the day they stand for. */
    private static void files(File folder, String prefix, String suffix, int count) throws Exception {
        folder.mkdirs();
        for (int i = 0; i < count; i++) {
            File f = new File(folder, prefix + (10 + i) + suffix);
            Files.write(f.toPath(), ("old " + i).getBytes());
            f.setLastModified(1700000000000L + i * 1000L);
        }
    }

    /**
     * At start the log service opens today's logcat file, zips an older day's log and keeps ten
     * archives (there is no logcat binary here, so the file stays empty). A crash on any thread is
     * written to crashLog, which keeps the ten newest, and handed on for upload.
     */
    @Test
    public void logsRollOverAtStartAndACrashIsWrittenDown() throws Exception {
        File ext = Environment.getExternalStorageDirectory();
        File catLog = new File(ext, "catLog");
        File crashLog = new File(ext, "crashLog");
        files(catLog, "logcat-2026-01-", ".zip", 10);
        files(catLog, "logcat-2026-02-", ".log", 1);
        files(crashLog, "crash-202601", ".log", 10);
        try (Cloud cloud = new Cloud()) {
            cloud.provision();
            Device.boot();
            Device.run(0.5);

            assertTrue(new File(catLog, "logcat-" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log").exists());
            assertFalse(new File(catLog, "logcat-2026-02-10.log").exists());
            assertTrue(new File(catLog, "logcat-2026-02-10.zip").exists());
            assertFalse(new File(catLog, "logcat-2026-01-10.zip").exists());
            assertEquals(10, catLog.list((d, n) -> n.endsWith(".zip")).length);

            Thread crash = new Thread(() -> {
                throw new IllegalStateException("b2 test crash");
            });
            crash.start();
            crash.join();
            assertEquals(10, crashLog.list().length);
            assertFalse(new File(crashLog, "crash-20260110.log").exists());
            File[] written = crashLog.listFiles((d, n) -> !n.startsWith("crash-202601"));
            assertEquals(1, written.length);
            assertTrue(new String(Files.readAllBytes(written[0].toPath())).contains("IllegalStateException: b2 test crash"));
            assertTrue(ShadowLog.getLogsForTag("CrashAppHandler").stream().anyMatch(l -> l.msg.contains(written[0].getAbsolutePath())));
        }
    }
}
