/*
 * Drives the 7303A card reader path end to end: hex bytes written to the reader's serial port
 * become card numbers sent on a local broadcast, and the test collects them in order. After each
 * frame it runs the device clock until one more card arrives or the wait runs out. A frame that
 * yields no card therefore costs about three seconds without failing on its own, and the final
 * comparison of the whole list decides the test.
 */
package com.quatavan.nfc;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quatavan.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NFCServiceTest {

    /**
     * Card numbers in arrival order, added only by the receiver; duplicates are kept, and the
     * final assertion checks the exact sequence.
     */
    private final List<String> cards = new ArrayList<>();

    /**
     * Writes one frame, then runs the device up to 30 steps of 0.1 s, stopping as soon as the list
     * has grown past its size before the write.
     */
    private void frame(String hex) throws Exception {
        int count = cards.size();
        Device.serial("/dev/ttyS3", hex);
        for (int i = 0; i < 30 && cards.size() == count; i++) {
            Device.run(0.1);
        }
    }

    @Test
    public void framesOfThe7303aReaderBecomeCardNumbers() throws Exception {
        new File(System.getProperty("device.root"), "dev/ttyS3").delete();
        // Reader slot 1 is set to the 7303A on the same port the frames go to; this must come
        // before boot so the app starts with it.
        Device.prefs("switch_config", "card_reader_type1=7303A", "card_reader_port1=/dev/ttyS3");
        Device.boot();
        // Registered after boot on the app's local broadcast manager; cards announced before this
        // point would not be collected.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cards.add(intent.getStringExtra(NFCService.NFCModule_DATA));
            }
        }, new IntentFilter("QUATAVAN_NFC_LISTENER_ACTION"));

        // a 10-byte frame carries a 5-byte card id, a 9-byte one (length byte 9) a 4-byte id, zero-padded
        frame("020A010A1B2C3D4E4503");
        frame("020901123456780003");
        // a burst that is not a whole frame is dropped, and the next frame still reads
        Device.serial("/dev/ttyS3", "020A010A1B");
        // A fixed half second rather than frame(): no card is expected here, so waiting for the
        // list to grow would always run the full three seconds.
        Device.run(0.5);
        frame("020A010A1B2C3D4E4503");
        // The first number appears twice, which shows the partial burst made no card and did not
        // stop the next whole frame from reading.
        assertEquals(List.of("43405557070", "0305419896", "43405557070"), cards);
    }
}
