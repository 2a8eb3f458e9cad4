/*
 * Boots the home screen from preset preferences and checks its navigation and cleanup: tab taps
 * move the ViewPager, the screen-saver interval brings it back to page 0, and finishing the
 * activity ends the face-preview thread it started. A second test boots with a blank community
 * code and expects the setup QR screen instead.
 */
package com.quatavan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.viewpager.widget.ViewPager;

import com.quatavan.Device;
import com.quatavan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeV2ActivityTest {

    @Test
    public void tabsSwitchPagesAndTheIdleTimerReturnsHome() throws Exception {
        // Threads alive before boot are recorded so the preview thread started here can be told
        // apart from any left by earlier tests in the same JVM.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Device.prefs("quatavan_conf", "community_code=C1", "device_id=QTV0000000000000000000001");
        Device.prefs("screen_saver", "screen_saver_interval:long=3000");
        Device.boot();
        ViewPager pager = (ViewPager) Device.view("view_paper_fragment");

        Device.tap("linear_home_v2_house");
        assertEquals(3, pager.getCurrentItem());
        Device.tap("linear_home_v2_phone");
        assertEquals(1, pager.getCurrentItem());
        // Longer than the 3000 ms interval set above, so the idle timer has had time to fire.
        Device.run(3.5);
        assertEquals(0, pager.getCurrentItem());

        // the home screen closed, its face preview's thread ends
        List<Thread> previews = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("FaceService[FaceDetectPreview]") && !before.contains(thread)) {
                previews.add(thread);
            }
        }
        assertEquals(1, previews.size());
        Device.top().finish();
        Device.pump();
        // Waits up to two seconds for the thread to exit before checking it.
        previews.get(0).join(2000);
        assertFalse(previews.get(0).isAlive());
    }

    @Test
    public void aDeviceWithoutCommunityShowsTheSetupCode() {
        // A single space as community code is enough for boot to show the setup screen.
        Device.prefs("quatavan_conf", "community_code= ", "device_id=QTV0000000000000000000001");
        Device.boot();
        assertTrue(Device.top() instanceof CodeScanNewSetupActivity);
        assertTrue(Device.top().findViewById(R.id.image_CodeScan_qrCode) != null);
    }
}
