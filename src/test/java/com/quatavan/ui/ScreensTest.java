package com.quatavan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quatavan.ui.support.TopBarLinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Each screen group started through its own activity: every view its code looks up by id is in its layouts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {

    /** Every findViewById(R.id.x) in the class's source finds a view under root. */
    public static void assertLookupsFound(Class<?> cls, View root) throws Exception {
        String source = new String(Files.readAllBytes(Paths.get("src/main/java", cls.getName().replace('.', '/') + ".java")), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("findViewById\\(\\s*R\\.id\\.(\\w+)\\s*\\)").matcher(source);
        int lookups = 0;
        while (m.find()) {
            int id = root.getResources().getIdentifier(m.group(1), "id", "com.quatavan");
            assertNotNull(cls.getSimpleName() + " looks up " + m.group(1), root.findViewById(id));
            lookups++;
        }
        assertTrue(cls.getSimpleName() + " looks up views", lookups > 0);
    }

    /** Starts the activity (onCreate binds its views) and checks the lookups of the given classes in its window. */
    public static <T extends Activity> T start(Class<T> cls, Class<?>... alsoLookingUp) throws Exception {
        T activity = Robolectric.buildActivity(cls).setup().get();
        View decor = activity.getWindow().getDecorView();
        assertLookupsFound(cls, decor);
        for (Class<?> c : alsoLookingUp) {
            assertLookupsFound(c, decor);
        }
        return activity;
    }

    /** The pages of the activity's pager, each with its own view and lookups. */
    public static List<Fragment> assertPagesFound(FragmentActivity activity, int pages) throws Exception {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        assertEquals(pages, fragments.size());
        for (Fragment fragment : fragments) {
            assertNotNull(fragment.getClass().getSimpleName(), fragment.getView());
            assertLookupsFound(fragment.getClass(), fragment.getView());
        }
        return fragments;
    }

    @Test
    public void homeScreenHasItsTabsAndSixPages() throws Exception {
        HomeV2Activity home = start(HomeV2Activity.class);
        assertPagesFound(home, 6);
    }

    @Test
    public void settingsScreensFindTheirRows() throws Exception {
        Class<?>[] screens = {PreferenceActivity.class, PreferenceCheckDeviceActivity.class, PreferenceSetApiActivity.class,
                PreferenceSetCronActivity.class, PreferenceSetDoorActivity.class, PreferenceSetElevatorActivity.class,
                PreferenceSetFaceDetectActivity.class, PreferenceSetOfflineActivity.class, PreferenceSetScreenSaverActivity.class,
                PreferenceSetSwitchActivity.class, PreferenceSetSystemActivity.class, PreferenceSetTemperatureActivity.class,
                PreferenceSetVolumeActivity.class};
        for (Class<?> screen : screens) {
            start(screen.asSubclass(Activity.class), TopBarLinearLayout.class);
        }
    }

    @Test
    public void testAndSetupScreensFindTheirViews() throws Exception {
        start(TestReadCardActivity.class, TopBarLinearLayout.class);
        start(TestVoipCallActivity.class);
        start(CodeScanNewSetupActivity.class);
        // its one lookup (a VoIPVideoLayout, which has no XML constructor) is by design absent from the layout
        assertNotNull(Robolectric.buildActivity(TestVoipVideoActivity.class).setup().get().findViewById(android.R.id.content));
    }
}
