package fr.cynenex.scanmycar.helper;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Tells which image set suits the screen.
 */
public class ScreenDensityHelper {

    /**
     * A screen is retina from xhdpi (320 dpi) on, i.e. twice the mdpi baseline, which is what the
     * "x2" image set is drawn for.
     */
    public static boolean isRetina(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_XHIGH;
    }
}
