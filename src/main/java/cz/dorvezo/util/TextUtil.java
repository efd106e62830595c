/*
 * Converts fixed 18 sp and 14 sp sizes to pixels with the application's display metrics, so
 * results follow density and font scale. For example, 18 sp at scaled density 2 gives 36 px.
 */
package cz.dorvezo.util;

import android.util.TypedValue;

import cz.dorvezo.softphone.SoftphoneApplication;

/** Text sizes in pixels for the current display. */
public class TextUtil {

    public static float getMediumSize() {
        return sp(18);
    }

    public static float getSmallSize() {
        return sp(14);
    }

    private static float sp(float size) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
                SoftphoneApplication.sInstance.getResources().getDisplayMetrics());
    }
}
