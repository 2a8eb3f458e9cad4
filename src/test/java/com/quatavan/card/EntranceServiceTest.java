/*
 * Checks the serial card reader end to end. The test seeds the settings that name the reader and
 * the admin card, boots the device, and stores one enabled house with one normal key in the
 * offline store. It then feeds three reader frames, expecting the admin card to open settings
 * without opening a door, the resident's card to open, and an unknown card to be refused. Every
 * frame must go through card(), so that the recorded opens are cleared and enough time passes
 * between cards.
 */
package com.quatavan.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.gson.JsonParser;
import com.quatavan.Device;
import com.quatavan.db.OfflineManager;
import com.quatavan.ui.PreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import cn.quatavan.utils.CryptoUtil;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EntranceServiceTest {

    /**
     * Open broadcasts captured after boot; card() clears this list, so each assertion sees only
     * the last card's outcome.
     */
    private List<Intent> results;

    private void card(String frame) throws Exception {
        results.clear();
        Device.serial("/dev/ttyS3", frame);
        // Running slightly more than the 3 s gap ensures the next frame falls outside it.
        Device.run(3.2); // the settings service takes one card each 3 s
    }

    @Test
    public void aResidentCardOpensAnAdminCardOpensSettingsAnUnknownCardIsRefused() throws Exception {
        Device.prefs("quatavan_conf", "community_code=C1", "device_id=QTV0000000000000000000001");
        Device.prefs("switch_config", "card_reader_type1=7303A", "card_reader_port1=/dev/ttyS3");
        // The admin id matches the number carried by the first frame, which is why that card opens
        // settings instead of a door.
        Device.prefs("admin_card", "admin_card_ids:set=43405557070");
        Device.boot();
        int now = (int) (System.currentTimeMillis() / 1000);
        OfflineManager.getInstance().saveHouse(11L, 0, 3, OfflineManager.HOUSE_STATE_ENABLED, now);
        // The key is stored as the MD5 of the card number and tied to house 11 through the [11]
        // list.
        OfflineManager.getInstance().saveKey(1L, OfflineManager.KEY_TYPE_NORMAL, "13800000001", CryptoUtil.md5Code("0305419896"),
                5L, 1, OfflineManager.KEY_STATE_ENABLED, OfflineManager.KEY_DELETED_NO, now,
                JsonParser.parseString("[11]").getAsJsonArray());
        results = Device.record("QUATAVAN_OPEN_AUTH__SUCCESS_ACTION", "QUATAVAN_OPEN_AUTH__FAILURE_ACTION");

        card("020A010A1B2C3D4E4503"); // 43405557070, an admin card
        assertTrue(Device.top() instanceof PreferenceActivity);
        // The admin card produces no success or failure open at all.
        assertEquals(List.of(), Device.opens(results));

        card("020901123456780003"); // 0305419896, a resident's card
        assertEquals(List.of("Success Card"), Device.opens(results));

        card("020901000000010903"); // 0000000001, nobody's card
        assertEquals(List.of("Fail Card"), Device.opens(results));
    }
}
