/*
 * Drives the phone page's keypad through three cases against scripted Cloud replies: no number, a
 * number VerifyPhone refuses, and one it accepts, which is dialled and opened. Observations come
 * from the on-screen text, the Cloud's request log, a local receiver of open-success broadcasts
 * that records the floors, and the helpers dialled() and relay(), which HomeV2HouseFragmentTest
 * also imports.
 */
package com.quatavan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lztek.toolkit.Lztek;
import com.quatavan.Cloud;
import com.quatavan.Device;
import com.quatavan.community.model.Floor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeV2PhoneFragmentTest {

    /** The numbers the VoIP SDK stand-in was asked to dial. */
    static List<String> dialled() {
        // Keeps log messages beginning with "dial " and returns the third space-separated word of
        // each, in log order.
        return ShadowLog.getLogsForTag("UCSCall").stream().filter(l -> l.msg.startsWith("dial "))
                .map(l -> l.msg.split(" ")[2]).collect(Collectors.toList());
    }

    /**
     * Reads GPIO 221 through a fresh Lztek handle; the tests take 1 as the door opened.
     */
    static int relay() {
        return Lztek.create(RuntimeEnvironment.getApplication()).getGpioValue(221);
    }

    /**
     * Taps one key per digit by id suffix, then the video call button.
     */
    private static void keyAndCall(String digits) {
        for (char c : digits.toCharArray()) {
            Device.tap("btn_fragment_home_call_num" + c);
        }
        Device.tap("btn_fragment_home_video_call");
    }

    @Test
    public void aNumberTheCommunityAcceptsIsCalledOverVoipAndOpensWhenTheResidentOpens() throws Exception {
        try (Cloud cloud = new Cloud()) {
            cloud.reply("JlbControl.GetClient", "{\"result\":\"SUCCESS\",\"client\":{\"token\":\"T1\"}}");
            cloud.reply("Community.VerifyPhone", "[{\"when\":{\"phone\":\"13800000001\"},"
                    + "\"data\":{\"result\":\"OK\",\"accountId\":10001,\"floors\":[\"3\",\"5\"]}},"
                    + "{\"data\":{\"result\":\"NO\",\"msg\":\"非本小区住户\"}}]");
            cloud.reply("JlbControl.GetAccountInfo", "{\"authId\":\"U1\",\"key\":\"K1\",\"directTransferCall\":false}");
            cloud.reply("JlbControl.QueryCallResult", "[{\"when\":{\"key\":\"K1\",\"calledId\":\"U1\"},\"data\":{\"result\":\"OK\"}}]");
            cloud.provision();
            Device.boot();
            List<String> opens = new ArrayList<>();
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The floors are reduced to their sorted floor values so server order does not
                    // matter; the server's 3 and 5 are expected as [03, 05].
                    Collection<Floor> floors = (Collection<Floor>) intent.getSerializableExtra("floors");
                    opens.add(floors.stream().map(Floor::getFloor).sorted().collect(Collectors.toList()).toString());
                }
            }, new IntentFilter("QUATAVAN_OPEN_AUTH__SUCCESS_ACTION"));
            assertTrue(cloud.await("JlbControl.GetClient", 10));
            Device.tap("linear_home_v2_phone");

            // no number: asked for one, nothing sent
            Device.tap("btn_fragment_home_video_call");
            assertTrue(Device.screen(null).contains("请输入手机号"));
            assertTrue(cloud.requests("VerifyPhone").isEmpty());

            // a number the community refuses: its message, and no call
            keyAndCall("13900000002");
            assertTrue(cloud.await("13900000002", 10));
            Device.run(1);
            assertTrue(Device.screen(null).contains("非本小区住户"));
            // No GetAccountInfo request shows the refused number stopped before call setup.
            assertTrue(cloud.requests("GetAccountInfo").isEmpty());

            // an accepted number (a 12th digit is dropped) is dialled; the resident's open opens with its floors
            Device.tap("btn_fragment_home_call_clear");
            // Twelve digits are keyed; dialled() must show only the first eleven.
            keyAndCall("138000000019");
            assertTrue(cloud.await("JlbControl.QueryCallResult", 10));
            // Up to four seconds of device time, until the open broadcast has arrived and relay()
            // reads 1.
            for (int i = 0; i < 40 && (opens.isEmpty() || relay() == 0); i++) {
                Device.run(0.1);
            }
            assertEquals(List.of("13800000001"), dialled());
            assertEquals(List.of("[03, 05]"), opens);
            assertEquals(1, relay());
        }
    }
}
