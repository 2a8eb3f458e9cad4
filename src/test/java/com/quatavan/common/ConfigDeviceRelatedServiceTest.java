/*
 * Boots a provisioned device against a local Cloud that answers GetEntranceDeviceRelated with
 * canned settings. It checks the request the device sent, then where each returned value ended up:
 * preference files, the broadcast audio list, and the activity stack. The assertions expect every
 * {host} in the reply to come back as cloud.url(). The reply has to be registered before boot so
 * that the device's first request receives it.
 */
package com.quatavan.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quatavan.Cloud;
import com.quatavan.Device;
import com.quatavan.ui.HomeV2Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConfigDeviceRelatedServiceTest {

    /**
     * Reads a preference file of the test application directly, so each assertion sees what the
     * app itself stored.
     */
    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * 10 s after start the local settings go up and the server's come back: ads hosts, a newer
     * volume and open audio are applied, an older reward audio is not, the audio list goes to the
     * audio service, the door setting changes the timeout but cannot switch the sensor on, and a
     * new face threshold restarts the app (same engine version, so no process exit).
     */
    @Test
    public void theServersDeviceSettingsAreApplied() throws Exception {
        try (Cloud cloud = new Cloud()) {
            // settingTime values decide which side wins. Volume and open audio carry server times,
            // while openRewardAudio's 1797400002 is older than the local 1797400009 seeded below.
            cloud.reply("JlbControl.GetEntranceDeviceRelated", "{\"result\":\"OK\",\"device\":{\"adsApiHost\":\"http://{host}\","
                    + "\"adsApiUrl\":\"http://{host}/api\",\"volume\":{\"dayOpenVolume\":70,\"nightOpenVolume\":30,\"settingTime\":1797400000},"
                    + "\"audioList\":[{\"id\":\"7\",\"url\":\"http://{host}/files/7.mp3\"}],\"openAudio\":{\"id\":\"7\",\"settingTime\":1797400001},"
                    + "\"openRewardAudio\":{\"id\":\"8\",\"settingTime\":1797400002},\"faceSetting\":{\"state\":0,\"faceVersion\":\"v741\",\"threshold\":70},"
                    + "\"doorSetting\":{\"state\":1,\"timeout\":45}}}");
            cloud.provision();
            // This newer local reward time is why audio_open_reward is expected to stay "3".
            Device.prefs("audio_config", "audio_open_reward=3", "audio_reward_setting_time:int=1797400009");
            Activity home = Device.boot();
            // Collects the "list" extra of every audio-list broadcast, so the test can check that
            // exactly one was sent.
            List<String> lists = new ArrayList<>();
            LocalBroadcastManager.getInstance(home).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    lists.add(intent.getStringExtra("list"));
                }
            }, new IntentFilter("QUATAVAN_OPEN_SAVE_AUDIO_LIST"));

            assertTrue(cloud.await("JlbControl.GetEntranceDeviceRelated", 15));
            // door_config was never seeded, so the request is expected to carry state 0 and
            // timeout 30.
            assertTrue(cloud.requests("GetEntranceDeviceRelated").get(0).contains("\"door\":{\"state\":0,\"timeout\":30}"));
            // One more second lets the reply be applied before any preference is read.
            Device.run(1);
            assertEquals(cloud.url(), prefs("quatavan_conf").getString("ads_api_host", ""));
            assertEquals(70, prefs("volume_config").getInt("day_media_volume", 0));
            assertEquals(30, prefs("volume_config").getInt("night_media_volume", 0));
            assertEquals(List.of("[{\"id\":\"7\",\"url\":\"" + cloud.url() + "/files/7.mp3\"}]"), lists);
            assertEquals("7", prefs("audio_config").getString("audio_open", ""));
            assertEquals("3", prefs("audio_config").getString("audio_open_reward", ""));
            assertEquals(45, prefs("door_config").getInt("timeout", 0));
            assertEquals(0, prefs("door_config").getInt("state", 0));
            assertEquals(70, prefs("face_config").getInt("threshold", 0));
            // The threshold change leaves a fresh HomeV2Activity on top, a different instance from
            // the one boot returned.
            assertTrue(Device.top() instanceof HomeV2Activity);
            assertNotSame(home, Device.top());
        }
    }
}
