/*
 * Starts the card-reader and VoIP test activities from the application context, as an outside
 * launcher would, then drives them through Device: taps, serial input and simulated time. The card
 * test checks the bytes written to the ttyS2 output file, feeds back a reply and waits for the
 * message view to show it. The VoIP test checks that an intent extra reaches the status text. Each
 * test calls Device.boot before starting a screen.
 */
package com.quatavan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import com.quatavan.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;

/** Jobs 75-76: the test screens, started from outside as am start would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TestScreensTest {

    /**
     * The component is set explicitly and FLAG_ACTIVITY_NEW_TASK is added because Android requires
     * it when a non-activity context starts an activity; pump lets the launch run so that top
     * returns the new screen.
     */
    private static Activity start(Class<? extends Activity> screen, Intent intent) {
        RuntimeEnvironment.getApplication().startActivity(intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), screen))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        Device.pump();
        return Device.top();
    }

    @Test
    public void cardTestScreenSendsTheSmc532CommandsAndShowsTheReply() throws Exception {
        Device.boot();
        Activity card = start(TestReadCardActivity.class, new Intent());
        // 800 ms after the start: the reader is put in read mode
        Device.run(1);
        Device.tap("btn_test_readcard_read");
        File out = new File(System.getProperty("device.root"), "dev/ttyS2.out");
        // BigInteger(1, ...) reads the file as an unsigned number whose hex form drops leading
        // zeros; none are lost here because the first byte, 0x55, is nonzero. The expected value
        // is two frames written back to back.
        assertEquals("55aa0413ff0100ff" + "55aa0b10ff2400ffffffffffff00ff", new BigInteger(1, Files.readAllBytes(out.toPath())).toString(16));
        // the module's read reply
        Device.serial("/dev/ttyS2", "55aa0810ff250a1b2c3d00ff");
        TextView messages = (TextView) Device.view("text_test_readcard_msg");
        // Polls at most 30 steps of 0.1 s of simulated time, so the assertion fails after about 3
        // s instead of hanging.
        for (int i = 0; i < 30 && !messages.getText().toString().contains("received"); i++) {
            Device.run(0.1);
        }
        assertTrue(messages.getText().toString().endsWith("received:55aa0810ff250a1b2c3d00ff"));
        // Tapping the top bar's left side must finish the activity.
        Device.tap("linear_common_top_bar_left");
        assertTrue(card.isFinishing());
    }

    @Test
    public void voipTestScreensOpen() throws Exception {
        Device.boot();
        start(TestVoipCallActivity.class, new Intent().putExtra(TestVoipCallActivity.EXTRA_NICK_NAME, "test")
                .putExtra(TestVoipCallActivity.EXTRA_PHONE_NUMBER, "13800000000"));
        // The status view shows the phone number extra, not the nickname.
        assertEquals("13800000000", ((TextView) Device.view("text_test_voip_call_status")).getText().toString());
        assertTrue(start(TestVoipVideoActivity.class, new Intent()) instanceof TestVoipVideoActivity);
    }
}
