/*
 * Enables the elevator on serial port /dev/ttyS5, boots, and sends a successful open carrying
 * floors 12 and 3. It then polls the captured port output until it holds one call per floor.
 */
package com.quatavan.elevator;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quatavan.Device;
import com.quatavan.community.model.Floor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ElevatorServiceTest {

    @Test
    public void anOpenWithFloorsCallsTheElevatorToEachFloor() throws Exception {
        File out = new File(System.getProperty("device.root"), "dev/ttyS5.out");
        // Deleted first so that output left by an earlier run cannot satisfy the check.
        out.delete();
        Device.prefs("elevator_config", "elevator_enabled:int=1", "elevator_port=/dev/ttyS5",
                "elevator_baudrate:int=9600", "elevator_default_floor=1");
        Device.boot();

        Intent open = new Intent("QUATAVAN_OPEN_AUTH__SUCCESS_ACTION");
        // The floors are added as 12 then 3, yet the calls below come out 3 before 12, even though
        // "12" sorts before "3" as text.
        open.putExtra(ElevatorService.FLOORS, new TreeSet<>(List.of(new Floor("12"), new Floor("3"))));
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(open);
        String expected = "CALL 1 0301\r\nCALL 1 1201\r\n";
        // Polls for up to 5 s until the output exactly matches, since it may be written piece by
        // piece.
        for (int i = 0; i < 50 && !(out.exists() && Files.readString(out.toPath()).equals(expected)); i++) {
            Device.run(0.1);
        }
        assertEquals(expected, Files.readString(out.toPath()));
    }
}
