package com.quatavan.screenSaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quatavan.Cloud;
import com.quatavan.Device;
import com.quatavan.ad.AdDbManager;
import com.quatavan.ad.AdService;
import com.quatavan.ad.Entity.AdOrderStatistics;
import com.quatavan.common.AppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenSaverTest {

    /**
     * The ads server's media are downloaded (an id that would leave the media folder is refused),
     * the home page's video plays them in turn, the ad with complete e-sell ids is tracked to the
     * server, and plays and opens are counted per ad and hour and uploaded once the hour is old.
     */
    @Test
    public void adsAreDownloadedPlayedTrackedAndCounted() throws Exception {
        try (Cloud cloud = new Cloud()) {
            new File(cloud.data, "files").mkdirs();
            Files.write(new File(cloud.data, "files/ad7.mp4").toPath(), "seven".getBytes());
            Files.write(new File(cloud.data, "files/ad8.webm").toPath(), "eight".getBytes());
            cloud.reply("EntranceDevice/adsV2", "{\"result\":\"OK\",\"cycleTimes\":0,\"defaultAdMedias\":[],\"medias\":["
                    + "{\"id\":\"7\",\"orderId\":\"70\",\"url\":\"http://{host}/files/ad7.mp4\",\"seq\":1,\"esell\":{\"esellAid\":\"A7\",\"esellSid\":\"S7\"}},"
                    + "{\"id\":\"8\",\"orderId\":\"80\",\"ext\":\"webm\",\"url\":\"http://{host}/files/ad8.webm\",\"seq\":2,\"esell\":{\"esellAid\":\"A8\"}},"
                    + "{\"id\":\"../9\",\"orderId\":\"90\",\"url\":\"http://{host}/files/ad7.mp4\",\"seq\":3}]}");
            cloud.reply("Esell/trackUpload", "{\"result\":\"OK\"}");
            cloud.reply("AdOrder/uploadAdRecord", "{\"result\":\"OK\"}");
            cloud.provision();
            Device.boot();
            Set<String> tracked = new CopyOnWriteArraySet<>();
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    tracked.add(intent.getStringExtra("adMediaId"));
                }
            }, new IntentFilter("QUATAVAN_SCREEN_SAVER_ESELL_TRACK_ACTION"));
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));

            // the 3-minute poll, run once on a thread of its own as its Timer would
            Field task = ScreenSaverUpdateService.class.getDeclaredField("timerTask");
            task.setAccessible(true);
            Thread poll = new Thread((TimerTask) task.get(Device.service(ScreenSaverUpdateService.class)));
            poll.start();
            poll.join();
            File medias = new File(RuntimeEnvironment.getApplication().getFilesDir(), "medias");
            String[] files = medias.list();
            Arrays.sort(files);
            assertEquals("[7.mp4, 8.webm]", Arrays.toString(files));

            // both ads play; only ad 7 carries both e-sell ids, and its plays go to the server
            assertTrue(cloud.await("POST /Esell/trackUpload", 15));
            assertTrue(cloud.requests("POST /Esell/trackUpload").get(0).contains("\\\"mediaId\\\":\\\"7\\\",\\\"orderId\\\":\\\"70\\\",\\\"aid\\\":\\\"A7\\\""));
            assertEquals(Set.of("7"), tracked);

            // plays are counted per ad, and an open counts for the ad on screen
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent("QUATAVAN_OPEN_AUTH__SUCCESS_ACTION"));
            Device.run(0.5);
            List<AdOrderStatistics> rows = AdDbManager.getInstance().findAdOrderStatistics("C1", "QTV0000000000000000000001");
            assertEquals(2, rows.size());
            assertTrue(rows.get(0).getTotalCount() > 0 && rows.get(1).getTotalCount() > 0);
            assertEquals(1, rows.get(0).getEffectiveCount() + rows.get(1).getEffectiveCount());

            // Settings cover the video; the hourly upload sends only hours that are over: none yet,
            // then the rows once aged
            AppManager.startPreferenceActivity(RuntimeEnvironment.getApplication(), "T1");
            Device.run(0.5);
            Method upload = AdService.class.getDeclaredMethod("upload");
            upload.setAccessible(true);
            upload.invoke(Device.service(AdService.class));
            assertTrue(cloud.await("POST /AdOrder/uploadAdRecord", 5));
            assertTrue(cloud.requests("uploadAdRecord").get(0).contains("\"records\":\"[]\""));
            for (AdOrderStatistics row : AdDbManager.getInstance().findAdOrderStatistics("C1", "QTV0000000000000000000001")) {
                row.setTimeHour(row.getTimeHour() - 3);
                row.update();
            }
            upload.invoke(Device.service(AdService.class));
            Device.run(1);
            assertEquals(0, AdDbManager.getInstance().findAdOrderStatistics("C1", "QTV0000000000000000000001").size());
        }
    }

}
