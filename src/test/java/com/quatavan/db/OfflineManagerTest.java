/*
 * Exercises OfflineManager directly without booting. It saves two houses and three keys the way
 * the download does, then checks key and house lookups. It also checks that permission follows
 * each key's house and type: an in-time house grants, a past house refuses, an admin key always
 * grants, and an unknown hash refuses.
 */
package com.quatavan.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.quatavan.utils.CryptoUtil;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfflineManagerTest {

    /** Offline cards as the download stores them and the card reader (card.EntranceService) checks them. */
    @Test
    public void anOfflineCardOpensWhileItsHouseIsInTimeAndAnAdminCardAlways() throws Exception {
        OfflineManager m = OfflineManager.getInstance();
        int now = (int) (System.currentTimeMillis() / 1000);
        // House 11 passes 0 and its key is accepted. House 12 below passes a time one minute in
        // the past, and its key is expected to be refused.
        m.saveHouse(11L, 0, 3, OfflineManager.HOUSE_STATE_ENABLED, now);
        m.saveHouse(12L, now - 60, 4, OfflineManager.HOUSE_STATE_ENABLED, now);
        // Card numbers are hashed with CryptoUtil.md5Code, the form in which keys are stored and
        // looked up.
        String resident = CryptoUtil.md5Code("1001");
        String expired = CryptoUtil.md5Code("1002");
        String admin = CryptoUtil.md5Code("1003");
        String unknown = CryptoUtil.md5Code("1004");
        // the server sends lower-case hashes; they are kept upper-case, as the reader computes them
        m.saveKey(1L, OfflineManager.KEY_TYPE_NORMAL, "13800000001", resident.toLowerCase(), 5L, 1,
                OfflineManager.KEY_STATE_ENABLED, OfflineManager.KEY_DELETED_NO, now, JsonParser.parseString("[11]").getAsJsonArray());
        // This key is tied only to house 12, whose time has already passed.
        m.saveKey(2L, OfflineManager.KEY_TYPE_NORMAL, "13800000002", expired, 5L, 1,
                OfflineManager.KEY_STATE_ENABLED, OfflineManager.KEY_DELETED_NO, now, JsonParser.parseString("[12]").getAsJsonArray());
        // The admin key has an empty house list and is still expected to grant access.
        m.saveKey(3L, OfflineManager.KEY_TYPE_ADMIN, "13800000003", admin, 5L, 1,
                OfflineManager.KEY_STATE_ENABLED, OfflineManager.KEY_DELETED_NO, now, new JsonArray());

        // A lookup by the upper-case hash finds the key that was saved with a lower-case hash.
        assertEquals("13800000001", m.findKeyByKeyMd5(resident).getPhone());
        // Floor 3 is the third argument given to saveHouse for house 11.
        assertEquals(3, m.findHouseById(11L).getFloor());
        assertTrue(m.hasPermissionByOfflineKey(resident));
        assertFalse(m.hasPermissionByOfflineKey(expired));
        assertTrue(m.hasPermissionByOfflineKey(admin));
        assertFalse(m.hasPermissionByOfflineKey(unknown));
    }
}
