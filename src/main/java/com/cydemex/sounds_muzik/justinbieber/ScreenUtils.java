package com.cydemex.sounds_muzik.justinbieber;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Display measures for layouts whose columns follow the screen width.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    // The width in pixels that a requested column count is meant for: the display's width in
    // portrait, which is its shorter side
    public static int getReferenceWidth(final Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    // Whether the display is now wider than the reference width, so columns should adapt
    public static boolean shouldAdaptColumns(final Context context) {
        return context.getResources().getDisplayMetrics().widthPixels > getReferenceWidth(context);
    }

}
