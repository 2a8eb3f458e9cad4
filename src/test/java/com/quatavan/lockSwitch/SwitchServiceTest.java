/*
 * Checks the lock relay on GPIO 221 with a 3 s open delay. An open raises the relay, speaks the
 * prompt, and drops the relay after the delay. When community_state is off, an open does nothing.
 * A second open partway through the delay restarts the full delay.
 */
package com.quatavan.lockSwitch;

import static org.junit.Assert.assertEquals;

import com.lztek.toolkit.Lztek;
import com.quatavan.Device;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SwitchServiceTest {

    /**
     * Reads GPIO 221 through Lztek, the line the test treats as the relay.
     */
    private int relay() {
        return Lztek.create(RuntimeEnvironment.getApplication()).getGpioValue(221);
    }

    @Test
    public void anOpenRaisesTheRelayForTheDelayUnlessTheCommunityIsOff() {
        Device.prefs("switch_config", "open_delay:int=3");
        Device.boot();

        Device.broadcast(true, "QUATAVAN_OPEN_AUTH__SUCCESS_ACTION");
        // Waits up to 20 × 0.05 s = 1 s for the relay to rise.
        for (int i = 0; i < 20 && relay() == 0; i++) {
            Device.run(0.05);
        }
        assertEquals(1, relay());
        // the prompt is spoken
        assertEquals(List.of("打卡成功"), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList());
        Device.run(1);
        // One second in, still inside the 3 s delay.
        assertEquals(1, relay());
        Device.run(2.5);
        // 3.5 s in, past the delay, so the relay has dropped.
        assertEquals(0, relay());

        // the community gate (community_state.state, set by CommunityStateService) keeps the door shut
        Device.prefs("community_state", "state:bool=false");
        Device.broadcast(true, "QUATAVAN_OPEN_AUTH__SUCCESS_ACTION");
        Device.run(1);
        assertEquals(0, relay());
        // Still exactly one spoken prompt, so the refused open spoke nothing.
        assertEquals(1, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().size());

        // a second open within the delay keeps the relay up for a full delay from that open
        Device.prefs("community_state", "state:bool=true");
        Device.broadcast(true, "QUATAVAN_OPEN_AUTH__SUCCESS_ACTION");
        for (int i = 0; i < 20 && relay() == 0; i++) {
            Device.run(0.05);
        }
        Device.run(2);
        Device.broadcast(true, "QUATAVAN_OPEN_AUTH__SUCCESS_ACTION");
        Device.run(2);
        // About 4 s after the first open, when it alone would have dropped the relay, the relay is
        // still up because the second open restarted the delay.
        assertEquals(1, relay());
        Device.run(1.5);
        // About 3.5 s after the second open, so the renewed delay has ended.
        assertEquals(0, relay());
    }
}
