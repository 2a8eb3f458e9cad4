/*
 * Drives the settings API screen against a scripted Cloud in two passes. First it uses an admin
 * card with no technician, where save and unbind are disabled. Then technician 77 tests the API,
 * binds a community, binds an entrance and unbinds. A Cloud.reply entry with a "when" object
 * answers only requests whose fields match, so the partner list and the entrance bind depend on
 * what the app sends. openApiScreen, saveCommunity and bindEntrance each fill one part of the
 * screen and pass the tap to toast, so each step is checked by its toast and then by the stored
 * quatavan_conf values.
 */
package com.quatavan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Spinner;

import com.quatavan.Cloud;
import com.quatavan.Device;
import com.quatavan.common.AppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreferenceSetApiActivityTest {

    /**
     * Reads the app's quatavan_conf preferences, where the screen keeps the community code, the
     * API URL and the chosen entrance.
     */
    private static SharedPreferences conf() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("quatavan_conf", 0);
    }

    /** Settings as the technician's code opens them, then the API row. */
    private static void openApiScreen(String techId) {
        AppManager.startPreferenceActivity(RuntimeEnvironment.getApplication(), techId);
        // The pump lets the settings menu finish drawing before the API row is tapped, and the one
        // second after the tap gives the API screen time to load.
        Device.pump();
        Device.tap("linear_preference_set_api");
        Device.run(1);
    }

    /** Taps the button and waits for the toast it brings. */
    private static String toast(String button) {
        // Counting toasts before the tap makes the wait end on a new toast, not one left from an
        // earlier step. The loop gives up after 100 steps of 0.1 s, about 10 s, and then returns
        // the older latest toast, so the caller's assert fails when no message came.
        int shown = ShadowToast.shownToastCount();
        Device.tap(button);
        for (int i = 0; i < 100 && ShadowToast.shownToastCount() == shown; i++) {
            Device.run(0.1);
        }
        return ShadowToast.getTextOfLatestToast();
    }

    private static String saveCommunity(String code) {
        ((EditText) Device.view("edit_preference_set_community_code")).setText(code);
        return toast("btn_save_community_bind");
    }

    private static String bindEntrance(int location, int entrance) {
        ((Spinner) Device.view("spinner_preference_set_entrance_location")).setSelection(location);
        // Pumping after the location is picked lets the entrance spinner refill for that location
        // before an index is chosen in it.
        Device.pump();
        ((Spinner) Device.view("spinner_preference_set_entrance")).setSelection(entrance);
        return toast("btn_save_entrance_bind");
    }

    @Test
    public void aTechnicianBindsTheCommunityAndTheEntranceAndUnbinds() throws Exception {
        try (Cloud cloud = new Cloud()) {
            // Only a request with techId 77 gets the list C1 and C2, and the partner check behind
            // saveCommunity compares against it.
            cloud.reply("JlbControl.GetTechPartnerCommunityList", "[{\"when\":{\"techId\":\"77\"},\"data\":{\"result\":\"OK\","
                    + "\"communities\":[{\"code\":\"C1\"},{\"code\":\"C2\"}]}}]");
            cloud.reply("Community.Test", "{\"result\":\"OK\"}");
            cloud.reply("Community.AuthCommunityDevice", "{\"result\":\"OK\"}");
            cloud.reply("Community.GetDeviceAvailableEntrances", "{\"result\":\"OK\",\"entrances\":["
                    + "{\"entranceId\":\"E1\",\"name\":\"东门\",\"location\":1,\"isCurrent\":true},"
                    + "{\"entranceId\":\"E2\",\"name\":\"西门\",\"location\":1,\"isCurrent\":false},"
                    + "{\"entranceId\":\"E3\",\"name\":\"1栋\",\"location\":2,\"isCurrent\":false}]}");
            // The first entry answers only a bind of E2; any other entrance falls to the second
            // entry, FAIL, whose message the screen appends to its failure toast.
            cloud.reply("Community.BindEntrance", "[{\"when\":{\"entranceId\":\"E2\"},\"data\":{\"result\":\"OK\",\"message\":\"\"}},"
                    + "{\"data\":{\"result\":\"FAIL\",\"message\":\"入口已被占用\"}}]");
            cloud.reply("Community.UnBindCommunity", "{\"result\":\"SUCCESS\",\"msg\":\"\"}");
            cloud.provision();
            // The {code} in api_url_template is replaced by the saved community code, which is how
            // saving C2 later moves api_url to /C2/api.
            Device.prefs("quatavan_conf", "api_url=" + cloud.url() + "/C1/api", "api_url_template=" + cloud.url() + "/{code}/api");
            // offline_data holds 123 here so the test can see it reset to 0 when the community
            // changes.
            Device.prefs("offline_data", "key_check_time_v4:int=123");
            Device.boot();

            // without a technician (an admin card) the screen only shows the binding
            openApiScreen(null);
            // With a null technician both the save and the unbind buttons start disabled.
            assertFalse(Device.view("btn_save_community_bind").isEnabled());
            assertFalse(Device.view("btn_preference_unbind").isEnabled());
            Device.tap("linear_common_top_bar_left");
            Device.tap("linear_common_top_bar_left"); // the menu's back restarts the app
            assertTrue(Device.top() instanceof HomeV2Activity);

            openApiScreen("77");
            assertEquals("测试成功", toast("btn_preference_set_test"));
            // The test request goes exactly once to the /C1/api path taken from api_url.
            assertEquals(1, cloud.requests("/C1/api Community.Test").size());
            assertEquals("小区代码不能为空", saveCommunity(""));
            // C3 is not in technician 77's list, so the save is refused before any binding.
            assertEquals("当前合伙人无此小区，不允许保存", saveCommunity("C3"));
            assertEquals("保存成功", saveCommunity("C2"));
            // After the save the app fetches entrances and authorises the device on the new
            // /C2/api path. await waits up to 5 s for the first, and the half second after lets
            // the authorisation arrive.
            assertTrue(cloud.await("/C2/api Community.GetDeviceAvailableEntrances", 5));
            Device.run(0.5);
            assertEquals(1, cloud.requests("/C2/api Community.AuthCommunityDevice").size());
            assertEquals("C2", conf().getString("community_code", null));
            assertEquals(cloud.url() + "/C2/api", conf().getString("api_url", null));
            // the old community's data is cleared
            assertEquals(0, RuntimeEnvironment.getApplication().getSharedPreferences("offline_data", 0).getInt("key_check_time_v4", -1));

            // Location 1 holds E1 and E2. Index 0 of the entrance spinner gives the prompt toast,
            // index 1 picks E1, which the bind reply fails, and index 2 picks E2, which succeeds.
            assertEquals("请选择入口", bindEntrance(1, 0));
            assertEquals("保存失败, 入口已被占用", bindEntrance(1, 1));
            assertEquals("保存成功", bindEntrance(1, 2));
            // Id, location and name are stored under separate keys and here read E2, 1 and that
            // entrance's name.
            assertEquals("E2 1 西门", conf().getString("entrance_id", "") + " " + conf().getString("entrance_location", "")
                    + " " + conf().getString("entrance_name", ""));
            // After a successful bind the app is back on the settings menu.
            assertTrue(Device.top() instanceof PreferenceActivity);

            Device.tap("linear_preference_set_api");
            Device.tap("btn_preference_unbind");
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Waits up to 10 s (100 × 0.1 s) for the unbind to finish and open the setup screen.
            for (int i = 0; i < 100 && !(Device.top() instanceof CodeScanNewSetupActivity); i++) {
                Device.run(0.1);
            }
            assertEquals(1, cloud.requests("Community.UnBindCommunity").size());
            assertTrue(Device.top() instanceof CodeScanNewSetupActivity);
            // Joining both values checks that both are stored as empty strings, because a missing
            // key reads as null and would add the text "null".
            assertEquals("", conf().getString("community_code", null) + conf().getString("entrance_id", null));
        }
    }
}
