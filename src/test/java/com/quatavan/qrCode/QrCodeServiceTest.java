/*
 * Checks that a setting QR code opens the preferences screen only when its time has not passed and
 * its signature matches the device's key. Each code is drawn into a camera-sized picture. That
 * picture is fed to the camera repeatedly until the preferences screen is on top or about three
 * seconds pass, so rejected codes simply time out and the home screen stays.
 */
package com.quatavan.qrCode;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quatavan.Cloud;
import com.quatavan.Device;
import com.quatavan.ui.HomeV2Activity;
import com.quatavan.ui.PreferenceActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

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

    /** Shows the code to the camera: a QR picture, as a technician holds up a phone. */
    private static void scan(String params, String key) throws Exception {
        // The encoded text is the parameters, then "#", then the MD5 of the parameters with the
        // key appended; for key K1 the hash covers the parameter string followed by K1.
        BitMatrix qr = new QRCodeWriter().encode(params + "#" + CryptoUtil.md5Code(params + key), BarcodeFormat.QR_CODE, 600, 600);
        // The 600 by 600 code is centred on a white 1280 by 720 frame: 340 is (1280 - 600) / 2 and
        // 60 is (720 - 600) / 2, and each set module of the matrix is painted black.
        BufferedImage picture = new BufferedImage(1280, 720, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 720; y++) {
            for (int x = 0; x < 1280; x++) {
                boolean dark = x >= 340 && x < 940 && y >= 60 && y < 660 && qr.get(x - 340, y - 60);
                picture.setRGB(x, y, dark ? 0 : 0xffffff);
            }
        }
        File file = File.createTempFile("code", ".png");
        ImageIO.write(picture, "png", file);
        // Up to 30 frames, each followed by 0.1 s of device time, stopping as soon as the
        // preferences screen is on top.
        for (int i = 0; i < 30 && !(Device.top() instanceof PreferenceActivity); i++) {
            Device.camera(file);
            Device.run(0.1);
        }
    }

    @Test
    public void aSignedUnexpiredSettingCodeOpensSettingsWithItsTechnician() throws Exception {
        try (Cloud cloud = new Cloud()) {
            cloud.provision(); // auth_key K1
            Device.boot();
            Device.run(11); // the camera service opens the preview 10 s after it starts
            long now = System.currentTimeMillis() / 1000;

            // t is in epoch seconds: now - 5 has already passed, while now + 600 is ten minutes
            // ahead.
            scan("setting?c=C1&d=QTV0000000000000000000001&e=77&t=" + (now - 5), "K1"); // expired
            scan("setting?c=C1&d=QTV0000000000000000000001&e=77&t=" + (now + 600), "K2"); // signed with another key
            // Neither rejected code left the home screen.
            assertTrue(Device.top() instanceof HomeV2Activity);

            scan("setting?c=C1&d=QTV0000000000000000000001&e=77&t=" + (now + 600), "K1");
            assertTrue(Device.top() instanceof PreferenceActivity);
            // The e parameter, 77, arrives as the techId extra of the settings screen's intent.
            assertEquals("77", Device.top().getIntent().getStringExtra("techId"));
        }
    }
}
