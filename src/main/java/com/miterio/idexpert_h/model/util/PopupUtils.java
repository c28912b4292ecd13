/*
 * Shows a toast in one static call; like any Toast call, it needs a thread with a Looper, normally
 * the main thread.
 */
package com.miterio.idexpert_h.model.util;

import android.content.Context;
import android.widget.Toast;

public class PopupUtils {

    /**
     * duration is Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
     */
    public static void showToast(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }
}
