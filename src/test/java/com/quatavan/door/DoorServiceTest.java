/*
 * Boots with the door sensor on GPIO 40 and a 2 s timeout, and turns the warning and audio
 * broadcasts into readable strings. With the door shut, only state 1 may appear. Once the line
 * drops to 0, the test waits for the close-warning audio and a state 0 warning.
 */
package com.quatavan.door;

import static org.junit.Assert.assertTrue;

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

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DoorServiceTest {

    @Test
    public void aDoorHeldOpenPastItsTimeoutRaisesTheWarning() {
        // the sensor reads high while the door is shut
        Device.gpio(40, 1);
        // port 40 is the line set high above, and the timeout is 2 s.
        Device.prefs("door_config", "state:int=1", "port:int=40", "timeout:int=2");
        Device.boot();
        List<String> seen = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Warning broadcasts become "door N" from the state extra, with -1 if it is
                // missing; audio broadcasts become their AudioType.
                seen.add(intent.getAction().equals("QUATAVAN_OPEN_WARNING_ACTION")
                        ? "door " + intent.getIntExtra(DoorWarning.WarningDoorState, -1) : intent.getStringExtra("AudioType"));
            }
        }, new IntentFilter() {{
            addAction("QUATAVAN_OPEN_WARNING_ACTION");
            addAction("QUATAVAN_PlAY_OPEN_AUDIO");
        }});

        // checks start 10 s after the service; a shut door only clears
        Device.run(14);
        assertTrue(seen.toString(), seen.contains("door 1"));
        // A shut door must never raise state 0.
        assertTrue(seen.toString(), !seen.contains("door 0"));

        seen.clear();
        // A low sensor line means the door is open.
        Device.gpio(40, 0);
        // Polls for up to 6 s in 0.1 s steps, which is well past the 2 s timeout, and stops once
        // state 0 appears.
        for (int i = 0; i < 60 && !seen.contains("door 0"); i++) {
            Device.run(0.1);
        }
        assertTrue(seen.toString(), seen.containsAll(List.of("CloseWarning", "door 0")));
    }
}
