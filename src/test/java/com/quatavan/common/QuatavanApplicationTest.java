/*
 * Boots with only a community code and a device id set. It checks that the first activity is
 * HomeV2Activity, that its pager holds six pages, and that each of the nine listed services has
 * been started.
 */
package com.quatavan.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.viewpager.widget.ViewPager;

import com.quatavan.Device;
import com.quatavan.R;
import com.quatavan.access.JkmQrCodeService;
import com.quatavan.card.EntranceService;
import com.quatavan.lockSwitch.SwitchService;
import com.quatavan.mqtt.MQTTSystemService;
import com.quatavan.network.WsMessageService;
import com.quatavan.network.WsService;
import com.quatavan.nfc.NFCService;
import com.quatavan.offline.DownloadOfflineDataIntentServiceV2;
import com.quatavan.ui.HomeV2Activity;
import com.quatavan.yunzx.YzxConnectionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuatavanApplicationTest {

    @Test
    public void bootShowsTheHomePagesAndStartsTheServices() {
        Device.prefs("quatavan_conf", "community_code=C1", "device_id=QTV0000000000000000000001");
        Activity home = Device.boot();

        assertTrue(home instanceof HomeV2Activity);
        ViewPager pager = home.findViewById(R.id.view_paper_fragment);
        assertEquals(6, pager.getAdapter().getCount());
        // Each class is looked up through Device.service, and a null result fails the test.
        for (Class<?> service : new Class<?>[]{YzxConnectionService.class, SwitchService.class, EntranceService.class,
                JkmQrCodeService.class, WsMessageService.class, WsService.class, MQTTSystemService.class,
                NFCService.class, DownloadOfflineDataIntentServiceV2.class}) {
            // The raw Class cast lets the wildcard array feed Device.service, and the simple name
            // labels any failure.
            assertNotNull(service.getSimpleName(), Device.service((Class) service));
        }
    }
}
