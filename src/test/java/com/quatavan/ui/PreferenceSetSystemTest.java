/*
 * Tests the system settings screen and the reboot schedule editor against one Cloud shared by the
 * class. The first test checks that a technician's auth types from
 * JlbControl.GetEntranceDeviceTechAuthTypes decide whether factory reset is offered, then switches
 * the watchdog on, reboots and resets. The second turns scheduled reboots on and builds a cron
 * expression in the editor. Board actions are checked through messages logged under the Lztek tag,
 * and the reset through the setup screen and the emptied community code.
 */
package com.quatavan.ui;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.quatavan.Cloud;
import com.quatavan.Device;
import com.quatavan.reboot.RebootManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 51-52: the system screen's watchdog, reboot and factory reset, and the reboot schedule editor. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreferenceSetSystemTest {

    /** One stand-in for the class: the app keeps its server address from its first start. */
    private static Cloud cloud;

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = new Cloud();
    }

    @AfterClass
    public static void stopCloud() {
        cloud.close();
    }

    /**
     * Looks for an exact message among the log entries tagged Lztek, which is where this test
     * finds the board's watchdog and reboot calls.
     */
    private static boolean boardLogged(String message) {
        return ShadowLog.getLogsForTag("Lztek").stream().anyMatch(log -> log.msg.equals(message));
    }

    @Test
    public void systemScreenSetsTheWatchdogRebootsAndResetsForAnAuthorisedTech() throws Exception {
        // T1 gets auth types 1 and 2; any other technician falls to the entry without "when" and
        // gets only 2.
        cloud.reply("JlbControl.GetEntranceDeviceTechAuthTypes", "[{\"when\":{\"techId\":\"T1\"},\"data\":{\"result\":\"OK\",\"authTypes\":[\"1\",\"2\"]}},"
                + "{\"data\":{\"result\":\"OK\",\"authTypes\":[\"2\"]}}]");
        cloud.reply("Community.UnBindCommunityAndPartner", "{\"result\":\"SUCCESS\",\"msg\":\"\"}");
        cloud.provision();
        Device.boot();
        // a tech without auth type 1 is not offered the factory reset
        Dialogs.open("linear_preference_set_system", "T2");
        // Waits for the auth-type request carrying T2's id; the 0.3 s after lets the screen apply
        // the answer.
        assertTrue(cloud.await("\"techId\":\"T2\"", 10));
        Device.run(0.3);
        assertEquals(View.GONE, Device.view("linear_preference_system_set_reset").getVisibility());
        Device.tap("linear_common_top_bar_left");

        Dialogs.open("linear_preference_set_system", "T1");
        assertTrue(cloud.await("\"techId\":\"T1\"", 10));
        Device.run(0.3);
        Device.tap("toggle_preference_set_system_watch_dog_enabled");
        Device.tap("linear_common_top_bar_right");
        // the watchdog service switches the board at its next 5 s tick
        for (int i = 0; i < 70 && !boardLogged("watchdog enabled"); i++) {
            Device.run(0.1);
        }
        // The loop above allows up to 7 s, long enough for one 5 s tick after the save.
        assertTrue(boardLogged("watchdog enabled"));
        Device.tap("linear_preference_reboot");
        Dialogs.press(BUTTON_POSITIVE);
        // The reboot confirmation reaches the board's soft reboot at once, without any wait.
        assertTrue(boardLogged("soft reboot"));

        Device.tap("linear_preference_system_set_reset");
        Dialogs.press(BUTTON_POSITIVE);
        // Reset unbinds community and partner on the server, after which the app opens setup with
        // an empty community code.
        assertTrue(cloud.await("Community.UnBindCommunityAndPartner", 10));
        Device.run(0.5);
        assertEquals(CodeScanNewSetupActivity.class, Device.top().getClass());
        assertEquals("", RuntimeEnvironment.getApplication().getSharedPreferences("quatavan_conf", Context.MODE_PRIVATE).getString("community_code", null));
    }

    @Test
    public void cronEditorSchedulesTheRebootTheSystemScreenSwitchedOn() throws Exception {
        cloud.provision();
        Device.boot();
        // Technician "0" is enough here because only the reboot schedule is exercised.
        Dialogs.open("linear_preference_set_system", "0");
        Device.tap("toggle_preference_set_system_reboot_cron_enabled");
        Device.tap("linear_common_top_bar_right");
        Device.tap("linear_preference_set_system_cron");
        // nothing picked: the editor asks for the months
        Device.tap("linear_common_top_bar_right");
        assertTrue(ShadowToast.showedToast("请选择月"));

        // All months and all days give the * fields; the fourth hour button and the seventh minute
        // button must give hour 3 and minute 30 in the saved 30 3 * * *.
        Device.tap("mouthsFullCheckBox");
        Device.tap("daysFullSelectCheckBox");
        ((ViewGroup) Device.view("linear_cron_hours_first_field")).getChildAt(3).performClick();
        ((ViewGroup) Device.view("linear_cron_minutes_first_field")).getChildAt(6).performClick();
        Device.tap("linear_common_top_bar_right");
        Device.run(0.5);
        assertTrue(ShadowToast.showedToast("设置成功"));
        // RebootManager reads the expression back from the file it was saved to.
        assertEquals("30 3 * * *", RebootManager.getInstance().bringCronExpressFromFile());
        // the reboot service has started the schedule
        assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("cron4j::scheduler")));
    }
}
