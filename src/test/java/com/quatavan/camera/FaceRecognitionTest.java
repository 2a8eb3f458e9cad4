/*
 * Checks face unlocking from camera frames to the open record. JPEG frames from test resources are
 * fed to the camera. Open results arrive as local broadcasts and collect in results, which await
 * polls, and open records are looked up in the database by message and time. The test covers an
 * enrolled face that the server confirms, a stranger recorded as unknown with a picture after over
 * 5 s in view, a flat frame that triggers nothing, and the enrolled face again when the server
 * returns null identity fields.
 */
package com.quatavan.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.lztek.toolkit.Lztek;
import com.quatavan.Cloud;
import com.quatavan.Device;
import com.quatavan.access.UserFaceStore;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.community.model.OpenLog;
import com.quatavan.db.DBService;
import com.quatavan.face.WfFaceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceRecognitionTest {

    /**
     * Filled by the local-broadcast receiver registered in the test; await and the asserts read
     * it.
     */
    private final List<OpenLog> results = new ArrayList<>();

    private static void frame(String face) throws Exception {
        Device.camera(new File("src/test/resources/faces/" + face + ".jpg"));
    }

    /**
     * Runs up to seconds × 10 steps of 0.1 s, stopping once a result arrives; await(3) runs at
     * most 30 steps.
     */
    private void await(double seconds) {
        for (int i = 0; i < seconds * 10 && results.isEmpty(); i++) {
            Device.run(0.1);
        }
    }

    /** The open record written for this boot with that message, or null. */
    private static JsonObject record(String message, long since) {
        // Scans up to 100000 records not yet uploaded; the time bound drops rows with the same
        // message from before this test started.
        for (JsonObject row : DBService.getInstance().listUnUploadOpenLogs(100000)) {
            if (row.get("message").getAsString().equals(message) && row.get("openTime").getAsLong() >= since) {
                return row;
            }
        }
        return null;
    }

    @Test
    public void enrolledFaceOpensOthersAreUnknownFlatFindsNothing() throws Exception {
        // Taken before the stub opens, so every record this test causes has an openTime at or
        // after it.
        long start = System.currentTimeMillis();
        try (Cloud cloud = new Cloud()) {
            // Only face code F10001 has a rule, returning account 10001 and a name.
            cloud.reply("Community.VerifyFaceCodeAttendance", "[{\"when\":{\"faceCode\":\"F10001\"},"
                    + "\"data\":{\"result\":\"OK\",\"accountId\":10001,\"identityName\":\"张三\"}}]");
            cloud.provision();
            // Sets both face preferences before boot, when the app reads its settings.
            Device.prefs("face_config", "state:int=1", "androidFaceDetectState:int=1");
            Device.boot();
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    results.add((OpenLog) intent.getSerializableExtra("openLog"));
                }
            }, new IntentFilter() {{
                addAction("QUATAVAN_OPEN_AUTH__SUCCESS_ACTION");
                addAction("QUATAVAN_OPEN_AUTH__FAILURE_ACTION");
            }});
            // the member is enrolled as the offline face sync does it, with detection paused
            UserFaceStore.getInstance().getDetectState().set2Stop();
            // Enrolment must succeed, or the member frames below could not match.
            assertTrue(WfFaceHelper.getInstance().registerUser("F10001", new File("src/test/resources/faces/member.jpg").getPath()));
            UserFaceStore.getInstance().getDetectState().set2Detecting();
            Device.run(11);

            // the enrolled member: the server confirms the face code, the relay opens with the name
            for (int i = 0; i < 3 && results.isEmpty(); i++) {
                // Up to three frames, each followed by up to 3 s of waiting, stopping once a
                // result arrives.
                frame("member");
                await(3);
            }
            // Half a second more, so a second broadcast would show in the count of one.
            Device.run(0.5);
            assertEquals(1, results.size());
            assertEquals("张三", results.get(0).getExtraJson().get("identityName").getAsString());
            // GPIO 221 reads 1 after the open.
            assertEquals(1, Lztek.create(RuntimeEnvironment.getApplication()).getGpioValue(221));
            assertNotNull(record("人脸开门: 识别人脸 F10001 开门", start));

            // another person opens nothing; after over 5 s in view it is recorded as unknown, with a frame
            results.clear();
            // Two frames 1 s apart keep the stranger in view about 2 s, under the 5 s, so nothing
            // is reported yet.
            for (int i = 0; i < 2; i++) {
                frame("stranger");
                Device.run(1);
            }
            assertTrue(results.isEmpty());
            // Keeps the stranger in view up to 10 s more, until the unknown result arrives.
            for (int i = 0; i < 10 && results.isEmpty(); i++) {
                frame("stranger");
                await(1);
            }
            assertEquals("人脸开门: 未知", results.get(0).getMessage());
            // Time for the record and its picture to be written before they are read.
            Device.run(0.5);
            JsonObject unknown = record("人脸开门: 未知", start);
            // The picture is named by the record's openId plus ".JPG"; ImageIO.read gives null for
            // a file it cannot decode, so the assert checks that a readable image exists.
            File picture = new File(QuatavanApplication.getInstance().getImageSaveDir(), unknown.get("openId").getAsString() + ".JPG");
            assertNotNull(ImageIO.read(picture));

            // a flat frame holds no face: nothing opens, nothing is recorded, nothing is asked of the server
            results.clear();
            // Eight seconds of flat frames, longer than the stranger needed to be reported.
            for (int i = 0; i < 8; i++) {
                frame("flat");
                Device.run(1);
            }
            assertTrue(results.isEmpty());
            // Still only the one face-code request from the member; neither the stranger nor the
            // flat frames reached the server.
            assertEquals(1, cloud.requests("VerifyFaceCodeAttendance").size());

            // a member without identity data, for whom the server sends the name and ID card as null, opens too
            cloud.reply("Community.VerifyFaceCodeAttendance", "[{\"when\":{\"faceCode\":\"F10001\"},"
                    + "\"data\":{\"result\":\"OK\",\"accountId\":10001,\"identityName\":null,\"identityIdCard\":null}}]");
            for (int i = 0; i < 3 && results.isEmpty(); i++) {
                frame("member");
                await(3);
            }
            // The message still names face code F10001, as in the first open.
            assertEquals("人脸开门: 识别人脸 F10001 开门", results.get(0).getMessage());
        }
    }
}
