package com.quatavan.app;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import com.quatavan.Cloud;
import com.quatavan.Device;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.ui.HomeV2Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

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
            // as Settings' top-bar button does before it shows the launcher
            QuatavanApplication.getInstance().setAdminBackToGround(true);
            Device.run(0.1);
            ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.RunningAppProcessInfo process = am.getRunningAppProcesses().get(0);
            process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
            shadowOf(am).setProcesses(List.of(process));
            Device.run(5.5);
            assertSame(home, Device.top());

            QuatavanApplication.getInstance().setAdminBackToGround(false);
            for (int i = 0; i < 60 && Device.top() == home; i++) {
                Device.run(0.1);
            }
            assertTrue(Device.top() instanceof HomeV2Activity);
            assertNotSame(home, Device.top());
        }
    }
}
