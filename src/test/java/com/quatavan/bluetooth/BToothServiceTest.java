/*
 * Drives Bluetooth unlocking of the settings screen. A request holds a device ID, an engineer ID,
 * a time and a cryID. The cryID is the MD5 of fixed text around the device ID, engineer and time.
 * A valid request opens PreferenceActivity with the engineer as techId. The first test rejects a
 * time over 3 h old and a cryID made for another device, then accepts one 2 h ahead. The second
 * test swaps in an adapter that is off at boot and checks that the server starts listening only
 * after the state-change broadcast.
 */
package com.quatavan.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.content.Intent;

import com.quatavan.Cloud;
import com.quatavan.Device;
import com.quatavan.ui.HomeV2Activity;
import com.quatavan.ui.PreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.IOException;
import java.util.UUID;

import cn.quatavan.utils.CryptoUtil;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BToothServiceTest {

    /** A phone connects over RFCOMM to the app's Bluetooth server and sends the unlock request. */
    private void send(String engineer, long time, String cryDevice) throws Exception {
        // The cryID hashes cryDevice, while the request always names device ...0001, so passing
        // another device here yields a mismatching cryID.
        String cry = CryptoUtil.md5Code("settingAction&" + cryDevice + engineer + time + "end&");
        Device.bluetooth("{\"deviceID\":\"QTV0000000000000000000001\",\"engineerID\":\"" + engineer
                + "\",\"TimeID\":\"" + time + "\",\"cryID\":\"" + cry + "\"}");
        // Polls up to 3 s and stops once settings is on top; a rejected request uses the full 3 s.
        for (int i = 0; i < 30 && !(Device.top() instanceof PreferenceActivity); i++) {
            Device.run(0.1);
        }
    }

    @Test
    public void anUnlockWithTheRightCryIdWithinThreeHoursOpensSettings() throws Exception {
        try (Cloud cloud = new Cloud()) {
            cloud.provision();
            Device.boot();
            long now = System.currentTimeMillis();

            // 3 h and 1 s in the past, just outside the accepted window.
            send("88", now - 3 * 3600 * 1000 - 1000, "QTV0000000000000000000001"); // more than 3 h off
            send("88", now, "QTV0000000000000000000002"); // cryID made for another device
            assertTrue(Device.top() instanceof HomeV2Activity);

            // Two hours ahead is accepted, so a time in the future counts as well as a past one.
            send("88", now + 2 * 3600 * 1000, "QTV0000000000000000000001");
            assertTrue(Device.top() instanceof PreferenceActivity);
            // The engineer ID reaches the settings screen as the techId extra.
            assertEquals("88", Device.top().getIntent().getStringExtra("techId"));
        }
    }

    /** A device's adapter: it comes on a while after enable(), and cannot listen while off. */
    @Implements(BluetoothAdapter.class)
    public static class SlowBluetoothAdapter extends ShadowBluetoothAdapter {
        @Implementation
        @Override
        protected boolean enable() {
            // Reports success without turning the adapter on; it stays off until the test sets
            // STATE_ON.
            return true;
        }

        @Implementation
        @Override
        protected BluetoothServerSocket listenUsingInsecureRfcommWithServiceRecord(String name, UUID uuid) {
            // As on a device, listening while the adapter is off fails with an IOException.
            if (!isEnabled()) {
                SlowBluetoothAdapter.<RuntimeException>raise(new IOException("Bluetooth is off"));
            }
            return super.listenUsingInsecureRfcommWithServiceRecord(name, uuid);
        }

        /** Throws the IOException that Android's method declares and this shadow's does not. */
        @SuppressWarnings("unchecked")
        private static <E extends Throwable> void raise(Throwable e) throws E {
            // The cast to E is unchecked, so the IOException passes through a method that declares
            // no checked exception.
            throw (E) e;
        }
    }

    @Test
    @Config(shadows = SlowBluetoothAdapter.class)
    public void withBluetoothOffAtStartTheServerListensOnceItIsOn() throws Exception {
        try (Cloud cloud = new Cloud()) {
            cloud.provision();
            Device.boot();
            // a service that could not listen yet stops cleanly
            Robolectric.buildService(BToothService.class).create().destroy();

            // The state is set first and then broadcast, since the app's retry reacts to the
            // broadcast and listening needs the adapter on.
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
            // Gives the app 0.2 s to open its server before the phone connects.
            Device.run(0.2);
            send("88", System.currentTimeMillis(), "QTV0000000000000000000001");
            assertTrue(Device.top() instanceof PreferenceActivity);
        }
    }
}
