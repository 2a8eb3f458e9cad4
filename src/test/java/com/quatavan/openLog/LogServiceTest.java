package com.quatavan.openLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quatavan.Cloud;
import com.quatavan.Device;
import com.quatavan.access.PasswordService;
import com.quatavan.db.DBService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LogServiceTest {

    @Test
    public void anOpenAndARefusalAreRecordedWithTheirPhotosAndUploadedThenRemoved() throws Exception {
        try (Cloud cloud = new Cloud()) {
            // The first case applies only when the request carries 123456; any other password
            // falls through to the second case and is refused.
            cloud.reply("Community.VerifyPassword", "[{\"when\":{\"password\":\"123456\"},\"data\":{\"result\":\"OK\"}},"
                    + "{\"data\":{\"result\":\"NO\"}}]");
            cloud.reply("Community.SaveSyncOpenRecordList", "{\"result\":\"OK\"}");
            cloud.reply("Community.SaveOpenImage", "{\"result\":\"OK\"}");
            cloud.provision();
            Device.boot();
            Device.run(11); // the camera service opens the preview 10 s after it starts
            // A still image is fed as the camera frame, so each attempt has a snapshot to record.
            Device.camera(new File("src/test/resources/faces/stranger.jpg"));

            for (String pin : new String[]{"123456", "654321"}) {
                Intent intent = new Intent("QUATAVAN_RECEIVE_PASSWORD_ACTION").putExtra(PasswordService.PASSWORD_KEY, pin);
                LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
                // Each PIN is awaited among the cloud's requests before the next one is sent, so
                // the two verifications do not overlap.
                assertTrue(cloud.await(pin, 10));
            }
            Device.run(1);
            // The open and the refusal are both kept as unuploaded logs; 20 is the most rows the
            // query returns.
            assertEquals(2, DBService.getInstance().listUnUploadOpenLogs(20).size());

            // every 20 s the records go up in one batch, and are removed once the server takes them
            assertTrue(cloud.await("Community.SaveSyncOpenRecordList", 40));
            String batch = cloud.requests("Community.SaveSyncOpenRecordList").get(0);
            assertTrue(batch, batch.contains("123456") && batch.contains("654321"));
            // One second lets the server's OK arrive and the rows be removed before the count is
            // checked.
            Device.run(1);
            assertEquals(0, DBService.getInstance().listUnUploadOpenLogs(20).size());

            // each open's snapshot goes up on the 40 s tick
            assertTrue(cloud.await("Community.SaveOpenImage", 45));
        }
    }
}
