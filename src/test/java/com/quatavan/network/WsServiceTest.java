package com.quatavan.network;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quatavan.Cloud;
import com.quatavan.Device;
import com.quatavan.common.QuatavanApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WsServiceTest {

    /**
     * Each WebSocket connect asks the cloud for the community state: a disabled community shuts
     * the gate and covers the screen, and after the cloud comes back with it enabled the device
     * reconnects and opens up again. A Password frame from the cloud is verified and opens the door.
     */
    @Test
    public void theCloudSwitchesTheGateAndOpensTheDoorOverTheWebSocket() throws Exception {
        Process again = null;
        try (Cloud cloud = new Cloud()) {
            cloud.reply("JlbControl.GetCommunityStateV2", "{\"result\":\"SUCCESS\",\"msg\":\"\",\"community\":{\"state\":false}}");
            cloud.reply("Community.VerifyPassword", Files.readString(new File("stubs/cloud/data/Community.VerifyPassword.json").toPath()));
            cloud.provision();
            Device.boot();
            assertTrue(cloud.await("WS connected /EntranceDevice/Ws?deviceId=QTV0000000000000000000001", 10));
            assertTrue(await(WsServiceTest::covered, 10));
            assertFalse(QuatavanApplication.getInstance().getCommunityState());

            // the cloud goes away and comes back on the same port: the device reconnects within 30 s
            cloud.reply("JlbControl.GetCommunityStateV2", "{\"result\":\"SUCCESS\",\"msg\":\"\",\"community\":{\"state\":true}}");
            cloud.close();
            again = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/cloud/CloudStandIn.java",
                    cloud.data.getPath(), String.valueOf(cloud.port)).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            assertTrue(await(() -> !covered(), 50));
            assertTrue(QuatavanApplication.getInstance().getCommunityState());

            post(cloud.url() + "/stand-in/ws", "{\"type\":\"Password\",\"data\":{\"password\":\"123456\"}}");
            assertTrue(await(() -> ShadowLog.getLogsForTag("Lztek").stream().anyMatch(l -> l.msg.equals("gpio 221 = 1")), 10));
        } finally {
            if (again != null) {
                again.destroy();
            }
        }
    }

    private static void post(String url, String body) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setDoOutput(true);
        http.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        assertTrue(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"sent\":1"));
    }

    /** Whether the disabled overlay covers the home screen. */
    private static boolean covered() {
        try {
            return Device.screen(null).contains("[overlay]");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean await(Supplier<Boolean> done, double seconds) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (!done.get() && System.currentTimeMillis() < end) {
            Device.run(0.2);
        }
        return done.get();
    }
}
