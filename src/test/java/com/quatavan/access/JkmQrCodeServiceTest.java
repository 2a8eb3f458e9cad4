/*
 * Checks the health-code scan path from keystrokes to the open result. After boot the scanner's
 * keystrokes are fed to the app. A code with the FJQRJKM prefix goes to Community.CheckJkmQrCode
 * with each "=" turned back into "+", and any other code is never sent. The success or failure
 * broadcast that follows matches the server's answer.
 */
package com.quatavan.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.quatavan.Cloud;
import com.quatavan.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JkmQrCodeServiceTest {

    @Test
    public void scannedHealthCodeIsCheckedAndOpensOnlyWhenTheServerSaysOk() throws Exception {
        try (Cloud cloud = new Cloud()) {
            // The stub answers OK only when qrCode is FJQRJKM+GREEN; the entry without "when"
            // gives NO for every other code, which is how the RED scan below fails.
            cloud.reply("Community.CheckJkmQrCode", "[{\"when\":{\"qrCode\":\"FJQRJKM+GREEN\"},\"data\":{\"result\":\"OK\"}},"
                    + "{\"data\":{\"result\":\"NO\"}}]");
            cloud.provision();
            Device.boot();
            // The returned list fills as the broadcasts arrive, so the loops below poll it rather
            // than read it once.
            List<Intent> results = Device.record("QUATAVAN_OPEN_AUTH__SUCCESS_ACTION", "QUATAVAN_OPEN_AUTH__FAILURE_ACTION");
            Device.run(7.5); // the store takes a first code 7 s after it starts

            // a code that is not a health code is not sent
            Device.keys("HELLO123");
            // the scanner types "=" where the code has "+"
            Device.keys("FJQRJKM=GREEN");
            // A request carrying the "+" form proves the "=" typed by the scanner was mapped back
            // before sending.
            assertTrue(cloud.await("FJQRJKM+GREEN", 10));
            // At most 30 steps of 0.1 s, stopping at the first recorded broadcast.
            for (int i = 0; i < 30 && results.isEmpty(); i++) {
                Device.run(0.1);
            }
            assertEquals(List.of("Success QrCode"), Device.opens(results));
            // Checked only after the GREEN round trip, so HELLO123, typed first, had time to be
            // sent had it qualified.
            assertTrue(cloud.requests("HELLO123").isEmpty());

            // The extra 1.5 s and the clear keep the GREEN broadcast out of the RED comparison.
            Device.run(1.5);
            results.clear();
            Device.keys("FJQRJKM=RED");
            assertTrue(cloud.await("FJQRJKM+RED", 10));
            for (int i = 0; i < 30 && results.isEmpty(); i++) {
                Device.run(0.1);
            }
            assertEquals(List.of("Fail QrCode"), Device.opens(results));
        }
    }
}
