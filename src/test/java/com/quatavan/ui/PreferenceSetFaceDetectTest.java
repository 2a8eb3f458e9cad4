/*
 * Checks that the face recognition toggle turns on only when the device record from
 * JlbControl.GetEntranceDevice reports faceState 1. A save must post the face settings to
 * JlbControl.SyncDeviceSetting before they reach face_config and WfFaceHelper. The test rewrites
 * the cloud's reply between steps, so each toggle tap meets the faceState set just before it.
 */
package com.quatavan.ui;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ToggleButton;

import com.quatavan.Cloud;
import com.quatavan.Device;
import com.quatavan.face.WfFaceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Job 50: face recognition is switched on only while the server's faceState allows it; a save goes through the server to face_config. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreferenceSetFaceDetectTest {

    /**
     * Template for the device record; %d takes the faceState. In this test 1 lets face recognition
     * stay on and 2 makes the app refuse it.
     */
    private static final String DEVICE = "{\"result\":\"OK\",\"device\":{\"faceState\":%d,\"faceVersion\":\"v741\"}}";

    @Test
    public void faceIsEnabledOnlyWithTheServersFaceStateAndSavedThroughIt() throws Exception {
        try (Cloud cloud = new Cloud()) {
            cloud.reply("JlbControl.GetEntranceDevice", String.format(DEVICE, 1));
            cloud.reply("JlbControl.SyncDeviceSetting", "{\"result\":\"OK\",\"device\":{\"faceSetting\":{\"state\":1,\"threshold\":70}}}");
            cloud.provision();
            // face_config starts with state 1 and the same version, v741, that the server reports.
            Device.prefs("face_config", "state:int=1", "version=v741");
            Device.boot();
            // the face service's own authorisation check, 10 s after the start
            assertTrue(cloud.await("JlbControl.GetEntranceDevice", 15));
            Dialogs.open("linear_preference_set_face_detect", "T1");
            ToggleButton face = (ToggleButton) Device.view("toggle_preference_set_face_detect_enabled");

            cloud.reply("JlbControl.GetEntranceDevice", String.format(DEVICE, 2));
            // The toggle starts on, so the first tap turns it off and the second asks for it on
            // again. That starts the server check, which now sees faceState 2.
            Device.tap("toggle_preference_set_face_detect_enabled");
            Device.tap("toggle_preference_set_face_detect_enabled");
            // Waits up to 5 s for the refused check to switch the toggle back off.
            for (int i = 0; i < 50 && face.isChecked(); i++) {
                Device.run(0.1);
            }
            assertFalse(face.isChecked());
            assertTrue(ShadowToast.showedToast("请检查网络连接或设备授权信息"));

            cloud.reply("JlbControl.GetEntranceDevice", String.format(DEVICE, 1));
            // Counting the checks lets the wait end when this tap's request arrives rather than an
            // earlier one; the 0.3 s after gives the reply time to switch the toggle on.
            int checks = cloud.requests("JlbControl.GetEntranceDevice").size();
            Device.tap("toggle_preference_set_face_detect_enabled");
            for (int i = 0; i < 50 && cloud.requests("JlbControl.GetEntranceDevice").size() == checks; i++) {
                Device.run(0.1);
            }
            Device.run(0.3);
            assertTrue(face.isChecked());

            Device.tap("linear_preference_set_threshold");
            // 30 lies below the 55 to 100 range and is refused with a toast; the 70 typed next is
            // accepted.
            Device.typeDialog("30");
            Dialogs.press(BUTTON_POSITIVE);
            assertTrue(ShadowToast.showedToast("阈值须在55到100之间"));
            Device.typeDialog("70");
            Dialogs.press(BUTTON_POSITIVE);
            Device.tap("linear_common_top_bar_right");
            assertTrue(cloud.await("JlbControl.SyncDeviceSetting", 10));
            // The posted body carries state 1 and threshold 70, with the other three face switches
            // sent as 0.
            assertTrue(cloud.requests("JlbControl.SyncDeviceSetting").get(0).contains("\"face\":{\"state\":1,\"faceDetectState\":0,\"simpleSpoofingState\":0,\"maskState\":0,\"threshold\":70}"));
            // Waits up to 5 s for the sync-done toast before the saved state and threshold are
            // read back.
            for (int i = 0; i < 50 && !ShadowToast.showedToast("人脸配置已同步"); i++) {
                Device.run(0.1);
            }
            SharedPreferences config = RuntimeEnvironment.getApplication().getSharedPreferences("face_config", Context.MODE_PRIVATE);
            assertEquals(1, config.getInt("state", 0));
            assertEquals(70, WfFaceHelper.getInstance().getThreshold());
        }
    }
}
