package com.quatavan.door;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quatavan.Cloud;
import com.quatavan.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DoorAlarmForwardTest {

    private static final String SHUT = "WS received {\"type\":\"Info\",\"data\":{\"door\":{\"state\":1,";
    private static final String HELD_OPEN = "WS received {\"type\":\"Info\",\"data\":{\"door\":{\"state\":0,";

    /** The door sensor's state goes to the cloud over the WebSocket: shut, and held open past its timeout. */
    @Test
    public void theDoorStateReachesTheCloud() throws Exception {
        try (Cloud cloud = new Cloud()) {
            cloud.provision();
            Device.prefs("door_config", "state:int=1", "port:int=41", "timeout:int=6");
            Device.gpio(41, 1);
            Device.boot();
            assertTrue(cloud.await(SHUT, 30));

            // opened for a moment and shut again, well inside the timeout: no alarm
            Device.gpio(41, 0);
            Device.run(1);
            Device.gpio(41, 1);
            Device.run(3);
            assertEquals(0, cloud.requests(HELD_OPEN).size());

            // left open: the alarm is forwarded
            Device.gpio(41, 0);
            assertTrue(cloud.await(HELD_OPEN, 15));
        }
    }
}
