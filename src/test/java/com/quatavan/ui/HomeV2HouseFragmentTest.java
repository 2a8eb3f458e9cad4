/*
 * Exercises the property and house call pages against scripted Cloud replies, in one boot whose
 * steps build on each other. Calls are observed through dialled(), the numbers logged as dialled,
 * and the door through relay(), both from HomeV2PhoneFragmentTest. The order is: a property
 * machine call, a property office call and its hang-up, a house call that moves to
 * MiniHouseVideoCallService when the page is left, and a DTMF tone in that call that drives
 * relay() to 1. Each dialled number is cumulative, so the final list covers all three calls.
 */
package com.quatavan.ui;

import static com.quatavan.ui.HomeV2PhoneFragmentTest.dialled;
import static com.quatavan.ui.HomeV2PhoneFragmentTest.relay;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.quatavan.Cloud;
import com.quatavan.Device;
import com.quatavan.R;
import com.quatavan.ui.call.MiniHouseVideoCallService;
import com.quatavan.yunzx.YzxConnectionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeV2HouseFragmentTest {

    /**
     * Runs the device in 0.1 s steps until the condition holds or 100 steps (10 s of device time)
     * pass; it never fails by itself, so the assertion after it does the checking.
     */
    private static void until(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Device.run(0.1);
        }
    }

    @Test
    public void propertyAndHouseCallsAreDialledAndAHouseCallLeftGoesOnAndOpensInTheSmallWindow() throws Exception {
        try (Cloud cloud = new Cloud()) {
            cloud.reply("JlbControl.GetClient", "{\"result\":\"SUCCESS\",\"client\":{\"token\":\"T1\"}}");
            cloud.reply("Community.GetPMachineAccount", "{\"PMData\":[{\"id\":\"M1\",\"name\":\"物业中心\",\"code\":\"PM1\",\"key\":\"KM\"}]}");
            cloud.reply("Community.CallProperty", "{\"authId\":\"P1\",\"phone\":\"13800000004\",\"accountId\":10004,\"key\":\"KP\"}");
            cloud.reply("Community.GetBuildings", "[{\"name\":\"1栋\",\"buildingId\":1}]");
            cloud.reply("Community.GetHouses", "[{\"name\":\"101\",\"houseId\":11,\"buildingId\":1}]");
            cloud.reply("Community.VerifyHouse", "[{\"when\":{\"houseId\":\"11\"},\"data\":{\"result\":\"OK\",\"phone\":\"13800000003\","
                    + "\"accountId\":10003,\"name\":\"张三\",\"floors\":[\"1\"]}}]");
            cloud.reply("JlbControl.GetAccountInfo", "{\"authId\":\"U3\",\"directTransferCall\":true}");
            cloud.provision();
            Device.boot();
            assertTrue(cloud.await("JlbControl.GetClient", 10));

            // the property page shows the server's property machines; a machine is called by its id and key
            // (it has no phone, so its VoIP leg fails at once)
            Device.tap("linear_home_v2_property");
            assertTrue(cloud.await("GetPMachineAccount", 10));
            // Waits until the machine list holds a view with id 0, the one clicked next.
            until(() -> Device.view("liner_btn_fragment_home_PMachineList").findViewById(0) != null);
            Device.view("liner_btn_fragment_home_PMachineList").findViewById(0).performClick();
            assertTrue(cloud.await("JlbControl.SaveCall", 10));
            assertTrue(cloud.requests("JlbControl.SaveCall").get(0).contains("\"calledId\":\"M1\""));
            assertTrue(cloud.requests("JlbControl.SaveCall").get(0).contains("\"key\":\"KM\""));

            // without machines the property office is looked up and dialled; its hang-up button ends the call
            cloud.reply("Community.GetPMachineAccount", "{\"PMData\":[]}");
            Device.tap("linear_home_v2_property");
            // A second GetPMachineAccount request shows the page reloaded after the reply was
            // replaced.
            until(() -> cloud.requests("GetPMachineAccount").size() == 2);
            Device.run(0.5);
            Device.tap("btn_fragment_call_property");
            until(() -> dialled().contains("13800000004"));
            Device.view("linear_video_fragment_home_property").findViewById(R.id.btn_layout_netease_video_stop).performClick();
            // The hang-up is confirmed by a request body carrying key KP with state 2.
            assertTrue(cloud.await("\"key\":\"KP\",\"state\":\"2\"", 10));

            // a house picked from the lists is verified and dialled
            Device.tap("linear_home_v2_house");
            assertTrue(cloud.await("Community.GetHouses", 10));
            until(() -> Device.top().findViewById(R.id.houser_lists_item_num_with1btn_1) != null);
            Device.tap("houser_lists_item_num_with1btn_1");
            Device.tap("btn_fragment_houser_call");
            until(() -> dialled().contains("13800000003"));

            // leaving the page mid-call hands the call to MiniHouseVideoCallService, which places it again
            Device.tap("linear_home_v2_home");
            // Four dial entries: the machine's empty number, the property office, the house, and
            // the house again after the handover.
            until(() -> dialled().size() == 4);
            assertNotNull(Device.service(MiniHouseVideoCallService.class));
            assertEquals(List.of("", "13800000004", "13800000003", "13800000003"), dialled());
            // The house was verified twice across the two placements of its call.
            assertEquals(2, cloud.requests("Community.VerifyHouse").size());

            // the resident keys the door code (DTMF 10) in the small window's call: it opens
            Device.service(YzxConnectionService.class).onDTMF(10);
            until(() -> relay() == 1);
            assertEquals(1, relay());
        }
    }
}
