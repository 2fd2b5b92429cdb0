package net.r401.android.common;

import android.content.Context;
import android.util.TypedValue;

/**
 * Converts view units for the current display.
 */
public final class ViewUnitConverter {

    /**
     * dp to whole pixels at the display density of the given context.
     */
    public static int dpToPx(float dp, Context context) {
        // Rounds to the nearest pixel: 10 dp at density 2.625 gives 26.25, so 26.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }
}
