/*
 * Static screen queries: whether the configuration's size class is large or bigger, and the
 * display width in pixels.
 */
package com.ralritec.djsayangjanganmarahmarah;

import android.content.Context;
import android.content.res.Configuration;

/**
 * What the screen is like.
 */
public final class DisplayUtils {
    private DisplayUtils() {
    }

    public static boolean isLargeScreen(Context context) {
        // Masking keeps only the size bits. The size constants ascend, so both LARGE and XLARGE
        // pass the test.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
