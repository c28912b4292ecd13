package app.logstore;

import android.content.Context;
import android.content.ContextWrapper;

import com.miterio.idexpert_h.Room.Log.Entity.Log;
import com.miterio.idexpert_h.Room.Log.Migration.LogMigration;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.logging.AppLogger;
import app.logging.CameraEvent;
import app.logging.ProfileEvent;
import app.logging.PushEvent;
import app.logging.PushRecordEvent;
import dao.LogDao;

/**
 * Writes one row per call into the log database, with the time, the thread and the calling
 * file, function and line.
 */
public class Logger {

    public enum LogLevel {
        DEBUG, INFO, WARNING, ERROR
    }

    // Frames of these classes are skipped when looking for the caller.
    private static final List<String> LOGGING_CLASSES = Arrays.asList(Logger.class.getName(),
            AppLogger.class.getName(), PushEvent.class.getName(), PushRecordEvent.class.getName(),
            ProfileEvent.class.getName(), CameraEvent.class.getName(), logging.Log.class.getName());

    private final LogDao logDao;

    public Logger(Context context) {
        // The database file is kept in files/logs, the folder AppLogger.zipLogFiles packs.
        final File logDir = new File(context.getFilesDir(), "logs");
        logDir.mkdirs();
        Context logContext = new ContextWrapper(context) {
            @Override
            public File getDatabasePath(String name) {
                return new File(logDir, name);
            }
        };
        logDao = LogMigration.getInstance(logContext).logDao();
    }

    public void write(LogLevel level, String message) {
        long now = System.currentTimeMillis();
        Log log = new Log();
        log.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(now));
        log.timestamp = String.valueOf(now);
        log.thread = Thread.currentThread().getName();
        log.level = level.name();
        StackTraceElement caller = findCaller();
        if (caller != null) {
            log.file = caller.getFileName();
            log.function = caller.getMethodName();
            log.line = String.valueOf(caller.getLineNumber());
        }
        log.message = message;
        logDao.insert(log);
    }

    // The first frame outside the logging classes.
    private static StackTraceElement findCaller() {
        for (StackTraceElement element : new Throwable().getStackTrace()) {
            if (!LOGGING_CLASSES.contains(element.getClassName())) {
                return element;
            }
        }
        return null;
    }
}
