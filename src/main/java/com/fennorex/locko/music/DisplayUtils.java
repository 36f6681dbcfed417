package com.fennorex.locko.music;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

/**
 * Display settings for the column grid.
 */
public class DisplayUtils {

    /** Whether the grid adapts its column count to its width: preference adaptive_grid, true when unset. */
    public static boolean isAdaptiveGrid(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("adaptive_grid", true);
    }

    /** The width in pixels a given span count is made for: the display's width in portrait. */
    public static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
