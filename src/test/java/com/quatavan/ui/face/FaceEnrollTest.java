package com.quatavan.ui.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quatavan.Cloud;
import com.quatavan.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceEnrollTest {

    /** The camera sees the picture, a frame every half second, until the screen shows the text (if one is given). */
    private static boolean look(String face, double seconds, String text) throws Exception {
        for (int i = 0; i < seconds * 2; i++) {
            Device.camera(new File("src/test/resources/faces/" + face + ".jpg"));
            Device.run(0.5);
            if (text != null && Device.screen(null).contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void waveCodeOpensEnrolmentWhereAGlassesPhotoIsRefusedAndAPlainOneEnrols() throws Exception {
        try (Cloud cloud = new Cloud()) {
            cloud.reply("Community.VerifyWavePassword", "{\"result\":\"OK\",\"purposeType\":2,\"extra\":"
                    + "{\"extraAccountId\":\"10001\",\"extraAccountName\":\"张三\",\"extraFaceCode\":\"F10001\"}}");
            cloud.reply("JlbControl.CreateFaceRecord", "{\"result\":\"OK\",\"record\":{\"recordId\":\"R1\"}}");
            cloud.reply("JlbControl.UploadUserFaceRecordImage", "{\"result\":\"NO\",\"message\":\"请摘下眼镜\"}");
            cloud.reply("JlbControl.GetUserFaceRecordEnrollStatus", "{\"result\":\"OK\",\"enrollStatus\":{\"status\":\"1\"}}");
            cloud.provision();
            Device.prefs("face_config", "state:int=1", "androidFaceDetectState:int=1");
            Device.boot();
            look("flat", 11, null);

            // the enrolment code opens the member's confirmation, then the frontal step
            Device.broadcast(false, "QUATAVAN_RECEIVE_WAVE_CODE", "code=12345678");
            assertTrue(look("flat", 3, "member_confirm_username: 张三"));
            assertTrue(look("flat", 10, "请正对摄像头"));

            // a picture with glasses passes the engine, is uploaded as the front face and refused by the server
            assertTrue(look("glasses", 10, "enroll_valid_state: 请摘下眼镜"));
            assertEquals(0, cloud.requests("GetUserFaceRecordEnrollStatus").size());

            // without glasses it is taken, the record reports enrolled and the screens close
            cloud.reply("JlbControl.UploadUserFaceRecordImage", "{\"result\":\"OK\"}");
            assertTrue(look("member", 20, "首页"));
            assertTrue(cloud.requests("UploadUserFaceRecordImage").get(0).contains("\"recordId\":\"R1\",\"type\":\"2\""));
            assertTrue(cloud.requests("GetUserFaceRecordEnrollStatus").get(0).contains("\"recordId\":\"R1\""));
        }
    }
}
