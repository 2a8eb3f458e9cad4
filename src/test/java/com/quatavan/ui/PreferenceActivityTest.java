/*
 * Walks the technician settings menu in one boot: each menu row and back, the version row's update
 * check through a failing and a passing MD5, the top bar's jump to Android's home, the device
 * check screen, and the offline data screen with its clear buttons. The helpers read view text by
 * id, poll device time, press buttons of the latest AlertDialog, and collect PackageUtils log
 * messages as the install commands issued. The Cloud serves the update file from its data folder
 * and its replies are swapped between steps, so the steps depend on their order.
 */
package com.quatavan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.quatavan.Cloud;
import com.quatavan.Device;
import com.quatavan.app.AppService;
import com.quatavan.common.AppManager;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.db.DBService;
import com.quatavan.db.OfflineManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import cn.quatavan.utils.CryptoUtil;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreferenceActivityTest {

    /**
     * Casts the view found by id name to TextView; an id of another view type throws
     * ClassCastException.
     */
    private static String text(String id) {
        return ((TextView) Device.view(id)).getText().toString();
    }

    /**
     * Polls in 0.1 s steps for up to 100 steps and never fails by itself.
     */
    private static void until(BooleanSupplier done) {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Device.run(0.1);
        }
    }

    /**
     * Clicks the given button of the most recent AlertDialog and gives the device 0.3 s to act on
     * it.
     */
    private static void confirm(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Device.run(0.3);
    }

    /**
     * Every message under PackageUtils counts as one install command.
     */
    private static List<String> installs() {
        return ShadowLog.getLogsForTag("PackageUtils").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void theMenuLeadsToItsScreensUpdatesChecksTheDeviceAndClearsOfflineData() throws Exception {
        try (Cloud cloud = new Cloud()) {
            cloud.reply("Community.GetNewVersion", "{\"result\":\"OK\",\"version\":\"1.0\"}");
            // The file's bytes are kept so their MD5 can be computed for the passing reply.
            byte[] apk = "a new build".getBytes();
            new File(cloud.data, "files").mkdirs();
            Files.write(new File(cloud.data, "files/app.apk").toPath(), apk);
            cloud.provision();
            Device.boot();
            AppManager.startPreferenceActivity(RuntimeEnvironment.getApplication()); // as an admin card opens it
            Device.pump();

            // each row opens its screen, whose top bar goes back
            String[][] rows = {{"set_api", "PreferenceSetApiActivity"}, {"set_switch", "PreferenceSetSwitchActivity"},
                    {"set_door", "PreferenceSetDoorActivity"}, {"set_screen_saver", "PreferenceSetScreenSaverActivity"},
                    {"set_temperature", "PreferenceSetTemperatureActivity"}, {"set_elevator", "PreferenceSetElevatorActivity"},
                    {"set_volume", "PreferenceSetVolumeActivity"}, {"set_face_detect", "PreferenceSetFaceDetectActivity"},
                    {"set_offline", "PreferenceSetOfflineActivity"}, {"set_system", "PreferenceSetSystemActivity"},
                    {"set_check", "PreferenceCheckDeviceActivity"}};
            // For each pair, the row tap must bring up the named activity and the top bar's left
            // button must return to PreferenceActivity before the next row.
            for (String[] row : rows) {
                Device.tap("linear_preference_" + row[0]);
                assertEquals(row[1], Device.top().getClass().getSimpleName());
                Device.tap("linear_common_top_bar_left");
                assertTrue(Device.top() instanceof PreferenceActivity);
            }

            // the version row: the same version, then a new one whose download fails its MD5, then one that passes
            Device.tap("linear_preference_version");
            until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            // GetNewVersion answers 1.0, the same version the check screen later shows, so no
            // download follows.
            assertEquals("当前版本已是最新版本！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            cloud.reply("Community.GetNewVersion", "{\"result\":\"OK\",\"version\":\"1.1\",\"apiUrl\":\"http://{host}/app/version\",\"fileName\":\"app.apk\"}");
            // This md5 does not match the served file, so the download is made but nothing is
            // installed.
            cloud.reply("app/version", "{\"data\":{\"result\":\"OK\",\"url\":\"http://{host}/files/app.apk\",\"md5\":\"0123456789abcdef0123456789abcdef\"}}");
            Device.tap("linear_preference_version");
            assertTrue(cloud.await("GET /files/app.apk", 10));
            Device.run(1);
            assertEquals(List.of(), installs());
            // The reply now carries the lowercase MD5 of the same bytes, computed with the app's
            // CryptoUtil.
            cloud.reply("app/version", "{\"data\":{\"result\":\"OK\",\"url\":\"http://{host}/files/app.apk\",\"md5\":\"" + CryptoUtil.md5Code(new String(apk)).toLowerCase() + "\"}}");
            Device.tap("linear_preference_version");
            until(() -> !installs().isEmpty());
            // Two downloads in total, one per new-version attempt, but only one install.
            assertEquals(2, cloud.requests("GET /files/app.apk").size());
            assertEquals(1, installs().size());
            // The install must be pm install -r on a digits-prefixed app.apk under
            // Download/jlb/apk; the message itself is the failure text.
            assertTrue(installs().get(0), installs().get(0).matches("pm install -r .*/Download/jlb/apk/\\d+-app\\.apk .*"));

            // top right: Android's home, and the kiosk leaves it alone for a while
            Device.view("linear_common_top_bar_right").performClick();
            Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
            // Idling the main looper lets queued work run before the admin-operation flag is
            // checked.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertTrue(AppService.getInstance().doesAdminOperation());

            // the device check: its values, and pings to this machine
            Device.tap("linear_preference_set_check");
            assertEquals("QTV0000000000000000000001", text("view_preference_device_device_id"));
            // The ping results fill in later than the fixed values, so the test waits for one of
            // them first.
            until(() -> !text("view_preference_device_net_ping_QuatavanControlUrl").isEmpty());
            assertEquals("1.0", text("view_preference_device_app_version"));
            assertTrue(text("view_preference_device_net_ping_baidu_title").endsWith(" : 127.0.0.1"));
            for (String ping : new String[]{"baidu", "QuatavanApiUrl", "QuatavanControlUrl"}) {
                assertTrue(text("view_preference_device_net_ping_" + ping), text("view_preference_device_net_ping_" + ping).contains("PING 127.0.0.1"));
            }
            Device.tap("linear_common_top_bar_left");

            // offline data: counts, then its clear buttons (a cancelled clear keeps the records)
            OfflineManager.getInstance().saveHouse(11L, 0, 3, OfflineManager.HOUSE_STATE_ENABLED, (int) (System.currentTimeMillis() / 1000));
            DBService.getInstance().insertOpenLog("o1", "QTV0000000000000000000001", new Date(), 1, "", "", 1);
            new File(QuatavanApplication.getInstance().getImageSaveDir(), "o1.jpg").createNewFile();
            // Stores a check time in seconds; the screen must show its date in the first ten
            // characters of the check time text.
            Device.prefs("offline_data", "key_check_time_v4:int=1700049600");
            Device.tap("linear_preference_set_offline");
            Supplier<String> counts = () -> text("text_preference_set_offline_house_count") + " " + text("text_set_offline_open_record_un_upload_count")
                    + " " + text("text_set_offline_open_record_un_upload_image_count") + " " + text("text_preference_set_offline_check_time").substring(0, 10);
            // counts joins the three counts and that date part with spaces.
            until(() -> counts.get().equals("1 1 1 2023-11-15"));
            assertEquals("1 1 1 2023-11-15", counts.get());
            Device.tap("btn_preference_set_offline_clear_open_record");
            // Cancelling the clear must keep the one unuploaded log.
            confirm(AlertDialog.BUTTON_NEGATIVE);
            assertEquals(1, DBService.getInstance().countUnUploadLogs());
            Device.tap("btn_preference_set_offline_clear_open_record");
            confirm(AlertDialog.BUTTON_POSITIVE);
            // After the confirmed clear, logs, images and the on-screen count are all zero.
            until(() -> text("text_set_offline_open_record_un_upload_count").equals("0"));
            assertEquals("0 0 0", DBService.getInstance().countUnUploadLogs() + " " + QuatavanApplication.getInstance().getImageCount()
                    + " " + text("text_set_offline_open_record_un_upload_count"));
            Device.tap("btn_preference_set_offline_clear");
            // The full clear resets key_check_time_v4 to 0, and the house count and check time
            // text change to what the next assertion names.
            confirm(AlertDialog.BUTTON_POSITIVE);
            assertEquals(0, RuntimeEnvironment.getApplication().getSharedPreferences("offline_data", 0).getInt("key_check_time_v4", -1));
            assertEquals("0 未更新", text("text_preference_set_offline_house_count") + " " + text("text_preference_set_offline_check_time"));
        }
    }
}
