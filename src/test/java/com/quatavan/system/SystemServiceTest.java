/*
 * Boots a provisioned device against a Cloud that answers the server-time call, then runs three
 * network checks with Robolectric's ConnectivityManager shadow set to Ethernet, Wi-Fi and mobile
 * in turn. Results are read from two places: log messages under given tags, gathered by logs(),
 * and a counter raised by a receiver of the websocket reconnect broadcast. The counts are
 * cumulative across the checks, so the steps must run in this order.
 */
package com.quatavan.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quatavan.Cloud;
import com.quatavan.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SystemServiceTest {

    /**
     * Returns every message logged under the tag that contains the text, in log order; it sees
     * everything since the test began, not only the latest step.
     */
    private static List<String> logs(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).filter(m -> m.contains(text)).collect(Collectors.toList());
    }

    /**
     * Makes the shadowed ConnectivityManager report a connected active network of the given
     * ConnectivityManager type, which each following net check then finds.
     */
    private static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * SystemTimeService reads the server time 3 s after it starts and only logs the date command.
     * With every ping target failing (left blank here), a network check resets the board's Ethernet
     * on Ethernet, reassociates on Wi-Fi, and leaves a mobile network alone.
     */
    @Test
    public void theServerTimeIsReadAndAFailedPingResetsTheLink() throws Exception {
        // Set before boot so it is in place when the services start.
        System.setProperty("quatavan.ping.host", " ");
        try (Cloud cloud = new Cloud()) {
            cloud.reply("ServerTime/SynServerTime", "{\"result\":\"OK\",\"serverTime\":1797400000000}");
            cloud.provision();
            Device.boot();
            // A one-element array so the anonymous receiver can increment it; the receiver is on
            // the application context, not LocalBroadcastManager, so only global broadcasts are
            // counted.
            int[] reconnects = {0};
            RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    reconnects[0]++;
                }
            }, new IntentFilter("QUATAVAN_WS_RECONNECT_ACTION"));

            assertTrue(cloud.await("POST /ServerTime/SynServerTime", 10));
            Device.run(0.5);
            // SimpleDateFormat uses the JVM's default time zone, so the expected text is built
            // from the same server time in that zone.
            String date = "date " + new SimpleDateFormat("MMddHHmmyyyy.ss").format(new Date(1797400000000L));
            assertEquals(1, logs("SystemTimeService", date).size());

            network(ConnectivityManager.TYPE_ETHERNET);
            Device.broadcast(true, "QUATAVAN_NET_CHECK_ACTION");
            // 3.5 seconds of device time lets both Ethernet lines appear; they must be logged
            // disable first, then enable.
            Device.run(3.5);
            assertEquals(List.of("ethernet enabled: false", "ethernet enabled: true"), logs("Lztek", "ethernet"));
            assertEquals(1, reconnects[0]);

            network(ConnectivityManager.TYPE_WIFI);
            Device.broadcast(true, "QUATAVAN_NET_CHECK_ACTION");
            Device.run(0.5);
            assertEquals(1, logs("SystemService", "reassociateWifi").size());
            assertEquals(2, reconnects[0]);

            network(ConnectivityManager.TYPE_MOBILE);
            Device.broadcast(true, "QUATAVAN_NET_CHECK_ACTION");
            Device.run(0.5);
            // Three netType lines across the three checks, with reconnects still at 2 and no new
            // Ethernet lines, shows the mobile branch resets nothing.
            assertEquals(3, logs("SystemService", "netType").size());
            assertEquals(2, reconnects[0]);
            assertEquals(2, logs("Lztek", "ethernet").size());
        }
    }
}
