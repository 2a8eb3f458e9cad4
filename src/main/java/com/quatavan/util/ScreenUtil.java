package com.quatavan.util;

import android.content.Context;
import android.util.DisplayMetrics;

import com.quatavan.common.Constant;

public class ScreenUtil {

    /**
     * Screens whose diagonal is below this many inches count as 13.3"; larger ones as 21.5".
     */
    private static final double SIZE_133_MAX_INCHES = 17.0;

    /**
     * Returns the size class of the screen from its physical diagonal. The result is one of the
     * Constant.SCREEN_SIZE_TYPE_* literals themselves, so callers may compare it with ==.
     */
    public static String getScreenSizeType(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        double widthInches = dm.widthPixels / (double) dm.xdpi;
        double heightInches = dm.heightPixels / (double) dm.ydpi;
        double diagonal = Math.sqrt(widthInches * widthInches + heightInches * heightInches);
        if (diagonal < SIZE_133_MAX_INCHES) {
            return Constant.SCREEN_SIZE_TYPE_133;
        }
        return Constant.SCREEN_SIZE_TYPE_215;
    }
}
