/*
 * Boots a provisioned device, plants a loose open photo plus one inside a subfolder, and seeds
 * nonzero offline check times. It then sends the clear broadcast and waits until the loose photo
 * is gone. Finally it checks that the nested photo survived and that all three times read 0.
 */
package com.quatavan.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.quatavan.Cloud;
import com.quatavan.Device;
import com.quatavan.common.QuatavanApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommunityServiceTest {

    /**
     * The clear broadcast (offline/OfflineSyncTest covers the records and faces) also deletes the
     * open photos, all but a folder that still holds files, and zeroes the offline check times.
     */
    @Test
    public void theClearBroadcastDeletesOpenPhotosAndResetsTheOfflineTimes() throws Exception {
        try (Cloud cloud = new Cloud()) {
            cloud.provision();
            // A nonzero seed value means that reading 0 afterwards proves a reset rather than a
            // missing key.
            Device.prefs("offline_data", "key_check_time_v4:int=1797400000", "key_lasted_download_time_v4:int=1797400000",
                    "face_check_time_v4:int=1797400000");
            Device.boot();
            File photos = new File(QuatavanApplication.getInstance().getImageSaveDir());
            File photo = new File(photos, "open-1.JPG");
            File nested = new File(photos, "old/open-0.JPG");
            // The subfolder must exist before the nested file can be written.
            nested.getParentFile().mkdirs();
            Files.write(photo.toPath(), new byte[]{1});
            Files.write(nested.toPath(), new byte[]{1});

            Device.broadcast(false, "QUATAVAN_COMMUNITY_SERVICE_CLEAR_OLDER_DATA");
            // Polls for up to 50 × 0.1 s = 5 s, stopping early once the loose photo is deleted.
            for (int i = 0; i < 50 && photo.exists(); i++) {
                Device.run(0.1);
            }
            // Extra time for the rest of the clear to finish before the preferences are read.
            Device.run(0.2);
            assertFalse(photo.exists());
            assertTrue(nested.exists());
            SharedPreferences offline = QuatavanApplication.getInstance().getSharedPreferences("offline_data", Context.MODE_PRIVATE);
            // The -1 default separates a missing key from a stored 0.
            assertEquals(0, offline.getInt("key_check_time_v4", -1));
            assertEquals(0, offline.getInt("key_lasted_download_time_v4", -1));
            assertEquals(0, offline.getInt("face_check_time_v4", -1));
        }
    }
}
