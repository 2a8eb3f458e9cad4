/*
 * Starts the face enrolment activity through ScreensTest.start, which checks its own view lookups
 * and its title bar's, and then checks its pager fragments.
 */
package com.quatavan.ui.face;

import com.quatavan.ui.ScreensTest;
import com.quatavan.ui.support.TopTitleBarLinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceScreensTest {

    @Test
    public void faceEnrolmentHasItsBarAndSevenSteps() throws Exception {
        FaceActivity face = ScreensTest.start(FaceActivity.class, TopTitleBarLinearLayout.class);
        // This fails unless exactly seven fragments are present, each with a view that holds its
        // own lookups.
        ScreensTest.assertPagesFound(face, 7);
    }
}
