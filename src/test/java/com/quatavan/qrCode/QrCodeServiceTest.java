package com.quatavan.qrCode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quatavan.Cloud;
import com.quatavan.Device;
import com.quatavan.ui.HomeV2Activity;
import com.quatavan.ui.PreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import cn.quatavan.utils.CryptoUtil;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrCodeServiceTest {

    private static void scan(String params, String key) {
        Device.broadcast(false, "QUATAVAN_RECEIVE_QRCODE_ACTION", "code=" + params + "#" + CryptoUtil.md5Code(params + key));
        for (int i = 0; i < 30 && !(Device.top() instanceof PreferenceActivity); i++) {
            Device.run(0.1);
        }
    }

    @Test
    public void aSignedUnexpiredSettingCodeOpensSettingsWithItsTechnician() throws Exception {
        try (Cloud cloud = new Cloud()) {
            cloud.provision(); // auth_key K1
            Device.boot();
            long now = System.currentTimeMillis() / 1000;

            scan("setting?c=C1&d=QTV0000000000000000000001&e=77&t=" + (now - 5), "K1"); // expired
            scan("setting?c=C1&d=QTV0000000000000000000001&e=77&t=" + (now + 600), "K2"); // signed with another key
            assertTrue(Device.top() instanceof HomeV2Activity);

            scan("setting?c=C1&d=QTV0000000000000000000001&e=77&t=" + (now + 600), "K1");
            assertTrue(Device.top() instanceof PreferenceActivity);
            assertEquals("77", Device.top().getIntent().getStringExtra("techId"));
        }
    }
}
