/*
 * Converts dp to pixels by the screen density, rounding half up: 10 dp at density 1.5 gives 15.
 */
package com.zalderix.multylamp.util;

import android.content.Context;

public class DensityUtils {

    public static int dp2px(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
