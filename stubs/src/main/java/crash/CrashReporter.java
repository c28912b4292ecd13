// Stand-in for the crash-reporting service that the app starts in IDExpertApplication (not served
// here). It writes uncaught exceptions to the app's own log, then hands them on unchanged.
package crash;

import android.content.Context;

import app.logging.AppLogger;

public class CrashReporter {

    private static boolean installed = false;

    public static synchronized void init(Context context) {
        if (installed) {
            return;
        }
        installed = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            try {
                AppLogger.getInstance().log(AppLogger.LogCategory.APPLICATION, 3,
                        String.format("Uncaught exception in %s: %s", thread.getName(), throwable));
            } catch (Throwable ignored) {
                // logging must never hide the crash
            }
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        });
        AppLogger.getInstance().log(AppLogger.LogCategory.APPLICATION, 1, "Crash reporter started.");
    }
}
