package com.miterio.idexpert_h.model.util;

public class Utility {

    private static final long FAST_CLICK_MS = 500;
    private static long lastClickTime = 0L;

    /**
     * True when called again within 500 ms of the last call that returned false. A clock set back
     * counts as a fresh click.
     */
    public static synchronized boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long elapsed = time - lastClickTime;
        if (0 <= elapsed && elapsed < FAST_CLICK_MS) {
            return true;
        }
        lastClickTime = time;
        return false;
    }
}
