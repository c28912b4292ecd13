package util;

import android.content.Context;

public class DeviceUtils {

    /**
     * A tablet is a device whose smallest screen width is at least 600dp, whatever way it is held.
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
