package com.quatavan.app;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.quatavan.Cloud;
import com.quatavan.Device;
import com.quatavan.common.AppManager;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.ui.HomeV2Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppServiceTest {

    /**
     * The keep-alive checks every 5 s: in the background after an admin left it there it stays
     * put; once that flag is cleared it brings the home screen back.
     */
    @Test
    public void inTheBackgroundTheHomeScreenComesBackUnlessAnAdminSentItThere() throws Exception {
        try (Cloud cloud = new Cloud()) {
            cloud.provision();
            Activity home = Device.boot();
            // Settings' top-bar button shows Android's home
            AppManager.startPreferenceActivity(RuntimeEnvironment.getApplication(), "T1");
            Device.pump();
            Activity settings = Device.top();
            Device.tap("linear_common_top_bar_right");
            Device.run(5.5);
            assertSame(settings, Device.top());

            QuatavanApplication.getInstance().setAdminBackToGround(false);
            for (int i = 0; i < 60 && Device.top() == settings; i++) {
                Device.run(0.1);
            }
            assertTrue(Device.top() instanceof HomeV2Activity);
            assertNotSame(home, Device.top());
        }
    }
}
