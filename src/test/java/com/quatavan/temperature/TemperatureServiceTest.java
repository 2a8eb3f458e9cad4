/*
 * Boots with the thermometer on /dev/ttyS4 and checks both sides of the serial link: the bytes the
 * app writes to the port's .out file, and the temperature text after a reply is injected with
 * Device.serial.
 */
package com.quatavan.temperature;

import static org.junit.Assert.assertEquals;

import com.quatavan.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TemperatureServiceTest {

    @Test
    public void theThermometersReplyBecomesTheTemperature() throws Exception {
        File port = new File(System.getProperty("device.root"), "dev/ttyS4");
        File out = new File(port.getPath() + ".out");
        // Deleting both files first means out.length() counts only what this boot writes.
        port.delete();
        out.delete();
        Device.prefs("temperature_config", "state:int=1", "port=/dev/ttyS4");
        Device.boot();

        // the home page's camera preview starts the reads: the app asks the thermometer
        for (int i = 0; i < 300 && out.length() < 4; i++) {
            Device.run(0.1);
        }
        // Only the first four written bytes are compared, as hex; BigInteger with signum 1 reads
        // them as an unsigned number.
        assertEquals("a55501fb", new BigInteger(1, Arrays.copyOf(Files.readAllBytes(out.toPath()), 4)).toString(16));

        // the reply carries the temperature in hundredths, low byte first: 0x0e42 = 3650
        Device.serial("/dev/ttyS4", "a555420e000000");
        TemperatureManager temperature = TemperatureManager.getInstance();
        // Polls for up to 3 seconds of device time until the text reads 36.5.
        for (int i = 0; i < 30 && !"36.5".equals(temperature.getCurrentTemperatureText()); i++) {
            Device.run(0.1);
        }
        assertEquals("36.5", temperature.getCurrentTemperatureText());
    }
}
