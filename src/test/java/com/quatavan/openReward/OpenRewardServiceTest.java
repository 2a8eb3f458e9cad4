/*
 * Covers the open reward flow through local broadcasts. Options are fetched at start, open counts
 * are stored and then uploaded, and draws play a sound, show a red packet window and upload a join
 * record. A receiver registered after the options arrive collects the sound types played. The
 * count upload is forced by running the service's private timer task through reflection rather
 * than waiting ten minutes. Each broadcast is followed by Device.pump, so receivers have handled
 * it before the next step.
 */
package com.quatavan.openReward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quatavan.Cloud;
import com.quatavan.Device;
import com.quatavan.R;
import com.quatavan.community.model.OpenLog;
import com.quatavan.db.DBService;
import com.quatavan.support.OpenResult;
import com.quatavan.support.OpenType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OpenRewardServiceTest {

    /**
     * The campaign's options come from the ads server at start; opens are counted and the counts
     * uploaded; a resident's open wins the draw (a packet every open) and its record is uploaded,
     * while an open without an account only gets the welcome sound.
     */
    @Test
    public void opensAreCountedAndDrawnForTheReward() throws Exception {
        try (Cloud cloud = new Cloud()) {
            // Epoch seconds one hour from now, used both as the campaign's expiry and as the
            // order's end time, so neither lapses during the test.
            long end = System.currentTimeMillis() / 1000 + 3600;
            // The single order O1 allows release every 1 unit with a device limit of 5 and runs
            // from 0 to the end time; its id is what the join record must name later.
            cloud.reply("OpenReward/getJoinOptions", "{\"result\":\"OK\",\"openRewardOptions\":{\"communityCode\":\"C1\","
                    + "\"hasReward\":true,\"availableOpenType\":\"3,8\",\"expiredTime\":" + end + ",\"orderOptions\":"
                    + "[{\"orderId\":\"O1\",\"startTime\":0,\"endTime\":" + end + ",\"releaseInterval\":1,\"deviceLimit\":5}]}}");
            cloud.reply("EntranceDevice/uploadOpenCount", "{\"result\":\"OK\"}");
            cloud.reply("OpenReward/uploadJoinRecord", "{\"result\":\"OK\"}");
            cloud.provision();
            Device.boot();
            assertTrue(cloud.await("POST /OpenReward/getJoinOptions", 10));
            // A thread-safe list; the order in which the receiver adds sound types is what the
            // later assertion checks.
            List<String> sounds = new CopyOnWriteArrayList<>();
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    sounds.add(intent.getStringExtra("AudioType"));
                }
            }, new IntentFilter("QUATAVAN_PlAY_OPEN_AUDIO"));

            send("QUATAVAN_OPEN_AUTH__SUCCESS_ACTION", new OpenLog(OpenType.Password, OpenResult.Success, "pin", "{}"));
            send("QUATAVAN_OPEN_AUTH__FAILURE_ACTION", new OpenLog(OpenType.Card, OpenResult.Fail, "card", "{}"));
            Device.run(1);
            // One count row per open, success and failure alike.
            assertEquals(2, DBService.getInstance().getOpenCounts().size());
            // the counts go up on the service's 10-minute tick
            Field tick = OpenRewardService.class.getDeclaredField("uploadCountTimerTask");
            tick.setAccessible(true);
            ((TimerTask) tick.get(Device.service(OpenRewardService.class))).run();
            assertTrue(cloud.await("POST /EntranceDevice/uploadOpenCount", 5));
            assertEquals(0, DBService.getInstance().getOpenCounts().size());

            // the home page, shown again, lets packets show
            Device.tap("linear_home_v2_password");
            Device.tap("linear_home_v2_home");
            // The same draw with and without an accountId: the first gives the reward sound, the
            // second only the welcome sound, in that order.
            send("QUATAVAN_OPEN_REWARD_DRAW", new OpenLog(OpenType.Password, OpenResult.Success, "pin", "{\"accountId\":\"U1\"}"));
            send("QUATAVAN_OPEN_REWARD_DRAW", new OpenLog(OpenType.Password, OpenResult.Success, "pin", "{}"));
            Device.run(1);
            assertEquals("[OpenReward, WelComeHome]", sounds.toString());
            // the red packet is shown over the home screen
            WindowManager windows = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
            // The packet is a view added through WindowManager, so it is looked for among the
            // shadow window manager's views and not in the activity.
            assertTrue(((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().stream()
                    .anyMatch(v -> v.findViewById(R.id.red_packet_button) != null));
            assertTrue(cloud.await("POST /OpenReward/uploadJoinRecord", 10));
            String record = cloud.requests("uploadJoinRecord").get(0);
            // The record sits as an escaped JSON string inside the request body, hence the
            // backslashed quotes; it must name account U1 and order O1 next to each other.
            assertTrue(record, record.contains("\\\"accountId\\\":\\\"U1\\\",\\\"joinFromOrderId\\\":\\\"O1\\\""));
        }
    }

    /**
     * Broadcasts the open log under the extra key openLog, then calls Device.pump before
     * returning.
     */
    private static void send(String action, OpenLog log) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent(action).putExtra("openLog", log));
        Device.pump();
    }
}
