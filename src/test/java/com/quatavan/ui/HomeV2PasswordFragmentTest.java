/*
 * Types PINs on the password page's keypad and checks the result through the toast text, the
 * Cloud's VerifyPassword requests and GPIO 221 on the board. The Cloud is scripted with an OK
 * entry for 123456 and a NO entry without a condition.
 */
package com.quatavan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lztek.toolkit.Lztek;
import com.quatavan.Cloud;
import com.quatavan.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeV2PasswordFragmentTest {

    /**
     * Taps one key per character by id suffix, then the open button, so each character must name
     * an existing key id.
     */
    private static void keyIn(String pin) {
        for (char c : pin.toCharArray()) {
            Device.tap("btn_fragment_home_pwd_num" + c);
        }
        Device.tap("btn_fragment_home_pwd_open");
    }

    @Test
    public void theRightPinOpensTheDoorAndAWrongOneIsRefused() throws Exception {
        try (Cloud cloud = new Cloud()) {
            cloud.reply("Community.VerifyPassword", "[{\"when\":{\"password\":\"123456\"},\"data\":{\"result\":\"OK\"}},"
                    + "{\"data\":{\"result\":\"NO\"}}]");
            cloud.provision();
            Device.boot();
            Lztek board = Lztek.create(RuntimeEnvironment.getApplication());
            Device.tap("linear_home_v2_password");

            // an empty code is asked for again, and goes nowhere
            Device.tap("btn_fragment_home_pwd_open");
            assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());

            // The await matches the substring 123456, so it holds whether or not the seventh digit
            // is sent; the open then shows as GPIO 221 reading 1 within two seconds.
            keyIn("1234567");
            assertTrue(cloud.await("123456", 10));
            for (int i = 0; i < 20 && board.getGpioValue(221) == 0; i++) {
                Device.run(0.1);
            }
            assertEquals(1, board.getGpioValue(221));

            // Three seconds of device time pass between the two attempts; the last check needs
            // GPIO 221 at 0 after the refused PIN.
            Device.run(3);
            keyIn("654321");
            assertTrue(cloud.await("654321", 10));
            Device.run(0.5);
            assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
            assertEquals(0, board.getGpioValue(221));
        }
    }
}
