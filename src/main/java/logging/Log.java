package logging;

import app.logging.AppLogger;

/** The FIDO code's log: every line goes to the app log under the FIDO category. */
public final class Log {
    private Log() {
    }

    public static void d(String message) {
        AppLogger.getInstance().log(AppLogger.LogCategory.FIDO, 0, message);
    }

    public static void w(String message) {
        AppLogger.getInstance().log(AppLogger.LogCategory.FIDO, 2, message);
    }

    public static void e(String message) {
        AppLogger.getInstance().log(AppLogger.LogCategory.FIDO, 3, message);
    }
}
