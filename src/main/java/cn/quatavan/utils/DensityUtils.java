package cn.quatavan.utils;

import android.content.Context;

public class DensityUtils {

    /**
     * Converts dp to whole pixels for the screen density, rounding to nearest: 250 dp at density
     * 1.5 gives 375 px.
     */
    public static int dp2px(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
