/*
 * Checks that opening jlb-offline.db with a lower stored schema version discards its data and its
 * version records, and that the next sync rebuilds both. A key and the first version record are
 * written straight through OfflineManager. The file's version is then forced to 1 with plain
 * SQLite, and a new DatabaseHelper opens it so the upgrade runs. The example community is synced
 * afterwards through OfflineSyncTest's boot and await helpers.
 */
package com.quatavan.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import cn.quatavan.utils.CryptoUtil;

import com.google.gson.JsonArray;
import com.quatavan.Cloud;
import com.quatavan.db.DatabaseHelper;
import com.quatavan.db.OfflineManager;
import com.quatavan.offline.Version.VersionRecord20160101;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfflineUpgradeTest {

    /**
     * DatabaseHelper.onUpgrade drops every table of an older database; the next sync records each
     * Version step again and downloads everything from the start. The app opens jlb-offline.db while
     * it starts, so its rows are marked as schema version 1 and opened again, as after an app update.
     */
    @Test
    public void aFirstVersionDatabaseIsDroppedThenRefilledWithEveryVersionRecord() throws Exception {
        OfflineManager m = OfflineManager.getInstance();
        // An admin key stored under the MD5 of its number, so OfflineSyncTest.card can find it
        // before the upgrade and show it is gone afterwards.
        m.saveKey(9L, OfflineManager.KEY_TYPE_ADMIN, "", CryptoUtil.md5Code("99999999"), 0L, 0,
                OfflineManager.KEY_STATE_ENABLED, OfflineManager.KEY_DELETED_NO, 0, new JsonArray());
        new VersionRecord20160101().update();
        assertTrue(OfflineSyncTest.card("99999999"));
        File path = RuntimeEnvironment.getApplication().getDatabasePath("jlb-offline.db");
        SQLiteDatabase old = SQLiteDatabase.openDatabase(path.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Only the stored version changes; the rows stay until the helper opens the file again.
        old.setVersion(1);
        old.close();
        DatabaseHelper reopened = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // Opening for writing is the step that runs onUpgrade; the helper is closed right after,
        // leaving the app's own instance to reopen the file.
        reopened.getWritableDatabase();
        reopened.close();
        assertFalse(OfflineSyncTest.card("99999999"));
        // With no version record left, the sync has to record every step again.
        assertNull(m.getLastVersionRecord());

        try (Cloud cloud = new Cloud()) {
            OfflineSyncTest.bootWithExampleCommunity(cloud);
            OfflineSyncTest.await(cloud, "\"imageTime\":\"1700000400\"", 1);
            for (int code : new int[]{20160101, 20191022, 20191023, 20191024}) {
                assertNotNull(String.valueOf(code), m.findVersionRecordByVersionCode(code));
            }
            // One request from zero for each of the three kinds shows none of the dropped state
            // was carried over.
            assertEquals(3, cloud.requests("\"lastedUpdateTime\":\"0\"").size()); // houses, keys, residents
            assertTrue(OfflineSyncTest.card("12345678"));
        }
    }
}
